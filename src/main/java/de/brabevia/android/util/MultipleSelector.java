/*
 * Keeps the checked list positions in a set of integers and can report each check or uncheck to
 * one listener.
 */
package de.brabevia.android.util;

import java.io.Serializable;
import java.util.HashSet;

public class MultipleSelector implements Serializable {

    private ISelectedListener callback;
    private HashSet<Integer> checkedPositions;

    /**
     * A null set starts empty; a non-null set is kept by reference, so the caller and this
     * selector share its changes.
     */
    public MultipleSelector( HashSet<Integer> checkedPositions) {
        if (checkedPositions == null)
            this.checkedPositions = new HashSet<Integer>();
        else
            this.checkedPositions = checkedPositions;
    }

    public void setChecked(int position, boolean isChecked) {
        if(isChecked)
            this.checkedPositions.add(position);
        else
            this.checkedPositions.remove(position);

        // The listener gets only the new state, not the position, and is called even when the
        // position already had that state.
        if(callback != null)
            callback.onSelected(isChecked);
    }

    public boolean isChecked(int position) {
        return checkedPositions.contains(position);
    }

    /**
     * Returns the live set, so changes made through it skip the listener.
     */
    public HashSet<Integer> getCheckedPositions() {
        return checkedPositions;
    }

    public void setListener(ISelectedListener callback) {
        this.callback = callback;
    }

    /**
     * Clearing does not notify the listener.
     */
    public void clearCheckedState() {
        checkedPositions.clear();
    }

    /**
     * Notified with the new checked state whenever a position is checked or unchecked
     */
    public interface ISelectedListener {
        void onSelected(boolean isSelected);
    }
}
