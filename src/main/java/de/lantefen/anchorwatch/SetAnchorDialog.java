/*
 * Dialog that asks for a bearing, a distance and a radius and passes them to the hosting activity.
 * The radius picker runs from 10 to 200 and starts at the stored chain length, with a default of
 * 50. On OK the typed bearing and distance are parsed and range-checked. Valid input goes to the
 * listener and closes the dialog; invalid input shows a toast and leaves the dialog open. onAttach
 * supplies the listener, so the host must implement SetAnchorDialogListener.
 */
package de.lantefen.anchorwatch;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Toast;

public class SetAnchorDialog extends DialogFragment {
    /* The activity that creates an instance of this dialog fragment must
         * implement this interface in order to receive event callbacks.*/
    public interface SetAnchorDialogListener {
        void onDialogPositiveClick(int bearing, int distance, int radius);
    }

    SetAnchorDialogListener mListener;

    View view;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate the dialog layout
        view = getActivity().getLayoutInflater().inflate(R.layout.dlg_set_anchor, null);

        //Init the NumberPicker
        NumberPicker np = view.findViewById(R.id.npRadius);
        np.setMinValue(10);
        np.setMaxValue(200);
        // A stored chain length outside 10..200 is clamped by the picker to the nearest bound.
        np.setValue(Prefs.getInt(R.string.pref_chain_length, 50));
        np.setWrapSelectorWheel(true);

        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.txt_anchorpos)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        //Set the positive button listener once shown, so invalid input keeps the dialog open
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Replacing the button's click listener bypasses AlertDialog's own handling, which
                // would dismiss on any click. That is why dismiss is called explicitly below.
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The click parameter is also named view and is the button, so the dialog
                        // layout is reached through SetAnchorDialog.this.view.
                        AutoCompleteTextView distanceText = SetAnchorDialog.this.view.findViewById(R.id.edDistance);
                        AutoCompleteTextView brText = SetAnchorDialog.this.view.findViewById(R.id.edBearing);
                        NumberPicker np = SetAnchorDialog.this.view.findViewById(R.id.npRadius);
                        int distance;
                        int bearing;
                        try {
                            // Empty or non-integer text such as "12.5" throws
                            // NumberFormatException.
                            distance = Integer.valueOf(distanceText.getText().toString());
                            bearing = Integer.valueOf(brText.getText().toString());
                        } catch (NumberFormatException e) {
                            // Invalid numbers fall through to the error toast
                            distance = -1;
                            bearing = -1;
                        }

                        // The bearing must be 0 to 359 and the distance 0 to 200. So 0 and 200
                        // pass, while 360 or 201 fail. The radius is not checked because the
                        // picker already keeps it within 10..200.
                        if (bearing >= 0 && bearing < 360 && distance >= 0 && distance <= 200) {
                            mListener.onDialogPositiveClick(bearing, distance, np.getValue());
                            dialog.dismiss();
                        } else {
                            Toast toast = Toast.makeText(App.getContext(), R.string.err_set_anchor, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                });
            }
        });

        return alertDialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException at attach time if the host context does not implement
        // the listener.
        mListener = (SetAnchorDialogListener) context;
    }
}
