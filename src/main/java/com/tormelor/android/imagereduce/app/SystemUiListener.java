/*
 * Keeps the action bar and ad margin in step with the system UI: both are hidden only when the
 * visibility value equals exactly the hide-navigation flag, and any other value shows them.
 */
package com.tormelor.android.imagereduce.app;

import android.app.ActionBar;
import android.view.View;

class SystemUiListener implements View.OnSystemUiVisibilityChangeListener {

	final ImageActivity imageActivity;
	
	SystemUiListener(ImageActivity imageActivity) {
		this.imageActivity = imageActivity;
	}
	
	@Override
	public void onSystemUiVisibilityChange(int visibility) {
    	ActionBar actionBar = imageActivity.getActionBar();
    	if(visibility != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
    		actionBar.show();
    		imageActivity.updateAdMargin(true);
    	} else {
    		actionBar.hide();
    		imageActivity.updateAdMargin(false);
    	}
    }
}
