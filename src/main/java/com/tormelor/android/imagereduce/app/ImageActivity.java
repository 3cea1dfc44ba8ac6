/*
 * Shows one image at a time in a swipeable pager, filled by a background query task that onCreate
 * starts from the intent's directory, id and query extras. Each page change refreshes the options
 * menu, stores the shown item's id and rewrites the size label. Menu choices act on the current
 * page's image: they reduce, filter, share, open, map, delete or show properties. The menu is
 * captured in onCreateOptionsMenu, and updateMenu does nothing while it is still null. On API 16
 * and above the content is laid out behind the navigation bar, and the ad's bottom margin follows
 * the bar's visibility.
 */
package com.tormelor.android.imagereduce.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.data.ImageItem;
import com.tormelor.android.imagereduce.data.ImagePagerAdapter;
import com.tormelor.android.imagereduce.util.AdRequests;
import com.tormelor.android.imagereduce.util.FileUtils;
import com.tormelor.android.imagereduce.util.FilteringSupport;
import com.tormelor.android.imagereduce.util.PresetStore;
import com.tormelor.android.imagereduce.util.PropertyDialog;

import java.lang.reflect.Method;

public class ImageActivity
		extends Activity
		implements ViewPager.OnPageChangeListener {

	ViewPager pager;
	View progressView;
	ImagePagerAdapter adapter;
	/**
	 * Keeps the running query task so that a new load or onDestroy can cancel it.
	 */
	AsyncTask loadTask;

	private AdView adView;
	/**
	 * A value of 1 selects the gallery title and the reduce-only menu; any other value selects the
	 * reduced-images title with share and filter. It is also the suffix of the refresh-flag
	 * preference key.
	 */
	private int directory;
	/**
	 * Stays null until onCreateOptionsMenu runs, so early page callbacks pass null to updateMenu.
	 */
	private Menu optionsMenu = null;
	/**
	 * Starts from the intent extra and is overwritten on each page change, so a later load task
	 * starts from the last shown item.
	 */
	private long itemId;
	private String query;
	private TextView sizeText;

	/**
	 * Only the positive button deletes; confirmRemove gives the negative button no listener.
	 */
	private class DialogClickListener
			implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					deleteImage();
					break;
			}
		}
	}

	/**
	 * Recomputes the ad margin whenever the system bars show or hide, including when the system
	 * shows them by itself.
	 */
	private class SystemUiListener
			implements View.OnSystemUiVisibilityChangeListener {
		public void onSystemUiVisibilityChange(int visibility) {
			updateAdMargin(isImmersive(getWindow()
					.getDecorView()
					.findViewById(android.R.id.content)));
		}
	}

	/**
	 * Returns null for a null item, and updateMenu uses that null to disable sharing. The MIME
	 * type is always image/jpeg, whatever the file is.
	 */
	private Intent createShareIntent(ImageItem item) {
		Intent intent = null;
		if (item != null) {
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, item.getUri());
		}
		return intent;
	}

	private Point getDisplaySize(Display display) {
		Point displaySize = new Point();
		display.getSize(displaySize);
		return displaySize;
	}

	/**
	 * Both "title" and "message" are optional keys, and a missing key leaves that part of the
	 * dialog empty.
	 */
	private void showErrorDialog(Bundle bundle) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.stat_notify_error);
		if (bundle.containsKey("title")) {
			builder.setTitle(bundle.getString("title"));
		}
		if (bundle.containsKey("message")) {
			builder.setMessage(bundle.getString("message"));
		}
		builder.setPositiveButton(R.string.ok, null);
		builder.create()
				.show();
	}

	private void updateMenu(Menu menu) {
		if (menu != null) {
			ImageItem item = getCurrentImage();
			MenuItem shareItem = menu.findItem(R.id.menu_share);
			MenuItem reduceItem = menu.findItem(R.id.menu_reduce);
			MenuItem filterItem = menu.findItem(R.id.menu_filtering_share);
			// In gallery mode only reduce is offered; elsewhere share and filter are shown, and
			// filter may still be hidden below.
			if (directory == 1) {
				shareItem.setVisible(false);
				reduceItem.setVisible(true);
				filterItem.setVisible(false);
			}
			else {
				shareItem.setVisible(true);
				reduceItem.setVisible(false);
				filterItem.setVisible(true);
				ShareActionProvider provider =
						(ShareActionProvider) shareItem.getActionProvider();
				// The provider records the user's share targets in this history file, which orders
				// its list of choices.
				provider.setShareHistoryFileName("share_history.xml");
				Intent shareIntent = createShareIntent(item);
				if (shareIntent != null) {
					shareItem.setEnabled(true);
					provider.setShareIntent(shareIntent);
				}
				else {
					shareItem.setEnabled(false);
					provider.setShareIntent(null);
				}
			}
			// This check runs after the branch above, so it overrides its filter visibility in
			// both modes.
			if (!FilteringSupport.isAvailable(this)) {
				filterItem.setVisible(false);
			}

			MenuItem mapItem = menu.findItem(R.id.menu_maps);
			mapItem.setVisible(false);
			if ((item != null) && (item.hasLocation())) {
				mapItem.setVisible(true);
			}
		}
	}

	/**
	 * The layout flags let the content extend under the navigation bar while the bar is still
	 * shown. The listener keeps the ad clear of the bar from then on.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void enableImmersiveMode(View contentView) {
		contentView.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		contentView.setOnSystemUiVisibilityChangeListener(
				new SystemUiListener());
	}

	/**
	 * A true argument sets the bottom margin to the navigation bar height, and false sets it to 0.
	 * For example, a real height of 1920 and a usable height of 1776 give a margin of 144. Below
	 * API 16 nothing changes.
	 */
	void updateAdMargin(boolean isFullscreen) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			View adView = findViewById(R.id.adView);
			int navigationHeight = getNavigationBarHeight();
			ViewGroup.MarginLayoutParams params;
			if (isFullscreen) {
				params = (ViewGroup.MarginLayoutParams)adView.getLayoutParams();
				params.setMargins(
						params.leftMargin,
						params.topMargin,
						params.rightMargin,
						navigationHeight);
				adView.setLayoutParams(params);
			}
			else {
				params = (ViewGroup.MarginLayoutParams)adView.getLayoutParams();
				params.setMargins(
						params.leftMargin,
						params.topMargin,
						params.rightMargin,
						0);
				adView.setLayoutParams(params);
			}
		}
	}

	@SuppressLint("NewApi")
	private Point getRealDisplaySize(Display display) {
		Point size = new Point(0, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(size);
		}
		else {
			try {
				Method widthMethod =
						Display.class.getMethod("getRawWidth");
				Method heightMethod =
						Display.class.getMethod("getRawHeight");
				size.set(
						(Integer)widthMethod.invoke(display),
						(Integer)heightMethod.invoke(display));
			}
			catch (Exception e) {
				// Nothing can do
			}
		}
		return size;
	}

	/**
	 * Returns true when the hide-navigation flag is clear, that is while the navigation bar is
	 * shown; toggleSystemUi hides the bar in that case.
	 */
	private boolean isImmersive(View contentView) {
		return ((contentView.getSystemUiVisibility() &
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) !=
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	private boolean isContentImmersive() {
		return isImmersive(getWindow()
				.getDecorView()
				.findViewById(android.R.id.content));
	}

	/**
	 * The real screen height minus the usable height gives the bar's height. For example, 1920 −
	 * 1776 = 144.
	 */
	private int getNavigationBarHeight() {
		Display display = getWindowManager().getDefaultDisplay();
		Point displaySize = getDisplaySize(display);
		Point realSize = getRealDisplaySize(display);
		return (realSize.y - displaySize.y);
	}

	/**
	 * Returns whatever the adapter gives for the current position, possibly null before loading
	 * ends, so every caller checks it.
	 */
	private ImageItem getCurrentImage() {
		return adapter.getImage(pager.getCurrentItem());
	}

	private void startReduce() {
		ImageItem item = getCurrentImage();
		if (item != null) {
			Intent intent = new Intent(this, SendActivity.class);
			// The image goes to SendActivity as a URI string in an extra, not as intent data.
			intent.setAction("com.example.android.imagereduce.action.REDUCE");
			intent.putExtra("com.example.android.imagereduce.DATA", item.getUri().toString());
			startActivity(intent);
		}
	}

	private void startFiltering() {
		if (FilteringSupport.isAvailable(this)) {
			ImageItem item = getCurrentImage();
			if (item != null) {
				Intent intent = new Intent(this, FilteringActivity.class);
				intent.putExtra("com.example.android.imagereduce.DATA", item.getUri().toString());
				startActivity(intent);
			}
		}
	}

	private void openImage() {
		ImageItem item = getCurrentImage();
		if (item != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setType("image/jpeg");
			intent.setData(item.getUri());
			startActivity(intent);
		}
	}

	/**
	 * Both coordinates must be non-null and non-empty. For example, "35.6" and "139.7" become
	 * geo:35.6,139.7.
	 */
	private void openMap() {
		ImageItem item = getCurrentImage();
		if (item != null) {
			if ((item.getLatitude() != null) &&
					(item.getLongitude() != null) &&
					(!item.getLatitude().isEmpty()) &&
					(!item.getLongitude().isEmpty())) {
				Uri uri = Uri.parse(
						String.format(
							"geo:%1$s,%2$s",
							item.getLatitude(),
							item.getLongitude()));
			    Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setData(uri);
			    startActivity(intent);
			}
		}
	}

	final void deleteImage() {
		ImageItem item = getCurrentImage();
		if (item != null) {
			ContentResolver resolver = getContentResolver();
			// A failed delete leaves the picture shown; the refresh flag is not set and the
			// activity stays open.
			try {
				resolver.delete(item.getUri(), null, null);
			}
			catch (Exception e) {
				return;
			}
			// On a successful delete, a per-directory flag such as thumbnail_refresh1 is set, and
			// commit writes it synchronously before finish closes the screen.
			SharedPreferences preferences =
					PreferenceManager.getDefaultSharedPreferences(
							this.getApplicationContext());
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("thumbnail_refresh" + directory, true);
			editor.commit();
			finish();
		}
	}

	private void showProperty() {
		ImageItem item = getCurrentImage();
		if (item != null) {
			// Any exception while reading or showing the properties is turned into a generic error
			// dialog instead of escaping.
			try {
				String path = item.getPath();
				PropertyDialog helper
						= new PropertyDialog(this);
				helper.showFileProperties(
						path,
						item.getLatitude(),
						item.getLongitude());
			}
			catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.error));
				bundle.putString("message", getString(R.string.unknown_error));
				showErrorDialog(bundle);
			}
		}
	}

	private void confirmRemove() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.question);
		builder.setMessage(R.string.menu_remove_help);
		builder.setPositiveButton(R.string.yes, new DialogClickListener());
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}

	/**
	 * Nothing loads when the intent had no query. A previous task is cancelled with interruption
	 * before a new one replaces it, so only one task stays referenced.
	 */
	private void startLoadTask() {
		SharedPreferences preferences =
				PreferenceManager.getDefaultSharedPreferences(
						this.getApplicationContext());
		boolean timeshift = preferences.getBoolean("check_sony_timeshift", false);

		ContentResolver resolver = getContentResolver();
		long currentId = itemId;
		String currentQuery = query;
		if (currentQuery != null) {
			if (loadTask != null) {
				try {
					loadTask.cancel(true);
				}
				catch (Exception e) {
					// nop
				}
			}
			loadTask = new ImageQueryTask(
					this,
					timeshift,
					resolver,
					currentQuery,
					currentId).execute();
		}
	}

	@SuppressLint("InlinedApi")
	public void toggleSystemUi() {
		ActionBar actionBar = getActionBar();
		View contentView =
				getWindow()
						.getDecorView()
						.findViewById(android.R.id.content);
		// On API 19 and above the hide-navigation flag is flipped, with sticky-free immersive mode
		// set while hiding. On API 16 to 18 this path always hides the bar and has no branch that
		// shows it again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (isImmersive(contentView)) {
				contentView.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_IMMERSIVE |
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
			else {
				contentView.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
			}
		}
		else if (Build.VERSION.SDK_INT >=
				Build.VERSION_CODES.JELLY_BEAN) {
			contentView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		else {
			// Before API 16 there is no layout-behind-bar support, so the toggle shows or hides
			// the action bar and dims the system bar with low profile.
			if (actionBar.isShowing()) {
				actionBar.hide();
				contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
			else {
				actionBar.show();
				contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
		}
	}

	/**
	 * The size label is cleared first, so a failing lookup leaves it empty rather than showing the
	 * previous image's size. With no known file size it reads like "4000 x 3000"; a positive size
	 * adds the formatted size in parentheses.
	 */
	@Override
	public void onPageSelected(int position) {
		updateMenu(getOptionsMenu());
		try {
			// The new id is remembered for the next startLoadTask, and a failing lookup keeps the
			// old id.
			itemId = adapter.getImageId(position);
		}
		catch (Exception e) {
			// nop
		}
		sizeText.setText("");
		try {
			ImageItem item = adapter.getImage(position);
			if (item != null) {
				String sizeString = "%d x %d";
				long fileSize = item.getFileSize();
				if (fileSize > 0) {
					sizeString += " ("
							+ FileUtils.formatSize(fileSize)
							+ ")";
				}
				sizeText.setText(String.format(
						sizeString,
						item.getWidth(),
						item.getHeight()));
				if (item.hasLocation()) {
					sizeText.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_gps_overlay,
							0,
							0,
							0);
				}
				else {
					sizeText.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							0,
							0);
				}
			}
		}
		catch (Exception e) {
			// nop
		}
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
		// do nothing
	}

	public Menu getOptionsMenu() {
		return optionsMenu;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// do nothing
	}

	/**
	 * Rotation changes the navigation bar's height and position, so the margin is recomputed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateAdMargin(isContentImmersive());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate, and requestFeature has to come before
		// setContentView, or the window features are rejected.
		setTheme(R.style.Black);

		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.image_pager);

		sizeText = (TextView) findViewById(R.id.textSize);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			View contentView =
					getWindow()
							.getDecorView()
							.findViewById(android.R.id.content);
			enableImmersiveMode(contentView);
			updateAdMargin(isImmersive(contentView));
		}

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The defaults are directory 0 (the reduced-images mode) and id 0 when the extras are
		// missing.
		directory =
				getIntent().getIntExtra("com.example.android.imagereduce.DIRECTORY", 0);
		itemId =
				getIntent().getLongExtra("com.example.android.imagereduce.ID", 0L);
		query =
				getIntent().getStringExtra("com.example.android.imagereduce.QUERY");
		if (directory == 1) {
			actionBar.setTitle(R.string.tab_gallery);
		}
		else {
			actionBar.setTitle(R.string.tab_reduced);
		}

		adapter = new ImagePagerAdapter(this);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);

		progressView =
				findViewById(R.id.progress);

		// The load runs only after the adapter and pager exist, because its results fill them.
		startLoadTask();

		adView = (AdView)findViewById(R.id.adView);
		adView.loadAd(AdRequests.createAdRequest(getResources()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image, menu);
		optionsMenu = menu;
		updateMenu(menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Cancel and detach before clearing the fields, so a late task result or a pager callback
		// finds nothing to update.
		if (loadTask != null) {
			try {
				loadTask.cancel(true);
			}
			catch (Exception e) {
				// nop
			}
		}
		loadTask = null;
		if (pager != null) {
			pager.setAdapter(null);
		}
		pager = null;
		adapter = null;
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_reduce:
				startReduce();
				break;
			case R.id.menu_filtering_share:
				startFiltering();
				break;
			case R.id.menu_open_app:
				openImage();
				break;
			case R.id.menu_maps:
				openMap();
				break;
			case R.id.menu_remove:
				confirmRemove();
				break;
			case R.id.menu_property:
				showProperty();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// SendActivity's component is switched on again on every resume.
		PresetStore activityHelper = new PresetStore(
				getApplicationContext());
		activityHelper.setActivityEnabled(
				SendActivity.class,
				true);
		adView.resume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
