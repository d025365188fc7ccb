/*
 * Checks the screen through the SettingsFragment that SettingsActivity puts in
 * android.R.id.content: summaries, which switches are enabled, the SMS permission round trip and
 * the number picker dialog, plus the info screen's WebView. openSettings must run before a test
 * uses controller or settings, and each call replaces both with a fresh screen.
 */
package de.lantefen.anchorwatch;

import static android.Manifest.permission.SEND_SMS;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class SettingsTest extends AppTest {
    /**
     * Kept so a test can pause and resume the same activity, which the mirror switch checks use to
     * make the screen read Prefs again.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsFragment settings;

    private void openSettings() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void answerSmsPermission(int result) {
        // Takes the last request Robolectric recorded and answers it through
        // onRequestPermissionsResult with the same code, as the framework would once the user
        // chose.
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(SEND_SMS, request.requestedPermissions[0]);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void summariesAndSwitchesFollowTheirRules() {
        Prefs.put(R.string.pref_device_id, "boat");
        Prefs.put(R.string.pref_device_pwd, "secret");
        openSettings();
        // No SMS receiver yet: the summary shows an empty number and the alert switch is disabled,
        // while id and password set leave the mirror switch enabled.
        assertEquals(String.format(app.getString(R.string.prefsum_sms_receiver), ""), settings.edSMSReceiver.getSummary());
        assertEquals("boat", settings.pfDeviceId.getSummary());
        assertEquals("secret", settings.pfDevicePwd.getSummary());
        assertFalse(settings.swSMSAlert.isEnabled());
        assertTrue(settings.swMirror.isEnabled());

        settings.edSMSReceiver.setText("+491701234567");
        // idle runs the change handling that enables the alert switch and updates the summary.
        idle();
        assertTrue(settings.swSMSAlert.isEnabled());
        assertEquals(String.format(app.getString(R.string.prefsum_sms_receiver), "+491701234567"), settings.edSMSReceiver.getSummary());
        settings.swSMSAlert.performClick();
        answerSmsPermission(PackageManager.PERMISSION_DENIED);
        assertFalse(settings.swSMSAlert.isChecked());
        // The default true makes this check fail if the pref was never written.
        assertFalse(Prefs.getBoolean(R.string.pref_sms_alert, true));
        openSettings(); // the framework takes one permission request at a time, and the test answered past it
        settings.swSMSAlert.performClick();
        answerSmsPermission(PackageManager.PERMISSION_GRANTED);
        assertTrue(settings.swSMSAlert.isChecked());
        assertTrue(Prefs.getBoolean(R.string.pref_sms_alert, false));

        Prefs.put(R.string.pref_mirror_receiver, true);
        // A receiver device, or an empty password, leaves the mirror switch disabled once the
        // screen has read Prefs again.
        controller.pause().resume();
        assertFalse(settings.swMirror.isEnabled());
        Prefs.put(R.string.pref_mirror_receiver, false);
        Prefs.put(R.string.pref_device_pwd, "");
        controller.pause().resume();
        assertFalse(settings.swMirror.isEnabled());
    }

    @Test
    public void numberPickerDialogStoresThePickedValueOnOkOnly() {
        Prefs.put(R.string.pref_alert_delay, 7);
        openSettings();
        settings.npAlertDelay.performClick();
        idle();
        Dialog dialog = dialog();
        NumberPicker picker = dialog.findViewById(R.id.edit);
        assertEquals(0, picker.getMinValue());
        assertEquals(120, picker.getMaxValue());
        assertEquals(7, picker.getValue());
        picker.setValue(30);
        click(dialog, BUTTON_POSITIVE);
        assertEquals(30, Prefs.getInt(R.string.pref_alert_delay, 0));
        assertEquals(String.format(app.getString(R.string.prefsum_alert_delay), 30), settings.npAlertDelay.getSummary());

        settings.npAlertDelay.performClick();
        idle();
        dialog = dialog();
        ((NumberPicker) dialog.findViewById(R.id.edit)).setValue(40);
        // Cancel keeps the stored 30 although the picker showed 40.
        click(dialog, BUTTON_NEGATIVE);
        assertEquals(30, Prefs.getInt(R.string.pref_alert_delay, 0));
    }

    @Test
    public void infoScreenShowsTheIconCredits() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // The credits are the txt_iconcredential string loaded as data into the content view's
        // first child.
        WebView credits = (WebView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.txt_iconcredential), shadowOf(credits).getLastLoadData().data);
    }
}
