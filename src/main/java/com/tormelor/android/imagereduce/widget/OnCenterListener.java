/*
 * GestureHandler calls onCenter after redrawing, once per double tap.
 */
package com.tormelor.android.imagereduce.widget;

/**
 * Told when a double tap has centred the trimming window.
 */
public interface OnCenterListener {
    void onCenter();
}
