/*
 * Feeds a ViewPager from a list of MediaStore image ids filled through addImageId. Each page is a
 * new ImageView built in instantiateItem: getImage queries the store row for that id, then the
 * file is decoded down-sampled from its content Uri. The view itself is the page key that
 * isViewFromObject compares. With autoNotify off, a caller can add many ids and call
 * notifyImagesChanged once at the end.
 */
package com.tormelor.android.imagereduce.data;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.app.ImageActivity;
import com.tormelor.android.imagereduce.util.ImageUtils;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Pages over MediaStore image ids. Each page shows its picture, read at most about 2048 pixels on
 * the long side, and a tap on it toggles the system bars.
 */
public class ImagePagerAdapter extends PagerAdapter implements View.OnClickListener {
	private final ImageActivity activity;
	private final ArrayList<Long> imageIds = new ArrayList<Long>();
	private boolean autoNotify = true;

	public ImagePagerAdapter(ImageActivity activity) {
		this.activity = activity;
	}

	public void addImageId(long id) {
		imageIds.add(id);
		if (autoNotify) {
			notifyDataSetChanged();
		}
	}

	public long getImageId(int position) {
		// Throws IndexOutOfBoundsException for a position outside the list, unlike getImage, which
		// returns null.
		return imageIds.get(position);
	}

	public void setAutoNotify(boolean autoNotify) {
		this.autoNotify = autoNotify;
	}

	public void notifyImagesChanged() {
		notifyDataSetChanged();
	}

	/**
	 * Reads the picture's row; null for a position without an id or an id the store no longer
	 * has. A width or height the store lacks is read from the file.
	 */
	public ImageItem getImage(int position) {
		if (position < 0 || position >= imageIds.size()) {
			return null;
		}
		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				Long.toString(imageIds.get(position)));
		String[] projection = {
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.WIDTH,
				MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.SIZE,
				MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE };
		Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
		try {
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			String path = cursor.getString(0);
			// Columns 1 and 2 are WIDTH and HEIGHT in projection order. A zero or negative value
			// from the store sends the array to ImageUtils.readFileDimensions, which fills it from
			// the file.
			int[] size = { cursor.getInt(1), cursor.getInt(2) };
			if (size[0] <= 0 || size[1] <= 0) {
				ImageUtils.readFileDimensions(path, size);
			}
			return new ImageItem(uri, path, size[0], size[1], cursor.getLong(3),
					cursor.getString(4), cursor.getString(5));
		} finally {
			// The cursor is closed in finally, so both early returns also release it.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public int getCount() {
		return imageIds.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView view = new ImageView(activity);
		view.setOnClickListener(this);
		ImageItem item = getImage(position);
		if (item != null) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The sample size is chosen from the recorded dimensions against a 2048x2048 box,
				// so a large photo is decoded at a fraction of its pixels.
				options.inSampleSize = ImageUtils.inSampleSize(item.getWidth(), item.getHeight(), 2048, 2048);
				InputStream input = activity.getContentResolver().openInputStream(item.getUri());
				try {
					view.setImageBitmap(BitmapFactory.decodeStream(input, null, options));
				} finally {
					input.close();
				}
			} catch (Exception e) {
				view.setImageResource(R.drawable.ic_missing_photo);
			}
		}
		// The same view is added to the container and returned as the page key, and destroyItem
		// later removes it.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public void onClick(View view) {
		activity.toggleSystemUi();
	}
}
