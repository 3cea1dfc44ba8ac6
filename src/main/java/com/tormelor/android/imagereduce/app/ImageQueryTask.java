/*
 * Loads image ids from MediaStore external storage on a background thread, newest modified first,
 * then feeds them to the activity's adapter and pager on the UI thread. onPreExecute shows the
 * progress view, doInBackground runs queryImages, and onPostExecute hands the list to applyResult,
 * while cancellation goes through onCancelled instead. Both ending paths hide the progress view
 * and clear the activity's loadTask reference. With filtering enabled, a TimeshiftFolderFilter
 * built fresh for each query decides, path by path, which rows are dropped.
 */
package com.tormelor.android.imagereduce.app;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;

import com.tormelor.android.imagereduce.util.TimeshiftFolderFilter;

import java.util.ArrayList;

class ImageQueryTask
  extends AsyncTask<Void, Void, ArrayList<Long>>
{
  final ImageActivity activity;
  private final boolean filterEnabled;
  /**
   * Created inside queryImages only when filterEnabled is true; while it stays null every row is
   * kept.
   */
  private TimeshiftFolderFilter filter = null;
  private final ContentResolver resolver;
  private final String selection;
  private final long selectedId;
  
  ImageQueryTask(ImageActivity activity, boolean filterEnabled, ContentResolver resolver, String selection, long selectedId)
  {
    this.activity = activity;
    this.filterEnabled = filterEnabled;
    this.resolver = resolver;
    this.selection = selection;
    this.selectedId = selectedId;
  }
  
  protected ArrayList<Long> queryImages(Void... params)
  {
    if (filterEnabled) {
      filter = new TimeshiftFolderFilter();
    }
    ArrayList<Long> ids = new ArrayList<Long>();
    // _id sits at column 0 and is read by index below, while _data is looked up by name.
    String[] projection = { "_id", "_data" };
    String order = "date_modified DESC";
    Cursor cursor = null;
    try
    {
      cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, order);
      if ((cursor != null) && (cursor.moveToFirst())) {
        do
        {
          try
          {
            // A row whose path or id read throws is skipped silently, and the loop moves on to the
            // next row.
            String pathString = cursor.getString(cursor.getColumnIndex("_data"));
            boolean include = true;
            // with the filter active, images the filter has already marked are skipped
            if (filter != null) {
              include = !filter.markSeenFolder(pathString);
            }
            if (include) {
              ids.add(cursor.getLong(0));
            }
          }
          catch (Exception ex) {}
        } while (cursor.moveToNext());
      }
    }
    finally
    {
      if (cursor != null) {
        cursor.close();
      }
    }
    return ids;
  }
  
  protected void applyResult(ArrayList<Long> ids)
  {
    // Adds are batched: the adapter is notified once when the selected id is reached, so the pager
    // can move to that position, and once more in finally for all remaining rows.
    activity.adapter.setAutoNotify(false);
    try
    {
      for (int i = 0; i < ids.size(); i++)
      {
        activity.adapter.addImageId(ids.get(i));
        if (selectedId == ids.get(i))
        {
          activity.adapter.notifyImagesChanged();
          activity.pager.setCurrentItem(i);
          // At index 0 the activity's page-selected callback is also invoked directly, besides
          // setCurrentItem.
          if (i == 0) {
            activity.onPageSelected(i);
          }
        }
      }
    }
    finally
    {
      activity.adapter.notifyImagesChanged();
    }
    activity.progressView.setVisibility(View.INVISIBLE);
    activity.loadTask = null;
  }
  
  @Override
  protected ArrayList<Long> doInBackground(Void... params)
  {
    return queryImages();
  }
  
  @Override
  protected void onCancelled()
  {
    activity.progressView.setVisibility(View.INVISIBLE);
    activity.loadTask = null;
  }
  
  @Override
  protected void onPostExecute(ArrayList<Long> result)
  {
    applyResult(result);
  }
  
  @Override
  protected void onPreExecute()
  {
    activity.progressView.setVisibility(View.VISIBLE);
  }
}
