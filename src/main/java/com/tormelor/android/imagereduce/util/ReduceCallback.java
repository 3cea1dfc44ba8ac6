/*
 * Receives the outcome of an image reduction: progress updates and their dismissal, an error
 * Bundle, or one or several output paths with orientations.
 */
package com.tormelor.android.imagereduce.util;

import android.os.Bundle;

import com.tormelor.android.imagereduce.result.ReducedImage;

import java.util.ArrayList;

public interface ReduceCallback
{
  void dismissProgress();

  void showProgress(int progress);

  void showError(Bundle message);

  void onSingleResult(String dstPath, int dstOrientation);

  void onMultipleResults(ArrayList<ReducedImage> dstPathsAndOrientations);
}
