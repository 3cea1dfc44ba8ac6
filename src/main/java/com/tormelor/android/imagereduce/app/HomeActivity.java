/*
 * Main screen that shows the reduced images and the gallery images as two action-bar tabs, each an
 * ImageListFragment. Both tabs draw thumbnails from ThumbnailCache instances that share one
 * BitmapCache, and getThumbnailCache picks one of them by tab index. Menu actions go to the
 * fragment whose tag equals the selected tab's tag. The selected tab position is saved and
 * restored across recreation.
 */
package com.tormelor.android.imagereduce.app;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.util.BitmapCache;
import com.tormelor.android.imagereduce.util.ThumbnailCache;
import com.tormelor.android.imagereduce.util.PresetStore;
import com.tormelor.android.imagereduce.util.ThemeHelper;

public class HomeActivity extends BaseActivity {
	
	private ThumbnailCache reducedCache;
	private ThumbnailCache galleryCache;
	
	@Override
	public ThumbnailCache getThumbnailCache(int index) {
		if (index == 1)
			return this.galleryCache;
		else
			return this.reducedCache;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("HomeActivity", "DEBUG:false");
		
		// Re-enables the three activities that the share flow in FilteringActivity disables.
		PresetStore store = new PresetStore(getApplicationContext());
		store.setActivityEnabled(ListActivity.class, true);
		store.setActivityEnabled(PickActivity.class, true);
		store.setActivityEnabled(SendActivity.class, true);
		
		ActionBar actionBar = this.getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		actionBar.removeAllTabs();
		
		// One cache of size 16,777,216 backs both thumbnail caches, so the two tabs compete for
		// the same budget.
		BitmapCache cache = new BitmapCache(2 * 8 * 1024 * 1024);
		this.reducedCache = new ThumbnailCache(getApplicationContext(), cache, "reduced");
		this.galleryCache = new ThumbnailCache(getApplicationContext(), cache, "gallery");
		
		ActionBar.Tab tabReduced = actionBar.newTab();
		tabReduced.setText(this.getString(R.string.tab_reduced));
		tabReduced.setTag("reduced");
		tabReduced.setTabListener(new FragmentTabListener(this, this, "reduced", ImageListFragment.class));
		// Tabs are added unselected, so a tab listener only fires for the selection made further
		// down.
		actionBar.addTab(tabReduced, false);
		
		ActionBar.Tab tabGallery = actionBar.newTab();
		tabGallery.setText(this.getString(R.string.tab_gallery));
		tabGallery.setTag("gallery");
		tabGallery.setTabListener(new FragmentTabListener(this, this, "gallery", ImageListFragment.class));
		actionBar.addTab(tabGallery, false);
		
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("com.tormelor.android.imagereduce.LAST_TAB")) {
				int lastTabPos = savedInstanceState.getInt("com.tormelor.android.imagereduce.LAST_TAB");
				ActionBar.Tab tab = actionBar.getTabAt(lastTabPos);
				// A saved position past the tab count gives null and leaves the selection
				// unchanged.
				if (tab != null)
					actionBar.selectTab(tab);
			}
		} else {
			actionBar.selectTab(tabReduced);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (ThemeHelper.isDarkTheme(this))
			getMenuInflater().inflate(R.menu.home, menu);
		else
			getMenuInflater().inflate(R.menu.home_light, menu);
		
		this.menu = menu;
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		String tag = null;
		try {
			// The tag stays null when no tab is selected; refresh and select then do nothing.
			tag = (String) getActionBar().getSelectedTab().getTag();
		} catch (Exception e) {}
		switch (item.getItemId()) {
		case R.id.menu_settings:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		case R.id.menu_refresh:
			if (tag != null) {
				try {
					((ImageListFragment) getFragmentManager().findFragmentByTag(tag)).refreshList();
				} catch (Exception e) {}
			}
			break;
		case R.id.menu_select:
			if (tag != null) {
				try {
					((ImageListFragment) getFragmentManager().findFragmentByTag(tag)).startSelection();
				} catch (Exception e) {}
			}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		ActionBar.Tab tab = getActionBar().getSelectedTab();
		// The tab position is written under the key that onCreate reads back; a failure in saving
		// the fragment's position is ignored.
		savedInstanceState.putInt("com.tormelor.android.imagereduce.LAST_TAB", tab.getPosition());
		try {
			this.saveFragmentPosition(
					(ImageListFragment) getFragmentManager().findFragmentByTag((String) tab.getTag()),
					savedInstanceState);
		} catch (Exception e) {}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
}
