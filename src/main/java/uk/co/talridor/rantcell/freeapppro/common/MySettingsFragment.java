/*
 * Builds the settings screen from R.xml.preferences and attaches click listeners that guard
 * checkbox preferences. Most of them read a stored flag and, when the feature is not allowed,
 * uncheck the box and may show a toast or dialog. The sampling interval preference opens a spinner
 * dialog whose choice is stored in milliseconds through ApplicationSettings and copied into
 * Utils.samplingInterval, after which its summary is rebuilt. Root-related alerts lead to the
 * overlay permission settings screen.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;

import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

/**
 * Fragment holding the app's settings preferences.
 */
public class MySettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "MySettingsFragment";
    CheckBoxPreference snapshot;
    CheckBoxPreference enableServiceMode;
    CheckBoxPreference UploadPref;
    CheckBoxPreference AutoUploadPref;
    CheckBoxPreference neighbourCell;
    CheckBoxPreference IndoorMapPref;
    CheckBoxPreference indoorSync;


    /**
     * Request code passed with the overlay permission intent so its result can be told apart in
     * onActivityResult.
     */
    private static final int DRAW_OVER_OTHER_APP_PERMISSION = 123;
    /**
     * Created in onCreatePreferences and used by onSharedPreferenceChanged.
     */
    private NotificationHandler mNotificationHandler;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Preferences must be inflated before the findPreference lookups below; each lookup is
        // null-checked so a key missing from the XML simply gets no listener.
        setPreferencesFromResource(R.xml.preferences,rootKey);

        mNotificationHandler = new NotificationHandler(requireContext());
        Preference gpsPreference = (Preference) findPreference("enableDisableGps");
        if (gpsPreference != null)
            gpsPreference.setOnPreferenceClickListener(new AndroidLocationPreferenceClickListener());

        UploadPref = (CheckBoxPreference) findPreference("UploadPref");
        if (UploadPref != null)
            UploadPref.setOnPreferenceClickListener(new UploadPreferenceChangeListener());

        neighbourCell = (CheckBoxPreference) findPreference("enableNeighbourCell");
        if (neighbourCell != null)
            neighbourCell.setOnPreferenceClickListener(new NeighbourCell());

        IndoorMapPref = (CheckBoxPreference) findPreference("IndoorPref");
        if (IndoorMapPref != null)
            IndoorMapPref.setOnPreferenceClickListener(new IndoorMapPreferenceChangeListener());

        indoorSync = (CheckBoxPreference) findPreference("IndoorSync");
        if (indoorSync != null)
            indoorSync.setOnPreferenceClickListener(new IndoorSyncTest());

        // The summary is set here once at creation and rebuilt again each time the dialog's OK
        // button stores a new value.
        Preference sampling           =(Preference) findPreference("sampling_interval");
        if (sampling!=null){
            setSamplingSummary(sampling, requireContext());
            sampling.setOnPreferenceClickListener(new CustomDropDown(requireContext()));
        }
    }

    private void setSamplingSummary(Preference sampling, Context context) {
        if(sampling==null || context==null){
            return;
        }

        // Integer division turns the stored milliseconds into whole seconds, so 2500 shows "2
        // sec." and an unset value falls back to 1000, showing "1 sec.".
        String summary = context.getResources().getString(R.string.sampling_description)+"\nCurrent value is "+ ApplicationSettings.getPref("sampling_interval", 1000)/1000+" sec.";
        SpannableStringBuilder builder = new SpannableStringBuilder(summary);

        Log.d(TAG, "setSamplingSummary: " + summary.length());

        // Span offsets are fixed character positions, not searched for. Bold runs from index 180
        // to the end, so the sampling_description text plus the appended line must reach past
        // these offsets for setSpan to accept them.
        builder.setSpan(new StyleSpan(Typeface.BOLD), 180, summary.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Yellow colours only the single character at index 199.
        builder.setSpan(new ForegroundColorSpan(Color.YELLOW), 199, 200, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        sampling.setSummary(builder);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only these two keys are acted on; any other key falls through the switch. For auto
        // pickup, the stored boolean (default false) is handed to the notification handler.
        switch (key){
            case "auto_pickup_enabled":
                mNotificationHandler
                        .enableAutoPickupNotification(prefs.getBoolean("auto_pickup_enabled", false));
                break;
            case "auto_reject_enabled":
                prefs.getBoolean("auto_reject_enabled", false);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Context cxt = requireContext();
        if (cxt != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cxt);
            prefs.getBoolean("testRunningStatusnew", false);
        }
    }


    /**
     * The dialog cannot be cancelled, so OK is the only way out; it first sends the user to the
     * overlay permission screen and then closes the dialog.
     */
    private void showServiceModeAlert() {
        Context cxt = requireContext();
        if (cxt != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
            builder.setTitle("");
            builder.setMessage("Please do not enable this option if device is not rooted. Please contact NetProbe support at help@netprobe.example to check if your device supports this feature.");
            builder.setCancelable(false);
            builder.setPositiveButton("ok", (dialog, which) -> {
                askForSystemOverlayPermission();
                dialog.cancel();
            });

            builder.show();
        }
    }

    /**
     * Shown when the root broadcast in LaunchBandLockClickListener fails; its OK button likewise
     * leads to the overlay permission request.
     */
    private void showBandLockingAlert() {
        Context cxt = requireContext();
        if (cxt != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
            builder.setTitle("");
            builder.setMessage("This device is not rooted or not supported. Please contact NetProbe support at help@netprobe.example to check if your device supports this feature.");
            builder.setCancelable(false);
            builder.setPositiveButton("ok", (dialog, which) -> {
                askForSystemOverlayPermission();
                dialog.cancel();
            });

            builder.show();
        }
    }



    /**
     * Replaces the preference's default click with a spinner dialog. The spinner position n stands
     * for n+1 seconds, and the stored value is that number of seconds times 1000.
     */
    class CustomDropDown implements Preference.OnPreferenceClickListener{
        Context mContext;
        public CustomDropDown(Context context){
            mContext = context;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            int sampling_interval = ApplicationSettings.getPref("sampling_interval", 1000);
            createDialog(sampling_interval, preference);
            // Returning false does not mark the click as handled, so the preference's own click
            // handling still proceeds after the dialog is shown.
            return false;
        }

        private void createDialog(int sampling_interval, Preference preference) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            View v = LayoutInflater.from(mContext).inflate(R.layout.sampling_interval_layout, null, false);
            Spinner Spinner = v.findViewById(R.id.spinner);

            android.widget.ArrayAdapter arrayAdapter = new ArrayAdapter(mContext, android.R.layout.simple_spinner_dropdown_item,
                    android.R.id.text1, mContext.getResources().getStringArray(R.array.intervalSampleLabel));
            Spinner.setAdapter(arrayAdapter);
            // Maps milliseconds to a spinner index: 1000 gives position 0 and 5000 gives position
            // 4, the reverse of the OK handler's mapping.
            Spinner.setSelection((sampling_interval/1000)-1);
            builder.setView(v)
                    .setTitle("Sampling Interval")
                    .setMessage("Please select the sampling interval.")
                    .setNegativeButton("Cancel", (dialog1, which) -> Log.d(TAG, "onClick: Cancelled"))
                    .setPositiveButton("Ok", (dialog1, which) -> {
                        // Position 2 gives (2+1)*1000 = 3000. The value is stored before
                        // setSamplingSummary runs, because the summary reads it back from
                        // ApplicationSettings and would otherwise show the old interval.
                        int interval = (Spinner.getSelectedItemPosition() + 1)*1000;
                        ApplicationSettings.putPref("sampling_interval", interval);
                        setSamplingSummary(preference, mContext);
                        Utils.samplingInterval = interval;
                    })
                    .setCancelable(false)
                    .show();
        }

    }

    public class LaunchBandLockClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Runs the broadcast through su, so it needs root access; when the command does not
            // succeed, the alert tells the user the device is unsupported.
            CommandResult result = Shell.SU.run("am broadcast -a android.provider.Telephony.SECRET_CODE -d android_secret_code://2263 com.sec.android.RilServiceModeApp");
            if (!result.isSuccessful()) {
                showBandLockingAlert();
            }
            // The click counts as handled whether or not the command succeeded.
            return true;
        }
    }


    public static class AutoUploadLogs implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            return false;
        }

    }

    public class IndoorMapPreferenceChangeListener implements Preference.OnPreferenceClickListener {

        /**
         * The box can stay checked only while the separate stored flag IndoorStatus is true.
         * Otherwise it is unchecked and a toast shows the indoor_subcri message.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Context cxt = requireContext();
            if (cxt != null) {
                boolean enabled = PreferenceManager.getDefaultSharedPreferences(cxt).getBoolean("IndoorStatus", false);
                if (!enabled) {
                    IndoorMapPref.setChecked(false);
                    Toast.makeText(cxt, R.string.indoor_subcri, Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
    }
    public class IndoorSyncTest implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Context cxt = requireContext();
            if (cxt != null) {
                // IndoorPref is the key of the indoor map checkbox, so sync can only stay checked
                // while the indoor map option is on.
                boolean enabled = PreferenceManager.getDefaultSharedPreferences(cxt).getBoolean("IndoorPref", false);
                if (!enabled) {
                    indoorSync.setChecked(false);
                    Toast.makeText(cxt, "Please Enable Indoor Feature.", Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }

    }

    public class AndroidLocationPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return true;
        }

    }

    public class UploadPreferenceChangeListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Reads the key "no" with default "no"; only a case-insensitive "yes" blocks uploads,
            // so an unset value leaves the box as the user set it.
            String noshare = ApplicationSettings.getPref("no", "no");
            if (noshare.equalsIgnoreCase("yes")) {
                DisabledShareAlertDialog();
                UploadPref.setChecked(false);
            }
            return true;
        }

    }

    public class AutoUploadPreferenceChangeListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Same rule as for manual upload, applied to the auto-upload box.
            String noshare = ApplicationSettings.getPref("no", "no");
            if (noshare.equalsIgnoreCase("yes")) {
                DisabledShareAlertDialog();
                AutoUploadPref.setChecked(false);
            }
            return true;
        }

    }


    public class Snapshot implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Unchecks the box whenever the stored SnapshotPref value is false or absent.
            if (!PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("SnapshotPref", false)) {
                snapshot.setChecked(false);
            }
            return true;
        }

    }
    /**
     * Marks the click as handled and takes no other action.
     */
    public static class SmsPreferenceChangeListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            return true;
        }
    }

    /**
     * Marks the click as handled and takes no other action.
     */
    public static class RemotePreferenceChangeListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            return true;
        }
    }


    public class NeighbourCell implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Context cxt = requireContext();
            if (cxt != null) {
                // Default true means an absent key leaves the box alone; only a stored false
                // unchecks it.
                boolean enabled = PreferenceManager.getDefaultSharedPreferences(cxt).getBoolean("enableNeighbourCell", true);
                if (!enabled) {
                    neighbourCell.setChecked(false);
                }
            }
            return true;
        }
    }

    public class ServiceModeFeatureClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // The alert appears only when the box is checked at the time the listener runs, not
            // when it is being cleared.
            if (enableServiceMode.isChecked()) {
                showServiceModeAlert();
            }

            return true;

        }
    }

    /**
     * Shows a non-cancelable dialog whose message text contains a contact email address.
     */
    public void DisabledShareAlertDialog() {
        Context cxt = requireContext();
        if (cxt != null) {
            View content = View.inflate(cxt, R.layout.sharedisabltextview, null);
            TextView textview = content.findViewById(R.id.message);
            SpannableString s = new SpannableString("This feature is disabled for you. please contact help@netprobe.example for any further queries");
            // Linkify turns the email address in the message into a span. LinkMovementMethod on
            // the TextView is what makes tapping that span open it; without it the link would show
            // but not respond.
            Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
            textview.setMovementMethod(LinkMovementMethod.getInstance());
            textview.setText(s);
            AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
            builder.setTitle("Feature disabled")
                    .setView(content)
                    .setCancelable(false)
                    .setPositiveButton("ok", (dialog, which) -> dialog.cancel());

            builder.show();
        }
    }

    private void askForSystemOverlayPermission() {
        // Acts only while the app may not yet draw over other apps. The "package:" URI opens the
        // permission screen for this package directly, and the result returns under request code
        // DRAW_OVER_OTHER_APP_PERMISSION.
        if (!Settings.canDrawOverlays(requireContext())) {
            Context cxt = requireContext();
            if (cxt != null) {
                // send user to the device settings
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + cxt.getPackageName()));
                startActivityForResult(myIntent, DRAW_OVER_OTHER_APP_PERMISSION);
            }
        }
    }

}
