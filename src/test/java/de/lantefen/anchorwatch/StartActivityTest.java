/*
 * Starts StartActivity and follows its dialogs: the privacy text unless already accepted, then the
 * disclaimer, then the map screen. Where the location permission is denied, or a dialog is
 * cancelled or declined, the activity must finish instead.
 */
package de.lantefen.anchorwatch;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.database.DatabaseUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start of the app, as a user starts it from the launcher: this is the README's start command.
 */
public class StartActivityTest extends AppTest {

    @Test
    public void policyAndDisclaimerAcceptedOpenTheMapScreen() {
        // A track row stored before start must be gone by the time the disclaimer shows.
        TableTrack old = new TableTrack();
        old.when = 1;
        old.insert();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(app.getString(R.string.txt_ds), message(dialog()));
        click(dialog(), BUTTON_POSITIVE);
        assertTrue(Prefs.getBoolean(R.string.pref_ds_accepted, false));
        assertEquals(app.getString(R.string.txt_disclaimer), message(dialog()));
        assertEquals(0, DatabaseUtils.queryNumEntries(old.db, "track"));
        click(dialog(), BUTTON_POSITIVE);
        assertEquals(MapsActivity.class.getName(), started());
        assertTrue(start.isFinishing());
    }

    @Test
    public void acceptedPolicyIsNotAskedAgain() {
        Prefs.put(R.string.pref_ds_accepted, true);
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals(app.getString(R.string.txt_disclaimer), message(dialog()));
    }

    @Test
    public void deniedPermissionOrDeclinedDialogClosesTheApp() {
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        StartActivity denied = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        // Code 1 is passed directly, as the activity is expected to use it for the location
        // request.
        denied.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        StartActivity cancelled = Robolectric.buildActivity(StartActivity.class).setup().get();
        dialog().cancel();
        // Dialog.cancel posts its cancel message, so idle runs the listener before the check.
        idle();
        assertTrue(cancelled.isFinishing());

        Prefs.put(R.string.pref_ds_accepted, true);
        StartActivity declined = Robolectric.buildActivity(StartActivity.class).setup().get();
        // With the policy accepted the first dialog is the disclaimer, and its negative button
        // ends the app.
        click(dialog(), BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());
    }
}
