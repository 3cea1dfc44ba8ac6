/*
 * Hosts the list fragment for the reduced images and hands every page the one thumbnail cache
 * built in onCreate. The options menu follows the dark or light theme, and its reference goes into
 * the inherited menu field. Refresh is forwarded to the fragment, and the fragment's position is
 * saved with the instance state.
 */
package com.tormelor.android.imagereduce.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.util.BitmapCache;
import com.tormelor.android.imagereduce.util.ThumbnailCache;
import com.tormelor.android.imagereduce.util.ThemeHelper;

public class ListActivity
		extends BaseActivity {

	/**
	 * The thumbnails of the "reduced" images, backed by a BitmapCache sized 1<<24 = 16,777,216.
	 */
	private ThumbnailCache thumbnailCache;

	/**
	 * Every page gets the same cache, and the page number is not read.
	 */
	@Override
	public ThumbnailCache getThumbnailCache(int page) {
		return thumbnailCache;
	}

	private ImageListFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.list_label);

		// The cache must exist before the fragment is attached, because the fragment asks for it
		// through getThumbnailCache.
		thumbnailCache =
				new ThumbnailCache(
						getApplicationContext(),
						new BitmapCache(1<<24),
						"reduced");

		fragment = new ImageListFragment();
		// replace on android.R.id.content puts the fragment directly into the window's content
		// area, with no layout file.
		getFragmentManager().beginTransaction()
			.replace(android.R.id.content, fragment)
			.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (ThemeHelper.isDarkTheme(this)) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.list, menu);
		}
		else {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.list_light, menu);
		}
		// Stores the menu in the field inherited from BaseActivity, for use outside this method.
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_settings:
				startActivity(new Intent(this, SettingActivity.class));
				break;
			case R.id.menu_refresh:
				// A refresh chosen before the fragment exists is ignored.
				if (fragment != null) {
					fragment.refreshList();
				}
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Runs after super, so the fragment's position is added to the bundle the base class
		// already filled.
		saveFragmentPosition(fragment, outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
