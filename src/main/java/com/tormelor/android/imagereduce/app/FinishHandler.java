/*
 * Message handler that, on any message, turns three activity components back on through the preset
 * store and then finishes the filtering activity.
 */
package com.tormelor.android.imagereduce.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.tormelor.android.imagereduce.util.PresetStore;

import java.lang.ref.WeakReference;

class FinishHandler extends Handler {

	/**
	 * Weak so a queued message does not keep a finished activity alive; handleMessage does nothing
	 * once the reference is cleared.
	 */
	private final WeakReference<FilteringActivity> activityRef;
	
	public FinishHandler(FilteringActivity activity) {
		this.activityRef = new WeakReference<>(activity);
	}
	
	@Override
	public void handleMessage(Message msg) {
		FilteringActivity activity = activityRef.get();
		if(activity != null) {
			Context target = activity.getApplicationContext();
			if(target != null) {
				try {
					PresetStore presetStore = new PresetStore(target);
					presetStore.setActivityEnabled(
						ListActivity.class, true
					);
					presetStore.setActivityEnabled(
						PickActivity.class, true
					);
					presetStore.setActivityEnabled(
						SendActivity.class, true
					);
					// Finishing comes after the three enable calls; if any of them throws, the
					// catch skips finish and the activity stays open.
					activity.finish();
				} catch(Exception e) {
					// Nothing to do
				}
			}
		}
	}
}
