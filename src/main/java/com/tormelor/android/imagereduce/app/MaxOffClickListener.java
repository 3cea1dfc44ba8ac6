/*
 * Switches the max setting off. It hides the view passed as uncheckView, shows the one passed as
 * checkView, and stores "check_max" as false in the default shared preferences.
 */
package com.tormelor.android.imagereduce.app;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;

class MaxOffClickListener implements OnClickListener {

	final ActionFragment owner;

	private final View hideView;

	private final View showView;

	/**
	 * uncheckView becomes the view hidden on click and checkView the one shown, the reverse of
	 * MaxOnClickListener.
	 */
	MaxOffClickListener(ActionFragment owner, View uncheckView, View checkView) {
		this.owner = owner;
		this.hideView = uncheckView;
		this.showView = checkView;
	}

	@Override
	public void onClick(View view) {
		//未チェック⇔チェック画面を切り替える
		hideView.setVisibility(View.GONE);
		showView.setVisibility(View.VISIBLE);

		//コンフィグに保存
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(owner.getActivity().getApplicationContext());
		Editor editor = pref.edit();
		editor.putBoolean("check_max", false);
		editor.commit();
	}
}
