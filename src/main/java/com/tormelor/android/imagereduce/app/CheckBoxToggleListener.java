/*
 * Flips the given CheckBox to the opposite of its current checked state, so clicking whatever view
 * this listener is attached to toggles the box.
 */
package com.tormelor.android.imagereduce.app;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;

class CheckBoxToggleListener implements OnClickListener {

	final ActionFragment owner;

	private final CheckBox checkBox;

	CheckBoxToggleListener(ActionFragment owner, CheckBox checkBox) {
		this.owner = owner;
		this.checkBox = checkBox;
	}


	@Override
	public void onClick(View view) {
		boolean selected = checkBox.isChecked(); 
		checkBox.setChecked(!selected); 	
	}

}
