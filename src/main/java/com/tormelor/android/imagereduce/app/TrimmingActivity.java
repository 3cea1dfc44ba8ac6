/*
 * Lets the user set a crop position for each non-square image in a list of URIs, one image at a
 * time, then returns the chosen ratios to the caller. onCreate loads the URIs and any saved ratios
 * into a CropItemList and starts LoadSizesTask. Each page is loaded by LoadBitmapTask from
 * startPageLoad. The apply buttons store the trimming view's position on the current item, skip
 * square images, and either load the next page or finish with the ratio list. Ratios and the
 * current position survive recreation through the saved state.
 */
package com.tormelor.android.imagereduce.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.result.CropItem;
import com.tormelor.android.imagereduce.result.CropItemList;
import com.tormelor.android.imagereduce.util.AdRequests;
import com.tormelor.android.imagereduce.widget.CenterTrimmingView;

import java.util.ArrayList;

public class TrimmingActivity extends Activity implements View.OnClickListener {

  ImageView previewImage;
  View progressView;
  CenterTrimmingView trimmingView;

  CropItemList trimmingData = new CropItemList();
  /**
   * Restored from the saved state; -1 when nothing was saved.
   */
  float currentPosition = -1.0f;

  private String actionItem;
  private LoadBitmapTask pageLoadTask;
  private LoadSizesTask dataLoadTask;
  private AdView adView;

  /**
   * On the last pending item only Apply is shown; otherwise only Apply-next is shown.
   */
  private void updateButtons() {
    final View apply = findViewById(R.id.apply);
    final View applyNext = findViewById(R.id.applyNext);
    if (trimmingData.isOnLastPending()) {
      applyNext.setVisibility(View.GONE);
      apply.setVisibility(View.VISIBLE);
    } else {
      apply.setVisibility(View.GONE);
      applyNext.setVisibility(View.VISIBLE);
    }
  }

  final void startPageLoad(final Float recPos) {
    updateButtons();
    pageLoadTask = new LoadBitmapTask(this, getApplicationContext());
    // Loads the item at getNextIndex and passes recPos through to the task along with its URI.
    pageLoadTask.execute(trimmingData.get(trimmingData.getNextIndex()).getUri(), recPos);
  }

  @Override
  public void onClick(final View v) {
    switch (v.getId()) {
      case R.id.cancel:
        finish();
        break;
      case R.id.apply:
      case R.id.applyNext:
        // Both apply buttons do the same thing: store the view's current position on the current
        // item, then move on.
        final float recPos = trimmingView.getPosition();
        trimmingData.applyRatioToCurrent(recPos);
        applyAndContinue();
        break;
      default:
        break;
    }
  }

  /**
   * Skips the following square images, then returns the result or loads the next image.
   */
  private void applyAndContinue() {
    // Example: with five items and next index 2, if items 2 and 3 are square and item 4 is not,
    // items 2 and 3 get ratio -1 and the loop stops at 4.
    for (int i = trimmingData.getNextIndex(); i < trimmingData.size(); i++) {
      final CropItem cropItem = trimmingData.get(i);
      if (cropItem.isSquare()) {
        cropItem.setRatio(-1.0f);
      } else {
        break;
      }
    }

    // When every item has a ratio the result is returned. Otherwise the trimming view is hidden,
    // the preview cleared and the spinner shown before the next page loads.
    if (trimmingData.isAllCropped()) {
      returnResult();
    } else {
      trimmingView.setVisibility(View.GONE);
      previewImage.setImageDrawable(null);
      progressView.setVisibility(View.VISIBLE);
      startPageLoad(-1.0f);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate and setContentView so the layout uses it.
    setTheme(R.style.Black_NoActionBar);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.trimming);

    previewImage = (ImageView)findViewById(R.id.imageView);
    progressView = findViewById(R.id.progress);

    // Center trimming settings。
    trimmingView = (CenterTrimmingView)findViewById(R.id.trimmingView);
    trimmingView.setOuterColorResource(R.color.trimming_background_color);
    trimmingView.setStrokeColorResource(R.color.trimming_stroke_color);
    trimmingView.setOnCenteringListener(new CenterToastListener(this));

    // ボタンの設定。
    final TextView cancel = (TextView)findViewById(R.id.cancel);
    final TextView apply = (TextView)findViewById(R.id.apply);
    final TextView applyNext = (TextView)findViewById(R.id.applyNext);
    final TextView applyAll = (TextView)findViewById(R.id.applyAll);
    cancel.setOnClickListener(this);
    apply.setOnClickListener(this);
    applyNext.setOnClickListener(this);
    applyAll.setOnClickListener(this);
    // Only Cancel is visible at first; updateButtons later shows one of the apply buttons.
    cancel.setVisibility(View.VISIBLE);
    apply.setVisibility(View.GONE);
    applyNext.setVisibility(View.GONE);
    applyAll.setVisibility(View.GONE);

    final float[] ratios;
    if (savedInstanceState != null) {
      ratios = savedInstanceState.getFloatArray("com.example.android.imagereduce.POSITIONS");
      currentPosition = savedInstanceState.getFloat("com.example.android.imagereduce.CURRENT_POSITION", -1.0f);
    } else {
      ratios = null;
    }

    // Get from intent data
    final Intent intent = getIntent();
    actionItem = intent.getStringExtra("com.example.android.imagereduce.ACTION_ITEM");
    final ArrayList<Parcelable> uriList = intent.getParcelableArrayListExtra("com.example.android.imagereduce.DATA");
    if (uriList != null) {
      final ArrayList<Uri> uris = new ArrayList<Uri>();
      for (final Parcelable uri: uriList) {
        try {
          // An entry that is not a Uri throws ClassCastException and is skipped.
          uris.add((Uri)uri);
        } catch (Exception e) {
          // ignore
        }
      }
      trimmingData.setUris(uris);
      // Receives null on a fresh start, when there is no saved state.
      trimmingData.setRatios(ratios);
    }
    // With no usable URIs nothing loads, and only Cancel stays visible.
    if (trimmingData.size() > 0) {
      dataLoadTask = new LoadSizesTask(this, getApplicationContext());
      dataLoadTask.execute();
    }

    adView = (AdView)findViewById(R.id.adView);
    adView.loadAd(AdRequests.createAdRequest(getResources()));
  }

  @Override
  public void onDestroy() {
    // Both tasks are cancelled and cleared so neither keeps running after the activity is
    // destroyed.
    if (dataLoadTask != null) {
      try {
        dataLoadTask.cancel(true);
      } catch (Exception e) {
        // ignore
      }
    }
    dataLoadTask = null;

    if (pageLoadTask != null) {
      try {
        pageLoadTask.cancel(true);
      } catch (Exception e) {
        // ignore
      }
    }
    pageLoadTask = null;

    adView.destroy();
    super.onDestroy();
  }

  @Override
  public void onPause() {
    adView.pause();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    adView.resume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    final float[] ratios = trimmingData.getRatioArray();
    // A null ratio array is not stored, so the restored getFloatArray returns null.
    if (ratios != null) {
      outState.putFloatArray("com.example.android.imagereduce.POSITIONS", ratios);
    }
    outState.putFloat("com.example.android.imagereduce.CURRENT_POSITION", trimmingView.getPosition());
  }

  final void returnResult() {
    final Intent intent = new Intent();
    // The ratio list is returned under POSITIONS, and the ACTION_ITEM string from the starting
    // intent is passed back unchanged.
    intent.putExtra("com.example.android.imagereduce.POSITIONS", trimmingData.getRatioList());
    intent.putExtra("com.example.android.imagereduce.ACTION_ITEM", actionItem);
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  public void onStart() {
    super.onStart();
  }
}
