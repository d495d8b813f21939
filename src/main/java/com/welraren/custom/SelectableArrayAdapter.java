/*
 * Keeps a set of selected row positions in a SparseBooleanArray beside the ArrayAdapter's items.
 * Every toggle or clear notifies the list so rows can redraw their selected state. Selection is
 * tracked by position, not by item.
 */
package com.welraren.custom;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableArrayAdapter<T> extends ArrayAdapter<T> {
    private static final String TAG = SelectableArrayAdapter.class.getSimpleName();

    /**
     * Only true entries are stored, because toggling off deletes the key. Its size is therefore
     * the selected count.
     */
    private SparseBooleanArray selectedItems;

    public SelectableArrayAdapter(Context context, int resource, List<T> items) {
        super(context, resource, items);
        selectedItems = new SparseBooleanArray();
    }

    public boolean isSelected(int position) {
        // Builds the whole position list on every call, so the cost grows with the size of the
        // selection.
        return getSelectedItems().contains(position);
    }

    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyDataSetChanged();
    }

    public void clearSelections() {
        getSelectedItems();
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public List<Integer> getSelectedItems() {
        // Keys come out in ascending order: toggling 5 and then 2 yields [2, 5]. Each call returns
        // a fresh list.
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }
}
