/*
 * Binds MediaImageInfo items to image_item cells through a ThumbnailViewHolder kept in each view's
 * tag. Every getView starts a ThumbnailLoadTask that fills the thumbnail and caption in the
 * background using the shared ThumbnailCache, and it reads the check overlay from the GridView's
 * checked state. The showThumbnail flag is handed to each new task, so changing it affects only
 * cells bound afterwards.
 */
package com.tormelor.android.imagereduce.result;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.app.BaseActivity;
import com.tormelor.android.imagereduce.util.ThumbnailCache;

import java.util.ArrayList;

/**
 * Grid cells of MediaStore images: the thumbnail, the "W x H" caption and the check overlay.
 * With thumbnails enabled the cells show the square, disk-cached thumbnails; otherwise the small
 * MediaStore ones, kept in memory only.
 */
public class ImageAdapter extends ArrayAdapter<MediaImageInfo> {
	private final BaseActivity activity;
	private final ThumbnailCache cache;
	private boolean showThumbnail;

	public ImageAdapter(BaseActivity activity, ThumbnailCache cache, boolean showThumbnail) {
		super(activity, 0, new ArrayList<MediaImageInfo>());
		this.activity = activity;
		this.cache = cache;
		this.showThumbnail = showThumbnail;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThumbnailViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.image_item, parent, false);
			holder = new ThumbnailViewHolder();
			holder.thumbView = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.iconView = (ImageView) convertView.findViewById(R.id.selected);
			convertView.setTag(holder);
		} else {
			holder = (ThumbnailViewHolder) convertView.getTag();
		}

		MediaImageInfo info = getItem(position);
		// A recycled cell stops loading its old image before it starts on this one.
		if (holder.loadTask != null) {
			holder.loadTask.cancel(true);
		}
		// The old bitmap is cleared only when the cell now shows a different media id, so
		// rebinding the same item does not blank the cell while the task reloads it.
		if (holder.id != info.getMediaId()) {
			holder.thumbView.setImageDrawable(null);
		}
		holder.id = info.getMediaId();
		holder.loadTask = new ThumbnailLoadTask(activity, info, holder.thumbView, holder.titleView,
				cache, showThumbnail);
		holder.loadTask.execute();

		holder.iconView.setVisibility(
				isItemChecked((GridView) parent, position) ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	public boolean isItemChecked(GridView gridView, int position) {
		return gridView.isItemChecked(position);
	}

	public void clearItems() {
		clear();
		notifyDataSetChanged();
	}

	/**
	 * Runs on the loading thread: reads the disk cache's index before thumbnails are looked up.
	 */
	public void prepareReload() {
		cache.flushDisk();
	}

	public void clearThumbnailCache() {
		// Only the memory side is emptied, and disk entries stay.
		cache.clearMemory();
	}

	public boolean isThumbnailEnabled() {
		return showThumbnail;
	}

	/**
	 * The memory cache holds thumbnails of the other kind, so it is emptied too.
	 */
	public void setThumbnailEnabled(boolean showThumbnail) {
		this.showThumbnail = showThumbnail;
		cache.clearMemory();
	}
}
