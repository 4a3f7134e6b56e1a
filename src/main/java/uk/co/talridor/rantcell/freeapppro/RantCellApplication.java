/*
 * Keeps the running application as a static singleton, resets a few preference flags on each
 * process start, and shares one reference-counted partial wake lock. getLock creates the lock on
 * first use, and acquireStaticLock and onDestroy acquire and release that same lock, so each
 * acquire needs a matching release.
 */
package uk.co.talridor.rantcell.freeapppro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import uk.co.talridor.rantcell.freeapppro.common.CallTestApplication;
import uk.co.talridor.rantcell.freeapppro.common.Log;

public class RantCellApplication extends CallTestApplication {


	public static final String TAG = "RantCell";
	private static RantCellApplication appInstance;

	private static String LOCK_NAME_STATIC = "RantcellWakeLock";
	private static PowerManager.WakeLock lockStatic = null;



	
	
	/**
	 * Throws instead of returning null when called before onCreate has stored the instance.
	 */
	public static RantCellApplication getAppInstance() {
        if (appInstance == null) {
            throw new NullPointerException("Application is not initialized");
        }
        return appInstance;
    }

	public static void acquireStaticLock(Context context) {
		getLock(context).acquire();
	}
	
	/**
	 * Lazily creates the shared reference-counted partial wake lock.
	 */
	synchronized public static PowerManager.WakeLock getLock(Context context) {
		// Synchronized so that concurrent first calls create only one lock; the first caller's
		// context supplies the PowerManager.
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
			lockStatic.setReferenceCounted(true);
		}
		return(lockStatic);
	}

    @Override
    public void onCreate() {
        super.onCreate();

        appInstance = (RantCellApplication) this;
		ApplicationInfo applicationInfo = getApplicationInfo();
		String className		= applicationInfo.className;
        Log.d("RantCellApplication.onCreate(): App Name = " + className);


		SharedPreferences defaultValueSP = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = defaultValueSP.edit();
		edit.putBoolean("AppIsPro", applicationInfo.equals("uk.co.talridor.rantcell.freeapppro"));

		// These update flags overwrite any stored values on every launch.
		edit.putBoolean("CheckForNewUpdate", true);
		edit.putBoolean("AppUpdateAvailable", false);


		// apply writes the flags asynchronously.
		edit.apply();


    }
    
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
    
    @Override
    public void onDestroy(Context context)
    {	
		// Releases one reference taken by acquireStaticLock, so the CPU stays awake until every
		// acquire is released.
		getLock(context).release();
    }
  
}
