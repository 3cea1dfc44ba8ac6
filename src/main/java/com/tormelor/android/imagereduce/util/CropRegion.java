/*
 * A mutable rectangle (x, y, width, height) that also keeps a reference to the ReduceTask it was
 * created for. Width has a getter but no setter, so only the constructor or direct field access
 * changes it.
 */
package com.tormelor.android.imagereduce.util;

class CropRegion {
	final ReduceTask parent;

	int x, y;
	int width, height;

	public CropRegion(final ReduceTask enclosingObject, int x, int y, int width, int height) {
		this.parent = enclosingObject;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}
}
