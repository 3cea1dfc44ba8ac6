/*
 * Turns off the action help by saving "check_action_help" as false in the default shared
 * preferences, then asks the owner to refresh its help text.
 */
package com.tormelor.android.imagereduce.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;

class DismissHelpClickListener implements OnClickListener {

	final ActionFragment owner;

	DismissHelpClickListener(ActionFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {

		Context context = owner.getActivity().getApplicationContext();

		//コンフィグに保存
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = pref.edit();
		editor.putBoolean("check_action_help", false);
		editor.commit();

		// commit is synchronous, so the false value is already stored when this refresh runs.
		owner.updateHelpText(context);
	}

}
