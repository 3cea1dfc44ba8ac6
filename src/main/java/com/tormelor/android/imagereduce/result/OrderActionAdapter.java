/*
 * Binds ActionItems to rows hosted by OrderActionActivity. Each row shows the action's label,
 * looked up through PresetStore, and a line formatted from its width, height and quality value.
 * Each row's icon carries its position as a tag and hands its touches to the activity, so the
 * activity can tell which row was touched.
 */
package com.tormelor.android.imagereduce.result;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.app.OrderActionActivity;
import com.tormelor.android.imagereduce.util.PresetStore;

import java.util.ArrayList;

public class OrderActionAdapter extends ArrayAdapter<ActionItem> {
    private LayoutInflater inflater;
    private int layoutRes;

    public OrderActionAdapter(Context context, int layoutRes) {
        super(context, layoutRes, new ArrayList<ActionItem>());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ActionItem action = this.getItem(position);

        // A new PresetStore is built from the application context each time a row is bound.
        PresetStore store = new PresetStore(parent.getContext().getApplicationContext());

        if (convertView == null) {
            // A recycled view is reused as it is, so every field below is set again on each call
            // to overwrite the previous row's values.
            convertView = inflater.inflate(layoutRes, null);
        }

        final Integer tag = position;
        // The cast requires the parent's context to be an OrderActionActivity; any other host
        // throws ClassCastException here.
        final OrderActionActivity activity = (OrderActionActivity) parent.getContext();

        final ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
        iconView.setTag(tag); // 位置の検索用
        iconView.setOnTouchListener(activity);

        final String label = store.actionLabel(action.getName());
        int width = action.getX(),
            height = action.getY(),
            quality = PresetStore.qualityForLevel(action.getQuality());

        TextView text1 = (TextView) convertView.findViewById(R.id.text1);
        TextView text2 = (TextView) convertView.findViewById(R.id.text2);
        text1.setText(label);

        text2.setText(String.format(parent.getContext().getString(R.string.action_text2),
                width, height, quality));
        
        return convertView;
    }
}
