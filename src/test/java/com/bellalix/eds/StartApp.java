package com.bellalix.eds;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would (README: "Start the app"): MainActivity with the location
 * permission granted, pointed by the system properties eds.server and eds.google at the running
 * stand-ins, left to load its events and routes; then prints the texts on its screen and writes
 * target/screen.png with the map page and the list page side by side. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The permission is granted before the activity is built, so its first location check
        // passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait defaults to 8000 ms and can be set with the eds.wait property.
        long end = System.currentTimeMillis() + Long.getLong("eds.wait", 8000);
        while (System.currentTimeMillis() < end) {
            // The main looper runs in 50 ms steps. The short sleep lets background threads deliver
            // what the looper then handles.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap is twice the screen's width so the two pages sit side by side.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth() * 2, screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        System.out.println("== menu");
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.top_toolbar);
        for (int i = 0; i < toolbar.getMenu().size(); i++) System.out.println(toolbar.getMenu().getItem(i).getTitle());
        String[] pages = {"map page", "list page"};
        for (int page = 0; page < pages.length; page++) {
            // With false, the page switches without scrolling, so it is already in place when
            // drawn.
            activity.getViewPager().setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("== " + pages[page]);
            printTexts(activity.getPageAdapter().getItem(page).getView());
            canvas.save();
            // Page 1 is drawn one screen width to the right of page 0.
            canvas.translate(page * screen.getWidth(), 0);
            screen.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(System.getProperty("eds.screenshot", "target/screen.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // Hidden views and everything under them are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
