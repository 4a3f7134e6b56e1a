/*
 * Shows the device's visible cells in a list and keeps it current by polling getAllCellInfo once a
 * second on the main thread. onCreate builds the adapter over a shared list, registers a phone
 * state listener and posts the first poll. Each poll refills that list in place and reposts
 * itself, so onDestroy must remove the pending poll and unregister the listener.
 */
package uk.co.talridor.rantcell.freeapppro.common.neighborcell;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;

import uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity;
import uk.co.talridor.rantcell.freeapppro.common.R;

public class NeighborCellInfo extends AppCompatActivity {


    ListView listView;
    TelephonyManager telephonyManager;
    private CustomAdapter adapter;
    /**
     * Backing list shared with the adapter; after the adapter is built it is only cleared and
     * refilled, never reassigned, since the adapter keeps the object it was given.
     */
    List<CellInfo> list;
    /**
     * Bound to the main looper, so the polling task runs on the UI thread and may touch the
     * adapter.
     */
    private Handler handler;
    private NeighBorCellPhoneStateListener myPhoneStateListener;
    Runnable runnable = new Runnable() {
        @Override
        public void run() {

            // Returning here skips the repost below, so polling stops for good once the permission
            // is missing.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            List<CellInfo> list2 = telephonyManager.getAllCellInfo();

            // Cleared before refilling, so in airplane mode or when the call returns null the list
            // shows empty rather than stale.
            list.clear();

            if (!isAirplaneModeOn(getApplicationContext()) && list2 != null) {
                list.addAll(list2);

                Log.d("cellinfor2", "onCreate:1 " + list.toString());
                Log.d("cellinfor2", "onCreate:1 " + list.size());

            }

            adapter.notifyDataSetChanged();
            // The update callback only logs, so refreshed readings reach the list through a later
            // poll's getAllCellInfo call.
            requestCellInfoUpdate();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * A missing setting reads as 0 and counts as off; any non-zero value means airplane mode is
     * on.
     */
    private static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(NeighborCellInfo.this, CampaignListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the inflated views use this theme.
        setTheme(R.style.Theme_Rantcell);

        setContentView(R.layout.neighnor_cell_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        listView = findViewById(R.id.neighbor_cell_list_view);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        handler = new Handler(getMainLooper());
        list = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The list returned here (or the empty list when none is returned) becomes the
            // adapter's backing list, and the polling task mutates it in place from now on.
            List<CellInfo> initial = telephonyManager.getAllCellInfo();
            if (initial != null) {
                list = initial;
            }

            // Without the permission no adapter is set and the list view stays empty.
            adapter = new CustomAdapter(NeighborCellInfo.this, R.layout.neighbor_cell_info_layout, list, telephonyManager);

            listView.setAdapter(adapter);
        }


        // Kept in a field so onDestroy can unregister this same instance with LISTEN_NONE.
        myPhoneStateListener = new NeighBorCellPhoneStateListener();
        try {
            // Both exceptions are caught and dropped, so the screen still opens when registration
            // is refused.
            telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_INFO);
        } catch (IllegalStateException e) {
            String str = e.getMessage();
        } catch (SecurityException e) {
            String str = e.getMessage();
        }
        // First poll after one second; until then the list holds the result of the call above.
        handler.postDelayed(runnable, 1000);
        ((TextView) findViewById(R.id.text_title)).setText("Neighbour Cell Info");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the self-reposting task would keep running after the activity is destroyed.
        handler.removeCallbacks(runnable);
        try {
            telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (IllegalStateException e) {
            String str = e.getMessage();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            startActivity(new Intent(NeighborCellInfo.this, CampaignListActivity.class));
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    public static class NeighBorCellPhoneStateListener extends PhoneStateListener {
        /**
         * Shared by every listener instance and overwritten on each callback; null until the first
         * signal strength arrives.
         */
        public static SignalStrength mySignalStrength;

        @Override
        public void onCellInfoChanged(List<CellInfo> list) {
            super.onCellInfoChanged(list);
            if (list != null)
                Log.d("updatedCellinfo", "onCellInfoChanged: " + list.toString());
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            mySignalStrength = signalStrength;
        }
    }

    private void requestCellInfoUpdate() {
        // requestCellInfoUpdate exists only from Android 10 (Q), so earlier versions do nothing
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Runs each command directly on the calling thread, with no hand-off.
            Executor executor = new Executor() {
                @Override
                public void execute(Runnable command) {
                    command.run();
                }
            };
            if (telephonyManager != null) {

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                telephonyManager.requestCellInfoUpdate(executor, new TelephonyManager.CellInfoCallback() {
                    @Override
                    public void onCellInfo(@NonNull List<CellInfo> list) {
                        Log.d("cellinfor", "updated ");
                    }
                });

            }
        }
    }


    /**
     * Appends a timestamp line, the data and a newline to NeighbourCell.txt at the external
     * storage root, creating it if absent; nothing is written when the root is not writable, and
     * an IOException is printed and dropped.
     */
    public void writeToFile(String data) {


        try {
            File root = Environment.getExternalStorageDirectory();


            if (root.canWrite()) {
                File kpiFile = new File(root, "NeighbourCell.txt");
                FileWriter kpiFileWriter = new FileWriter(kpiFile, true);
                BufferedWriter kpiBufferedWriter = new BufferedWriter(kpiFileWriter);
                Calendar c = Calendar.getInstance();

                // Calendar months count from 0, so January is 0 and prints as 1.
                int month = c.get(Calendar.MONTH) + 1;
                int year = c.get(Calendar.YEAR);

                // A 12-hour clock without zero padding: 00:05:09 has HOUR 0 and prints as 12:5:9
                // :AM, and 14:30:00 prints as 2:30:0 :PM.
                String time = "Logged at" + c.get(Calendar.DAY_OF_MONTH) + "/" + month + "/" + year +
                        "- Time :" + ((c.get(Calendar.HOUR)) == 0 ? 12 : (c.get(Calendar.HOUR))) +
                        ":" + c.get(Calendar.MINUTE) +
                        ":" + c.get(Calendar.SECOND) +
                        " :" + ((c.get(Calendar.AM_PM) == 0) ? "AM" : "PM") + "\n";

                data = time + data + "\n";

                try {
                    kpiBufferedWriter.write(data);
                } finally {
                    // Closing in finally releases the writer even when write throws; the exception
                    // then reaches the outer catch.
                    kpiBufferedWriter.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
