/*
 * Gathers device and app identity data, and shows a GPS prompt and two support alert dialogs.
 * getUniqueID reads the MediaDrm device-unique-ID property and flattens its bytes into a digit
 * string, caching it under "android_UUID" in the default SharedPreferences. getAndroidID and
 * getProfileId both start from that result and pass it through createCustomUUIDIfSelected;
 * getAndroidID also stores the outcome under "android_id". getPreFix and the alerts' mail drafts
 * call getAndroidID in turn, so each of them rewrites those stored entries whenever the DRM read
 * succeeds. Other helpers read the Wi-Fi MAC address, a display device name and the installed
 * version name.
 */
package uk.co.talridor.rantcell.freeapppro.common.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.preference.PreferenceManager;

import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.R;

public class AppDetails {
    public static final String PREFS_NAME = "SkipPref";
    private static  final String TAG="appdetails";
    private  final SharedPreferences androidIdSharepreference;
    private String profileId;
    private TelephonyManager telephonyManager;
    /**
     * This field is shared scratch space: getAndroidID and getDeviceID both overwrite it, so it
     * holds whatever ran last.
     */
    private String androidID;

    private Context mContext;
    @SuppressLint("HardwareIds")

    public AppDetails(Context context){
        mContext = context;
        androidIdSharepreference = PreferenceManager.getDefaultSharedPreferences(context);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    }


    /**
     * Shows a non-cancelable dialog, so the user must choose. OK opens the system location
     * settings, and Cancel posts a short toast to the main thread. The dialog is shown
     * unconditionally, so the caller decides whether location is off.
     */
    public static void checkIsGpsIsOn(Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.gps_alert));
        builder.setCancelable(false);
        builder.setMessage(activity.getString(R.string.enable_gps_logging));
        builder.setPositiveButton(activity.getString(R.string.Ok),
                (dialog, i) -> activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        builder.setNegativeButton(activity.getString(R.string.cancel), (dialog, i) ->new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(activity, "Please enable gps to use this feature.", Toast.LENGTH_SHORT).show()));
        builder.show();
    }

    //new Android ID function to get from Drm
    public String getProfileId() {
        // Runs the same pipeline as getAndroidID but does not store "android_id". It returns null
        // when the DRM read fails.
        profileId = getUniqueID();
        profileId = createCustomUUIDIfSelected(profileId);
        return profileId;
    }
    public  String  getPreFix(){
        String deviceID  = getAndroidID();
        // Takes the last six characters, so "1234567890" gives "567890". A null ID throws
        // NullPointerException, and an ID shorter than six characters throws
        // StringIndexOutOfBoundsException.
        String preFix  =  deviceID.substring(deviceID.length()-6);
        Log.d(TAG, "getPreFix: "+deviceID+ " \n"+preFix);
        return preFix;
    }
    public String getAndroidID() {
        androidID = getUniqueID();
        androidID = createCustomUUIDIfSelected(androidID);

        // getUniqueID returns null on any DRM failure. In that case nothing is written and the
        // previously stored "android_id" is kept.
        if (androidID != null ) {
                SharedPreferences.Editor editor = androidIdSharepreference.edit();
                editor.putString("android_id", androidID);
                editor.apply();
        }

        return androidID;
    }

    /**
     * Acts only when the flag is true and a custom UUID is stored: it drops the ID's last five
     * characters and appends the custom value, so "1234567890" with "abc" becomes "12345abc".
     * Otherwise, or when the ID is null, the input comes back unchanged; an ID shorter than five
     * characters throws StringIndexOutOfBoundsException.
     */
    @SuppressLint("HardwareIds")
    private String createCustomUUIDIfSelected(String androidID) {
       boolean isCustomUUIDSelected = ApplicationSettings.getPref(AppConstants.IS_CUSTOM_UUID_ENABLED , false);
       if (isCustomUUIDSelected){
           String customUUID = ApplicationSettings.getPref(AppConstants.CUSTOM_UUID , null);
           if (customUUID != null && androidID != null){
               androidID = androidID.substring(0, androidID.length()-5) +customUUID;
           }
       }

       return androidID;
    }


    /**
     * Any exception here yields null, for example a SecurityException when the phone-state
     * permission is missing.
     */
    private String getDeviceID() {
        try {
            androidID = telephonyManager.getDeviceId();
        } catch (Exception e) {
            androidID = null;
            Log.d("deviceId Error", "getAndroidID: " + e.getMessage());
        }
        /*
         * method is used for getting the device  devie id
         *
         */

        return androidID;
    }
    // method to get macaddress
    public String getMacAddr() {
        // Looks for an interface named wlan0 (in any case). It returns "" when that interface has
        // no hardware address, and "02:00:00:00:00:00" when there is no wlan0 or the enumeration
        // throws.
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // The mask b & 0xFF stops negative bytes from sign-extending to ffffffxx.
                    // toHexString does not pad, so bytes 0x0A, 0xFF give "a:ff" rather than
                    // "0a:ff".
                    res1.append(Integer.toHexString(b & 0xFF)).append(":");
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception e) {
            Log.d("error", "getMacAddr: ");
        }
        return "02:00:00:00:00:00";
    }
    //method to get device name
    public String getDeviceName() {

        // The startsWith check is case-sensitive. Manufacturer "maker" with model "M1" gives
        // "Maker M1", while model "maker M1" is returned alone as "Maker M1".
        String manufacturer = Build.MANUFACTURER;

        String model = Build.MODEL;

        if (model.startsWith(manufacturer)) {

            return capitalize(model);

        } else {

            return capitalize(manufacturer) + " " + model;

        }

    }
    private String capitalize(String s) {

        if (s == null || s.length() == 0) {

            return "";

        }

        char first = s.charAt(0);

        if (Character.isUpperCase(first)) {

            return s;

        } else {

            return Character.toUpperCase(first) + s.substring(1);

        }

    }
    //new function to get DRM Id
    private static final UUID WIDEVINE_UUID = new UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L);
    /**
     * Returns null on any exception, and in that case nothing is cached; the finally block still
     * releases the MediaDrm.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
   public String getUniqueID(){

        UUID widevineUuid = WIDEVINE_UUID;
        MediaDrm mediaDrm = null;
        String widevineId = null;

        try {
            mediaDrm = new MediaDrm(widevineUuid);
            byte[] widevineByteArray = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);

            // Arrays.toString gives "[12, -3, 45]", and the replace steps strip the commas, spaces
            // and brackets, leaving "12-345".
            widevineId = Arrays.toString(widevineByteArray);
            widevineId = widevineId.replace(",", "");
            widevineId = widevineId.replace(" ", "");
            widevineId = widevineId.replace("[", "").replace("]", "");

            SharedPreferences.Editor editor = androidIdSharepreference.edit();
            editor.putString("android_UUID",widevineId);
            editor.apply();

        } catch (Exception e) {
            return null;
        } finally {
            // release is called on every API level, whether or not the property read succeeded.
            if (mediaDrm != null) {
                mediaDrm.release();
            }
        }
        return widevineId;
    }


    /*
     * code snippet to get the app version
     */
    public String getAppVersion(Context context) {
        String mVersion = null;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return mVersion;
    }
    /**
     * Fills the caller's builder and shows it. "Contact us" opens a chooser for an email draft
     * whose body carries getAndroidID(), which is called at click time and so re-reads the DRM ID
     * and rewrites the stored entries. If that call returns null, the body shows the text "null".
     * Failures are only logged.
     */
    public void ImeitoanotherRegisteredAlert(Context context, AlertDialog.Builder builder, Activity activity) {
        builder.setTitle("Invalid Credentials!");
        builder.setMessage("Device is already registered with different account, please contact RantCell support at support@helpdesk.example");
        builder.setPositiveButton("ok", (dialog, id) -> dialog.cancel());
        builder.setNegativeButton("Contact us", (dialog, which) -> {
            try {
                Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setData(Uri.parse("mailto:"));
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
                String message2 = "UUID Id : \"" + getAndroidID() + "\"" + "\n\nCurrent app version is v" + getAppVersion(context);
                i.putExtra(Intent.EXTRA_SUBJECT, "Rantcell App login error v" + getAppVersion(context));
                i.putExtra(Intent.EXTRA_TEXT, message2);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(Intent.createChooser(i, "Send a Mail"));
            } catch (Exception e) {
                System.out.println("is exception raises during sending mail" + e);
                Log.d("Appdetails", "onClick: " + e.getMessage());
            }
        });
        builder.show();

    }
    /**
     * Follows the same flow as ImeitoanotherRegisteredAlert; only the title, message and mail
     * subject differ.
     */
    public void InvalidLicenseAlert(Context context, AlertDialog.Builder builder, Activity activity) {
        builder.setTitle("Invalid license!");
        builder.setMessage("Please contact rantcell support! ");
        builder.setPositiveButton("ok", (dialog, id) -> dialog.cancel());
        builder.setNegativeButton("Contact us", (dialog, which) -> {
            try {
                Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setData(Uri.parse("mailto:"));
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
                String message2 = "UUID Id : \"" + getAndroidID() + "\"" + "\n\nCurrent app version is v" + getAppVersion(context);
                i.putExtra(Intent.EXTRA_SUBJECT, "Rantcell App Invalid License error v" + getAppVersion(context));
                i.putExtra(Intent.EXTRA_TEXT, message2);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(Intent.createChooser(i, "Send a Mail"));
            } catch (Exception e) {
                System.out.println("is exception raises during sending mail" + e);
                Log.d("Appdetails", "onClick: " + e.getMessage());
            }
        });
        builder.show();

    }
    public  int getAndroidVersionInt() {
        return Build.VERSION.SDK_INT;
    }
}
