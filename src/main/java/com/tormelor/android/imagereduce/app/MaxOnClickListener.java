/*
 * Switches the max setting on. It hides the view passed as checkView, shows the one passed as
 * uncheckView, and stores "check_max" as true in the default shared preferences.
 */
package com.tormelor.android.imagereduce.app;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;

class MaxOnClickListener implements OnClickListener {

	final ActionFragment owner;

	private final View hideView;

	private final View showView;

	/**
	 * Paired with MaxOffClickListener, which uses the opposite mapping, so each click swaps which
	 * of the two views is visible.
	 */
	MaxOnClickListener(ActionFragment owner, View checkView, View uncheckView) {
		this.owner = owner;
		this.hideView = checkView;
		this.showView = uncheckView;
	}

	@Override
	public void onClick(View view) {
		//未チェック⇔チェック画面を切り替える
		hideView.setVisibility(View.GONE);
		showView.setVisibility(View.VISIBLE);

		//コンフィグに保存
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(owner.getActivity().getApplicationContext());
		Editor editor = pref.edit();
		editor.putBoolean("check_max", true);
		editor.commit();
	}
}
