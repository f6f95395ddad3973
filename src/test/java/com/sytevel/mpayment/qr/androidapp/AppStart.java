package com.sytevel.mpayment.qr.androidapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytevel.mpayment.qr.androidapp.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the stand-in broker, then the launcher activity under Robolectric,
 * pointed at this machine. Prints the texts the screen shows and saves it as target/screen.png.
 * Run by name only (-Dtest=AppStart); it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHarness.startBroker();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fixed wait, 3 seconds by default and set with -Dstart.seconds. The condition depends
        // on time alone, so the looper runs throughout.
        final long shown = System.currentTimeMillis() + Long.getLong("start.seconds", 3) * 1000;
        AppHarness.waitFor("the screen", () -> System.currentTimeMillis() > shown);

        View screen = activity.getWindow().getDecorView();
        System.out.println("== The screen shows:");
        printTexts(screen);
        // The decor view must already be laid out: a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Invisible and gone subtrees are skipped entirely, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Robolectric leaves a view transparent when its fade-in never ends here (the welcome
        // screen's terms link shares one animation with the checkbox); the picture shows the end.
        view.clearAnimation();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
