/*
 * Action mode callback for multi-selection in the image grid. Menu items act on the fragment's
 * checked positions, and ending the mode clears the choices and turns the grid's choice mode off.
 */
package com.tormelor.android.imagereduce.app;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.util.ThemeHelper;

class MultiSelectCallback implements android.view.ActionMode.Callback
{
	final ImageListFragment fragment;
	
	MultiSelectCallback(ImageListFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		boolean handled = true;
		int[] checked = fragment.getCheckedPositions();

		switch (item.getItemId())
		{
			case R.id.menu_remove:
				// Nothing happens when no positions are returned, but the click still counts as
				// handled.
				if (checked != null)
					fragment.confirmDelete(checked);
				break;
			case R.id.menu_reduce:
				if (checked != null)
					fragment.shareItems(checked);
				break;
			default:
				// Unknown items return false so they are not treated as consumed.
				handled = false;
				break;
		}

		return handled;
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		// The title starts as zero out of the item count, for example 0/25 with 25 images.
		mode.setTitle(String.format("%d/%d", 0, fragment.adapter.getCount()));

		if (ThemeHelper.isDarkTheme(fragment.getActivity()))
			fragment.getActivity().getMenuInflater().inflate(R.menu.multiselect, menu);
		else
			fragment.getActivity().getMenuInflater().inflate(R.menu.multiselect_light, menu);

		fragment.updateMenu(menu);

		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		fragment.gridView.clearChoices();
		fragment.gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
		fragment.gridView.invalidateViews();
		fragment.actionMode = null;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		// False tells the framework that the menu was not changed.
		return false;
	}
}
