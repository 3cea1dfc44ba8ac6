/*
 * Fields a list row keeps for its views and its running thumbnail task.
 */
package com.tormelor.android.imagereduce.result;

import android.widget.ImageView;
import android.widget.TextView;

// 裸の構造体
class ThumbnailViewHolder {
    long id;
    ImageView thumbView;
    TextView titleView;
    ImageView iconView;
    ThumbnailLoadTask loadTask;
}
