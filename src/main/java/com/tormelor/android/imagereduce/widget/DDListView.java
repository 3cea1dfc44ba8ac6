/*
 * A drag is tracked only by dragPosition. startDrag sets it and colours the tile, and while it is
 * set onTouchEvent consumes every event instead of letting the ListView scroll or click. ACTION_UP
 * ends the drag and chooses between removal and a move by where the finger is, while ACTION_CANCEL
 * ends it with no report. setRemoveTile saves the tile's own background, and stopDrag puts it
 * back.
 */
package com.tormelor.android.imagereduce.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows are dragged by their icon: the icon's touch listener calls startDrag, and
 * the rest of the gesture comes here. Dropping on another row reports onItemMoved, dropping on
 * the remove tile onItemRemoved. The tile shows the remove colour while a row is dragged and the
 * active colour while the finger is over it.
 */
public class DDListView extends ListView {
    private OnItemMovedListener dropListener;
    private OnItemRemovedListener removeListener;
    private View removeTile;
    private Drawable removeTileBackground;
    private int removeBackgroundColor;
    private int activeBackgroundColor;
    private int marginTop;
    /**
     * INVALID_POSITION means no drag. Any other value is the row the drag began on.
     */
    private int dragPosition = INVALID_POSITION;

    public DDListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDropListener(OnItemMovedListener listener) {
        dropListener = listener;
    }

    public void setOnRemoveListener(OnItemRemovedListener listener) {
        removeListener = listener;
    }

    public void setRemoveTile(View tile) {
        removeTile = tile;
        removeTileBackground = tile.getBackground();
    }

    public void setRemoveBackgroundColor(int color) {
        removeBackgroundColor = color;
    }

    public void setActiveBackgroundColor(int color) {
        activeBackgroundColor = color;
    }

    /**
     * The height above the layout that holds the list and the tile, taken off the raw touch
     * coordinates to compare them with the tile.
     */
    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public void startDrag(int position) {
        dragPosition = position;
        if (removeTile != null) {
            removeTile.setBackgroundColor(removeBackgroundColor);
        }
    }

    public void stopDrag() {
        dragPosition = INVALID_POSITION;
        if (removeTile != null) {
            removeTile.setBackground(removeTileBackground);
        }
    }

    /**
     * The row's view while it is on screen, otherwise null.
     */
    public View getItemView(int position) {
        // Converts an adapter position to a child index: with row 10 first on screen, position 12
        // is child 2. A row above or below the visible ones gives an index for which getChildAt
        // returns null.
        return getChildAt(position - getFirstVisiblePosition());
    }

    private boolean isOverRemoveTile(MotionEvent event) {
        // Raw Y is in screen coordinates, while the tile's top and bottom are relative to its
        // parent, hence the margin. For example, marginTop 200 and raw Y 950 give 750, which is
        // inside a tile from 700 to 800; the bottom edge itself counts as outside.
        float y = event.getRawY() - marginTop;
        return removeTile != null && y >= removeTile.getTop() && y < removeTile.getBottom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (removeTile != null) {
                    removeTile.setBackgroundColor(
                            isOverRemoveTile(event) ? activeBackgroundColor : removeBackgroundColor);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The start row is saved before stopDrag resets dragPosition.
                int from = dragPosition;
                stopDrag();
                if (isOverRemoveTile(event)) {
                    if (removeListener != null) {
                        removeListener.onItemRemoved(from);
                    }
                } else {
                    // pointToPosition takes coordinates relative to the list, unlike the tile
                    // check. A drop between or past the rows is ignored, and a drop on the start
                    // row reports from equal to to.
                    int to = pointToPosition((int) event.getX(), (int) event.getY());
                    if (to != INVALID_POSITION && dropListener != null) {
                        dropListener.onItemMoved(from, to);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
        }
        return true;
    }
}
