/*
 * Any delivered message triggers the reset; its contents are never read, and the PresetStore is
 * built from the application context. The fragment is held weakly, so a message handled after the
 * fragment is gone, or while it has no activity, does nothing.
 */
package com.tormelor.android.imagereduce.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.tormelor.android.imagereduce.util.PresetStore;

import java.lang.ref.WeakReference;

/**
 * Re-enables the list, pick and send activities and finishes the current activity.
 */
class ActivityResetHandler extends Handler {

	private final WeakReference<ActionFragment> fragmentRef;

	public ActivityResetHandler(ActionFragment owner) {
		super();
		fragmentRef = new WeakReference<>(owner);
	}

	@Override
	public void handleMessage(Message message) {
		ActionFragment owner = fragmentRef.get();
		if (owner != null) {

			Activity activity = owner.getActivity();
			if (activity != null) {

				try {
					Context context = activity.getApplicationContext();
					PresetStore store = new PresetStore(context);
					store.setActivityEnabled(ListActivity.class, true);
					store.setActivityEnabled(PickActivity.class, true);
					store.setActivityEnabled(SendActivity.class, true);

					// The activity finishes only after all three activities have been enabled.
					owner.getActivity().finish();
				} catch (Exception e) {
					//何もしない
				}
			}

		}
	}

}
