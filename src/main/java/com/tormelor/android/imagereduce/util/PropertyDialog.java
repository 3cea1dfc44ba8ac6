/*
 * Gathers an image file's path, pixel size, byte size, last-modified time and optional
 * latitude/longitude, then shows them in a read-only dialog with a single OK button.
 * showFileProperties collects the values into a Bundle under fixed keys ("path", "x", "y", "size",
 * "timestamp", "location"), and showProperties reads those same keys back to fill the inflated
 * layout, so both methods must agree on the key names and value types.
 */
package com.tormelor.android.imagereduce.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tormelor.android.imagereduce.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class PropertyDialog {
	/**
	 * Used both to build the AlertDialog and to inflate its layout.
	 */
	private Context context;

	public PropertyDialog(Context context) {
		this.context = context;
	}

	/**
	 * Each key is optional; a view whose key is absent keeps whatever text the layout gives it,
	 * except the location rows, which are hidden.
	 */
	private void showProperties(Bundle properties) {

		// AlertDialogの作成
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// ダイアログのタイトル
		builder.setTitle(R.string.menu_property);

		// ダイアログに表示するレイアウト
		View layout = LayoutInflater.from(context).inflate(R.layout.list_property, null);

		// 各項目の内容を設定
		if (properties.containsKey("path")) {
			((TextView) layout.findViewById(R.id.path)).setText(properties.getString("path"));
		}
		// "%,3d" adds grouping separators with a minimum width of 3, so 1920 becomes "1,920" in a
		// locale that groups with commas.
		if (properties.containsKey("x")) {
			((TextView) layout.findViewById(R.id.width)).setText(String.format("%,3d", properties.getInt("x")));
		}
		if (properties.containsKey("y")) {
			((TextView) layout.findViewById(R.id.height)).setText(String.format("%,3d", properties.getInt("y")));
		}
		if (properties.containsKey("size")) {
			long fileSize = properties.getLong("size");
			((TextView) layout.findViewById(R.id.size)).setText(FileUtils.formatSize(fileSize));
		}
		if (properties.containsKey("timestamp")) {
			long timeStamp = properties.getLong("timestamp");
			// Formats in the device's default time zone, so a timestamp of 0 shows the epoch in
			// local time.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strDate = sdf.format(new Date(timeStamp));
			((TextView) layout.findViewById(R.id.timestamp)).setText(strDate);
		}

		// 位置情報
		TextView locationLabel = (TextView) layout.findViewById(R.id.location_label);
		TextView location = (TextView) layout.findViewById(R.id.location);
		if (properties.containsKey("location")) {
			// 位置情報の項目を表示
			locationLabel.setVisibility(View.VISIBLE);
			location.setVisibility(View.VISIBLE);
			location.setText(properties.getString("location"));
		} else {
			// 位置情報の項目を非表示
			locationLabel.setVisibility(View.GONE);
			location.setVisibility(View.GONE);
			location.setText("");
		}

		// ダイアログのレイアウトを設定
		builder.setView(layout);

		// ボタンの設定
		builder.setPositiveButton(R.string.ok, null);

		// ダイアログの作成
		AlertDialog dialog = builder.create();

		// ダイアログの表示
		dialog.show();
	}

	public void showFileProperties(String path, String latitude, String longitude) {
		// ファイルの情報を取得
		File imageFile = new File(path);
		// File size.
		long fileSize = imageFile.length();

		// File width, height.
		int[] size = new int[2];
		// size[0] is stored as the width and size[1] as the height; any entry left unset stays 0.
		ImageUtils.readFileDimensions(path, size);

		// 位置情報
		String location = null;
		// Location is shown only when both parts are non-empty, e.g. "35.6" and "139.7" become
		// "35.6,139.7".
		if (latitude != null && longitude != null && (!latitude.isEmpty()) && (!longitude.isEmpty())) {
			location = String.format("%1$s,%2$s", latitude, longitude);
		}

		// プロパティを表示
		Bundle properties = new Bundle();
		properties.putString("path", path);
		properties.putInt("x", size[0]);
		properties.putInt("y", size[1]);
		properties.putLong("size", fileSize);
		// For a missing file, File.length() and lastModified() both return 0.
		properties.putLong("timestamp", imageFile.lastModified());
		if (location != null) {
			properties.putString("location", location);
		}
		showProperties(properties);
	}
}
