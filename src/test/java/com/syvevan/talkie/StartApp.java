/*
 * Plays the app's launch path once against a server that is already running. It builds
 * SplashActivity and turns that activity's first started intent into MainActivity. It then waits
 * until the home list has rows or any toast appears. Finally it prints each visible non-empty text
 * in the window and draws the window into a PNG.
 */
package com.syvevan.talkie;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvevan.talkie.activity.MainActivity;
import com.syvevan.talkie.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: runs TalkieApplication and the launcher SplashActivity under Robolectric against the
 * server that talkie.api.base.url names, prints what the first screen shows and saves a picture of
 * it as target/first-screen.png. Run by name (see README); not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Fails at once with this message when the property is unset, before any app code runs.
        assertNotNull("set -Dtalkie.api.base.url", System.getProperty("talkie.api.base.url"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Follows whatever intent the splash started, so MainActivity gets that intent's extras.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        // Either the list has child rows or a toast shows, for example an error message, whichever
        // comes first; otherwise it times out after ten seconds.
        Waits.until("the home list or a message", () ->
                main.<ViewGroup>findViewById(R.id.rv).getChildCount() > 0 || ShadowToast.getLatestToast() != null);
        View screen = main.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        System.out.println("First screen:" + texts);
        // A toast is printed only if one was shown, which usually means the list did not load.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Sized from the decor view after layout; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and a missing target folder makes this
        // throw FileNotFoundException.
        try (OutputStream out = new FileOutputStream("target/first-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/first-screen.png");
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Stops at invisible or gone views without visiting their children, so hidden text is
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so blank labels add no lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
