/*
 * Handles taps on grid items in two modes. Outside selection mode, a GET_CONTENT or PICK request
 * returns the tapped image's URI as the activity result and finishes; any other action opens the
 * image through the fragment. In multi-choice mode the tap only shows or hides the item's check
 * overlay and refreshes the selection title and menu.
 */
package com.tormelor.android.imagereduce.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.result.MediaImageInfo;

class ImageClickListener implements AdapterView.OnItemClickListener {
  final ImageListFragment fragment;

  ImageClickListener(final ImageListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
    final GridView gridView = (GridView)parent;
    // CHOICE_MODE_NONE means no selection is running; startSelection switches the grid to multiple
    // choice.
    if (gridView.getChoiceMode() == GridView.CHOICE_MODE_NONE) {
      final MediaImageInfo item = (MediaImageInfo)gridView.getItemAtPosition(position);
      if (Intent.ACTION_GET_CONTENT.equals(fragment.action)) {
        final Intent intent = new Intent();
        intent.setData(item.getUri());
        fragment.getActivity().setResult(Activity.RESULT_OK, intent);
        fragment.getActivity().finish();
      } else if (Intent.ACTION_PICK.equals(fragment.action)) {
        final Intent intent = new Intent();
        intent.setData(item.getUri());
        fragment.getActivity().setResult(Activity.RESULT_OK, intent);
        fragment.getActivity().finish();
      } else {
        fragment.openItem(item);
      }
    } else {
      final ImageView selected = (ImageView)view.findViewById(R.id.selected);
      // The overlay follows the adapter's report of this position's checked state.
      // updateSelectionTitle then refreshes the count and the share menu.
      if (fragment.adapter.isItemChecked(gridView, position)) {
        selected.setVisibility(View.VISIBLE);
      } else {
        selected.setVisibility(View.INVISIBLE);
      }
      fragment.updateSelectionTitle();
    }
  }

}
