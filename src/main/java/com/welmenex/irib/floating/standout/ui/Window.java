/*
 * Builds one floating window as a FrameLayout. It inflates the frame layout, lets the owning
 * service fill the body and wires the close control to the service's close. The title bar drags
 * the window and the resize handle stretches it. Each drag turns raw touch movement into new
 * layout params and hands them to the service's update, which applies them through the window
 * manager, and size changes are reported back through onResize.
 */
package com.welmenex.irib.floating.standout.ui;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.welmenex.irib.R;
import com.welmenex.irib.floating.standout.StandOutWindow;

/**
 * A floating window: a title bar that moves it, a close control, the content the service builds
 * and a handle that resizes it.
 */
public class Window extends FrameLayout {

    private final StandOutWindow service;
    private final int id;

    public Window(StandOutWindow service, int id) {
        // Wraps the service in the theme it names, or uses the service itself when getThemeStyle
        // returns 0.
        super(service.getThemeStyle() != 0 ? new ContextThemeWrapper(service, service.getThemeStyle()) : service);
        this.service = service;
        this.id = id;
        LayoutInflater.from(getContext()).inflate(R.layout.floating_window, this, true);
        service.createAndAttachView(findViewById(R.id.window_body));

        findViewById(R.id.window_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Window.this.service.close(Window.this.id);
            }
        });
        findViewById(R.id.window_titlebar).setOnTouchListener(new DragListener(false));
        findViewById(R.id.window_resize).setOnTouchListener(new DragListener(true));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Lets the service react after any size change, including one made with the handle below.
        service.onResize(id);
    }

    /**
     * Moves the window, or resizes it when dragging the resize handle.
     */
    private final class DragListener implements OnTouchListener {

        private final boolean resize;
        private float lastX;
        private float lastY;

        DragListener(boolean resize) {
            this.resize = resize;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
                // Deltas come from the previous event's raw screen coordinates, which do not shift
                // as the window itself moves.
                int dx = (int) (event.getRawX() - lastX);
                int dy = (int) (event.getRawY() - lastY);
                if (resize) {
                    // The window never shrinks below the handle's own size: with a 40-pixel handle
                    // and a 300-pixel-wide window, a dx of -400 gives a width of 40.
                    params.width = Math.max(view.getWidth(), getWidth() + dx);
                    params.height = Math.max(view.getHeight(), getHeight() + dy);
                } else {
                    params.x += dx;
                    params.y += dy;
                }
                service.update(id, params);
            }
            // Recorded on every event, including ACTION_DOWN, so the first move is measured from
            // the touch point.
            lastX = event.getRawX();
            lastY = event.getRawY();
            return true;
        }
    }
}
