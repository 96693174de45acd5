/*
 * Opens the screen the same way the tests do, waits until the list has rows, then prints the
 * toolbar title, each laid-out row and the music bar's visible texts. Finally it draws the whole
 * window into a PNG file.
 */
package com.teldazo.kisahmotivasihidup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the screen in Robolectric, its host: prints what it shows and saves a screenshot
 * (target/screen.png). Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        Host.bindable(AudioService.class, "com.teldazo.kisahmotivasihidup.audio.action.START",
                "com.teldazo.kisahmotivasihidup.audio.action.PLAY");
        Host.bindable(AudioCacheService.class, "com.teldazo.kisahmotivasihidup.AudioCache.action.START");
        Audio485667 screen = Robolectric.buildActivity(Audio485667.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Unlike ScreenTest, any row count is accepted; printing starts once at least one row is
        // laid out.
        Host.await(() -> list.getAdapter() != null && list.getChildCount() > 0);

        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        // Only rows laid out as children are printed, so on a short window some playlist items do
        // not appear.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
        }
        System.out.println("Music bar: " + texts(screen.findViewById(R.id.music_controls)));

        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw()
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist or FileOutputStream throws; try-with-resources
        // closes the file in either case.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static String texts(View view) {
        // A TextView returns its text without a check on its own visibility; visibility is checked
        // only for the children of a group.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                // Children that are hidden or have no text are skipped, so only visible text is
                // joined with " | "; a group with no text gives "".
                if (text.length() > 0 && group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    all.append(all.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return all.toString();
    }
}
