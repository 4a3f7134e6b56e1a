/*
 * Classifies cell changes from two cell IDs and their transmit-power changes, starts measurement
 * tests, and packs neighbour-cell readings into JSON. The handover methods parse IDs through
 * isValidNumber, whose Long.MAX_VALUE result marks unusable input. Each start method first runs
 * validate. It refuses with a busy toast only when Utils.isServiceRunning is true and the
 * "testRunningStatusnew" preference is true; otherwise it sends the config to CallTestService with
 * the start action and may open a screen. showToast posts to the main looper, so these methods can
 * run off the UI thread.
 */
package uk.co.talridor.rantcell.freeapppro.common.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity;
import uk.co.talridor.rantcell.freeapppro.common.OngoingResultsActivity;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;

public class CommonFunctions {

    /**
     * These are launch codes for startTest(ctx, config, launchActivity).
     * LAUNCH_ONGOING_RESULT_ACTIVITY has no initializer, so it is 0 and selects case 0; 1 selects
     * the campaign list; 2 matches no case. The fields are not final, so code can reassign them.
     */
    public static int LAUNCH_CAMPAIGN_LIST_ACTIVITY = 1;

    public static int LAUNCH_ONGOING_RESULT_ACTIVITY;

    public static int LAUNCH_TEXT_WITH_OUT_ACTIVITY = 2;

    private static final String TAG = "CommonFunctions";

    /**
     * Returns "none" if either ID fails to parse or the two IDs are equal. It returns "failed" if
     * the IDs differ but neither power change is positive, and otherwise "success". For example,
     * "100","200",0,-3 gives "failed", and "100","200",0,2 gives "success".
     */
    public static String isHandOverSuccess(String oldCell, String newCell, long oldCellTxPowerChange, long newCellTxPowerChnage) {
        long oldCellId = isValidNumber(oldCell);
        if (oldCellId == Long.MAX_VALUE){
            return "none";
        }
        long newCellId = isValidNumber(newCell);
        if (newCellId == Long.MAX_VALUE){
            return "none";
        }

        if (oldCellId == newCellId){
            return "none";
        }else {
            if (oldCellTxPowerChange <= 0 && newCellTxPowerChnage<=0){
                return "failed";
            }else{
                return "success";
            }
        }
    }

    /**
     * Returns Long.MAX_VALUE for null or unparsable text. An ID whose value really is
     * Long.MAX_VALUE is therefore treated as unparsable too.
     */
    private static long isValidNumber(String value){
        try{
            return Long.parseLong(value);
        }catch (NumberFormatException e){
            return Long.MAX_VALUE;
        }
    }

    /**
     * Returns null for network type "none" or "wifi" (in any case) and whenever isHandOverSuccess
     * gives "none". A null networkType throws NullPointerException.
     */
    public static String validateHanover(String networkType, String oldCell, String newCell, long oldCellTxPowerChange, long newCellTxPowerChnage){
        if (networkType.equalsIgnoreCase("none") ||
                networkType.equalsIgnoreCase("wifi")){
            return null;
        }

        String handOverSuccess = CommonFunctions.isHandOverSuccess(oldCell, newCell, oldCellTxPowerChange, newCellTxPowerChnage);
        if (handOverSuccess.equals("none")){
            return null;
        }
        return handOverSuccess;
    }

    /**
     * Runs the same ID checks as isHandOverSuccess without the power test, so any two valid,
     * different IDs give "success".
     */
    public static String getIdleModeHandoverChange(String oldCell, String newCell) {
        long oldCellId = isValidNumber(oldCell);
        if (oldCellId == Long.MAX_VALUE){
            return "none";
        }
        long newCellId = isValidNumber(newCell);
        if (newCellId == Long.MAX_VALUE){
            return "none";
        }

        if (oldCellId == newCellId){
            return "none";
        }else {
            return "success";
        }
    }



    /**
     * Opens the results screen when streamUrl or webtestURL is set and opens nothing otherwise. It
     * catches start failures and shows a toast.
     */
    public void startTestNonStopTest(Context ctx, CampaignConfig config) {
        if(!validate(config, ctx)) {
            return;
        }

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean isTestReallyRunning = defaultPrefs.getBoolean("testRunningStatusnew", false);

        // Both conditions must hold to refuse. If the flag is true but no service is running, a
        // new test still starts.
        if (Utils.isServiceRunning(ctx) && isTestReallyRunning) {
            showToast(ctx.getString(R.string.busy), ctx);
        } else {
            Intent intent = new Intent(ctx, CallTestService.class);
            intent.setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                    .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", config)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                // From Android 8.0 (O) on, the service is started with startForegroundService, and
                // it must then call startForeground promptly or the system reports an error.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ctx.startForegroundService(intent);
                } else {
                    ctx.startService(intent);
                }

                if (config.streamUrl != null || config.webtestURL != null){
                    Intent streamingIntent = new Intent(ctx, OngoingResultsActivity.class);
                    streamingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ctx.startActivity(streamingIntent);
                }

            }catch (Exception e){
                e.printStackTrace();
                showToast("Unable to start the test", ctx);
            }

        }
    }

    /**
     * Always opens one screen: the ongoing results when streamUrl is set, otherwise the campaign
     * list. webtestURL is ignored, and exceptions from the service start reach the caller.
     */
    public void startTest(Context ctx, CampaignConfig config) {
        if(!validate(config, ctx)) {
            return;
        }

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean isTestReallyRunning = defaultPrefs.getBoolean("testRunningStatusnew", false);

        if (Utils.isServiceRunning(ctx) && isTestReallyRunning) {
            showToast(ctx.getString(R.string.busy), ctx);
        } else {
            Intent intent = new Intent(ctx, CallTestService.class);
            intent.setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                    .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", config)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }

            Intent campaignActivityIntent;
            if (config.streamUrl != null){
                campaignActivityIntent = new Intent(ctx, OngoingResultsActivity.class);
            }else {
                campaignActivityIntent = new Intent(ctx, CampaignListActivity.class);
            }

            campaignActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(campaignActivityIntent);
        }
    }

    /**
     * Without streamUrl, launchActivity picks the screen: 0 opens the results, 1 opens the
     * campaign list, and any other value, such as LAUNCH_TEXT_WITH_OUT_ACTIVITY, only starts the
     * service.
     */
    public void startTest(Context ctx, CampaignConfig config, int launchActivity) {
        if(!validate(config, ctx)) {
            return;
        }

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean isTestReallyRunning = defaultPrefs.getBoolean("testRunningStatusnew", false);

        if (Utils.isServiceRunning(ctx) && isTestReallyRunning) {
            showToast(ctx.getString(R.string.busy), ctx);
        } else {
            Intent intent = new Intent(ctx, CallTestService.class);
            intent.setAction("uk.co.talridor.rantcell.freeapppro.common.starttest")
                    .putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", config)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }

            if (config.streamUrl != null){
                Intent campaignActivityIntent;
                campaignActivityIntent = new Intent(ctx, OngoingResultsActivity.class);
                campaignActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ctx.startActivity(campaignActivityIntent);
            }else {
                switch (launchActivity) {
                    case 0:
                        Intent campaignActivityIntent;
                        campaignActivityIntent = new Intent(ctx, OngoingResultsActivity.class);
                        campaignActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        ctx.startActivity(campaignActivityIntent);
                        break;
                    case 1:
                        Intent launchCampaignListActivityIntent;
                        launchCampaignListActivityIntent = new Intent(ctx, CampaignListActivity.class);
                        launchCampaignListActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        ctx.startActivity(launchCampaignListActivityIntent);
                        break;
                }
            }
        }
    }

    /**
     * Returns true at the first TestType the config reports. Otherwise it shows the no-test toast
     * and returns false, and the start methods then return without doing anything.
     */
    private boolean validate(CampaignConfig config, Context ctx) {
        boolean hasAnyTestInThePlan = false;
        for (CampaignConfig.TestType type : CampaignConfig.TestType.values()) {
            if (config.hasTest(type)) {
                hasAnyTestInThePlan = true;
                break;
            }
        }

        if(!hasAnyTestInThePlan) {
            showToast(ctx.getString(R.string.no_test_configured), ctx);
        }

        return hasAnyTestInThePlan;
    }

    /**
     * Posting to the main looper lets callers on any thread show the toast; it appears once the
     * main thread is free.
     */
    public void showToast(final String text, final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Appends one object per call when the flag is true. The flag key must be present, since
     * getAsBoolean returns null for a missing key and unboxing that null throws
     * NullPointerException. org.json drops any key whose value is null, so a missing neighbour
     * cell or timestamp becomes an absent field.
     */
    public void addedNeighbourCellInfoToArrayList(JSONArray taskEventsArray, ContentValues contentValues, String logId) throws JSONException {
        if (contentValues.getAsBoolean("IsNeighbourCellEnabled")){
            JSONObject object = new JSONObject();
            object.put("CampaignId", logId);
            object.put("TimeStamp", contentValues.getAsLong("timestamp"));
            object.put( "NeighbourCell_1", contentValues.getAsString("NeighbourCell_1"));
            object.put( "NeighbourCell_2", contentValues.getAsString("NeighbourCell_2"));
            object.put( "NeighbourCell_3", contentValues.getAsString("NeighbourCell_3"));
            object.put( "NeighbourCell_4", contentValues.getAsString("NeighbourCell_4"));
            object.put( "NeighbourCell_5", contentValues.getAsString("NeighbourCell_5"));
            object.put( "NeighbourCell_6", contentValues.getAsString("NeighbourCell_6"));
            object.put( "NeighbourCell_7", contentValues.getAsString("NeighbourCell_7"));
            object.put( "NeighbourCell_8", contentValues.getAsString("NeighbourCell_8"));
            object.put( "NeighbourCell_9", contentValues.getAsString("NeighbourCell_9"));
            object.put( "NeighbourCell_10", contentValues.getAsString("NeighbourCell_10"));
            taskEventsArray.put(object);
        }
    }
}
