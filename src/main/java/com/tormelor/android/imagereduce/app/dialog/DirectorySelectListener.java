/*
 * Callback receiving the directory chosen when the dialog's OK button is pressed.
 */
package com.tormelor.android.imagereduce.app.dialog;

import java.io.File;

public interface DirectorySelectListener
{
  void onDirectorySelected(File directory);
}
