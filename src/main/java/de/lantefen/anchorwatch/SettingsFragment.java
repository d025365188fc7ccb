/*
 * Shows the preference screen loaded from R.xml.preferences and keeps summaries and enabled states
 * in step with the stored values. onCreatePreferences looks up the preferences and fills their
 * summaries. While the fragment is resumed it listens for preference changes: it refreshes
 * summaries, asks for SEND_SMS when the SMS alert is switched on, and unchecks the switch again if
 * that permission is refused. Clicking the device id offers to unregister through WebService, and
 * a successful reply clears the stored id, password and mirroring flag. The mirroring switch is
 * enabled only when a device id and password are stored and the mirror-receiver flag is off.
 */
package de.lantefen.anchorwatch;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.widget.Toast;

/**
 * configure preferences
 */
public class SettingsFragment extends PreferenceFragmentCompat
    implements Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        WebService.OnTaskDoneListener {

    public interface Callback {
        void onNestedPreferenceSelected(int key);
    }

    /**
     * Assigned in onCreatePreferences; the casts there require the XML to declare each key with
     * the matching preference type, or a ClassCastException is thrown.
     */
    Preference   pfDeviceId, pfDevicePwd;
    NumberPickerPreference npAlertDelay;
    NumberPickerPreference npReceiveInterval;
    NumberPickerPreference npSendInterval;
    EditTextPreference edSMSReceiver;
    SwitchPreference swSMSAlert;
    SwitchPreference swMirror;

    private OnFragmentInteractionListener mListener;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.preferences);
        PreferenceManager pm = getPreferenceManager();
        edSMSReceiver = (EditTextPreference) pm.findPreference(getString(R.string.pref_sms_receiver));
        swSMSAlert = (SwitchPreference) pm.findPreference(getString(R.string.pref_sms_alert));
        npAlertDelay = (NumberPickerPreference) pm.findPreference(getString(R.string.pref_alert_delay));
        pfDeviceId = pm.findPreference(getString(R.string.pref_device_id));
        pfDevicePwd = pm.findPreference(getString(R.string.pref_device_pwd));
        swMirror = (SwitchPreference) pm.findPreference(getString(R.string.pref_mirroring));
        npReceiveInterval = (NumberPickerPreference) pm.findPreference(getString(R.string.pref_mirror_receive_interval));
        npSendInterval = (NumberPickerPreference) pm.findPreference(getString(R.string.pref_mirror_send_interval));
        // An SMS alert needs a receiver, so an empty stored receiver string leaves the switch
        // disabled.
        if (Prefs.getString(R.string.pref_sms_receiver,"").isEmpty())
            swSMSAlert.setEnabled(false);
        else
            swSMSAlert.setEnabled(true);
        // Calls the change handler directly with the receiver key, so the receiver summary and the
        // alert-on summary are filled before any real change arrives; that branch repeats the
        // enable check above and returns.
        onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(App.getContext()),getString(R.string.pref_sms_receiver));
        pfDeviceId.setSummary(Prefs.getString(R.string.pref_device_id,""));
        pfDevicePwd.setSummary(Prefs.getString(R.string.pref_device_pwd,""));
        pfDeviceId.setOnPreferenceClickListener(this);
        // Also rechecked in onResume, because the stored id and password can change while the
        // screen is away.
        swMirrorEnable();
    }

    private void swMirrorEnable() {
        // Example: with the receiver flag off, a stored id and an empty password, the last test
        // fails and the switch is disabled.
        if (!Prefs.getBoolean(R.string.pref_mirror_receiver,false) && !Prefs.getString(R.string.pref_device_id,"").isEmpty() && !Prefs.getString(R.string.pref_device_pwd,"").isEmpty())
            swMirror.setEnabled(true);
        else
            swMirror.setEnabled(false);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A preference without a key cannot be matched against the resource keys, so it is
        // ignored.
        if (!preference.hasKey())
            return false;
        if (preference.getKey().equals(getString(R.string.pref_device_id)))
            deleteId();
        // Returns false in every case, so the click is never reported as consumed here.
        return false;
    }

    /**
     * Only asks for confirmation; the stored id and password are not cleared here but in
     * onWebResponse, and only once the server answers OK.
     */
    private void deleteId() {
        AlertDialog dlg = new AlertDialog.Builder(getContext()).create();
        dlg.setTitle(getString(R.string.title_unregister));
        dlg.setMessage(getString(R.string.txt_unregister));
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                unregisterDevice();
                dialog.dismiss();
            }
        });
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlg.show();
    }

    private void unregisterDevice() {
        // This fragment is the listener, so the answer comes back through onWebResponse under the
        // tag "queryUnregister", or through onWebError.
        new WebService(getContext(),this).unregister();
    }

    /**
     * The support library has no dialog for NumberPickerPreference, so this fragment supplies its
     * own; every other preference type falls through to the base class.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        DialogFragment f = null;

        if (preference instanceof NumberPickerPreference) {
            f = NumberPickerPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        }
        if (f != null) {
            // The target fragment lets the dialog find its preference again through this fragment.
            f.setTargetFragment(this, 0);
            // Uses the same tag the base class gives its own preference dialogs, so both kinds are
            // shown under one tag.
            f.show(getFragmentManager(),"android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        // Registered only while resumed and removed in onPause, so changes made while paused are
        // not handled here.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        swMirrorEnable();
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Circle distance changes need no summary update here.
        if (key.equals(getString(R.string.pref_circle_distance)))
            return;
        if (key.equals(getString(R.string.pref_sms_alert))) {
            // Asks only when the alert was just turned on and the permission is missing; request
            // code 1 is matched in onRequestPermissionsResult.
            if (Prefs.getBoolean(R.string.pref_sms_alert, false) && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 1);
        }
        if (key.equals(getString(R.string.pref_sms_receiver))) {
            // The format template receives the stored receiver, which is empty if none is set.
            edSMSReceiver.setSummary(String.format(getString(R.string.prefsum_sms_receiver),Prefs.getString(R.string.pref_sms_receiver,"")));
            swSMSAlert.setSummaryOn(String.format(getString(R.string.prefsum_sms_alert_on),Prefs.getString(R.string.pref_sms_receiver,"")));
            if (Prefs.getString(R.string.pref_sms_receiver,"").isEmpty())
                swSMSAlert.setEnabled(false);
            else
                swSMSAlert.setEnabled(true);
            // Returns early because this key cannot match any of the checks below.
            return;
        }
        if (key.equals(getString(R.string.pref_alert_delay))) {
            // An unset delay is shown as 0.
            npAlertDelay.setSummary(String.format(getString(R.string.prefsum_alert_delay), Prefs.getInt(R.string.pref_alert_delay, 0)));
        }
        if (key.equals(getString(R.string.pref_device_id))) {
            pfDeviceId.setSummary(Prefs.getString(R.string.pref_device_id,""));
        }
        if (key.equals(getString(R.string.pref_device_pwd))) {
            pfDevicePwd.setSummary(Prefs.getString(R.string.pref_device_pwd,""));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // SMS alert stays on only if sending SMS was permitted
        if (requestCode == 1) {
            // An empty grantResults, as after an interrupted request, counts as a refusal;
            // setChecked(false) also writes false to the stored alert flag.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                Prefs.put(R.string.pref_sms_alert,true);
            else
                swSMSAlert.setChecked(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Takes the listener from the host activity first, then from the parent fragment; if
        // neither implements it, attaching fails with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else if ((getParentFragment() != null) && (getParentFragment() instanceof OnFragmentInteractionListener)){
            mListener = (OnFragmentInteractionListener) getParentFragment();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onWebResponse(String tag, int code, String result) {
        String[] res;
        // The reply is split on ";" and only the first field is checked, e.g. "OK;x" gives res[0]
        // "OK"; replies with any other tag are ignored.
        res = result.split(";");
        switch (tag) {
            case "queryUnregister":
                if (res[0].equals("OK")) {
                    Toast.makeText(getContext(),getString(R.string.txt_unregister_succeed),Toast.LENGTH_LONG).show();
                    // While the screen is resumed, these writes reach onSharedPreferenceChanged,
                    // which empties the id and password summaries.
                    Prefs.put(R.string.pref_device_id,"");
                    Prefs.put(R.string.pref_device_pwd,"");
                    Prefs.put(R.string.pref_mirroring,false);
                } else {
                    Toast.makeText(getContext(),getString(R.string.err_unregister_failed),Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onWebError(String tag, int code, String message) {

    }

    /**
     * Must be implemented by the context or the parent fragment
     * that contains this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Bundle bundle);
    }
}
