package uk.co.talridor.rantcell.freeapppro.common.indoormap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;

import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.standin.StandInMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Http;
import uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity;
import uk.co.talridor.rantcell.freeapppro.common.Device;
import uk.co.talridor.rantcell.freeapppro.common.MySettingsFragment;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.SettingsActivity1;

/** An indoor floor plan set up on MapConfig, saved to the backend, then listed, opened and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapConfigTest {

    private static final String EMAIL = "surveyor@site.example";

    @Before
    public void setUp() throws Exception {
        Device.boot();
        Device.prefs().edit().putString("Email", EMAIL).commit();
    }

    /**
     * The licence stand-in grants no indoor maps at login: the campaign list offers no indoor screens
     * and the settings refuse to switch indoor tests on. The other tests start past this check.
     */
    @Test
    public void indoorScreensWaitForTheAccountsIndoorMaps() {
        Activity list = Device.launch(new Intent(Device.app(), CampaignListActivity.class));
        Menu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_indoor_map).isVisible());
        assertFalse(menu.findItem(R.id.menu_indoor_sync).isVisible());

        Activity settings = Device.launch(new Intent(Device.app(), SettingsActivity1.class));
        MySettingsFragment fragment = (MySettingsFragment) ((SettingsActivity1) settings).getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        CheckBoxPreference indoor = fragment.findPreference("IndoorPref");
        indoor.performClick();
        assertFalse(indoor.isChecked());
        assertFalse(Device.prefs().getBoolean("IndoorPref", false));
        assertEquals(settings.getString(R.string.indoor_subcri), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void floorPlanPickedPlacedSavedListedOpenedAndDeleted() throws Exception {
        MapConfig config = (MapConfig) Device.launch(new Intent(Device.app(), MapConfig.class));
        StandInMap map = playServices(config);
        config.onMapReady(map.map);
        Device.idle(Duration.ofSeconds(2));
        ShadowDialog.getLatestDialog().dismiss(); // no floor plan saved yet

        // The user finds the building, then loads the plan from the gallery over it.
        search(config, "Site 51.5,-0.12");
        config.onMapReady(map.map);
        config.findViewById(R.id.float_load_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle(Duration.ofMillis(100));
        Intent picker = shadowOf(config).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(config).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(gallery(plan(Color.RED))));
        config.onMapReady(map.map);
        GroundOverlay overlay = last(map, GroundOverlay.class);
        assertEquals(51.5, overlay.getPosition().latitude, 1e-9);
        assertEquals(10f, overlay.getWidth(), 0);

        // Edit: two metres taller, one narrower, a degree to the left, a step north.
        config.findViewById(R.id.btnedit).performClick();
        for (int id : new int[] {R.id.btnheightplus, R.id.btnheightplus, R.id.btnwidthminus, R.id.btnrotateleft, R.id.btnup}) {
            config.findViewById(id).performClick();
        }
        overlay = last(map, GroundOverlay.class);
        assertEquals(12f, overlay.getHeight(), 0);
        assertEquals(9f, overlay.getWidth(), 0);
        assertEquals(359f, overlay.getBearing(), 0);
        assertTrue(overlay.getPosition().latitude > 51.5);
        Device.screen(config, "map_config_edit");

        // Saving names the plan and files it in a new folder on the backend.
        config.findViewById(R.id.btnedit).performClick();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.floorMapName)).setText("Level 1");
        ((EditText) name.findViewById(R.id.floorId)).setText("3");
        name.findViewById(R.id.floor_plan_submit).performClick();
        Device.idle(Duration.ofMillis(100));
        config.findViewById(R.id.floor_plan_new_project_name).performClick();
        AlertDialog folder = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) folder.findViewById(R.id.Floor_name)).setText("Site");
        folder.findViewById(R.id.floor_plan_submit).performClick();
        await(() -> "Floor plan saved".equals(ShadowToast.getTextOfLatestToast()));
        Http.Received saved = lastIndoorMapRequest();
        assertTrue(saved.body.contains("\"placeName\":\"Level_1\""));
        assertTrue(saved.body.contains("\"cFolderName\":\"Site\""));
        assertTrue(saved.body.contains("\"cHeight\":12"));
        assertTrue(saved.body.contains("\"cPrivacy\":\"Yes\""));

        // My floor plans: the folder, its plan, opened on the map and kept as the default plan.
        shadowOf(config).clickMenuItem(R.id.searchUserMap);
        click(config, "Site");
        Device.screen(config, "map_config_floor_list");
        click(config, "Level_1  3");
        await(() -> config.findViewById(R.id.progress_bar_view).getVisibility() == View.GONE);
        config.onMapReady(map.map);
        config.findViewById(R.id.btnSave).performClick();
        SharedPreferences plan = Device.app().getSharedPreferences(MapConfig.IndoormapSetting, Context.MODE_PRIVATE);
        assertEquals("Level_1", plan.getString("placename", null));
        assertEquals(12f, plan.getFloat("height", 0), 0);
        assertTrue(plan.getBoolean("defaultimage", false));

        // Floor plans near here: its marker opens the search list, where a long press deletes it.
        shadowOf(config).clickMenuItem(R.id.searchRange);
        Marker marker = awaitMarker(map, "Level_1");
        map.clickMarker(marker);
        View row = find(config, "Level_1  3");
        Device.screen(config, "map_config_search_list");
        row.performLongClick();
        android.app.AlertDialog delete = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        delete.findViewById(R.id.dialog_submit_btn).performClick();
        await(() -> "Floor plan deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(lastIndoorMapRequest().body.contains("\"deleteFloorPlan\":\"true\""));
    }

    /** A gallery that does not know the picked image's size (its size column null, or no size column): the plan loads. */
    @Test
    public void floorPlanOfUnknownSizeIsLoaded() throws Exception {
        for (String column : new String[] {MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME}) {
            MapConfig config = (MapConfig) Device.launch(new Intent(Device.app(), MapConfig.class));
            StandInMap map = playServices(config);
            config.onMapReady(map.map);
            Device.idle(Duration.ofSeconds(2));
            ShadowDialog.getLatestDialog().dismiss();
            search(config, "Site 51.5,-0.12");
            config.onMapReady(map.map);
            config.findViewById(R.id.float_load_image).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Device.idle(Duration.ofMillis(100));
            Uri picked = gallery(plan(Color.BLUE));
            Gallery.column = column;
            Gallery.size = null;
            shadowOf(config).receiveResult(shadowOf(config).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(picked));
            config.onMapReady(map.map);
            assertEquals(column, 1, map.shapes(GroundOverlay.class).size());
        }
    }

    /**
     * Play services' part: the map, and the map view's own my-location button (ids 1 and 2), which
     * the screen moves and hides behind its floating button.
     */
    static StandInMap playServices(MapConfig config) {
        ViewGroup mapView = (ViewGroup) config.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        RelativeLayout controls = new RelativeLayout(config);
        View compass = new View(config);
        compass.setId(1);
        View myLocation = new View(config);
        myLocation.setId(2);
        controls.addView(compass);
        controls.addView(myLocation, new RelativeLayout.LayoutParams(48, 48));
        mapView.addView(controls);
        return StandInMap.create();
    }

    /**
     * A search by name lists the user's own plans and other users' public ones ("Yes"), not their
     * private ones; only the owner may delete a plan.
     */
    @Test
    public void searchShowsOwnAndPublicPlansAndDeletesOnlyOwn() throws Exception {
        // The backend stand-in lives as long as the test JVM: this test's plans have names of their own.
        save(EMAIL, "Atrium", "1", "No");
        save("colleague@site.example", "Atrium", "2", "Yes");
        save("colleague@site.example", "Atrium", "3", "No");
        MapConfig config = (MapConfig) Device.launch(new Intent(Device.app(), MapConfig.class));
        config.onMapReady(playServices(config).map);
        Device.idle(Duration.ofSeconds(2));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(config).clickMenuItem(R.id.searchFloor);
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.Floor_name)).setText("Atrium");
        search.findViewById(R.id.floor_plan_submit).performClick();
        find(config, "Atrium  1");
        View theirs = find(config, "Atrium  2");
        assertTrue(find(config.getWindow().getDecorView(), "Atrium  3") == null);
        theirs.performLongClick();
        Device.idle(Duration.ofMillis(100));
        assertEquals("You cannot delete other users floor plan.", ShadowToast.getTextOfLatestToast());
    }

    /** A plan saved to the backend by a user, as MapConfig's save sends it. */
    private static void save(String email, String place, String floorId, String shown) throws Exception {
        org.json.JSONObject plan = new org.json.JSONObject().put("cEmail", email).put("placeName", place)
                .put("cLat", 51.5).put("cLong", -0.12).put("cHeight", 40.0).put("cWidth", 60.0).put("cBearing", 0.0)
                .put("cFloorId", Double.valueOf(floorId)).put("cPrivacy", shown).put("cFolderName", "Atrium plans")
                .put("cImage", MapConfig.convertBitmapToString(plan(Color.RED)));
        java.net.HttpURLConnection post = (java.net.HttpURLConnection)
                new java.net.URL(Device.servers().backendUrl() + "/service/indoormap").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(plan.toString().getBytes("UTF-8"));
        assertEquals(200, post.getResponseCode());
    }

    /** Types a place into the search bar and runs the search, as the keyboard's search key does. */
    private static void search(MapConfig config, String place) {
        EditText bar = (EditText) config.getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment).getView();
        bar.setText(place);
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static Http.Received lastIndoorMapRequest() throws Exception {
        Http.Received last = null;
        for (Http.Received r : Device.servers().backendHttp.received()) {
            if (r.path.equals("/service/indoormap")) {
                last = r;
            }
        }
        return last;
    }

    private static <T> T last(StandInMap map, Class<T> type) throws ReflectiveOperationException {
        java.util.List<T> shapes = map.shapes(type);
        return shapes.get(shapes.size() - 1);
    }

    private static Marker awaitMarker(StandInMap map, String title) throws Exception {
        Marker[] found = new Marker[1];
        await(() -> {
            try {
                for (Marker m : map.shapes(Marker.class)) {
                    if (title.equals(m.getTitle())) {
                        found[0] = m;
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A content URI the gallery hands back for a picked image. */
    private static Uri gallery(Bitmap image) throws Exception {
        File file = new File(Device.app().getCacheDir(), "floor.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.image = file;
        Gallery.column = MediaStore.Images.Media.SIZE;
        Gallery.size = file.length();
        Robolectric.buildContentProvider(Gallery.class).create("media");
        return Uri.parse("content://media/external/images/media/17");
    }

    /** The phone's media store, holding the one picked image. */
    public static class Gallery extends ContentProvider {
        static File image;
        static String column; // the column it answers a size query with
        static Long size;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {column});
            cursor.addRow(new Object[] {column.equals(MediaStore.Images.Media.SIZE) ? size : image.getName()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A 4x2 plan with a black frame line (keyed out on the map) over the given colour. */
    static Bitmap plan(int colour) {
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        bitmap.setPixel(0, 0, Color.BLACK);
        return bitmap;
    }

    /** Taps the list row that shows text, once the list has loaded it. */
    private static void click(Activity activity, String text) throws InterruptedException {
        View row = find(activity, text);
        row.performClick();
        Device.idle(Duration.ofMillis(100));
    }

    /** The clickable row holding the text, once shown. */
    private static View find(Activity activity, String text) throws InterruptedException {
        View[] found = new View[1];
        await(() -> (found[0] = find(activity.getWindow().getDecorView(), text)) != null);
        View row = found[0];
        while (!row.isClickable() && !row.isLongClickable()) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
