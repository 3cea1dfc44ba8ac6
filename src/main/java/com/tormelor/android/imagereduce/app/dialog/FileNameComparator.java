package com.tormelor.android.imagereduce.app.dialog;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name ignoring case, so "b" sorts between "A" and "C". A non-File argument throws
 * ClassCastException.
 */
class FileNameComparator
  implements Comparator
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
  public int compare(Object first, Object second)
  {
    return compareNames((File)first, (File)second);
  }
}
