/*
 * pos is the row the drag started from.
 */
package com.tormelor.android.imagereduce.widget;

/**
 * Told when a dragged DDListView row is dropped on the remove tile.
 */
public interface OnItemRemovedListener {
    void onItemRemoved(int pos);
}
