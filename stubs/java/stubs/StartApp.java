/*
 * Stand-in for a device launching the app (the start command): starts the stand-in API server,
 * opens MainActivity under Robolectric with the API address pointed at that server, lets the main
 * looper and the network settle, prints the texts the screen shows and saves a screenshot.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmenex.irib.MainActivity;
import com.welmenex.irib.R;
import com.welmenex.irib.network.BaseApiClient;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(0);
        BaseApiClient.apiAddress = server.address();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Let the main looper and the network settle: until the channel grid is filled and its
        // images had a moment to arrive
        View root = activity.getWindow().getDecorView();
        long deadline = System.currentTimeMillis() + 20000;
        long filledAt = 0;
        while (System.currentTimeMillis() < deadline && (filledAt == 0 || System.currentTimeMillis() < filledAt + 2000)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            RecyclerView grid = root.findViewById(R.id.base_list);
            if (filledAt == 0 && grid != null && grid.getChildCount() > 0)
                filledAt = System.currentTimeMillis();
        }

        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String path = System.getProperty("screenshot", "target/screenshot.png");
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
        server.stop();
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
