/*
 * Runs the whole app once under Robolectric against a local BackendServer, printing what it shows
 * instead of asserting anything. The port is taken from the configured server name, so the app's
 * own settings reach the backend unchanged, and the launcher activity is looked up from the
 * manifest rather than named in code. After about three seconds of real and looper time, the shown
 * texts are printed depth-first and the decor view is drawn into a PNG. The backend is stopped
 * whatever fails after it starts.
 */
package com.evleto.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evleto.android.core.utils.SettingsLoader;
import com.lormevo.sharethemeal.ShareTheMealProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import backend.BackendServer;

/**
 * The start command of the README: starts the app as Android would, with Robolectric as the host.
 * The backend stand-in listens on the server that settings.properties names; Robolectric creates
 * the Application of the manifest (EvleToApplicationImpl); then the manifest's launcher activity
 * is started with the launcher intent. Prints the texts the screen shows and saves a PNG of it
 * to target/app-start.png.
 *
 *     mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Frames only as the clock moves, as on a device: the endless loading animations would
        // otherwise keep the looper busy for ever.
        ShadowChoreographer.setPaused(true);
        // Android creates the manifest's providers with the Application; Robolectric leaves them out.
        Robolectric.setupContentProvider(ShareTheMealProvider.class, "com.evleto.android.sharethemeal");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.evleto.android.com.squareup.picasso");
        Application app = RuntimeEnvironment.getApplication();
        String server = SettingsLoader.getSettings().getString("http.server.name");
        BackendServer backend = new BackendServer();
        backend.start(Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)));
        try {
            // The launch intent comes from the manifest's launcher entry, and its component names
            // the activity class to build.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start and resume and makes it visible, so
            // the window has a size for the drawing below.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

            // Three seconds for the calls of the start to come back and reach the screen.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }

            View screen = activity.getWindow().getDecorView();
            System.out.println("Screen of " + launcher.getSimpleName() + ":");
            printTexts(screen);

            // The bitmap takes the decor view's laid-out size, so a window of zero width or height
            // would make createBitmap throw.
            Bitmap image = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(image));
            File file = new File("target/app-start.png");
            OutputStream out = new FileOutputStream(file);
            try {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            System.out.println("Saved " + file.getAbsolutePath());
        } finally {
            backend.stop();
        }
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with everything under it, since none of its children
        // can be shown either.
        if (!view.isShown()) {
            return;
        }
        // Only non-empty texts are printed, each on its own line indented by two spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
