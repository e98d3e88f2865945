/*
 * Follows the manifest's launch path end to end with no test assertions, for looking at the result
 * by hand. It resolves the launcher intent, builds that activity, builds whichever activity it
 * started, drains events with MainActivityTest.deliver, then prints the screen's state and writes
 * a screenshot.
 */
package com.fenbetix.fenbetix3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would: the manifest's launcher, then the screen it opens, with the
 * stand-in camera delivering. Prints what shows and writes a screenshot to target/startapp.png.
 * Run it alone: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, so the run follows the
        // manifest and not a fixed class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity launcher = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // next is null if the launcher started nothing, which would fail in activityClass.
        Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        MainActivityTest.deliver();

        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("launcher: " + launcher.getClass().getName() + ", extra ssid=" + next.getStringExtra("ssid"));
        System.out.println("screen: " + screen.getClass().getName() + (screen.isFinishing() ? " (finishing)" : ""));
        System.out.println("dialog up: " + (dialog != null && dialog.isShowing()));
        System.out.println("camera connected: " + MyApp.bIsConnect);

        View decor = screen.getWindow().getDecorView();
        // The dialog has its own window outside the screen's decor view, so it is drawn over the
        // shot separately, centred: a 320-wide decor and a 280-wide dialog give an offset of 20.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(shot);
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // The relative path resolves against the working directory, and the target folder must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/startapp.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/startapp.png");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Throws ClassNotFoundException if the intent names a class that does not exist.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }
}
