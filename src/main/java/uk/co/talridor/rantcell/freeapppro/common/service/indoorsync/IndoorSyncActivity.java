/*
 * Pairs this phone with up to four other phones over Bluetooth RFCOMM, with each channel tied to
 * one fixed UUID. One layout lists bonded phones, and tapping a row starts a client thread on that
 * row's channel. The other layout offers four listen buttons, each starting a server thread that
 * waits on its channel's UUID. Server threads broadcast CONNECTED or NOT CONNECTED, and a receiver
 * turns that into status text and static fields, which onResume reads back after the screen is
 * recreated. Receivers live from onStart to onStop, and a dialog assigns a test script to each
 * channel.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.indoorsync;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.service.HTTPUtils;

public class IndoorSyncActivity extends AppCompatActivity {

    /**
     * Service name passed with every listen call; all four server threads publish under this one
     * name and differ only by UUID.
     */
    private static final String APP_NAME = "BT";
    /**
     * Channel 1 UUID. ServerClass1 listens on it and row 0 of the device list connects with it, so
     * the same value on both phones is what lets channel 1 of one meet channel 1 of the other.
     */
    public static final UUID myuuid = UUID.fromString("54d1cc90-1169-11e2-892e-0800200c9a66");
    /**
     * Channel 2 UUID, used by ServerClass2, by row 1 of the device list and by ServerConnectAsync.
     */
    public static final UUID myuuid2 = UUID.fromString("a60f35f0-b93a-11de-8a39-08002009c666");
    /**
     * Channel 3 UUID, used by ServerClass3 and by row 2 of the device list.
     */
    public static final UUID myuuid3 = UUID.fromString("6acffcb0-1169-11e2-892e-0800200c9a66");
    /**
     * Channel 4 UUID, used by ServerClass4 and by row 3 of the device list.
     */
    public static final UUID myuuid4 = UUID.fromString("7b977d20-1169-11e2-892e-0800200c9a66");
    /**
     * Connection codes. ServerConnectAsync stores STATE_CONNECTING and STATE_CONNECTED in mState,
     * and the server threads put STATE_CONNECTING in the what field of the messages they obtain.
     */
    static final int STATE_LISTENING = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;
    static final int STATE_CONNECTION_FAILED = 4;
    static final int STATE_MESSAGE_RECEIVED = 5;
    /**
     * Filled in onCreate with the same four channel UUIDs, in channel order.
     */
    private ArrayList<UUID> mUuidList = new ArrayList<UUID>();
    private HashMap<String, Thread> mBtConnectionThreads = new HashMap<>();
    RecyclerView pairedlist;
    Button send, listen1, listen2, paired, listen3, listen4;
    Switch serverorclient, bonoff;
    RelativeLayout clientlayout, d1, d2, d3, d4;
    /**
     * Rows for the device list, replaced by db.getDeviceModelList each time bonded devices are
     * read.
     */
    ArrayList<DeviceModel> models = new ArrayList<>();
    public TextView clientstatus1, clientstatus2, clientstatus3, clientstatus4, statebox1, statebox2, statebox3, statebox4;
    Intent enableintent;
    /**
     * Last reported server status for each channel. These are static so they outlive this
     * instance: brbox finishes and restarts the activity, and the new instance's onResume redraws
     * the status from them. br keeps at most one channel's pair non-null.
     */
    public static String channel1state = null;
    /**
     * Text shown in front of a connected state: the remote name or address followed by " - ".
     */
    public static String channel1master = null;
    public static String channel2state = null;
    public static String channel2master = null;
    public static String channel3state = null;
    public static String channel3master = null;
    public static String channel4state = null;
    public static String channel4master = null;
    /**
     * This class only ever sets it to null, in onStop.
     */
    public static BluetoothService1 mChatService = null;
    public TextView devicename;
    /**
     * Paired phone for each channel slot, index 0 to 3, built by getBondedDevicescommon. A slot
     * stays null when fewer phones than slots were found.
     */
    BluetoothDevice[] bluetoothDevices;
    /**
     * Set to this in onCreate; mHandler skips its toasts for codes 5 and 4 while it is null.
     */
    public IndoorSyncActivity activity;
    /**
     * Kept so showConnectionAlert can detach and reattach the mode switch listener around a
     * programmatic revert.
     */
    CompoundButton.OnCheckedChangeListener listener = null;
    public DeviceAdapter1 adapter;
    /**
     * Set to this in onCreate and used for toasts, broadcasts and database access.
     */
    public Context context;
    int reqCode;
    int mState;
    /**
     * Latest listener thread per channel. Each listen button closes the previous thread's server
     * socket before replacing it, and onDestroy closes all four.
     */
    ServerClass1 serverClass1;
    ServerClass2 serverClass2;
    ServerClass3 serverClass3;
    ServerClass4 serverClass4;
    ArrayList<String> arraylistscandevice;
    public Database db;
    View topv;
    SessionManagement sessionManagement;
    /**
     * Shared between the device list set up in onCreate and the script list in clientconfig, which
     * overwrites it.
     */
    private RecyclerView.LayoutManager layoutManager1;

    /**
     * Builds the views, opens the database and seeds one row per channel, then restores the saved
     * mode and wires every button and switch. Everything from the database step on runs inside one
     * try, so an exception there is only printed and the listeners after that point stay unset.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_Rantcell);
        setContentView(R.layout.activity_indoor_sync);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView text_toolbar = (TextView) findViewById(R.id.text_title);
        text_toolbar.setText("Sync Devices");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        activity = this;
        pairedlist = (RecyclerView) findViewById(R.id.pairedlist);
        serverorclient = (Switch) findViewById(R.id.serverorclient);
        bonoff = (Switch) findViewById(R.id.bonoff);
        clientlayout = (RelativeLayout) findViewById(R.id.clientlayout);
        topv = (View) findViewById(R.id.topview);
        d2 = (RelativeLayout) findViewById(R.id.d2);
        paired = (Button) findViewById(R.id.paired);
        listen2 = (Button) findViewById(R.id.listen2);
        statebox1 = (TextView) findViewById(R.id.statebox1);
        statebox2 = (TextView) findViewById(R.id.statebox2);
        statebox3 = (TextView) findViewById(R.id.statebox3);
        statebox4 = (TextView) findViewById(R.id.statebox4);
        clientstatus2 = (TextView) findViewById(R.id.clientstatus2);
        clientstatus1 = (TextView) findViewById(R.id.clientstatus1);
        clientstatus3 = (TextView) findViewById(R.id.clientstatus3);
        clientstatus4 = (TextView) findViewById(R.id.clientstatus4);
        listen1 = (Button) findViewById(R.id.listen1);
        listen3 = (Button) findViewById(R.id.listen3);
        listen4 = (Button) findViewById(R.id.listen4);
        d1 = (RelativeLayout) findViewById(R.id.d1);
        d3 = (RelativeLayout) findViewById(R.id.d3);
        d4 = (RelativeLayout) findViewById(R.id.d4);
        devicename = (TextView) findViewById(R.id.devicename);
        // The same four UUIDs as the channel constants, in channel order.
        mUuidList.add(UUID.fromString("54d1cc90-1169-11e2-892e-0800200c9a66"));
        mUuidList.add(UUID.fromString("a60f35f0-b93a-11de-8a39-08002009c666"));
        mUuidList.add(UUID.fromString("6acffcb0-1169-11e2-892e-0800200c9a66"));
        mUuidList.add(UUID.fromString("7b977d20-1169-11e2-892e-0800200c9a66"));
        context = this;
        reqCode = 1;
        stringSet = new HashSet<>();
        arraylistscandevice = new ArrayList<>();
        // Bound to the main looper, so myRunnable runs on the UI thread; once run, it reposts
        // itself every 1000 ms until onStop removes it.
        handler = new Handler(getMainLooper());
        myRunnable = new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(myRunnable, 1000);
            }
        };
        sessionManagement = new SessionManagement(context);
        // context.databaseList() names the app's private database files. The loop looks for the
        // file name with the .db suffix to decide between creating the database and opening it.
        String DatabaseName = "SyncUUIDtable.db";
        String[] databaseList = context.databaseList();
        boolean DatabaseFound = false;
        for (String fileName : databaseList) {
            if (fileName.equals(DatabaseName)) {
                DatabaseFound = true;
            }
        }
        try {
            if (!DatabaseFound) {
                //If the database is not found, create database first.
                db = Database.createDatabase(this, "SyncUUIDtable");
            } else {
                //If the database exists, open it
                db = Database.openDatabase(context, "SyncUUIDtable.db");
            }

            // One call per channel UUID, with channel numbers 1 to 4 as the last argument. These
            // calls run on every start, whether the database was just created or reopened.
            db.insertOrUpdateNotificationsTableNew("", String.valueOf(myuuid), 0, 1);
            db.insertOrUpdateNotificationsTableNew("", String.valueOf(myuuid2), 0, 2);
            db.insertOrUpdateNotificationsTableNew("", String.valueOf(myuuid3), 0, 3);
            db.insertOrUpdateNotificationsTableNew("", String.valueOf(myuuid4), 0, 4);
            sessionManagement.insertSynctable(1);


            // Held in a field so every handler below, getBondedDevices and the permission callback
            // share one adapter.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            layoutManager1 = new LinearLayoutManager(this);
            pairedlist.setLayoutManager(layoutManager1);

            // These setChecked calls run before the listeners are attached further down, so
            // restoring the switches neither opens the reset dialog nor starts an enable request.
            if (bluetoothAdapter.isEnabled()) {
                bonoff.setChecked(true);
            }
            // A stored 1 shows clientlayout and hides the four channel panels and the top view,
            // and 0 does the reverse. Any other value leaves the visibility set by the layout
            // file.
            if (sessionManagement.getserverorclient() == 1) {
                clientlayout.setVisibility(View.VISIBLE);
                serverorclient.setChecked(true);
                d2.setVisibility(View.GONE);
                d1.setVisibility(View.GONE);
                d3.setVisibility(View.GONE);
                d4.setVisibility(View.GONE);
                topv.setVisibility(View.GONE);
            } else if (sessionManagement.getserverorclient() == 0) {
                clientlayout.setVisibility(View.GONE);
                d2.setVisibility(View.VISIBLE);
                d1.setVisibility(View.VISIBLE);
                d3.setVisibility(View.VISIBLE);
                d4.setVisibility(View.VISIBLE);
                topv.setVisibility(View.VISIBLE);
            }

            // The device's own Bluetooth name is read from the secure settings key and shown at
            // the top.
            devicename.setText(Settings.Secure.getString(getContentResolver(), "bluetooth_name"));
            // Registered during onCreate, before the activity starts, as the activity result API
            // requires. A cancelled enable request turns the switch back off. RESULT_OK only shows
            // a toast, while bonoffReceiver separately sets the switch on when the adapter reports
            // STATE_ON.
            ActivityResultLauncher<Intent> someActivityResultLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {

                            if (result.getResultCode() == Activity.RESULT_OK) {
                                // There are no request codes
                                Intent data = result.getData();
                                Toast.makeText(getApplicationContext(), "Bluetooth enabled", Toast.LENGTH_LONG).show();
                            } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                                Toast.makeText(getApplicationContext(), "Bluetooth not enabled", Toast.LENGTH_LONG).show();
                                bonoff.setChecked(false);
                            }
                        }
                    });
            // Re-reads bonded devices on demand through the same permission check as the first
            // load at the end of onCreate.
            paired.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getBondedDevices();
                }
            });
            // If the old channel 2 thread is still blocked in accept, closing its server socket
            // makes accept throw. That thread then broadcasts NOT CONNECTED on cstatus2 and ends,
            // and a fresh listener starts on the same UUID.
            listen2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!bluetoothAdapter.isEnabled()) {
                        Toast.makeText(context, "Bluetooth Disabled", Toast.LENGTH_SHORT).show();
                    } else {
                        closeServerSocket(serverClass2 != null ? serverClass2.mServerSocket : null);
                        serverClass2 = new ServerClass2(context);
                        serverClass2.start();
                        Toast.makeText(context, "Click on Master device channel-2 item to Connect", Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Same replace-and-listen sequence as channel 2, here on myuuid with the cstatus
            // action.
            listen1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!bluetoothAdapter.isEnabled()) {
                        Toast.makeText(context, "Bluetooth Disabled", Toast.LENGTH_SHORT).show();
                    } else {
                        closeServerSocket(serverClass1 != null ? serverClass1.mServerSocket : null);
                        serverClass1 = new ServerClass1(context);
                        serverClass1.start();
                        Toast.makeText(context, "Click on Master device channel-1 item to Connect", Toast.LENGTH_LONG).show();
                    }
                }
            });
            listen3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!bluetoothAdapter.isEnabled()) {
                        Toast.makeText(context, "Bluetooth Disabled", Toast.LENGTH_SHORT).show();
                    } else {
                        // Each channel closes its earlier server before starting a new one; channel
                        // 3 also closes the connection that server accepted.
                        if (serverClass3 != null) {
                            closeServerSocket(serverClass3.mServerSocket);
                            serverClass3.resetConnection();
                            serverClass3 = null;
                        }
                        serverClass3 = new ServerClass3(context);
                        serverClass3.start();
                        Toast.makeText(context, "Click on Master device channel-3 item to Connect", Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Same replace-and-listen sequence, here on myuuid4 with the cstatus4 action.
            listen4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!bluetoothAdapter.isEnabled()) {
                        Toast.makeText(context, "Bluetooth Disabled", Toast.LENGTH_SHORT).show();
                    } else {
                        closeServerSocket(serverClass4 != null ? serverClass4.mServerSocket : null);
                        serverClass4 = new ServerClass4(context);
                        serverClass4.start();
                        Toast.makeText(context, "Click on Master device channel-4 item to Connect", Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Every change of the mode switch asks for confirmation first; showConnectionAlert
            // turns the switch back itself if the user cancels.
            listener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton
                                                     compoundButton, boolean isChecked) {
                    showConnectionAlert(isChecked);

                }
            };
            serverorclient.setOnCheckedChangeListener(listener);


            // Turning the switch on asks the system to enable Bluetooth, first checking the Nearby
            // Devices permission on API 31 and up. Turning it off calls disable and flips the
            // switch back if that fails.
            bonoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton
                                                     compoundButton, boolean isChecked) {

                    if (isChecked) {
                        if (bluetoothAdapter == null) {
                            // Device doesn't support Bluetooth
                            Toast.makeText(getApplicationContext(), "Bluetooth doesnot support", Toast.LENGTH_LONG).show();
                        } else {
                            if (!bluetoothAdapter.isEnabled()) {
                                // On API 31 and later BLUETOOTH_CONNECT is a runtime permission.
                                // When it is missing, the switch is first set back off; the nested
                                // callback sees an adapter that is already off and does nothing.
                                // Only the permission is requested, so the user has to toggle
                                // again after granting it.
                                if (Build.VERSION.SDK_INT >= 31) {

                                    if (ensurePermissions(
                                            "android.permission.BLUETOOTH_CONNECT")
                                    ) {
                                        bonoff.setChecked(false);
                                        requestPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
                                    } else {
                                        // enableintent is assigned at the end of onCreate's try
                                        // block, after this listener is attached, so it is set
                                        // before a user can toggle.
                                        someActivityResultLauncher.launch(enableintent);
                                    }

                                } else {
                                    someActivityResultLauncher.launch(enableintent);
                                }

                            }
                        }
                    } else {
                        // disable can throw SecurityException when the permission is missing, and
                        // that case is treated as not disabled. Setting the switch back on
                        // re-enters this listener with true, which finds the adapter enabled and
                        // does nothing.
                        if (bluetoothAdapter.isEnabled()) {
                            boolean disabled = false;
                            try {
                                disabled = bluetoothAdapter.disable();
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                            if (disabled) {
                                Toast.makeText(getApplicationContext(), "Bluetooth disabled", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "Bluetooth could not be disabled", Toast.LENGTH_LONG).show();
                                bonoff.setChecked(true);
                            }
                        }
                    }
                }
            });
            // First load of bonded devices; it only shows a toast if Bluetooth is off.
            getBondedDevices();
            enableintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Confirms a mode change. OK applies the chosen layout, stores 0 or 1 and resets each client
     * channel. Cancel flips the switch back with its listener detached, so the revert does not
     * reopen this dialog.
     */
    private void showConnectionAlert(boolean isCheckedlocal) {

        final Dialog lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        lDialog.requestWindowFeature((int) Window.FEATURE_NO_TITLE);
        lDialog.setContentView(R.layout.customised_dialog_view);
        // Not cancelable, so back or an outside touch cannot leave the switch flipped without a
        // choice.
        lDialog.setCancelable(false);
        lDialog.findViewById(R.id.ok).setVisibility(View.VISIBLE);
        ((TextView) lDialog.findViewById(R.id.dialog_title)).setText("");
        ((TextView) lDialog.findViewById(R.id.dialog_message)).setText("Bluetooth Devices Connection will be reset! Do you want to continue? ");
        ((Button) lDialog.findViewById(R.id.cancel)).setText("Cancel");
        ((Button) lDialog.findViewById(R.id.ok)).setText("OK");
        ((Button) lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Detaching comes before setChecked; otherwise the revert would fire the listener
                // and show this dialog again.
                serverorclient.setOnCheckedChangeListener(null);
                if (isCheckedlocal) {
                    serverorclient.setChecked(false);
                } else {
                    serverorclient.setChecked(true);
                }
                serverorclient.setOnCheckedChangeListener(listener);
                lDialog.dismiss();
            }
        });
        ((Button) lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A true isCheckedlocal stores 1 and shows clientlayout, matching the restore
                // branch in onCreate.
                if (isCheckedlocal) {
                    clientlayout.setVisibility(View.VISIBLE);
                    d2.setVisibility(View.GONE);
                    d1.setVisibility(View.GONE);
                    d3.setVisibility(View.GONE);
                    d4.setVisibility(View.GONE);
                    sessionManagement.insertserverorclient(1);
                    topv.setVisibility(View.GONE);
                } else {
                    clientlayout.setVisibility(View.GONE);
                    d2.setVisibility(View.VISIBLE);
                    d1.setVisibility(View.VISIBLE);
                    d3.setVisibility(View.VISIBLE);
                    d4.setVisibility(View.VISIBLE);
                    sessionManagement.insertserverorclient(0);
                    topv.setVisibility(View.VISIBLE);
                }
                // Each client channel's static sendReceiveClass gets resetConnection when present,
                // and all four status lines go back to the placeholder text.
                if (ClientClass1.sendReceiveClass != null) {
                    ClientClass1.sendReceiveClass.resetConnection();
                }
                if (ClientClass2.sendReceiveClass != null) {
                    ClientClass2.sendReceiveClass.resetConnection();
                }
                if (ClientClass3.sendReceiveClass != null) {
                    ClientClass3.sendReceiveClass.resetConnection();
                }
                if (ClientClass4.sendReceiveClass != null) {
                    ClientClass4.sendReceiveClass.resetConnection();
                }
                clientstatus1.setText("status");
                clientstatus2.setText("status");
                clientstatus3.setText("status");
                clientstatus4.setText("status");
                lDialog.dismiss();
            }
        });
        lDialog.show();

    }

    /**
     * Main-looper handler for myRunnable, created in onCreate; onStop removes myRunnable from it.
     */
    Handler handler;
    Runnable myRunnable;

    // Returns true when any of the given permissions is not granted
    private boolean ensurePermissions(String... permissions) {
        boolean permissionDenied = false;
        for (String permission : permissions) {

            // The loop stops at the first missing permission. With none missing it runs to the end
            // and false is returned; for example, "a" granted and "b" denied gives true after "b"
            // is checked.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionDenied = true;
                break;
            }
        }

        return permissionDenied;
    }

    /**
     * Devices found during discovery, stored as "name- address". Because this is a set, repeated
     * ACTION_FOUND broadcasts for one device add it only once.
     */
    Set<String> stringSet;

    /**
     * Receivers are registered here and unregistered in onStop, so broadcasts sent while the
     * screen is stopped are not delivered to them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(broadcastReceiver, filter);
        // One brbox instance handles all four statusbox actions and one br instance all four
        // cstatus actions; each receiver checks the action itself.
        IntentFilter filter1 = new IntentFilter("statusbox");
        registerReceiver(brbox, filter1);
        IntentFilter filter2 = new IntentFilter("statusbox2");
        registerReceiver(brbox, filter2);
        IntentFilter filter3 = new IntentFilter("statusbox3");
        registerReceiver(brbox, filter3);
        IntentFilter filter4 = new IntentFilter("statusbox4");
        registerReceiver(brbox, filter4);
        IntentFilter filter5 = new IntentFilter("cstatus");
        registerReceiver(br, filter5);
        IntentFilter filter6 = new IntentFilter("cstatus2");
        registerReceiver(br, filter6);
        IntentFilter filter7 = new IntentFilter("cstatus3");
        registerReceiver(br, filter7);
        IntentFilter filter8 = new IntentFilter("cstatus4");
        registerReceiver(br, filter8);
        IntentFilter filter9 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bonoffReceiver, filter9);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (IndoorSyncActivity.channel1state != null) {
            // A state that starts with NOT is shown alone, without the master text.
            if (channel1state.startsWith("NOT")) {
                clientstatus1.setText(IndoorSyncActivity.channel1state);
                clientstatus2.setText("status");
                clientstatus3.setText("status");
                clientstatus4.setText("status");
            } else {
                clientstatus1.setText(channel1master + IndoorSyncActivity.channel1state);
                clientstatus2.setText("status");
                clientstatus3.setText("status");
                clientstatus4.setText("status");
            }
        } else if (IndoorSyncActivity.channel2state != null) {
            if (channel2state.startsWith("NOT")) {
                clientstatus2.setText(IndoorSyncActivity.channel2state);
                clientstatus1.setText("status");
                clientstatus3.setText("status");
                clientstatus4.setText("status");
            } else {

                clientstatus2.setText(channel2master + IndoorSyncActivity.channel2state);
                clientstatus1.setText("status");
                clientstatus3.setText("status");
                clientstatus4.setText("status");
            }
        } else if (IndoorSyncActivity.channel3state != null) {

            if (channel3state.startsWith("NOT")) {
                clientstatus3.setText(IndoorSyncActivity.channel3state);
                clientstatus2.setText("status");
                clientstatus1.setText("status");
                clientstatus4.setText("status");
            } else {
                clientstatus3.setText(channel3master + IndoorSyncActivity.channel3state);
                clientstatus2.setText("status");
                clientstatus1.setText("status");
                clientstatus4.setText("status");
            }
        } else if (IndoorSyncActivity.channel4state != null) {

            if (channel4state.startsWith("NOT")) {
                clientstatus4.setText(IndoorSyncActivity.channel4state);
                clientstatus2.setText("status");
                clientstatus3.setText("status");
                clientstatus1.setText("status");
            } else {
                clientstatus4.setText(channel4master + IndoorSyncActivity.channel4state);
                clientstatus2.setText("status");
                clientstatus3.setText("status");
                clientstatus1.setText("status");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The database is closed on every destroy, rotation included; a recreated screen opens it
        // again in onCreate.
        if (db != null) {
            db.closeDatabase();
        }
        // A rotation keeps the listeners waiting; the recreated screen still gets their status.
        if (!isChangingConfigurations()) {
            closeServerSocket(serverClass1 != null ? serverClass1.mServerSocket : null);
            closeServerSocket(serverClass2 != null ? serverClass2.mServerSocket : null);
            closeServerSocket(serverClass3 != null ? serverClass3.mServerSocket : null);
            closeServerSocket(serverClass4 != null ? serverClass4.mServerSocket : null);
        }
        System.gc();

    }

    /**
     * A listener thread is stopped by closing the server socket it is blocked on, which makes its
     * accept throw IOException. A null socket is ignored and close errors are only printed.
     */
    private void closeServerSocket(BluetoothServerSocket serverSocket) {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Undoes each registration made in onStart. Unregistering a receiver that is not registered
     * throws IllegalArgumentException, so this pairing with onStart matters.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(br);
        unregisterReceiver(brbox);
        unregisterReceiver(bonoffReceiver);
        // Also stops myRunnable's repeating post and clears the static mChatService.
        handler.removeCallbacks(myRunnable);
        mChatService = null;
    }

    /**
     * A fragment back stack is popped first. Otherwise back starts CampaignListActivity with
     * CLEAR_TOP, which reuses an existing instance, and finishes this screen.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            startActivity(new Intent(this, CampaignListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();

            super.onBackPressed();
        }
    }

    /**
     * Builds the per-channel test script dialog: four spinners over the script names from the
     * database, a list button, a refresh button and Close. Any exception while building it is
     * printed and no dialog appears.
     */
    public void clientconfig(View view) {

        try {
            TextView messageTV = new TextView(this);

            // Set Custom Title
            messageTV.setText("Select Call& SMS B party number");

            messageTV.setBackgroundColor(Color.DKGRAY);
            messageTV.setPadding(10, 10, 10, 10);    // Set Padding
            messageTV.setGravity(Gravity.CENTER);
            messageTV.setTextColor(Color.WHITE);
            messageTV.setTextSize(18);

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme).setCustomTitle(messageTV);


            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            final View v = inflater.inflate(R.layout.config_bl_device, null);
            builder.setView(v);

            Button listtestscript = (Button) v.findViewById(R.id.listtestscript);
            Button refreshtestscript = (Button) v.findViewById(R.id.refreshtestscript);
            RecyclerView testscriptlist = (RecyclerView) v.findViewById(R.id.testscriptlist);

            Spinner c1s = (Spinner) v.findViewById(R.id.c1spinner);
            Spinner c2s = (Spinner) v.findViewById(R.id.c2spinner);
            Spinner c3s = (Spinner) v.findViewById(R.id.c3spinner);
            Spinner c4s = (Spinner) v.findViewById(R.id.c4spinner);
            ArrayList<CampaignConfig> campaignListlocal = new ArrayList<>();
            // One adapter serves all four spinners; each spinner then selects its saved name by
            // that name's index in this list.
            List<String> arraySpinner = db.getTestScriptListSpinner();
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this.context, R.layout.support_simple_spinner_dropdown_item, arraySpinner);
            adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

            if (arraySpinner != null) {
                c1s.setAdapter(adapter);
                c2s.setAdapter(adapter);
                c3s.setAdapter(adapter);
                c4s.setAdapter(adapter);
                String c1ss = sessionManagement.getc1s();
                String c2ss = sessionManagement.getc2s();
                String c3ss = sessionManagement.getc3s();
                String c4ss = sessionManagement.getc4s();
                // An empty saved name leaves the spinner at its default position.
                if (!c1ss.isEmpty()) {
                    c1s.setSelection(arraySpinner.indexOf(c1ss));
                }
                if (!c2ss.isEmpty()) {
                    c2s.setSelection(arraySpinner.indexOf(c2ss));
                }
                if (!c3ss.isEmpty()) {
                    c3s.setSelection(arraySpinner.indexOf(c3ss));
                }
                if (!c4ss.isEmpty()) {
                    c4s.setSelection(arraySpinner.indexOf(c4ss));
                }
            }

            // The layoutManager1 field used by the device list is overwritten here with this
            // list's manager.
            testscriptlist.setLayoutManager(layoutManager1 = new LinearLayoutManager(this));
            // Scripts are read from the database only when this button is pressed; a null result
            // clears the list.
            listtestscript.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    testscriptlist.setVisibility(View.VISIBLE);
                    ArrayList<CampaignConfig> campaignList = db.getTestScriptList();
                    if (campaignList != null) {
                        IndoorSyncActivity.TestScriptAdapter adapter1 = new IndoorSyncActivity.TestScriptAdapter(IndoorSyncActivity.this.getApplicationContext(), campaignList, db);
                        testscriptlist.setAdapter(adapter1);
                    } else {
                        testscriptlist.setAdapter(null);
                    }
                }
            });

            // Fetches scripts from the server in the background. The shown list is not redrawn
            // afterwards until the list button is pressed again.
            refreshtestscript.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IndoorSyncActivity.LoadTestScript loadTestScript = new IndoorSyncActivity.LoadTestScript();
                    loadTestScript.execute();
                }
            });

            // Each selection is stored at once through sessionManagement, so there is no separate
            // save on Close.
            c1s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    String item = c1s.getItemAtPosition(pos).toString();
                    sessionManagement.insertc1s(item);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            c2s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    String item = c2s.getItemAtPosition(pos).toString();
                    sessionManagement.insertc2s(item);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            c3s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    String item = c3s.getItemAtPosition(pos).toString();
                    sessionManagement.insertc3s(item);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            c4s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    String item = c4s.getItemAtPosition(pos).toString();
                    sessionManagement.insertc4s(item);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // An AlertDialog dismisses itself after a button click, so closing does not depend on
            // this handler's body.
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    AlertDialog alertDialog = null;
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                }
            });

            AlertDialog alertDialog = builder.create();
            // Touching outside does not close it; only the Close button does.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Downloads the user's test scripts and stores each one through db. doInBackground runs off
     * the UI thread and returns either "Error" or the raw response; onPostExecute reports the
     * outcome on the UI thread.
     */
    public class LoadTestScript extends AsyncTask<Void, Integer, String> {

        String data;

        @Override
        protected String doInBackground(Void... params) {
            // The server base comes from ApplicationSettings, and the email comes from the default
            // shared preferences under "Email".
            String url_address = ApplicationSettings.getPref("url_address", null);

            String query = "/service/nonstopcontcheck?fetchTestScript=true&UserEmail=";
            String pushNotificationsURL = url_address + query;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String email = sharedPreferences.getString("Email", null);
            // A missing stored email is reported as an error; a stored one is URL-encoded.
            if (email == null) {
                return "Error";
            }
            // Uri.encode percent-encodes characters such as @ and +, so the email arrives as a
            // single query value.
            pushNotificationsURL += Uri.encode(email);
            String response = HTTPUtils.newservercallwithresponsemessage(context, pushNotificationsURL, null);
            if (response != "Error") {
                try {
                    // The response must be a JSON object whose "message" key holds an array, and
                    // each element goes to insertOrUpdateTestScriptTableNew. A parse failure
                    // returns "Error" but keeps the elements stored before it; for example, an
                    // array whose third entry is not an object stores the first two.
                    JSONObject Jobject = new JSONObject(response);
                    JSONArray Jarray = Jobject.getJSONArray("message");
                    for (int i = 0; i < Jarray.length(); i++) {
                        JSONObject emp = Jarray.getJSONObject(i);
                        if (emp != null) {
                            db.insertOrUpdateTestScriptTableNew(emp);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "Error";
                }
                // The raw response is returned once the JSON has been parsed and stored.
                return response;
            }

            return "Error";

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only the exact string "Error" counts as a failure; any other result is reported as
            // completed.
            if (result.equals("Error")) {
                Toast.makeText(context, "Error occurred", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Refresh Completed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Read-only list of scripts built from db.getTestScriptList in clientconfig.
     */
    private class TestScriptAdapter extends RecyclerView.Adapter<TestScriptAdapter.ConfigViewHolder1> {
        private Context context;
        ArrayList<CampaignConfig> scripts = new ArrayList<>();
        Database db;

        public TestScriptAdapter(Context context, ArrayList<CampaignConfig> scripts, Database db) {

            this.context = context;
            this.scripts = scripts;
            this.db = db;
        }

        @Override
        public TestScriptAdapter.ConfigViewHolder1 onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.testscriptitem, parent, false);
            return new TestScriptAdapter.ConfigViewHolder1(view);
        }

        @Override
        public void onBindViewHolder(ConfigViewHolder1 holder, int position) {
            // Three lines per row, for example "Test Script - X", then "Call Test B Party -" with
            // the call number, then "SMS Test B Party -" with the SMS number.
            holder.testName.setText("Test Script - " + scripts.get(position).campaignName + "\n" + "Call Test B Party -" + scripts.get(position).phoneNumber + "\nSMS" + " Test B Party -" + scripts.get(position).smsPhoneNumber);
        }

        @Override
        public int getItemCount() {
            return scripts.size();
        }

        public class ConfigViewHolder1 extends RecyclerView.ViewHolder {
            TextView testName;

            public ConfigViewHolder1(View itemView) {
                super(itemView);
                testName = (TextView) itemView.findViewById(R.id.testscriptitem);
            }
        }
    }


    /**
     * Up navigation returns to CampaignListActivity the same way back does when there is no
     * fragment stack, then passes the item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                startActivity(new Intent(this, CampaignListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens an outgoing RFCOMM connection to a device on the channel 2 UUID and hands the socket
     * to GlobalClass. It must be executed with at least one device, and only the first one is
     * used.
     */
    private class ServerConnectAsync extends AsyncTask<BluetoothDevice, Void, Void> {

        @Override
        protected Void doInBackground(BluetoothDevice... devices) {
            BluetoothSocket tmp = null;
            BluetoothDevice mmDevice = devices[0];

            // Get a BluetoothSocket to connect with the given BluetoothDevice on the channel-2 UUID.
            try {
                tmp = mmDevice.createRfcommSocketToServiceRecord(myuuid2);
            } catch (IOException e) {
                e.printStackTrace();
            }
            BluetoothSocket mmSocket = tmp;
            IndoorSyncActivity.this.mState = STATE_CONNECTING;
            // Discovery is cancelled before connecting because a discovery in progress slows
            // connection attempts.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mBluetoothAdapter.cancelDiscovery();
            try {
                // connect blocks this background thread until it succeeds or throws.
                mmSocket.connect();
            } catch (IOException connectException) {
                // Unable to connect; close the socket.
                try {
                    mmSocket.close();
                } catch (IOException closeException) {
                    Log.e("TAG", "unable to close() " +
                            " socket during connection failure", closeException);
                }
            }
            IndoorSyncActivity.this.mState = STATE_CONNECTED;
            Log.e("TAG", "BEGIN mConnectedThread");
            Log.e("SOCKET", mmSocket.toString());
            GlobalClass.getInstance().setSocket(mmSocket);
            return null;
        }
    }

    /**
     * Writes one byte array to a connected socket on a background thread. Write errors are printed
     * and the write is not retried.
     */
    private class ServerSendAsync extends AsyncTask<BluetoothSocket, Void, Void> {
        byte[] data;

        public ServerSendAsync(byte[] data) {
            this.data = data;
        }

        @Override
        protected Void doInBackground(BluetoothSocket... bluetoothSockets) {
            BluetoothSocket socket = bluetoothSockets[0];
            try {
                OutputStream outputStream = socket.getOutputStream();
                // flush pushes the bytes out before the task ends.
                outputStream.write(data);
                outputStream.flush();
                Log.e("ECCCC ", data.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Channel 1 listener. It registers a service record on myuuid, blocks in accept, then closes
     * the server socket so only one phone can join per listen. On success it broadcasts cstatus
     * with CONNECTED and the peer's name and starts a SendReceiveClass thread; any failure
     * broadcasts NOT CONNECTED.
     */
    private class ServerClass1 extends Thread {
        BluetoothSocket socket;
        BluetoothServerSocket mServerSocket;
        Context context;

        public ServerClass1(Context context) {
            this.context = context;
        }

        @Override
        public void run() {

            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // This call can fail when Bluetooth is off or the connect permission is missing,
                // and the null check below handles both cases.
                mServerSocket = adapter.listenUsingRfcommWithServiceRecord(APP_NAME, myuuid);
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
            if (mServerSocket == null) {
                Intent intent = new Intent("cstatus");
                intent.putExtra("state", "NOT CONNECTED");
                context.sendBroadcast(intent);
                return;
            }

            socket = null;
            // accept either returns a socket or throws, so this loop normally runs once; a close
            // from closeServerSocket ends up in the catch.
            while (socket == null) {
                try {

                    Message message = Message.obtain();
                    message.what = STATE_CONNECTING;
                    // A failed listenUsingRfcommWithServiceRecord has already returned above, so
                    // mServerSocket is set here.
                    socket = mServerSocket.accept();
                    // Closing the server socket after a connection is accepted stops further
                    // phones from joining on this channel, while the accepted socket stays open.
                    mServerSocket.close();
                    if (socket != null) {
                        Intent intent = new Intent("cstatus");
                        intent.putExtra("state", "CONNECTED");
                        // A remote device that has no known name is shown by its address.
                        String remoteName = socket.getRemoteDevice().getName();
                        intent.putExtra("statedevice", remoteName != null ? remoteName : socket.getRemoteDevice().getAddress());
                        context.sendBroadcast(intent);
                        // The accepted socket goes to a SendReceiveClass thread, and this object
                        // keeps it in socket so resetConnection can still close it.
                        SendReceiveClass sendReceiveClass = new SendReceiveClass(socket, this.context);
                        sendReceiveClass.start();
                    }
                } catch (IOException e) {
                    Intent intent = new Intent("cstatus");
                    intent.putExtra("state", "NOT CONNECTED");
                    context.sendBroadcast(intent);
                    break;
                }
            }
        }

        /**
         * Closes the accepted socket if there is one; called before any phone has joined, it does
         * nothing.
         */
        public void resetConnection() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Channel 2 listener with the same sequence as ServerClass1, on myuuid2. Its broadcasts use
     * cstatus2 with extras state2 and statedevice2, and the socket goes to SendReceiveClass2.
     */
    private class ServerClass2 extends Thread {
        BluetoothSocket socket;
        BluetoothServerSocket mServerSocket;
        Context context;

        public ServerClass2(Context context) {
            this.context = context;
        }

        @Override
        public void run() {

            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                mServerSocket = adapter.listenUsingRfcommWithServiceRecord(APP_NAME, myuuid2);
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
            if (mServerSocket == null) {
                Intent intent = new Intent("cstatus2");
                intent.putExtra("state2", "NOT CONNECTED");
                context.sendBroadcast(intent);
                return;
            }

            socket = null;
            while (socket == null) {
                try {

                    Message message = Message.obtain();
                    message.what = STATE_CONNECTING;
                    socket = mServerSocket.accept();
                    mServerSocket.close();
                    if (socket != null) {
                        Intent intent = new Intent("cstatus2");
                        intent.putExtra("state2", "CONNECTED");
                        String remoteName = socket.getRemoteDevice().getName();
                        intent.putExtra("statedevice2", remoteName != null ? remoteName : socket.getRemoteDevice().getAddress());
                        context.sendBroadcast(intent);
                        SendReceiveClass2 sendReceiveClass2 = new SendReceiveClass2(socket, this.context);
                        sendReceiveClass2.start();
                    }
                } catch (IOException e) {
                    Intent intent = new Intent("cstatus2");
                    intent.putExtra("state2", "NOT CONNECTED");
                    context.sendBroadcast(intent);
                    break;
                }
            }
        }

        public void resetConnection() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Channel 3 listener with the same sequence, on myuuid3, broadcasting cstatus3 with state3 and
     * statedevice3 and handing the socket to SendReceiveClass3. listen3 calls its resetConnection
     * before replacing it.
     */
    private class ServerClass3 extends Thread {
        BluetoothSocket socket;
        BluetoothServerSocket mServerSocket;
        Context context;

        public ServerClass3(Context context) {
            this.context = context;
        }

        @Override
        public void run() {

            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                mServerSocket = adapter.listenUsingRfcommWithServiceRecord(APP_NAME, myuuid3);
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
            if (mServerSocket == null) {
                Intent intent = new Intent("cstatus3");
                intent.putExtra("state3", "NOT CONNECTED");
                context.sendBroadcast(intent);
                return;
            }

            socket = null;
            while (socket == null) {
                try {

                    Message message = Message.obtain();
                    message.what = STATE_CONNECTING;
                    socket = mServerSocket.accept();
                    mServerSocket.close();
                    if (socket != null) {
                        Intent intent = new Intent("cstatus3");
                        intent.putExtra("state3", "CONNECTED");
                        String remoteName = socket.getRemoteDevice().getName();
                        intent.putExtra("statedevice3", remoteName != null ? remoteName : socket.getRemoteDevice().getAddress());
                        context.sendBroadcast(intent);
                        SendReceiveClass3 sendReceiveClass3 = new SendReceiveClass3(socket, this.context);
                        sendReceiveClass3.start();
                    }
                } catch (IOException e) {
                    Intent intent = new Intent("cstatus3");
                    intent.putExtra("state3", "NOT CONNECTED");
                    context.sendBroadcast(intent);
                    break;
                }
            }
        }

        public void resetConnection() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Channel 4 listener with the same sequence, on myuuid4, broadcasting cstatus4 with state4 and
     * statedevice4 and handing the socket to SendReceiveClass4.
     */
    private class ServerClass4 extends Thread {
        BluetoothSocket socket;
        BluetoothServerSocket mServerSocket;
        Context context;

        public ServerClass4(Context context) {
            this.context = context;
        }

        @Override
        public void run() {

            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                mServerSocket = adapter.listenUsingRfcommWithServiceRecord(APP_NAME, myuuid4);
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
            if (mServerSocket == null) {
                Intent intent = new Intent("cstatus4");
                intent.putExtra("state4", "NOT CONNECTED");
                context.sendBroadcast(intent);
                return;
            }

            socket = null;
            while (socket == null) {
                try {

                    Message message = Message.obtain();
                    message.what = STATE_CONNECTING;
                    socket = mServerSocket.accept();
                    mServerSocket.close();
                    if (socket != null) {
                        Intent intent = new Intent("cstatus4");
                        intent.putExtra("state4", "CONNECTED");
                        String remoteName = socket.getRemoteDevice().getName();
                        intent.putExtra("statedevice4", remoteName != null ? remoteName : socket.getRemoteDevice().getAddress());
                        context.sendBroadcast(intent);
                        SendReceiveClass4 sendReceiveClass4 = new SendReceiveClass4(socket, this.context);
                        sendReceiveClass4.start();
                    }
                } catch (IOException e) {
                    Intent intent = new Intent("cstatus4");
                    intent.putExtra("state4", "NOT CONNECTED");
                    context.sendBroadcast(intent);
                    break;
                }
            }
        }

        public void resetConnection() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks that Bluetooth is on and, on API 31 and up, that the connect permission is granted
     * before reading bonded devices. Without the permission it only requests it, so the list is
     * loaded on a later call.
     */
    public void getBondedDevices() {
        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(context, "Bluetooth Disabled", Toast.LENGTH_SHORT).show();
        } else {
            if (Build.VERSION.SDK_INT >= 31) {
                if (ensurePermissions(
                        "android.permission.BLUETOOTH_CONNECT")
                ) {
                    requestPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
                } else {
                    getBondedDevicescommon();
                }
            } else {
                getBondedDevicescommon();
            }
        }

    }


    /**
     * Fills up to four channel slots with bonded phones in the order getBondedDevices returns them
     * and numbers each phone in the database 1, 2, 3 and so on. It then rebuilds the list from
     * db.getDeviceModelList.
     */
    public void getBondedDevicescommon() {
        try {
            Set<BluetoothDevice> bt = bluetoothAdapter.getBondedDevices();
            // The array has min(bonded count, 4) slots. For example, three bonded devices where
            // one is a headset give three slots, but only slots 0 and 1 are filled and slot 2
            // stays null.
            if (bt.size() > 4) {
                bluetoothDevices = new BluetoothDevice[4];
            } else {
                bluetoothDevices = new BluetoothDevice[bt.size()];
            }
            String[] strings = new String[4];

            if (bt.size() > 0) {
                int index = 0;
                int k = 1;
                for (BluetoothDevice device : bt) {
                    // After four phones are placed, index reaches 4 and later devices are skipped.
                    // Non-phones never advance index, so a headset listed before a phone does not
                    // use up a slot.
                    if (index <= 3) {
                        BluetoothClass bluetoothClass = device.getBluetoothClass();
                        // Only phones are offered as sync channels
                        if (bluetoothClass.getDeviceClass() == BluetoothClass.Device.PHONE_CELLULAR || bluetoothClass.getDeviceClass() == BluetoothClass.Device.PHONE_UNCATEGORIZED || bluetoothClass.getDeviceClass() == BluetoothClass.Device.PHONE_CORDLESS || bluetoothClass.getDeviceClass() == BluetoothClass.Device.PHONE_SMART || bluetoothClass.getDeviceClass() == BluetoothClass.Device.PHONE_ISDN) {
                            bluetoothDevices[index] = device;
                            // k is 1 for the first phone placed, 2 for the next, and so on, and is
                            // passed together with the device name.
                            db.updateNotificationReadStatus(device.getName(), k);
                            k++;
                            strings[index] = device.getName();
                            index++;
                        }
                    }
                }
                // The rows come from the database, so the row count follows that list rather than
                // the array; DeviceAdapter1 guards positions that fall beyond the array.
                models = db.getDeviceModelList();
                adapter = new DeviceAdapter1(getApplicationContext(), models, bluetoothDevices, db);
                pairedlist.setAdapter(adapter);

            } else {
                // With no bonded devices at all the list is emptied. With bonded devices but no
                // phones, the database rows are still shown.
                pairedlist.setAdapter(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows one row per DeviceModel, with the paired phone from the matching slot, its status and
     * its channel number. Tapping a row that is not connected starts the client thread for that
     * row's position.
     */
    private class DeviceAdapter1 extends RecyclerView.Adapter<DeviceAdapter1.ConfigViewHolder> {
        String[] list;
        private Context context;
        BluetoothDevice[] bluetoothDevices;
        ArrayList<DeviceModel> deviceModels;
        Database db;
        BluetoothService1 mChat;

        public DeviceAdapter1(Context context, ArrayList<DeviceModel> deviceModels, BluetoothDevice[] bluetoothDevices, Database db) {

            this.context = context;
            this.bluetoothDevices = bluetoothDevices;
            this.deviceModels = deviceModels;
            this.db = db;
        }

        /**
         * Returns null for a position past the end of the array or for an empty slot, for example
         * position 3 when only three slots exist.
         */
        private BluetoothDevice deviceAt(int position) {
            return position >= 0 && position < bluetoothDevices.length ? bluetoothDevices[position] : null;
        }

        @Override
        public DeviceAdapter1.ConfigViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dlist, parent, false);
            return new DeviceAdapter1.ConfigViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ConfigViewHolder holder, int position) {
            try {
                // A row with no paired phone behind it shows an empty name.
                BluetoothDevice device = deviceAt(position);
                holder.testName.setText(device != null ? device.getName() : "");
                // A btstatus of 1 shows CONNECTED in green and disables the row. Any other value
                // shows NOT CONNECTED in red and keeps the row tappable.
                holder.itemstatus.setText(deviceModels.get(position).btstatus == 1 ? "CONNECTED" : "NOT CONNECTED");
                if (deviceModels.get(position).btstatus == 1) {
                    holder.itemstatus.setTextColor(Color.GREEN);
                    holder.synclayout.setClickable(false);
                    holder.synclayout.setEnabled(false);
                } else {
                    holder.itemstatus.setTextColor(Color.RED);
                    holder.synclayout.setClickable(true);
                    holder.synclayout.setEnabled(true);
                }
                // The channel label comes from countposition, not from the row position.
                int position1 = deviceModels.get(position).countposition;

                holder.itemchannel.setText("Channel " + String.valueOf(position1));
                holder.synclayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // getAdapterPosition is read when the row is clicked, so the row's current
                        // position decides the channel. Rows without a phone only show a toast.
                        if (deviceAt(holder.getAdapterPosition()) == null) {
                            Toast.makeText(context, "No paired phone for this channel", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Positions 0 to 3 select ClientClass1 to ClientClass4 with myuuid to
                        // myuuid4, the same UUIDs the peer's ServerClass1 to ServerClass4 listen
                        // on. Each tap starts a new thread.
                        if (holder.getAdapterPosition() == 0) {
                            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                Toast.makeText(context, "Bluetooth Disabled", Toast.LENGTH_SHORT).show();
                            } else {
                                new ClientClass1(myuuid.toString(), bluetoothDevices[holder.getAdapterPosition()], holder.getAdapterPosition(), context).start();
                            }

                        } else if (holder.getAdapterPosition() == 1) {
                            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                Toast.makeText(context, "Bluetooth Disabled", Toast.LENGTH_SHORT).show();
                            } else {
                                new ClientClass2(myuuid2.toString(), bluetoothDevices[holder.getAdapterPosition()], holder.getAdapterPosition(), context).start();
                            }

                        } else if (holder.getAdapterPosition() == 2) {
                            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                Toast.makeText(context, "Bluetooth Disabled", Toast.LENGTH_SHORT).show();
                            } else {
                                new ClientClass3(myuuid3.toString(), bluetoothDevices[holder.getAdapterPosition()], holder.getAdapterPosition(), context).start();
                            }

                        } else if (holder.getAdapterPosition() == 3) {
                            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                Toast.makeText(context, "Bluetooth Disabled", Toast.LENGTH_SHORT).show();
                            } else {
                                new ClientClass4(myuuid4.toString(), bluetoothDevices[holder.getAdapterPosition()], holder.getAdapterPosition(), context).start();
                            }

                        }
                    }
                });

                // Every bind posts a full notifyDataSetChanged one second later, which binds the
                // rows again and posts again, so visible rows are redrawn from deviceModels about
                // once a second.
                Handler handler1 = new Handler();
                handler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                }, 1000);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // A null deviceModels makes size throw; the exception is caught and 0 rows are
            // reported.
            try {
                return deviceModels.size();
            } catch (Exception e) {

            }
            return 0;
        }

        public class ConfigViewHolder extends RecyclerView.ViewHolder {
            TextView testName, itemstatus, itemchannel;
            RelativeLayout synclayout;

            public ConfigViewHolder(View itemView) {
                super(itemView);
                testName = (TextView) itemView.findViewById(R.id.dlistitem);
                itemstatus = (TextView) itemView.findViewById(R.id.itemstatus);
                itemchannel = (TextView) itemView.findViewById(R.id.itemchannel);
                synclayout = (RelativeLayout) itemView.findViewById(R.id.synclayout);
            }
        }
    }

    /**
     * Row model returned by db.getDeviceModelList. countposition is the channel number shown on
     * the row, and btstatus 1 marks the row connected.
     */
    public static class DeviceModel implements Serializable {
        public String UUID;
        public int countposition;
        public int btstatus;
        public String devicename;
    }

    /**
     * Created as a field initializer so it is registered before the activity starts. The result
     * only shows a toast, so the caller's action has to be retried after a grant.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    if (this.bluetoothAdapter.isEnabled()) {
                        Toast.makeText(context, "Nearby Devices permission Allowed", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Nearby Devices permission Allowed, Now Turn On Bluetooth!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // After a denial, the absence of a rationale typically means the system prompt
                    // will not appear again. This dialog therefore sends the user to the app's
                    // details settings instead.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT
                    )) {
                        final Dialog lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                        lDialog.requestWindowFeature((int) Window.FEATURE_NO_TITLE);
                        lDialog.setContentView(R.layout.customised_dialog_view);
                        lDialog.setCancelable(false);
                        // The ok button is hidden. The cancel button, relabelled, opens settings
                        // and then dismisses the dialog.
                        lDialog.findViewById(R.id.ok).setVisibility(View.GONE);
                        ((TextView) lDialog.findViewById(R.id.dialog_title)).setText("");
                        ((TextView) lDialog.findViewById(R.id.dialog_message)).setText("Please Allow Bluetooth Nearby Devices Permission! ");
                        ((Button) lDialog.findViewById(R.id.cancel)).setText("Go to Permissions");
                        ((Button) lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                // Opens this package's App info page in a new task, kept out of
                                // history and out of recents.
                                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(intent);
                                lDialog.dismiss();
                            }
                        });

                        lDialog.show();
                    }

                }
            });

    /**
     * Collects the devices reported during discovery into stringSet.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.e("TAG", bluetoothDevice.getName() + "-" + bluetoothDevice.getAddress());
                if (bluetoothDevice != null) {
                    stringSet.add(bluetoothDevice.getName() + "- " + bluetoothDevice.getAddress());
                }
            }
        }
    };

    /**
     * Turns a server thread's status broadcast into on-screen text. Each action records its own
     * channel's state and master in the static fields, clears the other three, and shows its text
     * with "status" on the other lines. An action without its state extra is ignored.
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("cstatus") && intent.hasExtra("state")) {
                // For example, statedevice "PhoneA" with state "CONNECTED" shows "PhoneA -
                // CONNECTED" on clientstatus1. NOT CONNECTED broadcasts carry no device extra and
                // show only the state.
                String statedevice = intent.getStringExtra("statedevice") + " - ";
                String value = intent.getStringExtra("state");
                IndoorSyncActivity.channel1state = value;
                IndoorSyncActivity.channel1master = statedevice;
                IndoorSyncActivity.channel2state = null;
                IndoorSyncActivity.channel2master = null;
                IndoorSyncActivity.channel3state = null;
                IndoorSyncActivity.channel3master = null;
                IndoorSyncActivity.channel4state = null;
                IndoorSyncActivity.channel4master = null;

                if (value.startsWith("NOT")) {
                    clientstatus1.setText(value);
                    clientstatus2.setText("status");
                    clientstatus3.setText("status");
                    clientstatus4.setText("status");
                } else {
                    clientstatus1.setText(statedevice + value);
                    clientstatus2.setText("status");
                    clientstatus3.setText("status");
                    clientstatus4.setText("status");
                }
            }
            if (intent.getAction().equals("cstatus2") && intent.hasExtra("state2")) {
                String statedevice = intent.getStringExtra("statedevice2") + " - ";
                String value = intent.getStringExtra("state2");
                IndoorSyncActivity.channel2state = value;
                IndoorSyncActivity.channel2master = statedevice;
                IndoorSyncActivity.channel1state = null;
                IndoorSyncActivity.channel1master = null;
                IndoorSyncActivity.channel3state = null;
                IndoorSyncActivity.channel3master = null;
                IndoorSyncActivity.channel4state = null;
                IndoorSyncActivity.channel4master = null;

                if (value.startsWith("NOT")) {
                    clientstatus2.setText(value);
                    clientstatus1.setText("status");
                    clientstatus3.setText("status");
                    clientstatus4.setText("status");
                } else {

                    clientstatus2.setText(statedevice + value);
                    clientstatus1.setText("status");
                    clientstatus3.setText("status");
                    clientstatus4.setText("status");
                }
            }
            if (intent.getAction().equals("cstatus3") && intent.hasExtra("state3")) {
                String statedevice = intent.getStringExtra("statedevice3") + " - ";
                String value = intent.getStringExtra("state3");
                IndoorSyncActivity.channel3state = value;
                IndoorSyncActivity.channel3master = statedevice;
                IndoorSyncActivity.channel2state = null;
                IndoorSyncActivity.channel2master = null;
                IndoorSyncActivity.channel1state = null;
                IndoorSyncActivity.channel1master = null;
                IndoorSyncActivity.channel4state = null;
                IndoorSyncActivity.channel4master = null;

                if (value.startsWith("NOT")) {
                    clientstatus3.setText(value);
                    clientstatus2.setText("status");
                    clientstatus1.setText("status");
                    clientstatus4.setText("status");
                } else {
                    clientstatus3.setText(statedevice + value);
                    clientstatus2.setText("status");
                    clientstatus1.setText("status");
                    clientstatus4.setText("status");
                }
            }
            if (intent.getAction().equals("cstatus4") && intent.hasExtra("state4")) {
                String statedevice = intent.getStringExtra("statedevice4") + " - ";
                String value = intent.getStringExtra("state4");
                IndoorSyncActivity.channel4state = value;
                IndoorSyncActivity.channel4master = statedevice;
                IndoorSyncActivity.channel2state = null;
                IndoorSyncActivity.channel2master = null;
                IndoorSyncActivity.channel3state = null;
                IndoorSyncActivity.channel3master = null;
                IndoorSyncActivity.channel1state = null;
                IndoorSyncActivity.channel1master = null;
                if (value.startsWith("NOT")) {
                    clientstatus4.setText(value);
                    clientstatus2.setText("status");
                    clientstatus3.setText("status");
                    clientstatus1.setText("status");
                } else {
                    clientstatus4.setText(statedevice + value);
                    clientstatus2.setText("status");
                    clientstatus3.setText("status");
                    clientstatus1.setText("status");
                }
            }
        }
    };

    /**
     * Any of the four statusbox actions with its matching extra recreates the screen: it finishes,
     * then starts the same intent. Transitions are turned off before and after, so no animation
     * plays, and the new instance redraws the status in onResume from the static fields.
     */
    BroadcastReceiver brbox = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any box status update restarts the activity without animation
            if (intent.getAction().equals("statusbox") && intent.hasExtra("statebox")) {
                finish();
                overridePendingTransition(0, 0);
                startActivity(getIntent());
                overridePendingTransition(0, 0);
            } else if (intent.getAction().equals("statusbox2") && intent.hasExtra("statebox2")) {
                finish();
                overridePendingTransition(0, 0);
                startActivity(getIntent());
                overridePendingTransition(0, 0);
            } else if (intent.getAction().equals("statusbox3") && intent.hasExtra("statebox3")) {
                finish();
                overridePendingTransition(0, 0);
                startActivity(getIntent());
                overridePendingTransition(0, 0);
            } else if (intent.getAction().equals("statusbox4") && intent.hasExtra("statebox4")) {
                finish();
                overridePendingTransition(0, 0);
                startActivity(getIntent());
                overridePendingTransition(0, 0);
            }
        }
    };

    /**
     * Keeps bonoff in step with the adapter when Bluetooth changes outside this switch, ignoring
     * the turning states. setChecked fires the switch listener only when the value changes, and
     * that listener then finds the adapter already in the matching state and does nothing.
     */
    private final BroadcastReceiver bonoffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The fallback -1 is used when the extra is missing, and it matches no case.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        -1);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        bonoff.setChecked(false);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        bonoff.setChecked(true);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                }
            }
        }
    };


    /**
     * Turns messages into toasts by their what code: 5 shows the "toast" string from the data, and
     * 1 maps arg1 values 3, 2, 1 and 0 to Connected, Connecting and NotConnected. Codes 3 and 4
     * show fixed texts, and 2 shows received bytes. The no-argument Handler binds to the thread
     * that builds the activity, the main thread.
     */
    public final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    if (activity != null) {
                        Toast.makeText(activity, msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    switch (msg.arg1) {
                        case 3:
                            Toast.makeText(context, "Connected", Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            Toast.makeText(context, "Connecting", Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            Toast.makeText(context, "NotConnected", Toast.LENGTH_SHORT).show();
                            break;
                        case 0:
                            Toast.makeText(context, "NotConnected", Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
                case 3:
                    byte[] writeBuf = (byte[]) msg.obj;
                    String writeMessage = new String(writeBuf);
                    Toast.makeText(context, "Write done", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    if (activity != null) {
                        Toast.makeText(activity, "Connected to ", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    byte[] readBuf = (byte[]) msg.obj;
                    // Only the first arg1 bytes are decoded, using the default charset; for
                    // example, arg1 2 with a buffer holding "hi" followed by leftover data shows
                    // "hi".
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    Toast.makeText(context, readMessage, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    /**
     * Set in onCreate from getDefaultAdapter and read by the button handlers, the bonded-device
     * load and the permission callback.
     */
    private BluetoothAdapter bluetoothAdapter;


}
