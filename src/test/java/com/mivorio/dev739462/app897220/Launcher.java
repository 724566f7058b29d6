/*
 * Runs the app's launcher screens outside the test suite and prints a text dump of each one.
 * main() starts the single Start.run method through JUnitCore, so Robolectric's runner sets up the
 * Android environment first. Each screen is launched, the host delivers what launching queued, and
 * only then are the screen's texts read and a screenshot attempted.
 */
package com.mivorio.dev739462.app897220;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start. Android starts this app from its launcher activities; here Robolectric is the host:
 * main() runs {@link Start#run()} under Robolectric, which finds the MAIN/LAUNCHER activities through
 * the package manager, starts each one with {@link SystemHost} playing the system's part, and prints
 * what each screen shows (and writes target/screen-&lt;activity&gt;.png where the screen can be drawn).
 */
public final class Launcher {

    public static void main(String[] args) {
        // Request.method runs just this one method, under the class's own @RunWith runner.
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when run() passed, so scripts can check the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The Robolectric-run start.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            SystemHost host = new SystemHost();
            // setPackage limits the query to this app's own activities.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
                // A declared name that is not an Activity makes asSubclass throw, which fails the
                // run.
                Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                // Copies the MAIN intent and makes it explicit, so the activity receives the same
                // launch intent the launcher would give it.
                Activity activity = Robolectric.buildActivity(type,
                        new Intent(main).setClassName(app, info.activityInfo.name)).setup().get();
                // Delivers the binds and intents the screen queued, so the printed rows reflect
                // its loaded playlist.
                host.run();
                print(activity);
                screenshot(activity);
            }
        }

        private static void print(Activity activity) {
            System.out.println("== " + activity.getClass().getSimpleName() + ": "
                    + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            // Rows are read as the children of the recycler's first child view and numbered from
            // 1.
            ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
            for (int i = 0; i < rows.getChildCount(); i++) {
                System.out.println("  " + (i + 1) + ". " + texts(rows.getChildAt(i)));
            }
            System.out.println("  [" + texts(activity.findViewById(R.id.music_controls)) + "]");
        }

        /**
         * The shown texts of a view tree, joined by " | ".
         */
        private static String texts(View view) {
            // Hidden or gone subtrees add nothing, so the output lists only what is shown.
            if (view.getVisibility() != View.VISIBLE) {
                return "";
            }
            // A TextView, buttons included, gives its own text and ends the walk for that branch.
            if (view instanceof TextView) {
                return ((TextView) view).getText().toString();
            }
            StringBuilder joined = new StringBuilder();
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    String text = texts(((ViewGroup) view).getChildAt(i));
                    if (!text.isEmpty()) {
                        // The separator goes only between non-empty texts; for example "Play", ""
                        // and "Stop" give "Play | Stop".
                        joined.append(joined.length() > 0 ? " | " : "").append(text);
                    }
                }
            }
            return joined.toString();
        }

        private static void screenshot(Activity activity) {
            View root = activity.getWindow().getDecorView();
            String file = "target/screen-" + activity.getClass().getSimpleName() + ".png";
            try (OutputStream out = new FileOutputStream(file)) {
                // If the window was never laid out its size is 0, and createBitmap then throws
                // IllegalArgumentException, which the catch below reports.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                System.out.println("  (" + file + ")");
            } catch (Exception | UnsatisfiedLinkError e) {
                System.out.println("  (no screenshot: " + e + ")");
            }
        }
    }
}
