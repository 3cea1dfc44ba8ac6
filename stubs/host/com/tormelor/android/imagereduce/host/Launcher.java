/*
 * The tabs are visited from last to first, so the first tab is the one selected when the
 * screenshot is taken. Each selection is followed by idle, so that work the selection posts has
 * run before the grid is read.
 */
package com.tormelor.android.imagereduce.host;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.tormelor.android.imagereduce.result.MediaImageInfo;
import com.tormelor.android.imagereduce.util.StorageDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Starts the app as the phone would: the media store stand-in with a few pictures made on the
 * spot, then the launcher activity from its launcher intent. It prints what each tab lists and
 * saves a screenshot of the home screen as target/home.png.
 * Run: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Host.install();
        File reduced = new File(StorageDirs.getReducedDirectory());
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        Host.addPicture(new File(reduced, "reduced1.jpg"), 640, 480, Color.RED);
        Host.addPicture(new File(reduced, "reduced2.jpg"), 480, 640, Color.BLUE);
        Host.addPicture(new File(camera, "camera1.jpg"), 1600, 1200, Color.GREEN);
        Host.addPicture(new File(camera, "camera2.jpg"), 1200, 1600, Color.MAGENTA);
        Host.addPicture(new File(camera, "camera3.jpg"), 1000, 1000, Color.CYAN);

        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        Host.idle();
        System.out.println("Started " + launcher.getSimpleName());

        ActionBar actionBar = activity.getActionBar();
        for (int i = actionBar.getTabCount() - 1; i >= 0; i--) {
            actionBar.selectTab(actionBar.getTabAt(i));
            Host.idle();
            GridView grid = (GridView) activity.findViewById(com.tormelor.android.imagereduce.R.id.gridView);
            ListAdapter adapter = grid.getAdapter();
            System.out.println("Tab \"" + actionBar.getTabAt(i).getText() + "\": " + adapter.getCount() + " pictures");
            for (int p = 0; p < adapter.getCount(); p++) {
                System.out.println("  " + ((MediaImageInfo) adapter.getItem(p)).getPath());
            }
        }
        File png = new File("target/home.png");
        Host.screenshot(activity.getWindow().getDecorView(), 480, 800, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
