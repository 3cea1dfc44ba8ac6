/*
 * Carries the caption and an optional bitmap from the background step to the UI step; with nothing
 * set, the caption is empty and no image is applied.
 */
package com.tormelor.android.imagereduce.result;

import android.graphics.Bitmap;

class ThumbnailResult {
	private String text;
	private Bitmap bitmap;

	public ThumbnailResult() {
		text = "";
		bitmap = null;
	}

	public String getText() {
		return text;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}
}
