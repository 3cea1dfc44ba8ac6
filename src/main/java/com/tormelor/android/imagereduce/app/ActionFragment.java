/*
 * Lets the user pick a resize preset for one or more incoming pictures, runs the reduction and
 * then hands the results back or on to a share chooser. onActivityCreated reads the launching
 * intent into sourceUri or sourceUris, or opens a picker whose answer comes back through
 * onActivityResult. A tap or context-menu choice on a preset reaches startReduce. startReduce
 * either detours through TrimmingActivity (request 3) or packs a Bundle of options for ReduceTask,
 * whose callback later calls onSingleReduced or onMultipleReduced. intentAction, saved once at
 * creation, decides at the end whether to return a result, share or just finish. shareInProgress
 * carries the share step across onResume.
 */
package com.tormelor.android.imagereduce.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.result.ActionItem;
import com.tormelor.android.imagereduce.result.ActionItemAdapter;
import com.tormelor.android.imagereduce.result.ReducedImage;
import com.tormelor.android.imagereduce.util.AdRequests;
import com.tormelor.android.imagereduce.util.FileUtils;
import com.tormelor.android.imagereduce.util.ImageUtils;
import com.tormelor.android.imagereduce.util.PresetStore;
import com.tormelor.android.imagereduce.util.ReduceCallback;
import com.tormelor.android.imagereduce.util.ReduceTask;
import com.tormelor.android.imagereduce.util.StorageDirs;
import com.tormelor.android.imagereduce.util.ThemeHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ActionFragment extends Fragment {
	/**
	 * Shows the presets held by actionAdapter; it is also the source of the long-press context
	 * menu, so both menu handlers read their item from it by position.
	 */
	ListView actionList;
	private ActionItemAdapter actionAdapter;
	private AdView adView;
	private ReduceCallback callback;
	/**
	 * Single source picture, taken from a SEND or REDUCE intent or from the picker result; it is
	 * only used while sourceUris is empty.
	 */
	private Uri sourceUri;
	/**
	 * A non-empty list marks multi-photo mode. Its size sets the progress dialog style and the
	 * help text, and an empty list makes startReduce fall back to sourceUri.
	 */
	private ArrayList<Uri> sourceUris = new ArrayList<Uri>();
	/**
	 * Filled only by the trimming result (request 3). Once non-empty, startReduce passes it on as
	 * POSITIONS and skips the trimming detour.
	 */
	private ArrayList<Integer> positions = new ArrayList<Integer>();
	/**
	 * The last dialog built by showProgressDialog, kept so onDestroy can dismiss it.
	 */
	ProgressDialog progressDialog = null;
	ReduceTask reduceTask = null;
	private String intentAction;
	/**
	 * Set just before a share chooser opens, so the next onResume knows the user has come back
	 * from sharing.
	 */
	private boolean shareInProgress = false;
	/**
	 * Gets message 2 five seconds after each share chooser is launched.
	 */
	private Handler handler = new ActivityResetHandler(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With no container there is nothing to attach to, and no layout is built.
		if (container == null) {
			return null;
		}

		// Inflate the layout for this fragment
		LinearLayout view;
		// Both themes use the same item layout; only the outer layout and the adapter's dark flag
		// differ.
		if (ThemeHelper.isDarkTheme(getActivity())) {
			view = (LinearLayout) inflater.inflate(R.layout.action, container,
					false);
			actionAdapter = new ActionItemAdapter(getActivity(),
					R.layout.action_item);
			actionAdapter.setDarkTheme(true);
		} else {
			view = (LinearLayout) inflater.inflate(R.layout.action_light,
					container, false);
			actionAdapter = new ActionItemAdapter(getActivity(),
					R.layout.action_item);
			actionAdapter.setDarkTheme(false);
		}

		// Setup list view.
		actionList = (ListView) view.findViewById(R.id.listView);
		// The adapter starts empty; onResume fills it through loadActionItems.
		actionList.setAdapter(actionAdapter);
		registerForContextMenu(actionList); // register long tap context menu.
		actionList.setOnItemClickListener(new ImageListItemClickListener(this));

		// Setup help view.
		final View button = view.findViewById(R.id.helpClose);
		button.setOnClickListener(new DismissHelpClickListener(this));

		// Only one of the two option rows is visible at a time. The check_max preference, true by
		// default, shows maxOption, and the min and max click listeners get both rows.
		final View minOption = view.findViewById(R.id.minOption);
		final View maxOption = view.findViewById(R.id.maxOption);
		SharedPreferences defaultPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity()
						.getApplicationContext());
		if (defaultPreferences.getBoolean("check_max", true)) {
			minOption.setVisibility(View.GONE);
			maxOption.setVisibility(View.VISIBLE);
		} else {
			maxOption.setVisibility(View.GONE);
			minOption.setVisibility(View.VISIBLE);
		}
		View option = view.findViewById(R.id.min);
		option.setOnClickListener(new MaxOffClickListener(this, maxOption,
				minOption));
		option = view.findViewById(R.id.max);
		option.setOnClickListener(new MaxOnClickListener(this, minOption,
				maxOption));

		// Each of the four option check boxes gets its own change listener with the root view. Its
		// surrounding row gets a CheckBoxToggleListener for the same box, so the whole row is
		// tappable.
		final CheckBox orientation = ((CheckBox) view
				.findViewById(R.id.orientationCheck));
		orientation.setOnCheckedChangeListener(new OrientationCheckListener(
				this, view));
		view.findViewById(R.id.orientationBase).setOnClickListener(
				new CheckBoxToggleListener(this, orientation));

		final CheckBox datetime = ((CheckBox) view
				.findViewById(R.id.datetimeCheck));
		datetime.setOnCheckedChangeListener(new DateTimeCheckListener(this,
				view));
		view.findViewById(R.id.datetimeBase).setOnClickListener(
				new CheckBoxToggleListener(this, datetime));

		final CheckBox gps = ((CheckBox) view.findViewById(R.id.gpsCheck));
		gps.setOnCheckedChangeListener(new GpsCheckListener(this, view));
		view.findViewById(R.id.gpsBase).setOnClickListener(
				new CheckBoxToggleListener(this, gps));

		final CheckBox samename = ((CheckBox) view
				.findViewById(R.id.samenameCheck));
		samename.setOnCheckedChangeListener(new SameNameCheckListener(this,
				view));
		view.findViewById(R.id.samenameBase).setOnClickListener(
				new CheckBoxToggleListener(this, samename));

		// Created before any reduction can start, because startReduce hands this callback to every
		// ReduceTask.
		callback = new ProgressCallbackAdapter(this);
		adView = (AdView) view.findViewById(R.id.adView);
		adView.loadAd(AdRequests.createAdRequest(getResources()));

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so updateHelpText below can reach getView().
		Context context = getActivity().getApplicationContext();
		PresetStore store = new PresetStore(context);
		Intent intent = getActivity().getIntent();
		intentAction = intent.getAction();
		// The launching action picks where the source pictures come from. Any action not matched
		// below leaves both sourceUri and sourceUris empty.
		if (Intent.ACTION_SEND.equals(intentAction)) {
			Bundle extras = intent.getExtras();
			Object data = extras.get(Intent.EXTRA_STREAM);
			// Going through toString() accepts the stream extra whether it arrives as a Uri or as
			// a String. Without the extra there is no picture to reduce.
			sourceUri = data == null ? null : Uri.parse(data.toString());
			if (sourceUri == null) {
				showNotSupportedDialog(null);
			}
			updateHelpText(context);
		} else if ("com.example.android.imagereduce.action.REDUCE".equals(intentAction)) {
			// Here the source arrives as a plain String extra rather than a stream extra.
			sourceUri = Uri.parse(intent.getStringExtra("com.example.android.imagereduce.DATA"));
			updateHelpText(context);
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(intentAction)) {
			sourceUris = new ArrayList<Uri>();
			// Elements that are not Uri fail the cast and are skipped. If none are left, the
			// not-supported dialog is shown.
			ArrayList<?> extra = intent
					.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			// Without the extra there is no picture to reduce.
			if (extra == null) {
				extra = new ArrayList<Object>();
			}
			for (Object object : extra) {
				try {
					sourceUris.add((Uri) object);
				} catch (Exception e) {
				}
			}
			if (sourceUris.size() == 0) {
				showNotSupportedDialog(null);
			}
			updateHelpText(context);
		} else if ("com.example.android.imagereduce.action.REDUCE_MULTIPLE".equals(intentAction)) {
			sourceUris = new ArrayList<Uri>();
			ArrayList<?> extra = intent
					.getParcelableArrayListExtra("com.example.android.imagereduce.DATA");
			// Non-Uri elements are dropped the same way, but an empty result shows no dialog here.
			for (Object object : extra) {
				try {
					sourceUris.add((Uri) object);
				} catch (Exception e) {
				}
			}
			updateHelpText(context);
		} else if (Intent.ACTION_GET_CONTENT.equals(intentAction)) {
			// Launch photo picker.
			Intent pickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
			// The three activities are switched off while the chooser is open and switched back on
			// in onActivityResult. Request code 0 marks GET_CONTENT and 1 marks PICK; both are
			// handled alike on return.
			pickerIntent.setType("image/*");

			// Disable activities.
			store.setActivityEnabled(ListActivity.class, false);
			store.setActivityEnabled(PickActivity.class, false);
			store.setActivityEnabled(SendActivity.class, false);

			startActivityForResult(
					Intent.createChooser(pickerIntent,
							getString(R.string.reduce_label)), 0);
		} else if (Intent.ACTION_PICK.equals(intentAction)) {
			// Launch photo picker.
			Intent pickerIntent = new Intent(Intent.ACTION_PICK);
			pickerIntent.setType("image/*");

			// Disable activities.
			store.setActivityEnabled(ListActivity.class, false);
			store.setActivityEnabled(PickActivity.class, false);
			store.setActivityEnabled(SendActivity.class, false);

			startActivityForResult(
					Intent.createChooser(pickerIntent,
							getString(R.string.reduce_label)), 1);
		} else if (intentAction != null) {
			// Do nothing for other intent.
		}
	}

	/**
	 * Switches the three activities back on for every request code before dispatching on it, not
	 * only for the picker requests that disabled them.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Context context = getActivity().getApplicationContext();
		PresetStore store = new PresetStore(context);

		// Re-enable activities.
		store.setActivityEnabled(ListActivity.class, true);
		store.setActivityEnabled(PickActivity.class, true);
		store.setActivityEnabled(SendActivity.class, true);

		switch (requestCode) {
		// Picker results. Cancelling, or an OK with no Intent, finishes the activity. An OK whose
		// data string is null opens the not-supported dialog, whose OK button also uses a
		// finishing listener.
		case 0:
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				if (data == null) {
					getActivity().finish();
					break;
				}
				sourceUri = data.getDataString() == null ? null : Uri.parse(data.getDataString());
				if (sourceUri == null) {
					showNotSupportedDialog(null);
				}
				updateHelpText(context);
			} else {
				getActivity().finish();
			}
			break;
		// Request 2 only reloads presets and check boxes on success.
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				loadActionItems(context);
				restoreCheckBoxes(context);
			}
			break;
		// Result of TrimmingActivity, launched by startTrimming. A missing list becomes empty and
		// nothing happens. Otherwise startReduce runs again, and because positions is now
		// non-empty it goes straight to ReduceTask instead of back into trimming.
		case 3: {
			if (resultCode == Activity.RESULT_OK) {
				positions = data.getIntegerArrayListExtra(
						"com.example.android.imagereduce.POSITIONS");
				if (positions == null) {
					positions = new ArrayList<Integer>();
				}
				if (positions.size() > 0) {
					String json = data
							.getStringExtra("com.example.android.imagereduce.ACTION_ITEM");
					ActionItem action = ActionItem.parse(json);
					startReduce(action);
				}
			}
		}
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Detaching the adapter before dropping it stops the list from holding on to it.
		if (actionList != null) {
			actionList.setAdapter(null);
		}
		actionAdapter = null;
		// A progress dialog still showing would outlive the activity.
		dismissProgressDialog();
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		switch(item.getItemId()) {
		// Reduces with the long-pressed preset at its stored quality, the same path a plain tap
		// would take through startReduce.
		case R.id.menu_reduce:
			AdapterView.AdapterContextMenuInfo info1 = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			ActionItem action1 = (ActionItem) actionList.getItemAtPosition(info1.position);
			startReduce(action1);
			handled = true;
			break;
		// Sends the preset as JSON in a Bundle under "json"; showQualityDialog parses it back with
		// parseActionItem and quietly does nothing if that fails.
		case R.id.menu_reduce_quality:
			AdapterView.AdapterContextMenuInfo info2 = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			ActionItem action2 = (ActionItem) actionList.getItemAtPosition(info2.position);
			Bundle options = new Bundle();
			options.putString("json", action2.toJson().toString());
			showQualityDialog(options);
			handled = true;
			break;
		default:
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.action_item, menu);
		// Any failure in the cast, the lookup or the label gives an empty header title instead of
		// an exception.
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			ActionItem action = (ActionItem) actionList.getItemAtPosition(info.position);
			PresetStore store = new PresetStore(getActivity().getApplicationContext());
			menu.setHeaderTitle(store.actionLabel(action.getName()));
		} catch (Exception e) {
			menu.setHeaderTitle("");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Context context = getActivity().getApplicationContext();

		// Check if returning from sharing activity.
		if (shareInProgress) {
			// Coming back from the share chooser: switch the activities back on and finish without
			// reloading the list. adView.resume is skipped on this path.
			shareInProgress = false;
			PresetStore store = new PresetStore(context);
			store.setActivityEnabled(ListActivity.class, true);
			store.setActivityEnabled(PickActivity.class, true);
			store.setActivityEnabled(SendActivity.class, true);
			getActivity().finish();
			return;
		}
		// Reloading on every resume picks up preset and option changes made in other screens.
		loadActionItems(context);
		restoreCheckBoxes(context);
		adView.resume();
	}

	@Override
	public void onPause() {
		adView.pause();
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Needs at least one URI under SRC_URIS. Any exception while building or starting the intent
	 * is swallowed, so the tap then has no effect.
	 */
	private void startTrimming(Bundle options, ActionItem action) {
		ArrayList<Uri> srcUris = options.getParcelableArrayList(
				"com.example.android.imagereduce.SRC_URIS");
		if (srcUris != null && srcUris.size() > 0) {
			try {
				Intent intent = new Intent(getActivity(), TrimmingActivity.class);
				intent.putExtra("com.example.android.imagereduce.DATA", srcUris);
				intent.putExtra("com.example.android.imagereduce.ACTION_ITEM", action.toJson().toString());
				startActivityForResult(intent, 3);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds the option Bundle for ReduceTask from the preset, the on-screen check boxes and the
	 * general preferences. Square presets can detour through trimming first and come back via
	 * onActivityResult request 3.
	 */
	void startReduce(ActionItem action) {
		// Get destination directory.
		Context context = getActivity().getApplicationContext();
		String destinationDir = StorageDirs.getDestinationDirCreated(getActivity());

		// Get general setting.
		SharedPreferences defaultPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Build options.
		Bundle options = new Bundle();
		// In single mode the list holds just sourceUri, which is null when no picture arrived.
		if (sourceUris.size() > 0) {
			// Multi photos.
			options.putParcelableArrayList("com.example.android.imagereduce.SRC_URIS",
					sourceUris);
		} else {
			// Single photo.
			ArrayList<Uri> list = new ArrayList<Uri>();
			list.add(sourceUri);
			options.putParcelableArrayList("com.example.android.imagereduce.SRC_URIS", list);
		}

		if (positions.size() > 0) {
			options.putIntegerArrayList("com.example.android.imagereduce.POSITIONS", positions);
		} else {
			// Trimming applies only to square presets while check_trimming is on (default true)
			// and no positions are known yet. With the default list, 640x640 detours to
			// TrimmingActivity, while 640x480 is reduced at once.
			if (defaultPreferences.getBoolean("check_trimming", true)
					&& action.getX() == action.getY()) {
				startTrimming(options, action);
				return;
			}
		}

		options.putInt("x", action.getX());
		options.putInt("y", action.getY());
		// The preset keeps a level (0 to 3 in the quality dialog), which is turned into the value
		// ReduceTask gets.
		options.putInt("quality", PresetStore.qualityForLevel(action.getQuality()));
		// The option values come from the on-screen boxes at this moment, not from the
		// preferences.
		options.putBoolean("orientation", ((CheckBox) getView().findViewById(
				R.id.orientationCheck)).isChecked());
		options.putBoolean("datetime", ((CheckBox) getView().findViewById(
				R.id.datetimeCheck)).isChecked());
		options.putBoolean("gps", ((CheckBox) getView().findViewById(
				R.id.gpsCheck)).isChecked());
		options.putBoolean("samename", ((CheckBox) getView().findViewById(
				R.id.samenameCheck)).isChecked());

		options.putBoolean("lowmemory", defaultPreferences.getBoolean(
				"check_lowmemory", false));

		// Start reduce.
		showProgressDialog(sourceUris.size());
		// Single mode passes size 0, so the dialog uses a spinner; five URIs would give a
		// horizontal bar with max 5.
		reduceTask = new ReduceTask(getActivity(), destinationDir, callback);
		reduceTask.execute(options);
	}

	/**
	 * Returns null on any tokenizing or parsing error instead of throwing.
	 */
	private ActionItem parseActionItem(Bundle data) {
		ActionItem action = null;
		try {
			JSONTokener tokenizer = new JSONTokener(data.getString("json"));
			JSONObject json = new JSONObject(tokenizer);
			action = ActionItem.fromJson(json);
		} catch (Exception e) {
		}
		return action;
	}

	/**
	 * Each preference sets two check boxes, the main one and its "2" twin. Orientation defaults to
	 * on; date/time, GPS and same-name default to off.
	 */
	private void restoreCheckBoxes(Context context) {
		SharedPreferences defaultSettings = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean isChecked = defaultSettings.getBoolean("check_orientation",
				true);
		((CheckBox) getView().findViewById(R.id.orientationCheck))
				.setChecked(isChecked);
		((CheckBox) getView().findViewById(R.id.orientationCheck2))
				.setChecked(isChecked);
		isChecked = defaultSettings.getBoolean("check_datetime", false);
		((CheckBox) getView().findViewById(R.id.datetimeCheck))
				.setChecked(isChecked);
		((CheckBox) getView().findViewById(R.id.datetimeCheck2))
				.setChecked(isChecked);
		isChecked = defaultSettings.getBoolean("check_gps", false);
		((CheckBox) getView().findViewById(R.id.gpsCheck)).setChecked(isChecked);
		((CheckBox) getView().findViewById(R.id.gpsCheck2))
				.setChecked(isChecked);
		isChecked = defaultSettings.getBoolean("check_samename", false);
		((CheckBox) getView().findViewById(R.id.samenameCheck))
				.setChecked(isChecked);
		((CheckBox) getView().findViewById(R.id.samenameCheck2))
				.setChecked(isChecked);
	}

	/**
	 * Rebuilds the adapter from the stored "action_items" array each time. The literal is the
	 * fallback list of 13 presets, for example 640x480 at level 2, four of them square.
	 */
	private void loadActionItems(Context context) {
		// Load the action list from preferences, falling back to the default list.
		PresetStore store = new PresetStore(context);
		// These two store calls run before the preferences are read, so anything they write is
		// part of the list loaded below.
		store.addQwxgaPreset();
		store.addSquarePresets();
		SharedPreferences currentSettings = store.getPreferences();
		actionAdapter.clear();
		JSONArray json = SettingActivity
				.getJsonArrayPref(
						currentSettings,
						"action_items",
						"[{\"name\":-1,\"x\":640,\"y\":480,\"quality\":2},{\"name\":-2,\"x\":854,\"y\":480,\"quality\":2},{\"name\":-3,\"x\":960,\"y\":640,\"quality\":2},{\"name\":-4,\"x\":1136,\"y\":640,\"quality\":2},{\"name\":-5,\"x\":1280,\"y\":720,\"quality\":2},{\"name\":-6,\"x\":1920,\"y\":1080,\"quality\":2},{\"name\":-13,\"x\":2048,\"y\":1152,\"quality\":2},{\"name\":-7,\"x\":800,\"y\":600,\"quality\":2},{\"name\":-8,\"x\":1024,\"y\":768,\"quality\":2},{\"name\":-9,\"x\":480,\"y\":480,\"quality\":2},{\"name\":-10,\"x\":640,\"y\":640,\"quality\":2},{\"name\":-11,\"x\":720,\"y\":720,\"quality\":2},{\"name\":-12,\"x\":1080,\"y\":1080,\"quality\":2}]");
		// Entries that fail to parse, or parse to null, are skipped, so one bad entry does not
		// hide the rest.
		for (int i = 0; i < json.length(); ++i) {
			try {
				ActionItem action = ActionItem.fromJson(json.getJSONObject(i));
				if (action != null) {
					actionAdapter.add(action);
				}
			} catch (Exception e) {
				continue;
			}
		}
	}

	/**
	 * check_action_help (default true) chooses the larger help view or the one-line view. The
	 * matching container is shown and the other hidden at the end.
	 */
	void updateHelpText(Context context) {
		SharedPreferences defaultSettings = PreferenceManager
				.getDefaultSharedPreferences(context);
		TextView helpView;
		boolean isChecked = defaultSettings.getBoolean("check_action_help",
				true);
		if (isChecked) {
			helpView = (TextView) getView().findViewById(R.id.helpView);
		} else {
			helpView = (TextView) getView().findViewById(R.id.helpSingle);
		}
		// Multi mode shows only the count; for three pictures the format gets 3.
		if (sourceUris.size() > 0) {
			if (isChecked) {
				helpView.setText(String.format(
						this.getString(R.string.action_multi_help1),
						sourceUris.size()));
			} else {
				helpView.setText(String.format(
						this.getString(R.string.action_multi_help2),
						sourceUris.size()));
			}
		} else {
			// Width and height stay 0 when the dimensions cannot be read, and only positive values
			// pick the text that shows the size.
			int width = 0;
			int height = 0;
			int[] sizes = new int[2];
			if (ImageUtils.readDimensions(context.getContentResolver(),
					sourceUri, sizes)) {
				width = sizes[0];
				height = sizes[1];
			}
			if (isChecked) {
				if (width > 0 && height > 0) {
					helpView.setText(String.format(
							this.getString(R.string.action_help2), width,
							height));
				} else {
					helpView.setText(this.getString(R.string.action_help1));
				}
			} else {
				if (width > 0 && height > 0) {
					helpView.setText(String.format(
							this.getString(R.string.action_help3), width,
							height));
				} else {
					helpView.setText(this.getString(R.string.action_help4));
				}
			}
		}

		if (isChecked) {
			getView().findViewById(R.id.helpSingle).setVisibility(View.GONE);
			getView().findViewById(R.id.helpBase).setVisibility(View.VISIBLE);
		} else {
			getView().findViewById(R.id.helpBase).setVisibility(View.GONE);
			getView().findViewById(R.id.helpSingle).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * reason must not be null. Title and message are set only if present, and OK just closes the
	 * dialog.
	 */
	void showErrorDialog(Bundle reason) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(android.R.drawable.stat_notify_error);
		if (reason.containsKey("title")) {
			builder.setTitle(reason.getString("title"));
		}
		if (reason.containsKey("message")) {
			builder.setMessage(reason.getString("message"));
		}
		builder.setPositiveButton(R.string.ok, null);
		builder.create().show();
	}

	private void showNotSupportedDialog(Bundle reason) {
		// Null means "show the standard not-supported text". Unlike showErrorDialog, the OK button
		// here gets FinishActivityClickListener.
		if (reason == null) {
			reason = new Bundle();
			reason.putString("title", this.getString(R.string.information));
			reason.putString("message", this.getString(R.string.notsupported));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_menu_notifications);
		if (reason.containsKey("title")) {
			builder.setTitle(reason.getString("title"));
		}
		if (reason.containsKey("message")) {
			builder.setMessage(reason.getString("message"));
		}
		builder.setPositiveButton(R.string.ok,
				new FinishActivityClickListener(this));
		builder.create().show();
	}

	final void dismissProgressDialog() {
		if (progressDialog != null) {
			// Dismissing can throw once the window is no longer usable; any such exception is
			// ignored.
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
			}
		}
	}

	private void showProgressDialog(int max) {
		// Build progress dialog.
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getText(R.string.reduce_progress));
		dialog.setCancelable(true);
		// A count of 0 or 1 gives a spinner; above 1 a bar with that maximum is used.
		if (max > 1) {
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(max);
		} else {
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		// The dialog is cancelable, and cancelling it goes to DialogCancelTaskListener.
		dialog.setOnCancelListener(new DialogCancelTaskListener(this));
		progressDialog = dialog;
		dialog.show();
	}

	private void showQualityDialog(Bundle data) {
		ActionItem action = parseActionItem(data);
		if (action == null) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.action_auqlity_title);
		// The four entries are quality levels 0 to 3 in order, each label formatted with its
		// mapped value. The chosen index goes with the parsed preset to ResizeOptionClickListener.
		builder.setItems(new String[] {
				String.format(getString(R.string.action_quality_low),
						PresetStore.qualityForLevel(0)),
				String.format(getString(R.string.action_quality_med),
						PresetStore.qualityForLevel(1)),
				String.format(getString(R.string.action_quality_high),
						PresetStore.qualityForLevel(2)),
				String.format(getString(R.string.action_quality_max),
						PresetStore.qualityForLevel(3)) },
				new ResizeOptionClickListener(this, action));
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	/**
	 * Shows the result of a single reduced photo and returns or shares it.
	 * @param newPath path of the reduced photo
	 * @param orientation EXIF orientation of the reduced photo
	 */
	public void onSingleReduced(String newPath, int orientation) {
		Context context = getActivity().getApplicationContext();
		PresetStore store = new PresetStore(context);

		// Show result.
		long size = FileUtils.getFileSize(newPath);
		// The toast shows the reduced file's size, formatted by FileUtils.
		Toast.makeText(context, FileUtils.formatSize(size), Toast.LENGTH_SHORT)
				.show();

		// Refresh thumbnail.
		SharedPreferences.Editor prefs = store.getPreferences().edit();
		// commit writes the flag synchronously before the picture is inserted.
		prefs.putBoolean("thumbnail_refresh0", true);
		prefs.commit();

		// Add new photo.
		Uri newUri = store.insertImage(newPath, orientation);
		if (newUri == null) {
			newUri = Uri.parse("file://" + newPath);
		}

		// The launching action decides the outcome. Picker launches return the new Uri as the
		// result, SEND and REDUCE open a share chooser, and anything else just finishes.
		if (Intent.ACTION_GET_CONTENT.equals(intentAction)) {
			Intent returnIntent = new Intent();
			returnIntent.setData(Uri.parse(newUri.toString()));
			getActivity().setResult(Activity.RESULT_OK, returnIntent);
			getActivity().finish();
		} else if (Intent.ACTION_PICK.equals(intentAction)) {
			Intent returnIntent = new Intent();
			returnIntent.setData(Uri.parse(newUri.toString()));
			getActivity().setResult(Activity.RESULT_OK, returnIntent);
			getActivity().finish();
		} else if (Intent.ACTION_SEND.equals(intentAction)
				|| "com.example.android.imagereduce.action.REDUCE".equals(intentAction)) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(newUri.toString()));

			// Disable contending activities.
			store.setActivityEnabled(ListActivity.class, false);
			store.setActivityEnabled(PickActivity.class, false);
			store.setActivityEnabled(SendActivity.class, false);

			// Set before the chooser starts, so the onResume that follows the return takes the
			// finish path.
			shareInProgress = true;
			getActivity().startActivity(
					Intent.createChooser(intent,
							getString(R.string.share_label)));
			// Message 2 is posted 5000 ms later, whatever the share chooser does.
			handler.sendMessageDelayed(
					Message.obtain(handler, 2),
					5000);
		} else {
			// Finish for other intents.
			getActivity().finish();
			return;
		}
	}

	/**
	 * Shows the result of multiple reduced photos and shares them.
	 * @param files reduced photos
	 */
	public void onMultipleReduced(ArrayList<ReducedImage> files) {
		Context context = getActivity().getApplicationContext();
		PresetStore store = new PresetStore(context);

		// Show result.
		Toast.makeText(context,
				String.format(this.getString(R.string.action_multi_help3),
						files.size()), Toast.LENGTH_SHORT).show();

		// Refresh thumbnail.
		SharedPreferences.Editor prefs = store.getPreferences().edit();
		// Sets the same flag as the single case, once for the whole batch.
		prefs.putBoolean("thumbnail_refresh0", true);
		prefs.commit();

		// Start share intent.
		if (Intent.ACTION_SEND_MULTIPLE.equals(intentAction)
				|| "com.example.android.imagereduce.action.REDUCE_MULTIPLE".equals(intentAction)) {
			// Pictures are inserted only on this share path. Any other action finishes at once
			// without inserting them.
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("image/jpeg");
			ArrayList<Uri> newUris = new ArrayList<Uri>();
			for (ReducedImage image : files) {
				// Add new photo.
				Uri newUri = store.insertImage(image.getPath(), image.getOrientation());
				if (newUri == null) {
					newUri = Uri.parse("file://" + image.getPath());
				}
				newUris.add(newUri);
			}

			// Set to intent.
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, newUris);

			// Disable contending activities.
			store.setActivityEnabled(ListActivity.class, false);
			store.setActivityEnabled(PickActivity.class, false);
			store.setActivityEnabled(SendActivity.class, false);

			// Same hand-off as the single case: the flag, the three disabled activities and the
			// delayed message 2.
			shareInProgress = true;
			getActivity().startActivity(
					Intent.createChooser(intent,
							getString(R.string.share_label)));
			handler.sendMessageDelayed(
					Message.obtain(handler, 2),
					5000);
		} else {
			// Finish for other intents.
			getActivity().finish();
			return;
		}
	}
}
