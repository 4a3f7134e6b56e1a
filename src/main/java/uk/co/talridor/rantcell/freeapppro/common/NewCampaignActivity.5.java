package uk.co.talridor.rantcell.freeapppro.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.perf.network.FirebasePerfHttpClient;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass1;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass2;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass3;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass4;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass2;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass3;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass4;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SessionManagement;

public class NewCampaignActivity extends AppCompatActivity implements OnMapReadyCallback {
    private SharedPreferences sharedPrefs;
    private SessionManagement sessionManagement;

   List<String> cellList;

    // Sends the campaign settings to every connected client device; each client gets its own B party numbers when configured.
    private void sendtoBluetooth1(CampaignConfig config, LatLng latLng, boolean nonStop) {

        try {

            SendReceiveClass sendReceiver1 = ClientClass1.sendReceiveClass;
            SendReceiveClass2 sendReceiver2 = ClientClass2.sendReceiveClass;
            SendReceiveClass3 sendReceiver3 = ClientClass3.sendReceiveClass;
            SendReceiveClass4 sendReceiver4 = ClientClass4.sendReceiveClass;

            sessionManagement = SessionManagement.getSessionManagement(getApplicationContext());
            Database database = Database.openDatabase(getApplicationContext(),"SyncUUIDtable.db");
            JSONObject jsonObject = new JSONObject();
            // Every payload carries the nonstop flag, whatever test types are selected.
            if (nonStop) {
                jsonObject.put("nonstop", true);
            } else {
                jsonObject.put("nonstop", false);
            }
            // Web and stream tests are mutually exclusive with the other tests here: if either is
            // selected, ping, speed, HTTP, call and SMS fields are not sent even when those tests
            // are also set. The web test takes precedence over the stream test.
            if (config.hasTest(CampaignConfig.TestType.WEB_TEST)) {
                // A missing campaign name is sent as "UNTITLED" so clients always receive a name.
                jsonObject.put("campaignName", config.campaignName == null ? "UNTITLED" : config.campaignName);
                jsonObject.put("delay", config.delay);
                jsonObject.put("iterations", config.iterations);
                jsonObject.put("webtestURL", config.webtestURL);
                // latLng must be non-null; every branch reads it, and a null would throw outside
                // the JSONException catch.
                jsonObject.put("firstpointlat",latLng.latitude);
                jsonObject.put("firstpointlong",latLng.longitude);
            } else if (config.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                jsonObject.put("campaignName", config.campaignName == null ? "UNTITLED" : config.campaignName);
                jsonObject.put("delay", config.delay);
                jsonObject.put("iterations", config.iterations);
                jsonObject.put("streamRes", config.streamRes);
                jsonObject.put("streamUrl", config.streamUrl);
                jsonObject.put("videoduration", config.videoduration);
                jsonObject.put("firstpointlat",latLng.latitude);
                jsonObject.put("firstpointlong",latLng.longitude);
            } else {
                jsonObject.put("campaignName", config.campaignName == null ? "UNTITLED" : config.campaignName);
                jsonObject.put("delay", config.delay);
                jsonObject.put("iterations", config.iterations);
                jsonObject.put("firstpointlat",latLng.latitude);
                jsonObject.put("firstpointlong",latLng.longitude);

                if (config.hasTest(CampaignConfig.TestType.PING_TEST)) {
                    jsonObject.put("pingHost", config.pingHost);
                    jsonObject.put("pingPacketSize", config.pingPacketSize);
                }
                if (config.hasTest(CampaignConfig.TestType.SPEED_TEST)) {
                    jsonObject.put("ftpConnections", config.ftpConnections);
                    jsonObject.put("ftpFileSize", config.ftpFileSize);
                    jsonObject.put("ftpFilePath", config.ftpFilePath);
                    jsonObject.put("ftpServer", config.ftpServer);
                    jsonObject.put("ftpPassword", config.ftpPassword);
                    jsonObject.put("ftpUser", config.ftpUser);
                    jsonObject.put("ftpStopTime", config.ftpStopTime);
                }
                if (config.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST)) {
                    jsonObject.put("httpConnections", config.httpConnections);
                    jsonObject.put("httpFileSize", config.httpFileSize);
                    jsonObject.put("httpServer", config.httpServer);
                    jsonObject.put("httpsavePassword", config.httpsavePassword);
                    jsonObject.put("httpUploadFileSize", config.httpUploadFileSize);
                    jsonObject.put("httpFilePath", config.httpFilePath);
                    jsonObject.put("httpUser", config.httpUser);
                    jsonObject.put("httpPassword", config.httpPassword);
                    jsonObject.put("httpUploadServer", config.httpUploadServer);
                    jsonObject.put("httpStopTime", config.httpStopTime);
                }
                if (config.hasTest(CampaignConfig.TestType.CALL_TEST)) {
                    jsonObject.put("callDuration", config.callDuration);
                    jsonObject.put("phoneNumber", config.phoneNumber);
                }
                if (config.hasTest(CampaignConfig.TestType.SMS_TEST)) {
                    jsonObject.put("smsPhoneNumber", config.smsPhoneNumber);
                    jsonObject.put("smsWaitDuration", config.smsWaitDuration);
                }
            }

            // Four independent copies are made by round-tripping through a string, so the
            // per-client number overrides below change only that client's payload and never the
            // shared base object.
            JSONObject jsonObject1 = new JSONObject(jsonObject.toString());
            JSONObject jsonObject2 = new JSONObject(jsonObject.toString());
            JSONObject jsonObject3 = new JSONObject(jsonObject.toString());
            JSONObject jsonObject4 = new JSONObject(jsonObject.toString());

            // An empty session id for a client slot means no per-client test script is stored, so
            // that client receives the base payload unchanged.
            if (!sessionManagement.getc1s().isEmpty()) {
                // The stored per-client script is consulted only for the call and SMS numbers;
                // every other field is always taken from the campaign config.
                CampaignConfig cConfig =database.getTestScriptvalues(sessionManagement.getc1s());
                if (config.hasTest(CampaignConfig.TestType.CALL_TEST)) {
                    // The base value is removed first and then put back from either the stored
                    // script or the campaign, so the key is always present when CALL_TEST is
                    // selected, falling back to the campaign number when the client has none.
                    jsonObject1.remove("phoneNumber");
                    if (cConfig.phoneNumber != null) {
                        jsonObject1.put("phoneNumber", cConfig.phoneNumber);
                    } else {
                        jsonObject1.put("phoneNumber", config.phoneNumber);
                    }

                } if (config.hasTest(CampaignConfig.TestType.SMS_TEST)) {
                    jsonObject1.remove("smsPhoneNumber");
                    if (cConfig.smsPhoneNumber!=null){
                        jsonObject1.put("smsPhoneNumber",cConfig.smsPhoneNumber);
                    } else {
                        jsonObject1.put("smsPhoneNumber",config.smsPhoneNumber);
                    }
                }
            }
            if (!sessionManagement.getc2s().isEmpty()) {
                CampaignConfig cConfig =database.getTestScriptvalues(sessionManagement.getc2s());
                if (config.hasTest(CampaignConfig.TestType.CALL_TEST)) {
                    jsonObject2.remove("phoneNumber");
                    if (cConfig.phoneNumber != null) {
                        jsonObject2.put("phoneNumber", cConfig.phoneNumber);
                    } else {
                        jsonObject2.put("phoneNumber",config.phoneNumber);
                    }
                } if (config.hasTest(CampaignConfig.TestType.SMS_TEST)) { jsonObject2.remove("smsPhoneNumber");
                    if (cConfig.smsPhoneNumber!=null){
                        jsonObject2.put("smsPhoneNumber",cConfig.smsPhoneNumber);
                    } else {
                        jsonObject2.put("smsPhoneNumber",config.smsPhoneNumber);
                    }
                }
            }
            if (!sessionManagement.getc3s().isEmpty()) {
                CampaignConfig cConfig =database.getTestScriptvalues(sessionManagement.getc3s());
                if (config.hasTest(CampaignConfig.TestType.CALL_TEST)) {
                    jsonObject3.remove("phoneNumber");
                    if (cConfig.phoneNumber != null) {
                        jsonObject3.put("phoneNumber", cConfig.phoneNumber);
                    } else {
                        jsonObject3.put("phoneNumber",config.phoneNumber);
                    }
                } if (config.hasTest(CampaignConfig.TestType.SMS_TEST)) { jsonObject3.remove("smsPhoneNumber");
                    if (cConfig.smsPhoneNumber!=null){
                        jsonObject3.put("smsPhoneNumber",cConfig.smsPhoneNumber);
                    } else {
                        jsonObject3.put("smsPhoneNumber",config.smsPhoneNumber);
                    }
                }
            }
            if (!sessionManagement.getc4s().isEmpty()) {
                CampaignConfig cConfig =database.getTestScriptvalues(sessionManagement.getc4s());
                if (config.hasTest(CampaignConfig.TestType.CALL_TEST)) {
                    jsonObject4.remove("phoneNumber");
                    if (cConfig.phoneNumber != null) {
                        jsonObject4.put("phoneNumber", cConfig.phoneNumber);
                    } else {
                        jsonObject4.put("phoneNumber",config.phoneNumber);
                    }
                } if (config.hasTest(CampaignConfig.TestType.SMS_TEST)) { jsonObject4.remove("smsPhoneNumber");
                    if (cConfig.smsPhoneNumber!=null){
                        jsonObject4.put("smsPhoneNumber",cConfig.smsPhoneNumber);
                    } else {
                        jsonObject4.put("smsPhoneNumber",config.smsPhoneNumber);
                    }
                }
            }
            // A client whose connection holder is null is skipped silently, so sending succeeds
            // with zero to four connected clients.
            if (sendReceiver1!=null) {
                sendReceiver1.write(jsonObject1.toString().getBytes(StandardCharsets.UTF_8));
            }

            if (sendReceiver2!=null) {
                sendReceiver2.write(jsonObject2.toString().getBytes(StandardCharsets.UTF_8));
            }

            if (sendReceiver3!=null) {
                sendReceiver3.write(jsonObject3.toString().getBytes(StandardCharsets.UTF_8));
            }

            if (sendReceiver4!=null) {
                sendReceiver4.write(jsonObject4.toString().getBytes(StandardCharsets.UTF_8));
            }

            // The database is closed only on the success path; a JSONException thrown earlier
            // skips this close.
            if (database!=null) {
                database.closeDatabase();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class SpeedTestTimerWatcher implements TextWatcher{

        private final AlertDialog mDialog;

        public SpeedTestTimerWatcher(AlertDialog mDialog) {
            this.mDialog = mDialog;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * OK is allowed only for a stop time of 60 to 250 inclusive; an empty field disables it.
         */
        @Override
        public void afterTextChanged(Editable s) {

            String phoneNumberEntered = s.toString();

            if (!phoneNumberEntered.equals("")){
                // The field is expected to hold digits only; a non-numeric or overflowing value
                // such as "99999999999" would throw NumberFormatException here.
                int time = Integer.parseInt(phoneNumberEntered);
                if (time > 59 &&  time < 251){

                    CheckBox serverCheckBox = mDialog.findViewById(R.id.server_checkbox);

                    // With the server box checked, enabling goes through the shared helper;
                    // otherwise the positive button is enabled directly.
                    if(serverCheckBox.isChecked()){
                        changeOkButtonEnabled(mDialog);
                    }else {
                        Button button = (mDialog.getButton(Dialog.BUTTON_POSITIVE));
                        button.setEnabled(true);
                    }
                } else {
                    changeOkButtonDisabled(mDialog);
                }
            } else {
                changeOkButtonDisabled(mDialog);
            }

        }
    }

    private class SmsTextNumberWatcher implements TextWatcher{

        private final AlertDialog mDialog;
        private final EditText mEditText;
        public SmsTextNumberWatcher(AlertDialog mDialog, EditText editText) {
            this.mDialog = mDialog;
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * OK needs a non-empty number; if the wait field is filled it must be 30 to 180 inclusive,
         * and an empty wait field is accepted.
         */
        @Override
        public void afterTextChanged(Editable s) {

            String phoneNumberEntered = s.toString();
            sessionManagement = SessionManagement.getSessionManagement(getApplicationContext());
            // b becomes true if at least one client slot has a stored session id.
            boolean b = false;

            if(!sessionManagement.getc1s().isEmpty()){
                b=true;
            }
            if(!sessionManagement.getc2s().isEmpty()){
                b=true;
            }
            if(!sessionManagement.getc3s().isEmpty()){
                b=true;
            }
            if(!sessionManagement.getc4s().isEmpty()){
                b=true;
            }


            if (!phoneNumberEntered.equals("")){
                String s1 = mEditText.getText().toString();
                if (!s1.equals("")){
                    int time = Integer.parseInt(s1);
                    if (time > 29 &&  time < 181){
                        changeOkButtonEnabled(mDialog);
                    } else {
                        changeOkButtonDisabled(mDialog);
                    }
                } else {
                    changeOkButtonEnabled(mDialog);
                }

            } else {
                changeOkButtonDisabled(mDialog);
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NewCampaignActivity.this);
            boolean indoor = prefs.getBoolean("IndoorPref", false);
            boolean isSyncRequired = prefs.getBoolean("IndoorSync", false);
            int serverorclient =  sessionManagement.getserverorclient();
            // For an indoor synced run on the server side (serverorclient == 1), at least one
            // client must have its own B party numbers configured. This check runs last so it
            // overrides any enabling done above.
            if(indoor && isSyncRequired && serverorclient==1 && !b){
                changeOkButtonDisabled(mDialog);
                Toast.makeText(NewCampaignActivity.this,"Configure B party numbers for client devices",Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class StreamText implements TextWatcher{

        private final AlertDialog mDialog;
        private final View mView;

        public StreamText(AlertDialog mDialog, View view) {
            this.mDialog = mDialog;
            mView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Every URL change re-evaluates which resolution fields apply and always re-enables OK,
         * with no validation of the URL itself.
         */
        @Override
        public void afterTextChanged(Editable s) {

            String url = s.toString();

            boolean isNonYoutube = IsNonYouTube(url);
            android.util.Log.d("streamtest", "afterTextChanged: "+isNonYoutube);

            StreamResFields(mView, isNonYoutube);

            changeOkButtonEnabled(mDialog);

        }
    }

    private class SpeedTestWatcher implements TextWatcher{

        private final AlertDialog mDialog;

        public SpeedTestWatcher(AlertDialog mDialog) {
            this.mDialog = mDialog;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Connection count must be 1 to 9999 inclusive; an empty field disables OK.
         */
        @Override
        public void afterTextChanged(Editable s) {

            String connectionsEntered = s.toString();

            if (!connectionsEntered.equals("")){
                int numberOfConnections = Integer.parseInt(connectionsEntered);
                if (numberOfConnections > 0 && numberOfConnections < 10000){
                    changeOkButtonEnabled(mDialog);
                } else {
                    changeOkButtonDisabled(mDialog);
                }
            } else {
                changeOkButtonDisabled(mDialog);
            }
        }
    }

    /**
     * The view and context are held weakly so a finished activity can be collected while the
     * request runs; results are dropped if either has gone.
     */
    private static class getTowerDetailsFromServer extends AsyncTask<JSONObject, Void, String> {

        private final String CellTowerForUrl;
        private final SharedPreferences sharedPrefs;
        private final WeakReference<View> referenceCellTowerLayout;
        private final WeakReference<Context> referenceContext;
        private final ArrayAdapter<String> adapter;
        private final List<String> cellList;
        private final AlertDialog alertDialog;

        public getTowerDetailsFromServer(View view, Context context, String cellTowerForUrl, SharedPreferences preferences, ArrayAdapter<String> mAdapter, List<String> cellList, AlertDialog alertDialog) {
            CellTowerForUrl = cellTowerForUrl;
            sharedPrefs = preferences;
            referenceCellTowerLayout = new WeakReference<>(view);
            referenceContext = new WeakReference<>(context);
            adapter = mAdapter;
            this.cellList = cellList;
            this.alertDialog = alertDialog;

        }

        @Override
        protected String doInBackground(JSONObject... jsonObjects) {

            // Create HTTP Client
            BasicHttpParams myParams = new BasicHttpParams();
            // Both connect and read are capped at 10000 ms, so a dead server fails within about 10
            // s per phase.
            HttpConnectionParams.setConnectionTimeout(myParams, 10000);
            HttpConnectionParams.setSoTimeout(myParams, 10000);
            DefaultHttpClient httpClient = new DefaultHttpClient(myParams);

            try {

                HttpPost httpPost  = new HttpPost(CellTowerForUrl);
                // Attach JsonObject to PostRequest
                StringEntity se = new StringEntity(jsonObjects[0].toString());
                se.setContentType("application/json");
                httpPost.setEntity(se);

                // Making Post Request
                HttpResponse response = FirebasePerfHttpClient.execute(httpClient , httpPost );

                // Getting Server Response as Entity
                HttpEntity entity = response.getEntity();

                return EntityUtils.toString(entity);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Any network failure returns an empty string, which fails JSON parsing in
            // onPostExecute and shows the connectivity toast.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {

            // The list is cleared even when the UI has gone, so stale tower ids never remain after
            // a request.
            cellList.clear();

            View mView = referenceCellTowerLayout.get();
            Context context = referenceContext.get();

            if(mView!=null && context!=null) {
                mView.findViewById(R.id.cell_progress_bar).setVisibility(View.GONE);

                try {

                    JSONObject jsonObject = new JSONObject(s);

                    JSONArray serverJsonArray = jsonObject.getJSONArray("message");

                    // Each entry's "technology" picks the nested object holding its azimuth;
                    // entries with any other technology are ignored.
                    if (serverJsonArray.length() != 0) {
                        for (int i = 0; i < serverJsonArray.length(); i++) {

                            JSONObject perCellTower = serverJsonArray.getJSONObject(i);
                            String generation = perCellTower.getString("technology");

                            switch (generation) {
                                case "4G":
                                    String fourgAzimuth = perCellTower.getJSONObject("4G").getString("fourgAzimuth");
                                    // The server sends the literal text "null" for a missing
                                    // azimuth; such towers are skipped.
                                    if (!fourgAzimuth.equals("null")) {
                                        addCellDetailsToArray(context,perCellTower, fourgAzimuth);
                                    }
                                    break;
                                case "3G":
                                    String threegAzimuth = perCellTower.getJSONObject("3G").getString("threegAzimuth");
                                    if (!threegAzimuth.equals("null")) {
                                        addCellDetailsToArray(context,perCellTower, threegAzimuth);
                                    }
                                    break;
                                case "2G":
                                    String twogAzimuth = perCellTower.getJSONObject("2G").getString("twogAzimuth");
                                    if (!twogAzimuth.equals("null")) {
                                        addCellDetailsToArray(context,perCellTower, twogAzimuth);
                                    }
                                    break;
                            }
                        }

                        adapter.notifyDataSetChanged();

                        // OK is enabled only once at least one tower has been added to the list.
                        if (cellList.size() != 0) {
                            if(alertDialog!=null)
                                alertDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);

                        } else Toast.makeText(context, "No Nearest Cell Tower Found", Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(context, "No Nearest Cell Tower Found", Toast.LENGTH_SHORT).show();

                } catch (JSONException e) {
                    Toast.makeText(context, "Please check your internet connectivity and try again", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            super.onPostExecute(s);
        }

        /**
         * Adds a tower to the persisted "CellDetails" array and to the visible list. Towers with
         * azimuth "NS" are skipped.
         */
        private void addCellDetailsToArray(Context context,JSONObject perCellTower, String azimuthAngle) {

            if (!azimuthAngle.equals("NS")) {

                // An azimuth of 0 is stored as 360; both name the same bearing.
                if (azimuthAngle.equals("0"))
                    azimuthAngle = "360";

                try {

                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("Lat", perCellTower.getJSONArray("coords").get(0));
                    jsonObject.put("Long", perCellTower.getJSONArray("coords").get(1));
                    jsonObject.put("CID", perCellTower.get("cid"));
                    jsonObject.put("AzimuthAngle", azimuthAngle);


                    // If the stored array cannot be obtained, the tower is neither persisted nor
                    // listed.
                    JSONArray cellTowerArray = getCellDetail(context);
                    if (cellTowerArray != null) {

                        cellTowerArray.put(jsonObject);
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        android.util.Log.d("testingcell", "onClick: "+ cellTowerArray.toString());
                        // The preference is rewritten after every tower, with apply() writing
                        // asynchronously, so the stored array grows one entry at a time.
                        editor.putString("CellDetails", cellTowerArray.toString());
                        editor.apply();

                        cellList.add(jsonObject.get("CID").toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Byte multipliers in binary units: KB = 1024 and MB = 1024 * 1024 = 1048576.
     */
    private enum Unit {
        KB(1024),
        MB(1024 * 1024);

        private final long mValue;

        Unit(long value) {
            mValue = value;
        }

        public long value() {
            return mValue;
        }
    }

    /**
     * A static bridge that forwards every argument unchanged to the instance listener.
     */
    public static void setListenersLambda(NewCampaignActivity newCampaignActivity, View inflate, CheckBox checkBox, EditText editText, AlertDialog alertDialog, CheckBox checkBox1, EditText editText1, CompoundButton compoundButton, boolean b) {
        newCampaignActivity._lambda$setListeners$11(inflate, checkBox, editText, alertDialog, checkBox1, editText1, compoundButton, b);
    }

    private boolean hasCheckBox(int testType) {
        // Test types 3 through 6 inclusive are the ones that report having a check box.
        return testType == 3 || testType == 4 || testType == 5 || testType == 6;
    }
}
