package ir.yrajabi;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

/**
 * Base activity of the app: request tag, toasts, messages and view modes.
 */
public class BetterActivity extends AppCompatActivity {

    /** Tag of the network requests sent for the app's screens */
    public static String requestTag = "BetterActivity";

    public enum ToastType {INFO, ERROR}

    public enum MessageType {INFO}

    public static String getRequestTag() {
        return requestTag;
    }

    public static void showToast(Context context, int resId, int duration, ToastType type) {
        showToast(context, context.getString(resId), duration, type);
    }

    public static void showToast(Context context, String text, int duration, ToastType type) {
        Toast.makeText(context, text, duration).show();
    }

    public void showMessage(int resId, MessageType type) {
        showToast(this, resId, Toast.LENGTH_LONG, ToastType.INFO);
    }

    /**
     * Mode 0 shows the view, mode 2 hides it.
     */
    public void applyViewMode(View view, int mode) {
        view.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
    }
}
