/*
 * A long press on a grid item starts multi-selection through the fragment. This happens only when
 * no selection is active and the activity was not opened to pick content. The method returns
 * false, so the press is reported as unhandled.
 */
package com.tormelor.android.imagereduce.app;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

class ImageLongClickListener implements AdapterView.OnItemLongClickListener {

  final ImageListFragment fragment;

  ImageLongClickListener(final ImageListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public boolean onItemLongClick(final AdapterView parent, final View view, final int position, final long id) {
    final GridView gridView = (GridView)parent;
    if (gridView.getChoiceMode() == GridView.CHOICE_MODE_NONE) {
      if (!Intent.ACTION_GET_CONTENT.equals(fragment.action) && !Intent.ACTION_PICK.equals(fragment.action)) {
        fragment.startSelection();
      }
    }
    return false;
  }

}
