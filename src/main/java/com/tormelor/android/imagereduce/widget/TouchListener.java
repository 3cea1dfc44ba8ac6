/*
 * Shares state with CenterTrimmingView: dragMode is 1 from down until up or cancel, touchLast
 * holds the previous point, and position moves by the change since that point.
 */
package com.tormelor.android.imagereduce.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dragging moves the trimming window along the view's long side, kept inside it by
 * clampPosition. Every event also goes to the gesture detector for the double tap.
 */
class TouchListener implements View.OnTouchListener {
    final CenterTrimmingView view;

    TouchListener(CenterTrimmingView view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        view.gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.dragMode = 1;
                view.touchDown.set(event.getX(), event.getY());
                view.touchLast.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (view.dragMode == 1) {
                    // A view wider than it is tall moves along X, any other along Y. For example,
                    // last X 100 and new X 130 add 30 to position before clamping.
                    if (view.viewWidth > view.viewHeight) {
                        view.position += event.getX() - view.touchLast.x;
                    } else {
                        view.position += event.getY() - view.touchLast.y;
                    }
                    view.clampPosition();
                    // touchLast is updated after each move, so the next change is measured from
                    // here and not from touchDown.
                    view.touchLast.set(event.getX(), event.getY());
                    view.invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.dragMode = 0;
                break;
        }
        return true;
    }
}
