/*
 * Accepts only directories, so listFiles in DirectoryDialog.showDirectories never returns plain
 * files for the list.
 */
package com.tormelor.android.imagereduce.app.dialog;

import java.io.File;
import java.io.FileFilter;

class DirectoryFilter
  implements FileFilter
{
  final DirectoryDialog dialog;
  
  DirectoryFilter(DirectoryDialog dialog)
  {
    this.dialog = dialog;
  }
  
  @Override
  public boolean accept(File file)
  {
    return file.isDirectory();
  }
}
