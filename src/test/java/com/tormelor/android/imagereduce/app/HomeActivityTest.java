/*
 * Drives HomeActivity under Robolectric and checks its two tabs, "reduced" for pictures under the
 * destination directory and "gallery" for JPEGs elsewhere. It writes real picture files, registers
 * them with Host and reads the grids back through ImageListFragment's adapter and grid view. Each
 * test follows the same order: create pictures with fixed modification times, start from the
 * launcher intent, call Host.idle, then lay out the window so grid cells exist before any cell is
 * clicked or read. State shared across tests is only what setUp rebuilds, plus the default shared
 * preferences that single tests write.
 */
package com.tormelor.android.imagereduce.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ActivityChooserModel;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.host.Host;
import com.tormelor.android.imagereduce.util.StorageDirs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private Context context;
    private File reducedDir;
    private File cameraDir;
    /**
     * Kept from start() so tests can drive lifecycle steps such as pause, resume, restart and
     * recreate on the same activity.
     */
    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() {
        // Host.install runs first in every test, before any directory path is read or any file is
        // written.
        Host.install();
        context = RuntimeEnvironment.getApplication();
        // The destination folder, whose pictures the reduced tab lists; cameraDir lies outside it
        // and feeds the gallery tab.
        reducedDir = new File(StorageDirs.getReducedDirectory());
        cameraDir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    }

    /**
     * Writes a red picture of the given size, stamps its modification time and registers it. Tests
     * pick the times to fix the newest-first order, e.g. 1_100_000_000_000 sorts before
     * 1_000_000_000_000.
     */
    private File picture(File dir, String name, int width, int height, long modified) throws Exception {
        File file = Host.writePicture(new File(dir, name), width, height, Color.RED);
        file.setLastModified(modified);
        Host.register(file);
        return file;
    }

    private HomeActivity start() {
        // Uses the package's own launcher intent, so the activity starts as it would from the home
        // screen.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start and resume, and the controller is
        // stored for later lifecycle calls.
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        Host.idle();
        return controller.get();
    }

    private ImageListFragment fragment(HomeActivity activity, String tag) {
        // Each tab's fragment is found by its tag, "reduced" or "gallery", the same tags the
        // action bar tabs carry.
        return (ImageListFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Reads the adapter in position order, so the returned list shows the sort order the fragment
     * applied.
     */
    private List<String> paths(ImageListFragment fragment) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < fragment.adapter.getCount(); i++) {
            paths.add(fragment.adapter.getItem(i).getPath());
        }
        return paths;
    }

    private void selectTab(HomeActivity activity, int position) {
        // Selecting through the action bar runs the same tab handling a user tap would, and
        // Host.idle then lets the newly shown tab settle.
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(position));
        Host.idle();
    }

    private void click(ImageListFragment fragment, int position) {
        // Lays out the window at 480 by 800 first so the grid has child views; without it
        // getChildAt would have no cell to pass.
        Host.layout(fragment.getActivity().getWindow().getDecorView(), 480, 800);
        fragment.gridView.performItemClick(fragment.gridView.getChildAt(position), position, 0);
    }

    /** Lays the grid out so that its cells load, and returns the first cell. */
    private View firstCell(HomeActivity activity) {
        Host.layout(activity.getWindow().getDecorView(), 480, 800);
        // The selected tab's tag names its fragment, so this reads the first cell of whichever tab
        // is showing.
        return fragment(activity, (String) activity.getActionBar().getSelectedTab().getTag()).gridView.getChildAt(0);
    }

    @Test
    public void launcherIntentShowsBothTabsAndListsReducedPictures() throws Exception {
        File older = picture(reducedDir, "a.jpg", 640, 480, 1_000_000_000_000L);
        File newer = picture(reducedDir, "b.jpg", 480, 640, 1_100_000_000_000L);
        // The camera picture is the newest, yet it must not appear in the reduced tab.
        picture(cameraDir, "c.jpg", 800, 600, 1_200_000_000_000L);

        HomeActivity activity = start();

        ActionBar actionBar = activity.getActionBar();
        assertEquals(2, actionBar.getTabCount());
        assertEquals("reduced", actionBar.getTabAt(0).getTag());
        assertEquals("gallery", actionBar.getTabAt(1).getTag());
        // Launch opens on the reduced tab, at position 0.
        assertEquals(0, actionBar.getSelectedTab().getPosition());
        List<String> expected = new ArrayList<>();
        expected.add(newer.getPath());
        expected.add(older.getPath());
        // The newer picture (1_100_000_000_000) comes first and the older one second.
        assertEquals(expected, paths(fragment(activity, "reduced")));
    }

    @Test
    public void galleryTabListsJpegsOutsideTheDestinationNewestFirstWithSizeAndThumbnail() throws Exception {
        File older = picture(cameraDir, "old.jpg", 800, 600, 1_000_000_000_000L);
        File newer = picture(cameraDir, "new.jpg", 600, 800, 1_100_000_000_000L);
        // This picture lies under the destination, so the gallery leaves it out although it is the
        // newest.
        picture(reducedDir, "reduced.jpg", 640, 480, 1_200_000_000_000L);
        // The PNG is put into the media store with an image/png type, and its absence from the
        // expected list shows that the gallery keeps only JPEGs.
        File png = new File(cameraDir, "drawing.png");
        png.createNewFile();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("_data", png.getPath());
        values.put("mime_type", "image/png");
        context.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        HomeActivity activity = start();
        selectTab(activity, 1);

        List<String> expected = new ArrayList<>();
        expected.add(newer.getPath());
        expected.add(older.getPath());
        assertEquals(expected, paths(fragment(activity, "gallery")));
        View cell = firstCell(activity);
        // The title gives the first cell's width by height, here the newer 600 by 800 picture.
        assertEquals("600 x 800", ((TextView) cell.findViewById(R.id.title)).getText().toString());
        assertNotNull(((ImageView) cell.findViewById(R.id.thumbnail)).getDrawable());
    }

    @Test
    public void thumbnailSettingSwitchesBetweenSquareCachedAndPlainThumbnails() throws Exception {
        // With thumbnail_on false the cell shows a plain thumbnail that keeps the 640 by 480
        // shape, so its width exceeds its height.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("thumbnail_on", false).commit();
        picture(reducedDir, "a.jpg", 640, 480, 1_000_000_000_000L);
        HomeActivity activity = start();
        Bitmap plain = ((BitmapDrawable) ((ImageView) firstCell(activity).findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
        assertTrue(plain.getWidth() > plain.getHeight());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("thumbnail_on", true).commit();
        // Pause then resume makes the activity pick up the changed preference. The thumbnail must
        // then be square, and a cached file must appear under the cache's "reduced" folder.
        controller.pause().resume();
        Host.idle();
        Bitmap square = ((BitmapDrawable) ((ImageView) firstCell(activity).findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
        assertEquals(square.getWidth(), square.getHeight());
        assertTrue(new File(context.getCacheDir(), "reduced").list().length > 0);
    }

    @Test
    public void timeshiftSettingFoldsEachBurstFolderInTheGridAndTheViewerAlike() throws Exception {
        // Two pictures in one burst folder plus one camera picture give three cells before any
        // folding.
        File burst = new File(Environment.getExternalStorageDirectory(), "XPERIA/TIMESHIFT/burst1");
        picture(burst, "1.jpg", 320, 240, 1_000_000_000_000L);
        picture(burst, "2.jpg", 320, 240, 1_100_000_000_000L);
        picture(cameraDir, "c.jpg", 320, 240, 1_200_000_000_000L);
        HomeActivity activity = start();
        selectTab(activity, 1);
        assertViewerOpensOnTheLastCellAndPagesThroughTheGrid(activity, 3);

        // With the setting on, a refresh folds the burst folder into one cell, so three cells
        // become two, and the viewer must fold the same way.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("check_sony_timeshift", true).commit();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        Host.idle();
        assertViewerOpensOnTheLastCellAndPagesThroughTheGrid(activity, 2);
    }

    /**
     * Taps the last cell and builds the viewer from the intent that tap started. The viewer must
     * open at that index, have as many pages as the grid has cells, and list the same media ids in
     * the same order; a count of 3 means opening page 2 of 3.
     */
    private void assertViewerOpensOnTheLastCellAndPagesThroughTheGrid(HomeActivity activity, int count) {
        ImageListFragment gallery = fragment(activity, "gallery");
        assertEquals(count, gallery.adapter.getCount());
        click(gallery, count - 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        Host.idle();
        assertEquals(count - 1, viewer.pager.getCurrentItem());
        assertEquals(count, viewer.adapter.getCount());
        for (int i = 0; i < count; i++) {
            assertEquals(gallery.adapter.getItem(i).getMediaId(), viewer.adapter.getImageId(i));
        }
    }

    @Test
    public void refreshMenuReloadsTheList() throws Exception {
        picture(reducedDir, "a.jpg", 320, 240, 1_000_000_000_000L);
        HomeActivity activity = start();
        // Added after the activity has loaded, so only the refresh can bring it into the list.
        File added = picture(reducedDir, "b.jpg", 320, 240, 1_100_000_000_000L);

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        Host.idle();

        // The added picture is the newer one, so it must head the list.
        assertEquals(added.getPath(), paths(fragment(activity, "reduced")).get(0));
        assertEquals(2, fragment(activity, "reduced").adapter.getCount());
    }

    @Test
    public void recreatingKeepsTheTabAndTheListPosition() throws Exception {
        // Sixty small pictures, 1000 ms apart, give a grid tall enough to scroll and a strict
        // order.
        for (int i = 0; i < 60; i++) {
            picture(cameraDir, i + ".jpg", 64, 48, 1_000_000_000_000L + i * 1000L);
        }
        HomeActivity activity = start();
        selectTab(activity, 1);
        Host.layout(activity.getWindow().getDecorView(), 480, 800);
        // Scrolling 1200 pixels inside an 800-pixel-high window moves the first visible position
        // past 0, which the next assertion confirms.
        fragment(activity, "gallery").gridView.scrollListBy(1200);
        Host.idle();
        int position = fragment(activity, "gallery").gridView.getFirstVisiblePosition();
        assertTrue(position > 0);

        // recreate() replaces the activity, so the new instance is fetched and laid out again
        // before the tab and scroll position are checked.
        controller.recreate();
        Host.idle();
        activity = controller.get();
        Host.layout(activity.getWindow().getDecorView(), 480, 800);

        assertEquals("gallery", activity.getActionBar().getSelectedTab().getTag());
        assertEquals(position, fragment(activity, "gallery").gridView.getFirstVisiblePosition());
    }

    @Test
    public void returningAfterAReduceReloadsTheMarkedTab() throws Exception {
        HomeActivity activity = start();
        // Starts empty, so a count of 1 later can only come from the reload.
        assertEquals(0, fragment(activity, "reduced").adapter.getCount());
        picture(reducedDir, "new.jpg", 320, 240, 1_000_000_000_000L);
        // thumbnail_refresh0 marks tab 0 for reload; the full stop-and-restart cycle below must
        // reload the list and clear the flag.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("thumbnail_refresh0", true).commit();

        controller.pause().stop().restart().start().resume();
        Host.idle();

        assertEquals(1, fragment(activity, "reduced").adapter.getCount());
        // The read defaults to true, so a false result means false was written, not that the key
        // is missing.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("thumbnail_refresh0", true));
    }

    @Test
    public void selectionChecksCellsAndCountsThemInTheTitle() throws Exception {
        picture(reducedDir, "a.jpg", 320, 240, 1_000_000_000_000L);
        picture(reducedDir, "b.jpg", 320, 240, 1_100_000_000_000L);
        HomeActivity activity = start();
        ImageListFragment fragment = fragment(activity, "reduced");
        Host.layout(activity.getWindow().getDecorView(), 480, 800);
        View cell = fragment.gridView.getChildAt(1);
        // Long-pressing cell 1 starts the action mode, and each later click toggles that cell's
        // check.
        fragment.gridView.getOnItemLongClickListener().onItemLongClick(fragment.gridView, cell, 1, 0);
        assertNotNull(fragment.actionMode);

        fragment.gridView.performItemClick(cell, 1, 0);

        assertEquals(View.VISIBLE, cell.findViewById(R.id.selected).getVisibility());
        // The title reads checked count over total: one of two pictures gives "1/2", and clicking
        // again unchecks it and gives "0/2".
        assertEquals("1/2", fragment.actionMode.getTitle().toString());
        fragment.gridView.performItemClick(cell, 1, 0);
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.selected).getVisibility());
        assertEquals("0/2", fragment.actionMode.getTitle().toString());
    }

    @Test
    public void shareOffersTheCheckedPicturesAndKeepsSendActivityOffUntilReturn() throws Exception {
        picture(reducedDir, "a.jpg", 320, 240, 1_000_000_000_000L);
        File removed = picture(reducedDir, "b.jpg", 320, 240, 1_100_000_000_000L);
        HomeActivity activity = start();
        ImageListFragment fragment = fragment(activity, "reduced");
        // menu_select enters selection mode without a long press.
        shadowOf(activity).clickMenuItem(R.id.menu_select);
        click(fragment, 0);
        // The model for share_history.xml holds the intent a chosen share target receives.
        ActivityChooserModel model = ActivityChooserModel.get(activity, "share_history.xml");
        // One checked picture gives ACTION_SEND; checking a second switches it to
        // ACTION_SEND_MULTIPLE with two streams.
        assertEquals(Intent.ACTION_SEND, model.getIntent().getAction());
        click(fragment, 1);
        Intent share = model.getIntent();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Choosing a target disables SendActivity, and advancing the main looper by 5 seconds must
        // enable it again.
        model.chooseActivity(0);
        ComponentName send = new ComponentName(context, SendActivity.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                context.getPackageManager().getComponentEnabledSetting(send));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                context.getPackageManager().getComponentEnabledSetting(send));

        // A second choice disables it again. This time, returning to the activity through restart
        // and resume must enable it with no waiting.
        model.chooseActivity(0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                context.getPackageManager().getComponentEnabledSetting(send));
        controller.pause().stop().restart().start().resume();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                context.getPackageManager().getComponentEnabledSetting(send));
    }

    @Test
    public void reduceInTheGalleryStartsSendActivityWithTheCheckedPictures() throws Exception {
        picture(cameraDir, "a.jpg", 320, 240, 1_000_000_000_000L);
        picture(cameraDir, "b.jpg", 320, 240, 1_100_000_000_000L);
        HomeActivity activity = start();
        selectTab(activity, 1);
        ImageListFragment fragment = fragment(activity, "gallery");
        shadowOf(activity).clickMenuItem(R.id.menu_select);
        // With only cell 1 checked, the reduce action starts a single REDUCE that carries that
        // item's URI as a string extra.
        click(fragment, 1);

        fragment.actionMode.getMenu().performIdentifierAction(R.id.menu_reduce, 0);
        Intent single = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), single.getComponent().getClassName());
        assertEquals("com.example.android.imagereduce.action.REDUCE", single.getAction());
        assertEquals(fragment.adapter.getItem(1).getUri().toString(),
                single.getStringExtra("com.example.android.imagereduce.DATA"));

        // Checking cell 0 as well makes two checked, so the action becomes REDUCE_MULTIPLE, with a
        // list of two in the same DATA extra.
        click(fragment, 0);
        fragment.actionMode.getMenu().performIdentifierAction(R.id.menu_reduce, 0);
        Intent multiple = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.android.imagereduce.action.REDUCE_MULTIPLE", multiple.getAction());
        assertEquals(2, multiple.getParcelableArrayListExtra("com.example.android.imagereduce.DATA").size());
    }

    @Test
    public void removeAsksThenDeletesTheCheckedPicturesAndReloads() throws Exception {
        File kept = picture(reducedDir, "a.jpg", 320, 240, 1_000_000_000_000L);
        File removed = picture(reducedDir, "b.jpg", 320, 240, 1_100_000_000_000L);
        HomeActivity activity = start();
        ImageListFragment fragment = fragment(activity, "reduced");
        shadowOf(activity).clickMenuItem(R.id.menu_select);
        click(fragment, 0);

        fragment.actionMode.getMenu().performIdentifierAction(R.id.menu_remove, 0);
        // Removal goes ahead only through the dialog's positive button, and Host.idle then lets
        // the deletion and reload finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        android.database.Cursor cursor = context.getContentResolver().query(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        // One media store row is left, the removed file is gone from disk, the list holds only the
        // kept picture, and the action mode is closed.
        assertEquals(1, cursor.getCount());
        cursor.close();
        assertFalse(removed.exists());
        List<String> expected = new ArrayList<>();
        expected.add(kept.getPath());
        assertEquals(expected, paths(fragment));
        assertEquals(null, fragment.actionMode);
    }

    @Test
    public void tappingACellOpensTheViewerWithTheTabsQuery() throws Exception {
        picture(cameraDir, "a.jpg", 320, 240, 1_000_000_000_000L);
        HomeActivity activity = start();
        selectTab(activity, 1);
        ImageListFragment fragment = fragment(activity, "gallery");

        click(fragment, 0);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        // The viewer receives the tapped item's media id, the tab index 1 as its directory, and
        // the same query buildQuery(1) returns, so it pages through the same set as the grid.
        assertEquals(fragment.adapter.getItem(0).getMediaId(), intent.getLongExtra("com.example.android.imagereduce.ID", -1));
        assertEquals(1, intent.getIntExtra("com.example.android.imagereduce.DIRECTORY", -1));
        assertEquals(fragment.buildQuery(1), intent.getStringExtra("com.example.android.imagereduce.QUERY"));
    }

    @Test
    public void settingsMenuOpensTheSettings() {
        HomeActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyMediaStoreShowsAnEmptyGrid() {
        HomeActivity activity = start();
        selectTab(activity, 1);
        // Even after layout, neither tab shows a cell when nothing is registered.
        Host.layout(activity.getWindow().getDecorView(), 480, 800);
        assertEquals(0, fragment(activity, "reduced").adapter.getCount());
        assertEquals(0, fragment(activity, "gallery").gridView.getChildCount());
    }

    @Test
    public void queriesSplitOnTheDestinationFolderNotOnANamePrefix() throws Exception {
        // A picture in a subfolder of the destination still counts as reduced.
        File nested = picture(new File(reducedDir, "sub"), "a.jpg", 320, 240, 1_000_000_000_000L);
        // The sibling folder's path is the destination path plus "2". Expecting it in the gallery
        // shows the split is made by folder, not by string prefix.
        File sibling = picture(new File(reducedDir.getPath() + "2"), "b.jpg", 320, 240, 1_100_000_000_000L);
        HomeActivity activity = start();
        selectTab(activity, 1);

        List<String> reduced = new ArrayList<>();
        reduced.add(nested.getPath());
        assertEquals(reduced, paths(fragment(activity, "reduced")));
        List<String> gallery = new ArrayList<>();
        gallery.add(sibling.getPath());
        assertEquals(gallery, paths(fragment(activity, "gallery")));
    }

    @Test
    public void columnCountFollowsTheScreenWidthWithThreeAtLeast() {
        HomeActivity activity = start();
        ImageListFragment fragment = fragment(activity, "reduced");
        // The default test screen gives 3 columns, the minimum, and a w800dp qualifier gives 6.
        assertEquals(3, fragment.computeColumns(activity));
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        assertEquals(6, fragment.computeColumns(activity));
    }

    @Test
    public void checkedPositionsAreTheStillCheckedOnesInOrder() throws Exception {
        for (int i = 0; i < 4; i++) {
            picture(reducedDir, i + ".jpg", 32, 24, 1_000_000_000_000L + i * 1000L);
        }
        HomeActivity activity = start();
        ImageListFragment fragment = fragment(activity, "reduced");
        // Before selection mode starts, the result is null rather than an empty array.
        assertEquals(null, fragment.getCheckedPositions());
        fragment.startSelection();
        // Clicks on 3, 1, 2, 3 check cell 3 and then uncheck it, leaving 1 and 2, which come back
        // in ascending order.
        click(fragment, 3);
        click(fragment, 1);
        click(fragment, 2);
        click(fragment, 3);

        int[] checked = fragment.getCheckedPositions();
        assertEquals(2, checked.length);
        assertEquals(1, checked[0]);
        assertEquals(2, checked[1]);
    }
}
