/*
 * Reads the edit dialog's fields into an action item and then saves the list. It either updates
 * the item at the dialog's stored index or appends a new one. Sizes are normalized so that the
 * larger value becomes the maximum.
 */
package com.tormelor.android.imagereduce.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.result.ActionItem;

class OrderEditListener implements DialogInterface.OnClickListener
{
	final OrderActionActivity activity;
	
	OrderEditListener(OrderActionActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		AlertDialog d = (AlertDialog)dialog;
		final EditText inputName = (EditText)d.findViewById(R.id.edit_name);
		final EditText inputWidth = (EditText)d.findViewById(R.id.edit_width);
		final EditText inputHeight = (EditText)d.findViewById(R.id.edit_height);
		final Spinner inputQuality = (Spinner)d.findViewById(R.id.edit_quality);
		final String name = inputName.getText().toString().trim();
		final String width = inputWidth.getText().toString().trim();
		final String height = inputHeight.getText().toString().trim();

		// Defaults apply when a field is empty or is not a whole number, so 'abc' in width keeps
		// 320.
		int widthVal = 320, heightVal = 240;
		if (!width.isEmpty())
		{
			try { widthVal = Integer.parseInt(width); }
			catch (Exception e) { }
		}
		if (!height.isEmpty())
		{
			try { heightVal = Integer.parseInt(height); }
			catch (Exception e) { }
		}

		// Swapping keeps the larger value first: width 100 and height 500 become 500 and 100.
		if (widthVal < heightVal)
		{
			int temp = widthVal;
			widthVal = heightVal;
			heightVal = temp;
		}
		// Clamped after the swap to 40..2048 and 30..2048, so 3000 by 2500 becomes 2048 by 2048.
		if (widthVal < 40) widthVal = 40;
		if (heightVal < 30) heightVal = 30;
		if (widthVal > 2048) widthVal = 2048;
		if (heightVal > 2048) heightVal = 2048;

		// Quality is stored as the spinner's item position.
		final int quality = inputQuality.getSelectedItemPosition();
		// The dialog's base view carries the item index in its tag; a negative value means a new
		// item.
		final int index = (Integer)d.findViewById(R.id.base).getTag();

		if (index >= 0)
		{
			final ActionItem item = activity.actionAdapter.getItem(index);
			if (!name.isEmpty())
				item.setName(name);
			item.setMaxSize(widthVal); //max
			item.setMinSize(heightVal); //min
			item.setQuality(quality);
			activity.actionAdapter.notifyDataSetInvalidated();
		}
		else
		{
			final ActionItem item = new ActionItem();
			if (!name.isEmpty())
				item.setName(name);
			else
				item.setName(d.getContext().getString(R.string.edit_name_unknown));
			item.setMaxSize(widthVal); //max
			item.setMinSize(heightVal); //min
			item.setQuality(quality);
			activity.actionAdapter.add(item);
		}
		activity.saveActionsToPreferences();
	}
}
