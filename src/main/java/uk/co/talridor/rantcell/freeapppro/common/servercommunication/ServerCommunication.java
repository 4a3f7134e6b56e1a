/*
 * Builds JSON messages for the indoor sync server and hands each one to a new SendConfigToServer
 * task started with execute(). Every message sets IndoorSync and syncTestStartTime. The
 * ClickPoint, keepAlive, AbortRequest and config or TestName fields tell a campaign config, a
 * survey name, a map click and an abort apart.
 */
package uk.co.talridor.rantcell.freeapppro.common.servercommunication;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;

public class ServerCommunication {

    /**
     * Resolved once, when the class loads, from the SyncServerHost preference or a default host,
     * with port 4567 and path sendConfig, so a later change to the preference is not picked up.
     */
    static final String url = "http://" + ApplicationSettings.getPref("SyncServerHost", "203.0.113.10") + ":4567/" + "sendConfig";
    CampaignConfig mConfig;


    public void sendConfig(CampaignConfig config, String latLong, long startTime, boolean isSurvey)
    {
        JSONObject obj = new JSONObject();
        try {
            Gson gson = new Gson();
            // Cloned so that the _client suffix changes only the copy that is sent, not the
            // caller's config.
            mConfig = config.clone();
            mConfig.campaignName = config.campaignName + "_client";
            obj.put("IndoorSync", true);
            obj.put("IsSurvey", isSurvey);
            obj.put("latLng", latLong);
            obj.put("ClickPoint", false);
            obj.put("syncTestStartTime", startTime);
            obj.put("keepAlive", false);
            // Gson yields a string, so config is sent as a JSON-encoded string value, not a nested
            // object.
            obj.put("config",gson.toJson(mConfig, CampaignConfig.class));
            new SendConfigToServer(url, obj).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendConfigForSurvey(String testName, long startTime, boolean isSurvey)
    {
        JSONObject obj = new JSONObject();
        try {
            obj.put("IndoorSync", true);
            obj.put("IsSurvey", isSurvey);
            obj.put("TestName", testName+"_client");
            obj.put("ClickPoint", false);
            obj.put("keepAlive", false);
            obj.put("syncTestStartTime", startTime);
            new SendConfigToServer(url, obj).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendClickPosition(String latLong, long startTime, boolean isSurvey)
    {
        JSONObject obj = new JSONObject();

        try {
            obj.put("IndoorSync", true);
            obj.put("latLng", latLong);
            obj.put("IsSurvey", isSurvey);
            obj.put("keepAlive", false);
            obj.put("syncTestStartTime", startTime);
            obj.put("ClickPoint", true);
            new SendConfigToServer(url, obj).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The only message with keepAlive true, and it also sets AbortRequest.
     */
    public void sendClickForAbort(long startTime, boolean isSurvey)
    {
        JSONObject obj = new JSONObject();

        try {
            obj.put("IndoorSync", true);
            obj.put("AbortRequest", true);
            obj.put("IsSurvey", isSurvey);
            obj.put("keepAlive", true);
            obj.put("syncTestStartTime", startTime);
            obj.put("ClickPoint", true);
            new SendConfigToServer(url, obj).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
