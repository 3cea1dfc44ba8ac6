/*
 * Checks that the list screen, opened to get or pick an image, shows only pictures in the reduced
 * directory and returns the tapped one. One picture goes in the reduced directory and one under
 * DCIM, so a count of 1 shows that the list is filtered. Tapping must set RESULT_OK with that
 * item's Uri and finish the activity.
 */
package com.tormelor.android.imagereduce.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;

import com.tormelor.android.imagereduce.host.Host;
import com.tormelor.android.imagereduce.util.StorageDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

    @Test
    public void pickingListsReducedPicturesAndReturnsTheTappedOne() throws Exception {
        Host.install();
        Host.addPicture(new File(StorageDirs.getReducedDirectory(), "a.jpg"), 320, 240, Color.RED);
        Host.addPicture(new File(Environment.getExternalStorageDirectory(), "DCIM/b.jpg"), 320, 240, Color.BLUE);
        // Both actions run against the same two pictures, and each pass builds a fresh activity.
        for (String action : new String[] { Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK }) {
            ListActivity activity = Robolectric.buildActivity(ListActivity.class,
                    new Intent(action).setType("image/*")).setup().get();
            Host.idle();
            ImageListFragment fragment =
                    (ImageListFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
            // Only a.jpg is expected here, because b.jpg under DCIM is outside the reduced
            // directory.
            assertEquals(1, fragment.adapter.getCount());

            fragment.gridView.performItemClick(null, 0, 0);

            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals(fragment.adapter.getItem(0).getUri(), shadowOf(activity).getResultIntent().getData());
            assertTrue(activity.isFinishing());
        }
    }
}
