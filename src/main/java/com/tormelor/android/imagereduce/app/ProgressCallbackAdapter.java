/*
 * Implements ReduceCallback by forwarding each callback to the owning ActionFragment. Progress
 * updates go to its progress dialog; dismissal, errors and single or multiple results go to the
 * matching fragment methods. The adapter keeps no state besides the owner.
 */
package com.tormelor.android.imagereduce.app;

import android.os.Bundle;

import com.tormelor.android.imagereduce.result.ReducedImage;
import com.tormelor.android.imagereduce.util.ReduceCallback;

import java.util.ArrayList;

class ProgressCallbackAdapter implements ReduceCallback {

	final ActionFragment owner;

	ProgressCallbackAdapter(ActionFragment owner) {
		this.owner = owner;
	}

	@Override
	public void dismissProgress() {
		owner.dismissProgressDialog();
	}

	@Override
	public void showProgress(int progress) {
		// Progress updates are dropped while the fragment has no progress dialog.
		if (owner.progressDialog != null) {
			owner.progressDialog.setProgress(progress); //進捗ダイアログを更新する
		}
	}

	@Override
	public void showError(Bundle data) {
		owner.showErrorDialog(data);
	}

	@Override
	public void onSingleResult(String filePath, int orientation) {
		owner.onSingleReduced(filePath, orientation);
	}

	@Override
	public void onMultipleResults(
			ArrayList<ReducedImage> results
			) {
		owner.onMultipleReduced(results);
	}

}
