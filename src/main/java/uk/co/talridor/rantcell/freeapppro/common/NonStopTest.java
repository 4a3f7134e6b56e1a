package uk.co.talridor.rantcell.freeapppro.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

public class NonStopTest extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String originalCampaignName = preferences.getString("CampaignName", "UNTITLED");
        if (originalCampaignName.contains("_"))
            originalCampaignName = originalCampaignName.split("[\\s_]+")[0];
        String campName = originalCampaignName != null && !originalCampaignName.equals("null")
                ? originalCampaignName
                : "UNTITLED";

        Gson gson = new Gson();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String json = extras.getString("nonStopConfig");
            CampaignConfig nonStopConfig = gson.fromJson(json, CampaignConfig.class);
            nonStopConfig.campaignName = campName + "_" + new SimpleDateFormat("ddMMyyyy_HH.mm").format(new Date());
            android.util.Log.d("nonstoptest", "run: " + json);
            startStreamNSTest(context, nonStopConfig);
            android.util.Log.d("nonstoptest", "run: " + nonStopConfig.campaignName);

        }


    }
    public void startStreamNSTest(Context mContext,CampaignConfig config) {
        if (!validate(config,mContext))
            return;


        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean isRunning = preferences.getBoolean("testRunningStatusnew", false);
        if (Utils.isServiceRunning(mContext) && isRunning) {
            String message = mContext.getString(R.string.busy);
            showToast(message,mContext);
            return;
        }


        Intent service = new Intent(mContext, CallTestService.class);
        service.setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", config)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(service);
        } else {
            mContext.startService(service);
        }

        Intent intent2 = new Intent(mContext, OngoingResultsActivity.class);
        intent2.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent2);
    }

    private boolean validate(CampaignConfig config,Context mContext) {
        boolean testIncluded = false;

        for (CampaignConfig.TestType testType : CampaignConfig.TestType.values()) {
            if (config.hasTest(testType)) {
                testIncluded = true;
                break;
            }
        }

        if (!testIncluded) {
            String message = mContext.getString(R.string.no_test_configured);
            showToast(message,mContext);
        }
        return testIncluded;
    }

    public void showToast(String message,Context mContext){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("showServerAbortToast", false);
        editor.apply();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
