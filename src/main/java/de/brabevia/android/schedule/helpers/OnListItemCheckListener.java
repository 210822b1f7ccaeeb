/*
 * Callback that receives a list item's position and a checked value.
 */
package de.brabevia.android.schedule.helpers;

public interface OnListItemCheckListener
{
    void onListItemChecked(int position, boolean value);
}
