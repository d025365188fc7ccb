package de.lantefen.anchorwatch;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class MapsActivityTest extends AppTest {

    private static void track(long when, double lat, double lon) {
        TableTrack row = new TableTrack();
        row.when = when;
        row.lat = lat;
        row.lon = lon;
        row.insert();
    }

    private static void assertAt(double lat, double lon, LatLng pos) {
        assertEquals(lat, pos.latitude, 1e-9);
        assertEquals(lon, pos.longitude, 1e-9);
    }

    /** Metres and bearing from (lat, lon) to pos. */
    private static float[] away(double lat, double lon, LatLng pos) {
        float[] result = new float[2];
        Location.distanceBetween(lat, lon, pos.latitude, pos.longitude, result);
        return result;
    }

    @Test
    public void showsBoatAnchorCircleAndTrackAndFollowsTheService() {
        track(2, 54.0001, 10.0);
        track(1, 54.0, 10.0);
        startService();
        fix(54.0002, 10.0);
        send(drop(54.0, 10.0, 40));
        openMaps();
        assertAt(54.0002, 10.0, maps.boatMarker.getPosition());
        assertAt(54.0, 10.0, maps.anchorMarker.getPosition());
        assertAt(54.0, 10.0, maps.anchorCircle.getCenter());
        assertEquals(40, maps.anchorCircle.getRadius(), 0);
        List<LatLng> points = maps.trackLine.getPoints();
        assertEquals(3, points.size());
        assertAt(54.0, 10.0, points.get(0));
        assertAt(54.0002, 10.0, points.get(2));

        fix(54.0003, 10.0);
        assertAt(54.0003, 10.0, maps.boatMarker.getPosition());
        assertEquals(4, maps.trackLine.getPoints().size());
        gps().getLocationUpdateListeners().get(0).onStatusChanged("gps", 2, null);
        idle();
        TextView status = maps.findViewById(R.id.tvStatus);
        assertEquals(app.getString(R.string.txt_status, 2, app.getString(R.string.txt_not_armed)), status.getText().toString());
        gps().getLocationUpdateListeners().get(0).onProviderDisabled("gps");
        idle();
        assertEquals(app.getString(R.string.txt_gps_disabled), ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(LocationService.MSG_ANCHORSTATE).putExtra(LocationService.PARM_STATUS, false));
        idle();
        assertNull(maps.anchorMarker);
    }

    /** Drop anchor from the menu, with bearing 90, distance 100 and radius 30 set on its screen. */
    private void dropFromMenu(int button) {
        shadowOf(maps).clickMenuItem(R.id.menDropAnchor);
        ShadowActivity.IntentForResult request = shadowOf(maps).getNextStartedActivityForResult();
        DropAnchorActivity screen = Robolectric.buildActivity(DropAnchorActivity.class, request.intent).setup().get();
        ((SeekBar) screen.findViewById(R.id.sbBearing)).setProgress(90);
        ((SeekBar) screen.findViewById(R.id.sbDistance)).setProgress(100);
        ((SeekBar) screen.findViewById(R.id.sbRadius)).setProgress(30);
        screen.findViewById(button).performClick();
        shadowOf(maps).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        deliver();
    }

    @Test
    public void dropAnchorByBearingAndDistanceOrAtTheBoat() {
        openMaps();
        fix(54.0, 10.0);
        dropFromMenu(R.id.btBearDistPos);
        assertTrue(service.getAnchorStatus());
        float[] east = away(54.0, 10.0, service.getAnchorPos());
        assertEquals(100, east[0], 0.5);
        assertEquals(90, east[1], 0.5);
        assertEquals(30, service.getAnchorRadius());
        assertEquals(30, maps.anchorCircle.getRadius(), 0);
        dropFromMenu(R.id.btCurrentPos);
        assertAt(54.0, 10.0, service.getAnchorPos());
        assertAt(54.0, 10.0, maps.anchorMarker.getPosition());
    }

    @Test
    public void setAnchorDialogDropsOnGoodInputAndStaysOpenOnBad() {
        Prefs.put(R.string.pref_chain_length, 30);
        openMaps();
        fix(54.0, 10.0);
        shadowOf(maps).clickMenuItem(R.id.menSetAnchor);
        idle();
        Dialog dialog = dialog();
        EditText bearing = dialog.findViewById(R.id.edBearing);
        EditText distance = dialog.findViewById(R.id.edDistance);
        for (String[] bad : new String[][]{{"360", "50"}, {"0", "201"}, {"", "50"}}) {
            bearing.setText(bad[0]);
            distance.setText(bad[1]);
            click(dialog, BUTTON_POSITIVE);
            assertEquals(app.getString(R.string.err_set_anchor), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        deliver();
        assertFalse(service.getAnchorStatus());
        bearing.setText("0");
        distance.setText("50");
        click(dialog, BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        deliver();
        assertTrue(service.getAnchorStatus());
        assertEquals(30, service.getAnchorRadius());
        float[] north = away(54.0, 10.0, service.getAnchorPos());
        assertEquals(50, north[0], 0.5);
        assertEquals(0, north[1], 0.5);
    }

    @Test
    public void armRaiseAndExitReachTheService() {
        openMaps();
        fix(54.0, 10.0);
        send(drop(54.0, 10.0, 40));
        shadowOf(maps).clickMenuItem(R.id.menActivateAlert);
        deliver();
        assertTrue(service.getAlertStatus());
        shadowOf(maps).clickMenuItem(R.id.menRaiseAnchor);
        deliver();
        assertFalse(service.getAnchorStatus());
        assertFalse(Prefs.getBoolean(R.string.pref_anchor_state, true));
        shadowOf(maps).clickMenuItem(R.id.menExit);
        assertTrue(maps.isFinishing());
        deliver();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
