package com.tormelor.android.imagereduce.app.dialog;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name ignoring case, so "b" sorts between "A" and "C".
 */
class FileNameComparator
  implements Comparator<File>
{
  final DirectoryDialog dialog;
  
  FileNameComparator(DirectoryDialog dialog)
  {
    this.dialog = dialog;
  }
  
  public int compareNames(File first, File second)
  {
    return first.getName().compareToIgnoreCase(second.getName());
  }
  
  @Override
  public int compare(File first, File second)
  {
    return compareNames(first, second);
  }
}
