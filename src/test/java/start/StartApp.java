/*
 * Runs the nested Launch test through JUnit from a plain main, since Robolectric only sets up its
 * Android environment inside its own test runner. Launch points AppConstants at a fresh Backend.
 * It then walks from the launcher screen through each screen the previous one started, at most
 * five, letting the paused main looper run three seconds of app time on each before printing its
 * shown texts. The last screen reached is drawn twice, a second of app time apart, into a PNG, and
 * the backend is then stopped.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.catalog.model.AppConstants;
import backend.Backend;
import testing.BackendRule;

/**
 * The start command: launches the app in its host (Robolectric) as a launcher does, against the
 * backend of stubs/server, prints each screen it reaches with its visible texts and saves a
 * screenshot of the last one as target/screenshot.png. With -Dpreview=true it starts the preview app.
 */
public class StartApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        // Each failure's trace goes to standard output; the exit code is 0 only when the launch
        // test passed, 1 otherwise.
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes draw() paint real pixels, and the qualifiers give a 360 by 720 dp
     * screen, which fixes the size of the screenshot.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h720dp")
    public static class Launch {
        @Test
        public void launch() throws Exception {
            Backend backend = Backend.start(0);
            // Both the site and the API addresses go to the one local backend, set before any
            // screen starts so that the first requests already use it.
            AppConstants.baseUrl = backend.baseUrl();
            AppConstants.apiBaseUrl = backend.baseUrl();
            // -Dpreview=true: the preview app, as config_preview_mode on makes it
            if (Boolean.getBoolean("preview")) AppConstants.previewMode = true;
            // The launcher intent of the app's own package, as a home screen would send it.
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = null;
            // Each pass builds the screen the last one started; the loop ends when a screen starts
            // nothing or after five screens, so a screen that keeps starting another cannot loop
            // forever.
            for (int screens = 0; intent != null && screens < 5; screens++) {
                // setup() takes the activity through create, start, resume and visible, so its
                // first layout and requests have begun.
                activity = Robolectric.buildActivity(intent.getComponent() == null ? null
                        : classOf(intent), intent).setup().get();
                // Thirty rounds move the app clock by 3000 ms in all, while the 20 ms sleeps give
                // background threads about 0.6 s of real time to deliver answers onto the looper.
                for (int i = 0; i < 30; i++) {
                    BackendRule.advance(100);
                    Thread.sleep(20);
                }
                print(activity);
                // Takes the oldest intent this screen started, if any, which becomes the next
                // screen.
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // Only the last screen reached is captured.
            screenshot(activity.getWindow().getDecorView(), new File("target/screenshot.png"));
            backend.stop();
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        }

        private static void print(Activity activity) {
            // A header with the activity's simple class name and title, then its texts indented
            // beneath it.
            System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
            List<String> texts = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), texts);
            texts.forEach(t -> System.out.println("   " + t));
        }

        private static void collect(View view, List<String> texts) {
            // isShown is false when this view or any ancestor is not visible, so a hidden branch
            // is skipped whole.
            if (!view.isShown()) return;
            // Empty texts are left out and line breaks become spaces, so each text prints as one
            // line.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString().replace('\n', ' '));
            }
            // Children are visited in index order, so texts come out in depth-first tree order.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collect(((ViewGroup) view).getChildAt(i), texts);
                }
            }
        }

        private static void screenshot(View view, File file) throws Exception {
            // A view that was never laid out has zero size, and createBitmap rejects zero, so each
            // side is at least one pixel.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                    Bitmap.Config.ARGB_8888);
            // a first frame starts what a screen shows over its next frames (an image's cross-fade)
            view.draw(new Canvas(bitmap));
            // Advancing the app clock a second between the draws lets animations started by the
            // first frame finish, and the second draw paints over the first.
            BackendRule.advance(1000);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getPath());
        }
    }
}
