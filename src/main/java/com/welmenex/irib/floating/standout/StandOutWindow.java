package com.welmenex.irib.floating.standout;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.welmenex.irib.floating.standout.ui.Window;

/**
 * A service that shows floating windows over other apps. Each window is a frame with a title, a
 * close control and a resize handle around the content the subclass builds.
 */
public abstract class StandOutWindow extends Service {

    private static final String ACTION_SHOW = "SHOW";
    private static final String ACTION_SEND_DATA = "SEND_DATA";

    private final SparseArray<Window> windows = new SparseArray<>();
    private WindowManager windowManager;

    /**
     * Shows window id of the given service.
     */
    public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(new Intent(context, cls).setAction(ACTION_SHOW).putExtra("id", id));
    }

    /**
     * Sends data to window id of the given service, with request code 1.
     */
    public static void sendData(Context context, Class<? extends StandOutWindow> cls, int id, Bundle data) {
        context.startService(new Intent(context, cls).setAction(ACTION_SEND_DATA).putExtra("id", id)
                .putExtra("requestCode", 1).putExtra("data", data));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int id = intent.getIntExtra("id", 0);
            if (ACTION_SHOW.equals(intent.getAction())) {
                show(id);
            } else if (ACTION_SEND_DATA.equals(intent.getAction())) {
                onReceiveData(id, intent.getIntExtra("requestCode", 0), intent.getBundleExtra("data"));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        for (int i = 0; i < windows.size(); i++)
            windowManager.removeView(windows.valueAt(i));
        windows.clear();
        super.onDestroy();
    }

    private void show(int id) {
        if (windows.get(id) != null)
            return;
        Window window = new Window(this, id);
        windows.put(id, window);
        windowManager.addView(window, getParams(id));
    }

    /**
     * Closes window id; the service stops with its last window.
     */
    public void close(int id) {
        Window window = windows.get(id);
        if (window == null)
            return;
        windowManager.removeView(window);
        windows.remove(id);
        if (windows.size() == 0)
            stopSelf();
    }

    /**
     * Moves or resizes a window.
     */
    public void update(int id, WindowManager.LayoutParams params) {
        windowManager.updateViewLayout(windows.get(id), params);
    }

    /**
     * Builds the content of a window in frame.
     */
    public abstract void createAndAttachView(FrameLayout frame);

    /**
     * Size and place of window id.
     */
    public abstract StandOutLayoutParams getParams(int id);

    /**
     * Data sent to window id.
     */
    public void onReceiveData(int id, int requestCode, Bundle data) {
    }

    /**
     * Called after window id was resized.
     */
    public void onResize(int id) {
    }

    /**
     * Theme of the windows; 0 keeps the service's own.
     */
    public int getThemeStyle() {
        return 0;
    }

    /**
     * Window id, or null when it is not shown.
     */
    public final Window getWindow(int id) {
        return windows.get(id);
    }

    /**
     * Layout params of a window; Integer.MIN_VALUE for x or y centres it on that axis.
     */
    public class StandOutLayoutParams extends WindowManager.LayoutParams {

        public StandOutLayoutParams(int id, int width, int height, int x, int y) {
            super(width, height, Build.VERSION.SDK_INT >= 26 ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
                    FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            gravity = Gravity.TOP | Gravity.LEFT;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            this.x = x == Integer.MIN_VALUE ? (metrics.widthPixels - width) / 2 : x;
            this.y = y == Integer.MIN_VALUE ? (metrics.heightPixels - height) / 2 : y;
        }
    }
}
