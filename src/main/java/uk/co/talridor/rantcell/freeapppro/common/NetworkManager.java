package uk.co.talridor.rantcell.freeapppro.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;

/**
 * Generation ("2G", "3G", "4G", "5G") of the mobile data network. The table from network type to
 * generation is built on the first call, which MainActivity makes at start.
 */
public class NetworkManager {

    private static SparseArray<String> mNetworkClasses;

    private static void loadNetworkClasses() {
        mNetworkClasses = new SparseArray<>();
        int[] twoG = {TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM};
        int[] threeG = {TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A,
                TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_TD_SCDMA};
        // 19 is LTE carrier aggregation, a type the platform reports but does not name publicly
        int[] fourG = {TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN, 19};
        for (int type : twoG) mNetworkClasses.put(type, "2G");
        for (int type : threeG) mNetworkClasses.put(type, "3G");
        for (int type : fourG) mNetworkClasses.put(type, "4G");
        mNetworkClasses.put(TelephonyManager.NETWORK_TYPE_NR, "5G");
    }

    /**
     * "UNKNOWN" when there is no mobile data network or no READ_PHONE_STATE permission.
     */
    public static synchronized String getNetworkClass(Context context) {
        if (mNetworkClasses == null)
            loadNetworkClasses();
        int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            networkType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? tm.getDataNetworkType() : tm.getNetworkType();
        }
        return mNetworkClasses.get(networkType, "UNKNOWN");
    }
}
