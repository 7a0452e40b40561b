/*
 * Follows the launcher activity's chain of started activities, building and setting up each one,
 * until MainActivity is reached or 60 rounds of one second on the main looper have passed. The
 * only state the steps share is the main looper and the current activity: each round advances the
 * looper, then takes the next started intent from the current activity and replaces it. The last
 * activity's window is walked for visible texts and drawn into a PNG before the final check.
 */
package com.quararo.gif;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric, its host here. Not a test (surefire's default
 * includes skip it); run it with the README's start command. It starts the manifest's launcher
 * activity with the stand-ins in place, lets start-up run until MainActivity is resumed, prints
 * the resumed activity and the texts on screen and writes target/start-screenshot.png.
 * Data: -Dfirebase.database=FILE and -Dfirebase.remoteconfig=FILE (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Registers host.MediaStoreProvider under the "media" authority, so media queries made
        // during start-up reach it.
        Robolectric.setupContentProvider(host.MediaStoreProvider.class, "media");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class is loaded from the launch intent's component name, so whichever activity the
        // manifest marks as launcher is started, with that intent attached.
        Activity current = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println("started " + current.getClass().getName());
        // Each round moves the clock one second; getNextStartedActivity removes the intent it
        // returns, so each started screen is followed once. Example: if MainActivity is started
        // during the third round, the loop ends after that round.
        for (int second = 0; second < 60 && !(current instanceof MainActivity); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = shadowOf(current).getNextStartedActivity();
            // Intents without a component, such as implicit ones, do not replace the current
            // activity.
            if (next != null && next.getComponent() != null) {
                current = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                System.out.println("started " + current.getClass().getName());
            }
        }
        // One more second lets the final activity run its posted work before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("resumed: " + current.getClass().getName());
        View root = current.getWindow().getDecorView();
        // LinkedHashSet keeps the first-seen order and drops repeated texts.
        Set<String> texts = new LinkedHashSet<>();
        collectTexts(root, texts);
        System.out.println("on screen: " + texts);
        // Width and height come from the last layout pass; a zero size makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("user.dir"), "target/start-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
        // The screen is printed and saved before this check, so a failed start still leaves its
        // output.
        if (!(current instanceof MainActivity)) throw new AssertionError("start-up did not reach MainActivity");
    }

    private static void collectTexts(View view, Set<String> texts) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so texts under
        // hidden or gone parents are left out.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
