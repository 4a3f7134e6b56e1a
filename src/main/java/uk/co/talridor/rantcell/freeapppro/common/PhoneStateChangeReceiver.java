package uk.co.talridor.rantcell.freeapppro.common;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;

import com.jrummyapps.android.shell.Shell;

import java.io.File;
import java.io.IOException;

public class PhoneStateChangeReceiver extends BroadcastReceiver {


    private AudioManager audioManager;

    private KeyguardManager keyguardManager;

    public static boolean findBinary(final String binaryName) {
        boolean found = false;
        final String[] places = {"/sbin/", "/system/bin/", "/system/xbin/",
                "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/",
                "/system/bin/failsafe/", "/data/local/"};

        for (String where : places) {
            if (new File(where + binaryName).exists()) {
                found = true;
                break;
            }
        }
        return (found);
    }

    private static boolean isRooted() {
        return findBinary("su");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("checking ringing");
        try {
            if ((intent.getStringExtra(TelephonyManager.EXTRA_STATE) != null) &&
                    (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING)) &&
                    (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_pickup_enabled", false) == true)) {

                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                Log.i("answer phone using Telephony Service");
                if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                    String Model = PreferenceManager.getDefaultSharedPreferences(context).getString("DeviceModel", "notAdded");
                    if ((isRooted() && Model.contains("G935")) || Model.contains("G930") || Model.contains("G920") || Model.contains("G950")) {
                        Shell.SU.run("service call phone 8").isSuccessful();
                    }


                    try {
                        Log.i("opens accept call activity");
                        Intent myIntent = new Intent(context, AcceptCallActivity.class);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        myIntent.setAction("android.intent.action.APP_ERROR");
                        context.startActivity(myIntent);
                        Log.i("coming back from acccept call activity");
                        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(false);


                    } catch (Exception e) {
                        Log.i("");
                    }

                    try {
                        answerPhoneUsingHeadset(context);
                    } catch (Exception e) {
                        Log.e("Exception when using headsethook", e);
                    }


                    if (telephonyManager != null) {
                        try {
                            Runtime.getRuntime().exec("input keyevent 79");
                        } catch (Exception e) {
                            acceptCall(context);

                            return;
                        }
                    } else {
                        acceptCall(context);

                        return;
                    }
                }
            }
        } finally {

            Log.i("Finally method executing");
            Log.i("headset hook up");
            final Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
            final Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
            context.sendOrderedBroadcast(downIntent, "android.permission.CALL_PRIVILEGED");
            context.sendOrderedBroadcast(upIntent, "android.permission.CALL_PRIVILEGED");
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(false);


        }
    }

    private void answerPhoneUsingHeadset(Context context) {
        Log.i("answer phone using headset");

        final Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        context.sendOrderedBroadcast(downIntent, "android.permission.CALL_PRIVILEGED");

        final Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        context.sendOrderedBroadcast(upIntent, "android.permission.CALL_PRIVILEGED");
    }

    public void acceptCall(final Context mContext) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i("headset hook");
                    Runtime.getRuntime().exec("input keyevent 79");
                } catch (IOException e) {
                    Log.i("headset hook down");
                    final Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                    final Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                    mContext.sendOrderedBroadcast(downIntent, "android.permission.CALL_PRIVILEGED");
                    Log.i("headset hook up");
                    mContext.sendOrderedBroadcast(upIntent, "android.permission.CALL_PRIVILEGED");
                }
            }
        }).start();
    }

}
