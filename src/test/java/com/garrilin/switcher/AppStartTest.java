/*
 * Starts the app the way the platform does and checks that the launcher activity is the splash
 * screen. It then prints the first screen's visible texts, draws that screen into a 1080 by 1920
 * bitmap, and saves it as a PNG. printTexts walks the view tree depth first and prints each
 * visible TextView that holds text.
 */
package com.garrilin.switcher;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app started as Android starts it: the manifest's Application, then its launcher activity. Also the
 * README's start command: it prints the first screen's texts and writes it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherActivityStarts() throws Exception {
        // AppHost.launch returns the started activity; the class name is compared as a string, so
        // the splash class is not imported here.
        Activity activity = AppHost.launch();
        assertEquals("com.garrilin.switcher.ui.activity.SplashscreenActivity", activity.getClass().getName());
        View screen = activity.getWindow().getDecorView();
        System.out.println("First screen: " + activity.getClass().getSimpleName());
        printTexts(screen);
        // The decor view has no size until it is measured and laid out with exact specs, so draw
        // would have nothing to paint on without these two steps.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // FileOutputStream fails with FileNotFoundException if the target directory does not
        // exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            // Quality 100 is passed, but PNG is lossless, so the value has no effect on the
            // output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // A TextView is never a ViewGroup, so the two branches never overlap; EditText and Button
        // are TextViews and are printed too.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
