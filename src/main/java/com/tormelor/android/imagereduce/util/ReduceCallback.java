package com.tormelor.android.imagereduce.util;

import android.os.Bundle;

import java.util.ArrayList;

public abstract interface ReduceCallback
{
  public abstract void dismissProgress();

  /**
   * progress is the zero-based index of the image that just finished.
   */
  public abstract void showProgress(int progress);

  public abstract void showError(Bundle message);

  public abstract void onSingleResult(String dstPath, int dstOrientation);

  /**
   * Holds ReducedImage items in input order, one per written file.
   */
  public abstract void onMultipleResults(ArrayList dstPathsAndOrientations);
}
