/*
 * Opens edit dialog 1 for a clicked action item, passing its position as the index argument;
 * negative positions are ignored.
 */
package com.tormelor.android.imagereduce.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

class OrderItemClickListener implements AdapterView.OnItemClickListener
{
	final OrderActionActivity activity;
	
	OrderItemClickListener(OrderActionActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		if (position >= 0)
		{
			Bundle arguments = new Bundle();
			arguments.putInt("index", position);
			activity.showEditDialog(1, arguments);
		}
	}
}
