/*
 * A VideoView whose measured size can be forced through resize; until then it measures like a
 * plain VideoView.
 */
package com.welmenex.irib.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that takes the size it is given.
 */
public class ResizeableVideoView extends VideoView {

    private int width;
    private int height;

    public ResizeableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        // setFixedSize gives the surface buffer the same size, and requestLayout makes onMeasure
        // run again with the new values.
        getHolder().setFixedSize(width, height);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height start at 0, so before any resize, or after one with a non-positive
        // value, the parent's specs decide.
        if (width > 0 && height > 0) {
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
