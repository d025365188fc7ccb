/*
 * Runs MirrorActivity, the settings screen and the location service against a MirrorServer on this
 * machine and checks both sides: what the app stores in Prefs and shows, and what the server's
 * devices map holds. Each test gets a new server that already knows device boat with password
 * secret. The app's requests run in the background, so tests poll with waitFor or advance the
 * clock with idleFor before they assert. Tests also set the server's state directly, through
 * handle or a Device's fields, for the app to read back.
 */
package de.lantefen.anchorwatch;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;

import mirrorserver.MirrorServer;

/**
 * Mirroring against the server stand-in on this machine, where the build points WebService.
 */
public class MirrorTest extends AppTest {
    private final MirrorServer server = new MirrorServer();
    /**
     * Set only once start has returned, so stopServer never stops a server that failed to start;
     * tests that stop the server themselves clear it so stopServer skips a second stop.
     */
    private boolean running;

    @Before
    public void startServer() throws Exception {
        // The port comes from the same anchorwatch.server URL the app sends to, so the app's
        // requests reach this server.
        server.start(new URL(System.getProperty("anchorwatch.server")).getPort(),
                System.getProperty("mirror.keystore"), System.getProperty("mirror.storepass"));
        running = true;
        // Goes through handle, not HTTPS, so boat is registered before any test code runs.
        server.handle("op=register&id=boat&pwd=secret");
    }

    @After
    public void stopServer() {
        if (running) server.stop();
    }

    /**
     * Writes the credentials to Prefs only, not to the server: with boat this matches the device
     * from startServer, and once the server has dropped boat it gives the app a device the server
     * no longer knows.
     */
    private void register(String id, String pwd) {
        Prefs.put(R.string.pref_device_id, id);
        Prefs.put(R.string.pref_device_pwd, pwd);
    }

    /** MirrorActivity with its fields filled and OK pressed. */
    private MirrorActivity mirror(boolean receiver, String id, String pwd) {
        // setup() takes the activity to resumed so its views exist; false picks the sender button,
        // which these tests use to register, and true picks the receiver button, which logs in.
        MirrorActivity activity = Robolectric.buildActivity(MirrorActivity.class).setup().get();
        ((RadioButton) activity.findViewById(receiver ? R.id.rbReceiver : R.id.rbSender)).setChecked(true);
        ((EditText) activity.findViewById(R.id.deviceid)).setText(id);
        ((EditText) activity.findViewById(R.id.password)).setText(pwd);
        activity.findViewById(R.id.btOK).performClick();
        return activity;
    }

    private void waitForMessage(int text) throws InterruptedException {
        waitFor(() -> dialog() != null && dialog().isShowing() && app.getString(text).equals(message(dialog())));
    }

    @Test
    public void registerStoresTheDeviceAndShowsTakenIdsAndEmptyFields() throws Exception {
        MirrorActivity empty = mirror(false, "", "");
        assertEquals(app.getString(R.string.err_field_required), ((EditText) empty.findViewById(R.id.deviceid)).getError());
        assertEquals(app.getString(R.string.err_field_required), ((EditText) empty.findViewById(R.id.password)).getError());
        MirrorActivity registered = mirror(false, "yacht", "pw");
        waitFor(registered::isFinishing);
        assertEquals(2, server.devices.size()); // requests go out in turn: the empty form sent none
        assertEquals("yacht", Prefs.getString(R.string.pref_device_id, ""));
        assertEquals("pw", Prefs.getString(R.string.pref_device_pwd, ""));
        assertEquals("pw", server.devices.get("yacht").pwd);
        // A taken id gets EXIST, shown as err_deviceid_exists; putIfAbsent keeps the first entry,
        // so boat's password stays secret.
        mirror(false, "boat", "other");
        waitForMessage(R.string.err_deviceid_exists);
        assertEquals("secret", server.devices.get("boat").pwd);
    }

    @Test
    public void receiverLoginStoresTheDeviceAndTheServiceFollowsTheServer() throws Exception {
        Prefs.put(R.string.pref_mirroring, true);
        // Anchor down at 54.0, 10.0 with radius 50, boat at 54.002 and alert raised: the map
        // checks below read these values back.
        server.handle("op=setposandanchor&id=boat&pwd=secret&alert=true&lat=54.002&lon=10.0&state=true&alat=54.0&alon=10.0&rad=50");
        openMaps();
        shadowOf(maps).clickMenuItem(R.id.menMirror);
        // Kept so its result can be handed back to the map screen once the login has finished.
        ShadowActivity.IntentForResult request = shadowOf(maps).getNextStartedActivityForResult();
        // For login a wrong password gets PWD, shown as err_deviceid_pwd; an unknown id finds no
        // device and gets FAIL, shown as err_deviceid_notexists.
        mirror(true, "boat", "wrong");
        waitForMessage(R.string.err_deviceid_pwd);
        mirror(true, "ship", "secret");
        waitForMessage(R.string.err_deviceid_notexists);
        MirrorActivity login = mirror(true, "boat", "secret");
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("boat", Prefs.getString(R.string.pref_device_id, ""));
        assertEquals("secret", Prefs.getString(R.string.pref_device_pwd, ""));
        assertTrue(Prefs.getBoolean(R.string.pref_mirror_receiver, false));
        assertFalse(Prefs.getBoolean(R.string.pref_mirroring, true));

        // With RESULT_OK the map screen follows the server: the test expects no GPS listener, one
        // player started, and anchor and boat drawn from the values set above.
        shadowOf(maps).receiveResult(request.intent, Activity.RESULT_OK, null);
        deliver();
        assertTrue(gps().getLocationUpdateListeners().isEmpty());
        waitFor(() -> players.size() == 1);
        assertTrue(service.getAnchorStatus());
        assertEquals(54.0, maps.anchorMarker.getPosition().latitude, 1e-9);
        assertEquals(50, maps.anchorCircle.getRadius(), 0);
        assertEquals(54.002, maps.boatMarker.getPosition().latitude, 1e-9);

        server.handle("op=setpos&id=boat&pwd=secret&alert=true&lat=54.003&lon=10.0");
        idleFor(Duration.ofMinutes(1));
        waitFor(() -> maps.boatMarker.getPosition().latitude == 54.003);
        assertEquals(1, players.size());
        // With boat gone, getpos gets FAIL, which the test expects as the err_mirror toast after
        // the next poll.
        server.handle("op=unregister&id=boat&pwd=secret");
        idleFor(Duration.ofMinutes(1));
        waitFor(() -> app.getString(R.string.err_mirror).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void unregisterFromTheSettingsScreenForgetsTheDevice() throws Exception {
        register("boat", "secret");
        Prefs.put(R.string.pref_mirroring, true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.pfDeviceId.performClick();
        click(dialog(), BUTTON_POSITIVE);
        // The default ? tells an id stored as empty apart from one that is missing.
        waitFor(() -> Prefs.getString(R.string.pref_device_id, "?").isEmpty());
        assertNull(server.devices.get("boat"));
        assertEquals("", Prefs.getString(R.string.pref_device_pwd, "?"));
        assertFalse(Prefs.getBoolean(R.string.pref_mirroring, true));
        assertEquals("", fragment.pfDeviceId.getSummary());
        // boat is gone from the server now, so this unregister gets FAIL: err_unregister_failed is
        // shown and the stored id kept.
        register("boat", "secret");
        fragment.pfDeviceId.performClick();
        click(dialog(), BUTTON_POSITIVE);
        waitFor(() -> app.getString(R.string.err_unregister_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("boat", Prefs.getString(R.string.pref_device_id, ""));
    }

    @Test
    public void senderMirrorsPositionAndAnchorOnceSwitchedOn() throws Exception {
        register("boat", "secret");
        Prefs.put(R.string.pref_mirror_send_interval, 2);
        MirrorServer.Device boat = server.devices.get("boat");
        // 99 marks the radius: the first send after switching on carries the anchor state and sets
        // it to 0, while the later position send leaves it at 99.
        boat.radius = 99;
        openMaps();
        fix(54.0, 10.0);
        Prefs.put(R.string.pref_mirroring, true);
        closeSettings();
        deliver();
        waitFor(() -> boat.lat == 54.0);
        assertEquals(0, boat.radius);
        boat.radius = 99;
        fix(54.001, 10.0);
        idleFor(Duration.ofMinutes(2));
        waitFor(() -> boat.lat == 54.001);
        assertEquals(99, boat.radius);
        send(drop(54.0, 10.0, 40));
        waitFor(() -> boat.anchorDown && boat.radius == 40);
        assertEquals(54.0, boat.anchorLat, 0);
        send(new android.content.Intent(LocationService.ACTION_RAIS_ANCHOR));
        waitFor(() -> !boat.anchorDown);
        service.onDestroy();
        // Since requests go out in turn, a register finishing two minutes later means any position
        // send would already have landed; lat still 0 shows none did after onDestroy.
        boat.lat = 0;
        idleFor(Duration.ofMinutes(2));
        waitFor(mirror(false, "yacht", "pw")::isFinishing); // requests go out in turn
        assertEquals(0, boat.lat, 0);
    }

    @Test
    public void unreachableServerShowsTheErrorThenTellsTheScreen() throws Exception {
        // Cleared so stopServer skips it; with nothing listening the test expects the
        // err_title_connect dialog, whose neutral button opens the register dialog again as a new
        // dialog.
        server.stop();
        running = false;
        mirror(false, "yacht", "pw");
        waitFor(() -> dialog() != null);
        Dialog error = dialog();
        assertEquals(app.getString(R.string.err_title_connect), shadowOf((android.app.AlertDialog) error).getTitle());
        click(error, BUTTON_NEUTRAL);
        assertTrue(dialog() != error && dialog().isShowing());
        assertEquals(app.getString(R.string.men_register), shadowOf((android.app.AlertDialog) dialog()).getTitle());
    }

    @Test
    public void serverThatNeverAnswersEndsInAnError() throws Exception {
        server.stop();
        running = false;
        // Connections wait in its backlog and get no answer.
        try (ServerSocket silent = new ServerSocket(new URL(System.getProperty("anchorwatch.server")).getPort())) {
            // The socket accepts nothing, so the request can end only by running out of time; the
            // dialog is awaited while the socket is still open.
            mirror(false, "yacht", "pw");
            waitFor(() -> dialog() != null);
        }
        assertEquals(app.getString(R.string.men_register), shadowOf((android.app.AlertDialog) dialog()).getTitle());
    }
}
