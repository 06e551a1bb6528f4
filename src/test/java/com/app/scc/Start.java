/*
 * Launches the app's main activity under Robolectric with real drawing enabled and grants the two
 * runtime permissions before setup, so no prompt blocks the first screen. It then reads the screen
 * twice: once as a text line naming the top fragment's tag and the header title, and once as
 * pixels drawn from the window's decor view into a PNG.
 */
package com.app.scc;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host (Robolectric): not a test, run by name (see README). Does the host's
 * part: creates MainFragmentActivity, runs the services it starts, then prints the screen that
 * shows and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user accepts the permission prompts.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
        MainFragmentActivity activity = org.robolectric.Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // Setup alone may not yet have placed a fragment in the container; without this wait the
        // line printed below would say "none".
        HostCase.waitFor(app, () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        // A fixed one-second pause gives work started during setup real time to run before the
        // screen is read.
        Thread.sleep(1000);
        HostCase.waitFor(app, () -> true);
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        View header = activity.findViewById(R.id.relativeHeader);
        // Prints, for example, "SCREEN: ManageAppointmentFragment | header shown: <title>", or
        // "header hidden" when the header view is not VISIBLE.
        System.out.println("SCREEN: " + (top == null ? "none" : top.getTag()) + " | header "
                + (header.getVisibility() == View.VISIBLE ? "shown: " + ((TextView) activity.findViewById(R.id.txtTitle)).getText() : "hidden"));
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the window must have a non-zero
        // width and height; Bitmap.createBitmap throws otherwise.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so Android ignores the quality value of 100 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/screen.png");
    }
}
