/*
 * Hosts the preset picker fragment in the window's content area, with the theme applied before the
 * activity is created. The dark or light theme chooses between two menu resources, and the
 * settings item opens SettingActivity. Other menu items go to the default handling.
 */
package com.tormelor.android.imagereduce.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.util.ThemeHelper;

public class PickActivity
		extends Activity {

	ActionFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate for the theme to apply to the window.
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);

		setTitle(R.string.pick_label);

		fragment = new ActionFragment();

		getFragmentManager().beginTransaction()
			.replace(android.R.id.content, fragment)
			.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (ThemeHelper.isDarkTheme(this)) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.action, menu);
		}
		else {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.action_light, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the settings item is handled here, and everything else, including the home button,
		// goes to the superclass.
		switch (item.getItemId()) {
			case R.id.menu_settings:
				startActivity(
						new Intent(this, SettingActivity.class));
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
	protected void onStart() {
		super.onStart();
	}
}
