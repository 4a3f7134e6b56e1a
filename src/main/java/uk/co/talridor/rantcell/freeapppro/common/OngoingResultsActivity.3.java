/*
 * Shows live results while a test campaign runs and lets the user abort it or move on to the
 * stored results. The activity is its own ServiceConnection: once connected it keeps the
 * CallTestBinder, gives it a main-thread progress handler, and every abort path goes through that
 * binder. onStart starts the network view and the periodic runnables, and onStop removes them
 * again. Back, home and the finish menu item read the shared "testRunningStatusnew" preference
 * together with mConfig to choose a cancel dialog, a "Please Wait Loading" toast or a return to
 * the launcher. Per-connection rows for the speed and HTTP tests are built once per count, and
 * their progress bars are then looked up by row index.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestBinder;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.BluetoothService1;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

/**
 * mBinder is non-null only between onServiceConnected and onServiceDisconnected, so each abort
 * path checks it first and does nothing without it.
 */
public class OngoingResultsActivity extends AppCompatActivity implements ServiceConnection, OnMapReadyCallback, BluetoothService1.SyncTestData {

    /**
     * Static, so it is shared by every instance of this screen; createConnectionsLayout resets it
     * to 0 whenever it builds a fresh set of rows.
     */
    static int lastPosition;
    /**
     * Set to true by every path that calls abortCampaign: the three dialogs and the finish menu
     * item.
     */
    public boolean mIsAborted;
    public MenuItem itemFinish;
    /**
     * Guards the finish item: 0 means it has not been pressed yet. The first press sets it to 1,
     * and later presses only show a toast. It goes back to 0 only in onDestroy.
     */
    int isonetime = 0;
    /**
     * Holds the last menu passed to onCreateOptionsMenu or startViewResults.
     */
    Menu menu_2;
    Runnable uiup;
    boolean mIndoorEnable;
    SupportMapFragment mapFragment;
    Runnable mStatusChecker;
    Runnable markerUpdated;
    RelativeLayout speedlayout;
    TableLayout calllayout;
    TableLayout pinglayout;
    TableLayout smslayout;
    TableLayout iperfupload;
    TableLayout iperfdownload;
    RelativeLayout httplayout;
    private Handler mapHandler;
    private MenuItem itemCloseicon;
    private BluetoothService1 mChatService = null;
    private NetworkMonitor mNetworkMonitor;
    private NetworkView mNetworkView;
    private Handler mHandler;
    private View mSpeedView;
    private View mHttpSpeedView;
    private LinearLayout mConnLayout;
    private LinearLayout mHttpConnLayoutDownload;
    private LinearLayout mHttpConnLayoutUpload;
    private CallTestBinder mBinder;
    private View mIndoorMap;
    /**
     * Set to true when the user confirms the indoor cancel dialog, before the binder is checked.
     */
    private boolean threadRun;
    private boolean isSsvTestSelected;
    private BroadcastReceiver mReceiver;
    private CampaignConfig mConfig;
    private boolean isMultiIndoorEnable;
    /**
     * Registered in onStart for six actions, but only for multi-indoor indoor runs. It is
     * unregistered only in onDestroy, where any failure is ignored.
     */
    BroadcastReceiver brboxcampaign;
    /**
     * Static copy of this activity's task id, refreshed on every focus change.
     */
    public static int mystaticvarTaskId;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mystaticvarTaskId=this.getTaskId();

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("onstart.ongoing results");
        // mStatusChecker runs once right away on the calling thread. onStop removes any of its
        // pending posts from mHandler.
        mNetworkView.start();
        mStatusChecker.run();
        // The marker updater runs only for outdoor runs (mIndoorEnable false) that have a map view
        // and an SSV test selected. onStop later removes its pending posts from mapHandler.
        if (!mIndoorEnable) {
            if (mIndoorMap != null) {
                if (isSsvTestSelected) {
                    markerUpdated.run();
                }
            }
        }
        // The monitor is fetched again on every start. The exact string "notSupported" hides both
        // APN rows, while null or any other value leaves them visible.
        mNetworkMonitor = NetworkMonitor.getInstance(this);
        String myapn = mNetworkMonitor.GetApnDetails();
        if (myapn != null) {
            if (myapn.equals("notSupported")) {
                TextView apntype = (TextView) findViewById(R.id.apn_name_type_text);
                apntype.setVisibility(View.GONE);
                TextView apnval = (TextView) findViewById(R.id.apnname_value);
                apnval.setVisibility(View.GONE);
            }
        }
        // The same receiver is registered for six actions. From Android 13 (TIRAMISU) a runtime
        // receiver must state whether it is exported, and RECEIVER_NOT_EXPORTED limits delivery to
        // this app's own broadcasts. Older versions have no such overload, so the two-argument
        // form is used there.
        if (isMultiIndoorEnable) {
            if (mIndoorEnable) {
                IntentFilter intentFilter = new IntentFilter("statusboxcamp");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(brboxcampaign, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(brboxcampaign, intentFilter);
                }
                IntentFilter intentFilter1 = new IntentFilter("statusbox2camp");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(brboxcampaign, intentFilter1, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(brboxcampaign, intentFilter1);
                }
                IntentFilter intentFilter2 = new IntentFilter("statusbox3camp");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(brboxcampaign, intentFilter2, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(brboxcampaign, intentFilter2);
                }
                IntentFilter intentFilter3 = new IntentFilter("statusbox4camp");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(brboxcampaign, intentFilter3, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(brboxcampaign, intentFilter3);
                }
                IntentFilter intentFilter4 = new IntentFilter("bmarkers");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(brboxcampaign, intentFilter4, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(brboxcampaign, intentFilter4);
                }
                IntentFilter intentFilter5 = new IntentFilter("babort");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(brboxcampaign, intentFilter5, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(brboxcampaign, intentFilter5);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While this screen is in front, the hardware volume keys change media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onBackPressed() {
        boolean testRunningStatusnew = PreferenceManager.getDefaultSharedPreferences(OngoingResultsActivity.this).getBoolean("testRunningStatusnew", false);
        if (mIndoorEnable && testRunningStatusnew && mConfig != null) {
            if (CampaignConfig.TestType.STREAM_TEST != null) {
                if (mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST) && testRunningStatusnew) {
                    createIndoorCancelDialog();
                } else {
                    createIndoorCancelDialog();
                }
            } else {
                createIndoorCancelDialog();
            }
        } else {
            if (mConfig != null) {
                if (mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST) && testRunningStatusnew) {
                    createCancelDialog();
                } else if (mConfig.hasTest(CampaignConfig.TestType.WEB_TEST) && testRunningStatusnew) {
                    webcreateCancelDialog();
                } else if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST) && testRunningStatusnew) {
                    webcreateCancelDialog();
                } else if (testRunningStatusnew) {
                    createCancelDialog();
                } else if (mConfig.hasTest(CampaignConfig.TestType.SPEED_TEST) && testRunningStatusnew) {
                    createCancelDialog();
                } else {
                    Intent intent = new Intent(OngoingResultsActivity.this, Launcher_Activity.class);
                    // These flags clear the whole task, so the launcher becomes the only activity
                    // and back cannot return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            } else {
                // Without a config the launcher is started with no flags, and this screen finishes
                // before the default back handling runs.
                startActivity(new Intent(OngoingResultsActivity.this, Launcher_Activity.class));
                finish();
                super.onBackPressed();
            }
        }
    }

    /**
     * Confirming aborts the campaign but keeps this screen open so the final results can be shown.
     * "No" only closes the dialog.
     */
    private void createCancelDialog() {
        new AlertDialog.Builder(OngoingResultsActivity.this).setMessage(R.string.interrupt_cancel).setIcon(android.R.drawable.ic_dialog_alert).setTitle(android.R.string.dialog_alert_title).setPositiveButton(R.string.yes, (dialog, which) -> {
            if (mBinder != null) {
                mBinder.abortCampaign();
                mIsAborted = true;
            }
        }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * Unlike createCancelDialog, confirming always moves to the campaign list and finishes, even
     * when mBinder is null and nothing could be aborted.
     */
    private void webcreateCancelDialog() {
        new AlertDialog.Builder(OngoingResultsActivity.this).setMessage(R.string.interrupt_cancel).setIcon(android.R.drawable.ic_dialog_alert).setTitle(android.R.string.dialog_alert_title).setPositiveButton(R.string.yes, (dialog, which) -> {
            if (mBinder != null) {
                mBinder.abortCampaign();
                mIsAborted = true;
                if (isMultiIndoorEnable) {
                    final long syncTestStartTime = PreferenceManager.getDefaultSharedPreferences(OngoingResultsActivity.this).getLong("syncTestStartTime", System.currentTimeMillis());
                }
            }
            startActivity(new Intent(OngoingResultsActivity.this, CampaignListActivity.class));
            finish();
        }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * Indoor cancel. The menu items are hidden and the screen moves to the campaign list only when
     * a binder exists. Both menu items must already be set by onCreateOptionsMenu.
     */
    private void createIndoorCancelDialog() {
        new AlertDialog.Builder(OngoingResultsActivity.this).setMessage(R.string.interrupt_cancel).setIcon(android.R.drawable.ic_dialog_alert).setTitle(android.R.string.dialog_alert_title).setPositiveButton(R.string.yes, (dialog, which) -> {
            threadRun = true;
            if (mBinder != null) {
                mBinder.abortCampaign();
                mIsAborted = true;
                if (isMultiIndoorEnable) {
                    final long syncTestStartTime = PreferenceManager.getDefaultSharedPreferences(OngoingResultsActivity.this).getLong("syncTestStartTime", System.currentTimeMillis());
                }
                itemCloseicon.setVisible(false);
                itemFinish.setVisible(false);
                startActivity(new Intent(OngoingResultsActivity.this, CampaignListActivity.class));
                finish();
            }
        }).setNegativeButton(R.string.no, null).show();
    }

    @Override
    protected void onStop() {
        Log.d("onStop");
        super.onStop();
        mNetworkView.stop();
        mHandler.removeCallbacks(mStatusChecker);
        mapHandler.removeCallbacks(markerUpdated);
        mHandler.removeCallbacks(uiup);
        mChatService = null;
        if (mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
                mReceiver = null;
            } catch (IllegalStateException is) {
                Log.d("exception");
            } catch (Exception e) {
                Log.d("exception");
            }
            Log.d("onDestroy");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isonetime = 0;
        if (mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
                mReceiver = null;
            } catch (IllegalStateException is) {
                Log.d("exception");
            } catch (Exception e) {
                Log.d("exception");
            }
            Log.d("onDestroy");
        }
        if (mIndoorEnable) {
            mapFragment.onDestroy();
        }
        // The exception is ignored because brboxcampaign is registered only for multi-indoor
        // indoor runs. Unregistering a receiver that was never registered throws.
        if (brboxcampaign != null) {
            try {
                unregisterReceiver(brboxcampaign);
                brboxcampaign = null;
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ongoing_results, menu);
        this.menu_2 = menu;
        itemFinish = menu.findItem(R.id.testrunningicon);
        itemCloseicon = menu.findItem(R.id.testing);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.testrunningicon) {
            // isonetime becomes 1 even if mBinder is null at that moment, so the item can trigger
            // at most one abort attempt per activity instance.
            if (isonetime == 0) {
                isonetime = 1;
                if (mBinder != null) {
                    mBinder.abortCampaign();
                    mIsAborted = true;
                    if (isMultiIndoorEnable) {
                        final long syncTestStartTime = PreferenceManager.getDefaultSharedPreferences(OngoingResultsActivity.this).getLong("syncTestStartTime", System.currentTimeMillis());
                        // For multi-indoor runs, sendtoBluetooth is also called with null and 1
                        // after the local abort.
                        sendtoBluetooth(null, 1);
                    }
                    itemFinish.setVisible(false);
                    itemCloseicon.setVisible(false);
                }
            } else {
                Toast.makeText(OngoingResultsActivity.this, "Request processing", Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (itemId == R.id.resultsviewicon || itemId == R.id.view) {
            // The database name comes from the "dbName" preference and may be null.
            // startViewResultsActivity does nothing while the test is still marked running.
            startViewResultsActivity(PreferenceManager.getDefaultSharedPreferences(OngoingResultsActivity.this).getString("dbName",
                    null));
            return true;
        } else if (itemId == android.R.id.home) {
            boolean testRunningStatusnew = PreferenceManager.getDefaultSharedPreferences(OngoingResultsActivity.this).getBoolean("testRunningStatusnew", false);
            if (mIndoorEnable && testRunningStatusnew && mConfig != null) {
                if (CampaignConfig.TestType.STREAM_TEST != null) {
                    if (mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST) && testRunningStatusnew) {
                        createIndoorCancelDialog();
                    } else {
                        createIndoorCancelDialog();
                    }
                } else {
                    createIndoorCancelDialog();
                }
            } else {
                if (mConfig != null) {
                    if (mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST) && testRunningStatusnew) {
                        createCancelDialog();
                    } else if (mConfig.hasTest(CampaignConfig.TestType.WEB_TEST) && testRunningStatusnew) {
                        Toast.makeText(getApplicationContext(), "Please Wait Loading", Toast.LENGTH_LONG).show();
                    } else if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST) && testRunningStatusnew) {
                        Toast.makeText(getApplicationContext(), "Please Wait Loading", Toast.LENGTH_LONG).show();
                    } else if (mConfig.hasTest(CampaignConfig.TestType.PING_TEST) && testRunningStatusnew) {
                        Toast.makeText(getApplicationContext(), "Please Wait Loading", Toast.LENGTH_LONG).show();
                    } else if (mConfig.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST) && testRunningStatusnew) {
                        Toast.makeText(getApplicationContext(), "Please Wait Loading", Toast.LENGTH_LONG).show();
                    } else {

                        Intent intent = new Intent(OngoingResultsActivity.this, Launcher_Activity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Intent intent = new Intent(OngoingResultsActivity.this, Launcher_Activity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both conditions must hold to count as still running: the service check and the preference
     * flag. In that case the view items are hidden. Otherwise the screen switches to finished
     * mode: finish and close are hidden, the view items are shown and notification id 2 is
     * cancelled.
     */
    public void startViewResults(final Menu menu) {
        this.menu_2 = menu;
        boolean testRunningStatusnew = PreferenceManager.getDefaultSharedPreferences(OngoingResultsActivity.this).getBoolean("testRunningStatusnew", false);
        if (Utils.isServiceRunning(this) && testRunningStatusnew) {
            menu.findItem(R.id.view).setVisible(false);
            menu.findItem(R.id.resultsviewicon).setVisible(false);
        } else {
            itemCloseicon.setVisible(false);
            itemFinish.setVisible(false);
            menu.findItem(R.id.view).setVisible(true);
            menu.findItem(R.id.resultsviewicon).setVisible(true);
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(2);
            }
            final Window window = getWindow();
        }
    }


    /**
     * Does nothing while "testRunningStatusnew" is true. Otherwise it opens ResultsActivity with
     * the name under "db_name" and finishes.
     */
    private void startViewResultsActivity(String dbName) {
        boolean testRunningStatusnew = PreferenceManager.getDefaultSharedPreferences(OngoingResultsActivity.this).getBoolean("testRunningStatusnew", false);
        if (!testRunningStatusnew) {
            startActivity(
                    new Intent(this, ResultsActivity.class).putExtra("db_name", dbName));
            finish();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d("onServiceConnected");
        mBinder = (CallTestBinder) service;
        mBinder.setProgressHandler(new MyProgressHandler(new Handler()));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d("onServiceDisconnected");
        mBinder = null;
    }

    /**
     * Appends one row per connection to connections_layout inside mSpeedView, labelled with
     * R.string.conn and i + 1. Example: numConns 3 gives rows for 1, 2 and 3. Existing rows are
     * not removed. Both directions are then reset to zero, and mConnLayout is set last, which lets
     * getProgressBar find the rows.
     */
    private void createConnectionsLayout(int numConns) {
        LinearLayout connLayout = (LinearLayout) mSpeedView.findViewById(R.id.connections_layout);
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < numConns; i++) {
            View view = inflater.inflate(R.layout.ongoing_speed_connections, null);
            Utils.setTextViewText(view, R.id.conn_label, getString(R.string.conn, i + 1));
            connLayout.addView(view);
        }
        clearSmsfield();
        setThroughputsText(true, 0, 0, 0);
        setThroughputsText(false, 0, 0, 0);
        lastPosition = 0;
        setCurrentSpeed(true, 0);
        setCurrentSpeed(false, 0);
        mConnLayout = connLayout;
    }

    /**
     * numconnhttpDownload sets the row count for both the download and the upload lists. The
     * server texts are read from mConfig, so mConfig must be non-null here.
     */
    private void createHttpConnectionsLayout(int numconnhttpDownload) {
        LinearLayout connhttpLayoutDownload = (LinearLayout) mHttpSpeedView.findViewById(R.id.httpconnections_Download_layout);
        LinearLayout connhttpLayoutUpload = (LinearLayout) mHttpSpeedView.findViewById(R.id.httpconnections_Upload_layout);
        LayoutInflater inflater = getLayoutInflater();
        TextView server_view = (TextView) mHttpSpeedView.findViewById(R.id.httpserver_value);
        TextView server_view2 = (TextView) mHttpSpeedView.findViewById(R.id.httpserver_upload);
        server_view.setVisibility(View.VISIBLE);
        server_view2.setText(mConfig.httpUploadServer);
        Utils.setTextViewText(mHttpSpeedView, R.id.httpserver_value, mConfig.httpServer);
        for (int i = 0; i < numconnhttpDownload; i++) {
            View view = inflater.inflate(R.layout.ongoing_httpspeed_connections, null);
            Utils.setTextViewText(view, R.id.httpconn_label,
                    getString(R.string.conn, i + 1));
            connhttpLayoutDownload.addView(view);
        }
        for (int j = 0; j < numconnhttpDownload; j++) {
            View view1 = inflater.inflate(R.layout.ongoing_httpspeed_connections, null);
            Utils.setTextViewText(view1, R.id.httpconn_label,
                    getString(R.string.conn, j + 1));
            connhttpLayoutUpload.addView(view1);
        }
        clearSmsfield();
        setHttpThroughputsText(true, 0L, 0L, 0L);
        setHttpThroughputsText(false, 0L, 0L, 0L);
        mHttpConnLayoutDownload = connhttpLayoutDownload;
        mHttpConnLayoutUpload = connhttpLayoutUpload;
    }

    /**
     * conn is the zero-based row index. An index outside the row range makes getChildAt return
     * null, so this returns null. If mConnLayout is not set yet, the exception is caught with
     * layout still null, which also gives null. Callers must check the result for null.
     */
    private ProgressBar getProgressBar(int conn) {
        View layout = null;
        try {
            layout = mConnLayout.getChildAt(conn);
            ProgressBar progressBar = layout == null ? null :
                    (ProgressBar) layout.findViewById(R.id.progress);
            return progressBar;
        } catch (Exception e) {
            return layout == null ? null : (ProgressBar) layout.findViewById(R.id.progress);
        }
    }

    /**
     * Same lookup as getProgressBar, but over the HTTP download rows and their httpprogress bar.
     * It returns null for a bad index or before the rows are built.
     */
    private ProgressBar getHttpProgressBarDownload(int conn) {
        View layoutDownload = null;
        try {
            layoutDownload = mHttpConnLayoutDownload.getChildAt(conn);
            ProgressBar httpprogressBarDownload = layoutDownload == null ? null : (ProgressBar) layoutDownload.findViewById(R.id.httpprogress);
            return httpprogressBarDownload;
        } catch (Exception e) {
            return layoutDownload == null ? null : (ProgressBar) layoutDownload.findViewById(R.id.httpprogress);
        }
    }

    /**
     * Upload counterpart of getHttpProgressBarDownload. The upload list has the same row count, so
     * the same index is valid in both lists.
     */
    private ProgressBar getHttpProgressBarUpload(int conn) {
        View layoutUpload = null;
        try {
            layoutUpload = mHttpConnLayoutUpload.getChildAt(conn);
            ProgressBar httpprogressBarUpload = layoutUpload == null ? null : (ProgressBar) layoutUpload.findViewById(R.id.httpprogress);
            return httpprogressBarUpload;
        } catch (Exception e) {
            return layoutUpload == null ? null : (ProgressBar) layoutUpload.findViewById(R.id.httpprogress);
        }
    }

    /**
     * Hides every result table first, so exactly one test's table ends up visible. The upload
     * table is the exception: it also shows the download table. A NullPointerException from views
     * not yet set up is swallowed, leaving the visibility as it was at that point.
     */
    private void setLayoutVisibilityToCurrentTest(int visibleLayoutId) {
        try {
            setLayoutVisibilityToGone();
            if (visibleLayoutId == R.id.table_layout_for_upload) {
                mIndoorMap.findViewById(R.id.table_layout_for_download).setVisibility(View.VISIBLE);
                mIndoorMap.findViewById(visibleLayoutId).setVisibility(View.VISIBLE);
            } else {
                mIndoorMap.findViewById(visibleLayoutId).setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException e) {    // some of the views may not be set up yet
        }
    }

    /**
     * All seven layout fields must be assigned. A null one throws, and
     * setLayoutVisibilityToCurrentTest catches the exception.
     */
    private void setLayoutVisibilityToGone() {
        pinglayout.setVisibility(View.GONE);
        httplayout.setVisibility(View.GONE);
        speedlayout.setVisibility(View.GONE);
        calllayout.setVisibility(View.GONE);
        smslayout.setVisibility(View.GONE);
        iperfupload.setVisibility(View.GONE);
        iperfdownload.setVisibility(View.GONE);
    }
}
