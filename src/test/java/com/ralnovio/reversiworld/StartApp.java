/*
 * Launches the app as the launcher would: it resolves the package's launch intent to its activity
 * class, then builds that activity under Robolectric while a GameServer runs. After about a second
 * of main-looper work it saves the activity's window, then every dialog still showing, as numbered
 * PNG files. save is also used by Screenshots. The server is stopped in finally, so a failed
 * launch does not leave it running.
 */
package com.ralnovio.reversiworld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import gameserver.GameServer;

/**
 * Starts the program: the game-server stand-in, then the manifest's launcher Activity under
 * Robolectric as Android would start it, and saves a PNG of each screen and dialog it reaches
 * under target/screens. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        GameServer server = new GameServer().start();
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The class comes from the launch intent, so whichever activity the manifest declares
            // as launcher is the one started.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            save(activity.getWindow().getDecorView(), "1-" + launcher.getSimpleName());
            int n = 2;
            // Numbering starts at 2, after the screen's own picture; dismissed dialogs are skipped
            // and take no number.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    save(dialog.getWindow().getDecorView(), n++ + "-dialog");
                }
            }
        } finally {
            server.stop();
        }
    }

    static void save(View view, String name) throws Exception {
        // A view that has not been laid out reports 0, so 1080 by 1920 is used instead.
        int width = view.getWidth() > 0 ? view.getWidth() : 1080;
        int height = view.getHeight() > 0 ? view.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Filled white first, so areas the view leaves transparent come out white in the PNG.
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // Creates target/screens under the working directory if it is missing; the result is
        // ignored.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getPath());
    }
}
