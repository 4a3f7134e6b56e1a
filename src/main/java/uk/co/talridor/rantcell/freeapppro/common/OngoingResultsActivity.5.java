/*
 * Shows an indoor floor plan as a ground overlay on a Google map and records a walk over it: each
 * accepted tap or remote-marker click drops a marker and stamps a coordinate onto the newest row
 * of `campaign_events_row`. The static lists `list`, `timeList` and `markerList` grow together,
 * one entry per recorded point, so index k in each refers to the same point. When a point
 * completes a pair, `indoorTesting` draws dashes between the two markers and starts a thread that
 * interpolates coordinates for the rows logged between them. `IndoorMapView` must run first,
 * because it sets `mMap`, records the starting point and installs the click listeners. Tapped
 * positions can also be broadcast as JSON to up to four Bluetooth peers.
 */
package uk.co.talridor.rantcell.freeapppro.common;
import android.content.ContentValues;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.BluetoothService1;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass1;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass2;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass3;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass4;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass2;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass3;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass4;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SessionManagement;

/**
 * Map activity for an indoor walk; taps and remote-marker clicks on the floor plan turn into
 * coordinates on campaign rows.
 */
public class OngoingResultsActivity extends AppCompatActivity
        implements ServiceConnection, OnMapReadyCallback, BluetoothService1.SyncTestData {

    /**
     * Floor-plan bitmap written to disk by `IndoorMapView` under a name built from the database
     * name and the current time.
     */
    private static Bitmap decodedImage;
    /**
     * Stored (scaled-down) coordinate of each recorded point, in the same order as `markerList`
     * and `timeList`.
     */
    private static List<LatLng> list;
    /**
     * Row count of `campaign_events_row` at the moment each point was recorded; the difference
     * between neighbours is how many rows lie between two points.
     */
    private static List<Integer> timeList;
    /**
     * Read by `remoteMarkerColorUpdate` under keys "2" up to its length, each value a "lat/long"
     * string.
     */
    private static JSONObject remoteJsonObject;
    /**
     * Radius in metres of the circle that replaces a marker once its segment is drawn.
     */
    private static float markerSize = 0.5f;
    /**
     * Markers for recorded points; a marker is removed from the map after its segment is drawn but
     * stays in this list, so indices stay aligned with `list` and `timeList`.
     */
    List<Marker> markerList;
    /**
     * Dash polylines drawn between consecutive points, kept both as options and as map objects.
     */
    List<PolylineOptions> listPolylineOption;
    List<Polyline> listPolyLine;
    /**
     * Only the not-yet-reached remote markers, so they can be removed before
     * `remoteMarkerColorUpdate` redraws them.
     */
    static List<Marker> remoteMarkerList;
    static int position;
    /**
     * Centre of the floor-plan overlay; every coordinate conversion measures offsets from this
     * point.
     */
    double Lat, Long;
    /**
     * Overlay size factors and bearing; the overlay is drawn at ten times these sizes.
     */
    float mapheight, mapwidth, maprotate;
    LatLng initialLatLong;
    SharedPreferences sharedpreferences;
    GroundOverlayOptions overlay;
    GroundOverlay overlayremove;
    Runnable uiup;
    /**
     * When set, the first recorded point runs `uiup` once and clears the flag.
     */
    private boolean threadRun;
    private boolean isMultiIndoorEnable;

    /**
     * Index of the first marker of the next segment still to be drawn; the segment is drawn when
     * `markerList` reaches `markerCount + 2` entries.
     */
    private int markerCount;
    private GoogleMap mMap;
    private BitmapDescriptor floorPlanImage;
    private CampaignConfig mConfig;
    public boolean mIsAborted;

    /**
     * Builds a filled, anti-aliased rounded rectangle with 25 px radii on all four corners (eight
     * values, an x/y pair per corner) and no inner cutout.
     */
    public Drawable getRoundRect(String color) {
        RoundRectShape rr = new RoundRectShape(new float[]{25, 25, 25, 25, 25, 25, 25, 25}, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setColor(StringTOColor(color));
        drawable.getPaint().setStyle(Paint.Style.FILL);
        drawable.getPaint().setAntiAlias(true);
        drawable.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
        return drawable;
    }

    /**
     * Colours containing '#' go straight to `Color.parseColor`; otherwise the text is right-padded
     * with '0' to six characters or cut to its last six. For example, "ff0" becomes "#ff0000", and
     * "80ff0000" becomes "#ff0000".
     */
    private int StringTOColor(String color) {
        if (color.contains("#")) return Color.parseColor(color);
        else {
            if (color.length() < 6) {
                for (int i = 6 - color.length(); i > 0; i--) {
                    color = String.format("%s0", color);
                }
            } else if (color.length() > 6) {
                color = color.substring(color.length() - 6);
            }
            return Color.parseColor("#" + color);
        }
    }

    /**
     * Sets up the overlay view, stores the overlay settings in `IndoorMap`, records the starting
     * point as the first marker, and chooses the click handling for local taps or remote markers.
     */
    private void IndoorMapView(GoogleMap m) {
        mMap = m;
        BitmapDescriptor descriptor;
        // A cached descriptor is reused; otherwise one is built from the saved preferences.
        if (floorPlanImage == null) {
            descriptor = FloorPlanImage(sharedpreferences, getApplicationContext());
        } else descriptor = floorPlanImage;
        // Clearing the map first means repeated calls do not stack overlays or old markers.
        mMap.clear();
        initialLatLong = new LatLng(Lat, Long);

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialLatLong, 20));
        float height = mapheight * 10;
        float width = mapwidth * 10;
        // `GroundOverlayOptions.position` takes width and height in metres, so the plan is drawn
        // ten times the stored size and centred at (Lat, Long) with the stored bearing.
        overlay = new GroundOverlayOptions().image(descriptor).position(initialLatLong, width, height).bearing(maprotate);
        overlayremove = mMap.addGroundOverlay(overlay);
        // With map type NONE only the floor-plan overlay is visible, with no base tiles under it.
        mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        mMap.setIndoorEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);

        // The starting point is the campaign's saved position, or (0, 0) when none is set.
        LatLng latLng = NewCampaignActivity.mLatLong;
        if (latLng == null) latLng = new LatLng(0, 0);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 20));
        // Without a current campaign database nothing can be recorded, so the activity closes
        // before touching any tables.
        String DB = Database.currentDb;
        if (DB == null) {
            finish();
            return;
        }
        SQLiteDatabase dba = getApplication().openOrCreateDatabase(DB, MODE_PRIVATE, null);
        ContentValues cv = new ContentValues();
        cv.put("Latitude", Lat);
        cv.put("Longitude", Long);
        cv.put("Height", mapheight);
        cv.put("Width", mapwidth);
        cv.put("Bearing", maprotate);
        cv.put("PlaceName", sharedpreferences.getString("placename", null));
        cv.put("FloorId", sharedpreferences.getString("floorid", null));

        // The image name is the database name plus the current time in milliseconds, so each setup
        // writes a new file.
        String text = DB + System.currentTimeMillis() + ".jpg";

        String

                pathString = getApplicationContext().getCacheDir().getParentFile().toString() + "/images/";
        // The image is written on a background thread while the row below already stores its path,
        // so the file may not exist yet when the row is inserted.
        Thread savepath = new Thread(() -> {
            saveImage(decodedImage, text);

        });
        savepath.start();
        // The stored path is the app data directory's `images` folder plus the generated name.
        cv.put("Image", pathString + text);
        cv.put("IsSurvey", false);
        dba.insert("IndoorMap", null, cv);
        // The full row count of `campaign_events_row` is used as the flag of the newest row and as
        // this point's `timeList` entry.
        Cursor cursor2

                = dba.query("campaign_events_row", null, null, null, null, null, null);
        ContentValues values = new ContentValues();

        // Marker, row count and coordinate are appended together so the three static lists keep
        // matching indices.
        Marker marker = mMap.addMarker(new MarkerOptions().position(latLng));
        if (marker != null) {
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
        }
        markerList.add(marker);
        timeList.add(cursor2.getCount());
        DecimalFormat df = new DecimalFormat("0.00000000");

        // Same conversion as `ClickOnMap`: `mapheight * (offset / (mapheight * 10))` reduces to
        // offset/10. For example, with Lat = 51.0 and a point at 51.001, the stored latitude is
        // 51.0001.
        double clickLat = Lat - latLng.latitude;
        double clickLng = Long - latLng.longitude;
        LatLng latLng1 = new LatLng(Lat - (mapheight * (clickLat / height)), Long - (mapwidth * (clickLng / width)));

        String val = df.format(latLng1.latitude) + "/" + df.format(latLng1.longitude);
        SharedPreferences.Editor edit = sharedpreferences.edit();
        edit.putString("lastClickedLat", String.valueOf(latLng1.latitude));
        edit.putString("lastClickedLong", String.valueOf(latLng1.longitude));
        edit.apply();
        // The cursor must be on the last row before `getString(3)` reads the value used as the
        // flag for the failed table.
        cursor2.moveToLast();
        values.put("coordinate", val);
        values.put("LONGITUDE", df.format(latLng1.longitude));
        values.put("LATITUDE", df.format(latLng1.latitude));
        // Updates the row whose flag equals the row count, and the failed-table rows whose flag
        // equals column 3 of the last row.
        dba.update("campaign_events_row", values, "flag = ?", new String[]{Integer.toString(cursor2.getCount())});
        dba.update("campaign_events_row_failed", values, "flag = ?", new String[]{cursor2.getString(3)});
        list.add(latLng1);
        // Runs `uiup` synchronously on this thread, once only, because the flag is cleared first.
        if (threadRun) {
            threadRun = false;
            uiup.run();
        }
        cursor2.close();
        // Without remote markers the user taps to record points; marker taps are consumed
        // (returning true) so they record nothing.
        if (NewCampaignActivity.remotemarkers == null) {
            mMap.setOnMapClickListener(latLng2 -> {
                if (isMultiIndoorEnable) {
                    PreferenceManager.getDefaultSharedPreferences(this);
                }
                OngoingResultsActivity.this.ClickOnMap(latLng2);

            });
            mMap.setOnMarkerClickListener(marker1 -> true);
        } else {
            // With remote markers, points are recorded by clicking markers instead of tapping the
            // map; the markers are drawn first.
            remoteMarkerColorUpdate(Lat, Long);
            mMap.setOnMarkerClickListener(marker1 -> {

                if (marker1.getTitle() != null) {
                    // Only the marker titled one more than the number of recorded points (the next
                    // in sequence) is accepted; clicks on other markers are ignored.
                    if (marker1.getTitle().equals(String.valueOf(markerList.size() + 1))) {
                        double clickLat1 = Lat - marker1.getPosition().latitude;
                        double clickLng1 = Long - marker1.getPosition().longitude;
                        LatLng latLng2 = new LatLng(Lat - (mapheight * (clickLat1 / height)), Long - (mapwidth * (clickLng1 / width)));
                        SharedPreferences.Editor edit1 = sharedpreferences.edit();
                        edit1.putString("lastClickedLat", String.valueOf(latLng2.latitude));
                        edit1.putString("lastClickedLong", String.valueOf(latLng2.longitude));
                        edit1.apply();
                        marker1.remove();
                        // The marker is recorded at its map position; `indoorTesting` scales it
                        // the same way as a tap.
                        indoorTesting(marker1.getPosition(), height, width);

                        remoteMarkerColorUpdate(Lat, Long);

                    }

                }
                // Returning false lets the map's default marker-click behaviour run as well.
                return false;
            });


        }
        // Listeners registered above keep `height` and `width` but open their own database
        // connections, so closing here does not affect them.
        dba.close();
    }

    /**
     * Type 0 sends the raw map position as `markerpointslat`/`markerpointslong`, type 1 sends
     * `abortrequest`, and any other type sends an empty object. The same UTF-8 JSON goes to every
     * client connection that is not null.
     */
    private void sendtoBluetooth(LatLng latLngClient, int type) {

        JSONObject jsonObject = new JSONObject();
        // Each connection is read from a static field on its client class, so a peer that is not
        // connected is skipped.
        SendReceiveClass sendReceiveClass = ClientClass1.sendReceiveClass;
        SendReceiveClass2 sendReceiveClass2 = ClientClass2.sendReceiveClass;
        SendReceiveClass3 sendReceiveClass3 = ClientClass3.sendReceiveClass;
        SendReceiveClass4 sendReceiveClass4 = ClientClass4.sendReceiveClass;

        try {
            if (type == 0) {
                jsonObject.put("markerpointslat", latLngClient.latitude);
                jsonObject.put("markerpointslong", latLngClient.longitude);
            } else if (type == 1) {
                jsonObject.put("abortrequest", true);
            }
            if (sendReceiveClass != null) {
                sendReceiveClass.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (sendReceiveClass2 != null) {
                sendReceiveClass2.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (sendReceiveClass3 != null) {
                sendReceiveClass3.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (sendReceiveClass4 != null) {
                sendReceiveClass4.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Redraws the remote markers from `remoteJsonObject`. The map position of each is found by
     * reversing the divide-by-ten: position = Lat - (Lat - stored) * 10.
     */
    private void remoteMarkerColorUpdate(double Lat, double Long) {
        try {
            // Only markers kept in `remoteMarkerList` are removed before the redraw.
            for (int i = 0; i < remoteMarkerList.size(); i++) {

                remoteMarkerList.get(i).remove();

            }
            remoteMarkerList.clear();
            // Starts at 1 and reads key i+1, so keys "2" up to the object's length are drawn; each
            // marker is titled with its key.
            for (int i = 1; i < remoteJsonObject.length(); i++) {
                String[] remotemarkers = remoteJsonObject.getString(String.valueOf(i + 1)).split("/");
                double clickLat = Lat - Double.parseDouble(remotemarkers[0]);
                double clickLng = Long - Double.parseDouble(remotemarkers[1]);
                // For example, with Lat = 51.0 and a stored 51.0001, the offset is -0.0001 and the
                // marker is drawn at 51.001.
                LatLng latLng = new LatLng(Lat - (clickLat * 10), Long - (clickLng * 10));
                // Markers already reached (index below the recorded count) and the next one to
                // click (index equal to it) are blue; later ones use the `google_marker40` icon
                // and are tracked for removal.
                if (markerList.size() > 0 && markerList.size() > i) {
                    Marker marker = mMap.addMarker(new MarkerOptions().position(latLng));
                    marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
                    marker.setTitle(String.valueOf(i + 1));

                } else if (i == markerList.size()) {
                    Log.d("fcmtest", "onMapReady: " + markerList.size());
                    Marker marker = mMap.addMarker(new MarkerOptions().position(latLng));
                    marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
                    marker.setTitle(String.valueOf(i + 1));

                } else {
                    Marker marker = mMap.addMarker(new MarkerOptions().position(latLng));
                    marker.setTitle(String.valueOf(i + 1));
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.google_marker40));
                    remoteMarkerList.add(marker);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a tap to a stored coordinate, saves it as the last clicked point, records it, and
     * in multi-device mode sends the raw tap position to the peers.
     */
    public void ClickOnMap(LatLng pos) {
        float height = mapheight * 10;
        float width = mapwidth * 10;
        double clickLat = Lat - pos.latitude;
        double clickLng = Long - pos.longitude;
        // Because the map size is ten times the stored size, this reduces to Lat - (Lat - pos)/10,
        // which pulls the tap ten times closer to the overlay centre.
        LatLng latLng = new LatLng(Lat - (mapheight * (clickLat / height)), Long - (mapwidth * (clickLng / width)));
        if (sharedpreferences != null) {
            SharedPreferences.Editor edit = sharedpreferences.edit();
            edit.putString("lastClickedLat", String.valueOf(latLng.latitude));
            edit.putString("lastClickedLong", String.valueOf(latLng.longitude));
            edit.apply();
        }
        if (mMap != null) {
            // Session type 1 is the only role that sends points to the Bluetooth peers.
            SessionManagement session2 = SessionManagement.getSessionManagement(getApplicationContext());
            int type = session2.getserverorclient();
            try {
                // Any exception here is swallowed, and if `indoorTesting` throws, the broadcast
                // below is skipped too.
                indoorTesting(pos, height, width);
                if (isMultiIndoorEnable) {
                    if (type == 1) {
                        sendtoBluetooth(pos, 0);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Records a point only while the `testRunningStatusnew` preference is true and the test is not
     * aborted; otherwise no marker or row update happens.
     */
    private void indoorTesting(LatLng pos, float height, float width) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isTestingPaused = sharedPreferences.getBoolean("testRunningStatusnew", false);
        if (isTestingPaused && (!mIsAborted)) {

            if (threadRun) {
                threadRun = false;
                uiup.run();

            }
            String DB = Database.currentDb;
            SQLiteDatabase dba = getApplication().openOrCreateDatabase(DB, MODE_PRIVATE, null);
            // The total row count becomes this point's `timeList` entry and the flag of the row
            // that gets the coordinate.
            Cursor cursor2 = dba.query("campaign_events_row", null, null, null, null, null, null);
            ContentValues values = new ContentValues();

            Marker marker1 = mMap.addMarker(new MarkerOptions().position(pos));

            if (marker1 != null) {
                marker1.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
            }

            markerList.add(marker1);
            timeList.add(cursor2.getCount());
            DecimalFormat df = new DecimalFormat("0.00000000");

            double clickLat1 = Lat - pos.latitude;
            double clickLng1 = Long - pos.longitude;
            LatLng latLng2 = new LatLng(Lat - (mapheight * (clickLat1 / height)), Long - (mapwidth * (clickLng1 / width)));
            String val = df.format(latLng2.latitude) + "/" + df.format(latLng2.longitude);
            cursor2.moveToLast();
            // DecimalFormat follows the default locale, which may use a comma; commas are replaced
            // so stored coordinates always use a dot.
            values.put("coordinate", val.replace(",", "."));
            values.put("LONGITUDE", df.format(latLng2.longitude).replace(",", "."));
            values.put("LATITUDE", df.format(latLng2.latitude).replace(",", "."));
            dba.update("campaign_events_row", values, "flag = ?", new String[]{Integer.toString(cursor2.getCount())});
            dba.update("campaign_events_row_failed", values, "flag = ?", new String[]{cursor2.getString(3)});
            list.add(latLng2);
            Log.d("indoormid1", "onMapClick: " + (markerCount + 2) + "   " + markerList.size());
            // True only when the point just added completes the pair starting at `markerCount`.
            if (markerList.size() >= 2 && markerCount + 2 == markerList.size()) {
                LatLng startLatLng = markerList.get(markerCount).getPosition();
                LatLng endLatLng = markerList.get(markerCount + 1).getPosition();
                // Number of rows logged between the two points. For example, `timeList` values 10
                // and 14 give 4, so three dashes are drawn at the quarter points.
                int lineTrack = timeList.get(markerCount + 1) - timeList.get(markerCount);
                double longDiff = startLatLng.longitude - endLatLng.longitude;
                double latDiff = startLatLng.latitude - endLatLng.latitude;
                double longStep = longDiff / lineTrack;
                double latStep = latDiff / lineTrack;
                // Each dash runs from one third of a step before each interior point to one third
                // after it. With 0 or 1 rows between the points the loop does not run, so the
                // division by zero above draws nothing.
                for (int i = 1; i < lineTrack; i++) {
                    double addLat = (startLatLng.latitude - (latStep * i)) + (latStep / 3);
                    double addLng = (startLatLng.longitude - (longStep * i)) + (longStep / 3);
                    double subLat = (startLatLng.latitude - (latStep * i)) - (latStep / 3);
                    double subLng = (startLatLng.longitude - (longStep * i)) - (longStep / 3);
                    LatLng latLngTrack = new LatLng(addLat, addLng);
                    LatLng latLngTrack2 = new LatLng(subLat, subLng);
                    PolylineOptions options = new PolylineOptions();
                    options.add(latLngTrack);
                    options.add(latLngTrack2);
                    listPolylineOption.add(options);
                    options.color(Color.BLUE);
                    listPolyLine.add(mMap.addPolyline(options));
                }
                // The start marker of the finished segment is swapped for a filled blue circle
                // drawn above the dashes (z-index 2).
                Marker marker = markerList.get(markerCount);
                mMap.addCircle(new CircleOptions().center(marker.getPosition()).fillColor(Color.BLUE).radius(markerSize).zIndex(2).strokeColor(Color.BLUE));
                marker.remove();
                // The current count is copied for the thread because `markerCount` is incremented
                // right after the thread starts.
                int finalMarkerCount = markerCount;
                // Writes interpolated coordinates for the rows recorded between the last two markers
                Thread logthread = new Thread(() -> {
                    // Interpolates evenly between the stored coordinates of the two points and
                    // writes the results to flags `timeList[k]+1` to `timeList[k+1]-1`. For
                    // example, 51.0 to 51.0004 over rows 10 to 14 gives 51.0001, 51.0002 and
                    // 51.0003 on rows 11 to 13.
                    DecimalFormat importantFormat = new DecimalFormat("0.00000000");
                    SQLiteDatabase locationdba = getApplication().openOrCreateDatabase(DB, MODE_PRIVATE, null);
                    Cursor cursor = locationdba.query("campaign_events_row", null, null, null, null, null, null);
                    // `lineTrack1` and `totalLineTrack` are the same difference; one sets the loop
                    // bound and the other the step size.
                    int lineTrack1 = timeList.get(finalMarkerCount + 1) - timeList.get(finalMarkerCount);
                    LatLng latLng3 = list.get(finalMarkerCount);
                    LatLng latLng4 = list.get(finalMarkerCount + 1);
                    int totalLineTrack = (timeList.get(finalMarkerCount + 1)) - timeList.get(finalMarkerCount);
                    double longDiff1 = latLng3.longitude - latLng4.longitude;
                    double latDiff1 = latLng3.latitude - latLng4.latitude;
                    double longStep1 = longDiff1 / totalLineTrack;
                    double latStep1 = latDiff1 / totalLineTrack;
                    ContentValues cv1;
                    for (int i = 1; i < lineTrack1; i++) {
                        double lineDotLat = latLng3.latitude - (latStep1 * i);
                        double lineDotLng = latLng3.longitude - (longStep1 * i);
                        String coordinates = importantFormat.format(lineDotLat) + "/" + importantFormat.format(lineDotLng);
                        Log.d("indoormid", "onMapClick: " + coordinates + "   " + cursor.getCount() + "  " + (timeList.get(finalMarkerCount) + i));
                        cv1 = new ContentValues();
                        cv1.put("coordinate", coordinates.replace(",", "."));
                        cv1.put("LONGITUDE", importantFormat.format(lineDotLng).replace(",", "."));
                        cv1.put("LATITUDE", importantFormat.format(lineDotLat).replace(",", "."));
                        locationdba.update("campaign_events_row", cv1, "flag = ?", new String[]{String.valueOf((timeList.get(finalMarkerCount) + i))});
                        locationdba.update("campaign_events_row_failed", cv1, "flag = ?", new String[]{String.valueOf((timeList.get(finalMarkerCount) + i))});
                    }

                    cursor.close();


                    // When `mConfig` is null, only the interpolated row coordinates are written
                    // and no event table is filled in.
                    if (mConfig != null) {
                        // For stream tests, each stream event still marked "unknown/unknown"
                        // copies the coordinate of a `campaign_events_row` row with a later
                        // timestamp, into both the stream table and its failed table.
                        if (mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                            Cursor phoneCursor = locationdba.query("stream_campaign_events", new String[]{"timestamp"}, "coordinate = ? ", new String[]{"unknown/unknown"}, null, null, null);
                            while (phoneCursor.moveToNext()) {
                                Cursor cursor1 = locationdba.rawQuery("SELECT timestamp,coordinate from campaign_events_row WHERE timestamp > \"" + phoneCursor.getLong(0) + "\" LIMIT 1", null);
                                if (cursor1.getCount() > 0) {
                                    cursor1.moveToFirst();
                                    Log.d("mapindoor", "onMapClick: " + cursor1.getString(1) + "  " + cursor1.getLong(0));
                                    ContentValues values1 = new ContentValues();
                                    values1.put("coordinate", cursor1.getString(1).replace(",", "."));
                                    locationdba.update("stream_campaign_events", values1, "timestamp = ?", new String[]{phoneCursor.getString(0)});
                                    locationdba.update("stream_campaign_events_failed", values1, "timestamp = ?", new String[]{phoneCursor.getString(0)});
                                }
                                cursor1.close();
                            }
                            phoneCursor.close();
                        } else {
                            // Walks the flags of this segment; on each pass it takes one event
                            // still marked "unknown/unknown" and fills it in when the row with
                            // that flag is not older than the event.
                            for (int i = timeList.get(finalMarkerCount); i < timeList.get(finalMarkerCount) + lineTrack1; i++) {
                                Cursor locationCursor = locationdba.rawQuery("select timestamp from campaign_events where coordinate = \"unknown/unknown\" LIMIT 1", null);
                                locationCursor.moveToFirst();
                                if (locationCursor.getCount() > 0) {
                                    Cursor cursor1 = locationdba.query("campaign_events_row", new String[]{"timestamp", "coordinate"}, "flag = ? ", new String[]{String.valueOf(i)}, null, null, null);

                                    if (cursor1.getCount() > 0) {
                                        cursor1.moveToFirst();
                                        // The row's coordinate is copied only when its timestamp
                                        // is at or after the event's, so an event never takes a
                                        // position recorded before it.
                                        if (cursor1.getLong(0) >= locationCursor.getLong(0)) {
                                            ContentValues cv = new ContentValues();
                                            cv.put("coordinate", cursor1.getString(1).replace(",", "."));
                                            locationdba.update("campaign_events", cv, "timestamp = ?", new String[]{locationCursor.getString(0)});
                                            locationdba.update("campaign_events_failed", cv, "timestamp = ?", new String[]{locationCursor.getString(0)});
                                        }
                                    }
                                    cursor1.close();
                                }
                                locationCursor.close();
                            }
                        }
                    }
                    locationdba.close();
                });
                logthread.start();
            }
            // Increments for every recorded point, even when no segment was drawn, so it stays in
            // step with `markerList.size()`.
            markerCount++;


            cursor2.close();

            dba.close();
        }
    }


}
