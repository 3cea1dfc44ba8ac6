package com.tormelor.android.imagereduce.app.dialog;

import java.io.File;

/**
 * Receives the directory that was shown when OK was pressed.
 */
public abstract interface DirectorySelectListener
{
  public abstract void onDirectorySelected(File directory);
}
