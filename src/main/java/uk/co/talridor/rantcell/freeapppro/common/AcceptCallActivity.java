package uk.co.talridor.rantcell.freeapppro.common;

import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by PhoneStateChangeReceiver while a call rings and auto pickup is on (the called party
 * of a call test). It answers the ringing call through the telecom service and closes; the
 * receiver's headset-hook and key-event attempts follow for devices where this is not allowed.
 */
public class AcceptCallActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Rantcell);
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                ((TelecomManager) getSystemService(TELECOM_SERVICE)).acceptRingingCall();
            } catch (SecurityException e) {
                Log.e("AcceptCallActivity: not allowed to answer calls", e);
            }
        }
        finish();
    }
}
