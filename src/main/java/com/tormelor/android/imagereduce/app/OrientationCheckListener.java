/*
 * Keeps the second orientation check box in rootView in step with the one that changed, and saves
 * the new state under "check_orientation" in the default shared preferences using a synchronous
 * commit.
 */
package com.tormelor.android.imagereduce.app;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.tormelor.android.imagereduce.R;

class OrientationCheckListener implements OnCheckedChangeListener {

	final ActionFragment owner;

	private final View rootView;

	OrientationCheckListener(ActionFragment owner, View rootView) {
		this.owner = owner;
		this.rootView = rootView;
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The lookup runs on every change, and rootView must contain this id. Because setChecked
		// with an equal value fires no listener, mirroring cannot recurse.
		CheckBox orientationCheck2 = (CheckBox) rootView.findViewById(R.id.orientationCheck2);
		orientationCheck2.setChecked(isChecked);

		//コンフィグに保存
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(owner.getActivity().getApplicationContext());
		Editor editor = pref.edit();
		editor.putBoolean("check_orientation", isChecked);
		editor.commit();

	}
}
