/*
 * Converts Float lists to a primitive float array or to an Integer list.
 */
package com.tormelor.android.imagereduce.util;

import java.util.ArrayList;

public class ListUtils {

    public static float[] toFloatArray(ArrayList<Float> floatList)
    {
        // Null or empty input gives null, not an empty array.
        if (floatList != null && floatList.size() > 0) {
            float[] floats = new float[floatList.size()];
            for (int i = 0; i < floatList.size(); i++){
                floats[i] = floatList.get(i);
            }
            return floats;
        }
        return null;
    }

    public static ArrayList<Integer> toIntegerList(ArrayList<Float> floatList)
    {
        ArrayList<Integer> list = new ArrayList<Integer>();

        for (Float v : floatList) {
            // The cast truncates toward zero, 2.9 to 2 and -2.9 to -2; a null element or null list
            // throws NullPointerException.
            list.add((int)((float)v));
        }
        return list;
    }
}
