package de.brabevia.android.qr.picker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import de.brabevia.android.R;

/**
 * Asks for a number between min and max. The listener is a Fragment (kept as target fragment)
 * or the Activity, so it is found again after the dialog was recreated.
 */
public class DialogPicker extends DialogFragment {

    private static final String ARG_MIN = "de.brabevia.android.picker.min";
    private static final String ARG_MAX = "de.brabevia.android.picker.max";

    private NumberPicker picker;

    public static DialogPicker getInstance(IPickerListener listener, int min, int max) {
        DialogPicker dialog = new DialogPicker();
        Bundle args = new Bundle();
        args.putInt(ARG_MIN, min);
        args.putInt(ARG_MAX, max);
        dialog.setArguments(args);
        if (listener instanceof Fragment) {
            dialog.setTargetFragment((Fragment) listener, 0);
        }
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        picker = new NumberPicker(getActivity());
        picker.setMinValue(getArguments().getInt(ARG_MIN));
        picker.setMaxValue(getArguments().getInt(ARG_MAX));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.qr_pick_count)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onNumberSelected(picker.getValue());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onCancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        getListener().onCancel();
    }

    private IPickerListener getListener() {
        if (getTargetFragment() instanceof IPickerListener) {
            return (IPickerListener) getTargetFragment();
        }
        return (IPickerListener) getActivity();
    }
}
