/*
 * A dialog choice listener that stores the chosen option index as the item's quality and then
 * immediately starts reduction with that item.
 */
package com.tormelor.android.imagereduce.app;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.tormelor.android.imagereduce.result.ActionItem;

class ResizeOptionClickListener implements OnClickListener {

	final ActionFragment owner;

	private final ActionItem item;

	ResizeOptionClickListener(
			ActionFragment owner,
			ActionItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The clicked index is passed straight through as the quality value.
		item.setQuality(which);
		owner.startReduce(item);
	}
}
