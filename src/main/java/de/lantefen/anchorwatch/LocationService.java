/*
 * Runs as a foreground Android service that compares GPS fixes against a dropped anchor circle
 * and, when the position drifts outside the radius, sounds a looping siren, opens the map screen,
 * posts an alert notification and can send an SMS. Commands arrive as intent actions in
 * onStartCommand. Fixes arrive in the inner listener, which broadcasts them, records track rows
 * and checks the distance. A static DelayHandler runs three message loops: a delayed alert,
 * periodic upload of position and anchor to a web service, and polling that service in receiver
 * mode, whose answers are fed back through the same listener. Anchor data is kept in Prefs so a
 * sticky restart with a null intent can restore it.
 */
package de.lantefen.anchorwatch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.Random;

public class LocationService extends Service implements WebService.OnTaskDoneListener
{
	/**
	 * Fallback for the PARM_INTERVAL extra in ACTION_SET_UPDATE_INTERVAL.
	 */
	public static final int LOCATION_INTERVAL = 5000;
	/**
	 * Minimum movement in meters between GPS updates, passed to every requestLocationUpdates call.
	 */
	private static final float LOCATION_DISTANCE = 3;
	/**
	 * What codes for DelayHandler: MSG_DELAY is a pending delayed anchor alert, MSG_MIRROR the
	 * self-rescheduling upload and MSG_POLL the self-rescheduling download in receiver mode.
	 */
	private static final int MSG_DELAY = 1;
	private static final int MSG_MIRROR = 2;
	private static final int MSG_POLL = 3;
	/**
	 * Broadcast actions sent to the UI; the PARM_ keys below name their extras and the extras of
	 * incoming commands.
	 */
	public static final String MSG_LOCCHANGED = "de.lantefen.anchorwatch.locchanged";
	public static final String MSG_GPSDISABLED = "de.lantefen.anchorwatch.gpsdisabled";
	public static final String MSG_STATUSCHANGED = "de.lantefen.anchorwatch.statuschanged";
	public static final String MSG_ANCHORSTATE = "de.lantefen.anchorwatch.anchorstate";
	public static final String MSG_BATTERYLOW = "de.lantefen.anchorwatch.batterylow";
	public static final String MSG_MIRROR_ERROR = "de.lantefen.anchorwatch.mirrorerror";
	public static final String MSG_SERVICEBOUND = "de.lantefen.anchorwatch.servicebound";
	public static final String PARM_STATUS = "parm_status";
	public static final String PARM_LAT = "parm_lat";
	public static final String PARM_LONG = "parm_long";
	public static final String PARM_ANCHORRADIUS = "parm_radius";
	public static final String PARM_ALERT = "parm_alert";
	public static final String PARM_BATLEVEL = "parm_batlevel";
	public static final String PARM_BATTERYALERT = "parm_battery_alert";
	public static final String PARM_INTERVAL = "parm_interval";
	/**
	 * Actions accepted by onStartCommand.
	 */
	public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
	public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
	public static final String ACTION_DROP_ANCHOR = "ACTION_DROP_ANCHOR";
	public static final String ACTION_RAIS_ANCHOR = "ACTION_RAISE_ANCHOR";
	public static final String ACTION_ACTIVATE_ALERT = "ACTION_ACTIVATE_ALERT";
	public static final String ACTION_STOP_ALERT = "ACTION_STOP_ALERT";
	public static final String ACTION_TOGGLE_BATTERYALERT = "ACTION_TOGGLE_BATTERYALERT";
	public static final String ACTION_SET_UPDATE_INTERVAL = "ACTION_SET_UPDATE_INTERVAL";
	public static final String ACTION_TOGGLE_MIRRORING = "ACTION_TOGGLE_MIRRORING";
	public static final String ACTION_TOGGLE_RECEIVER = "ACTION_TOGGLE_RECEIVER";
	public static final String NOTIFICATION_CHANNEL = "de.lantefen.anchorwatch.notification_running";
	public static final String NOTIFICATION_CHANNEL_ALERT = "de.lantefen.anchorwatch.notification_alert";
	/**
	 * Running status and alert use separate ids, so posting the alert does not replace the
	 * foreground notification.
	 */
	public static final int NOTIFICATION_ID = 1;
	public static final int NOTIFICATION_ID_ALERT = 2;
	public static final int REQ_ALERT = 1;
	private static final String TAG = "LOCATION_SERVICE";
	/**
	 * Radius in meters, compared with the metric result of Location.distanceBetween.
	 */
	private int rad_anchor;
	private MediaPlayer mp;
	private int batLevel;
	private double lat_anchor;
	private double lon_anchor;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder, notificationBuilderAlert;
	private Notification notificationAlert;
	/**
	 * The listener constructor creates mLastLocation, so that field is non-null once the service
	 * object exists, even before any fix.
	 */
	LocationListener[] mLocationListeners = new LocationListener[]{new LocationListener("gps")};
	private LocationManager mLocationManager = null;
	private boolean anchor_down = false;
	private boolean anchorInformationSent = false;
	private Location mLastLocation;
	/**
	 * One-element array because Location.distanceBetween writes the distance into results[0].
	 */
	private float[] anchor_distance = new float[]{0};
	private boolean alert_enabled = false;
	/**
	 * Cleared when the user dismisses the battery alert, set again once the level is back at 10 or
	 * more; isBatAlertActive is the user's on/off switch for the battery alert.
	 */
	private boolean batAlert_enabled = true;
	/**
	 * Keeps playAlert from restarting the siren; only ACTION_STOP_ALERT clears it.
	 */
	private boolean alert_running = false;
	private boolean isBatAlertActive = false;
	/**
	 * True while a MSG_DELAY message is queued for a delayed alert.
	 */
	private boolean preparingAlert = false;
	/**
	 * Makes a remote alert sound once; reset only in toggleReceiverMode.
	 */
	private boolean remoteAlertRunning = false;
	/**
	 * Last recorded track point, so repeated identical fixes add no rows.
	 */
	private double last_lat = 0.0, last_lon = 0.0;
	private final IBinder mBinder = new LocationServiceBinder();
	private int gpsStatus = 0;

	/**
	 * Static so it outlives a service instance; setupService points it at the current one, so
	 * queued messages reach the new instance.
	 */
	static DelayHandler handler;

	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Fetched here because later commands and toggleReceiverMode call into mLocationManager.
		initializeLocationManager();
	}

	private void setupService()
	{
		if (handler==null) handler = new DelayHandler(this);
        else handler.setTarget(this);
		// The first mirror upload comes one interval after start; e.g. pref 2 gives 2*60*1000 =
		// 120000 ms. anchorInformationSent is reset so that upload includes the anchor.
		if (Prefs.getBoolean(R.string.pref_mirroring,false))
		{
			anchorInformationSent = false;
			Message msg = handler.obtainMessage(MSG_MIRROR);
			int delay = Prefs.getInt(R.string.pref_mirror_send_interval,1) * 60 * 1000;
			handler.sendMessageDelayed(msg, delay);
		}
		// Starts either GPS updates or the polling loop.
		toggleReceiverMode(Prefs.getBoolean(R.string.pref_mirror_receiver,false));
		// Battery-changed is a sticky broadcast, so the receiver gets the current level right
		// away.
		registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Every listener is unregistered; failures are ignored so the rest of teardown still runs.
		if (mLocationManager != null)
		{
			for (int i = 0; i < mLocationListeners.length; i++)
			{
				try
				{
					mLocationManager.removeUpdates(mLocationListeners[i]);
				} catch (Exception ignored)
				{
				}
			}
		}
		if (mp != null)
		{
			if (mp.isPlaying()) mp.stop();
			mp.release();
		}
		unregisterReceiver(mBatInfoReceiver);
		// The next start queues the mirror and poll loops again.
		if (handler != null) handler.removeCallbacksAndMessages(null);
	}

	/**
	 * When the app's task is removed, DummyActivity is started in a new task.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		// Start an activity when the task is removed
		Intent restartServiceIntent = new Intent(this, DummyActivity.class);
		restartServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(restartServiceIntent);
		super.onDestroy();
	}

	private void initializeLocationManager()
	{
		if (mLocationManager == null)
		{
			mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent means the system restarted the sticky service.
		if (intent != null)
		{
			switch (intent.getAction())
			{
				// Only this action returns START_STICKY directly; the others fall through to the
				// superclass return value.
				case LocationService.ACTION_START_FOREGROUND_SERVICE:
					setupService();
					putLocationServiceToForeground();
					return START_STICKY;
				case LocationService.ACTION_STOP_FOREGROUND_SERVICE:
					stopForegroundService();
					break;
				case LocationService.ACTION_DROP_ANCHOR:
					// Missing extras give an anchor at 0,0 with radius 0.
					lat_anchor = intent.getDoubleExtra(LocationService.PARM_LAT, 0d);
					lon_anchor = intent.getDoubleExtra(LocationService.PARM_LONG, 0d);
					rad_anchor = intent.getIntExtra(LocationService.PARM_ANCHORRADIUS, 0);
					anchor_down = true;
					// Stored as floats, so a restore after restart reads back float precision.
					Prefs.put(R.string.pref_anchor_lat,(float) lat_anchor);
					Prefs.put(R.string.pref_anchor_lon,(float) lon_anchor);
					Prefs.put(R.string.pref_anchor_rad,rad_anchor);
					Prefs.put(R.string.pref_anchor_state,anchor_down);
					// With mirroring on, the anchor is pushed at once, and the next MSG_MIRROR
					// sends only the position.
					if (Prefs.getBoolean(R.string.pref_mirroring,false))
					{
						WebService webService = new WebService(this, this);
						webService.setAnchor(true, lat_anchor, lon_anchor, rad_anchor);
						anchorInformationSent = true;
					}
					break;
				// Restores the plain status text and drops any queued delayed alert. handler must
				// already exist, which setupService ensures.
				case LocationService.ACTION_RAIS_ANCHOR:
					if (notificationBuilder!=null)
					{
						notificationBuilder.setContentText(getString(R.string.note_running));
						notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
					}
					anchor_down = false;
					handler.removeMessages(MSG_DELAY);
					preparingAlert = false;
					Prefs.put(R.string.pref_anchor_state,anchor_down);
					if (Prefs.getBoolean(R.string.pref_mirroring,false))
					{
						WebService webService = new WebService(this, this);
						webService.setAnchor(false, lat_anchor, lon_anchor, rad_anchor);
						anchorInformationSent = true;
					}
					break;
				case LocationService.ACTION_STOP_ALERT:
					if ((mp != null) && mp.isPlaying()) mp.stop();
					// The battery extra picks which alert is dismissed. Either way the siren
					// stops, and clearing alert_running lets playAlert sound again. Dismissing the
					// anchor alert also drops a delayed alert that is still pending.
					if (intent.hasExtra(PARM_BATTERYALERT))
					{
						// The battery alert stays muted until mBatInfoReceiver sees the level at
						// 10 or more.
						batAlert_enabled = false;
					}
					else
					{
						alert_enabled = false;
						handler.removeMessages(MSG_DELAY);
						preparingAlert = false;
					}
					alert_running = false;
					break;
				case LocationService.ACTION_TOGGLE_BATTERYALERT:
					// Without the extra the current setting is kept.
					if (intent.hasExtra(PARM_BATTERYALERT))
					{
						isBatAlertActive = intent.getBooleanExtra(PARM_BATTERYALERT, false);
					}
					break;
				// alert_enabled gates alerts in onLocationChanged; dropping the anchor alone does
				// not set it.
				case LocationService.ACTION_ACTIVATE_ALERT:
					alert_enabled = true;
					if (notificationBuilder!=null)
					{
						notificationBuilder.setContentText(getString(R.string.note_running_sharp));
						notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
					}
					break;
				case LocationService.ACTION_SET_UPDATE_INTERVAL:
					// The extra is taken as seconds; e.g. 10 becomes 10000 ms.
					int interval = intent.getIntExtra(PARM_INTERVAL, LOCATION_INTERVAL);
					try
					{
						mLocationManager.removeUpdates(mLocationListeners[0]);
						// A SecurityException from missing location permission is swallowed and
						// leaves updates stopped.
						mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval*1000, LOCATION_DISTANCE, mLocationListeners[0]);
					} catch (java.lang.SecurityException ignored)
					{
					}
					break;
				case LocationService.ACTION_TOGGLE_MIRRORING:
					// Enabling sends MSG_MIRROR at once, and handleMessage reschedules it;
					// disabling removes the queued one. The reset makes the next upload include
					// the anchor.
					boolean state = intent.getBooleanExtra(PARM_STATUS, false);
					anchorInformationSent = false;
					if (state)
					{
						Message msg = handler.obtainMessage(MSG_MIRROR);
						handler.sendMessage(msg);
					}
					else handler.removeMessages(MSG_MIRROR);
					break;
				case LocationService.ACTION_TOGGLE_RECEIVER:
					boolean rState = intent.getBooleanExtra(PARM_STATUS,false);
					toggleReceiverMode(rState);
					break;
			}
			return super.onStartCommand(intent, flags, startId);
		}
		else	// restart the service if it went down.. set the anchor data back to last set state
		{
			// The radius falls back to 50 if nothing was saved.
			lat_anchor = Prefs.getFloat(R.string.pref_anchor_lat,0f);
			lon_anchor = Prefs.getFloat(R.string.pref_anchor_lon,0f);
			rad_anchor = Prefs.getInt(R.string.pref_anchor_rad,50);
			anchor_down = Prefs.getBoolean(R.string.pref_anchor_state,false);
			// Notifications are built only in putLocationServiceToForeground, so after this path
			// notificationBuilder and notificationAlert stay null until that action arrives; the
			// null checks elsewhere cover this.
			setupService();
			return START_STICKY;
		}
	}

	private void toggleReceiverMode(boolean receiverMode)
	{
		// Lets a remote alert sound again after switching modes.
		remoteAlertRunning = false;
		if (receiverMode)
		{
			// In receiver mode own GPS updates stop; positions come from pollServer via
			// onWebResponse. The first poll goes out immediately.
			mLocationManager.removeUpdates(mLocationListeners[0]);
			Message msg = handler.obtainMessage(MSG_POLL);
			handler.sendMessage(msg);
		}
		else
		{
			// Polling stops and GPS restarts with pref_update_interval seconds; the default 5
			// gives 5000 ms.
			handler.removeMessages(MSG_POLL);
			try
			{
				int interval = Prefs.getInt(R.string.pref_update_interval,5);
				mLocationManager.removeUpdates(mLocationListeners[0]);
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval*1000, LOCATION_DISTANCE, mLocationListeners[0]);
			}
			catch (java.lang.SecurityException ignored) {}
		}
	}

	private void putLocationServiceToForeground()
	{
		// Tapping the status notification opens MapsActivity.
		Intent notificationIntent = new Intent(this, MapsActivity.class);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// On O and later the channel sets importance; older versions get the priority on the
		// builder instead.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,getString(R.string.channel_name_running),NotificationManager.IMPORTANCE_MIN);
			channel.setName(getString(R.string.channel_name_running));
			channel.setDescription(getString(R.string.channel_description_running));
			channel.enableLights(true);
			channel.setLightColor(getColor(android.R.color.holo_red_light));
			notificationManager.createNotificationChannel(channel);
		}
		notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL);
		notificationBuilder
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.anchor_status)
				.setContentIntent(pendingIntent)
				.setTicker("Anchor Watch")
				.setContentTitle("Status")
				.setContentText(getString(R.string.note_running))
				.setContentInfo("Info");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		Notification notification = notificationBuilder.build();

		notificationManager.notify(NOTIFICATION_ID, notification);
		// The same id as the notify call, so startForeground takes over the status notification
		// just shown.
		startForeground(LocationService.NOTIFICATION_ID, notification);

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ALERT,getString(R.string.channel_name_alert),NotificationManager.IMPORTANCE_HIGH);
			channel.setName(getString(R.string.channel_name_alert));
			channel.setDescription(getString(R.string.channel_description_alert));
			notificationManager.createNotificationChannel(channel);
		}
		// The random action makes this intent compare unequal to earlier ones, so
		// PendingIntent.getActivity builds a new PendingIntent instead of matching an old one.
		// PARM_ALERT tells MapsActivity it was opened from the alert.
		Intent i = new Intent();
		i.setClass(this, MapsActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra(PARM_ALERT,true);
		i.setAction(new Random().nextInt(500000)+"_action");
		PendingIntent alertIntent = PendingIntent.getActivity(this,REQ_ALERT, i,PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilderAlert = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ALERT);
		notificationBuilderAlert
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(alertIntent)
				.setSmallIcon(R.drawable.anchor_status)
				.setTicker("Anchor Watch")
				.setContentTitle("Status")
				.setContentText(getString(R.string.note_alert))
				.setColor(Color.RED)
				.setColorized(true)
				.setContentInfo("Alarms");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) notificationBuilderAlert.setPriority(NotificationCompat.PRIORITY_HIGH);
		// Built once here and reused by every sendAlertNotification call.
		notificationAlert = notificationBuilderAlert.build();
	}

	private class LocationListener implements android.location.LocationListener
	{
		/**
		 * Sets mLastLocation to an empty Location for the provider, so currentPos returns 0,0
		 * until the first fix.
		 */
		public LocationListener(String provider)
		{
			mLastLocation = new Location(provider);
		}

		@Override
		public void onLocationChanged(Location location)
		{
			// Copied into the shared mLastLocation; in receiver mode location is mLastLocation
			// itself.
			mLastLocation.set(location);
			Intent i = new Intent(MSG_LOCCHANGED);
			i.putExtra(PARM_LAT, location.getLatitude());
			i.putExtra(PARM_LONG, location.getLongitude());
			sendBroadcast(i);

			// A TableTrack row is written only when the position differs from the last recorded
			// one; when is Unix seconds.
			if ((last_lat != location.getLatitude()) || (last_lon != location.getLongitude()))
			{
			    TableTrack track = new TableTrack();
			    track.when = System.currentTimeMillis() / 1000L;
			    track.lat = location.getLatitude();
			    track.lon = location.getLongitude();
			    track.insert();
                last_lat = track.lat;
			    last_lon = track.lon;
            }

			if (anchor_down)
			{
				// Distance in meters from the fix to the anchor lands in anchor_distance[0].
				Location.distanceBetween(location.getLatitude(), location.getLongitude(), lat_anchor, lon_anchor, anchor_distance);
				// Example: radius 50 and distance 62.3 count as outside.
				if (anchor_distance[0] > rad_anchor)
				{
					if (alert_enabled)
					{
						// With a delay of e.g. 30 s, a MSG_DELAY is queued for 30000 ms and
						// preparingAlert is set; each further fix outside while it is set queues
						// another one.
						if((Prefs.getInt(R.string.pref_alert_delay,0)!=0)||(preparingAlert))
						{
							preparingAlert = true;
                            Message msg = handler.obtainMessage(MSG_DELAY);
                            int delay = Prefs.getInt(R.string.pref_alert_delay,0) * 1000;
                            handler.sendMessageDelayed(msg, delay);
                        }
                        else
						{
							// No delay configured: siren and alert notification fire on this fix.
							playAlert();
                            sendAlertNotification();
                        }
					}
				}
                else if (preparingAlert)
                {
                    // Back inside the circle, so all queued delayed alerts are dropped.
                    handler.removeMessages(MSG_DELAY);
                    preparingAlert = false;
                }
			}
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			// Lets the UI tell the user that GPS is off.
			Intent i = new Intent(MSG_GPSDISABLED);
			sendBroadcast(i);
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		    // Kept for getGpsStatus and forwarded to the UI.
		    gpsStatus = status;
			Intent i = new Intent(MSG_STATUSCHANGED);
			i.putExtra(PARM_STATUS, status);
			sendBroadcast(i);
		}
	}

	private void stopForegroundService()
	{
		// Also removes the status notification.
		stopForeground(true);
		stopSelf();
	}

	private void sendAlertNotification()
	{
		// NEW_TASK is required to start an activity from the service context. The alert
		// notification is posted only if foreground setup built it.
		Intent i = new Intent(App.getContext(), MapsActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		if (notificationAlert!=null) notificationManager.notify(NOTIFICATION_ID_ALERT, notificationAlert);
	}

	private void sendBatteryLowNotification()
	{
		Intent i = new Intent(App.getContext(), MapsActivity.class);
		// The action tells MapsActivity it was opened for low battery; the siren sounds as well.
		i.setAction(MSG_BATTERYLOW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
        playAlert();
	}

    private void playAlert()
    {
        // The siren starts once until ACTION_STOP_ALERT clears alert_running; any earlier player
        // is released before a new one is made.
        if (alert_running) return;
        alert_running = true;
        if (mp != null) mp.release();
        mp = MediaPlayer.create(getApplicationContext(), R.raw.siren2);
        mp.setVolume(100,100);
        mp.setLooping(true);
        mp.start();
        // SMS goes out only on the boat-side device, not on a receiver mirroring another one.
        if (Prefs.getBoolean(R.string.pref_sms_alert,false) && (!Prefs.getBoolean(R.string.pref_mirror_receiver,false)))
        {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(Prefs.getString(R.string.pref_sms_receiver, ""), null, getString(R.string.txt_sms_alert), null, null);
        }
        // Reports the alert state, now true, and last position to the web service.
        if (Prefs.getBoolean(R.string.pref_mirroring,false))
        {
            WebService webService = new WebService(this, this);
            webService.setPos(alert_running, mLastLocation.getLatitude(), mLastLocation.getLongitude());
        }
    }

	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Below 10 it alerts only with the anchor down, the battery alert switched on and not
			// dismissed; e.g. 9 alerts, and 10 re-arms a dismissed alert. Repeated battery
			// broadcasts below 10 reopen MapsActivity, while playAlert's guard keeps one siren.
			batLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			if (batLevel < 10)
			{
				if (anchor_down && batAlert_enabled && isBatAlertActive)
				{
					sendBatteryLowNotification();
				}
			}
			else
			{
				batAlert_enabled = true;
			}
		}
	};

	@Override
	public void onWebResponse(String what, int addinfo, String response)
    {
        // Responses are semicolon-separated with the status word first.
        String[] tokens = response.split(";");
        switch(what)
        {
            case "querySetPos":
            case "querySetAnchor":
                // Upload answers are only checked for FAIL.
                if (tokens[0].equals("FAIL")) sendBroadcast(new Intent(MSG_MIRROR_ERROR));
                break;
            case "queryGetPos":
                // A poll answer needs OK plus seven fields: alert flag, anchor lat, anchor lon,
                // radius, anchor-down flag, lat, lon.
                if (tokens[0].equals("OK") && (tokens.length >= 8))
                {
                    int alertFromRemote;
                    double remoteLatAnchor;
                    double remoteLonAnchor;
                    int remoteRadAnchor;
                    int anchorDown;
                    double lat_loc;
                    double lon_loc;
                    try
                    {
                        alertFromRemote = Integer.valueOf(tokens[1].trim());
                        remoteLatAnchor = Double.valueOf(tokens[2].trim());
                        remoteLonAnchor = Double.valueOf(tokens[3].trim());
                        remoteRadAnchor = Integer.valueOf(tokens[4].trim());
                        anchorDown = Integer.valueOf(tokens[5].trim());
                        lat_loc = Double.valueOf(tokens[6].trim());
                        lon_loc = Double.valueOf(tokens[7].trim());
                    }
                    catch (NumberFormatException e)
                    {
                        // Any unparsable field stops the update with an error broadcast and leaves
                        // the state untouched.
                        sendBroadcast(new Intent(MSG_MIRROR_ERROR));
                        break;
                    }
                    // The remote anchor always replaces the local one.
                    lat_anchor = remoteLatAnchor;
                    lon_anchor = remoteLonAnchor;
                    rad_anchor = remoteRadAnchor;
                    // A remote alert flag of 1 sounds the siren once; it does not replay until
                    // toggleReceiverMode resets remoteAlertRunning.
                    if ((alertFromRemote == 1) && (!remoteAlertRunning))
                    {
                        playAlert();
                        remoteAlertRunning = true;
                    }
                    // Only a change of anchor state updates alert_enabled and notifies the UI.
                    boolean anchorChanged = (anchor_down!=(anchorDown==1));
                    if (anchorChanged)
                    {
                        anchor_down = anchorDown==1;
                        alert_enabled = anchor_down;
                        Intent i = new Intent(LocationService.MSG_ANCHORSTATE);
                        i.putExtra(LocationService.PARM_STATUS, anchor_down);
                        i.putExtra(LocationService.PARM_LAT, lat_anchor);
                        i.putExtra(LocationService.PARM_LONG, lon_anchor);
                        i.putExtra(LocationService.PARM_ANCHORRADIUS, rad_anchor);
                        sendBroadcast(i);
                    }
                    // The remote position goes through the listener, so it is broadcast, tracked
                    // and checked against the anchor like a local fix, which can raise a local
                    // alert too.
                    mLastLocation.setLatitude(lat_loc);
                    mLastLocation.setLongitude(lon_loc);
                    mLocationListeners[0].onLocationChanged(mLastLocation);
                }
                else sendBroadcast(new Intent(MSG_MIRROR_ERROR));
                break;
        }
    }

	@Override
	public void onWebError(String what, int addinfo, String error)
	{

	}

	public LatLng currentPos()
	{
		// Returns 0,0 before any fix.
		return new LatLng(mLastLocation.getLatitude(),mLastLocation.getLongitude());
	}

	public int getGpsStatus()
	{
		return gpsStatus;
	}

	public boolean getAlertStatus()
    {
        return alert_enabled;
    }

    public boolean getAnchorStatus()
    {
        return anchor_down;
    }

    public int getAnchorRadius()
    {
        return rad_anchor;
    }

    public LatLng getAnchorPos()
    {
        return new LatLng(lat_anchor,lon_anchor);
    }

    /**
     * Holds the service weakly so the static handler does not keep a destroyed service alive, and
     * forwards each message to the service.
     */
    private static class DelayHandler extends Handler
	{
        private WeakReference<LocationService> mTarget;

        DelayHandler(LocationService service)
		{
			mTarget = new WeakReference<>(service);
        }

		/**
		 * Retargets the shared handler at the current service.
		 */
		public void setTarget(LocationService service)
        {
        	// Drops the old reference before pointing at the new service.
        	mTarget.clear();
        	mTarget = new WeakReference<>(service);
		}

        @Override
        public void handleMessage(Message msg)
		{
			mTarget.get().handleMessage(msg);
        }
    }

    /**
     * MSG_MIRROR and MSG_POLL reschedule themselves each time; MSG_DELAY fires once.
     */
    public boolean handleMessage(Message msg)
    {
        switch(msg.what)
		{
			case MSG_DELAY:
				playAlert();
            	sendAlertNotification();
				// Clears the flag so a later drift starts a new delay.
				preparingAlert = false;
			break;
			case MSG_MIRROR:
				WebService webService = new WebService(this, this);
				// The first upload after a (re)start includes the anchor; if mirroring is off by
				// then nothing is sent, but the loop still reschedules.
				if (!anchorInformationSent)
				{
					if (Prefs.getBoolean(R.string.pref_mirroring,false))
					{
						webService.setPosAndAnchor(alert_running, mLastLocation.getLatitude(), mLastLocation.getLongitude(), anchor_down, lat_anchor, lon_anchor, rad_anchor);
						anchorInformationSent = true;
					}
				}
				else	// anchor data already sent, only send position and alert state
				{
					webService.setPos(alert_running, mLastLocation.getLatitude(), mLastLocation.getLongitude());
				}
				Message nextMsg = handler.obtainMessage(MSG_MIRROR);
				// The interval pref is in minutes; e.g. 5 gives 300000 ms.
				int delay = Prefs.getInt(R.string.pref_mirror_send_interval,1) * 60 * 1000;
				handler.sendMessageDelayed(nextMsg, delay);
            break;
			case MSG_POLL:
				pollServer();
			break;
			default: break;
		}
        return true;
    }

    /**
     * Starts a request whose answer arrives in onWebResponse as queryGetPos, then queues the next
     * poll pref_mirror_receive_interval minutes later; e.g. 1 gives 60000 ms.
     */
    private void pollServer()
	{
		WebService webService = new WebService(this, this);
		webService.getPos();
		Message msg = handler.obtainMessage(MSG_POLL);
		int delay = Prefs.getInt(R.string.pref_mirror_receive_interval,1) * 60 * 1000;
		handler.sendMessageDelayed(msg, delay);
	}

	/**
	 * Lets bound clients in the same process call the getters directly on this instance.
	 */
	public class LocationServiceBinder extends Binder
	{
		LocationService getService()
		{
			return LocationService.this;
		}
	}
}
