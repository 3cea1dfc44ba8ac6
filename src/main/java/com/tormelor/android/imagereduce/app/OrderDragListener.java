/*
 * After a drag moves an action item, reorders the adapter, saves the new order and highlights the
 * dropped row.
 */
package com.tormelor.android.imagereduce.app;

import android.view.View;

import com.tormelor.android.imagereduce.result.ActionItem;
import com.tormelor.android.imagereduce.widget.OnItemMovedListener;

class OrderDragListener implements OnItemMovedListener
{
	final OrderActionActivity activity;
	
	OrderDragListener(OrderActionActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onItemMoved(int from, int to)
	{
		if (from == to || from < 0 || to < 0)
			return;

		final ActionItem item = activity.actionAdapter.getItem(from);
		// The item is removed first and then inserted at the target index, so moving 0 to 2 turns
		// A,B,C into B,C,A.
		activity.actionAdapter.remove(item);
		activity.actionAdapter.insert(item, to);
		activity.saveActionsToPreferences();

		// Highlight dropped item.
		final View v = activity.listView.getItemView(to);
		if (v != null)
			new HighlightTask(this, v).execute();
	}
}
