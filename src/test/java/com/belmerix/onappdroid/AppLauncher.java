/*
 * Launches the app under Robolectric against a local ControlPanelServer, then prints the visible
 * texts and saves an image of the screen it ends on. launch starts the server, or reuses one
 * already listening on the port, then follows each activity that a started activity starts in
 * turn. settle pumps the main looper between steps so that network callbacks land first. print
 * walks the view tree through walk, and screenshot draws the decor view into a PNG.
 */
package com.belmerix.onappdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmerix.onappdroid.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.BindException;

import standin.ControlPanelServer;

/**
 * The start command (README): starts the stand-in control panel on 127.0.0.1:8089, launches the
 * launcher activity as a phone would, prints the screen it lands on and saves a screenshot to
 * target/launch.png. Left out of the default test run; run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        ControlPanelServer server = new ControlPanelServer(ControlPanelServer.DEFAULT_PORT);
        // Records whether this run started the server, so that the finally block stops only a
        // server it owns and leaves one that was already running alone.
        boolean ours = true;
        try {
            server.start();
        } catch (BindException e) {
            ours = false;
            System.out.println("Port " + ControlPanelServer.DEFAULT_PORT + " is taken: using the server already there.");
        }
        try {
            Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            // MainActivity routes to the sign-in or the drawer screen and finishes: follow it.
            Intent next;
            // Each pass takes the next intent the application started and builds that activity.
            // The cap of five hops stops a chain of screens that keep redirecting from looping
            // forever.
            for (int hops = 0; hops < 5
                    && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; hops++) {
                // The intent's component names the class to build, and asSubclass throws if that
                // class is not an Activity.
                Class<? extends Activity> target = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(target, next).setup().get();
                settle();
            }
            // Settles once more so that the last screen, or MainActivity itself when nothing was
            // started, has finished its loading before it is printed.
            settle();
            print(screen);
            screenshot(screen.getWindow().getDecorView(), new File("target", "launch.png"));
        } finally {
            if (ours) server.stop();
        }
    }

    /** Network work runs on background threads and posts back to the main looper: let it finish. */
    private static void settle() throws InterruptedException {
        // Sixty rounds of idling with a 50 ms sleep give background requests about three seconds
        // to post their results back.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println("Title:  " + screen.getTitle());
        walk(screen.getWindow().getDecorView(), "  ");
    }

    private static void walk(View view, String indent) {
        // A view that is hidden, or inside a hidden parent, is skipped together with its whole
        // subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Prints the text when there is one, otherwise the hint marked "(hint)", otherwise
            // nothing, so that empty fields add no lines.
            CharSequence shown = text.getText().length() > 0 ? text.getText()
                    : text.getHint() != null ? "(hint) " + text.getHint() : "";
            if (shown.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i), indent);
        }
    }

    private static void screenshot(View decor, File file) throws Exception {
        // createBitmap rejects a zero size, so a decor view that was never laid out still gets a
        // 1x1 image.
        int width = Math.max(decor.getWidth(), 1), height = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // getAbsoluteFile makes sure there is a parent directory to create, even when the process
        // runs from a directory with no target folder.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath() + " (" + width + "x" + height + ")");
    }
}
