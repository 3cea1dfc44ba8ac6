/*
 * Dialog button handler that ignores which button was pressed and always asks the owning image
 * activity to delete its image.
 */
package com.tormelor.android.imagereduce.app;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener {

	final ImageActivity imageActivity;
	
	DialogClickListener(ImageActivity imageActivity) {
		this.imageActivity = imageActivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		imageActivity.deleteImage();
	}
}
