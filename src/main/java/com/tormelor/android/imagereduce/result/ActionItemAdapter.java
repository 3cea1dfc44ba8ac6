/*
 * Renders the reduce screen's presets from an ArrayAdapter whose list starts empty. Each row
 * inflates layoutRes once and then reuses it, filling text1 with the label PresetStore gives for
 * the name and text2 from the action_text2 format.
 */
package com.tormelor.android.imagereduce.result;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.util.PresetStore;

import java.util.ArrayList;

/**
 * The reduce screen's preset rows: the label and "W x H, quality".
 */
public class ActionItemAdapter extends ArrayAdapter<ActionItem> {
    private LayoutInflater inflater;
    private int layoutRes;
    private boolean darkTheme;

    public ActionItemAdapter(Context context, int layoutRes) {
        super(context, layoutRes, new ArrayList<ActionItem>());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutRes = layoutRes;
    }

    /**
     * Picks the colour of the size line, light grey on the dark themes and dark grey otherwise.
     */
    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ActionItem action = this.getItem(position);
        // A PresetStore on the application context is made for every row to look up that row's
        // label.
        PresetStore store = new PresetStore(parent.getContext().getApplicationContext());

        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, parent, false);
        }
        TextView text1 = (TextView) convertView.findViewById(R.id.text1);
        TextView text2 = (TextView) convertView.findViewById(R.id.text2);
        text1.setText(store.actionLabel(action.getName()));
        // The format receives x, y and the quality PresetStore.qualityForLevel returns for the
        // stored level, so action_text2 must take three arguments in that order.
        text2.setText(String.format(parent.getContext().getString(R.string.action_text2),
                action.getX(), action.getY(), PresetStore.qualityForLevel(action.getQuality())));
        text2.setTextColor(darkTheme ? Color.LTGRAY : Color.DKGRAY);
        return convertView;
    }
}
