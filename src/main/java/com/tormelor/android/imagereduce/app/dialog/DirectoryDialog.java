/*
 * Shows a folder browser dialog with a breadcrumb row of path components above a list of
 * currentDir's parent and its sorted subdirectories. Click listeners in the same package read and
 * write the package-private currentDir, listView and listener fields, then call showPath and
 * showDirectories to redraw. setCurrentDir must be called before the dialog is created, and
 * setListener before OK is pressed; OK passes the final currentDir to the listener.
 */
package com.tormelor.android.imagereduce.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.result.FileEntry;
import com.tormelor.android.imagereduce.result.FileListAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class DirectoryDialog
  extends DialogFragment
{
  private FileListAdapter adapter;
  File currentDir;
  private FileFilter dirFilter;
  ListView listView;
  DirectorySelectListener listener = null;
  private LinearLayout pathLayout;
  private View.OnClickListener pathClickListener;
  private String title;
  
  // one clickable entry per path component, root first
  final void showPath(File file)
  {
    if (pathClickListener == null) {
      pathClickListener = new PathClickListener(this);
    }
    if (pathLayout != null)
    {
      pathLayout.removeAllViews();
      while (file != null)
      {
        TextView path = (TextView)((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.directory_path, pathLayout, false);
        path.setOnClickListener(pathClickListener);
        if (file.getParentFile() == null)
        {
          path.setText("(root) /");
          // Each view's tag holds its File, which PathClickListener reads back on click.
          path.setTag(file);
        }
        else
        {
          path.setText(file.getName() + " /");
          path.setTag(file);
        }
        // Walking upward while inserting at index 0 puts the root first: /sdcard/DCIM yields
        // "(root) /", "sdcard /", "DCIM /".
        pathLayout.addView(path, 0);
        file = file.getParentFile();
      }
    }
  }
  
  final void showDirectories(File file)
  {
    Log.d("DirectoryDialog", file.getPath() + ":" + file.canWrite());
    if (dirFilter == null) {
      dirFilter = new DirectoryFilter(this);
    }
    // Before onCreateDialog and after onDestroy the adapter is null, so nothing is shown.
    if (adapter != null)
    {
      adapter.clear();
      File parentFile = file.getParentFile();
      if (parentFile != null)
      {
        // The parent, when one exists, is added before any child, so clicking row 0 climbs one
        // level.
        FileEntry entry = new FileEntry(parentFile, true);
        adapter.add(entry);
      }
      File[] files = file.listFiles(dirFilter);
      // listFiles returns null when the directory cannot be read, leaving only the parent row.
      if (files != null)
      {
        Arrays.sort(files, new FileNameComparator(this));
        for (File child : files)
        {
          FileEntry entry = new FileEntry(child, false);
          adapter.add(entry);
        }
      }
    }
  }
  
  public void setListener(DirectorySelectListener listener)
  {
    this.listener = listener;
  }
  
  public void setCurrentDir(File currentDir)
  {
    this.currentDir = currentDir;
  }
  
  public void setTitle(String title)
  {
    this.title = title;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    View view = getActivity().getLayoutInflater().inflate(R.layout.directory_list, null);
    pathLayout = ((LinearLayout)view.findViewById(R.id.path));
    listView = ((ListView)view.findViewById(R.id.list));
    adapter = new FileListAdapter(getActivity(), android.R.layout.simple_list_item_1);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new ListItemClickListener(this));
    showPath(currentDir);
    showDirectories(currentDir);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(title);
    builder.setView(view);
    builder.setPositiveButton(R.string.ok, new OkClickListener(this));
    // A null listener just dismisses the dialog, leaving currentDir unreported.
    builder.setNegativeButton(R.string.cancel, null);
    return builder.create();
  }
  
  @Override
  public void onDestroy()
  {
    if (listView != null) {
      listView.setAdapter(null);
    }
    adapter = null;
    super.onDestroy();
  }
}
