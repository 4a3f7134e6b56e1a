/*
 * Stand-in, for compiling only, of the hidden platform interface com.android.internal.telephony.ITelephony:
 * android-all 35 (the compile class path) no longer has endCall(), which CallTest calls below API 28 on
 * the object Utils.getTelephonyService fetches by reflection. At run time the platform's own interface
 * is the one loaded (a device's boot class path, Robolectric's android-all), so this file only supplies
 * the method the caller names.
 */
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();
}
