/*
 * Spinner adapter whose items are quality levels. The closed spinner uses the platform's simple
 * spinner item layout and the drop-down rows use quality_item. Both look up android.R.id.text1 and
 * show the same text from formatQuality, which combines a string resource for the level with the
 * value PresetStore gives for that level.
 */
package com.tormelor.android.imagereduce.result;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.util.PresetStore;

import java.util.ArrayList;

public class QualityAdapter extends ArrayAdapter<Integer> {
    private LayoutInflater inflater;
    private Context context;

    public QualityAdapter(Context context) {
        // A resource id of 0 is passed because both view methods below inflate their own layouts
        // rather than relying on the base class.
        super(context, 0, new ArrayList<Integer>());
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    private String formatQuality(int quality) {
        String formatted;
        // Levels 1, 2 and 3 pick the medium, high and max strings. Any other value, including 0 or
        // a negative number, falls to the low string, but qualityForLevel still receives the
        // original level.
        switch (quality) {
            case 1:
                formatted = String.format(context.getString(R.string.action_quality_med), 
                        PresetStore.qualityForLevel(quality)); break;
            case 2:
                formatted = String.format(context.getString(R.string.action_quality_high), 
                        PresetStore.qualityForLevel(quality)); break;
            case 3:
                formatted = String.format(context.getString(R.string.action_quality_max), 
                        PresetStore.qualityForLevel(quality)); break;
            default: // LOW
                formatted = String.format(context.getString(R.string.action_quality_low), 
                        PresetStore.qualityForLevel(quality)); break;
        }
        return formatted;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        int quality = this.getItem(position);

        if (convertView == null) {
            // A recycled drop-down row is reused, and only its text is replaced.
            convertView = inflater.inflate(R.layout.quality_item, null);
        }
        TextView title = (TextView) convertView.findViewById(android.R.id.text1);
        title.setText(formatQuality(quality));
        
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int quality = this.getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_spinner_item, null);
        }
        TextView title = (TextView) convertView.findViewById(android.R.id.text1);
        title.setText(formatQuality(quality));
        
        return convertView;
    }
}
