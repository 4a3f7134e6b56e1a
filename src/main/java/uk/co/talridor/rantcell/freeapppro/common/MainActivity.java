/*
 * Launch screen that decides where the app goes next. onCreate reads several flags from default
 * SharedPreferences, starts Firebase, clears a stale test-running flag, may start a background
 * update check, and stores the device model once. It then either requests a permission set chosen
 * by SDK level or, once permissions have been handled, calls nextSteps directly. Every permission
 * path (the system result callback, the grant shortcut, the rationale case and the fine-location
 * launcher) ends in nextSteps, which opens the next activity and finishes this one. The class also
 * holds standalone helpers for root detection, settings-screen prompts and appending to a log file
 * in the external cache.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

public class MainActivity extends AppCompatActivity {

    private static final int LOCATION_REQUEST_CODE = 101;
    /**
     * Maps a permission request code to the string resource id explaining it. It is filled by
     * requestAppPermissions and must be created in onCreate before the first permission request.
     */
    private SparseIntArray mErrorString;
    private static final int REQUEST_CODE = 100; // used as a request code
    private static final int REQUEST_PERMISSIONS = 24;
    /*Variables*/
    private AlertDialog alertDialog;
    private Dialog lDialog;
    boolean isRootChecked;
    Context mContext;
    /**
     * AppAuthenticated and AccountStatus are loaded in onCreate before any permission call,
     * because nextSteps routes on them.
     */
    boolean checkedOnce = false, checkedPermissionOnce = false, AccountStatus, AppAuthenticated, DisclaimerAccepted, Runningtestcheck;
    /**
     * The "notAdded" sentinel matches the default used when reading DeviceModel, so the model is
     * detected and stored only on the first launch that finds no saved value.
     */
    String Model = "notAdded";
    private static final int DRAW_OVER_OTHER_APP_PERMISSION = 123;//my request code
    /**
     * Shared static writer that each writeToFile call reassigns and closes.
     */
    public static BufferedWriter out;

    /**
     * Reports root if a known superuser APK exists or if any "which su" command finds su.
     */
    public static boolean isRooted() {
        try {
            // A missing file is not an error here. An exception from the file check is swallowed
            // and the check falls through to the su probes.
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
        }
        // Each candidate is tried in turn and the first one that finds su ends the
        // check.
        return canExecuteCommand("/system/xbin/which su")
                || canExecuteCommand("/system/bin/which su")
                || canExecuteCommand("which su");
    }

    /**
     * Returns true when the process starts and exits with status 0. Its output is not examined.
     */
    private static boolean canExecuteCommand(String command) {
        boolean executedSuccesfully;
        try {
            // waitFor blocks the calling thread until the process ends. A command that cannot
            // start throws, and the catch then returns false.
            executedSuccesfully = Runtime.getRuntime().exec(command).waitFor() == 0;
        } catch (Exception e) {
            executedSuccesfully = false;
        }

        return executedSuccesfully;
    }

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts. The callback ignores isGranted and re-checks both location
     * levels. Fine location continues the flow, coarse-only shows the precise-location dialog, and
     * neither leaves the screen as it is.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        if (isFineLocationGranted()) {
                            nextSteps();
                        } else if (isCoarseLocationGranted()) {
                            showPreciseLocationRequiredDialog();
                        }
                    });

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated before the theme is set.
        setContentView(R.layout.toolbar);

        setTheme(R.style.Theme_Rantcell);

        mErrorString = new SparseIntArray();
        FirebaseApp.initializeApp(MainActivity.this);

        // If the service is not running, any saved test-running flag is stale. Clearing it stops
        // nextSteps from sending the user to the ongoing-results screen.
        if (!Utils.isServiceRunning(this)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
            editor.putBoolean("testRunningStatusnew", false);
            editor.apply();
        }

        SharedPreferences DisclaimerData = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences CheckUpdateData = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        DisclaimerAccepted = DisclaimerData.getBoolean("DisclaimerAccepted", false);
        Log.d("DisclaimerAccepted", "Loaded value: DisclaimerAccepted = " + DisclaimerAccepted);
        //Load network types once to make it fast
        NetworkManager.getNetworkClass(this);

        SharedPreferences Pref1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences Pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences Pref2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        AppAuthenticated = Pref1.getBoolean("AppAuthenticated", false);
        AccountStatus = Pref.getBoolean("AccountStatus", false);
        checkedOnce = Pref.getBoolean("checkedStatus", false);
        Model = Pref2.getString("DeviceModel", "notAdded");

        boolean autoUpdateRant = CheckUpdateData.getBoolean("CheckForNewUpdate", false);
        // The update check runs only when auto-update is enabled, the app is authenticated, and
        // the account status flag is set.
        if (autoUpdateRant && AppAuthenticated && AccountStatus) {
            String serverAddress = ApplicationSettings.getPref("url_address", null);
            Log.d("server_address", "onMenuItemClick: " + getAppVersion() + " " + serverAddress);
            new DownloadFileFromURL(this.getApplicationContext()).execute(serverAddress + "/service/appupdate/RantCell.apk?" + "appversion=" + getAppVersion());
        }

        // getDeviceName returns "" when both Build values are empty, and that case is stored as
        // "UNKNOWN MODEL" rather than an empty string.
        if(Model.equals("notAdded")){
            String  deviceModel =   getDeviceName();
            if(deviceModel.equals(" ") || deviceModel.isEmpty()){
                String unknownmodel = "UNKNOWN MODEL";
                SharedPreferences.Editor editor = Pref2.edit();
                editor.putString("DeviceModel", unknownmodel);
                editor.apply();
            } else{
                String MyDeviceModel = deviceModel;
                SharedPreferences.Editor editor = Pref2.edit();
                editor.putString("DeviceModel", MyDeviceModel);
                editor.apply();
            }
        }

        // checkedPermissionStatus becomes true only in onPermissionsGranted. Until every requested
        // permission is granted, this request block runs again on each launch.
        checkedPermissionOnce = Pref.getBoolean("checkedPermissionStatus", false);
        if (!checkedPermissionOnce) {

            // API 33 and above drops the storage permissions and adds POST_NOTIFICATIONS. The R
            // and S branches request the same four permissions.
            if (Build.VERSION.SDK_INT >= 33) {
                requestAppPermissions(new String[]{
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_NETWORK_STATE,
                                Manifest.permission.POST_NOTIFICATIONS,

                        },
                        R.string.runtime_permissions_txt,
                        REQUEST_PERMISSIONS);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                requestAppPermissions(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_NETWORK_STATE

                        },
                        R.string.runtime_permissions_txt,
                        REQUEST_PERMISSIONS);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requestAppPermissions(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_NETWORK_STATE

                        },
                        R.string.runtime_permissions_txt,
                        REQUEST_PERMISSIONS);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10 is the only branch that also asks for background location together
                // with the others.
                requestAppPermissions(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                                Manifest.permission.ACCESS_NETWORK_STATE

                        },
                        R.string.runtime_permissions_txt,
                        REQUEST_PERMISSIONS);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                requestAppPermissions(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_NETWORK_STATE

                        },
                        R.string.runtime_permissions_txt,
                        REQUEST_PERMISSIONS);
            } else {
                requestAppPermissions(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_NETWORK_STATE

                        },
                        R.string.runtime_permissions_txt,
                        REQUEST_PERMISSIONS);
            }

        } else {
            nextSteps();
        }
    }

    /**
     * Returns true when all-files access is not applicable (below API 30) or already held.
     * Otherwise it opens the all-files-access settings screen and returns false, so the caller can
     * stop and check again later.
     */
    private boolean checkStoragePermissionIsEnableForAndroid30() {
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // MANAGE_ALL_FILES_ACCESS is only available on android 11 (API 30) and above
            Log.d("testingpermission", "checkStoragePermission: " + Environment.isExternalStorageManager());
            if (!Environment.isExternalStorageManager()) {
                Uri uri = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Returns false whenever background location is missing on API 30 and above. If the system
     * will still show a rationale, it requests the permission directly. Otherwise it shows a
     * custom dialog that either requests again or opens the app details settings screen.
     */
    private boolean checkIfBackGroundLocationIsEnableForAndroid30() {
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                            REQUEST_PERMISSIONS);

                } else {

                    lDialog = new Dialog(MainActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
                    lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    lDialog.setContentView(R.layout.customised_dialog_view);
                    lDialog.setCancelable(false);

                    TextView title = (TextView) lDialog.findViewById(R.id.dialog_title);
                    title.setText("");
                    TextView message = (TextView) lDialog.findViewById(R.id.dialog_message);
                    message.setText("Please enable all permissions to function Rantcell App normally.If you enable never ask again , then click Open Setting and enable all permissions in there!For support contact support@company.example ! ");
                    Button ok = (Button) lDialog.findViewById(R.id.ok);
                    ok.setText(R.string.enable);
                    Button cancel = (Button) lDialog.findViewById(R.id.cancel);
                    cancel.setText("Open Setting");

                    ((Button) lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + MainActivity.this.getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            MainActivity.this.startActivity(intent);
                            lDialog.dismiss();
                        }
                    });

                    ((Button) lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                    REQUEST_PERMISSIONS);
                            lDialog.dismiss();

                        }
                    });
                    lDialog.show();
                }
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Request code 100 arrives in onRequestPermissionsResult, which treats every request code the
     * same way.
     */
    private void checkAndRequestPermissions() {
        // Update this list as per your application need.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

            // request Measurements Permission
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS}, 100);

        }

    }

    /**
     * Below API 30 this reports true without checking. From API 30 it defers to the
     * battery-optimization check.
     */
    private boolean extraPermissionForAndroid11Devices() {
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            flag = checkIfBatteryExceptionIsAdded();
        }
        return flag;
    }

    /**
     * Returns false and shows a non-cancellable dialog when the app is not exempt from automatic
     * permission removal. The dialog's Ok button opens the platform screen for that setting.
     */
    private boolean checkIfRevokeUsedAppPermissionIsDisabled() {
        boolean flag = true;
        PackageManager myPackageManager = getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.d("testingpermission", "checkifRevokeUsedAppPermissionIsDisabled: " + myPackageManager.isAutoRevokeWhitelisted());
            if (!myPackageManager.isAutoRevokeWhitelisted()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setCancelable(false)
                        .setTitle("Permission Request")
                        .setMessage("Please disable \"Remove permission if app isn't used\" to continue.\n\n" + "From \"Permissions >> Remove permission if app isn't used\"")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_AUTO_REVOKE_PERMISSIONS);
                                Uri uri = Uri.parse("package:" + getPackageName());
                                intent.setData(uri);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                MainActivity.this.startActivity(intent);

                            }
                        })
                        .create();
                builder.show();
                flag = false;
            }
        }

        return flag;
    }

    /**
     * Returns false while power-save mode is on (API 30 and above). The dialog button opens the
     * battery saver settings when the manufacturer string is exactly "samsung", and the power
     * usage summary otherwise.
     */
    private boolean checkIfBackgroundAppPermissionIsDisabled() {
        boolean flag = true;
        PowerManager powmanager = (PowerManager) getSystemService(POWER_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (powmanager.isPowerSaveMode()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setCancelable(false)
                        .setTitle("Permission Request")
                        .setMessage("Please disable \"Power Saving mode\" to continue.\n\n")

                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i("MANU", Build.MANUFACTURER);
                                if (Build.MANUFACTURER.equals("samsung")) {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            }
                        })
                        .create();
                builder.show();

                flag = false;
            }
        }

        return flag;
    }

    /**
     * Appends one timestamped entry to RantcellLogs.txt in the external cache directory. If that
     * directory is null or not writable, it writes nothing and says nothing. An IOException is
     * printed, not rethrown.
     */
    public void writeToFile(String data) {
        try {
            File externalCacheDir = getExternalCacheDir();
            if (externalCacheDir != null && externalCacheDir.canWrite()) {
                File path = externalCacheDir;
                File file = new File(path, "RantcellLogs.txt");
                FileWriter fw = new FileWriter(file, true);
                out = new BufferedWriter(fw);
                Calendar c = Calendar.getInstance();
                int month = c.get(Calendar.MONTH) + 1;
                int year = c.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, hence the +1. The 12-hour value 0 is printed as
                // 12. Minutes and seconds are not zero-padded, so 3:07:09 PM appears as "3:7:9
                // :PM".
                String timestamp = "Logged at" + c.get(Calendar.DATE) + "/" + month + "/" + year + "- Time :" + (c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR)) + ":" + (c.get(Calendar.MINUTE)) + ":" + c.get(Calendar.SECOND) + " :" + (c.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM") + "\n";
                // The inner finally closes the writer even when the write fails. The outer catch
                // then handles the IOException.
                try {
                    out.write(timestamp + data + "\n");
                } finally {
                    out.close();
                }
            }

        } catch (IOException e) {
            // Unable to create file, likely because external storage is
            // not currently mounted.
            e.printStackTrace();
        }
    }

    /**
     * When the app is not exempt from battery optimizations, this opens the system request screen
     * and returns false. The outcome is not awaited, so a later call must check again.
     */
    private boolean checkIfBatteryExceptionIsAdded() {
        boolean flag = true;
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            Uri uri = Uri.parse("package:" + packageName);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            flag = false;
        }
        return flag;
    }

    private void askForSystemOverlayPermission() {
        // The result comes back through startActivityForResult with request code 123.
        if (!Settings.canDrawOverlays(this)) {
            //If the draw over permission is not available open the settings screen
            //to grant the permission.
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), DRAW_OVER_OTHER_APP_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when all
        // results are granted. For example, [0, -1, 0] sums to -1. An empty result array, as when
        // the request is interrupted, also goes to nextSteps.
        int errorsCount = 0;
        for (int result : grantResults) {
            errorsCount += result;
        }
        if (grantResults.length > 0 && errorsCount == 0) {
            onPermissionsGranted(requestCode);
        } else {
            nextSteps();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("Main", "Use for close");
    }

    public void requestAppPermissions(final String[] requestedPermissions,
                                      final int stringId, final int requestCode) {
        // Stores the explanation string for this request code before anything else, so it is
        // recorded even when the request is skipped.
        mErrorString.put(requestCode, stringId);

        int permissionCheck = PackageManager.PERMISSION_GRANTED;
        boolean showRequestPermissions = false;
        for (String permission : requestedPermissions) {
            // Uses the same sum trick as onRequestPermissionsResult. Starting from 0, checking
            // four permissions with one denied gives -1, which takes the not-granted branch.
            permissionCheck = permissionCheck + ContextCompat.checkSelfPermission(this, permission);
            showRequestPermissions = showRequestPermissions || ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        }

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // If a rationale could be shown for any permission, the request is skipped and the
            // flow moves on without prompting. Otherwise the system dialog is shown, and its
            // result arrives in onRequestPermissionsResult.
            if (showRequestPermissions) {
                nextSteps();
            } else {
                ActivityCompat.requestPermissions(this, requestedPermissions, requestCode);
            }
        } else {
            onPermissionsGranted(requestCode);
        }
    }

    /**
     * finish inside nextSteps does not stop this method, so the flag is still saved after
     * navigation starts. Once saved, later launches skip the permission block in onCreate.
     */
    public void onPermissionsGranted(int requestCode) {
        nextSteps();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
        editor.putBoolean("checkedPermissionStatus", true);
        editor.apply();
    }

    private void logUser() {
        SharedPreferences Email = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String email = Email.getString("Email",null);
    }

    private boolean isFineLocationGranted() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isCoarseLocationGranted() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * With only coarse location held, this explains the need for precise location first. Otherwise
     * it asks for fine location through the launcher, whose callback continues the flow.
     */
    private void requestFineLocationPermission() {
        if (isCoarseLocationGranted()) {
            showPreciseLocationRequiredDialog();
        } else {
            requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }


    private void showPreciseLocationRequiredDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Precise Location Required")
                .setMessage("This app needs precise location (GPS) to function properly. Tap 'Grant' and enable 'Use precise location' under Location settings.")
                .setCancelable(false)
                .setPositiveButton("Grant", (dialog, which) -> {
                    // If the system can still show a rationale, the fine-location prompt can
                    // appear again. Otherwise the user is sent to the app details settings screen
                    // to enable precise location by hand.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                    } else {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Exit", (dialog, which) -> finish())
                .show();
    }

    public void nextSteps() {

        // An unauthenticated app always goes to IpIdentificationActivity first. In the
        // authenticated case, AccountStatus true and false route the same way.
        if (!AppAuthenticated) {
            Intent intent = new Intent(MainActivity.this, IpIdentificationActivity.class);
            startActivity(intent);
            finish();

        } else if (AccountStatus) {
            Runningtestcheck = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("testRunningStatusnew", false);
            // OngoingResultsActivity opens only when the service is running and the saved
            // test-running flag is set. Otherwise Launcher_Activity opens. In both cases
            // "LAUNCHED" is stored under "NO", and this activity finishes.
            if (Utils.isServiceRunning(this) && Runningtestcheck) {
                ApplicationSettings.putPref("NO", "LAUNCHED");
                Intent intent = new Intent(MainActivity.this, OngoingResultsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                ApplicationSettings.putPref("NO", "LAUNCHED");
                Intent intent = new Intent(MainActivity.this, Launcher_Activity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
                finish();
            }

        } else {
            Runningtestcheck = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("testRunningStatusnew", false);
            if (Utils.isServiceRunning(this) && Runningtestcheck) {
                ApplicationSettings.putPref("NO", "LAUNCHED");
                Intent intent = new Intent(MainActivity.this, OngoingResultsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
                finish();

            } else {
                ApplicationSettings.putPref("NO", "LAUNCHED");
                Intent intent = new Intent(MainActivity.this, Launcher_Activity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
                finish();
            }
        }

    }

    /**
     * Get the current device name and returns
     */
    public String getDeviceName() {
        // If the model already begins with the manufacturer, only the model is used. For example,
        // manufacturer "xyz" with model "xyz A1" gives "Xyz A1", and with model "A1" gives "Xyz
        // A1". An empty manufacturer matches any model.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private String capitalize(final String line) {
        // Returns "" for null or empty input, and onCreate stores that result as "UNKNOWN MODEL".
        if (line == null || line.length() == 0) {
            return "";
        }

        char first = line.charAt(0);
        if (Character.isUpperCase(first)) {
            return line;
        } else {
            // Only the first character changes. "xyz" becomes "Xyz", while "Xyz" is returned as
            // is.
            return Character.toUpperCase(first) + line.substring(1);
        }
    }

    /**
     * Custom dialog for re-requesting a given permission set. Enable requests the permissions
     * again with the same request code. Open Setting sends the user to the app details screen,
     * where permissions blocked by "never ask again" can still be turned on.
     */
    private void showEnablePermissions(final String[] requestedPermissions, final int requestCode) {
        lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lDialog.setContentView(R.layout.customised_dialog_view);
        lDialog.setCancelable(false);

        TextView title = (TextView) lDialog.findViewById(R.id.dialog_title);
        title.setText("");
        TextView message = (TextView) lDialog.findViewById(R.id.dialog_message);
        message.setText("Please enable all permissions to function Rantcell App normally.If you enable never ask again , then click Open Setting and enable all permissions in there!For support contact support@company.example ! ");
        Button ok = (Button) lDialog.findViewById(R.id.ok);
        ok.setText(R.string.enable);
        Button cancel = (Button) lDialog.findViewById(R.id.cancel);
        cancel.setText("Open Setting");

        ((Button) lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + MainActivity.this.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                MainActivity.this.startActivity(intent);
                lDialog.dismiss();
            }
        });

        ((Button) lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(MainActivity.this, requestedPermissions, requestCode);
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    /**
     * Returns null if the package lookup fails. The update URL in onCreate then contains
     * "appversion=null".
     */
    public String getAppVersion() {
        String versionName = null;
        try {
            PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Holds the context weakly so the background task does not keep it alive after the activity
     * finishes.
     */
    static class DownloadFileFromURL extends AsyncTask<String, String, String> {

        private final WeakReference<Context> referenceContext;
        String message;
        boolean dialog;

        public DownloadFileFromURL(Context refContext) {
            referenceContext = new WeakReference<Context>(refContext);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... String) {
            try {
                // The address comes from the UpdateVersionUrl preference, with a fixed fallback.
                // The string passed to execute is not read here.
                URL url = new URL(ApplicationSettings.getPref("UpdateVersionUrl", "https://updates.example/service/version"));
                // The connection is wrapped by Firebase Performance so the request is measured.
                // The wrapped object is then cast back to HttpURLConnection.
                URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                HttpURLConnection httpUrlConnection = (HttpURLConnection) connection;
                httpUrlConnection.setRequestMethod("GET");
                httpUrlConnection.setReadTimeout(30000);
                httpUrlConnection.setConnectTimeout(30000);
                httpUrlConnection.connect();
                // The response code is read before disconnect, because the code is the only thing
                // taken from the response.
                int respCode = httpUrlConnection.getResponseCode();
                httpUrlConnection.disconnect();

                // Returns "200" for HTTP 200, "Error" for any other status, and null when an
                // exception is thrown.
                if (respCode == HttpURLConnection.HTTP_OK) {
                    return "200";


                } else {
                    return "Error";

                }
            } catch (Exception error) {
                Log.e("Error: ", error.getMessage());

            }
            return null;


        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String applicationInputStream) {

            // Null and "Error" are both ignored, so only a 200 result can go further.
            if ((applicationInputStream != null) && (applicationInputStream.contains("200"))) {

                // AppUpdateAvailable is set only when dialog is true and the weak reference still
                // returns a context.
                if (dialog) {
                    Log.d("testing", "onPostExecute: " + 1);

                    Context applicationContext = referenceContext.get();
                    if (applicationContext != null) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
                        editor.putBoolean("AppUpdateAvailable", true);
                        editor.apply();
                    }
                }


            }
        }


    }


}
