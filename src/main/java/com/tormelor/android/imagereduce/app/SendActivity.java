/*
 * Shows a screen whose whole content area is an ActionFragment, under the send title. Its options
 * menu comes from one of two menu resources, picked by ThemeHelper.isDarkTheme. The settings item
 * opens SettingActivity, and every other item goes to the default Activity handling.
 */
package com.tormelor.android.imagereduce.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.util.ThemeHelper;

public class SendActivity extends Activity {

    ActionFragment sendFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Set title
        setTitle(R.string.send_label);

        // Set fragment as content view
        sendFragment = new ActionFragment();
        // Replacing android.R.id.content makes the fragment fill the activity without a layout
        // file. This runs on every onCreate, so a re-created activity swaps in a fresh fragment in
        // place of any restored one.
        getFragmentManager().beginTransaction().replace(android.R.id.content, sendFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
    	if (ThemeHelper.isDarkTheme(this)) {
        	getMenuInflater().inflate(R.menu.action, menu);
    	} else {
    		getMenuInflater().inflate(R.menu.action_light, menu);
    	}
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        // Returning true marks the settings item as handled, so the default handler does not also
        // see it.
        switch (item.getItemId()) {
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingActivity.class));
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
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
