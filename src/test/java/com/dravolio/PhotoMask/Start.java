/*
 * Starts any app screen by name, lets it run, and draws its window, plus any dialog showing on
 * top, into one PNG. Photos are copied into the camera folder and extras are added to the intent
 * from system properties before the activity is built.
 */
package com.dravolio.PhotoMask;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Starts the app with Robolectric as its Android host:
 * mvn -B test -Dtest=Start -Dphotos=DIR [-Dactivity=RecyclingImageGrid.MyGallery] [-Dextra.KEY=VALUE]
 * The photos of DIR go to the device's DCIM/Camera, where the host's media provider finds them;
 * the window is saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        HostMedia.install();
        String photos = System.getProperty("photos");
        if (photos != null) {
            File[] files = new File(photos).listFiles();
            // listFiles gives null for a path that is not a readable folder, so a wrong -Dphotos
            // copies nothing; Files.copy with no options throws if the camera folder already holds
            // a file of that name.
            if (files != null)
                for (File photo : files)
                    if (photo.isFile())
                        Files.copy(photo.toPath(), new File(HostMedia.cameraFolder(), photo.getName()).toPath());
        }

        // Names are relative to com.dravolio.PhotoMask; the default opens the grid.
        String activity = System.getProperty("activity", "RecyclingImageGrid.MyGallery");
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                "com.dravolio.PhotoMask." + activity);
        // Each property extra.KEY becomes a string extra KEY, e.g.
        // -Dextra.Mask3DActivityFileName=photo.jpg puts "photo.jpg" under Mask3DActivityFileName.
        for (String key : System.getProperties().stringPropertyNames())
            if (key.startsWith("extra."))
                intent.putExtra(key.substring("extra.".length()), System.getProperty(key));

        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // buildActivity only constructs the activity, so reportGlEs2 sees the instance before
        // setup runs its lifecycle.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        HostMedia.reportGlEs2(controller.get());
        controller.setup();
        // Gives the screen time to load and draw before the shot.
        HostMedia.run(3000);

        Bitmap shot = HostMedia.drawn(controller.get().getWindow().getDecorView());
        Canvas canvas = new Canvas(shot);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog has its own window, so it is drawn centred over the shot: a 300 px wide
        // dialog on a 480 px shot moves 90 px right.
        if (dialog != null && dialog.isShowing()) {
            View dialogWindow = dialog.getWindow().getDecorView();
            canvas.translate((shot.getWidth() - dialogWindow.getWidth()) / 2f, (shot.getHeight() - dialogWindow.getHeight()) / 2f);
            dialogWindow.draw(canvas);
        }
        // The path is relative, so the file lands in target under the working directory.
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
