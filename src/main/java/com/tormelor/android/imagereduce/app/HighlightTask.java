/*
 * Briefly tints a view to mark it. The current background is saved and replaced with an amber tint
 * on the UI thread, the background thread sleeps half a second, and the saved background is then
 * put back.
 */
package com.tormelor.android.imagereduce.app;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

class HighlightTask extends AsyncTask<Void, Void, Void>
{
	final OrderDragListener owner;
	private final View view;
	/**
	 * Set in onPreExecute and put back in onPostExecute; it may be null if the view had no
	 * background.
	 */
	Drawable originalBackground;
	
	HighlightTask(OrderDragListener owner, View view)
	{
		this.owner = owner;
		this.view = view;
	}

	@Override
	protected void onPreExecute()
	{
		originalBackground = view.getBackground();
		// Alpha 204 out of 255 gives about 80% opacity. The tint is a new drawable, as
		// setBackgroundColor would recolour a saved colour background in place.
		setBackgroundLegacy(view, new ColorDrawable(Color.argb(204, 255, 181, 0)));
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setBackgroundCompat(View view, Drawable d)
	{
		view.setBackground(d);
	}

	@SuppressWarnings("deprecation")
	private void setBackgroundLegacy(View view, Drawable d)
	{
		view.setBackgroundDrawable(d);
	}

	@Override
	protected void onPostExecute(Void result)
	{
		restoreBackground(result);
	}

	protected void restoreBackground(Void result)
	{
		// setBackground exists only from Jelly Bean on; older versions use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			setBackgroundCompat(view, originalBackground);
		else
			setBackgroundLegacy(view, originalBackground);
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		return pause(params);
	}

	protected Void pause(Void... params)
	{
		// An interruption just ends the pause early and is not reported.
		try { Thread.sleep(500);	}
		catch (InterruptedException e) { }

		return null;
	}
}
