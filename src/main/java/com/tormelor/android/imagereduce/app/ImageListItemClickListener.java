/*
 * When a row of the owner's action list is clicked, this looks up the ActionItem at that position
 * and hands it to startReduce.
 */
package com.tormelor.android.imagereduce.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.tormelor.android.imagereduce.result.ActionItem;

class ImageListItemClickListener implements OnItemClickListener {

	final ActionFragment owner;

	ImageListItemClickListener(ActionFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The cast requires every item the list adapter returns to be an ActionItem.
		ActionItem item = (ActionItem) owner.actionList.getItemAtPosition(position);
		owner.startReduce(item);
	}
}
