/*
 * Lets the user pick one of 21 colour filters for a single source image, with an optional vignette
 * ("toycam") on top, previews it in a GPUImageView, and then reduces and shares the result. The
 * chosen filter is kept as one int, filterIndex: the base index into filterNames and the icon
 * arrays, plus 256 while toycam is on. selectFilter and setToycamEnabled both update that int and
 * the preview strip, and applyFilter pushes the resulting filter chain to the view. The Apply
 * button starts an ImageReduceTask with filterIndex. The share methods then hand the output to a
 * chooser and set a flag that makes onResume finish the activity.
 */
package com.tormelor.android.imagereduce.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.result.ReducedImage;
import com.tormelor.android.imagereduce.util.AdRequests;
import com.tormelor.android.imagereduce.util.PresetStore;
import com.tormelor.android.imagereduce.util.StorageDirs;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

public class FilteringActivity extends Activity implements View.OnClickListener {
	/**
	 * Preference names of the filters, in selectFilter's case order; the empty first entry is "no
	 * filter" and is also what a missing "filter_name" preference matches.
	 */
	public static final String[] filterNames = {
		"",
		"country",
		"desert",
		"lookup_amatorka",
		"lighter",
		"darker",
		"increase_contrast",
		"medium_contrast",
		"strong_contrast",
		"contrast",
		"crossprocess2",
		"crossprocess3",
		"crossprocess",
		"02",
		"06",
		"17",
		"aqua",
		"purple_green",
		"yellow_red",
		"sepia",
		"grayscale",
	};
	/**
	 * Plain preview icons, parallel to filterNames; setToycamEnabled swaps in toycamIconIds at the
	 * same indices.
	 */
	public static final int[] filterIconIds = {
		R.drawable.fi_none,
		R.drawable.fi_country,
		R.drawable.fi_desert,
		R.drawable.fi_lookup_amatorka,
		R.drawable.fi_lighter,
		R.drawable.fi_darker,
		R.drawable.fi_increase_contrast,
		R.drawable.fi_medium_contrast,
		R.drawable.fi_strong_contrast,
		R.drawable.fi_contrast,
		R.drawable.fi_crossprocess2,
		R.drawable.fi_crossprocess3,
		R.drawable.fi_crossprocess,
		R.drawable.fi_02,
		R.drawable.fi_06,
		R.drawable.fi_17,
		R.drawable.fi_aqua,
		R.drawable.fi_purple_green,
		R.drawable.fi_yellow_red,
		R.drawable.fi_sepia,
		R.drawable.fi_grayscale,
	};
	public static final int[] toycamIconIds = {
		R.drawable.fi_toycam_none,
		R.drawable.fi_toycam_country,
		R.drawable.fi_toycam_desert,
		R.drawable.fi_toycam_lookup_amatorka,
		R.drawable.fi_toycam_lighter,
		R.drawable.fi_toycam_darker,
		R.drawable.fi_toycam_increase_contrast,
		R.drawable.fi_toycam_medium_contrast,
		R.drawable.fi_toycam_strong_contrast,
		R.drawable.fi_toycam_contrast,
		R.drawable.fi_toycam_crossprocess2,
		R.drawable.fi_toycam_crossprocess3,
		R.drawable.fi_toycam_crossprocess,
		R.drawable.fi_toycam_02,
		R.drawable.fi_toycam_06,
		R.drawable.fi_toycam_17,
		R.drawable.fi_toycam_aqua,
		R.drawable.fi_toycam_purple_green,
		R.drawable.fi_toycam_yellow_red,
		R.drawable.fi_toycam_sepia,
		R.drawable.fi_toycam_grayscale,
	};
	private GPUImageView gpuImageView;
	private Uri sourceUri;
	private GPUImageFilter filter = new GPUImageFilter();
	private GPUImageFilter toycamFilter = null;
	/**
	 * Base filter index 0..20, raised by 256 while toycam is on; for example, sepia with toycam is
	 * 19 + 256 = 275.
	 */
	private int filterIndex = 0;
	private boolean firstFocus = true;
	private FrameLayout previewScroll;
	/**
	 * Set just before the share chooser opens, so the next onResume knows the user came back from
	 * sharing.
	 */
	private boolean returningFromShare = false;
	private CheckBox toycamCheckBox;
	private int quality;
	private AdView adView;
	
	private Handler handler = new FinishHandler(this);
	
	ProgressDialog progressDialog = null;
	ImageReduceTask reduceTask = null;
	
	/**
	 * Linear search over filterNames; an unknown name falls back to 0, the unfiltered entry.
	 */
	private int indexOfFilter(String name) {
		for (int i=0; i<filterNames.length; i++)
			if (filterNames[i].equals(name))
				return i;
		return 0;
	}
	
	/**
	 * Chains the base filter and then the optional vignette into one group, so the vignette is
	 * applied to the already colour-filtered image.
	 */
	private void applyFilter() {
		if (this.filter != null) {
			List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
			filters.add(this.filter);
			
			if (this.toycamFilter != null)
				filters.add(this.toycamFilter);
			GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);
			this.gpuImageView.setFilter(filterGroup);
		}
	}
	
	/**
	 * Builds the base filter for an index, marks the matching preview as selected and re-adds the
	 * toycam offset; any index outside 0..20 lands in the default branch and becomes 0. Callers
	 * pass a base index; the toycam offset is added here only after the preview marking has used
	 * the base index.
	 */
	private void selectFilter(int index) {
		this.filterIndex = index;
		switch (index) {
		default:
		case 0:
			this.filterIndex = 0;
			this.filter = new GPUImageFilter();
			break;
		case 1:
			// Cases 1 through 18, except 3 and 9, load a curve file from res/raw; 9 and 19 to 20
			// use built-in filters, and 3 uses a lookup bitmap.
			this.filter = createToneCurveFilter(R.raw.fi_country);
			break;
		case 2:
			this.filter = createToneCurveFilter(R.raw.fi_desert);
			break;
		case 3:
			this.filter = createLookupFilter();
			break;
		case 4:
			this.filter = createToneCurveFilter(R.raw.fi_lighter);
			break;
		case 5:
			this.filter = createToneCurveFilter(R.raw.fi_darker);
			break;
		case 6:
			this.filter = createToneCurveFilter(R.raw.fi_increase_contrast);
			break;
		case 7:
			this.filter = createToneCurveFilter(R.raw.fi_medium_contrast);
			break;
		case 8:
			this.filter = createToneCurveFilter(R.raw.fi_strong_contrast);
			break;
		case 9:
			this.filter = new GPUImageContrastFilter(1.75f);
			break;
		case 10:
			this.filter = createToneCurveFilter(R.raw.fi_crossprocess2);
			break;
		case 11:
			this.filter = createToneCurveFilter(R.raw.fi_crossprocess3);
			break;
		case 12:
			this.filter = createToneCurveFilter(R.raw.fi_crossprocess1);
			break;
		case 13:
			this.filter = createToneCurveFilter(R.raw.fi_02);
			break;
		case 14:
			this.filter = createToneCurveFilter(R.raw.fi_06);
			break;
		case 15:
			this.filter = createToneCurveFilter(R.raw.fi_17);
			break;
		case 16:
			this.filter = createToneCurveFilter(R.raw.fi_aqua);
			break;
		case 17:
			this.filter = createToneCurveFilter(R.raw.fi_purple_green);
			break;
		case 18:
			this.filter = createToneCurveFilter(R.raw.fi_yellow_red);
			break;
		case 19:
			this.filter = new GPUImageSepiaFilter();
			break;
		case 20:
			this.filter = new GPUImageGrayscaleFilter();
			break;
		}
		
		LinearLayout previews = (LinearLayout) findViewById(R.id.previews);
		// Horizontal layout has one preview per child. The vertical layout has two per line, so n
		// counts previews; index 5 is the second preview on the third line.
		if (previewScroll instanceof HorizontalScrollView) {
			for (int i=0; i<previews.getChildCount(); i++) {
				try {
					View preview = previews.getChildAt(i);
					ImageView prevSelected = (ImageView) preview.findViewById(R.id.previewSelected);
					if (i == this.filterIndex)
						prevSelected.setVisibility(View.VISIBLE);
					else
						prevSelected.setVisibility(View.INVISIBLE);
				} catch (Exception e) {}
			}
		} else {
			int n = 0;
			for (int i=0; i<previews.getChildCount(); i++) {
				LinearLayout line;
				try {
					line = (LinearLayout) previews.getChildAt(i);
				} catch (Exception e) {
					// 2つ飛ばす
					n += 2;
					continue;
				}
				try {
					View preview = line.getChildAt(0);
					ImageView prevSelected = (ImageView) preview.findViewById(R.id.previewSelected);
					if (n == this.filterIndex)
						prevSelected.setVisibility(View.VISIBLE);
					else
						prevSelected.setVisibility(View.INVISIBLE);
				} catch (Exception e) {}
				n++;
				try {
					View preview = line.getChildAt(1);
					ImageView prevSelected = (ImageView) preview.findViewById(R.id.previewSelected);
					if (n == this.filterIndex)
						prevSelected.setVisibility(View.VISIBLE);
					else
						prevSelected.setVisibility(View.INVISIBLE);
				} catch (Exception e) {}
				n++;
			}
		}
		
		// Must run after the marking loops above, which compare against the base index.
		if (this.toycamCheckBox.isChecked())
			this.filterIndex += 256;
	}
	
	/**
	 * Callers use this pair whenever a selection should show at once, because selectFilter alone
	 * does not refresh the view.
	 */
	private void selectFilterAt(int index) {
		this.selectFilter(index);
		this.applyFilter();
	}
	
	/**
	 * Title and message are each optional keys; a bundle holding neither shows only the icon and
	 * the OK button.
	 */
	void showErrorDialog(Bundle error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setIcon(android.R.drawable.stat_notify_error);
		if (error.containsKey("title"))
			builder.setTitle(error.getString("title"));
		if (error.containsKey("message"))
			builder.setMessage(error.getString("message"));
		builder.setPositiveButton(R.string.ok, null);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	final void share(String path, int orientation) {
		Context context = getApplicationContext();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("thumbnail_refresh0", true);
		edit.commit();
		
		PresetStore store = new PresetStore(context);
		Uri uri = store.insertImage(path, orientation);
		if (uri == null)
			uri = Uri.parse("file://" + path);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri.toString()));
		
		// These three activities stay disabled while the chooser is open; onResume enables them
		// again when returningFromShare is set.
		store.setActivityEnabled(ListActivity.class, false);
		store.setActivityEnabled(PickActivity.class, false);
		store.setActivityEnabled(SendActivity.class, false);
		
		this.returningFromShare = true;
		startActivity(Intent.createChooser(intent, this.getString(R.string.share_label)));
		
		// 5秒後にハンドラへメッセージを送る
		this.handler.sendMessageDelayed(Message.obtain(this.handler, 2), 5000);
	}
	
	/**
	 * Same flow as share, but one Uri per ReducedImage goes out in a single ACTION_SEND_MULTIPLE
	 * intent, in the order of results.
	 */
	void shareMultiple(ArrayList<ReducedImage> results) {
		Context context = getApplicationContext();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("thumbnail_refresh0", true);
		edit.commit();
		
		PresetStore store = new PresetStore(context);
		
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/jpeg");
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for(ReducedImage img: results) {
			Uri uri = store.insertImage(img.getPath(), img.getOrientation());
			if (uri == null)
				uri = Uri.parse("file://" + img.getPath());
			uris.add(uri);
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		
		store.setActivityEnabled(ListActivity.class, false);
		store.setActivityEnabled(PickActivity.class, false);
		store.setActivityEnabled(SendActivity.class, false);
		
		this.returningFromShare = true;
		startActivity(Intent.createChooser(intent, this.getString(R.string.share_label)));
		
		// 5秒後にハンドラへメッセージを送る
		this.handler.sendMessageDelayed(Message.obtain(this.handler, 2), 5000);
	}
	
	/**
	 * Switches the vignette and the icon set together and keeps the 256 offset in step; the guards
	 * stop a repeated call from adding or removing it twice.
	 */
	private void setToycamEnabled(boolean toycamEnabled) {
		int[] iconIds;
		if (toycamEnabled) {
			this.toycamFilter = this.createToycamFilter();
			iconIds = FilteringActivity.toycamIconIds;
			if (this.filterIndex < 256)
				this.filterIndex += 256;
		} else {
			this.toycamFilter = null;
			iconIds = FilteringActivity.filterIconIds;
			if (this.filterIndex >= 256)
				this.filterIndex -= 256;
		}
		
		LinearLayout previews = (LinearLayout) findViewById(R.id.previews);
		if (previewScroll instanceof HorizontalScrollView) {
			for (int i=0; i<previews.getChildCount(); i++) {
				try {
					View preview = previews.getChildAt(i);
					ImageView prevImage = (ImageView) preview.findViewById(R.id.previewImage);
					// Icons are indexed by preview position, which matches the base filter index
					// because onCreate adds previews in array order.
					prevImage.setImageResource(iconIds[i]);
				} catch (Exception e) {}
			}
		} else {
			int n = 0;
			for (int i=0; i<previews.getChildCount(); i++) {
				LinearLayout line;
				try {
					line = (LinearLayout) previews.getChildAt(i);
				} catch (Exception e) {
					// 2つ飛ばす
					n += 2;
					continue;
				}
				try {
					View preview = line.getChildAt(0);
					ImageView prevImage = (ImageView) preview.findViewById(R.id.previewImage);
					prevImage.setImageResource(iconIds[n]);
				} catch (Exception e) {}
				n++;
				try {
					View preview = line.getChildAt(1);
					ImageView prevImage = (ImageView) preview.findViewById(R.id.previewImage);
					prevImage.setImageResource(iconIds[n]);
				} catch (Exception e) {}
				n++;
			}
		}
		
		// Re-applies so the preview gains or loses the vignette at once.
		this.applyFilter();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cancel:
			finish();
			break;
		case R.id.apply:
			startReduction();
			break;
		// The click lands on the surrounding box, so the checkbox is flipped here before toycam
		// follows the new state.
		case R.id.toycamBox:
			{
				boolean checked = this.toycamCheckBox.isChecked();
				this.toycamCheckBox.setChecked(!checked);
				this.setToycamEnabled(!checked);
			}
			break;
		case R.id.previewImage:
			try {
				// The tag is the base index set when onCreate built the preview.
				int index = (Integer) view.getTag();
				this.selectFilterAt(index);
			} catch (Exception e) {}
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.setTheme(R.style.Black_NoActionBar);
		
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.filtering);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// The source image Uri comes in as a string extra; JPEG quality defaults to 95 when not
		// supplied.
		this.sourceUri = Uri.parse(getIntent().getStringExtra("com.example.android.imagereduce.DATA"));
		this.quality = getIntent().getIntExtra("com.tormelor.android.imagereduce.QUERY", 95);
		
		this.gpuImageView = (GPUImageView) findViewById(R.id.gpuimage);
		this.gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
		this.gpuImageView.setImage(this.sourceUri);
		
		this.previewScroll = (FrameLayout) findViewById(R.id.previewScroll);
		
		TextView applyButton = (TextView) findViewById(R.id.apply);
		TextView applyNextButton = (TextView) findViewById(R.id.applyNext);
		TextView applyAllButton = (TextView) findViewById(R.id.applyAll);
		TextView cancelButton = (TextView) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
		applyButton.setOnClickListener(this);
		applyNextButton.setOnClickListener(this);
		applyAllButton.setOnClickListener(this);
		
		applyButton.setText(R.string.menu_apply_share);
		applyNextButton.setVisibility(View.GONE);
		applyAllButton.setVisibility(View.GONE);
		
		this.toycamCheckBox = (CheckBox) findViewById(R.id.toycam);
		findViewById(R.id.toycamBox).setOnClickListener(this);
		
		LinearLayout previews = (LinearLayout) findViewById(R.id.previews);
		int[] iconIds;
		// toycamFilter is still null at this point, so the previews are always built with the
		// plain icons; setToycamEnabled below swaps them if needed.
		if (this.toycamFilter != null)
			iconIds = FilteringActivity.toycamIconIds;
		else
			iconIds = FilteringActivity.filterIconIds;
		if (this.previewScroll instanceof HorizontalScrollView) {
			for (int i=0; i<iconIds.length; i++) {
				View preview = getLayoutInflater().inflate(R.layout.filtering_preview, previews, false);
				ImageView prevImage = (ImageView) preview.findViewById(R.id.previewImage);
				prevImage.setImageResource(iconIds[i]);
				prevImage.setTag(i);
				prevImage.setOnClickListener(this);
				previews.addView(preview);
			}
		} else {
			// Previews are packed two per line. A line is added to previews once it holds two, and
			// a last line holding one is added after the loop.
			LinearLayout line = (LinearLayout) getLayoutInflater().inflate(R.layout.filtering_line, previews, false);
			for (int i=0; i<iconIds.length; i++) {
				View preview = getLayoutInflater().inflate(R.layout.filtering_preview, line, false);
				ImageView prevImage = (ImageView) preview.findViewById(R.id.previewImage);
				prevImage.setImageResource(iconIds[i]);
				prevImage.setTag(i);
				prevImage.setOnClickListener(this);
				line.addView(preview);
				if (line.getChildCount() >= 2) {
					previews.addView(line);
					line = (LinearLayout) getLayoutInflater().inflate(R.layout.filtering_line, previews, false);
				}
			}
			if (line.getChildCount() > 0)
				previews.addView(line);
		}
		
		// The saved instance index wins over the preference; -1 marks it as absent.
		int index = indexOfFilter(pref.getString("filter_name", ""));
		if (savedInstanceState != null) {
			int i = savedInstanceState.getInt("com.tormelor.android.imagereduce.FILTER_INDEX", -1);
			if (i >= 0)
				index = i;
		}
		
		boolean toycamEnabled = pref.getBoolean("filter_toycam", false);
		// The checkbox is set before selectFilterAt because selectFilter reads it to decide
		// whether to add the 256 offset.
		this.toycamCheckBox.setChecked(toycamEnabled);
		this.setToycamEnabled(toycamEnabled);
		
		this.selectFilterAt(index);
		
		this.adView = (AdView) findViewById(R.id.adView);
		
		this.adView.loadAd(AdRequests.createAdRequest(this.getResources()));
	}
	
	@Override
	public void onDestroy() {
		// Cancels an unfinished reduction and closes its progress dialog, so neither outlives the
		// activity.
		if (this.reduceTask != null) {
			try {
				this.reduceTask.cancel(true);
			} catch (Exception e) {}
		}
		this.reduceTask = null;
		this.dismissProgressDialog();
		this.adView.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		this.adView.pause();
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A return from the share chooser restores the disabled activities and closes this screen
		// instead of showing the editor again.
		if (this.returningFromShare) {
			this.returningFromShare = false;
			
			PresetStore store = new PresetStore(getApplicationContext());
			store.setActivityEnabled(ListActivity.class, true);
			store.setActivityEnabled(PickActivity.class, true);
			store.setActivityEnabled(SendActivity.class, true);
			
			finish();
		} else {
			this.adView.resume();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The saved value drops the toycam offset so that onCreate can read it back as a base
		// index; toycam itself is restored from the preference.
		int index = this.filterIndex;
		if (index > 256)
			index -= 256;
		savedInstanceState.putInt("com.tormelor.android.imagereduce.FILTER_INDEX", index);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Vignette centred in the frame, darkening toward a near-black grey; the shading starts at
	 * 0.45 and is full at 0.75 of the distance from the centre.
	 */
	final GPUImageFilter createToycamFilter() {
		PointF center = new PointF();
		center.x = 0.5f;
		center.y = 0.5f;
		
		return new GPUImageVignetteFilter(center, new float[]{0.1f, 0.1f, 0.1f}, 0.45f, 0.75f);
	}
	
	/**
	 * Decodes the lookup bitmap again on each call, because every selection builds a new filter.
	 */
	final GPUImageLookupFilter createLookupFilter() {
		GPUImageLookupFilter f = new GPUImageLookupFilter();
		f.setBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.lookup_amatorka));
		return f;
	}
	
	final GPUImageToneCurveFilter createToneCurveFilter(int rawId) {
		GPUImageToneCurveFilter f = new GPUImageToneCurveFilter();
		f.setFromCurveFileInputStream(getResources().openRawResource(rawId));
		return f;
	}
	
	/**
	 * Reduces the single source image with the current filterIndex, so the toycam flag reaches the
	 * task through the offset. The spinner dialog appears before the task starts so that the user
	 * can cancel it.
	 */
	private void startReduction() {
		String dir = StorageDirs.getDestinationDirCreated(this);
		
		Bundle bundle = new Bundle();
		ArrayList<Uri> srcUris = new ArrayList<Uri>();
		srcUris.add(this.sourceUri);
		bundle.putParcelableArrayList("com.example.android.imagereduce.SRC_URIS", srcUris);
		bundle.putInt("quality", this.quality);
		
		this.showProgressDialog(1);
		
		this.reduceTask = new ImageReduceTask(this, this, dir, this.filterIndex);
		this.reduceTask.execute(bundle);
	}
	
	/**
	 * A count of 1 shows an indeterminate spinner; larger counts show a horizontal bar whose
	 * maximum is count.
	 */
	private void showProgressDialog(int count) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getText(R.string.reduce_progress));
		dialog.setCancelable(true);
		if (count > 1) {
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(count);
		} else {
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		dialog.setOnCancelListener(new FilterCancelTaskListener(this));
		this.progressDialog = dialog;
		dialog.show();
	}
	
	final void dismissProgressDialog() {
		if (this.progressDialog != null && this.progressDialog.isShowing())
				this.progressDialog.dismiss();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Children have real sizes only after layout, so the initial scroll waits for the first
		// gained focus and runs once. The offset is the summed width or height of the children
		// before the one holding the selected base index (two to a line when vertical). Any failure
		// leaves the strip unscrolled.
		if (this.firstFocus && hasFocus) {
			this.firstFocus = false;
			
			try {
				int index = this.filterIndex;
				if (index >= 256)
					index -= 256;
				
				LinearLayout previews = (LinearLayout) findViewById(R.id.previews);
				if (this.previewScroll instanceof HorizontalScrollView) {
					int x = 0;
					for (int i=0; i<previews.getChildCount(); i++) {
						if (index > i)
							x += previews.getChildAt(i).getWidth();
					}
					this.previewScroll.scrollTo(x, 0);
				} else {
					int y = 0;
					for (int i=0; i<previews.getChildCount(); i++) {
						if (index / 2 > i)
							y += previews.getChildAt(i).getHeight();
					}
					this.previewScroll.scrollTo(0, y);
				}
			} catch (Exception e) {}
		}
	}
}
