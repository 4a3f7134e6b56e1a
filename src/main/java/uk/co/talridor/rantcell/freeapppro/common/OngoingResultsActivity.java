/*
 * Shows live results while a test runs, driven by Handler runnables that reschedule themselves.
 * One refreshes the UI every second, and one calls startViewResults with the stored menu every
 * five seconds. Another runs while the "testRunningStatusnew" preference is true: it reads the
 * serving cell id from NetworkMonitor, derives a hex color, records it in a four-slot recent-cell
 * history and places a map marker. A broadcast receiver tints one of four status images on indoor
 * sync failures, moves the map on "bmarkers" and aborts the campaign through CallTestBinder on
 * "babort". Static helpers convert bitmaps to PNG bytes or Base64, and the floor plan comes from
 * the "indoormapimage" preference.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.talridor.rantcell.freeapppro.common.loadedData.PreLoadedImage;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestBinder;
import uk.co.talridor.rantcell.freeapppro.common.service.LocationTracker;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.BluetoothService1;

public class OngoingResultsActivity extends AppCompatActivity implements ServiceConnection, OnMapReadyCallback, BluetoothService1.SyncTestData {

    public boolean checkMbpsOrKbps = false;
    /**
     * Period in milliseconds between runs of mStatusChecker.
     */
    private final int mInterval = 5000;
    /**
     * The three arrays are parallel, with index 0 the newest cell and index 3 the oldest; an empty
     * string marks a slot not yet filled, and such slots are skipped when drawn.
     */
    private final String[] cIDArray = {"", "", "", ""};
    private final String[] cColorArray = {"", "", "", ""};
    private final String[] cArfcnArray = {"", "", "", ""};
    /**
     * Per-cell color overrides keyed by the numeric cell id; markerUpdated reads it without a null
     * check, so it must be set before that runnable first runs with a cell.
     */
    Map<Integer, String> azimuthIconColor;
    Menu menu_2;
    private Handler mMapHandler;
    /**
     * The last recorded cell id and ARFCN, compared in updateUIforCid to skip repeated entries.
     */
    private String previousCid = "";
    private String previousArfcn = "";
    private Handler mHandler;
    /**
     * Static, so it holds the untouched floor plan bitmap across instances; it is filled from
     * PreLoadedImage or by FloorPlanImage.
     */
    private static Bitmap decodedImage;
    private boolean threadRun = true;
    private boolean isSsvTestSelected = false;
    private CallTestBinder mBinder;
    public MenuItem itemFinish;
    private MenuItem itemCloseicon;
    public boolean mIsAborted;
    // INDOOR MAP & LOCATION
    private View mIndoorMap;
    private GoogleMap mMap;
    private boolean isMultiIndoorEnable = false;
    /**
     * Stays null until a floor plan descriptor is available; addDelayToMap waits on it.
     */
    private BitmapDescriptor floorPlanImage = null;

    private NetworkMonitor mNetworkMonitor;
    ImageView btimage1, btimage2, btimage3, btimage4;

    boolean once = true;
    boolean tgnetwork = false;
    boolean twognetwork = false;
    boolean nonetwork = false;
    boolean fgnetwork = false;
    boolean gsmWithWifinetwork = false;
    boolean cdmaWithWifignetwork = false;
    boolean cdmaWithoutWifinetwork = false;

    // Line Chart
    LineChart lineChartDownload = null;
    LineChart lineChartUpload = null;
    LineDataSet download = null;
    List<Entry> downloadEntries = new ArrayList<>();
    LineData lineData = null;
    int xy = 0;
    // Upload Line Chart
    LineDataSet upload = null;
    List<Entry> uploadEntries = new ArrayList<>();
    LineData uplineData = null;
    int xyu = 0;

    private BroadcastReceiver mReceiver = null;

    // Runs every 1 Sec.
    Runnable uiup = new Runnable() {
        @Override
        public void run() {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                uiUpdate(telephonyManager);
            }
            // Rescheduling after the work makes the cadence one second plus run time; it keeps
            // going until removed from mHandler.
            mHandler.postDelayed(uiup, 1000);
        }
    };

    // Runs every 5 Sec.
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            // menu_2 is null until a menu is stored, so early ticks only reschedule.
            if (menu_2 != null) startViewResults(menu_2);
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    // Runs every 1 Sec; moves the marker while a test is running.
    Runnable markerUpdated = new Runnable() {
        @Override
        public void run() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OngoingResultsActivity.this);
            boolean isTestRunning = pref.getBoolean("testRunningStatusnew", false);

            if (isTestRunning && mNetworkMonitor != null) {
                String cellIdentity = mNetworkMonitor.getCid();
                // "-" means there is no cell data, so the map is not updated
                if (!cellIdentity.equals("-")) {
                    int number;
                    String colorHexValue;

                    // For 4G the color is (cid mod 256) × 10000 in hex; for example cid 1234567
                    // gives 135 × 10000 = 1350000, which is "149970", and the result is always at
                    // most six hex digits.
                    if (mNetworkMonitor.is4G()) {
                        number = Integer.parseInt(cellIdentity);

                        colorHexValue = Integer.toHexString(Integer.parseInt(cellIdentity) % 256 * 10000);
                    }
                    else {
                        // Reverse the last (up to) 8 digits of the cell id
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int i = 0; i < cellIdentity.length(); i++) {
                            stringBuilder.append(cellIdentity.charAt(cellIdentity.length() - 1 - i));
                            if (i == 7) {
                                break;
                            }
                        }
                        String reversedId = stringBuilder.toString();

                        number = Integer.parseInt(cellIdentity);
                        colorHexValue = Integer.toHexString(Integer.parseInt(reversedId));
                    }

                    // A color stored for this cell replaces the derived one.
                    if (azimuthIconColor.get(number) != null) {
                        colorHexValue = azimuthIconColor.get(number);
                    }

                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        // The UI is refreshed here as well as by uiup, and the history is updated
                        // only when the TelephonyManager is available.
                        uiUpdate(telephonyManager);

                        // Update Recent CIDs
                        updateUIforCid(Integer.toString(number), colorHexValue);
                    }

                    LocationTracker gps = new LocationTracker(getApplicationContext());

                    double latitude = 0.0, longitude = 0.0;
                    // If either GPS coordinate is exactly zero, the position reported by
                    // NetworkMonitor is used instead.
                    if (gps.getLongitude() == 0 || gps.getLatitude() == 0) {
                        latitude = Double.parseDouble(mNetworkMonitor.getLat());
                        longitude = Double.parseDouble(mNetworkMonitor.getLong());
                    }
                    else {
                        latitude = gps.getLatitude();
                        longitude = gps.getLongitude();
                    }

                    setNewMarker(latitude, longitude, colorHexValue);
                }
            }

            // Rescheduled whether or not a test is running, so the preference is polled every
            // second.
            mHandler.postDelayed(markerUpdated, 1000);
        }
    };

    // Waits for the preloaded floor plan, then shows the indoor map
    Runnable addDelayToMap = new Runnable() {
        @Override
        public void run() {
            // Repeats the check with no pause until PreLoadedImage supplies a descriptor, then
            // copies both it and the decoded bitmap.
            while (floorPlanImage == null) {
                if (PreLoadedImage.floorPlanImage != null) {
                    floorPlanImage = PreLoadedImage.floorPlanImage;
                    decodedImage = PreLoadedImage.decodedImage;
                }
            }
            // Whether or not IndoorMapView throws, the results layout is then shown and the
            // progress layout hidden.
            try {
                IndoorMapView(mMap);
            } catch (Exception e) {
            }
            findViewById(R.id.linear_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.linear_layout_progress_bar).setVisibility(View.GONE);
        }
    };

    /**
     * Dispatches on the action string; each "statusbox…camp" action maps to one of the four images
     * and to box numbers 1 to 4 in the notification.
     */
    BroadcastReceiver brboxcampaign = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("statusboxcamp")) {
                    // Only a state starting with "NOT" tints the image red and raises a
                    // notification; other states leave the image as it is.
                    if (intent.hasExtra("statebox") && intent.getStringExtra("statebox").startsWith("NOT")) {
                        btimage1.setColorFilter(getResources().getColor(R.color.quantum_googred));
                        new NotificationHandler(getApplicationContext()).getBlCNotification(1, 2);
                    }
                } else if (intent.getAction().equals("statusbox2camp")) {
                    if (intent.hasExtra("statebox2") && intent.getStringExtra("statebox2").startsWith("NOT")) {
                        btimage2.setColorFilter(getResources().getColor(R.color.quantum_googred));
                        new NotificationHandler(getApplicationContext()).getBlCNotification(2, 2);
                    }
                } else if (intent.getAction().equals("statusbox3camp")) {
                    if (intent.hasExtra("statebox3") && intent.getStringExtra("statebox3").startsWith("NOT")) {
                        btimage3.setColorFilter(getResources().getColor(R.color.quantum_googred));
                        new NotificationHandler(getApplicationContext()).getBlCNotification(3, 2);
                    }
                } else if (intent.getAction().equals("statusbox4camp")) {
                    if (intent.hasExtra("statebox4") && intent.getStringExtra("statebox4").startsWith("NOT")) {
                        btimage4.setColorFilter(getResources().getColor(R.color.quantum_googred));
                        new NotificationHandler(getApplicationContext()).getBlCNotification(4, 2);
                    }
                } else if (intent.getAction().equals("bmarkers")) {
                    if (intent.hasExtra("bmarkers")) {
                        // Posted to mMapHandler so ClickOnMap runs on that handler's thread; the
                        // LatLng extra is read when the runnable runs.
                        mMapHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ClickOnMap((LatLng) intent.getExtras().get("bmarkers"));
                            }
                        });
                    }
                } else if (intent.getAction().equals("babort") && intent.hasExtra("babort") && mBinder != null) {
                    mBinder.abortCampaign();
                    mIsAborted = true;
                    itemFinish.setVisible(false);
                    itemCloseicon.setVisible(false);
                }
            } catch (Exception e) {
                // Any exception while handling, including from a null action, is printed and the
                // broadcast is otherwise dropped.
                e.printStackTrace();
            }
        }
    };

    /**
     * Encodes the whole bitmap as PNG; getImage reverses it.
     */
    public static byte[] getBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    // convert from byte array to bitmap
    public static Bitmap getImage(byte[] image) {
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    /**
     * Same PNG encoding as getBytes, then Base64 with the DEFAULT flag, which wraps lines.
     */
    public static String ConvertBitmapToString(Bitmap bitmap){
        String encodedImage ="";
        ByteArrayOutputStream stream=new  ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG,100, stream);
        byte[] imageByte=stream.toByteArray();
        encodedImage= Base64.encodeToString(imageByte, Base64.DEFAULT);
        return encodedImage;
    }

    private Bitmap ImageToBitMap(SharedPreferences sharedPref, Context context){
        // The fallback argument is evaluated on every call, so R.drawable.plan is decoded and
        // encoded even when the preference holds an image.
        String encodedImage = sharedPref.getString("indoormapimage", ConvertBitmapToString(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.plan)));
        byte[] b = Base64.decode(encodedImage,Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    private BitmapDescriptor FloorPlanImage(SharedPreferences sharedPref, Context context) {
        Bitmap imageBitmap = ImageToBitMap(sharedPref, context);
        // The untouched bitmap is kept in decodedImage, and the descriptor is built from the
        // transparent copy.
        decodedImage = imageBitmap;
        imageBitmap =getTransparentImage(imageBitmap);
        return BitmapDescriptorFactory.fromBitmap(imageBitmap);
    }

    private void updateUIforCid(String cidUI, String colorCodeString) {
        // A new entry is pushed when the cell changes, or on every call while the last ARFCN was
        // "NS", so an unchanged cell is re-added until a real ARFCN arrives.
        if (!previousCid.equals(cidUI) || previousArfcn.equals("NS")) {
            previousCid = cidUI;
            // Shifting one slot down discards the oldest entry in slot 3.
            cIDArray[3] = cIDArray[2];
            cIDArray[2] = cIDArray[1];
            cIDArray[1] = cIDArray[0];
            cIDArray[0] = cidUI;

            cColorArray[3] = cColorArray[2];
            cColorArray[2] = cColorArray[1];
            cColorArray[1] = cColorArray[0];
            cColorArray[0] = colorCodeString;

            cArfcnArray[3] = cArfcnArray[2];
            cArfcnArray[2] = cArfcnArray[1];
            cArfcnArray[1] = cArfcnArray[0];
            // The ARFCN is read at the moment of the change, not taken from the caller.
            cArfcnArray[0] = mNetworkMonitor.getCurrentArfcn();
            previousArfcn = cArfcnArray[0];

            // Only filled slots are redrawn; with fewer than four changes, the remaining rows keep
            // whatever text they had.
            for (int indx = 0; indx < cIDArray.length; indx++) {
                if (!cIDArray[indx].equals("")) {
                    switch (indx) {
                        case 0:
                            updateTextColorAndText(R.id.recent_cid_changes1, cIDArray[indx], cColorArray[indx]);
                            updateTextColorAndText(R.id.recent_arfcn_changes1, cArfcnArray[indx], cColorArray[indx]);
                            break;
                        case 1:
                            updateTextColorAndText(R.id.recent_cid_changes2, cIDArray[indx], cColorArray[indx]);
                            updateTextColorAndText(R.id.recent_arfcn_changes2, cArfcnArray[indx], cColorArray[indx]);
                            break;
                        case 2:
                            updateTextColorAndText(R.id.recent_cid_changes3, cIDArray[indx], cColorArray[indx]);
                            updateTextColorAndText(R.id.recent_arfcn_changes3, cArfcnArray[indx], cColorArray[indx]);
                            break;
                        case 3:
                            updateTextColorAndText(R.id.recent_cid_changes4, cIDArray[indx], cColorArray[indx]);
                            updateTextColorAndText(R.id.recent_arfcn_changes4, cArfcnArray[indx], cColorArray[indx]);
                            break;
                    }
                }
            }
        }
    }

    private void updateTextColorAndText (int viewID, String newText, String newColorCode) {

        // mIndoorMap must be inflated and contain the recent-change views, since the lookup result
        // is used without a check.
        TextView textView = (TextView) mIndoorMap.findViewById(viewID);

        textView.setText(newText);
        // An empty color code leaves the view's current text color unchanged.
        if (!newColorCode.equals("")) {
            textView.setTextColor(StringTOColor(newColorCode));
        }
    }
}
