/*
 * A DialogPreference that holds one int and shows it as its summary. Its bounds and wrap setting
 * come from XML attributes, falling back to 0, 100 and false. The dialog fragment reads the bounds
 * and the current value from it and writes a confirmed choice back through setSelectedValue, which
 * persists it.
 */
package de.lantefen.anchorwatch;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class NumberPickerPreference extends DialogPreference {

    private static final boolean WRAP_SELECTOR_WHEEL = false;
    private static final int MIN_VALUE = 0;
    private static final int MAX_VALUE = 100;

    private NumberPicker numberPicker;
    private int selectedValue;
    private final int minValue;
    private final int maxValue;
    private final boolean wrapSelectorWheel;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TypedArray must be recycled once the three attributes are read, as the next lines
        // do.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.np_NumberPickerPreference);
        minValue = typedArray.getInt(R.styleable.np_NumberPickerPreference_np_min_value, MIN_VALUE);
        maxValue = typedArray.getInt(R.styleable.np_NumberPickerPreference_np_max_value, MAX_VALUE);
        wrapSelectorWheel = typedArray.getBoolean(R.styleable.np_NumberPickerPreference_np_wrap_selector_wheel, WRAP_SELECTOR_WHEEL);
        typedArray.recycle();
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        int default_value;
        // defaultValue is what onGetDefaultValue returned for an XML default. Without one, the
        // minimum becomes the default.
        if (defaultValue instanceof Integer)
            default_value = (int)defaultValue;
        else
            default_value = minValue;


        // When restoring, the persisted int wins and the default is used only if nothing is
        // stored.
        selectedValue = restoreValue ? getPersistedInt(default_value) : default_value;
        updateSummary();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, 0);
    }

    void setSelectedValue(int value) {
        // A change listener that returns false vetoes the value. Then neither the field, the
        // summary nor the stored value changes.
        if (callChangeListener(value)) {
            selectedValue = value;
            updateSummary();
            persistInt(selectedValue);
        }
    }

    public int getSelectedValue() {
        return selectedValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public boolean isWrapSelectorWheel() {
        return wrapSelectorWheel;
    }

    private void updateSummary(){
        setSummary(String.valueOf(selectedValue));
    }

    @Override
    public int getDialogLayoutResource() {
        // The dialog fragment looks up its NumberPicker in this layout under the id edit.
        return R.layout.pref_dlg_numberpicker;
    }
}
