/*
 * Lets the user place a floor-plan image on a Google map as a ground overlay, adjust its centre,
 * size and bearing, then save it, share it or look up stored plans. The first map callback waits
 * one second, restores the last saved plan from the "Indoormap" preferences and draws it. After
 * that, every change to the shared placement state (Lat, Long, mapheight, mapwidth, maprotate,
 * loadedImage) is shown by reloadMap, which clears and redraws the whole map. Images come from the
 * device picker, from a plain URL download, or from a base64 POST to the indoor map service, and
 * the background tasks return their bitmaps through static fields before redrawing. Name, range
 * and user searches open list fragments over the map, and the records picked there come back
 * through the fragment callbacks into loadingImageFromJsonObject.
 */
package uk.co.talridor.rantcell.freeapppro.common.indoormap;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.perf.network.FirebasePerfHttpClient;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.indoormap.folderlist.IndoorMapProjectListFragment;
import uk.co.talridor.rantcell.freeapppro.common.indoormap.imagelist.IndoorFloorPlanList;
import uk.co.talridor.rantcell.freeapppro.common.indoormap.normalsearchlist.IndoorMapList;
import uk.co.talridor.rantcell.freeapppro.common.loadedData.PreLoadedImage;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass1;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass2;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass3;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.ClientClass4;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass2;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass3;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass4;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SessionManagement;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

/**
 * Acts as the map-ready callback and as the listener for the three list fragments; records picked
 * in those lists arrive through onFragmentInteraction, sendImageObject and sendData.
 */
public class MapConfig extends AppCompatActivity implements OnMapReadyCallback, IndoorMapList.OnFragmentInteractionListener,
        IndoorMapProjectListFragment.OnFragmentInteractionListener, IndoorFloorPlanList.IndoorFloorPlanInterface {
    private final static String TAG = "MapConfig";
    public static final String IndoormapSetting = "Indoormap";
    public static final int PICK_IMAGE = 1;
    /**
     * Read once when the activity object is built. indoorMapUrl appends the service path and is
     * the endpoint that all three POST tasks below (range search, save and image fetch) are given.
     */
    private final String server_address = ApplicationSettings.getPref("url_address", null);
    private final String indoorMapUrl = server_address + "/service/indoormap";

    /**
     * Default settings for the map in default style
     **/
    private static double lowTune = 0.0000_008f;
    /**
     * The "message" array from the most recent range search; it is static, so it is shared by
     * every instance of the activity.
     */
    private static JSONArray indoorJSONArray;
    /**
     * The full floor-plan bitmap currently in use; saving and createSaveDetailString re-encode it
     * to base64. It is static so the background tasks can set it directly.
     */
    private static Bitmap loadImage;
    public static String indoorMapSearch;
    /**
     * The descriptor that reloadMap draws as the overlay image; each image source replaces it
     * together with loadImage.
     */
    private static BitmapDescriptor loadedImage;
    /**
     * Corners of the overlay's bounding box, rewritten by every reloadMap that draws the overlay
     * and sent as cSouth/cWest/cNorth/cEast in the save JSON.
     */
    private static double cSouth, cEast, cNorth, cWest;
    /**
     * sFloor is the floor-plan name, from the save dialog or a loaded record. cImage is the image
     * location from a loaded record: either a URL for DownloadTask or a string holding the bucket
     * key for DownloadImage.
     */
    private static String sFloor, cImage;
    /**
     * Keeps the value "unknown" until the save dialog or a loaded record sets a floor id; it is
     * written to preferences and to the sync payload as it stands.
     */
    private static String cFloorId = "unknown";
    /**
     * Holds only satellite or normal; the map-type button flips between the two, and reloadMap
     * applies it when it differs from the map's current type.
     */
    private static int mMapType = GoogleMap.MAP_TYPE_SATELLITE;
    /**
     * mapwidth and mapheight are the overlay's width and height in metres, and maprotate is its
     * bearing in degrees. mapzoom is the camera zoom that each reload restores, refreshed from the
     * live camera before every adjustment.
     */
    private float mapheight = 10f, mapwidth = 10f, maprotate = 0f, mapzoom = 20;
    /**
     * Centre of the overlay and target of the camera. The field named Long hides java.lang.Long
     * inside this class, which is why the picker code writes java.lang.Long.parseLong in full.
     */
    private double Lat = 0.0, Long = 0.0;
    /**
     * A one-shot flag: when true, the next reloadMap moves the camera without drawing the overlay,
     * then clears the flag.
     */
    private boolean mSearch = false;
    private GoogleMap mMap;
    /**
     * True only until the first onMapReady; that call schedules the delayed restore instead of
     * redrawing.
     */
    private boolean initializeMap;
    private SupportMapFragment mapFragment = null;
    /**
     * locationButton is the map's own location button, found inside mapView by reloadMap. The
     * location floating button forwards its clicks there, so it stays null until the first
     * reloadMap.
     */
    private View mapView, locationButton;
    /**
     * Created on the looper of the thread running onCreate; it posts the delayed restore runnable.
     */
    private Handler mHandler;
    /**
     * True while the adjustment controls are shown. reloadMap then adds a draggable centre marker
     * instead of enabling the location layer, and leaving the screen asks for confirmation.
     */
    private boolean editVisible = false;
    /**
     * The markers added for the latest range-search result; the list is emptied before each new
     * result is added.
     */
    private List<Marker> indoorFloorPlanList;
    ConstraintLayout mProgressBar;
    /**
     * The draggable marker at the overlay centre during edit mode; reloadMap replaces it on every
     * redraw, and hideButtonOnDialogClose removes it.
     */
    Marker marker;
    /**
     * The owner email from the last loaded record. It is sent in the sync payload and, as the
     * local copy in loadingImageFromJsonObject, decides which download task is used.
     */
    String email = null;
    String cFolderName = null;
    GroundOverlayOptions overlay;
    /**
     * overlayremove is the overlay most recently added by reloadMap, and its bounds feed the
     * corner fields.
     */
    GroundOverlay overlayremove;
    /**
     * The overlay centre as a LatLng, rebuilt from Lat and Long on each reload; the edit marker is
     * placed here.
     */
    LatLng sydney;
    /**
     * The "Indoormap" preference file. It is assigned only inside the delayed restore runnable, so
     * the save, marker-click and search handlers that write to it depend on that runnable having
     * run.
     */
    SharedPreferences sharedpreferences;
    /**
     * A single builder shared by the save and name-search dialogs; each use sets a freshly
     * inflated view before create.
     */
    AlertDialog.Builder builder;

    /**
     * Restores the saved floor plan settings and adds the bitmap image to the map after a delay
     **/
    Runnable addDelayToMapLoading = new Runnable() {
        @Override
        public void run() {
            // Stored values are read with the current field values as defaults, so if nothing was
            // saved the placement from the field initialisers is kept.
            sharedpreferences = getSharedPreferences(IndoormapSetting, Context.MODE_PRIVATE);
            // Latitude and longitude are stored as strings, so they are parsed back to doubles
            // here.
            Lat = Double.parseDouble(sharedpreferences.getString("latitude", String.valueOf(Lat)));
            Long = Double.parseDouble(sharedpreferences.getString("longitude", String.valueOf(Long)));
            mapheight = sharedpreferences.getFloat("height", mapheight);
            mapwidth = sharedpreferences.getFloat("width", mapwidth);
            maprotate = sharedpreferences.getFloat("bearing", maprotate);
            // With no saved image, the bundled plan drawable is encoded to base64 first, so a
            // saved image and the default both go through the same decode step below.
            String image = sharedpreferences.getString("indoormapimage", convertBitmapToString(BitmapFactory.decodeResource(getResources(), R.drawable.plan)));
            byte[] decodedBytes = Base64.decode(image, Base64.DEFAULT);
            loadImage = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            // Pure black pixels become transparent before the bitmap is wrapped as the overlay
            // descriptor.
            loadedImage = BitmapDescriptorFactory.fromBitmap(getTransparentImage(loadImage));
            // The "defaultimage" key is set true only by the Save button, so until a plan has been
            // saved every launch shows the no-floor-plan notice.
            boolean defaultimage = sharedpreferences.getBoolean("defaultimage", false);
            if (defaultimage == false)
                addedImageDialog();
            // Hides the spinner shown in onCreate, then draws the restored overlay at the restored
            // centre.
            MapConfig.this.findViewById(R.id.progress_bar_view).setVisibility(View.GONE);
            reloadMap(mMap);
        }
    };
    private boolean imageLoaded = false;

    /**
     * Encodes the bitmap as PNG, where the quality argument has no effect because PNG is lossless,
     * then as base64 in DEFAULT mode, which inserts line breaks. Base64.decode with DEFAULT
     * reverses this when the string is read back.
     */
    public static String convertBitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] byteArray = outputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Checks the name before the floor id and stops at the first empty one with a toast. Text of
     * spaces only counts as filled because only isEmpty is tested.
     */
    public static boolean validateFloorSaveDetails(String name, String floorId, Context context) {
        if (name == null || name.isEmpty()) {
            Utils.showToastMessage(context, "Please enter floor plan name.");
            return false;
        } else if (floorId == null || floorId.isEmpty()) {
            Utils.showToastMessage(context, "Please enter floor plan number.");
            return false;
        }
        return true;
    }

    @Override
    // When the activity is created
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before setContentView so the inflated layout uses it.
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_Rantcell);
        setContentView(R.layout.indoor_map_config);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // Looper.myLooper here is the looper of the thread running onCreate, so the delayed
        // restore runs on that same thread.
        mHandler = new Handler(Looper.myLooper());
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The fragment's view is kept so reloadMap can find the built-in location button inside
        // it.
        mapView = mapFragment.getView();
        mapFragment.getMapAsync(this);
        initializeMap = true;
        imageLoaded = false;
        this.findViewById(R.id.progress_bar_view).setVisibility(View.VISIBLE);

        // Places is set up once per process with the maps key resource; later activity instances
        // skip this.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), getResources().getString(R.string.google_maps_key));
        }

        // Initialize the AutocompleteSupportFragment.
        AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);

        // Specify the types of place data to return.
        autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.LAT_LNG));

        // Set up a PlaceSelectionListener to handle the response.
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                // Only the coordinates are used, which is why LAT_LNG is the only field requested.
                // mSearch makes the redraw started by getMapAsync move the camera to the place
                // without drawing the overlay, and a range search around the place adds markers
                // for stored plans.
                if (place.getLatLng() != null) {
                    mSearch = true;
                    Lat = place.getLatLng().latitude;
                    Long = place.getLatLng().longitude;
                    mapFragment.getMapAsync(MapConfig.this);
                    new rangeSearch(MapConfig.this).execute(indoorMapUrl, String.valueOf(Lat), String.valueOf(Long));
                }
            }

            @Override
            public void onError(Status status) {
                Log.d(TAG, "onError: " + status.getStatusMessage());
            }
        });

        // Get the MyLocation Floating Action Button from the layout.
        FloatingActionButton myLocation = findViewById(R.id.float_my_location);
        // Calls the map's own location button, which reloadMap finds and hides, so this floating
        // button stands in for it.
        myLocation.setOnClickListener(view -> locationButton.callOnClick());


        // Get the Load image Floating Action Button from the layout.
        FloatingActionButton loadImageButton = findViewById(R.id.float_load_image);
        loadImageButton.setOnClickListener(view -> loadImageDialog());

        // Get the Map type Floating Action Button from the layout.
        FloatingActionButton mapType = findViewById(R.id.float_map_type);
        // Cycles satellite to normal and back, then redraws so reloadMap applies the new type.
        mapType.setOnClickListener(view -> {
            if (mMapType == GoogleMap.MAP_TYPE_SATELLITE) {
                mMapType = GoogleMap.MAP_TYPE_NORMAL;
            } else if (mMapType == GoogleMap.MAP_TYPE_NORMAL) {
                mMapType = GoogleMap.MAP_TYPE_SATELLITE;
            }
            reloadMap(mMap);
        });

        builder = new AlertDialog.Builder(MapConfig.this);
        indoorFloorPlanList = new ArrayList<>();
        mProgressBar = this.findViewById(R.id.progress_bar_view);
        clickEvents(myLocation);
    }

    // Edit, save, resize, rotate, move (up, down, left, right) and tune button interactions
    private void clickEvents(FloatingActionButton myLocation) {
        Button btnHeightMinus, btnHeightPlus, btnWidthMinus, btnWidthPlus, btnUp,
                btnDown, btnLeft, btnRight, btnRotateLeft, btnRotateRight, btnEdit, btnSave, btnTune;
        btnHeightMinus = (Button) findViewById(R.id.btnheightminus);
        btnHeightPlus = (Button) findViewById(R.id.btnheightplus);
        btnWidthMinus = (Button) findViewById(R.id.btnwidthminus);
        btnWidthPlus = (Button) findViewById(R.id.btnwidthplus);
        btnRotateRight = (Button) findViewById(R.id.btnrotateright);
        btnRotateLeft = (Button) findViewById(R.id.btnrotateleft);
        btnLeft = (Button) findViewById(R.id.btnleft);
        btnRight = (Button) findViewById(R.id.btnright);
        btnUp = (Button) findViewById(R.id.btnup);
        btnDown = (Button) findViewById(R.id.btndown);
        btnEdit = (Button) findViewById(R.id.btnedit);
        btnSave = (Button) findViewById(R.id.btnSave);
        btnTune = (Button) findViewById(R.id.btntune);

        // Every adjustment control starts hidden; only Edit and Save are shown until edit mode
        // begins.
        btnHeightMinus.setVisibility(View.GONE);
        btnHeightPlus.setVisibility(View.GONE);
        btnWidthMinus.setVisibility(View.GONE);
        btnWidthPlus.setVisibility(View.GONE);
        btnRotateLeft.setVisibility(View.GONE);
        btnRotateRight.setVisibility(View.GONE);
        btnDown.setVisibility(View.GONE);
        btnUp.setVisibility(View.GONE);
        btnLeft.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
        btnTune.setVisibility(View.GONE);

        // Edit toggles edit mode. The first press shows the controls, resets the step to low,
        // hides Save, adds a draggable centre marker and turns off the location layer. The second
        // press clears editVisible and, if a bitmap is loaded, opens the name dialog, whose
        // buttons restore the normal controls.
        btnEdit.setOnClickListener(view -> {
            if (editVisible) {
                editVisible = false;
                if (loadImage != null) {
                    createADialogToSaveImage(builder, myLocation);
                } else {
                    Toast.makeText(MapConfig.this, R.string.load_image_from_gallery, Toast.LENGTH_SHORT).show();
                }
            } else {
                btnEdit.setText(R.string.save);
                editVisible = true;
                btnHeightMinus.setVisibility(View.VISIBLE);
                btnHeightPlus.setVisibility(View.VISIBLE);
                btnWidthMinus.setVisibility(View.VISIBLE);
                btnWidthPlus.setVisibility(View.VISIBLE);
                btnRotateLeft.setVisibility(View.VISIBLE);
                btnRotateRight.setVisibility(View.VISIBLE);
                btnDown.setVisibility(View.VISIBLE);
                btnUp.setVisibility(View.VISIBLE);
                btnLeft.setVisibility(View.VISIBLE);
                btnRight.setVisibility(View.VISIBLE);
                btnTune.setVisibility(View.VISIBLE);
                btnTune.setText("low");
                lowTune = 0.0000_008f;
                btnSave.setVisibility(View.GONE);
                // sydney comes from the last reloadMap, so the marker sits on the current overlay
                // centre.
                marker = mMap.addMarker(new MarkerOptions().position(sydney).title("Testing"));
                if (marker != null) {
                    marker.setDraggable(true);
                }
                myLocation.hide();
                mMap.setMyLocationEnabled(false);
            }
        });
        // Each size button first saves the current camera zoom, so the redraw does not jump back
        // to an older zoom. Width and height change by 1 metre per press.
        btnHeightMinus.setOnClickListener(view -> {
            mapzoom = mMap.getCameraPosition().zoom;
            mapheight -= 1;
            reloadMap(mMap);
        });
        btnHeightPlus.setOnClickListener(view -> {
            mapzoom = mMap.getCameraPosition().zoom;
            mapheight += 1;
            reloadMap(mMap);
        });
        btnWidthMinus.setOnClickListener(view -> {
            mapzoom = mMap.getCameraPosition().zoom;
            mapwidth -= 1;
            reloadMap(mMap);
        });
        btnWidthPlus.setOnClickListener(view -> {
            mapzoom = mMap.getCameraPosition().zoom;
            mapwidth += 1;
            reloadMap(mMap);
        });
        // Bearing wraps around: rotating left from 0 gives 359, and otherwise it steps down by 1,
        // so 5 becomes 4.
        btnRotateLeft.setOnClickListener(view -> {
            mapzoom = mMap.getCameraPosition().zoom;
            if (maprotate == 0) {
                maprotate = 359;
            } else
                maprotate -= 1;
            reloadMap(mMap);
        });
        btnRotateRight.setOnClickListener(view -> {
            mapzoom = mMap.getCameraPosition().zoom;
            // Rotating right from 359 wraps to 0; any other bearing steps up by 1.
            if (maprotate == 359) {
                maprotate = 0;
            } else
                maprotate += 1;
            reloadMap(mMap);
        });
        // Moves the centre by lowTune degrees. At the low step of 0.0000008 degrees one press
        // moves latitude by about 0.09 m (one degree is about 111 km); the high step moves about
        // 0.9 m. The longitude buttons move less east-west the farther the plan is from the
        // equator.
        btnDown.setOnClickListener(view -> {
            mapzoom = mMap.getCameraPosition().zoom;
            Lat -= lowTune;
            reloadMap(mMap);
        });
        btnUp.setOnClickListener(view -> {
            mapzoom = mMap.getCameraPosition().zoom;
            Lat += lowTune;
            reloadMap(mMap);
        });
        btnRight.setOnClickListener(view -> {
            mapzoom = mMap.getCameraPosition().zoom;
            Long += lowTune;
            reloadMap(mMap);
        });
        btnLeft.setOnClickListener(view -> {
            mapzoom = mMap.getCameraPosition().zoom;
            Long -= lowTune;
            reloadMap(mMap);
        });
        // The button's label holds the state: "low" switches to "high" with a step of 0.000008
        // degrees, and anything else switches back to 0.0000008. Edit mode always starts at low.
        btnTune.setOnClickListener(view -> {
            if (btnTune.getText().equals("low")) {
                btnTune.setText("high");
                lowTune = 0.0000080f;
            } else {
                btnTune.setText("low");
                lowTune = 0.00000080f;
            }
        });
        // imageLoaded is set only by a picked image within the size limit or a successful
        // download. A plan restored at start-up does not set it, so saving needs a newly chosen
        // image.
        btnSave.setOnClickListener(view -> {
            if (imageLoaded) {
                // Saves placement, name, image and floor id so the delayed restore can rebuild the
                // plan on the next launch, and marks it as saved so the notice is no longer shown.
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("latitude", String.valueOf(Lat));
                editor.putString("longitude", String.valueOf(Long));
                editor.putFloat("height", mapheight);
                editor.putFloat("width", mapwidth);
                editor.putFloat("bearing", maprotate);
                editor.putString("placename", sFloor);
                editor.putString("indoormapimage", convertBitmapToString(loadImage));
                editor.putString("floorid", cFloorId);
                editor.putBoolean("defaultimage", true);
                // apply updates the in-memory preferences at once, so any reader of this
                // preference file created afterwards sees the new values even before the disk
                // write ends.
                editor.apply();
                PreLoadedImage.floorPlanImage = null;
                PreLoadedImage.decodedImage = null;
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                boolean indoorSync = sharedPreferences.getBoolean("IndoorSync", false);
                // Shares the saved placement with every connected sync client.
                sendtoBluetooth(Lat, Long, mapheight, mapwidth, maprotate, sFloor, convertBitmapToString(loadImage),
                        cFloorId, true, null, null);
                PreLoadedImage preLoadedImage = new PreLoadedImage(getApplicationContext());
                Toast.makeText(MapConfig.this, R.string.default_map, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MapConfig.this, R.string.indoor_no_map, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds one JSON message and writes the same UTF-8 bytes to each of the four client slots
     * that is currently set. Latitude and longitude go as strings, sizes and bearing as numbers,
     * and "defaultimage" is always true. email, cImage and cFolderName come from the last loaded
     * record; JSONObject.put with a null value drops the key, so they are left out when no record
     * was loaded.
     */
    private void sendtoBluetooth(double lat, double long1, float mapheight, float mapwidth, float maprotate,
                                 String sFloor, String convertBitmapToString, String cFloorId, boolean b, Object o, Object o1) {
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("lat", String.valueOf(lat));
            jsonobj.put("long", String.valueOf(long1));
            jsonobj.put("mapheight", mapheight);
            jsonobj.put("mapwidth", mapwidth);
            jsonobj.put("maprotate", maprotate);
            jsonobj.put("sFloor", sFloor);
            jsonobj.put("cFloorId", cFloorId);
            jsonobj.put("defaultimage", true);
            jsonobj.put("email", email);
            jsonobj.put("cImage", cImage);
            jsonobj.put("cFolderName", cFolderName);
            SendReceiveClass client1 = ClientClass1.sendReceiveClass;
            SendReceiveClass2 client2 = ClientClass2.sendReceiveClass;
            SendReceiveClass3 client3 = ClientClass3.sendReceiveClass;
            SendReceiveClass4 client4 = ClientClass4.sendReceiveClass;
            // Each client slot is checked on its own, so the message still goes to the connected
            // clients when others are empty.
            if (client1 != null) {
                client1.write(jsonobj.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (client2 != null) {
                client2.write(jsonobj.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (client3 != null) {
                client3.write(jsonobj.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (client4 != null) {
                client4.write(jsonobj.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a name, privacy choice and floor id for the edited plan. The dialog cannot be
     * dismissed from outside, so it closes only through its own Cancel and Submit links, and both
     * restore the normal controls. Submit leaves the dialog open while a field is empty.
     */
    private void createADialogToSaveImage(AlertDialog.Builder builder, FloatingActionButton myLocation) {
        View indoor_name_dialog = getLayoutInflater().inflate(R.layout.indoor_map_name_dialog, null);
        builder.setView(indoor_name_dialog).setCancelable(false);
        EditText floor_plan_name = (EditText) indoor_name_dialog.findViewById(R.id.floorMapName);
        RadioGroup radioPrivacy = (RadioGroup) indoor_name_dialog.findViewById(R.id.radioGroup);
        EditText floor_plan_id = (EditText) indoor_name_dialog.findViewById(R.id.floorId);
        AlertDialog alertDialog = builder.create();
        // A transparent window background lets the inflated layout's own background and shape
        // show.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable((Color.TRANSPARENT)));
        alertDialog.show();
        TextView cancel = (TextView) indoor_name_dialog.findViewById(R.id.floor_plan_cancel);
        TextView submit = (TextView) indoor_name_dialog.findViewById(R.id.floor_plan_submit);
        cancel.setOnClickListener(view -> {
            hideButtonOnDialogClose(myLocation, mMap);
            Utils.showToastMessage(MapConfig.this, "Cancelled");
            alertDialog.cancel();
        });
        submit.setOnClickListener(view -> {
            String name = floor_plan_name.getText().toString();
            String id = floor_plan_id.getText().toString();
            if (!validateFloorSaveDetails(name, id, getApplicationContext()))
                return;
            // Spaces in the name become underscores, so "Floor 2" is stored and sent as "Floor_2".
            indoorMapSearch = name.replace(" ", "_");
            RadioButton radioPrivacyButton = (RadioButton)
                    indoor_name_dialog.findViewById(radioPrivacy.getCheckedRadioButtonId());
            sFloor = indoorMapSearch;
            cFloorId = id;
            // This email, read from the default preferences, is local and separate from the email
            // field set by loaded records.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String email = sharedPreferences.getString("Email", null);
            // Builds the save record and opens the project list over the map with it, on the
            // "ProjectList" back-stack entry, so the back button returns to the map.
            String data = createSaveDetailString(String.valueOf(Lat), String.valueOf(Long),
                    String.valueOf(mapheight), String.valueOf(mapwidth), String.valueOf(maprotate), indoorMapSearch,
                    radioPrivacyButton.getText().toString(), floor_plan_id.getText().toString(), email);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.map, IndoorMapProjectListFragment.newInstance(data))
                    .addToBackStack("ProjectList").commit();
            hideButtonOnDialogClose(myLocation, mMap);
            alertDialog.cancel();
        });
    }

    /**
     * Turns the placement strings back into numbers, so "12.5" goes out as 12.5. The floor id is
     * stored as a number too, e.g. "3" becomes 3.0; a floor id that is not numeric makes
     * Double.valueOf throw NumberFormatException, which the JSONException handler does not catch.
     */
    private String createSaveDetailString(String latitude, String longitude, String height, String width, String bearing,
                                          String floorName, String privacy, String floorId, String email) {
        // The image is re-encoded from the current bitmap, so the record holds the image as shown,
        // after any black-to-transparent pass.
        String image = convertBitmapToString(loadImage);
        JSONObject json = new JSONObject();
        try {
            json.put("cEmail", email);
            json.put("placeName", floorName);
            json.put("cLat", Double.valueOf(latitude));
            json.put("cLong", Double.valueOf(longitude));
            json.put("cHeight", Double.valueOf(height));
            json.put("cWidth", Double.valueOf(width));
            json.put("cBearing", Double.valueOf(bearing));
            json.put("cFloorId", Double.valueOf(floorId));
            json.put("cPrivacy", privacy);
            json.put("cImage", image);
            // The bounding-box corners come from the last reloadMap that drew the overlay.
            json.put("cSouth", cSouth);
            json.put("cWest", cWest);
            json.put("cNorth", cNorth);
            json.put("cEast", cEast);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Leaves edit mode: hides the adjustment controls, shows Save, removes the centre marker and
     * restores the Edit label and the location button. The location layer is turned back on only
     * when at least one location permission is granted; otherwise the method returns early.
     */
    private void hideButtonOnDialogClose(FloatingActionButton myLocation, GoogleMap mMap) {
        Button btnHeightMinus, btnHeightPlus, btnWidthMinus, btnWidthPlus, btnUp,
                btnDown, btnLeft, btnRight, btnRotateLeft, btnRotateRight, btnEdit, btnSave, btnTune;
        btnHeightMinus = (Button) findViewById(R.id.btnheightminus);
        btnHeightPlus = (Button) findViewById(R.id.btnheightplus);
        btnWidthMinus = (Button) findViewById(R.id.btnwidthminus);
        btnWidthPlus = (Button) findViewById(R.id.btnwidthplus);
        btnRotateRight = (Button) findViewById(R.id.btnrotateright);
        btnRotateLeft = (Button) findViewById(R.id.btnrotateleft);
        btnLeft = (Button) findViewById(R.id.btnleft);
        btnRight = (Button) findViewById(R.id.btnright);
        btnUp = (Button) findViewById(R.id.btnup);
        btnDown = (Button) findViewById(R.id.btndown);
        btnEdit = (Button) findViewById(R.id.btnedit);
        btnSave = (Button) findViewById(R.id.btnSave);
        btnTune = (Button) findViewById(R.id.btntune);
        btnHeightMinus.setVisibility(View.GONE);
        btnHeightPlus.setVisibility(View.GONE);
        btnWidthMinus.setVisibility(View.GONE);
        btnWidthPlus.setVisibility(View.GONE);
        btnRotateLeft.setVisibility(View.GONE);
        btnRotateRight.setVisibility(View.GONE);
        btnDown.setVisibility(View.GONE);
        btnUp.setVisibility(View.GONE);
        btnLeft.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
        btnTune.setVisibility(View.GONE);
        btnSave.setVisibility(View.VISIBLE);
        // The marker is the one added when edit mode began or on the latest redraw during it.
        marker.remove();
        btnEdit.setText("Edit");
        myLocation.show();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // With the layer back on, the built-in button is hidden again because the floating button
        // calls it.
        mMap.setMyLocationEnabled(true);
        locationButton.setVisibility(View.GONE);
    }

    @Override
    // When the map is ready
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // On the first map callback the saved floor plan is loaded after a one second delay
        if (initializeMap) {
            // The one-second delay comes before the saved plan is read and drawn.
            mHandler.postDelayed(addDelayToMapLoading, 1_000);
            initializeMap = false;
        } else
            reloadMap(googleMap);
    }

    /**
     * Redraws the whole map from the shared state: it clears it, puts the camera on the centre at
     * mapzoom, draws the overlay unless a place search just ran, records its bounds, applies the
     * map type and either adds the edit marker or enables the location layer. clear removes every
     * marker and overlay, including range-search markers, which is why the edit marker is added
     * again here.
     */
    private void reloadMap(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.clear();
        mMap.setIndoorEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        // The camera always follows the centre, so moving or dragging the plan also moves the
        // view.
        sydney = new LatLng(Lat, Long);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(sydney, mapzoom));
        // The image is anchored at its centre by default, so the overlay covers mapwidth by
        // mapheight metres around sydney, turned clockwise from north by maprotate degrees.
        if (!mSearch) {
            overlay = new GroundOverlayOptions()
                    .image(loadedImage)
                    .position(sydney, (float) mapwidth, (float) mapheight)
                    .bearing((float) maprotate);
            overlayremove = mMap.addGroundOverlay(overlay);
            if (overlayremove != null) {
                // Stores the overlay's southwest and northeast corners for the next save record.
                cSouth = overlayremove.getBounds().southwest.latitude;
                cWest = overlayremove.getBounds().southwest.longitude;
                cNorth = overlayremove.getBounds().northeast.latitude;
                cEast = overlayremove.getBounds().northeast.longitude;
            }
        }
        // Cleared on every pass, so a place search skips the overlay for one redraw only.
        mSearch = false;
        // setMapType is called only when the type differs, which avoids resetting a map already of
        // that type.
        if (mMap.getMapType() != mMapType)
            mMap.setMapType(mMapType);
        if (editVisible) {
            marker = mMap.addMarker(new MarkerOptions().position(sydney).title("Testing"));
            if (marker != null) {
                marker.setDraggable(true);
            }
        } else
            mMap.setMyLocationEnabled(true);
        // Finds the map's own location button inside the fragment view by child view ids, moves it
        // to the bottom right and hides it; the location floating button calls it instead.
        if (mapView != null &&
                mapView.findViewById(Integer.parseInt("1")) != null) {
            // Get the button view
            locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            // and next place it, on bottom right (as Google Maps app)
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            // position on right bottom
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            // Top alignment was cleared just above with rule value 0, so only bottom alignment
            // applies.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // Margins are in pixels: 30 from the right and 30 from the bottom.
            layoutParams.setMargins(0, 0, 30, 30);
            locationButton.setVisibility(View.GONE);
        }
        // Any marker click, including the edit marker, builds a range query from its position,
        // e.g. "Range&51.5&-0.12", keeps it under "mapsearch" and opens the matching list.
        // Returning true consumes the click, so the default info window and camera move do not
        // happen.
        mMap.setOnMarkerClickListener(marker -> {
            indoorMapSearch = "Range&" + marker.getPosition().latitude + "&" + marker.getPosition().longitude;
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("mapsearch", indoorMapSearch);
            editor.apply();
            getSelectedMarkerDetails(indoorMapSearch);
            return true;
        });
        // The centre follows the marker during the drag without redrawing; the overlay is redrawn
        // once when the drag ends.
        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                Log.d("marker", "onMarkerDragStart: ");
            }

            @Override
            public void onMarkerDrag(Marker marker) {
                Lat = marker.getPosition().latitude;
                Long = marker.getPosition().longitude;
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                reloadMap(mMap);
            }
        });
    }

    /**
     * Hides the place search bar and puts the list for the given query in place of the map, on the
     * "FloorPlanList" back-stack entry; onBackPressed pops it and shows the bar again.
     */
    private void getSelectedMarkerDetails(String data) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        LinearLayout autocomplete_fragment = (LinearLayout) findViewById(R.id.google_map_search);
        autocomplete_fragment.setVisibility(View.GONE);
        fragmentManager.beginTransaction()
                .replace(R.id.map, IndoorMapList.newInstance(data))
                .addToBackStack("FloorPlanList").commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.indoormap, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Going up returns to the campaign list and finishes this activity, asking for
        // confirmation first while edit mode is on.
        if (id == android.R.id.home) {
            if (editVisible) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MapConfig.this);
                alertDialog.setCancelable(false)
                        .setTitle("Notice")
                        .setMessage(R.string.exit_without_save)
                        .setNegativeButton("Cancel", (dialogInterface, i) -> {
                        }).setPositiveButton("Yes", (dialogInterface, i) -> {
                    startActivity(new Intent(MapConfig.this, CampaignListActivity.class));
                    finish();
                }).create();
                alertDialog.show();
            } else {
                startActivity(new Intent(MapConfig.this, CampaignListActivity.class));
                finish();
            }
        } else if (id == R.id.searchFloor) {
            // Asks for a floor-plan name and lists matches.
            searchFloorPlanWithName(builder, getApplicationContext());
        } else if (id == R.id.searchRange) {
            // Range search around the current camera target; the results appear as markers.
            double centreLat = mMap.getCameraPosition().target.latitude;
            double centreLong = mMap.getCameraPosition().target.longitude;
            String centreLatString = Double.toString(centreLat);
            String centreLongString = Double.toString(centreLong);
            new rangeSearch(MapConfig.this).execute(indoorMapUrl, centreLatString, centreLongString);
        } else if (id == R.id.searchUserMap) {
            // Stores a "UserName&" query built from the account email, then opens the project list
            // with no save record.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            indoorMapSearch = "UserName&" + sharedPreferences.getString("Email", null);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("mapsearch", indoorMapSearch);
            editor.apply();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.map, IndoorMapProjectListFragment.newInstance(null))
                    .addToBackStack("ProjectList").commit();
        }
        // All menu selections are reported as handled, including ids not matched above.
        return true;
    }

    /**
     * Uses the shared builder. Submit with text builds a "Name&" query with spaces turned to
     * underscores, e.g. "Main Hall" becomes "Name&Main_Hall", stores it under "mapsearch" and
     * opens the list. Empty text shows a toast and keeps the dialog open.
     */
    private void searchFloorPlanWithName(AlertDialog.Builder builder, Context context) {
        View indoor_search_dialog = getLayoutInflater().inflate(R.layout.indoor_map_search_dialog, null);
        builder.setView(indoor_search_dialog).setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable((Color.TRANSPARENT)));
        alertDialog.show();
        EditText floor_name = (EditText) indoor_search_dialog.findViewById(R.id.Floor_name);
        TextView cancel = (TextView) indoor_search_dialog.findViewById(R.id.floor_plan_cancel);
        TextView submit = (TextView) indoor_search_dialog.findViewById(R.id.floor_plan_submit);
        cancel.setOnClickListener(view -> {
            Utils.showToastMessage(context, "Cancelled");
            alertDialog.cancel();
        });
        submit.setOnClickListener(view -> {
            String text = floor_name.getText().toString();
            if (text.length() > 0) {
                indoorMapSearch = "Name&" + text.replace(" ", "_");
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("mapsearch", indoorMapSearch);
                editor.apply();
                getSelectedMarkerDetails(indoorMapSearch);
                alertDialog.cancel();
            } else {
                if (context != null)
                    Utils.showToastMessage(context, context.getResources().getString(R.string.enter_floor_name));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A list fragment on the back stack is closed first, and the search bar it hid is shown
        // again.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            LinearLayout autocomplete_fragment = (LinearLayout) findViewById(R.id.google_map_search);
            autocomplete_fragment.setVisibility(View.VISIBLE);
        } else if (editVisible) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MapConfig.this);
            alertDialog.setCancelable(false)
                    .setTitle("Notice")
                    .setMessage(R.string.exit_without_save)
                    .setNegativeButton("Cancel", (dialogInterface, i) -> {
                    }).setPositiveButton("Yes", (dialogInterface, i) -> {
                startActivity(new Intent(MapConfig.this, CampaignListActivity.class));
                finish();
            }).create();
            alertDialog.show();
        } else {
            super.onBackPressed();
            startActivity(new Intent(MapConfig.this, CampaignListActivity.class));
            finish();
        }
    }

    /**
     * Handles only PICK_IMAGE results that carry data; resultCode is not checked, so a result with
     * no data does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent returnFromGallery) {
        super.onActivityResult(requestCode, resultCode, returnFromGallery);
        if (returnFromGallery != null) {
            if (requestCode == PICK_IMAGE) {
                try {
                    Uri imageData = returnFromGallery.getData();
                    if (imageData != null) {
                        InputStream inputStream = getContentResolver().openInputStream(imageData);
                        // The size comes from the provider's SIZE column and is checked against
                        // the 3 MB limit before the bitmap is used. A provider that does not know
                        // the size (the column null or missing) leaves nothing to check.
                        String sizeText = getRealSizeFromUri(getApplicationContext(), imageData);
                        // An unknown size is treated as 0, which passes the 3 MB check below.
                        long size = sizeText == null ? 0 : java.lang.Long.parseLong(sizeText);
                        Log.d("indoormapimagesize", "originalSize: " + getRealSizeFromUri(getApplicationContext(), imageData));
                        // The whole stream is decoded before the size check, so an oversized image
                        // is still decoded and then discarded.
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        checkImageSize(bitmap, size);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onFragmentInteraction(JSONObject jsonObject) {
        loadingImageFromJsonObject(jsonObject);
    }

    /**
     * Applies a picked record: it sets placement, name, image location, floor id and owner email,
     * and builds the request that asks the service for the image itself. If a field is missing,
     * JSONException stops the reads, but the fields read before it stay changed and the flow below
     * still runs.
     */
    private void loadingImageFromJsonObject(JSONObject jsonObject) {
        JSONObject jsonObject1 = new JSONObject();
        String email = null;
        try {
            // The record's latitude and longitude are strings, parsed here, and they become the
            // new overlay centre.
            Lat = Double.valueOf(jsonObject.getString("LATITUDE"));
            Long = Double.valueOf(jsonObject.getString("LONGITUDE"));
            mapheight = Float.parseFloat(jsonObject.getString("cHeight"));
            mapwidth = Float.parseFloat(jsonObject.getString("cWidth"));
            maprotate = Float.parseFloat(jsonObject.getString("cBearing"));
            sFloor = jsonObject.getString("Placename");
            cImage = jsonObject.getString("cImage");
            cFloorId = jsonObject.getString("cFloorId");
            MapConfig.this.email = jsonObject.getString("cEmail");
            email = MapConfig.this.email;
            // The request carries "getImageinformation", owner, floor id, name and position, plus
            // the folder name only when the record has a non-null one.
            jsonObject1.put("getImageinformation", true);
            jsonObject1.put("cEmail", jsonObject.getString("cEmail"));
            jsonObject1.put("cFloorId", cFloorId);
            jsonObject1.put("placeName", sFloor);
            jsonObject1.put("cLat", Lat);
            jsonObject1.put("cLong", Long);
            if (!jsonObject.isNull("cFolderName")) {
                cFolderName = jsonObject.getString("cFolderName");
                jsonObject1.put("cFolderName", jsonObject.getString("cFolderName"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Closes the list fragment that delivered the record, which also shows the search bar
        // again.
        onBackPressed();
        String bucketnameKey = "s3bucket_rantcell:" + email;
        // An image stored under the owner's bucket key is fetched as base64 from the service with
        // the JSON request. Any other cImage, or a missing email, is treated as a direct image
        // URL.
        if (email != null && cImage.contains(bucketnameKey)) {
            Log.e("TEMPMESS1212", jsonObject1.toString() + " " + indoorMapUrl);
            new DownloadImage(MapConfig.this).execute(indoorMapUrl, jsonObject1.toString());
        } else {
            new DownloadTask(MapConfig.this).execute(cImage);
        }
    }

    /**
     * Confirms before picking an image. When indoor sync is on and the session reports 1, picking
     * from the device is refused with a message pointing to cloud folders. Otherwise the chooser
     * opens with content and gallery pickers, and the result returns to onActivityResult under
     * PICK_IMAGE.
     */
    private void loadImageDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Notice!")
                .setMessage(R.string.add_floor_plan)
                .setPositiveButton("Yes", (dialogInterface, i) -> {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    boolean indoorSync = sharedPreferences.getBoolean("IndoorSync", false);
                    SessionManagement session = new SessionManagement(this);
                    int serverOrClient = session.getserverorclient();
                    if (indoorSync && serverOrClient == 1) {
                        Toast.makeText(MapConfig.this, "Please select the floor plan from Cloud folders!", Toast.LENGTH_SHORT).show();
                    } else {
                        // The new image will be centred where the camera is looking now.
                        Long = mMap.getCameraPosition().target.longitude;
                        Lat = mMap.getCameraPosition().target.latitude;
                        Intent cameraIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        cameraIntent.setType("image/*");
                        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        galleryIntent.setType("image/*");
                        Intent chooserIntent = Intent.createChooser(cameraIntent, "Select Image");
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{galleryIntent});
                        startActivityForResult(chooserIntent, PICK_IMAGE);
                    }
                })
                .setNegativeButton("No", (dialogInterface, i) -> {
                }).create();
        alertDialog.show();
    }

    /**
     * Shown when no plan has been saved yet; OK only dismisses it.
     */
    public void addedImageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Notification");
        builder.setMessage(R.string.no_floor_plan);
        builder.setPositiveButton("ok", (dialog, which) -> {
            dialog.cancel();
        });
        builder.show();
    }

    // TO make black color to transparent
    private Bitmap getTransparentImage(Bitmap bmp) {
        // Copies to a mutable ARGB_8888 bitmap so pixels can be written and carry alpha. Only
        // fully opaque pure black, 0xFF000000, is replaced; near-black stays. Each pixel costs one
        // getPixel call, so an image of 1000 by 800 pixels means 800,000 calls on the calling
        // thread.
        Bitmap bmp2 = bmp.copy(Bitmap.Config.ARGB_8888, true);
        int chromaColor = Color.parseColor("#000000");
        int height = bmp2.getHeight();
        int width = bmp2.getWidth();
        // The outer loop runs over rows and the inner over columns, so getPixel takes the column
        // first.
        for (int x = 0; x < height; x++) {
            for (int y = 0; y < width; y++) {
                int color = bmp2.getPixel(y, x);
                if (color == chromaColor) {
                    bmp2.setPixel(y, x, Color.TRANSPARENT);
                }
            }
        }
        // Marks the bitmap as having alpha so the new transparent pixels are honoured when drawn.
        bmp2.setHasAlpha(true);
        return bmp2;
    }

    /**
     * The limit 3145728 is 3 × 1024 × 1024 bytes. A larger file shows a notice and leaves
     * imageLoaded false. Otherwise the bitmap is used as is, with no black-to-transparent pass,
     * and getMapAsync leads to a redraw, because initializeMap is already false.
     */
    private void checkImageSize(Bitmap bitmap, long size) {
        if (size > 3145728) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Notice!!")
                    .setMessage("Image Size exceeds the limit 3MB. Please Compress the image.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", (dialogInterface, i) -> {
                        imageLoaded = false;
                        Toast.makeText(MapConfig.this, "Cancelled", Toast.LENGTH_LONG).show();
                    }).create();
            alertDialog.show();
        } else {
            loadImage = bitmap;
            loadedImage = BitmapDescriptorFactory.fromBitmap(bitmap);
            imageLoaded = true;
            mapFragment.getMapAsync(this);
        }
    }

    // Returns the size in bytes of the content at the given uri, or null when the provider does
    // not give it
    private String getRealSizeFromUri(Context context, Uri contentUri) {
        // Asks the content provider only for the size column of the picked item.
        final String column = MediaStore.Images.Media.SIZE;
        Cursor cursor = null;
        try {
            String[] proj = {column};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            // A negative index means the provider has no size column, so the caller receives null
            // and treats the size as 0.
            int column_index = cursor.getColumnIndex(column);
            cursor.moveToFirst();
            // The value is returned as text and parsed by the caller; the cursor is closed in the
            // finally block on every path.
            return column_index < 0 ? null : cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sends the record built by a list fragment to the service in the background.
     */
    @Override
    public void sendImageObject(JSONObject jsonObject) {
        new saveLocationToServer(MapConfig.this, jsonObject).execute(indoorMapUrl);
    }

    /**
     * Logs the record, then loads it the same way as a record from the other lists.
     */
    @Override
    public void sendData(JSONObject jsonObject) {
        Log.d(TAG, "sendImageObject: " + jsonObject.toString());
        loadingImageFromJsonObject(jsonObject);
    }

    /**
     * Posts a record to the indoor map service and shows the service's "message" as a toast. It
     * holds the activity weakly, so every UI step is skipped once the activity has been collected.
     */
    private static class saveLocationToServer extends AsyncTask<String, Void, String> {
        private final WeakReference<MapConfig> weakReference;
        private final JSONObject jsonObject;

        public saveLocationToServer(MapConfig context, JSONObject jsonObject) {
            this.weakReference = new WeakReference<>(context);
            this.jsonObject = jsonObject;
        }

        @Override
        protected void onPreExecute() {
            MapConfig context = weakReference.get();
            if (context != null) {
                context.mProgressBar.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected String doInBackground(String... strings) {
            // Returns the response body, an empty string when the request fails, or null when no
            // record was given. Both connection and read timeouts are 10 seconds.
            if (jsonObject != null) {
                HttpParams params = new BasicHttpParams();
                int timeoutConnection = 10_000;
                HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
                int timeoutSocket = 10_000;
                HttpConnectionParams.setSoTimeout(params, timeoutSocket);
                DefaultHttpClient client = new DefaultHttpClient(params);
                String responseText1;
                try {
                    HttpPost post1 = new HttpPost(strings[0]);
                    StringEntity se1 = new StringEntity(jsonObject.toString());
                    se1.setContentType("application/json");
                    post1.setEntity(se1);
                    // Runs through the performance-monitoring wrapper, which returns the response
                    // of the plain client call.
                    HttpResponse response1 = FirebasePerfHttpClient.execute(client, post1);
                    org.apache.http.HttpEntity entity1 = response1.getEntity();
                    responseText1 = EntityUtils.toString(entity1);
                    return responseText1;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                responseText1 = "";
                return responseText1;
            }
            return null;
        }

        /**
         * Any non-null result hides the spinner, even when it is not JSON and no toast appears. A
         * null result, from a missing record, skips both the toast and hiding the spinner.
         */
        @Override
        protected void onPostExecute(String result) {
            MapConfig context = weakReference.get();
            if (context != null) {
                if (result != null) {
                    try {
                        JSONObject jObject = new JSONObject(result);
                        Toast.makeText(context, jObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    context.mProgressBar.setVisibility(View.GONE);
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Posts a centre point to the service and adds one titled marker for each returned record. A
     * failed request gives an empty string, which fails JSON parsing and is caught, so no markers
     * appear.
     */
    private static class rangeSearch extends AsyncTask<String, Void, String> {
        private final WeakReference<MapConfig> weakReference;

        public rangeSearch(MapConfig context) {
            this.weakReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... args) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 10_000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 10_000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
            JSONObject jsonobj = new JSONObject();
            { // Request body with the search centre latitude and longitude
                try {
                    // The coordinates and the radius flag are sent as strings, e.g. cLat "51.5",
                    // cLong "-0.12", getDataByRadius "true".
                    jsonobj.put("cLat", args[1]);
                    jsonobj.put("cLong", args[2]);
                    jsonobj.put("getDataByRadius", "true");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                HttpPost request = new HttpPost(args[0]);
                StringEntity se = new StringEntity(jsonobj.toString());
                se.setContentType("application/json");
                request.setEntity(se);
                HttpResponse response = FirebasePerfHttpClient.execute(httpclient, request);
                org.apache.http.HttpEntity entity = response.getEntity();
                return EntityUtils.toString(entity);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An empty string marks failure to onPostExecute.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                MapConfig context = weakReference.get();
                Log.d(TAG, "onPostExecute: " + result);
                if (context != null) {
                    // Only the tracking list is emptied here; markers already on the map stay
                    // until a redraw clears it.
                    context.indoorFloorPlanList.clear();
                    // Expects {"message":[...]}, where each entry has string LATITUDE and
                    // LONGITUDE and a Placename used as the marker title.
                    indoorJSONArray = new JSONObject(result).getJSONArray("message");
                    for (int i = 0; i < indoorJSONArray.length(); i++) {
                        JSONObject jsonObject2 = indoorJSONArray.getJSONObject(i);
                        double lat = Double.valueOf(jsonObject2.getString("LATITUDE"));
                        double lon = Double.valueOf(jsonObject2.getString("LONGITUDE"));
                        String name = jsonObject2.getString("Placename");
                        LatLng tempLatLng1 = new LatLng(lat, lon);
                        // Clicking one of these markers starts a "Range&" list search at its
                        // position.
                        Marker c1 = context.mMap.addMarker(new MarkerOptions().position(tempLatLng1).title(name));
                        context.indoorFloorPlanList.add(c1);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Downloads a floor-plan image from a direct URL and makes its black pixels transparent. A
     * malformed URL, an I/O error or data that does not decode all end as a null bitmap, which
     * gives a failure toast.
     */
    private static class DownloadTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<MapConfig> weakReference;

        public DownloadTask(MapConfig staticcontext) {
            this.weakReference = new WeakReference<>(staticcontext);
        }

        @Override
        protected void onPreExecute() {
            MapConfig context = weakReference.get();
            if (context != null)
                context.mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            Bitmap bitmap;
            Log.d("mapsave", "onPostExecute: " + args[0]);
            URL url = null;
            try {
                url = new URL(args[0]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (url == null) {
                return null;
            }
            HttpURLConnection connection = null;
            try {
                // The connection goes through the performance-monitoring wrapper, with 10-second
                // connect and read timeouts, and is closed in finally on every path.
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null when the data is not an image, which leads to the
                // failure toast.
                bitmap = BitmapFactory.decodeStream(new BufferedInputStream(input));
                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            MapConfig context = weakReference.get();
            if (context != null) {
                if (bitmap != null) {
                    // Performs the same black-to-transparent pass as getTransparentImage, on the
                    // main thread.
                    Bitmap bmp2 = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    int chromaColor = Color.parseColor("#000000");
                    int height = bmp2.getHeight();
                    int width = bmp2.getWidth();
                    for (int x = 0; x < height; x++) {
                        for (int y = 0; y < width; y++) {
                            int color = bmp2.getPixel(y, x);
                            if (color == chromaColor) {
                                bmp2.setPixel(y, x, Color.TRANSPARENT);
                            }
                        }
                    }
                    bmp2.setHasAlpha(true);
                    // Sets the static image fields, marks the image as savable and redraws with
                    // it.
                    loadImage = bmp2;
                    loadedImage = BitmapDescriptorFactory.fromBitmap(bmp2);
                    context.imageLoaded = true;
                    context.mProgressBar.setVisibility(View.GONE);
                    context.reloadMap(context.mMap);
                } else {
                    context.mProgressBar.setVisibility(View.GONE);
                    Toast.makeText(context, "Failed to Download Floor plan. Please try again...", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Asks the service for an image stored under the owner's key and decodes the base64 reply into
     * a bitmap, then makes it transparent and draws it like DownloadTask.
     */
    private static class DownloadImage extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<MapConfig> weakReference;

        public DownloadImage(MapConfig staticcontext) {
            this.weakReference = new WeakReference<>(staticcontext);
        }

        @Override
        protected void onPreExecute() {
            MapConfig context = weakReference.get();
            if (context != null)
                context.mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            Log.d("mapsave", "onPostExecute: " + args[0]);
            URL url = null;
            try {
                url = new URL(args[0]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (url != null) {
                DefaultHttpClient httpclient = null;
                try {
                    HttpParams httpParameters = new BasicHttpParams();
                    int timeoutConnection = 10_000;
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    int timeoutSocket = 10_000;
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                    httpclient = new DefaultHttpClient(httpParameters);
                    // The JSON built by loadingImageFromJsonObject is posted as is.
                    HttpPost post1 = new HttpPost(url.toString());
                    StringEntity se1 = new StringEntity(args[1]);
                    se1.setContentType("application/json");
                    post1.setEntity(se1);
                    HttpResponse response1 = FirebasePerfHttpClient.execute(httpclient, post1);
                    int responseCode = response1.getStatusLine().getStatusCode();
                    // Only status 200 is decoded; any other status returns null and gives the
                    // failure toast.
                    if (responseCode == 200) {
                        org.apache.http.HttpEntity entity = response1.getEntity();
                        String responseText = EntityUtils.toString(entity);
                        // A body that is not valid base64 makes decode throw
                        // IllegalArgumentException, which is caught below and also gives null.
                        byte[] decodedBytes = Base64.decode(responseText, Base64.DEFAULT);
                        Bitmap mbitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                        return mbitmap;
                    }
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                } finally {
                    // The client's connection manager is shut down in finally on every path that
                    // created it.
                    if (httpclient != null) {
                        httpclient.getConnectionManager().shutdown();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            MapConfig context = weakReference.get();
            if (context != null) {
                if (bitmap != null) {
                    // Performs the same black-to-transparent pass and redraw as DownloadTask.
                    Bitmap bmp2 = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    int chromaColor = Color.parseColor("#000000");
                    int height = bmp2.getHeight();
                    int width = bmp2.getWidth();
                    for (int x = 0; x < height; x++) {
                        for (int y = 0; y < width; y++) {
                            int color = bmp2.getPixel(y, x);
                            if (color == chromaColor) {
                                bmp2.setPixel(y, x, Color.TRANSPARENT);
                            }
                        }
                    }
                    bmp2.setHasAlpha(true);
                    loadImage = bmp2;
                    loadedImage = BitmapDescriptorFactory.fromBitmap(bmp2);
                    context.imageLoaded = true;
                    context.mProgressBar.setVisibility(View.GONE);
                    context.reloadMap(context.mMap);
                } else {
                    context.mProgressBar.setVisibility(View.GONE);
                    Toast.makeText(context, "Failed to Download Floor plan. Please try again...", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
