package de.lantefen.anchorwatch;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.telephony.SmsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;

public class LocationServiceTest extends AppTest {

    private void battery(int level) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
        idle();
    }

    @Test
    public void leavingTheCircleSoundsTheAlarmUntilTheMapScreenStopsIt() {
        openMaps();
        fix(54.0, 10.0);
        send(drop(54.0, 10.0, 50));
        shadowOf(maps).clickMenuItem(R.id.menActivateAlert);
        deliver();
        fix(54.0003, 10.0);
        assertTrue(players.isEmpty());
        fix(54.001, 10.0);
        MediaPlayer siren = players.get(0);
        assertTrue(siren.isPlaying());
        assertTrue(siren.isLooping());
        assertEquals(MapsActivity.class.getName(), started());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alert = shadowOf(notifications).getNotification(LocationService.NOTIFICATION_ID_ALERT);
        mapsController.newIntent(shadowOf(alert.contentIntent).getSavedIntent());
        click(dialog(), BUTTON_POSITIVE);
        deliver();
        assertFalse(siren.isPlaying());
    }

    @Test
    public void alarmWaitsForItsArmingAndDelay() {
        startService();
        fix(54.0, 10.0);
        send(drop(54.0, 10.0, 50));
        fix(54.001, 10.0);
        assertTrue(players.isEmpty());
        Prefs.put(R.string.pref_alert_delay, 10);
        send(new Intent(LocationService.ACTION_ACTIVATE_ALERT));
        fix(54.0011, 10.0);
        idleFor(Duration.ofSeconds(5));
        fix(54.0002, 10.0);
        idleFor(Duration.ofSeconds(20));
        fix(54.001, 10.0);
        send(new Intent(LocationService.ACTION_STOP_ALERT));
        idleFor(Duration.ofSeconds(20));
        send(new Intent(LocationService.ACTION_ACTIVATE_ALERT));
        fix(54.0011, 10.0);
        send(new Intent(LocationService.ACTION_RAIS_ANCHOR));
        idleFor(Duration.ofSeconds(20));
        assertTrue(players.isEmpty());
        send(drop(54.0, 10.0, 50));
        fix(54.001, 10.0);
        idleFor(Duration.ofSeconds(9));
        assertTrue(players.isEmpty());
        idleFor(Duration.ofSeconds(1));
        assertTrue(players.get(0).isPlaying());
        assertEquals(MapsActivity.class.getName(), started());
    }

    @Test
    public void smsAlertGoesToItsReceiverButNotFromAMirrorReceiver() {
        Prefs.put(R.string.pref_sms_alert, true);
        Prefs.put(R.string.pref_sms_receiver, "+491701234567");
        startService();
        fix(54.0, 10.0);
        send(drop(54.0, 10.0, 50));
        send(new Intent(LocationService.ACTION_ACTIVATE_ALERT));
        fix(54.001, 10.0);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertEquals("+491701234567", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(app.getString(R.string.txt_sms_alert), sms.getLastSentTextMessageParams().getText());
        sms.clearLastSentTextMessageParams();
        send(new Intent(LocationService.ACTION_STOP_ALERT));
        Prefs.put(R.string.pref_mirror_receiver, true);
        send(new Intent(LocationService.ACTION_ACTIVATE_ALERT));
        fix(54.0011, 10.0);
        assertTrue(players.get(1).isPlaying());
        assertNull(sms.getLastSentTextMessageParams());
    }

    @Test
    public void lowBatteryWithTheAnchorDownSoundsUntilStoppedAndRearms() {
        openMaps();
        fix(54.0, 10.0);
        battery(5);
        send(drop(54.0, 10.0, 50));
        battery(5);
        assertNull(started());
        shadowOf(maps).clickMenuItem(R.id.menBatteryAlert);
        deliver();
        battery(5);
        Intent low = shadowOf(app).getNextStartedActivity();
        assertEquals(LocationService.MSG_BATTERYLOW, low.getAction());
        assertTrue(players.get(0).isPlaying());
        mapsController.newIntent(low);
        click(dialog(), BUTTON_POSITIVE);
        deliver();
        assertFalse(players.get(0).isPlaying());
        battery(5);
        assertNull(started());
        battery(10);
        battery(9);
        assertEquals(MapsActivity.class.getName(), started());
    }

    @Test
    public void updateIntervalReachesTheGpsWhenItChanged() {
        openMaps();
        assertEquals(5000, gps().getLocationRequests("gps").get(0).getIntervalMillis());
        Prefs.put(R.string.pref_update_interval, 10);
        closeSettings();
        deliver();
        assertEquals(10000, gps().getLocationRequests("gps").get(0).getIntervalMillis());
        closeSettings();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void restartByTheSystemBringsTheAnchorBack() {
        startService();
        send(drop(54.123456, 10.654321, 60));
        LocationService restarted = Robolectric.buildService(LocationService.class).create().get();
        restarted.onStartCommand(null, 0, 2);
        assertTrue(restarted.getAnchorStatus());
        assertEquals(60, restarted.getAnchorRadius());
        assertEquals(54.123456, restarted.getAnchorPos().latitude, 1e-5);
        assertEquals(10.654321, restarted.getAnchorPos().longitude, 1e-5);
    }

    @Test
    public void removedTaskStartsDummyActivityWhichClosesAtOnce() {
        startService();
        service.onTaskRemoved(null);
        Intent dummy = shadowOf(app).getNextStartedActivity();
        assertEquals(DummyActivity.class.getName(), dummy.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(DummyActivity.class, dummy).setup().get().isFinishing());
    }
}
