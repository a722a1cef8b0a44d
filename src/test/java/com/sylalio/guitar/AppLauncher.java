/*
 * Runs the app the way its launcher entry does, under Robolectric with native graphics, and
 * asserts nothing. It starts the stub server, resolves the package's launcher activity, accepts
 * the agreement dialog that activity shows, then builds whichever activity it starts next. It
 * prints that screen's texts and writes a PNG of it to target/index.png. The server is stopped in
 * a finally block, so a failed wait still frees the port.
 */
package com.sylalio.guitar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dhqpgame.dhyl7ELFWC.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Not a test: starts the app the way its launcher does (README), under Robolectric, and shows the
 * index screen's texts and a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        StubServer server = new StubServer();
        server.start(StubServer.PORT);
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The launch intent only names the activity class, so the class is loaded by name; the
            // cast is unchecked, which is what the method's SuppressWarnings covers.
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // setup() drives the activity through create, start and resume, so the splash logic
            // runs here.
            Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
            System.out.println("started " + launcher.getSimpleName());

            // The agreement dialog may not exist right after setup, so the test waits for a latest
            // dialog before clicking its confirm view.
            TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
            Dialog agreement = ShadowDialog.getLatestDialog();
            agreement.findViewById(R.id.confirm).performClick();
            System.out.println("agreed");

            // getNextStartedActivity removes the intent it returns from the shadow's queue, so the
            // predicate keeps what it finds; calling it again after the wait would return the next
            // intent or null.
            List<Intent> started = new ArrayList<>();
            TestSupport.waitFor(() -> {
                Intent next = shadowOf(splash).getNextStartedActivity();
                if (next != null) {
                    started.add(next);
                }
                return !started.isEmpty();
            }, 15000);
            Intent next = started.get(0);
            // Robolectric does not launch started activities by itself, so the screen the splash
            // asked for is built from the captured intent.
            Activity index = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
            // Gives the new activity's pending work time to run before its views are read.
            TestSupport.run(1000);

            View root = index.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            TestSupport.texts(root, texts);
            System.out.println(index.getClass().getSimpleName() + " shows:");
            for (String text : texts) {
                System.out.println("  " + text);
            }
            // The bitmap takes the decor view's size after setup, and native graphics mode makes
            // draw() render real pixels into it.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory; try-with-resources closes the file
            // even if compress throws.
            try (FileOutputStream out = new FileOutputStream("target/index.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: target/index.png");
        } finally {
            server.stop();
        }
    }
}
