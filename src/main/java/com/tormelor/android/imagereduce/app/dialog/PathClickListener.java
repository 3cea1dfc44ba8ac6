/*
 * Jumps the dialog to the breadcrumb entry that was tapped, using the File stored in the view's
 * tag.
 */
package com.tormelor.android.imagereduce.app.dialog;

import android.util.Log;
import android.view.View;

import java.io.File;

class PathClickListener
  implements View.OnClickListener
{
  final DirectoryDialog dialog;
  
  PathClickListener(DirectoryDialog dialog)
  {
    this.dialog = dialog;
  }
  
  @Override
  public void onClick(View view)
  {
    try
    {
      File file = (File)view.getTag();
      // A tap on the current directory's own entry is ignored, so no redundant redraw happens.
      if ((file != null) && (!file.getPath().equals(dialog.currentDir.getPath())))
      {
        dialog.currentDir = file;
        dialog.showPath(dialog.currentDir);
        dialog.showDirectories(dialog.currentDir);
      }
    }
    catch (Exception ex)
    {
      // Any failure is logged and the dialog stays on its current directory.
      Log.w("DirectoryDialog", ex);
    }
  }
}
