/*
 * Exercises the preset-ordering screen through what it stores as a JSON array under "action_items"
 * in the default SharedPreferences. Each test installs Host, can seed three presets, then starts
 * OrderActionActivity and lays out its window so that rows have on-screen positions for synthetic
 * touches. Drags start on a row's icon and end on another row or on the remove tile. Edits go
 * through the latest AlertDialog and its positive button. Results are checked by reading the
 * stored names back in order, the adapter, and a SendActivity that shares the same preferences.
 */
package com.tormelor.android.imagereduce.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.host.Host;
import com.tormelor.android.imagereduce.result.ActionItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OrderActionTest {
    /**
     * The third entry's name is the number -3, not a string. The tests expect that row to be
     * labelled "Phone" while getName returns "-3".
     */
    private static final String THREE = "[{\"name\":\"one\",\"x\":100,\"y\":50,\"quality\":0},"
            + "{\"name\":\"two\",\"x\":200,\"y\":100,\"quality\":1},{\"name\":-3,\"x\":960,\"y\":640,\"quality\":2}]";
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Host.install();
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** A stored list that the preset upgrades have already seen. */
    private void storeThree() {
        // commit() writes synchronously, so the values are in place before the activity started
        // next reads them.
        prefs.edit().putString("action_items", THREE).putBoolean("action_qwxga", true)
                .putBoolean("action_square", true).commit();
    }

    /**
     * Every test uses this helper, so the list is always measured at 480 x 800 before rows are
     * fetched with getChildAt or touched at their centres.
     */
    private OrderActionActivity start() {
        OrderActionActivity activity = Robolectric.buildActivity(OrderActionActivity.class).setup().get();
        Host.idle();
        Host.layout(activity.getWindow().getDecorView(), 480, 800);
        return activity;
    }

    private String names() throws Exception {
        // A missing key parses as an empty array, so names() then returns "".
        JSONArray items = new JSONArray(prefs.getString("action_items", "[]"));
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            // getString turns a numeric name into text, so -3 appears as "-3" in the joined
            // result, for example "two,-3,one".
            names.append(i > 0 ? "," : "").append(items.getJSONObject(i).getString("name"));
        }
        return names.toString();
    }

    /**
     * Returns the midpoint in window coordinates, using integer halves. For example, a view at (0,
     * 100) that is 480 wide and 61 high gives (240, 130).
     */
    private static int[] centre(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new int[] { location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2 };
    }

    /**
     * The event goes through the activity's dispatchTouchEvent, so the whole window handles it and
     * not just one view. Down time and event time are equal, and the meta state is 0.
     */
    private static void touch(OrderActionActivity activity, int action, int[] at) {
        long time = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0], at[1], 0));
    }

    private static int tileColor(OrderActionActivity activity) {
        android.graphics.drawable.Drawable background = activity.findViewById(R.id.removeView).getBackground();
        // Returns 0 when the tile's background is not a plain colour, so 0 after a drop means the
        // tile no longer shows either remove colour.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    @Test
    public void listShowsTheStoredPresetsOrTheBuiltInOnes() {
        OrderActionActivity activity = start();
        // With nothing stored, the 13 built-in presets are listed, and the first one reads
        // "Mobile" and "640 x 480, quality 95".
        assertEquals(13, activity.listView.getCount());
        View row = activity.listView.getChildAt(0);
        assertEquals("Mobile", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals("640 x 480, quality 95", ((TextView) row.findViewById(R.id.text2)).getText().toString());

        // Once three presets are stored, a newly started activity lists only those three.
        storeThree();
        activity = start();
        assertEquals(3, activity.listView.getCount());
        assertEquals("Phone", ((TextView) activity.listView.getChildAt(2).findViewById(R.id.text1)).getText().toString());
    }

    @Test
    public void draggingARowByItsIconOntoAnotherMovesItThereAndStoresTheOrder() throws Exception {
        storeThree();
        OrderActionActivity activity = start();
        int remove = context.getResources().getColor(R.color.remove);
        int active = context.getResources().getColor(R.color.remove_active);

        // The drag starts on row 0's icon. While it hovers over row 1 the tile keeps the plain
        // remove colour. Over the tile it switches to remove_active, and it switches back once the
        // drag leaves the tile.
        touch(activity, MotionEvent.ACTION_DOWN, centre(activity.listView.getChildAt(0).findViewById(R.id.icon)));
        touch(activity, MotionEvent.ACTION_MOVE, centre(activity.listView.getChildAt(1)));
        assertEquals(remove, tileColor(activity));
        touch(activity, MotionEvent.ACTION_MOVE, centre(activity.findViewById(R.id.removeView)));
        assertEquals(active, tileColor(activity));
        touch(activity, MotionEvent.ACTION_MOVE, centre(activity.listView.getChildAt(2)));
        assertEquals(remove, tileColor(activity));
        // Dropping row 0 on row 2 moves it to position 2, so one,two,-3 becomes two,-3,one. The
        // tests check this both in the stored JSON and in actionAdapter.
        touch(activity, MotionEvent.ACTION_UP, centre(activity.listView.getChildAt(2)));

        // The moved row, now at position 2, is expected to carry this colour as its background
        // after the drop.
        assertEquals(android.graphics.Color.argb(204, 255, 181, 0),
                ((ColorDrawable) activity.listView.getItemView(2).getBackground()).getColor());
        assertEquals(0, tileColor(activity));
        assertEquals("two,-3,one", names());
        assertEquals("one", activity.actionAdapter.getItem(2).getName());
    }

    @Test
    public void droppingARowOnTheRemoveTileRemovesIt() throws Exception {
        storeThree();
        OrderActionActivity activity = start();

        // Row 1 ("two") is dragged onto the tile and released there. That removes it from storage
        // and from the list, leaving one,-3.
        touch(activity, MotionEvent.ACTION_DOWN, centre(activity.listView.getChildAt(1).findViewById(R.id.icon)));
        touch(activity, MotionEvent.ACTION_MOVE, centre(activity.findViewById(R.id.removeView)));
        touch(activity, MotionEvent.ACTION_UP, centre(activity.findViewById(R.id.removeView)));

        assertEquals("one,-3", names());
        assertEquals(2, activity.listView.getCount());
    }

    private AlertDialog editDialog() {
        // Returns the most recently shown AlertDialog, so it must be called after the click that
        // opens the edit dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void fill(AlertDialog dialog, String name, String width, String height, int quality) {
        ((EditText) dialog.findViewById(R.id.edit_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.edit_width)).setText(width);
        ((EditText) dialog.findViewById(R.id.edit_height)).setText(height);
        ((Spinner) dialog.findViewById(R.id.edit_quality)).setSelection(quality);
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click makes sure the save has run before the preferences are read.
        Host.idle();
    }

    @Test
    public void tappingARowEditsItAndNewAddsOne() throws Exception {
        storeThree();
        OrderActionActivity activity = start();

        // Tapping row 2 opens the edit dialog already filled with that preset's values: Phone,
        // 960, 640 and quality position 2.
        activity.listView.performItemClick(activity.listView.getChildAt(2), 2, 0);
        AlertDialog dialog = editDialog();
        assertEquals("Phone", ((EditText) dialog.findViewById(R.id.edit_name)).getText().toString());
        assertEquals("960", ((EditText) dialog.findViewById(R.id.edit_width)).getText().toString());
        assertEquals("640", ((EditText) dialog.findViewById(R.id.edit_height)).getText().toString());
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.edit_quality)).getSelectedItemPosition());
        // With the name left empty, the stored name stays the number -3. A width of 240 and a
        // height of 320 are expected to be stored as x 320 and y 240, with the larger side in x.
        fill(dialog, "", "240", "320", 3);
        ok(dialog);
        assertEquals("{\"name\":-3,\"x\":320,\"y\":240,\"quality\":3}",
                new JSONArray(prefs.getString("action_items", "")).getJSONObject(2).toString());

        // The menu's new item opens the same dialog, but with empty fields.
        shadowOf(activity).clickMenuItem(R.id.menu_new);
        dialog = editDialog();
        assertEquals("", ((EditText) dialog.findViewById(R.id.edit_width)).getText().toString());
        // For a new preset with an empty name, "unknown" is expected as the name. A width of 5000
        // is expected to come back capped at 2048, and a height of 10 raised to 30. The preset is
        // appended at index 3, so the list grows to 4 rows.
        fill(dialog, "", "5000", "10", 1);
        ok(dialog);
        assertEquals("{\"name\":\"unknown\",\"x\":2048,\"y\":30,\"quality\":1}",
                new JSONArray(prefs.getString("action_items", "")).getJSONObject(3).toString());
        assertEquals(4, activity.listView.getCount());
    }

    @Test
    public void sizesThatAreMissingOrTooSmallFallBackOrAreRaised() throws Exception {
        storeThree();
        OrderActionActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_new);
        // A width of "abc" and an empty height are expected to fall back to 320 x 240. A size of
        // 20 x 10 is expected to be raised to 40 x 30. These become items 3 and 4 because three
        // presets were already stored.
        fill(editDialog(), "tiny", "abc", "", 0);
        ok(editDialog());
        shadowOf(activity).clickMenuItem(R.id.menu_new);
        fill(editDialog(), "small", "20", "10", 0);
        ok(editDialog());

        JSONArray items = new JSONArray(prefs.getString("action_items", ""));
        assertEquals(320, items.getJSONObject(3).getInt("x"));
        assertEquals(240, items.getJSONObject(3).getInt("y"));
        assertEquals(40, items.getJSONObject(4).getInt("x"));
        assertEquals(30, items.getJSONObject(4).getInt("y"));
    }

    @Test
    public void theReduceScreenListsThePresetsInTheStoredOrder() throws Exception {
        storeThree();
        OrderActionActivity activity = start();
        // A down on row 2's icon followed directly by an up on row 0, with no move in between, is
        // still expected to reorder the list so that -3 comes first.
        touch(activity, MotionEvent.ACTION_DOWN, centre(activity.listView.getChildAt(2).findViewById(R.id.icon)));
        touch(activity, MotionEvent.ACTION_UP, centre(activity.listView.getChildAt(0)));

        // SendActivity reads the same stored list, so its preset list must follow the new order:
        // -3, one, two.
        SendActivity send = Robolectric.buildActivity(SendActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM,
                        android.net.Uri.parse("content://media/external/images/media/1"))).setup().get();
        Host.idle();
        assertEquals(3, send.sendFragment.actionList.getCount());
        assertEquals("-3", ((ActionItem) send.sendFragment.actionList.getItemAtPosition(0)).getName());
        assertEquals("one", ((ActionItem) send.sendFragment.actionList.getItemAtPosition(1)).getName());
    }

    @Test
    public void presetsRoundTripThroughJson() throws Exception {
        // A numeric name stays a number when written back to JSON, while getName returns it as
        // text. parse returns null for a non-numeric size and for null input.
        ActionItem builtIn = ActionItem.fromJson(new JSONObject("{\"name\":-12,\"x\":1080,\"y\":1080,\"quality\":2}"));
        assertEquals("-12", builtIn.getName());
        assertEquals("{\"name\":-12,\"x\":1080,\"y\":1080,\"quality\":2}", builtIn.toJson().toString());
        ActionItem named = ActionItem.parse("{\"name\":\"web\",\"x\":800,\"y\":600,\"quality\":0}");
        assertEquals("{\"name\":\"web\",\"x\":800,\"y\":600,\"quality\":0}", named.toJson().toString());
        assertNull(ActionItem.parse("{\"name\":\"web\",\"x\":\"wide\"}"));
        assertNull(ActionItem.parse(null));
    }
}
