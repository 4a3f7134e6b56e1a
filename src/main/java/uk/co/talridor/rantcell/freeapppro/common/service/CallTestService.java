/*
 * Runs a test campaign as a foreground service and tracks the device's GPS position while the
 * campaign runs. An ACTION_START_TEST intent carries a CampaignConfig. startCampaign holds wake
 * and Wi-Fi locks, clears the results kept on the binder, builds a Campaign with a Handler that
 * calls back into handleMessage, starts a one-second location poll and enqueues MasterWorker. The
 * campaign is ended either by abortCampaign, which asks the Campaign to abort, or by
 * MSG_STOP_SERVICE, which tears the service down. Clients reach the running campaign through the
 * CallTestBinder returned from onBind.
 */
package uk.co.talridor.rantcell.freeapppro.common.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Timer;
import java.util.TimerTask;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.CallTestApplication;
import uk.co.talridor.rantcell.freeapppro.common.Log;
import uk.co.talridor.rantcell.freeapppro.common.NotificationHandler;
import uk.co.talridor.rantcell.freeapppro.common.R;

public class CallTestService extends Service implements Handler.Callback, LocationListener {

  public static String str_receiver = "servicetutorial.service.receiver";
  /**
   * Static flag that is true from onCreate until onDestroy, so other code can see whether a
   * service instance exists.
   */
  public static boolean IS_ACTIVITY_RUNNING = false;

  public static final String ACTION_START_TEST = "uk.co.talridor.rantcell.freeapppro.common.starttest";
  public static final String ACTION_ABORT_TEST = "uk.co.talridor.rantcell.freeapppro.common.aborttest";
  public static final String EXTRA_CONFIG = "uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG";

  public static final int MSG_STOP_SERVICE = 0;

  /**
   * Shared with bound clients, and also handed to each Campaign as the place where it records
   * results.
   */
  private CallTestBinder mBinder = new CallTestBinder(this);

  private Campaign mCampaign;
  private PowerManager.WakeLock mWakeLock;

  private WifiManager.WifiLock mWifiLock;

  //Get location
  Intent intent;

  boolean isGPSEnable = false;
  boolean isNetworkEnable = false;
  double latitude, longitude;
  LocationManager locationManager;
  Location location;
  /**
   * Period in milliseconds between location polls by the timer.
   */
  long notify_interval = 1000;
  /**
   * Built when the service object is constructed on the main thread, so runnables posted here run
   * on the main thread rather than on the Timer thread.
   */
  private Handler mHandler = new Handler();
  private Timer mTimer = null;
  private Handler handler;

  public CallTestService() {

  }

  @Override
  public void onCreate() {
    super.onCreate();

    Log.d("onCreate");

    IS_ACTIVITY_RUNNING = true;

    this.mWakeLock = ((PowerManager) getApplicationContext().getSystemService(POWER_SERVICE)).
        newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CallTestService.class.getSimpleName());

    // Not reference counted, so one release frees the lock however many times startCampaign
    // acquired it; several teardown paths each call release.
    this.mWakeLock.setReferenceCounted(false);


    WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    this.mWifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getString(R.string.app_name));
    this.mWifiLock.setReferenceCounted(false);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent can arrive when the system restarts the service, so it is only logged before
    // the action is read.
    final String intentAction = intent == null ? "null intent" : intent.getAction();

    Log.d("onStartCommand: action=" + intentAction);

    if (intent == null) {
      stopSelfResult(startId);
    } else {
      final String action = intent.getAction();
      if (action.equals(ACTION_START_TEST)) {
        startCampaign(intent);
      } else {
        Log.e("onStartCommand: unknown action: " + action);
        stopSelfResult(startId);
      }
    }

    // The system is not asked to recreate the service if it is killed, so a campaign does not
    // resume by itself.
    return START_NOT_STICKY;
  }

  /**
   * Precondition: the intent carries a CampaignConfig under EXTRA_CONFIG. The order is locks, then
   * the foreground notification, then cleared results, then the new Campaign and location polling,
   * then start.
   */
  private void startCampaign(Intent intent) {
    mWakeLock.acquire();
    mWifiLock.acquire();

    // A refused foreground start is only printed; the campaign still starts without the
    // notification.
    try {
      startForeground(NotificationHandler.NOTIFICATION_SERVICE, (new NotificationHandler(this)).getServiceNotification());
    } catch (SecurityException e) {
      e.printStackTrace();
    }

    // Results from the previous campaign are dropped before the new Campaign begins writing to the
    // binder.
    mBinder.clearResults();
    // Handler(this) routes messages from the Campaign to handleMessage on this thread, which is
    // how MSG_STOP_SERVICE reaches the service.
    mCampaign = new Campaign(this, (CampaignConfig) intent.getParcelableExtra(EXTRA_CONFIG),
        mBinder, new Handler(this));

    //Get Location latitude, longitude
    fn_getlocation();
    // Cancelling any earlier timer keeps a second start from leaving two pollers running.
    if (mTimer != null) {
      mTimer.cancel();
    }
    mTimer = new Timer();
    // The first poll runs after 5 ms and then every 1000 ms.
    mTimer.schedule(new TimerTaskToGetLocation(), 5, notify_interval);

    mCampaign.start();
    ApplicationSettings.putPref("true", true);

    // Unique work under one name with REPLACE means a new start replaces any MasterWorker still
    // pending from an earlier start.
    WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork("AUUPMaster", ExistingWorkPolicy.REPLACE,
        new OneTimeWorkRequest.Builder(MasterWorker.class).build());
  }

  /**
   * Called while bound; does nothing when no campaign exists. The abort message jumps to the front
   * of the campaign's queue so it is handled before work already queued there.
   */
  void abortCampaign() {
    if (mCampaign != null) {
      mWakeLock.release();
      mWifiLock.release();
      mCampaign.getHandler().sendMessageAtFrontOfQueue(mCampaign.getHandler().obtainMessage(Campaign.MSG_ABORT_CAMPAIGN));
      mTimer.cancel();
    }

  }

  @Override
  public boolean handleMessage(Message message) {
    switch (message.what) {
      case MSG_STOP_SERVICE:
        // Two broadcasts announce that the campaign is over, then the notification is removed, the
        // service stops, the locks are released and polling ends.
        sendBroadcast(new Intent("Start nonstop test list"));
        sendBroadcast(new Intent("Start View Results"));
        mCampaign = null;
        stopForeground(true);
        stopSelf();
        mWakeLock.release();
        mWifiLock.release();
        mTimer.cancel();
        return true;

      default:
        return false;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    Log.d("onBind");
    return this.mBinder;
  }

  @Override
  public void onRebind(Intent intent) {
    Log.d("onRebind");
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.d("onUnbind");
    // Returning false means onRebind is not called for later binds; each new bind goes through
    // onBind instead.
    return false;
  }

  @Override
  public void onDestroy() {
    Log.d("onDestroy");
    IS_ACTIVITY_RUNNING = false;
    this.mWakeLock.release();
    this.mWifiLock.release();
    if (mTimer != null) {
      mTimer.cancel();
    }
    if (locationManager != null) {

      // Unregisters the GPS updates that fn_getlocation registered with this service as the
      // listener.
      locationManager.removeUpdates(CallTestService.this);
    }
    this.mBinder = null;
  }

  /**
   * Seeds the position when a campaign starts. Updates are requested only when the GPS provider is
   * enabled and either fine or coarse location permission is granted: every 1000 ms or 10 m, with
   * this service as listener. The last known GPS fix is then read for an immediate value.
   */
  private void fn_getlocation() {
    // Assigned before the provider check, so the timer's polling in fn_getlocation_new has a
    // manager even when GPS was off at start.
    locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
    isGPSEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    if (isGPSEnable) {
      location = null;
      if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, this);
        if (locationManager != null) {
          location = locationManager
              .getLastKnownLocation(LocationManager.GPS_PROVIDER);

          if (location != null) {

            latitude = location.getLatitude();
            longitude = location.getLongitude();
            fn_update(location);
          }
        }
      }


    }

  }

  @Override
  public void onLocationChanged(Location location) {
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {

  }

  @Override
  public void onProviderEnabled(String provider) {

  }

  @Override
  public void onProviderDisabled(String provider) {

  }


  /**
   * Runs on each timer tick through mHandler and re-reads the last known GPS fix; it needs
   * locationManager to have been set by fn_getlocation.
   */
  private void fn_getlocation_new() {
    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      if (locationManager != null) {
        location = locationManager
            .getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (location != null) {
          latitude = location.getLatitude();
          longitude = location.getLongitude();
          fn_update(location);
        }
      }
    }

  }

  /**
   * Callers set the latitude and longitude fields from this same location just before the call, so
   * the stored strings match the fix. A fix whose latitude or longitude is exactly 0 is skipped,
   * e.g. (51.5, 0.0) is not stored.
   */
  private void fn_update(Location location) {


    if (location.getLatitude() != 0 && location.getLongitude() != 0) {
      ((CallTestApplication) getApplication()).setLocation(location.getLatitude(), location.getLongitude());
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putString("Latitude", String.valueOf(latitude));
      editor.putString("Longitude", String.valueOf(longitude));
      editor.apply();

    }


  }


  /**
   * Runs on the Timer's background thread and only hands the poll over to the main-thread handler.
   */
  private class TimerTaskToGetLocation extends TimerTask {

    @Override
    public void run() {

      mHandler.post(new Runnable() {

        @Override
        public void run() {

          fn_getlocation_new();

        }
      });

    }
  }


}
