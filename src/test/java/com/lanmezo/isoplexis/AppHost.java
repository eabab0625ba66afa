package com.lanmezo.isoplexis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmezo.universal.AppCase;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app in its host here, Robolectric, on the engine and backend stand-ins (see AppCase):
 * opens the launcher or, given a link, sends its VIEW intent to the activity the manifest's
 * filters pick; then runs the main looper, starts each activity the app starts, prints each
 * screen that opens (its activity or dialog and the texts shown); once no screen has opened for
 * three seconds, it prints the last one again as it is then and writes a PNG of it to
 * target/screen.png, or, when every screen has finished, says so with the last toast. Its own
 * JVM (the engine library binds to one sandbox):
 * <pre>
 * mvn -q test-compile &amp;&amp; mvn -q exec:exec -Dexec.executable=java -Dexec.classpathScope=test \
 *     -Dexec.args="-Djava.library.path=target/native -cp %classpath com.lanmezo.isoplexis.AppHost [link]"
 * </pre>
 */
public final class AppHost {

    public static void main(String[] args) {
        // a property: the test runs in Robolectric's class loader, with its own statics
        if (args.length > 0) {
            System.setProperty("apphost.link", args[0]);
        }
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run extends AppCase {

        private View last;
        private String lastName;

        @Test
        public void run() throws Exception {
            String link = System.getProperty("apphost.link");
            show(link == null ? start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())) : viewLink(link));
            Dialog dialog = null;
            for (long quiet = System.currentTimeMillis() + 3000; System.currentTimeMillis() < quiet; Thread.sleep(10)) {
                idle();
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    show(start(next));
                    quiet = System.currentTimeMillis() + 3000;
                }
                if (ShadowDialog.getLatestDialog() != dialog && (dialog = ShadowDialog.getLatestDialog()).isShowing()) {
                    print("dialog", dialog.getWindow().getDecorView(), true);
                    quiet = System.currentTimeMillis() + 3000;
                }
            }
            if (last == null) {
                // Every screen that opened has finished: nothing is left to draw.
                System.out.println("no screen left open; last toast: " + ShadowToast.getTextOfLatestToast());
                return;
            }
            Bitmap screen = Bitmap.createBitmap(last.getWidth(), last.getHeight(), Bitmap.Config.ARGB_8888);
            last.draw(new Canvas(screen));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            print("last, now showing: " + lastName, last, false);
            System.out.println("screenshot: target/screen.png");
        }

        private void show(Activity activity) {
            print(activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""),
                    activity.getWindow().getDecorView(), !activity.isFinishing());
        }

        private void print(String name, View root, boolean showing) {
            List<String> texts = new ArrayList<>();
            collect(root, texts);
            System.out.println(name + ": " + texts);
            if (showing && root.getWidth() > 0) {
                last = root;
                lastName = name;
            }
        }

        private static void collect(View view, List<String> texts) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collect(((ViewGroup) view).getChildAt(i), texts);
                }
            }
        }
    }
}
