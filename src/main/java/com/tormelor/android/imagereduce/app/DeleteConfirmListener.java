/*
 * Positive-button handler of the delete confirmation dialog. It keeps the chosen grid positions
 * and passes them to the fragment's deleteItems when tapped.
 */
package com.tormelor.android.imagereduce.app;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
  private final int[] selectedPositions;
  final ImageListFragment fragment;

  DeleteConfirmListener(final ImageListFragment fragment, final int[] selectedPositions) {
    this.fragment = fragment;
    this.selectedPositions = selectedPositions;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    fragment.deleteItems(selectedPositions);
  }
}
