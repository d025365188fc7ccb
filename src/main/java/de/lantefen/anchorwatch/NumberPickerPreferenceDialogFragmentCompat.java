/*
 * Dialog fragment that edits a NumberPickerPreference. newInstance stores the preference key under
 * ARG_KEY, which the base class uses to find the preference returned by getPreference. Binding
 * copies the bounds, the wrap flag and the current value into the picker. Closing with a positive
 * result writes the picker's value back to the preference.
 */
package de.lantefen.anchorwatch;

import android.os.Bundle;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.widget.NumberPicker;

public class NumberPickerPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    NumberPicker mNumberPicker;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; the key
     * travels in the arguments instead.
     */
    public NumberPickerPreferenceDialogFragmentCompat() { /* Empty default constructor */ }

    public static NumberPickerPreferenceDialogFragmentCompat newInstance(String dialogKey) {
        final NumberPickerPreferenceDialogFragmentCompat dialogFragment = new NumberPickerPreferenceDialogFragmentCompat();
        final Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, dialogKey);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            final DialogPreference preference = getPreference();
            // Any other preference type is ignored, so the dialog closes without saving.
            if (preference instanceof NumberPickerPreference) {
                final NumberPickerPreference numberPickerPreference = (NumberPickerPreference) preference;
                numberPickerPreference.setSelectedValue(mNumberPicker.getValue());
            }
        }

    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mNumberPicker = view.findViewById(R.id.edit);

        final DialogPreference preference = getPreference();
        if (preference instanceof NumberPickerPreference) {
            final NumberPickerPreference numberPickerPreference = (NumberPickerPreference) preference;
            // The range is set before setValue because NumberPicker clamps the value to its
            // current range. With the default range 0..100, a value of 150 would become 100.
            mNumberPicker.setMinValue(numberPickerPreference.getMinValue());
            mNumberPicker.setMaxValue(numberPickerPreference.getMaxValue());
            mNumberPicker.setWrapSelectorWheel(numberPickerPreference.isWrapSelectorWheel());
            mNumberPicker.setValue(numberPickerPreference.getSelectedValue());
        }

    }
}
