package me.getscreen.agent;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: not a test (surefire skips it); `mvn -q test-compile exec:exec@app` runs it through
 * JUnitCore. It starts the app as Android would, lets the agent connect and saves the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {
    @Test
    public void run() throws Exception {
        AppHost host = new AppHost(null);
        host.idle(Duration.ofSeconds(2));
        View decor = host.get().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        String out = System.getProperty("screenshot", "target/screenshot.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("status=" + GetscreenJNI.getStatus() + " link=" + GetscreenJNI.getUrl()
                + " screenshot " + bmp.getWidth() + "x" + bmp.getHeight() + " -> " + out);
        host.close();
    }
}
