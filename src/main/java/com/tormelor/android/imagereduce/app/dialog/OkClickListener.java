/*
 * Reports the dialog's current directory to its listener when OK is pressed.
 */
package com.tormelor.android.imagereduce.app.dialog;

import android.content.DialogInterface;

class OkClickListener
  implements DialogInterface.OnClickListener
{
  final DirectoryDialog dialog;
  
  OkClickListener(DirectoryDialog dialog)
  {
    this.dialog = dialog;
  }
  
  @Override
  public void onClick(DialogInterface dialogInterface, int which)
  {
    // setListener must have been called first, because listener starts as null.
    dialog.listener.onDirectorySelected(dialog.currentDir);
  }
}
