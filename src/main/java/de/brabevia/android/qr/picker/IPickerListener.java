/*
 * Callback for a number picker that reports the chosen number or a cancel.
 */
package de.brabevia.android.qr.picker;

public interface IPickerListener
{
    void onNumberSelected(int num);
    void onCancel();
}
