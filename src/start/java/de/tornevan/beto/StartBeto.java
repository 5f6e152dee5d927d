/*
 * main starts BackendServer, runs the start test through JUnit, prints each failure's trace, stops
 * the server and exits with 0 on success or 1 otherwise. The test builds MainActivity, then builds
 * every activity the one before it started, in order, so front ends as the last screen opened. It
 * then advances the main looper, walks the visible view tree printing texts and draws the window
 * into a PNG.
 */
package de.tornevan.beto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import de.tornevan.beto.gui.activities.LogoActivity;
import de.tornevan.beto.gui.activities.MainActivity;
import standin.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start: the backend stand-in, then the launcher activity under Robolectric (the
 * app's host here), the screens it opens followed as the system would. After the logo's 1.5 s the
 * texts of the screen in front are printed and a screenshot is written to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBeto {

    public static void main(String[] args) {
        BackendServer.start();
        Result result = JUnitCore.runClasses(StartBeto.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Stopped before System.exit, because exit ends the JVM and nothing after it runs.
        BackendServer.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Activity front = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next;
        // Robolectric's getNextStartedActivity removes the intent it returns, so the loop ends
        // once every started activity is built; each newly built activity may start further ones,
        // which the next round picks up.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // The intent is passed along so the new activity gets its extras, as when the system
            // starts it.
            front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LogoActivity.DELAY_MILLIS));

        View root = front.getWindow().getDecorView();
        System.out.println("Screen in front: " + front.getClass().getSimpleName());
        printTexts(root);

        // Sized from the decor view after setup; a width or height of zero would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Empty text falls back to the hint, so an unfilled input still shows its label; a
            // view with neither prints nothing.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null) {
                System.out.println("  [" + view.getClass().getSimpleName() + "] " + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
