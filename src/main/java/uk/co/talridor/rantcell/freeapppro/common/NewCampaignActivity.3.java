package uk.co.talridor.rantcell.freeapppro.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputLayout;
import java.util.ArrayList;
import uk.co.talridor.rantcell.freeapppro.common.service.httpwebtest.HttpWebText;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

public class NewCampaignActivity extends AppCompatActivity implements OnMapReadyCallback {
    String SingaporeServer;

    private enum Unit {KB(1024), MB(1024 * 1024);
        private final long mValue;
        Unit(long value) {
            mValue = value;
        }
        public long value() {
            return mValue;
        }
    }

    // Shows the resolution fields for non-YouTube stream URLs and re-checks the OK button
    private class StreamText implements TextWatcher {
        private final AlertDialog mDialog;
        private final View mView;

        public StreamText(AlertDialog dialog, View view) {
            mDialog = dialog;
            mView = view;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The resolution fields are shown only for a non-YouTube URL, and the OK button is
            // re-checked after each edit.
            boolean nonYouTube = IsNonYouTube(s.toString());
            Log.d("streamtest", "afterTextChanged: " + nonYouTube);
            StreamResFields(mView, nonYouTube);
            changeOkButtonEnabled(mDialog);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    // Enables the OK button only for an upload size between 1 and 9999
    private class SpeedTestWatcher implements TextWatcher {
        private final AlertDialog mDialog;

        public SpeedTestWatcher(AlertDialog dialog) {
            mDialog = dialog;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            // An empty field disables OK before any parse, because parsing an empty string would
            // throw.
            if (!text.equals("")) {
                // Integer.parseInt throws NumberFormatException on text it cannot parse, such as a
                // value too large for an int; the field content is passed straight in.
                int size = Integer.parseInt(text);
                // The range is exclusive at both ends: 1 through 9999 enable OK, while 0 and 10000
                // disable it.
                if (size > 0 && size < 10000) {
                    changeOkButtonEnabled(mDialog);
                } else {
                    changeOkButtonDisabled(mDialog);
                }
            } else {
                changeOkButtonDisabled(mDialog);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    // Enables the OK button only for a ping packet size between 32 and 65500
    private class PingTextWatcher implements TextWatcher {
        private final AlertDialog mDialog;

        public PingTextWatcher(AlertDialog dialog) {
            mDialog = dialog;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            if (!text.equals("")) {
                // The packet size is parsed without a guard, so the field's content must parse as
                // an int.
                int packetSize = Integer.parseInt(text);
                // Both bounds are inclusive: 32 and 65500 enable OK, 31 and 65501 disable it.
                if (packetSize >= 32 && packetSize <= 65500) {
                    changeOkButtonEnabled(mDialog);
                } else {
                    changeOkButtonDisabled(mDialog);
                }
            } else {
                changeOkButtonDisabled(mDialog);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    // Re-checks the OK button whenever a field changes
    private class MyTextWatcher implements TextWatcher {
        private final AlertDialog mDialog;

        public MyTextWatcher(AlertDialog dialog) {
            mDialog = dialog;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit triggers a full re-check of the OK button rather than a check of this one
            // field.
            changeOkButtonEnabled(mDialog);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    // Enables the OK button only for a positive delay
    private class DelayTextWatcher implements TextWatcher {
        private final AlertDialog mDialog;

        public DelayTextWatcher(AlertDialog dialog) {
            mDialog = dialog;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            if (!text.equals("")) {
                // Zero and negative delays disable OK; any value of 1 or more enables it.
                if (Integer.parseInt(text) <= 0) {
                    changeOkButtonDisabled(mDialog);
                } else {
                    changeOkButtonEnabled(mDialog);
                }
            } else {
                changeOkButtonDisabled(mDialog);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    /**
     * Attaches the validation watchers and checkbox handlers for one campaign type: 1 traceroute,
     * 2 DNS, 3 ping, 4 HTTP speed, 5 streaming, 6 HTTP web. Any other value attaches nothing in
     * the switch.
     */
    private void setListeners(int dialogCampaignType,
                              View view, AlertDialog dialog) {


        EditText filesize2=view.findViewById(R.id.upload_size_edit);
        EditText timerEdit=view.findViewById(R.id.ftp_stop_time_sec);


        AppCompatEditText http_web_edit=view.findViewById(R.id.http_web_url);
        EditText timerEditHTTP=view.findViewById(R.id.http_stop_time_sec);
        // This reads the same view id as filesize2, so both names refer to one field.
        EditText filesizeHTTP=view.findViewById(R.id.upload_size_edit);

        EditText httpUploadServer = view.findViewById(R.id.httpuploadserver_edit);

        RadioGroup iperfRadioVal = view.findViewById(R.id.iperf_radio);
        AppCompatEditText iperfUdpBandwidth = view.findViewById(R.id.iperf_udp_bandwidth);

        AppCompatEditText iperfDurationVal = view.findViewById(R.id.iperf_duration_value);
        AppCompatEditText iperfHostVal = view.findViewById(R.id.iperf_host_value);
        AppCompatEditText iperfPortVal = view.findViewById(R.id.iperfport);

        TextInputLayout iperfPortLayout = view.findViewById(R.id.iperftextInputLayout);
        ConstraintLayout iperfPortSel = view.findViewById(R.id.iperf_port);

        switch (dialogCampaignType){
            // The same watcher instance is shared by every EditText returned by getEditTexts.
            case 1: // traceroute test
                // re-check the OK button whenever a field changes
                MyTextWatcher tracertTextWatcher = new MyTextWatcher(dialog);
                ArrayList<EditText> editTexts = getEditTexts(view);
                for (EditText editText : editTexts) {
                    editText.addTextChangedListener(tracertTextWatcher);
                }
                CheckBox continuousTest=view.findViewById(R.id.continuoustest_checkbox);
                continuousTest.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if(isChecked){
                        // Checking continuous test sets the iterations to 20, and unchecking it
                        // sets them back to 1. Either change overwrites any value the user typed.
                        Utils.setTextViewText(view, R.id.iterations_edit, "20");
                    } else {
                        Utils.setTextViewText(view, R.id.iterations_edit, "1");
                    }
                });

                break;

            case 2: // DNS test
                MyTextWatcher dnsTextWatcher = new MyTextWatcher(dialog);
                for (EditText editText : getEditTexts(view)) {
                    editText.addTextChangedListener(dnsTextWatcher);
                }

                // The delay watcher is added after the shared watcher on the delay field, so on
                // each edit its positive-delay check runs last and decides the OK state.
                DelayTextWatcher delayTextWatcher = new DelayTextWatcher(dialog);
                EditText delayTextView = view.findViewById(R.id.delay_edit);
                delayTextView.addTextChangedListener(delayTextWatcher);

                break;

            case 3: // ping test
                MyTextWatcher pingTextWatcher = new MyTextWatcher(dialog);
                for (EditText editText : getEditTexts(view)) {
                    editText.addTextChangedListener(pingTextWatcher);
                }

                // The packet-size range check is added after the shared watcher, so its result
                // wins on each edit of that field.
                PingTextWatcher pingTextSizeWatcher = new PingTextWatcher(dialog);
                EditText packetSize = view.findViewById(R.id.packet_size);
                packetSize.addTextChangedListener(pingTextSizeWatcher);

                // The host-field watcher receives the packet-size field, so host edits can take
                // the packet size into account.
                PingTextNumberWatcher pingTextNumberWatcher = new PingTextNumberWatcher(dialog, packetSize);
                EditText hostNumber = view.findViewById(R.id.host_edit);
                hostNumber.addTextChangedListener(pingTextNumberWatcher);

                break;

            case 4: // HTTP speed test
                MyTextWatcher httpTextWatcher = new MyTextWatcher(dialog);
                for (EditText editText : getEditTexts(view)) {
                    editText.addTextChangedListener(httpTextWatcher);

                }

                // filesize2 has both the shared watcher and the 1 to 9999 size watcher attached.
                // The size watcher runs last and decides the OK state.
                filesize2.addTextChangedListener(new SpeedTestWatcher(dialog));

                // One watcher instance is used for the download server field, and a separate
                // instance of the same type is used for the upload server field. Both are tied to
                // filesize2.
                HttpSpeedTestWatcher httpSpeedTestWatcher = new HttpSpeedTestWatcher(dialog, filesize2);
                EditText httpServerEdit = view.findViewById(R.id.httpserver_edit);

                httpServerEdit.addTextChangedListener(httpSpeedTestWatcher);
                EditText httpUploadServerEdit = view.findViewById(R.id.httpuploadserver_edit);

                httpUploadServerEdit.addTextChangedListener(new HttpSpeedTestWatcher(dialog, filesize2));
                HttpTestTimerWatcher httpTestTimerWatcher = new HttpTestTimerWatcher(dialog);
                timerEditHTTP.addTextChangedListener(httpTestTimerWatcher);
                break;

            case 6: // HTTP web test
                http_web_edit.addTextChangedListener(new HttpWebText(dialog));
                break;

            case 5: // streaming test
                StreamText streamText = new StreamText(dialog, view);
                for (EditText editText : getEditTexts(view)) {
                    editText.addTextChangedListener(streamText);
                }
                CheckBox streamCheckBox = view.findViewById(R.id.streamUrl_checkbox);
                streamCheckBox.setOnCheckedChangeListener((buttonView, isChecked)->{
                    if(isChecked){
                        // Checking manual URL entry disables OK and clears the URL field, so a URL
                        // has to be typed before the test can be accepted.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        disableStreamUrlFields(view);
                        Utils.setTextViewText(view, R.id.streamUrl_edit, null);

                    } else {
                        // Unchecking it enables OK and hides the resolution fields. The later
                        // re-check can still change the button's state.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        enableStreamUrlFields(view);
                        StreamResFields(view,  false);
                        changeOkButtonEnabled(dialog);

                    }
                });
                RadioGroup radioGroup=view.findViewById(R.id.streamRadioGroup);
                radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                    // Only one of the two URL spinners is visible at a time, depending on the
                    // selected radio button.
                    if (checkedId == R.id.radio_youtube) {
                        Spinner youtube=view.findViewById(R.id.streamUrl_spinner);
                        youtube.setVisibility(Spinner.VISIBLE);
                        Spinner non_youtube=view.findViewById(R.id.streamUrl_spinner2);
                        non_youtube.setVisibility(Spinner.GONE);
                    } else {
                        Spinner youtube=view.findViewById(R.id.streamUrl_spinner);
                        youtube.setVisibility(Spinner.GONE);
                        Spinner non_youtube=view.findViewById(R.id.streamUrl_spinner2);
                        non_youtube.setVisibility(Spinner.VISIBLE);
                    }
                });
                break;

            default:
                break;
        }

        // Only type 4 gets the HTTP checkbox handlers and only type 6 gets the custom-URL
        // checkbox. Types 5 and the rest get nothing more here.
        if(dialogCampaignType!=4){
            if(dialogCampaignType!=5){
                if(dialogCampaignType==6){
                    MaterialCheckBox customChechBox = view.findViewById(R.id.http_web_check_box);
                    customChechBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // With a custom URL chosen, the URL field is hidden and no longer
                            // blocks OK. Unchecking disables OK only when the field is empty.
                            if (isChecked){
                                http_web_edit.setVisibility(View.GONE);
                                changeOkButtonEnabled(dialog);
                            }else {
                                http_web_edit.setVisibility(View.VISIBLE);
                                if (http_web_edit.getText().toString().isEmpty()) {
                                    changeOkButtonDisabled(dialog);
                                }

                            }

                        }
                    });
                }
            }

        }
        else{
            CheckBox checkboxHTTP = view.findViewById(R.id.url_checkbox);
            CheckBox checkboxHTTPUpload=view.findViewById(R.id.uploadURL_checkbox);
            CheckBox uploadCheckbox=view.findViewById(R.id.upload_checkbox);
            CheckBox timeoutCheckbox=view.findViewById(R.id.http_server_timeout);
            // The timer layout is shown from the start for the HTTP test, whatever state the
            // timeout checkbox is in.
            enableTimerField(view,true);

            Log.d("HTTP_TEST", "http_server_timeout checked: " + timeoutCheckbox.isChecked());

            checkboxHTTPUpload.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if(isChecked){
                    LinearLayout tem=view.findViewById(R.id.httpuploadurl);
                    tem.setVisibility(LinearLayout.VISIBLE);
                }else{
                    LinearLayout tem=view.findViewById(R.id.httpuploadurl);
                    tem.setVisibility(LinearLayout.GONE);
                    // Hiding the upload URL section resets the upload server to port 5551 on the
                    // saved nearest server. SingaporeServer is the fallback when no server is
                    // saved.
                    SharedPreferences myPreferences1 = PreferenceManager.getDefaultSharedPreferences(this);
                    String Server = myPreferences1.getString("NearestServer", SingaporeServer);
                    String uploadServer = "http://"+Server+":5551/upload";
                    Utils.setTextViewText(view, R.id.httpuploadserver_edit, uploadServer);
                }
            });

            // OK is decided in a fixed order: a checked timeout needs a duration of 10 to 300
            // seconds, and a checked upload needs a nonzero size. An empty field leaves the button
            // as it was.
            checkboxHTTP.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    disableUrlFields(view);
                    if(timeoutCheckbox.isChecked()){
                        String timeout = timerEditHTTP.getText().toString();
                        if (timeout.length() > 0) {
                            int durationSecs = Integer.parseInt(timeout);
                            // The condition durationSecs > 9 && durationSecs < 301 accepts 10
                            // through 300 inclusive.
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                                    setEnabled(durationSecs > 9 && durationSecs < 301);
                        }
                    } else if(uploadCheckbox.isChecked()){
                        String uploadSz = filesize2.getText().toString();
                        if (uploadSz.length() > 0) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                                    setEnabled(Integer.parseInt(uploadSz) != 0);
                        }
                    } else {
                        changeOkButtonEnabled(dialog);
                    }
                } else {
                    enableUrlFields(view);
                    // When the URL is shown again, the upload size is checked before the timeout.
                    // Both must pass for OK to stay enabled.
                    if(uploadCheckbox.isChecked()){
                        String uploadSz = filesize2.getText().toString();
                        if (uploadSz.length() > 0) {
                            if(Integer.parseInt(uploadSz) == 0){
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            }else{
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                if(timeoutCheckbox.isChecked()){
                                    String timeout = timerEditHTTP.getText().toString();
                                    if (timeout.length() > 0) {
                                        int durationSecs = Integer.parseInt(timeout);
                                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                                                setEnabled(durationSecs > 9 && durationSecs < 301);
                                    }
                                }else{
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                }
                            }
                        }
                    } else if(timeoutCheckbox.isChecked()){
                        String timeout = timerEditHTTP.getText().toString();
                        if (timeout.length() > 0) {
                            int durationSecs = Integer.parseInt(timeout);
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                                    setEnabled(durationSecs > 9 && durationSecs < 301);
                        }
                    } else {
                        changeOkButtonEnabled(dialog);
                    }
                }
            });

            uploadCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    // OK is disabled first and enabled again only when the checks pass. If the
                    // size field is empty, it stays disabled.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    httpenableUploadFields(view);
                    String uploadsize = filesize2.getText().toString();
                    if (uploadsize.length() > 0) {
                        // When the upload size is 0, the timeout range alone can enable OK.
                        // Without a timeout, OK stays disabled.
                        if(Integer.parseInt(uploadsize) == 0){
                            //When upload size is 0.
                            //Check timeout checkbox state
                            if(timeoutCheckbox.isChecked()){
                                String timeout = timerEditHTTP.getText().toString();
                                if (timeout.length() > 0) {
                                    int durationSecs = Integer.parseInt(timeout);
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                                            setEnabled(durationSecs > 9 && durationSecs < 301);
                                }
                            }else{
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            }
                        }else{
                            //When upload size is not 0.
                            //Check timeout checkbox state
                            if(timeoutCheckbox.isChecked()){
                                String timeout = timerEditHTTP.getText().toString();
                                if (timeout.length() > 0) {
                                    int durationSecs = Integer.parseInt(timeout);
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                                            setEnabled(durationSecs > 9 && durationSecs < 301);
                                }
                            }else{
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            }

                        }
                    }
                } else {
                    // Unchecking upload enables OK unless a checked timeout holds an out-of-range
                    // duration.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    httpdisableUploadFields(view);
                    if(timeoutCheckbox.isChecked()){
                        String timeout = timerEditHTTP.getText().toString();
                        if (timeout.length() > 0) {
                            int durationSecs = Integer.parseInt(timeout);
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                                    setEnabled(durationSecs > 9 && durationSecs < 301);
                        }
                    }
                }
            });

            timeoutCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if(isChecked){
                    // With the timeout checked and an empty duration, the general re-check decides
                    // the OK state instead of the 10 to 300 second range.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    String timeout = timerEditHTTP.getText().toString();
                    enableTimerField(view, true);
                    if (timeout.length() > 0) {
                        int durationSecs = Integer.parseInt(timeout);
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                                setEnabled(durationSecs > 9 && durationSecs < 301);
                    } else {
                        changeOkButtonEnabled(dialog);
                    }
                } else {
                    //When Timeout checkbox is "unchecked"
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    // This uses the HTTP variant, which leaves the filesize views alone instead of
                    // toggling them by server_checkbox.
                    enableHttpTimerField(view, false);
                    // Check the state of upload checkbox with HTTP_test
                    if(uploadCheckbox.isChecked()){
                        // Once the timeout is off, a checked upload with a size of 0 disables OK.
                        String uploadSz = filesize2.getText().toString();
                        if (uploadSz.length() > 0) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                                    setEnabled(Integer.parseInt(uploadSz) != 0);
                        }
                    } else {
                        changeOkButtonEnabled(dialog);
                    }

                }
            });

            // Set unit button handler
            final Button btnUploadSize =view.findViewById(R.id.upload_size_btn);
            // Each tap switches the button label between the Unit names KB and MB. Any other label
            // becomes KB.
            btnUploadSize.setOnClickListener(button -> {
                Button b = (Button)button;
                CharSequence buttontext = b.getText();
                b.setText((buttontext.equals(Unit.KB.name())) ? Unit.MB.name() : Unit.KB.name());
            });

        }

    }

    /*http test 4*/
    protected void enableUrlFields(View view) {
        View label = view.findViewById(R.id.filesize_label);
        label.setVisibility(View.VISIBLE);

        View filesize = view.findViewById(R.id.filesize_spinner);
        filesize.setVisibility(View.VISIBLE);

        label = view.findViewById(R.id.httphost_label);
        label.setVisibility(View.GONE);

        EditText http_test_url = (EditText)view.findViewById(R.id.httpserver_edit);
        http_test_url.setVisibility(EditText.GONE);
    }

    /*http test 4*/
    protected void disableUrlFields(View view) {
        View label = view.findViewById(R.id.filesize_label);
        label.setVisibility(View.GONE);

        View filesize = view.findViewById(R.id.filesize_spinner);
        filesize.setVisibility(View.GONE);

        label = view.findViewById(R.id.httphost_label);
        label.setVisibility(View.VISIBLE);

        EditText http_test_url = (EditText)view.findViewById(R.id.httpserver_edit);
        http_test_url.setVisibility(EditText.VISIBLE);
        CheckBox checkBox1=view.findViewById(R.id.server_timeout);

    }

    /**
     * Restores list-based URL selection and shows only the spinner that matches the current radio
     * selection.
     */
    protected void enableStreamUrlFields(View view) {

        RadioGroup radioGroup=view.findViewById(R.id.streamRadioGroup);
        radioGroup.setVisibility(RadioGroup.VISIBLE);

        View label = view.findViewById(R.id.streamUrl_label);
        label.setVisibility(View.VISIBLE);

        label = view.findViewById(R.id.streamUrlM_label);
        label.setVisibility(View.GONE);

        View http_test_url = view.findViewById(R.id.streamUrl_edit);
        http_test_url.setVisibility(View.GONE);
        SpinnerControl(view);

    }
    /**
     * Shows the non-YouTube spinner only when that radio button is checked; any other state shows
     * the YouTube spinner. Neither spinner is hidden here.
     */
    protected void SpinnerControl(View view) {
        RadioGroup radioGroup=view.findViewById(R.id.streamRadioGroup);
        if (radioGroup.getCheckedRadioButtonId() == R.id.radio_non_youtube){
            Spinner non_youtube=view.findViewById(R.id.streamUrl_spinner2);
            non_youtube.setVisibility(Spinner.VISIBLE);
        }else {
            Spinner youtube=view.findViewById(R.id.streamUrl_spinner);
            youtube.setVisibility(Spinner.VISIBLE);
        }
    }
    /**
     * StreamResFields method helps to make the resolution setting text and spinner disable/enable
     * dynamically based on the user selection in the stream URL values.
     * @param view
     * @param a A boolean value based on this action will take place
     */
    protected void StreamResFields(View view, boolean a) {
        if (a==true){
            view.findViewById(R.id.stream_url_resolution).setVisibility(View.VISIBLE);
            view.findViewById(R.id.stream_resolution).setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.stream_url_resolution).setVisibility(View.GONE);
            view.findViewById(R.id.stream_resolution).setVisibility(View.GONE);
        }

    }
    /**
     * disableStreamUrlFields method helps to disable the URL list spinner and Radio button if user
     * decides to insert the url manually
     * @param view
     */
    protected void disableStreamUrlFields(View view){
        View label = view.findViewById(R.id.streamUrl_label);
        label.setVisibility(View.GONE);
        Spinner youtube = view.findViewById(R.id.streamUrl_spinner);
        youtube.setVisibility(Spinner.GONE);
        Spinner non_youtube = view.findViewById(R.id.streamUrl_spinner2);
        non_youtube.setVisibility(Spinner.GONE);
        label = view.findViewById(R.id.streamUrlM_label);
        label.setVisibility(View.VISIBLE);
        View http_test_url = view.findViewById(R.id.streamUrl_edit);
        http_test_url.setVisibility(View.VISIBLE);
        RadioGroup radioGroup=view.findViewById(R.id.streamRadioGroup);
        radioGroup.setVisibility(RadioGroup.GONE);

    }

    /*http test 4*/
    private void enableUploadFields(View view) {
        View upload = view.findViewById(R.id.upload_size_label);
        upload.setVisibility(View.VISIBLE);

        Button btnUploadSize = view.findViewById(R.id.upload_size_btn);
        btnUploadSize.setVisibility(Button.VISIBLE);

        EditText upload_edit=(EditText) view.findViewById(R.id.upload_size_edit);
        upload_edit.setVisibility(EditText.VISIBLE);
    }

    /**
     * Shows the upload size controls and the upload-URL checkbox, but keeps the upload URL section
     * collapsed until that checkbox is checked.
     */
    private void httpenableUploadFields(View view) {
        View upload = view.findViewById(R.id.upload_size_label);
        upload.setVisibility(View.VISIBLE);
        Button btnUploadSize = view.findViewById(R.id.upload_size_btn);
        btnUploadSize.setVisibility(Button.VISIBLE);
        EditText upload_edit=(EditText) view.findViewById(R.id.upload_size_edit);
        upload_edit.setVisibility(EditText.VISIBLE);
        LinearLayout tem=view.findViewById(R.id.httpuploadurl);
        tem.setVisibility(LinearLayout.GONE);
        CheckBox checkBox = view.findViewById(R.id.uploadURL_checkbox);
        checkBox.setVisibility(CheckBox.VISIBLE);

    }

    /**
     * This function decides how to construct the timer and related things
     * @param view
     * @param enable  This is basically a truth value and can be set for different scenarios
     */
    private void enableTimerField(View view, boolean enable){
        if(enable){
            view.findViewById(R.id.timer_edit_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.connections_label).setVisibility(View.GONE);
            view.findViewById(R.id.connections_spinner).setVisibility(View.GONE);
            view.findViewById(R.id.filesize_spinner).setVisibility(View.GONE);
            view.findViewById(R.id.filesize_label).setVisibility(View.GONE);
            view.findViewById(R.id.upload_layout).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.timer_edit_layout).setVisibility(View.GONE);
            view.findViewById(R.id.connections_label).setVisibility(View.VISIBLE);
            view.findViewById(R.id.connections_spinner).setVisibility(View.VISIBLE);

            CheckBox chk_server=view.findViewById(R.id.server_checkbox);
            if(chk_server.isChecked()) {
                view.findViewById(R.id.filesize_spinner).setVisibility(View.VISIBLE);
                view.findViewById(R.id.filesize_label).setVisibility(View.VISIBLE);
            }else {
                view.findViewById(R.id.filesize_spinner).setVisibility(View.GONE);
                view.findViewById(R.id.filesize_label).setVisibility(View.GONE);
            }
            view.findViewById(R.id.upload_layout).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Works like enableTimerField, except that the disable branch never changes the filesize
     * views' visibility.
     */
    private void enableHttpTimerField(View view, boolean enable){
        if(enable){
            view.findViewById(R.id.timer_edit_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.connections_label).setVisibility(View.GONE);
            view.findViewById(R.id.connections_spinner).setVisibility(View.GONE);
            view.findViewById(R.id.filesize_spinner).setVisibility(View.GONE);
            view.findViewById(R.id.filesize_label).setVisibility(View.GONE);
            view.findViewById(R.id.upload_layout).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.timer_edit_layout).setVisibility(View.GONE);
            view.findViewById(R.id.connections_label).setVisibility(View.VISIBLE);
            view.findViewById(R.id.connections_spinner).setVisibility(View.VISIBLE);
            view.findViewById(R.id.upload_layout).setVisibility(View.VISIBLE);
        }

    }
    /* Disable upload fields for http test */
    private void disableUploadFields(View view) {
        View upload = view.findViewById(R.id.upload_size_label);
        upload.setVisibility(View.GONE);

        Button btnUploadSize = view.findViewById(R.id.upload_size_btn);
        btnUploadSize.setVisibility(Button.GONE);

        EditText upload_edit=(EditText) view.findViewById(R.id.upload_size_edit);
        upload_edit.setVisibility(EditText.GONE);

    }
    /**
     * Hides the upload controls together with the upload URL section and its checkbox.
     */
    private void httpdisableUploadFields(View view) {
        View upload = view.findViewById(R.id.upload_size_label);
        upload.setVisibility(View.GONE);

        Button btnUploadSize = view.findViewById(R.id.upload_size_btn);
        btnUploadSize.setVisibility(Button.GONE);

        EditText upload_edit=(EditText) view.findViewById(R.id.upload_size_edit);
        upload_edit.setVisibility(EditText.GONE);

        LinearLayout tem=view.findViewById(R.id.httpuploadurl);
        tem.setVisibility(LinearLayout.GONE);

        CheckBox checkBox = view.findViewById(R.id.uploadURL_checkbox);
        checkBox.setVisibility(CheckBox.GONE);

    }
}
