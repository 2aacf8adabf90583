/*
 * The app's start: Robolectric stands in for Android and starts the launcher activity from the
 * manifest, then this prints the texts on screen and writes the screen to target/app-screen.png.
 * Run with: mvn test -Dtest=AppExample
 */
package io.github.evdatia.devicecanvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
public class AppExample {
    @Test
    public void start() throws Exception {
        MainActivity activity = Screens.launch();
        Screens.screen(activity).stream().filter(text -> !text.isEmpty())
                .forEach(System.out::println);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/app-screen.png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
    }
}
