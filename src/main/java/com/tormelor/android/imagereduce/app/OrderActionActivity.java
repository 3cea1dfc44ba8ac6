/*
 * Edits the ordered list of resize presets kept as a JSON array in the "action_items" preference.
 * Each onStart rebuilds the adapter from that preference, or from a built-in default of 13
 * entries. The drag-and-drop list reports drops, removals and clicks to separate listener classes,
 * and the menu opens an edit dialog for a new entry. saveActionsToPreferences writes the adapter's
 * current order back, and it is package-private.
 */
package com.tormelor.android.imagereduce.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.result.ActionItem;
import com.tormelor.android.imagereduce.result.OrderActionAdapter;
import com.tormelor.android.imagereduce.result.QualityAdapter;
import com.tormelor.android.imagereduce.util.PresetStore;
import com.tormelor.android.imagereduce.util.ThemeHelper;
import com.tormelor.android.imagereduce.widget.DDListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderActionActivity
		extends Activity
		implements View.OnTouchListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate, and the dark or light variant also chooses
		// the layout and the row layout.
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);

		if (ThemeHelper.isDarkTheme(this)) {
			setContentView(R.layout.order_action);
			actionAdapter = new OrderActionAdapter(
					this,
					R.layout.order_action_item);
		}
		else {
			setContentView(R.layout.order_action_light);
			actionAdapter = new OrderActionAdapter(
					this,
					R.layout.order_action_item_light);
		}

		final DDListView listView =
				(DDListView) findViewById(R.id.listView);
		this.listView = listView;
		listView.setAdapter(actionAdapter);
		listView.setOnDropListener(new OrderDragListener(this));
		listView.setOnRemoveListener(new OrderRemoveListener(this));
		listView.setRemoveTile(findViewById(R.id.removeView));
		// Colors are read with getInteger from color resources and passed to the list as plain
		// integers.
		listView.setRemoveBackgroundColor(
				getResources().getInteger(R.color.remove));
		listView.setActiveBackgroundColor(
				getResources().getInteger(R.color.remove_active));
		listView.setOnItemClickListener(new OrderItemClickListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (ThemeHelper.isDarkTheme(this)) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.order_action, menu);
		}
		else {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.order_action_light, menu);
		}
		return true;
	}

	@Override
	public void onDestroy() {
		if (listView != null) {
			listView.setAdapter(null);
		}
		actionAdapter = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_new:
				showEditDialog(0);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloading in onStart means that returning to this screen discards any adapter state that
		// was not saved to preferences.
		loadPreferenceActions();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The list is told the action bar height on each touch, so drag positions are measured
		// below the bar.
		listView.setMarginTop(getActionBar().getHeight());

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The touched view's tag must hold an Integer position; a missing tag would throw
				// here.
				int tag = (Integer) (view.getTag());
				listView.startDrag(tag);
				break;
			case MotionEvent.ACTION_UP:
				listView.stopDrag();
				break;
		}
		// The view's own touch handling still runs, so clicks keep working while drags are
		// started.
		return view.onTouchEvent(event);
	}

	private void loadPreferenceActions() {
		SharedPreferences preferences =
				PreferenceManager.getDefaultSharedPreferences(
						this.getApplicationContext());
		loadActions(preferences);
	}

	private void showEditDialog(int index) {
		// showEditDialog reads the position only from values, so with null values this always
		// opens a "new" dialog and the index argument is not read.
		showEditDialog(index, null);
	}

	final void showEditDialog(int index, Bundle values) {
		// The default of -1 means a new entry. The chosen number is stored on the base view's tag,
		// where it travels with the dialog.
		int itemNumber = -1;
		if ((values != null) && (values.containsKey("index"))) {
			itemNumber = values.getInt("index");
		}
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		if (ThemeHelper.isDarkTheme(this)) {
			builder.setIcon(R.drawable.menu_edit);
		}
		else {
			builder.setIcon(R.drawable.menu_edit_light);
		}
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.edit_action, null);
		view.findViewById(R.id.base).setTag(itemNumber);
		TextView hintText = (TextView) view.findViewById(R.id.size_hint);

		// The hint is formatted with the fixed number 2048.
		hintText.setText(String.format(
				getString(R.string.edit_size_hint),
				2048));
		Spinner qualitySpinner = (Spinner) view.findViewById(R.id.edit_quality);
		qualityAdapter = new QualityAdapter(this);
		qualitySpinner.setAdapter(qualityAdapter);
		// Quality choices are 0 to 3, and 2 is preselected for a new entry.
		qualityAdapter.clear();
		qualityAdapter.add(0);
		qualityAdapter.add(1);
		qualityAdapter.add(2);
		qualityAdapter.add(3);
		qualitySpinner.setSelection(2);

		if (itemNumber >= 0) {
			ActionItem action = actionAdapter.getItem(itemNumber);
			PresetStore presets = new PresetStore(
					this.getApplicationContext());
			builder.setTitle(getString(R.string.menu_edit));
			((EditText)view.findViewById(R.id.edit_name))
					.setText(presets.actionLabel(action.getName()));
			((EditText)view.findViewById(R.id.edit_width))
					.setText(Integer.toString(action.getX()));
			((EditText)view.findViewById(R.id.edit_height))
					.setText(Integer.toString(action.getY()));
			int quality = action.getQuality();
			// An out-of-range stored quality falls back to 0; for example, 5 becomes 0 because the
			// spinner only has four choices.
			if ((quality < 0) || (quality >= qualityAdapter.getCount())) {
				quality = 0;
			}
			qualitySpinner.setSelection(quality);
		}
		else {
			builder.setTitle(getString(R.string.menu_new));
		}
		builder.setView(view);
		builder.setPositiveButton(
				R.string.ok,
				new OrderEditListener(this));
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	private void loadActions(SharedPreferences preferences) {
		PresetStore presets = new PresetStore(this.getApplicationContext());
		// The two preset calls run before the array is read, on every load.
		presets.addQwxgaPreset();
		presets.addSquarePresets();
		actionAdapter.clear();
		// The default JSON applies only when no saved value exists. It lists 13 entries, each with
		// quality 2.
		JSONArray loadActions = SettingActivity.getJsonArrayPref(
				preferences,
				"action_items",
				"[{\"name\":-1,\"x\":640,\"y\":480,\"quality\":2},{\"name\":-2,\"x\":854,\"y\":480,\"quality\":2},{\"name\":-3,\"x\":960,\"y\":640,\"quality\":2},{\"name\":-4,\"x\":1136,\"y\":640,\"quality\":2},{\"name\":-5,\"x\":1280,\"y\":720,\"quality\":2},{\"name\":-6,\"x\":1920,\"y\":1080,\"quality\":2},{\"name\":-13,\"x\":2048,\"y\":1152,\"quality\":2},{\"name\":-7,\"x\":800,\"y\":600,\"quality\":2},{\"name\":-8,\"x\":1024,\"y\":768,\"quality\":2},{\"name\":-9,\"x\":480,\"y\":480,\"quality\":2},{\"name\":-10,\"x\":640,\"y\":640,\"quality\":2},{\"name\":-11,\"x\":720,\"y\":720,\"quality\":2},{\"name\":-12,\"x\":1080,\"y\":1080,\"quality\":2}]");

		// An entry that fails to parse or parses to null is skipped, so one bad element does not
		// drop the rest.
		for (int i = 0; i < loadActions.length(); ++ i) {
			try {
				ActionItem action = ActionItem.fromJson(loadActions.getJSONObject(i));
				if (action != null) {
					actionAdapter.add(action);
				}
			}
			catch (Exception e) {
				// nop
			}
		}
	}

	final void saveActionsToPreferences() {
		SharedPreferences preferences =
				PreferenceManager.getDefaultSharedPreferences(
						this.getApplicationContext());
		saveActions(preferences);
	}

	private void saveActions(SharedPreferences preferences) {
		JSONArray actions = new JSONArray();
		// Entries are written in adapter order, which is the order shown after drags, and any
		// entry whose toJson returns null is left out.
		for (int i = 0; i < actionAdapter.getCount(); ++ i) {
			ActionItem action = actionAdapter.getItem(i);
			JSONObject json = action.toJson();
			if (json != null) {
				actions.put(json);
			}
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("action_items", actions.toString());
		// commit writes synchronously, so a reload in the next onStart sees the new list.
		editor.commit();
	}

	DDListView listView;
	OrderActionAdapter actionAdapter;
	private QualityAdapter qualityAdapter;
}
