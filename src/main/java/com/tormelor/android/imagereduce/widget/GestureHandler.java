/*
 * Reads viewWidth and viewHeight from the view to centre it, redraws, then calls the listener if
 * one is set. Returning true marks the double tap as handled.
 */
package com.tormelor.android.imagereduce.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A double tap centres the trimming window and tells the view's listener.
 */
class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    final CenterTrimmingView view;

    GestureHandler(CenterTrimmingView view) {
        this.view = view;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        view.centerPosition(view.viewWidth, view.viewHeight);
        view.invalidate();
        if (view.centeringListener != null) {
            view.centeringListener.onCenter();
        }
        return true;
    }
}
