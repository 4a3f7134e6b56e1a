/*
 * Presents the app's preference screen from a resource and attaches click listeners that veto or
 * follow up individual checkbox toggles. Some listeners force a box back off when a gating stored
 * flag is false. The upload options are forced off when ApplicationSettings reports "yes" for the
 * "no" key. The service mode and band-locking entries lead to root-related warnings and an overlay
 * permission request. The activity also listens to shared preference changes from creation to
 * destruction, forwarding the auto pickup flag to a NotificationHandler, and recomputes service
 * mode availability in both onCreate and onResume.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.jrummyapps.android.shell.Shell;

import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Request code sent with the overlay permission settings request in
     * askForSystemOverlayPermission.
     */
    private static final int DRAW_OVER_OTHER_APP_PERMISSION = 123;
    private SharedPreferences prefs;
    /**
     * Kept as fields because the listeners and onResume change their checked or enabled state
     * after onCreate has found them.
     */
    CheckBoxPreference UploadPref, AutoUploadPref, enableServiceMode, snapshotfeature, IndoorMapPref, indoorSync, neighbourCell;

    @SuppressWarnings("deprecation")
    private NotificationHandler mNotificationHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Created before the change listener is registered, so onSharedPreferenceChanged can use
        // it from the first reported change.
        mNotificationHandler = new NotificationHandler(this);
        // Registered here and removed in onDestroy, so preference changes are only reported while
        // this activity exists.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Must run before any findPreference call, which finds nothing for keys that have not been
        // inflated yet.
        addPreferencesFromResource(R.xml.preferences);
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Preference myPref = (Preference) findPreference("enableDisableGps");
        myPref.setOnPreferenceClickListener(new AndroidLocationPreferenceClickListener());
        Preference launchBandLockingPreference = findPreference("launchBandLocking");
        enableServiceMode = (CheckBoxPreference) findPreference("ServiceModePref");

        enableServiceMode.setOnPreferenceClickListener(new ServiceModeFeatureClickListener());
        launchBandLockingPreference.setOnPreferenceClickListener(new LaunchBandLockClickListener());

        UploadPref = (CheckBoxPreference) findPreference("UploadPref");
        UploadPref.setOnPreferenceClickListener(new UploadPreferenceChangeListener());
        AutoUploadPref = (CheckBoxPreference) findPreference("FailedUploadPref");
        AutoUploadPref.setOnPreferenceClickListener(new AutoUploadPreferenceChangeListener());
        IndoorMapPref = (CheckBoxPreference) findPreference("IndoorPref");
        IndoorMapPref.setOnPreferenceClickListener(new IndoorMapPreferenceChangeListener());
        CheckBoxPreference tracelogs = (CheckBoxPreference) findPreference("tracelogs");
        tracelogs.setOnPreferenceClickListener(new AutoUploadLogs());
        CheckBoxPreference remotePref = (CheckBoxPreference) findPreference("RemotePref");
        remotePref.setOnPreferenceClickListener(new RemotePreferenceChangeListener());
        CheckBoxPreference SmsPref = (CheckBoxPreference) findPreference("SMSPref");
        SmsPref.setOnPreferenceClickListener(new SmsPreferenceChangeListener());

        indoorSync = (CheckBoxPreference) findPreference("IndoorSync");
        indoorSync.setOnPreferenceClickListener(new IndoorSyncTest());

        neighbourCell = (CheckBoxPreference) findPreference("enableNeighbourCell");
        neighbourCell.setOnPreferenceClickListener(new NeighbourCell());

        SharedPreferences userFeatureSetting = PreferenceManager.getDefaultSharedPreferences(this);

        // While a test is flagged as running, the service mode checkbox cannot be toggled;
        // onResume refines this by re-enabling it when no service is actually running.
        if (!userFeatureSetting.getBoolean("testRunningStatusnew", false)) {
            enableServiceMode.setEnabled(true);
        } else {
            enableServiceMode.setEnabled(false);
        }

        // When the stored value for the key "no" is "yes", compared ignoring case, both upload
        // options are forced off so a previously saved check is not shown.
        if (ApplicationSettings.getPref("no", "no").equalsIgnoreCase("yes")) {
            UploadPref.setChecked(false);
            AutoUploadPref.setChecked(false);
        }


    }

    @Override
    public void onBackPressed() {

        // Back always goes to the campaign list as a newly started activity, and this screen is
        // finished.
        Intent i = new Intent(SettingsActivity.this, CampaignListActivity.class);
        startActivity(i);
        finish();
        super.onBackPressed();
    }


    /*
     * Unregister the preference change listener
     */
    @Override
    protected void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Reacts to changes of the auto pickup and auto reject preferences
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        // Only the auto pickup key has an effect: its new value, defaulting to false, turns the
        // pickup notification on or off.
        if (key.equals("auto_pickup_enabled")) {
            boolean auto_pickup_enabled = sharedPreferences.getBoolean(
                    "auto_pickup_enabled", false);
            mNotificationHandler
                    .enableAutoPickupNotification(auto_pickup_enabled);
        }
        if (key.equals("auto_reject_enabled")) {
            boolean auto_reject_enabled = sharedPreferences.getBoolean(
                    "auto_reject_enabled", false);
        }

    }


    /**
     * Warns that the Service mode option needs a rooted, supported device
     */
    private void showServiceModeAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("");
        alert.setMessage("Please do not enable this option if device is not rooted. Please contact RantCell support at support@helpdesk.example to check if your device supports this feature.");
        // Not cancelable, so the dialog only closes through the OK button, which also runs the
        // overlay permission check.
        alert.setCancelable(false);
        alert.setPositiveButton("ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        askForSystemOverlayPermission();
                        dialog.cancel();
                    }
                });

        alert.show();

    }

    private void showBandLockingAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("");
        // Shown when the root command in LaunchBandLockClickListener fails; OK also runs the
        // overlay permission check before closing.
        alert.setMessage("This device is not rooted or not supported. Please contact RantCell support at support@helpdesk.example to check if your device supports this feature.");
        alert.setCancelable(false);
        alert.setPositiveButton("ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        askForSystemOverlayPermission();
                        dialog.cancel();
                    }
                });

        alert.show();

    }


    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences userFeatureSetting = PreferenceManager.getDefaultSharedPreferences(this);

        // Unlike onCreate, a running-test flag only disables service mode while
        // Utils.isServiceRunning confirms a service is up, so a stale flag does not lock the
        // checkbox.
        if (!userFeatureSetting.getBoolean("testRunningStatusnew", false)) {
            enableServiceMode.setEnabled(true);
        } else {
            if (Utils.isServiceRunning(this)) {
                enableServiceMode.setEnabled(false);

            } else {
                enableServiceMode.setEnabled(true);
            }
        }
        // Repeated on every resume so the upload boxes are shown off if the restriction was set
        // while this screen was in the background.
        if (ApplicationSettings.getPref("no", "no").equalsIgnoreCase("yes")) {
            UploadPref.setChecked(false);
            AutoUploadPref.setChecked(false);
        }
    }

    @SuppressWarnings("deprecation")
    public class AndroidLocationPreferenceClickListener implements
            Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference arg0) {
            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return true;
        }

    }

    public class SmsPreferenceChangeListener implements
            Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference arg0) {
            // Returning true marks the click as handled; the checkbox stores its own new state
            // before this listener runs.
            return true;
        }
    }

    public class ServiceModeFeatureClickListener implements
            Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference arg0) {
            // The checkbox has already toggled when this runs, so the warning appears only when
            // the user turns service mode on.
            if (enableServiceMode.isChecked()) {
                showServiceModeAlert();
            }
            return true;
        }
    }

    public class RemotePreferenceChangeListener implements
            Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference arg0) {
            return true;
        }
    }

    public class LaunchBandLockClickListener implements
            Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference arg0) {
            // su waits for the superuser prompt, so it runs off the main thread.
            new Thread(() -> {
                // Runs the broadcast through a root shell; any unsuccessful result of that command
                // leads to the warning dialog.
                if (!Shell.SU.run("am broadcast -a android.provider.Telephony.SECRET_CODE -d android_secret_code://2263 com.sec.android.RilServiceModeApp").isSuccessful()) {

                    // The dialog must be shown on the UI thread, so it is posted back from the
                    // worker thread.
                    runOnUiThread(() -> showBandLockingAlert());
                }
            }).start();
            return true;
        }
    }

    public class AutoUploadPreferenceChangeListener implements
            Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference arg0) {

            // When the restriction flag is set, the click is undone: the dialog explains why and
            // the box is set back off.
            if (ApplicationSettings.getPref("no", "no").equalsIgnoreCase("yes")) {

                DisabledShareAlertDialog();
                AutoUploadPref.setChecked(false);
                return true;
            } else {
                return true;
            }
        }
    }

    public class UploadPreferenceChangeListener implements
            Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference arg0) {

            // Same restriction check as the auto upload option, applied to the upload checkbox.
            if (ApplicationSettings.getPref("no", "no").equalsIgnoreCase("yes")) {
                DisabledShareAlertDialog();
                UploadPref.setChecked(false);
                return true;
            } else {
                return true;
            }
        }
    }

    public class Snapshot implements
            Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            SharedPreferences userFeatureSetting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Clears the snapshot checkbox when the stored SnapshotPref flag is false or missing.
            if (!userFeatureSetting.getBoolean("SnapshotPref", false)) {
                snapshotfeature.setChecked(false);
            } else {
                return true;
            }
            return true;
        }
    }

    public class IndoorMapPreferenceChangeListener implements
            Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference arg0) {
            SharedPreferences userFeatureSetting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Turning indoor maps on is refused unless the stored IndoorStatus flag is true; the
            // box is unchecked again and the indoor_subcri string is shown as a toast.
            if (!userFeatureSetting.getBoolean("IndoorStatus", false)) {
                do {
                    IndoorMapPref.setChecked(false);
                    Toast.makeText(SettingsActivity.this, R.string.indoor_subcri, Toast.LENGTH_SHORT).show();
                    break;
                } while (true);
                return true;
            } else {
                return true;
            }


        }
    }

    public class IndoorSyncTest implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            SharedPreferences userFeatureSetting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Indoor sync depends on the indoor map option: it reads IndoorPref, the key of
            // IndoorMapPref, and unchecks itself while that option is off.
            if (!userFeatureSetting.getBoolean("IndoorPref", false)) {
                do {
                    indoorSync.setChecked(false);
                    Toast.makeText(SettingsActivity.this, "Please Enable Indoor Feature.", Toast.LENGTH_SHORT).show();
                    break;
                } while (true);
                return true;
            } else {
                return true;
            }

        }
    }

    public class AutoUploadLogs implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returning false leaves the click to the framework's default handling; the checkbox
            // still toggles and stores its state.
            return false;
        }
    }

    public class NeighbourCell implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            SharedPreferences userFeatureSetting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Reads the value the click just stored for this checkbox, defaulting to true, and
            // sets the box off when it is false.
            if (!userFeatureSetting.getBoolean("enableNeighbourCell", true)) {
                do {
                    neighbourCell.setChecked(false);
                    break;
                } while (true);
            } else {
                return true;
            }
            return true;
        }
    }



    public void DisabledShareAlertDialog() {
        // The message goes in a custom view so its email address can be turned into a tappable
        // link.
        final View view = View.inflate(SettingsActivity.this, R.layout.sharedisabltextview, null);
        TextView textView = (TextView) view.findViewById(R.id.message);
        SpannableString s = new SpannableString("This feature is disabled for you. please contact support@helpdesk.example for any further queries");
        Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
        // Without LinkMovementMethod, the linkified text would look like a link but would not
        // respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(s);

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle("Feature disabled");
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();

    }

    /**
     * Check the Permission for system overlay
     *
     *
     */

    private void askForSystemOverlayPermission() {

        // If the draw over permission is not available open the settings screen
        // to grant the permission.
        if (!Settings.canDrawOverlays(this)) {
            // The package URI opens this app's own overlay permission page; nothing happens when
            // the permission is already granted.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, DRAW_OVER_OTHER_APP_PERMISSION);
        }
    }
}
