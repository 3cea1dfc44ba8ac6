/*
 * Shows media-store images in a grid and drives opening, picking, multi-selection, sharing,
 * reducing and deleting them. Directory 1 shows the source JPEGs outside destinationDirectory; any
 * other value shows the files inside it. Setup follows the lifecycle: onCreate reads arguments and
 * retains the instance, onCreateView inflates the grid and ad, and onActivityCreated sizes the
 * columns, picks the directory and binds the adapter and click listeners. onResume then decides
 * whether to reload. Loading and deleting run in AsyncTasks, and selection lives in an ActionMode
 * whose menu updateMenu keeps current.
 */
package com.tormelor.android.imagereduce.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;

import com.google.android.gms.ads.AdView;
import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.result.ImageAdapter;
import com.tormelor.android.imagereduce.result.MediaImageInfo;
import com.tormelor.android.imagereduce.util.AdRequests;
import com.tormelor.android.imagereduce.util.ThumbnailCache;
import com.tormelor.android.imagereduce.util.PresetStore;
import com.tormelor.android.imagereduce.util.StorageDirs;

import java.util.ArrayList;
import java.util.List;

public class ImageListFragment extends Fragment {

  GridView gridView;

  /**
   * Intent action of the host activity. GET_CONTENT and PICK make taps return a result instead of
   * opening the image, and they block multi-selection.
   */
  String action;
  /**
   * 1 selects source images outside destinationDirectory; any other value selects images inside it
   * (see buildQuery).
   */
  int directory;
  /**
   * buildQuery uses this folder as a path prefix. onResume reloads when the stored preference
   * resolves to a different folder.
   */
  private String destinationDirectory;

  ImageAdapter adapter;

  ActionMode actionMode;

  /**
   * Set in onCreate. While it is true, getVisiblePosition returns savedPosition instead of reading
   * the grid.
   */
  boolean retained;

  /**
   * Copied from the activity in onActivityCreated; stays -1 until then.
   */
  private int savedPosition = -1;

  ProgressDialog progressDialog = null;

  /**
   * reloadItems cancels the previous task before starting a new one, so an older load is asked to
   * stop.
   */
  AsyncTask loadTask = null;
  /**
   * When true, the next onResume re-enables SendActivity and clears the flag.
   */
  boolean needsRedirect = false;
  Handler handler = new FragmentHandler(this);
  private AdView adView;

  /* package */ void openItem(final MediaImageInfo item) {
    // Passes ImageActivity the media id, the directory and the same selection query this grid
    // uses.
    final Intent intent = new Intent(getActivity(), ImageActivity.class);
    intent.putExtra("com.example.android.imagereduce.ID", item.getMediaId());
    intent.putExtra("com.example.android.imagereduce.DIRECTORY", directory);
    intent.putExtra("com.example.android.imagereduce.QUERY", buildQuery(directory));
    startActivity(intent);
  }

  /* package */ void deleteItem(final MediaImageInfo item, final boolean removeFromAdapter) {
    // Failures are ignored. The adapter drops the item only when removeFromAdapter is true.
    final ContentResolver cr = getActivity().getContentResolver();
    try {
      cr.delete(item.getUri(), null, null);
      if (removeFromAdapter) {
        adapter.remove(item);
      }
    } catch (Exception e) {
      // ignore
    }
  }

  /* package */ String buildQuery(final int directory) {
    // Example: with destinationDirectory "/x/out", directory 1 gives mime_type = 'image/jpeg' AND
    // _data NOT LIKE '/x/out/%'. Any other directory gives _data like '/x/out/%'.
    String query;
    if (directory == 1) {
      query = "mime_type = 'image/jpeg' AND " + MediaStore.Images.ImageColumns.DATA + " NOT LIKE '" +
          destinationDirectory + "/%'";
    } else {
      query = MediaStore.Images.ImageColumns.DATA + " like '" +
          destinationDirectory + "/%'";
    }
    return query;
  }

  /**
   * メニューOn/Off等の更新
   */
  /* package */ void updateMenu(final Menu menu) {

    final MenuItem shareMenu = menu.findItem(R.id.menu_share);
    final MenuItem reduceMenu = menu.findItem(R.id.menu_reduce);

    // The source folder offers reduce but not share. The reduced folder offers share, enabled only
    // when buildShareIntent finds a checked image.
    if (directory == 1) {
      // 元の画像フォルダ。
      shareMenu.setVisible(false);
      reduceMenu.setVisible(true);
    } else {
      // 縮小済み画像フォルダ。
      shareMenu.setVisible(true);
      reduceMenu.setVisible(false);

      final ShareActionProvider sap = (ShareActionProvider)shareMenu.getActionProvider();
      sap.setShareHistoryFileName("share_history.xml");

      final Intent intent = buildShareIntent();
      if (intent != null) {
        shareMenu.setEnabled(true);
        sap.setShareIntent(intent);
        sap.setOnShareTargetSelectedListener(new ShareTargetListener(this));
      } else {
        shareMenu.setEnabled(false);
        sap.setShareIntent(null);
        sap.setOnShareTargetSelectedListener(null);
      }
    }
  }

  /* package */ void shareItems(final int[] checkedOptions) {
    // A null array does nothing, and neither does an empty one, since neither length branch
    // matches. One position sends REDUCE with the URI as a string. Several positions send
    // REDUCE_MULTIPLE with a URI list; null items are skipped, and nothing is sent if the list
    // ends up empty.
    if (checkedOptions == null) {
      // ignore
    } else {
      if (checkedOptions.length == 1) {
        final MediaImageInfo mediaInfo = (MediaImageInfo)gridView.getItemAtPosition(checkedOptions[0]);
        if (mediaInfo != null) {
          final Intent intent = new Intent(getActivity(), SendActivity.class);
          intent.setAction("com.example.android.imagereduce.action.REDUCE");
          intent.putExtra("com.example.android.imagereduce.DATA", mediaInfo.getUri().toString());
          startActivity(intent);
        }
      } else if (checkedOptions.length > 1) {
        final Intent intent  = new Intent(getActivity(), SendActivity.class);
        intent.setAction("com.example.android.imagereduce.action.REDUCE_MULTIPLE");
        final ArrayList<Uri> uris = new ArrayList<Uri>();
        for (int index: checkedOptions) {
          MediaImageInfo mediaInfo = (MediaImageInfo)gridView.getItemAtPosition(index);
          if (mediaInfo != null) {
            uris.add(mediaInfo.getUri());
          }
        }
        if (uris.size() > 0) {
          intent.putParcelableArrayListExtra("com.example.android.imagereduce.DATA", uris);
          startActivity(intent);
        }
      }
    }
  }

  private PointF getDisplaySize(final Activity activity) {
    final Point point = new Point();
    activity.getWindowManager().getDefaultDisplay().getSize(point);
    return new PointF(point.x, point.y);
  }

  /* package */ void confirmDelete(final int[] reducedImageIndexes) {
    // Nothing is shown for null or empty input. Deletion happens only if the user chooses yes.
    if (reducedImageIndexes == null || reducedImageIndexes.length == 0) {
      return;
    }
    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
    adb.setTitle(R.string.question);
    adb.setMessage(R.string.menu_removes_help);
    adb.setPositiveButton(R.string.yes, new DeleteConfirmListener(this, reducedImageIndexes));
    adb.setNegativeButton(R.string.no, null);
    adb.create().show();
  }

  /* package */ void deleteItems(final int[] reducedImageIndexes) {
    // Delete image
    showProgress();
    // The dialog is shown first so it covers the task. The positions are wrapped as the task's
    // single varargs parameter, and hideProgress dismisses the dialog.
    new DeleteItemsTask(this).execute(new int[][]{reducedImageIndexes});
  }

  /**
   * Returns null when nothing is checked or when a single checked item cannot be found. With
   * several positions it returns SEND_MULTIPLE even if some lookups return null.
   */
  private Intent buildShareIntent() {
    final int[] checkedPositions = getCheckedPositions();
    if (checkedPositions == null) {
      return null;
    }

    if (checkedPositions.length == 1) {
      MediaImageInfo mediaInfo = (MediaImageInfo)gridView.getItemAtPosition(checkedPositions[0]);
      if (mediaInfo != null) {
        final Intent shareIntent =  new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, mediaInfo.getUri());
        return shareIntent;
      }
    } else if (checkedPositions.length > 1) {
      final Intent shareIntent =  new Intent(Intent.ACTION_SEND_MULTIPLE);
      shareIntent.setType("image/jpeg");
      final ArrayList<Uri> uris = new ArrayList<Uri>();
      for (int checkedIndex: checkedPositions) {
        MediaImageInfo mediaInfo = (MediaImageInfo)gridView.getItemAtPosition(checkedIndex);
        if (mediaInfo != null) {
          uris.add(mediaInfo.getUri());
        }
      }
      shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
      return shareIntent;
    }
    return null;
  }

  private void showProgress() {
    ProgressDialog pd = new ProgressDialog(getActivity());
    pd.setMessage(getString(R.string.removing));
    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    pd.setIndeterminate(false);
    pd.setCancelable(false);
    // Kept in the field so hideProgress can dismiss it later.
    progressDialog = pd;
    progressDialog.show();
  }

  /* package */ void hideProgress() {
    // Does nothing when no dialog was created or it is already closed.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  /**
   * Column width setting by subclass.
   */
  protected float getColumnWidth() {
    return 116;
  }

  /**
   * Calculate column count by state. (portrait or landscape)
   * @return Column count
   */
  protected int computeColumns(final Activity activity) {
    final PointF screenSize = getDisplaySize(activity);
    final float density = activity.getResources().getDisplayMetrics().density;
    // Worked example: a 1080 px wide screen at density 3 is 360 dp, and 360/116 = 3.1 truncates to
    // 3 columns. On a 320 dp screen the result 2 is raised to the minimum of 3.
    int columnCount = (int)(screenSize.x / density / getColumnWidth());
    if (columnCount < getMinColumns()) {
      columnCount = getMinColumns();
    }
    return columnCount;
  }

  /**
   * Minimum column setting by subclass.
   */
  protected int getMinColumns() {
    return 3;
  }

  /**
   * Launch action mode. (start selecting)
   */
  public void startSelection() {
    // Another long press during selection does not start a second action mode.
    if (actionMode != null) {
      return;
    }
    actionMode = getActivity().startActionMode(new MultiSelectCallback(this));
    gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
  }

  public void updateSelectionTitle() {
    if (actionMode != null) {
      // The title reads checked/total, for example "2/40".
      actionMode.setTitle(
          String.format("%d/%d", gridView.getCheckedItemCount(), adapter.getCount())
      );
      final Menu menu = actionMode.getMenu();
      if (menu != null) {
        updateMenu(menu);
      }
    }
  }

  /**
   * When not retained, it returns the last visible position only if that is the final item,
   * otherwise the first visible one. Example: showing items 12–23 of 24 returns 23; showing 12–23
   * of 40 returns 12.
   */
  public int getVisiblePosition() {
    int position;
    if (retained) {
      position = savedPosition;
    } else {
      position = gridView.getLastVisiblePosition();
      if (position != gridView.getCount()-1) {
        position = gridView.getFirstVisiblePosition();
      }
    }
    return position;
  }

  public void refreshList() {
    adapter.clearItems();
    reloadItems();
  }

  /**
   * 画像でグリッドを構成する。
   */
  public void reloadItems() {
    // Read before clearing or reloading so the load task can restore the scroll position.
    int position = getVisiblePosition();
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
        getActivity().getApplicationContext());
    // The destination folder is re-read on every load, so a changed setting takes effect.
    destinationDirectory = StorageDirs.getDestinationDirFromPrefs(preferences, getActivity());
    // The inverse of this preference is passed to ImageLoadTask.
    final boolean timeshift = preferences.getBoolean("check_sony_timeshift", false);

    BaseActivity activity = (BaseActivity)getActivity();

    if (loadTask != null) {
      try {
        loadTask.cancel(true);
      } catch (Exception e) {
        // ignore
      }
    }
    loadTask = new ImageLoadTask(this, activity, !timeshift, position).execute();
  }

  /**
   * チェックされているアイテムの索引を取得する。
   * @return 索引配列
   */
  public int[] getCheckedPositions() {
    // Only keys whose value is true are kept, because the array can also hold positions that were
    // unchecked. Results come in ascending position order. Null is returned only when the grid
    // gives no checked-state array, as it does in CHOICE_MODE_NONE.
    final SparseBooleanArray positions = gridView.getCheckedItemPositions();
    if (positions != null) {
      final List<Integer> selectedList = new ArrayList<>();
      for (int i = 0; i < positions.size(); i++) {
        if (positions.valueAt(i)) {
          int pos = positions.keyAt(i);
          selectedList.add(pos);
        }
      }
      final int[] indexes = new int[selectedList.size()];
      for (int i = 0; i < indexes.length; i++) {
        indexes[i] = selectedList.get(i);
      }
      return indexes;
    }
    return null;
  }

  public void finishSelection() {
    if (actionMode != null) {
      try {
        actionMode.finish();
      } catch (Exception e) {
        // ignore
      }
    }
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    BaseActivity activity = (BaseActivity)getActivity();

    // Columns are recomputed every time the activity is created, for example after rotation.
    final int columns = computeColumns(activity);

    gridView.setNumColumns(columns);

    // Keeps the argument value from onCreate; otherwise the folder comes from StorageDirs.
    if (destinationDirectory == null) {
      destinationDirectory = StorageDirs.getDestinationDirCreated(activity);
    }

    savedPosition = activity.getLastPosition();
    action = activity.getIntent().getAction();
    // Pick requests always show directory 0, the reduced folder, and ignore the arguments.
    if (Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action)) {
      directory = 0;
    } else {
      Bundle args = getArguments();
      if (args != null) {
        directory = args.getInt("com.example.android.imagereduce.DIRECTORY", 0);
      } else {
        directory = 0;
      }
    }
    ThumbnailCache cache = activity.getThumbnailCache(directory);
    // Because the instance is retained, an existing adapter is reused across activity recreation;
    // one is built only when absent.
    if (adapter == null) {
      final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
          activity.getApplicationContext());
      final boolean showThumbnail = preferences.getBoolean("thumbnail_on", true);
      adapter = new ImageAdapter(activity, cache, showThumbnail);
    }
    gridView.setAdapter(adapter);
    gridView.setOnItemClickListener(new ImageClickListener(this));
    gridView.setOnItemLongClickListener(new ImageLongClickListener(this));
  }


  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      destinationDirectory = args.getString("com.example.android.imagereduce.DESTINATION_DIRECTORY");
      directory = args.getInt("com.example.android.imagereduce.DIRECTORY", 0);
    } else {
      directory = 0;
    }
    retained = true;
    // With the instance retained, the fragment object and fields such as adapter and loadTask
    // survive configuration changes, and onDestroy runs only when the fragment is really removed.
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {
    // Without a container no view is inflated and null is returned.
    if (container == null) {
      return null;
    }
    final LinearLayout rootLayout = (LinearLayout)inflater.inflate(R.layout.list, container, false);
    gridView = (GridView)rootLayout.findViewById(R.id.gridView);
    adView = (AdView)rootLayout.findViewById(R.id.adView);
    adView.loadAd(AdRequests.createAdRequest(getResources()));

    return rootLayout;
  }

  @Override
  public void onDestroy() {
    if (loadTask != null) {
      try {
        loadTask.cancel(true);
      } catch (Exception e) {
        // ignore
      }
    }
    loadTask = null;
    if (gridView != null) {
      // Detaching the adapter drops the grid's reference to it before the field is cleared.
      gridView.setAdapter(null);
    }
    adapter = null;
    adView.destroy();
    super.onDestroy();
  }

  @Override
  public void onPause() {
    adView.pause();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    final PresetStore store = new PresetStore(getActivity().getApplicationContext());
    // The flag is cleared first, so SendActivity is re-enabled only once per set.
    if (needsRedirect) {
      needsRedirect = false;
      // 縮小リダイレクト画面から戻ってきた場合、縮小リダイレクト画面を復活させる。
      store.setActivityEnabled(SendActivity.class, true);
    }

    if (actionMode != null) {
      try {
        // Any running selection is ended whenever the fragment resumes.
        actionMode.finish();
      } catch (Exception e) {
        // ignore
      }
    }

    final SharedPreferences preferences = store.getPreferences();
    // サムネイルの再読み込みが必要か。
    final boolean thumbnailRefresh = preferences.getBoolean("thumbnail_refresh" + directory, false);
    final boolean enableThumbnail = preferences.getBoolean("thumbnail_on", true);
    if (thumbnailRefresh) {
      final SharedPreferences.Editor editor = preferences.edit();
      editor.putBoolean("thumbnail_refresh" + directory, false);
      editor.commit();
      if (adapter.isThumbnailEnabled() != enableThumbnail) {
        adapter.setThumbnailEnabled(enableThumbnail);
      }
      adapter.clearThumbnailCache();
      adapter.clearItems();
      reloadItems();
    } else if (adapter.isThumbnailEnabled() != enableThumbnail) {
      adapter.setThumbnailEnabled(enableThumbnail);
      adapter.clearItems();
      reloadItems();
    } else {
      // 既存のフォルダパスと異なる場合、リロードする。
      if (!destinationDirectory.equals(StorageDirs.resolveDestinationDir(preferences, getActivity(), false))) {
        reloadItems();
      } else {
        if (retained) {
          reloadItems();
        }
      }
    }
    adView.resume();
  }
}
