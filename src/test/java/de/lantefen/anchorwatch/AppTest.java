package de.lantefen.anchorwatch;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app as it runs under Robolectric, and the steps that the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    /** Every MediaPlayer that the app creates: the siren. */
    final List<MediaPlayer> players = new ArrayList<>();
    LocationService service;
    ActivityController<MapsActivity> mapsController;
    MapsActivity maps;
    private long fixTime;

    @Before
    public void freshApp() throws Exception {
        // Statics outlive a test in Robolectric's sandbox, the app and its database do not.
        Field db = DBHelper.class.getDeclaredField("sInstance");
        db.setAccessible(true);
        db.set(null, null);
        LocationService.handler = null;
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // The siren, an hour long: Robolectric's player never gets out of a short looping sound
        // while its clock is moved on by minutes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.siren2),
                new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** LocationService, created by the system for whoever binds it. */
    void createService() {
        service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(null));
    }

    /** The service started alone, as by the map screen. */
    void startService() {
        createService();
        send(new Intent(LocationService.ACTION_START_FOREGROUND_SERVICE));
    }

    /** The map screen as StartActivity opens it: it starts and binds the service. */
    void openMaps() {
        if (service == null) createService();
        mapsController = Robolectric.buildActivity(MapsActivity.class).setup();
        maps = mapsController.get();
        deliver();
    }

    void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /** Hands the intents that the app started the service with on to it; binding intents have no action. */
    void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getAction() != null) send(intent);
    }

    static Intent drop(double lat, double lon, int radius) {
        return new Intent(LocationService.ACTION_DROP_ANCHOR).putExtra(LocationService.PARM_LAT, lat)
                .putExtra(LocationService.PARM_LONG, lon).putExtra(LocationService.PARM_ANCHORRADIUS, radius);
    }

    /** The settings screen, opened from the map screen's menu, closes. */
    void closeSettings() {
        shadowOf(maps).clickMenuItem(R.id.menSettings);
        shadowOf(maps).receiveResult(shadowOf(maps).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    }

    ShadowLocationManager gps() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /** A GPS fix, a minute after the one before. */
    void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setElapsedRealtimeNanos(fixTime += 60_000_000_000L);
        gps().simulateLocation(location);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Waits up to 15 s, longer than WebService's read timeout, for what a request to the server brings back to the main thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        TextView view = dialog.findViewById(android.R.id.message);
        return view == null ? null : view.getText().toString();
    }

    static void click(Dialog dialog, int button) {
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(button).performClick();
        else ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    String started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
