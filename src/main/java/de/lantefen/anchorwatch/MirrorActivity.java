/*
 * Lets the user either register a new device id and password (sender mode) or connect to an
 * existing one (receiver mode). The radio group drives the mode through onCheckedChanged, which
 * sets isReceiver and the button label, and in receiver mode fills the fields from stored
 * preferences. The OK button validates the fields and calls WebService with the activity as both
 * arguments. Replies come back through onWebResponse or onWebError: success stores the id and
 * password in Prefs and finishes, and anything else shows an alert. The id and password fields
 * carry the submitted values from the request to its reply.
 */
package de.lantefen.anchorwatch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class MirrorActivity extends AppCompatActivity
        implements WebService.OnTaskDoneListener, RadioGroup.OnCheckedChangeListener {

    String id;
    String password;

    private boolean isReceiver;

    private RadioGroup rbGroup;
    private RadioButton rbReceiver;
    private RadioButton rbsender;


    private AutoCompleteTextView mDeviceIdView;
    private EditText mPasswordView;
    private View mLoginFormView;
    private Button btOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mirror);
        // The activity always starts in sender mode; the receiver path is only reached through the
        // radio group.
        isReceiver = false;
        mDeviceIdView = findViewById(R.id.deviceid);
        mPasswordView = findViewById(R.id.password);
        btOK = findViewById(R.id.btOK);
        rbGroup = findViewById(R.id.rbGroup);
        rbReceiver = findViewById(R.id.rbReceiver);
        rbsender = findViewById(R.id.rbSender);
        rbGroup.setOnCheckedChangeListener(this);
        // The listener is registered first, so a real check change here already runs
        // setupForSender. The explicit call below still sets the label when no change event fires,
        // for example when the button was already checked.
        rbsender.setChecked(!isReceiver);
        setupForSender();
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });
    }

    /**
     * Checks that both fields are filled, then sends login in receiver mode or createUser in
     * sender mode. The values read here are the ones that the reply handler stores.
     */
    private void attemptRegister() {

        // Reset errors.
        mDeviceIdView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        id = mDeviceIdView.getText().toString();
        password = mPasswordView.getText().toString();

        // Both checks always run, so each empty field gets its own error. When both are empty,
        // focus ends on the password field because it is checked last.
        boolean cancel = false;
        View focusView = null;

        // Check that a device id was entered.
        if (TextUtils.isEmpty(id)) {
            mDeviceIdView.setError(getString(R.string.err_field_required));
            focusView = mDeviceIdView;
            cancel = true;
        }

        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.err_field_required));
            focusView = mPasswordView;
            cancel = true;
        }


        if (cancel) {
            // There was an error; don't attempt register and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Any exception from building or calling WebService goes to onWebError with a null
            // action and the exception text, so the user sees an alert instead of nothing.
            try {
                WebService ws = new WebService(this, this);
                if (isReceiver) {
                    ws.login(id, password);
                } else {
                    ws.createUser(id, password);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("xxx", String.valueOf(e.getMessage()));
                onWebError(null, WebService.RESULT_FATAL, e.toString());
            }

        }

    }

    private void setupForSender() {
        btOK.setText(R.string.txt_register_device);
        isReceiver = false;

    }

    private void setupForReceiver() {
        btOK.setText(R.string.txt_connect_device);
        isReceiver = true;
        // The stored id and password default to an empty string when none exist. Switching back to
        // sender mode does not clear them.
        mDeviceIdView.setText(Prefs.getString(R.string.pref_device_id, ""));
        mPasswordView.setText(Prefs.getString(R.string.pref_device_pwd, ""));
    }

    public void onWebResponse(String action, int resultCode, String result) {
        // Only the first ';'-separated token selects the outcome. A reply without ';' is compared
        // whole, so "OK" gives replies[0] = "OK".
        String[] replies = result.split(";");
        final AlertDialog msgbox = new AlertDialog.Builder(this).create();
        msgbox.setTitle(getString(R.string.men_register));
        msgbox.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Tokens that match no case, and actions other than the two below, fall through without a
        // dialog and leave the activity open.
        switch (action) {
            case "queryCreateUser":
                switch (replies[0]) {
                    case "OK":
                        // Stores what was sent, even if the user edited the fields while the
                        // request was pending.
                        Prefs.put(R.string.pref_device_id, id);
                        Prefs.put(R.string.pref_device_pwd, password);

                        // The activity finishes without setResult, so the caller gets the default
                        // RESULT_CANCELED here, unlike after a successful login.
                        finish();
                        break;
                    case "EXIST":
                        msgbox.setMessage(getString(R.string.err_deviceid_exists));
                        msgbox.show();
                        break;
                }
                break;
            case "queryLogin":
                switch (replies[0]) {
                    case "OK":
                        //login successfull
                        Prefs.put(R.string.pref_device_id, id);
                        Prefs.put(R.string.pref_device_pwd, password);
                        // After a successful login this device is marked as a mirror receiver and
                        // the mirroring flag is reset to off. RESULT_OK tells the caller the
                        // connection succeeded.
                        Prefs.put(R.string.pref_mirror_receiver, true);
                        Prefs.put(R.string.pref_mirroring, false);

                        setResult(RESULT_OK, null);
                        finish();
                        break;
                    case "FAIL":
                        //login failed
                        msgbox.setMessage(getString(R.string.err_deviceid_notexists));
                        msgbox.show();
                        break;
                    case "PWD":
                        //pwd failed
                        msgbox.setMessage(getString(R.string.err_deviceid_pwd));
                        msgbox.show();
                        break;
                }
                break;
        }
    }

    @Override
    public void onWebError(String action, int resultCode, String result) {
        final AlertDialog msgbox = new AlertDialog.Builder(this).create();
        msgbox.setTitle(getString(R.string.men_register));
        // The result text is shown as is, whether it is a server message or an exception's
        // toString(). The action and result code are not used.
        msgbox.setMessage(result);
        msgbox.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        msgbox.show();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The ids that arrive here are those of the group's buttons, so only these two cases
        // switch the mode.
        switch (checkedId) {
            case R.id.rbReceiver:
                setupForReceiver();
                break;
            case R.id.rbSender:
                setupForSender();
                break;
        }
    }
}
