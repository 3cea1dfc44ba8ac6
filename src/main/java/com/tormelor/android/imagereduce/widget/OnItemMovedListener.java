/*
 * from is the start row, and to may equal from.
 */
package com.tormelor.android.imagereduce.widget;

/**
 * Told when a dragged DDListView row is dropped on the row at position to.
 */
public interface OnItemMovedListener {
    void onItemMoved(int from, int to);
}
