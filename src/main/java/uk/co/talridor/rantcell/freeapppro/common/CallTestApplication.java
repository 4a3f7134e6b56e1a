/*
 * Holds process-wide state: a static instance set in onCreate, one lazily created partial wake
 * lock, the latest location fix and a service status string. The four-argument setLocation labels
 * each fix indoor or outdoor and keeps the last five labels in a sliding window. locationType
 * changes only when all five labels agree; otherwise it keeps the last agreed value. The wake lock
 * is reference counted, so each acquireStaticLock call needs a matching onDestroy(Context) call.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

import androidx.multidex.MultiDex;

public class CallTestApplication extends Application {

    public static final String TAG = "RantCell";
    private static CallTestApplication appInstance;
    private static PowerManager.WakeLock lockStatic = null;
    private static String LOCK_NAME_STATIC = "RantcellProWakeLock";
    public String serviceStatus;
    String[] location = {"", "", "", "", ""};
    public String locationType;
    private double latitude, longitude, gpsSpeed, accuracy;
    private String previousLocation = "U";

    /**
     * Throws until Android has run onCreate, so callers that run before the application is created
     * fail fast.
     */
    public static CallTestApplication getAppInstance() {
        if (appInstance == null)
            throw new NullPointerException("Application is not initialized");
        return appInstance;
    }

    public static void acquireStaticLock(Context context) {
        getLock(context).acquire();
    }

    /**
     * Synchronized so that concurrent first callers create only one lock. Because it is reference
     * counted, the lock is held until every acquire has a matching release, and releasing more
     * often than acquiring throws a RuntimeException.
     */
    synchronized public static PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
            lockStatic.setReferenceCounted(true);
        }

        return (lockStatic);
    }

    @Override
    public void onCreate() {
        Log.d("CallTestApplication: onCreate");
        super.onCreate();
        appInstance = this;
        Log.d("CallTestApplication.onCreate(): App Name = " + getApplicationInfo().name);
    }

    public void setLocation(double lat, double lon,double radius,float speed) {
        latitude = lat;
        longitude = lon;
        // The radius and speed are truncated, not rounded. A radius of 12.5 and a speed of 2.9
        // become 12 and 2, so the fix is indoor, while a radius of 6.9 becomes 6 and counts as
        // outdoor.
        int ired = (int) radius;
        int ispeed = (int) speed;
        gpsSpeed = speed;
        accuracy = ired;

        // Low accuracy (large radius) and slow movement count as indoor
         if (ired >= 7 && ispeed <= 3) {

            // Shifts the window one place toward the end, dropping the oldest label at index 4
            // before the newest is written at index 0.
            for (int i = location.length - 1; i > 0; i--)
                location[i] = location[i - 1];
            location[0] = "I";

        } else {
            for (int i = location.length - 1; i > 0; i--)
                location[i] = location[i - 1];
            location[0] = "O";
        }
        // The slots start as empty strings, so the first four calls can never match here.
        if (location[4].equals("I") && location[3].equals("I") && location[2].equals("I") && location[1].equals("I") && location[0].equals("I")) {
            locationType = "I";
            previousLocation = "I";
        } else if (location[4].equals("O") && location[3].equals("O") && location[2].equals("O") && location[1].equals("O") && location[0].equals("O")) {
            locationType = "O";
            previousLocation = "O";

        } else {
            // A mixed window keeps the last unanimous result, which is "U" until five equal labels
            // have been seen.
            locationType = previousLocation;
        }
    }

    public void onDestroy(Context context) {
        getLock(context).release();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so secondary dex files load before onCreate or any other
        // app code runs.
        MultiDex.install(this);
    }

    public double getAccuracy() {
        return accuracy;
    }

    public double getGpsSpeed() {

        return gpsSpeed;
    }


    public double getLatitude() {
        return latitude;
    }

    public String getLocationType() {
        return locationType;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getServiceStatus() {
        return serviceStatus;
    }

    /**
     * Updates only the coordinates; speed, accuracy, the window and locationType stay as they
     * were.
     */
    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setServiceStatus(String serviceStatus) {
        this.serviceStatus = serviceStatus;
    }
}
