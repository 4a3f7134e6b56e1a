package uk.co.talridor.rantcell.freeapppro.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.preference.PreferenceManager;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.checkbox.MaterialCheckBox;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SessionManagement;

public class NewCampaignActivity extends AppCompatActivity implements OnMapReadyCallback {
    private boolean mModified;
    public boolean mUploadPref;
    String SingaporeServer;
    SharedPreferences nonstoptest;
    private CampaignConfig mConfig;
    private SessionManagement sessionManagement;
    private ConfigAdapter mConfigAdapter;
    int mEXPORT;

    private String httpWebDefaultURL;

    private class OkClickListener implements DialogInterface.OnClickListener {
        private final View mView;
        private final int mItem;

        public OkClickListener(View v, int which) {
            mView = v;
            mItem = which;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (mItem) {
                case 0:
                    String name = ((EditText) mView.findViewById(R.id.campaign_name_edit)).getText()
                            .toString();
                    if(name.length() == 0) {
                        name = null;
                    }
                    mConfig.campaignName = name;
                    break;
                case 1:
                    // parseInt throws NumberFormatException on empty or non-numeric text; the
                    // ranges below are applied only after a successful parse.
                    mConfig.iterations =
                            Integer.parseInt(((EditText) mView.findViewById(R.id.iterations_edit))
                                    .getText().toString());

                    boolean allowUnlimitedExport = PreferenceManager.getDefaultSharedPreferences(NewCampaignActivity.this).getBoolean("AllowUnlimitedExport", false);
                    boolean nonstoptestrequested = nonstoptest.getBoolean("Nonstoptest",false);

                    if(((CheckBox)mView.findViewById(R.id.continuoustest_checkbox)).isChecked()){
                        SharedPreferences.Editor nonstoptestpref = nonstoptest.edit();
                        // The checkbox toggles the request against the stored "Nonstoptest" flag:
                        // if the test is already running, ticking it clears the request instead of
                        // setting it again.
                        if(nonstoptestrequested){
                            // Nonstop test already on: clear the request
                            nonstoptestpref.putBoolean("NonstoptestRequested", false);
                            nonstoptestpref.apply();
                        }
                        else{
                            // Request the nonstop test
                            nonstoptestpref.putBoolean("NonstoptestRequested", true);
                            nonstoptestpref.apply();
                            // The cap of 10 applies only when the nonstop request is being
                            // switched on; later branches may still lower the value, e.g. 10
                            // becomes 1 under the cap of 5.
                            if(mConfig.iterations>10){
                                Toast.makeText(NewCampaignActivity.this, getString(R.string.continuous_iterations_alert), Toast.LENGTH_SHORT).show();
                                mConfig.iterations = 10;
                            }
                        }
                    }
                    else{
                        SharedPreferences.Editor nonstoptestpref = nonstoptest.edit();
                        nonstoptestpref.putBoolean("NonstoptestRequested", false);
                        nonstoptestpref.apply();
                    }




                    if(allowUnlimitedExport){
                        // When unlimited export is allowed, anything from 6 upward resets to 1,
                        // not to 5; so typing 8 gives 1.
                        if (mConfig.iterations >= 6) {
                            Toast.makeText(NewCampaignActivity.this,
                                    getString(R.string.more_iterations_alert),
                                    Toast.LENGTH_SHORT).show();
                            mConfig.iterations = 1;
                        }
                        else{
                            if(mConfig.iterations<=0){
                                Toast.makeText(NewCampaignActivity.this, getString(R.string.zero_iteration_alert), Toast.LENGTH_SHORT).show();
                                mConfig.iterations = 1;
                            }

                        }
                    }
                    else {
                        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(NewCampaignActivity.this);
                        mUploadPref = preference.getBoolean("UploadPref", true);
                        if(mUploadPref) {
                            // Only when the export count is zero or below and 51 or more
                            // iterations are asked for does this open PurchaseActivity and finish;
                            // with a positive count a large value falls through to the cap of 5
                            // further down.
                            if(mEXPORT<=0 && mConfig.iterations >= 51) {
                                startActivity(new Intent(NewCampaignActivity.this, PurchaseActivity.class));
                                mConfig.iterations = 1;
                                finish();
                            }
                            else{
                                if(mConfig.iterations<=0){
                                    Toast.makeText(NewCampaignActivity.this, getString(R.string.zero_iteration_alert), Toast.LENGTH_SHORT).show();
                                    // This parse is overwritten at once by the next line, so the
                                    // value always ends as 1 here.
                                    mConfig.iterations = Integer.parseInt(((EditText) mView.findViewById(R.id.iterations_edit))
                                            .getText().toString());
                                    mConfig.iterations = 1;
                                }
                                else {
                                    if (mConfig.iterations >= 6) {
                                        Toast.makeText(NewCampaignActivity.this,
                                                getString(R.string.more_iterations_alert),
                                                Toast.LENGTH_SHORT).show();
                                        mConfig.iterations = 1;
                                    }
                                    else{
                                        if(mConfig.iterations<=0){
                                            Toast.makeText(NewCampaignActivity.this, getString(R.string.zero_iteration_alert), Toast.LENGTH_SHORT).show();
                                            mConfig.iterations = 1;
                                        }

                                    }
                                }
                            }
                        }
                        else {
                            if(mEXPORT>0) {
                                if (mConfig.iterations >= 6) {
                                    Toast.makeText(NewCampaignActivity.this,
                                            getString(R.string.more_iterations_alert),
                                            Toast.LENGTH_SHORT).show();
                                    mConfig.iterations = 1;
                                }
                                else{
                                    if(mConfig.iterations<=0){
                                        Toast.makeText(NewCampaignActivity.this, getString(R.string.zero_iteration_alert), Toast.LENGTH_SHORT).show();
                                        mConfig.iterations = 1;
                                    }

                                }
                            }
                            else {
                                // With uploads off and no export count, more than one iteration is
                                // not allowed: the alert is shown and the value drops back to 1.
                                if (mConfig.iterations > 1) {
                                    showUploadEnableAlert();
                                    mConfig.iterations = 1;
                                }
                                    else {
                                  if (mConfig.iterations <= 0) {
                                     Toast.makeText(NewCampaignActivity.this, getString(R.string.zero_iteration_alert), Toast.LENGTH_SHORT).show();
                                     mConfig.iterations = 1;
                               }
                          }
                        }
                    }
                    }


                    break;
                case 2:
                    mConfig.delay =
                            Integer.parseInt(((EditText) mView.findViewById(R.id.delay_edit))
                                    .getText().toString());
                    break;
                case 3:
                    mConfig.pingHost =
                            ((EditText) mView.findViewById(R.id.host_edit))
                                    .getText().toString();
                    mConfig.pingPacketSize =
                            Integer.parseInt(((EditText) mView.findViewById(R.id.packet_size))
                                    .getText().toString());
                    // Sizes outside 32..65500 fall back to 32, the same range PingTextWatcher uses
                    // to enable OK.
                    if (mConfig.pingPacketSize < 32 || mConfig.pingPacketSize > 65500) {
                        mConfig.pingPacketSize = 32;
                        Toast.makeText(NewCampaignActivity.this,
                                getString(R.string.more_ping_durations_alert),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 4:
                    boolean testforever = ((CheckBox) mView.findViewById(R.id.http_server_timeout)).isChecked();
                    // When the timeout box is ticked, the stop time comes from the seconds field;
                    // otherwise 0 is stored.
                    mConfig.httpStopTime = testforever ?
                            Long.parseLong(((EditText) mView.findViewById(R.id.http_stop_time_sec))
                            .getText().toString()) : 0;
                    String servername = "";

                    if (((CheckBox) mView.findViewById(R.id.url_checkbox)).isChecked()) {
                        mConfig.httpServer =
                                ((EditText) mView.findViewById(R.id.httpserver_edit))
                                        .getText().toString();
                    }
                    else {
                        String filename;
                        // A time-bound test always downloads the fixed largest file so it does not
                        // run out before the stop time; otherwise the spinner's size label gives
                        // the file name, e.g. "10mb" becomes "10mb.txt".
                        if(testforever){
                            filename = "1.5gb.txt";
                        }
                        else{
                            filename = ((Spinner) mView.findViewById(R.id.filesize_spinner)).getSelectedItem().toString() + ".txt";
                        }

                            // Falls back to SingaporeServer when no nearest server has been stored
                            // yet; SingaporeServer may itself be null if it was never assigned.
                            servername = PreferenceManager.getDefaultSharedPreferences(NewCampaignActivity.this)
                                    .getString("NearestServer", SingaporeServer);

                        mConfig.httpServer = "http://" + servername +":5551/" + filename;
                    }

                    // valueOf throws IllegalArgumentException unless the button text is exactly
                    // "KB" or "MB".
                    Unit u = Unit.valueOf(((Button)mView.findViewById(R.id.upload_size_btn)).getText().toString());
                    long multiplier = u.value();
                    boolean checkthecheckbox = ((CheckBox) mView.findViewById(R.id.upload_checkbox)).isChecked();
                    if(testforever){
                        // 1.5 GB
                        mConfig.httpUploadFileSize = checkthecheckbox ? 1610612736L : 0;
                    }
                    else {
                        // The size is in bytes: for example 5 with MB gives 5 × 1048576 = 5242880.
                        mConfig.httpUploadFileSize = checkthecheckbox ?
                                Long.parseLong(((EditText) mView.findViewById(R.id.upload_size_edit)).getText().toString()) * multiplier : 0;
                        if (((CheckBox) mView.findViewById(R.id.uploadURL_checkbox)).isChecked()) {
                            mConfig.httpUploadServer =
                                    ((EditText) mView.findViewById(R.id.httpuploadserver_edit))
                                            .getText().toString();
                        }
                    }
                    // Spinner positions start at 0, so position 0 means one connection.
                    mConfig.httpConnections = ((Spinner)
                            mView.findViewById(R.id.connections_spinner))
                            .getSelectedItemPosition() + 1;

                    servername = PreferenceManager.getDefaultSharedPreferences(NewCampaignActivity.this)
                            .getString("NearestServer", SingaporeServer);

                    String uploadURL = "http://" + servername + ":5551/upload";
                    mConfig.httpServer.contains(servername);
                    // This runs after the block above and sets the upload server for every case,
                    // so when the box is unticked the default upload URL on the nearest server
                    // replaces any earlier value.
                    if (((CheckBox) mView.findViewById(R.id.uploadURL_checkbox)).isChecked()) {
                        mView.findViewById(R.id.httpuploadserver_edit).setVisibility(View.VISIBLE);
                        mConfig.httpUploadServer =
                                ((EditText) mView.findViewById(R.id.httpuploadserver_edit))
                                        .getText().toString();
                    } else {
                        mConfig.httpUploadServer = uploadURL;
                        mView.findViewById(R.id.httpuploadserver_edit).setVisibility(View.GONE);
                    }



                    Log.d("testing", "onClick: "+mConfig.httpUploadFileSize +"   "+uploadURL);
                    break;

                case 5:
                    String serverName = PreferenceManager.getDefaultSharedPreferences(NewCampaignActivity.this)
                            .getString("NearestServer", SingaporeServer);
                    if (((CheckBox) mView.findViewById(R.id.streamUrl_checkbox)).isChecked()) {
                        // With a custom URL, resolution is kept only for links that IsNonYouTube
                        // accepts; otherwise streamRes is cleared.
                        mConfig.streamUrl =
                                getYouTubeId(((EditText) mView.findViewById(R.id.streamUrl_edit))
                                        .getText().toString());
                        if(IsNonYouTube(((EditText) mView.findViewById(R.id.streamUrl_edit)).getText().toString())) {
                            mConfig.streamRes = null;
                            // Positions 0 to 5 map to 240PX up to HighRes; any other position
                            // leaves streamRes null.
                            int selectedPos = ((Spinner)
                                    mView.findViewById(R.id.stream_url_resolution))
                                    .getSelectedItemPosition();
                            if (selectedPos == 0) {
                                mConfig.streamRes = "240PX";
                            } else if (selectedPos == 1) {
                                mConfig.streamRes = "360PX";
                            } else if (selectedPos == 2) {
                                mConfig.streamRes = "480PX";
                            } else if (selectedPos == 3) {
                                mConfig.streamRes = "720PX";
                            } else if (selectedPos == 4) {
                                mConfig.streamRes = "1080PX";
                            } else if (selectedPos == 5) {
                                mConfig.streamRes = "HighRes";
                            }
                        }
                        else{
                            mConfig.streamRes = null;
                        }
                    } else {
                        String configStreamUrl = null;
                        RadioGroup radioGroup = (RadioGroup) mView.findViewById(R.id.streamRadioGroup);
                        int radio_id = radioGroup.getCheckedRadioButtonId();
                        // The preset ids are chosen by spinner position; a position beyond 5
                        // leaves configStreamUrl null, so streamUrl becomes null.
                        if(radio_id == R.id.radio_youtube) {
                            int selectedPos = ((Spinner)
                                    mView.findViewById(R.id.streamUrl_spinner))
                                    .getSelectedItemPosition();
                            if (selectedPos == 0) {
                                configStreamUrl = "GYnvqUPNI8w";
                            }
                            else if(selectedPos == 1) {
                                configStreamUrl = "So2hz2IqalQ";
                            }
                            else if(selectedPos == 2) {
                                configStreamUrl = "JUPta1R_KOo";
                            }
                            else if(selectedPos == 3) {
                                configStreamUrl = "g_2On3jDCDw";
                            }
                            else if(selectedPos == 4) {
                                configStreamUrl = "1Rpl3Go-kRo";
                            }
                            else if(selectedPos == 5) {
                                configStreamUrl = "T-A2asWE_1s";
                            }
                        }

                        else{
                            int selectedPos = ((Spinner)
                                    mView.findViewById(R.id.streamUrl_spinner2))
                                    .getSelectedItemPosition();
                            if (selectedPos == 0) {
                                  // The built-in video on the nearest server is always played at
                                  // 1080PX; other positions leave the URL null.
                                  configStreamUrl = "http://" + serverName + ":5551/videos/RantcellLanding.mp4";

                                  mConfig.streamRes = "1080PX";
                            }
                        }
                        mConfig.streamUrl = configStreamUrl;

                    }
                    break;

                case 6:

                    if(((MaterialCheckBox)mView.findViewById(R.id.http_web_check_box)).isChecked())
                        mConfig.webtestURL = httpWebDefaultURL;
                    else{
                        AppCompatEditText button = (AppCompatEditText)mView.findViewById(R.id.http_web_url);

                        // A bare scheme prefix or empty text counts as no URL; webtestURL then
                        // keeps its old value and a message is shown.
                        if (!button.getText().toString().equals("https://")
                        && !button.getText().toString().equals("http://") && !button.getText().toString().equals("") ) {
                            mConfig.webtestURL = validHttpWebURL(button.getText().toString());
                        } else {
                            showMessage(getApplicationContext(), "Enter URL/Host");
                        }
                    }


                    break;

            }
            // This runs for every item, even when input was rejected, so the list redraws and the
            // campaign is marked modified.
            mConfigAdapter.notifyDataSetChanged();
            mModified = true;
        }
    }

    /**
     * Enables OK only for values from 30 to 180; on the server side of an indoor-sync combo it is
     * then disabled again unless at least one custom B-party number is stored.
     */
    private class SMSTextWatcher implements TextWatcher {
        private final AlertDialog mDialog;

        public SMSTextWatcher(AlertDialog dialog) {
            mDialog = dialog;
        }

        public void afterTextChanged(Editable s) {
            String inText = s.toString();
            sessionManagement = SessionManagement.getSessionManagement(getApplicationContext());
            boolean customNumPref = false;

            if (!sessionManagement.getc1s().isEmpty()){
                customNumPref = true;
            }
            if(!sessionManagement.getc2s().isEmpty()){
                customNumPref = true;
            }
            if(!sessionManagement.getc3s().isEmpty()){
                customNumPref = true;
            }
            if(!sessionManagement.getc4s().isEmpty()){
                customNumPref = true;
            }

            if (!inText.equals("")) {
                // parseInt throws on non-numeric or overflowing text; the watched field is
                // expected to accept digits only.
                int value = Integer.parseInt(inText);
                if (value > 29 && value < 181) {
                    changeOkButtonEnabled(mDialog);
                } else {
                    changeOkButtonDisabled(mDialog);
                }
            }else{
                changeOkButtonDisabled(mDialog);
            }


            SharedPreferences smssend = PreferenceManager.getDefaultSharedPreferences(NewCampaignActivity.this);
            boolean preffcombo = smssend.getBoolean("IndoorPref", false);
            boolean isServer_Condition = smssend.getBoolean("IndoorSync", false);
            int condition = sessionManagement.getserverorclient();
            // This check runs after the range check, so it overrides an enabled OK button.
            if(preffcombo && isServer_Condition && condition == 1) {
                if (!customNumPref){
                    changeOkButtonDisabled(mDialog);
                    Toast.makeText(NewCampaignActivity.this, "Configure B party numbers for client devices", Toast.LENGTH_SHORT).show();
                }
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Any edit, including clearing the field, re-enables OK.
     */
    private class MyTextWatcher implements TextWatcher {
        private final AlertDialog mDialog;

        public MyTextWatcher(AlertDialog dialog) {
            mDialog = dialog;
        }

        public void afterTextChanged(Editable s) {
            changeOkButtonEnabled(mDialog);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    private class PingTextWatcher implements TextWatcher {
        private final AlertDialog mDialog;

        public PingTextWatcher(AlertDialog dialog) {
            mDialog = dialog;
        }

        public void afterTextChanged(Editable s) {
            String inText = s.toString();
            if (!inText.equals("")) {

                int value = Integer.parseInt(inText);
                if (value >= 32 && value <= 65500) {
                    changeOkButtonEnabled(mDialog);
                } else {
                    changeOkButtonDisabled(mDialog);
                }
            }
            else {
                changeOkButtonDisabled(mDialog);
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Watches a second field: OK is disabled while that field is empty, and while it has text the
     * packet size field in mEditText must be empty or within 32..65500.
     */
    private class PingTextNumberWatcher implements TextWatcher {
        private final AlertDialog mDialog;
        private final EditText mEditText;

        public PingTextNumberWatcher(AlertDialog dialog, EditText editText) {
            mDialog = dialog;
            mEditText = editText;
        }

        public void afterTextChanged(Editable s) {
            String value = s.toString();
            if (!value.equals("")) {
                String inText = mEditText.getText().toString();
                if (!inText.equals("")) {
                    int in = Integer.parseInt(inText);
                    if (in >= 32 && in <= 65500) {
                        changeOkButtonEnabled(mDialog);
                    } else {
                        changeOkButtonDisabled(mDialog);
                    }
                }
                else{
                    // An empty packet size is accepted here; OkClickListener would then fail on
                    // parseInt.
                    changeOkButtonEnabled(mDialog);
                }
            }
            else {
                changeOkButtonDisabled(mDialog);
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Copies the chosen list entry into the phone field, moves the cursor to the end and closes
     * dialog 9.
     */
    private class PhoneItemClickListener implements DialogInterface.OnClickListener {
        private final EditText mPhoneView;

        public PhoneItemClickListener(EditText phone) {
            mPhoneView = phone;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ListView lw = ((AlertDialog) dialog).getListView();
            // The row view is built again from the adapter instead of reusing the visible one, so
            // only its text is read.
            TextView clickedView = (TextView) lw.getAdapter().getView(which, null, null);
            mPhoneView.setText(clickedView.getText());
            mPhoneView.setSelection(mPhoneView.getText().length());
            removeDialog(9);
        }
    }

    /**
     * Binary multipliers: KB is 2^10 bytes and MB is 2^20 bytes.
     */
    private enum Unit {
        KB(1024L),
        MB(1048576L);
        private final long mValue;

        private Unit(long value) {
            mValue = value;
        }

        public long value() {
            return mValue;
        }
    }


    /**
     * Wraps Apache's SSLSocketFactory so that sockets come from a TLS SSLContext whose trust
     * managers are built from the given store.
     */
    private static class SSLSocketFactoryEx extends SSLSocketFactory {

        /**
         * The field initializer runs before the constructor body, so getInstance may throw
         * NoSuchAlgorithmException, which the constructor declares.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public SSLSocketFactoryEx(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Validate server certificates against the given trust store, or the system one when null
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(truststore);

            // No key managers are given, so no client certificate is offered; a null SecureRandom
            // uses the default source.
            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an existing socket, such as one opened through a proxy; autoClose
            // decides whether closing the TLS socket also closes the inner one.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

}
