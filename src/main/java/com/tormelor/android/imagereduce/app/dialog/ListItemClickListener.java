/*
 * Moves the dialog into the tapped row's directory and redraws the breadcrumb and list.
 */
package com.tormelor.android.imagereduce.app.dialog;

import android.view.View;
import android.widget.AdapterView;

import com.tormelor.android.imagereduce.result.FileEntry;

import java.io.File;

class ListItemClickListener
  implements AdapterView.OnItemClickListener
{
  final DirectoryDialog dialog;
  
  ListItemClickListener(DirectoryDialog dialog)
  {
    this.dialog = dialog;
  }
  
  @Override
  public void onItemClick(AdapterView adapter, View view, int position, long id)
  {
    // Row 0 is the parent entry when one exists, so tapping it moves up a level.
    FileEntry entry = (FileEntry)dialog.listView.getItemAtPosition(position);
    dialog.currentDir = new File(entry.getFile().getPath());
    dialog.showPath(dialog.currentDir);
    dialog.showDirectories(dialog.currentDir);
  }
}
