/*
 * Abstract base activity that applies the app theme before the activity is created and keeps a
 * grid scroll position in a Bundle under one key. It also swaps the refresh menu item for a
 * progress spinner while work is busy. Subclasses supply a thumbnail cache per directory and set
 * the menu field that the refresh indicator reads.
 */
package com.tormelor.android.imagereduce.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.util.ThumbnailCache;
import com.tormelor.android.imagereduce.util.ThemeHelper;

/**
 * Base Activity.
 */
public abstract class BaseActivity extends Activity {
  /** ActionBar menu */
  protected Menu menu = null;

  /** List position save */
  protected int lastPosition = 0;

  public Menu getMenu() {
    return menu;
  }

  public abstract ThumbnailCache getThumbnailCache(final int directory);

  /**
   * Any exception is swallowed, so saving state never fails, for example when the fragment's grid
   * has no view yet. onCreate reads the value back under the same key.
   */
  public void saveFragmentPosition(final ImageListFragment imageListFragment, final Bundle outState) {
    try {
      outState.putInt("com.example.android.imagereduce.LAST_POS", imageListFragment.getVisiblePosition());
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Returns true only when the action view actually changed. It returns false when the menu is
   * null or the requested state is already shown.
   */
  public boolean updateRefreshIndicator(final boolean busy) {
    Menu menu = getMenu();
    try {
      if (menu != null) {
        final MenuItem item = menu.findItem(R.id.menu_refresh);
        if (busy) {
          if (item.getActionView() == null) {
            item.setActionView(R.layout.actionbar_indeterminate_progress);
            return true;
          }
        } else {
          if (item.getActionView() != null) {
            item.setActionView(null);
            return true;
          }
        }
      }
    } catch (Exception e) {
      // ignore
    }
    return false;
  }

  public int getLastPosition() {
    return lastPosition;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Runs before super.onCreate, so any theme it sets is in place before views are built.
    ThemeHelper.applyTheme(this);
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      lastPosition = savedInstanceState.getInt("com.example.android.imagereduce.LAST_POS", 0);
    }
  }

}
