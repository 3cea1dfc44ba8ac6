/*
 * Removes the action item at a reported position and saves the updated list to preferences;
 * negative positions are ignored.
 */
package com.tormelor.android.imagereduce.app;

import com.tormelor.android.imagereduce.result.ActionItem;
import com.tormelor.android.imagereduce.widget.OnItemRemovedListener;

class OrderRemoveListener implements OnItemRemovedListener
{
	final OrderActionActivity activity;
	
	OrderRemoveListener(OrderActionActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onItemRemoved(int pos)
	{
		if (pos >= 0)
		{
			final ActionItem item = activity.actionAdapter.getItem(pos);
			activity.actionAdapter.remove(item);
			activity.saveActionsToPreferences();
		}
	}
}
