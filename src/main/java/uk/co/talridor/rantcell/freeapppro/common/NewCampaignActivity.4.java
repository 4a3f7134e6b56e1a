package uk.co.talridor.rantcell.freeapppro.common;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.servercommunication.ServerCommunication;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

public class NewCampaignActivity extends AppCompatActivity implements OnMapReadyCallback {

    private CampaignConfig mConfig;
    /**
     * Static, so the markers and the chosen position outlive this activity instance and are shared
     * with any other code in the process.
     */
    public static String remotemarkers = null;
    public static LatLng mLatLong;
    boolean Runningtestcheck;

    private SharedPreferences sharedPrefs;

    private boolean isMultiIndoorEnable;
    private String httpWebDefaultURL;

    private void disableServerFields(View toptipsLayout) {
        toptipsLayout.findViewById(R.id.server_edit).setVisibility(View.GONE);
        toptipsLayout.findViewById(R.id.user_edit).setVisibility(View.GONE);
        toptipsLayout.findViewById(R.id.password_edit).setVisibility(View.GONE);
        toptipsLayout.findViewById(R.id.user_label).setVisibility(View.GONE);
        toptipsLayout.findViewById(R.id.password_label).setVisibility(View.GONE);
        toptipsLayout.findViewById(R.id.password_checkbox).setVisibility(View.GONE);
        toptipsLayout.findViewById(R.id.server_label).setVisibility(View.GONE);
        toptipsLayout.findViewById(R.id.file_name_label).setVisibility(View.GONE);
        toptipsLayout.findViewById(R.id.file_name_edit).setVisibility(View.GONE);

        final CheckBox fileTimeoutCheckBox = toptipsLayout.findViewById(R.id.server_timeout);
        // With the timeout box unchecked the file size choice is shown; with it checked the size
        // is hidden.
        if (!fileTimeoutCheckBox.isChecked()) {
            toptipsLayout.findViewById(R.id.filesize_label).setVisibility(View.VISIBLE);
            toptipsLayout.findViewById(R.id.filesize_spinner).setVisibility(View.VISIBLE);
        } else {
            toptipsLayout.findViewById(R.id.filesize_label).setVisibility(View.GONE);
            toptipsLayout.findViewById(R.id.filesize_spinner).setVisibility(View.GONE);
        }
    }

    private void enableServerFields(View toptipsLayout) {
        toptipsLayout.findViewById(R.id.server_edit).setVisibility(View.VISIBLE);
        toptipsLayout.findViewById(R.id.user_edit).setVisibility(View.VISIBLE);
        toptipsLayout.findViewById(R.id.password_edit).setVisibility(View.VISIBLE);
        toptipsLayout.findViewById(R.id.user_label).setVisibility(View.VISIBLE);
        toptipsLayout.findViewById(R.id.password_label).setVisibility(View.VISIBLE);
        toptipsLayout.findViewById(R.id.password_checkbox).setVisibility(View.VISIBLE);
        toptipsLayout.findViewById(R.id.server_label).setVisibility(View.VISIBLE);
        toptipsLayout.findViewById(R.id.file_name_label).setVisibility(View.VISIBLE);
        toptipsLayout.findViewById(R.id.file_name_edit).setVisibility(View.VISIBLE);

        // Server mode always hides the file size choice, whatever the timeout checkbox state.
        toptipsLayout.findViewById(R.id.filesize_label).setVisibility(View.GONE);
        toptipsLayout.findViewById(R.id.filesize_spinner).setVisibility(View.GONE);
    }

    private void changeOkButtonEnabled(final AlertDialog ad) {
        final ArrayList<EditText> etArray = getEditTexts(ad.findViewById(android.R.id.custom));
        boolean allFilled = true;
        for (final EditText i : etArray) {
            // The password field may stay empty; every other visible text field must have text for
            // OK to be enabled.
            if (i.getText().toString().equals("") && i.getId() != R.id.password_edit) {
                allFilled = false;
                break;
            }
        }
        ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(allFilled);
    }

    private void changeOkButtonDisabled(final AlertDialog ad) {
        final ArrayList<EditText> etArray = getEditTexts(ad.findViewById(android.R.id.custom));
        for (final EditText i : etArray) {
        }
        ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    private ArrayList<EditText> getEditTexts(final View v) {
        // Only touchable views are gathered, so fields hidden with GONE are not counted and do not
        // block the OK button.
        final ArrayList<View> touchables = v.getTouchables();
        final Iterator<View> it = touchables.iterator();
        while (it.hasNext()) {
            final View t = it.next();
            if (!(t instanceof EditText)) {
                it.remove();
            }
        }
        // The cast is safe at run time because every non-EditText view was removed above.
        return (ArrayList<EditText>)(ArrayList<? extends View>)touchables;
    }






    private String getYouTubeId(String youTubeUrl) {
        // The lookbehind takes the video id after "youtu.be/", "watch?v=" or "embed/" and stops at
        // '#', '&' or '?'. For "youtube.com/watch?v=abc&t=5" it returns "abc". The unescaped '.'
        // in "youtu.be" matches any character.
        String pattern = "(?<=youtu.be/|watch\\?v=|embed\\/)[^#\\&\\?]*";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(youTubeUrl);

        if (matcher.find()) {
            return matcher.group();
        } else {
            // When no id is found, the input is returned as it is, so callers cannot tell a bare
            // id from an unmatched URL.
            return youTubeUrl;
        }
    }

    /**
     * This uses the same pattern as getYouTubeId and returns true exactly when that method would
     * return its input as it is.
     */
    private boolean IsNonYouTube(String youTubeUrl) {
        String pattern = "(?<=youtu.be/|watch\\?v=|embed\\/)[^#\\&\\?]*";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(youTubeUrl);

        if (matcher.find()) {
            return false;
        } else {
            return true;
        }

    }

    private Handler mHandler;
    Runnable addADelayInMapLoad;

    private void showUploadEnableAlert() {
        final Dialog dialog = new Dialog(NewCampaignActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.customised_dialog_view);
        dialog.setCancelable(false);
        final TextView title = dialog.findViewById(R.id.dialog_title);
        title.setText("");
        final TextView message = dialog.findViewById(R.id.dialog_message);
        message.setText(getString(R.string.enable_share_data));
        final Button ok_button = dialog.findViewById(R.id.ok);
        ok_button.setText(getString(R.string.enable));
        final Button close = dialog.findViewById(R.id.cancel);
        close.setOnClickListener(v -> dialog.dismiss());
        ok_button.setOnClickListener(v -> {
            startActivity(new Intent(NewCampaignActivity.this, SettingsActivity.class));

            dialog.dismiss();
        });
        dialog.show();
    }

    private void showExpiryAlert() {
        final Dialog dialog = new Dialog(NewCampaignActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.customised_dialog_view_expiry);
        dialog.setCancelable(false);

        final TextView title = dialog.findViewById(R.id.dialog_title);
        title.setText(R.string.sub_alert);

        final TextView message = dialog.findViewById(R.id.dialog_message);
        message.setText(getString(R.string.expiry_exceeded_message));

        final Button purchaseNow = dialog.findViewById(R.id.ok);
        purchaseNow.setText(getString(R.string.enable_now));

        final Button close = dialog.findViewById(R.id.cancel);
        close.setOnClickListener(v -> dialog.dismiss());

        purchaseNow.setOnClickListener(v -> {
            final Intent subIntent = new Intent(getApplicationContext(), subscriptionPlanActvity.class);
            // The subscription screen clears any activities above it, and this activity also
            // finishes, so returning does not come back here.
            subIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(subIntent);
            finish();
            dialog.dismiss();

        });
        dialog.show();
    }

    private void showTimeExceededAlert() {
        final Dialog dialog = new Dialog(NewCampaignActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.customised_single_button_dialog);
        dialog.setCancelable(false);
        final TextView title = dialog.findViewById(R.id.dialog_title);
        title.setText("");
        final TextView message = dialog.findViewById(R.id.dialog_message);
        message.setText(getString(R.string.time_exceeded_message));
        final Button close = dialog.findViewById(R.id.cancel);
        close.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private GoogleMap mMap;
    private GroundOverlay groundOverlay;

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;
        // Map setup is delayed by one second after the map is ready; mHandler and
        // addADelayInMapLoad must be set before this callback runs or this throws.
        mHandler.postDelayed(addADelayInMapLoad, 1000);
    }

    private void mapLoaded(final GoogleMap googleMap) {
        // The map type is set to none so only the floor plan overlay and markers are visible, with
        // no base tiles.
        googleMap.setIndoorEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        // Decode the stored floor plan off the main thread, then place overlay and markers on the UI thread
        new Thread(() -> {
            final SharedPreferences indoordetails = getSharedPreferences("Indoormap", 0);
            // Missing coordinates default to "0", which places the overlay at latitude 0,
            // longitude 0; a stored non-numeric string throws NumberFormatException on this
            // background thread.
            final double lat = Double.parseDouble(indoordetails.getString("latitude", "0"));
            final double lng = Double.parseDouble(indoordetails.getString("longitude", "0"));
            final float height = indoordetails.getFloat("height", 0f);
            final float width = indoordetails.getFloat("width", 0f);
            final float bearing = indoordetails.getFloat("bearing", 0f);
            // When no plan image is stored, the bundled plan drawable is encoded and decoded again
            // so the same path handles both cases.
            final byte[] b = Base64.decode(indoordetails.getString("indoormapimage", ConvertBitmapToString(BitmapFactory.decodeResource(getResources(), R.drawable.plan))), Base64.DEFAULT);
            final BitmapDescriptor image = BitmapDescriptorFactory.fromBitmap(getTransparentImage(BitmapFactory.decodeByteArray(b, 0, b.length)));
            final LatLng pos = new LatLng(lat, lng);
            final GroundOverlayOptions openCampusImage = new GroundOverlayOptions()
                    .image(image)
                    .position(pos, width * 10f, height * 10f)
                    .bearing(bearing);
            // Overlays, markers, camera moves and listeners must be set on the map from the main
            // thread, so this work is posted back to the main looper.
            new Handler(getMainLooper()).post(() -> {
                groundOverlay=googleMap.addGroundOverlay(openCampusImage);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 20f));
                if(remotemarkers!=null)
                {
                    final JSONObject fetchedmarkers;
                    try {
                        fetchedmarkers = new JSONObject(remotemarkers);
                        int markcount = 0;
                        while (markcount < fetchedmarkers.length()) {

                            final MarkerOptions markerOptions = new MarkerOptions();
                            // Marker keys are read as "1", "2", ... up to the object's length, so
                            // the keys must be consecutive from 1; a gap or a non-numeric key
                            // throws JSONException and stops adding markers at that point. Each
                            // value must be "lat/lng" or parsing throws.
                            final String[] latlogvalues = fetchedmarkers.getString(String.valueOf(markcount + 1)).split("/");
                            // Stored marker coordinates are offsets from the overlay anchor at one
                            // tenth of the map scale, so the offset is multiplied by 10 to match
                            // the overlay sized at width * 10 and height * 10. Example: anchor lat
                            // 51.0 and stored 51.0001 give 51.001.
                            final double latvalue = lat - (lat - Double.parseDouble(latlogvalues[0])) * 10;
                            final double longvale = lng - (lng - Double.parseDouble(latlogvalues[1])) * 10;
                            final LatLng latLng = new LatLng(latvalue, longvale);
                            markerOptions.position(latLng);
                            final Marker mapMarker = googleMap.addMarker(markerOptions);
                            // Only the first marker is blue and titled "1"; the marker click
                            // listener starts a test only from the marker titled "1".
                            if (markcount == 0) {
                                mapMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
                                mapMarker.setTitle(String.valueOf(markcount + 1));
                            } else {
                                mapMarker.setTitle(String.valueOf(markcount + 1));
                                mapMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.google_marker40));
                            }

                            markcount++;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Tapping the map starts a test only when no remote markers were loaded; with
                // remote markers the test must start from the blue marker.
                if(remotemarkers==null) {

                    googleMap.setOnMapClickListener(latLng -> {
                        mLatLong = latLng;
                        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        final SharedPreferences prefs = getSharedPreferences("SkipPref", MODE_PRIVATE);
                        final boolean skip = prefs.getBoolean("skipMessage", false);

                        // The same start time is saved locally and sent with the config so that
                        // synced indoor devices share one start reference.
                        final long testStartTime = System.currentTimeMillis();
                        if (validate()) {
                            // A test is refused only when the service is running and
                            // Runningtestcheck is set; either alone lets the start go ahead.
                            if (Utils.isServiceRunning(this) && (Runningtestcheck)) {
                                Toast.makeText(getApplicationContext(), R.string.service_busy, Toast.LENGTH_LONG).show();
                            } else {
                                // Unless the user chose to skip the message, GPS must be enabled
                                // before a test starts; with skip set the GPS check is bypassed.
                                if (!skip) {
                                    if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                        if (isMultiIndoorEnable) {
                                            SharedPreferences.Editor editor = sharedPrefs.edit();
                                            editor.putLong("syncTestStartTime", testStartTime);
                                            editor.apply();
                                            ServerCommunication serverCommunication = new ServerCommunication();
                                            String markerLatLong = new Gson().toJson(mLatLong, LatLng.class);
                                            serverCommunication.sendConfig(mConfig, markerLatLong, testStartTime, false);
                                        }
                                        // In multi-indoor mode the config is sent before this
                                        // check, so an iperf campaign is still sent to the server
                                        // even though the toast blocks starting it here.
                                        if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST) && isMultiIndoorEnable) {
                                            Toast.makeText(NewCampaignActivity.this,"Iperf Test not available in Indoor Sync", Toast.LENGTH_SHORT).show();
                                        } else if (isMultiIndoorEnable) {
                                            showConnectionAlert();
                                        }
                                        else {
                                            startTest();
                                        }

                                    } else {
                                        buildAlertMessageNoGps();
                                    }
                                } else {
                                    if (isMultiIndoorEnable) {
                                        SharedPreferences.Editor editor = sharedPrefs.edit();
                                        editor.putLong("syncTestStartTime", testStartTime);
                                        editor.apply();
                                        ServerCommunication serverCommunication = new ServerCommunication();
                                        String markerLatLong = new Gson().toJson(mLatLong, LatLng.class);
                                        serverCommunication.sendConfig(mConfig, markerLatLong, testStartTime, false);
                                    }
                                    if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST) && isMultiIndoorEnable) {
                                        Toast.makeText(NewCampaignActivity.this,"Iperf Test not available in Indoor Sync", Toast.LENGTH_SHORT).show();
                                    } else if (isMultiIndoorEnable) {
                                        showConnectionAlert();
                                    }
                                    else {
                                        startTest();
                                    }

                                }
                            }
                        }
                    });
                }

                googleMap.setOnMarkerClickListener(marker1 -> {

                    // getTitle() is set on every marker this activity adds; a marker without a
                    // title would throw here.
                    if(marker1.getTitle().equals("1")) {
                        mLatLong = marker1.getPosition();
                        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        final SharedPreferences prefs = getSharedPreferences("SkipPref", MODE_PRIVATE);
                        final boolean skip = prefs.getBoolean("skipMessage", false);

                        if (validate()) {
                            if (Utils.isServiceRunning(this) && (Runningtestcheck)) {
                                Toast.makeText(getApplicationContext(), R.string.service_busy, Toast.LENGTH_LONG).show();
                            } else {
                                if (!skip) {
                                    if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                                        if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST) && isMultiIndoorEnable) {
                                            Toast.makeText(NewCampaignActivity.this,"Iperf Test not available in Indoor Sync", Toast.LENGTH_SHORT).show();

                                        } else if (isMultiIndoorEnable) {
                                            showConnectionAlert();
                                        }
                                        else startTest();
                                    } else {
                                        buildAlertMessageNoGps();
                                    }
                                } else {

                                    if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST) && isMultiIndoorEnable) {
                                        Toast.makeText(NewCampaignActivity.this,"Iperf Test not available in Indoor Sync", Toast.LENGTH_SHORT).show();
                                    } else if (isMultiIndoorEnable) {
                                        showConnectionAlert();
                                    }
                                    else startTest();
                                }

                            }
                        }

                    }
                    else Toast.makeText(this,"Please, Start test from Blue marker.",Toast.LENGTH_SHORT).show();
                    // Returning false keeps the default marker behaviour of showing the info
                    // window and centering the camera.
                    return false;
                });



            });
        }).start();
    }


    // Makes pure black pixels of the floor plan transparent
    private Bitmap getTransparentImage(final Bitmap Image) {
        final Bitmap sourceBitmap = Image;
        // getPixel and setPixel need a mutable bitmap, so the decoded image is copied as a mutable
        // ARGB_8888 bitmap; the source is left unchanged.
        final Bitmap transparentBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        final int black = Color.parseColor("#000000");


        for (int y= 0 ;y< transparentBitmap.getHeight();y++) {
            for (int x= 0 ;x < transparentBitmap.getWidth(); x++) {
                // Only exact opaque black (0xFF000000) matches; near-black pixels and pixels with
                // partial alpha stay as they are. Setting a pixel to 0 makes it fully transparent.
                if(transparentBitmap.getPixel(x, y)== black) {
                    transparentBitmap.setPixel(x, y, 0);
                }
            }
        }

        transparentBitmap.setHasAlpha(true);
        return transparentBitmap;
    }

    private String validHttpWebURL(String inputURL) {
        if (inputURL != null) {
            // The whole URL is lower-cased, including any path and query, before the scheme check.
            inputURL = inputURL.toLowerCase(Locale.ROOT);
        } else {
            // Null input falls back to httpWebDefaultURL as it is, without the lower-casing or
            // scheme checks.
            return httpWebDefaultURL;
        }
        if (inputURL.contains("https://")) {
            return inputURL;
        } else if (inputURL.contains("http://")) {
            return inputURL;
        } else {
            inputURL = "https://" + inputURL;
            return inputURL;
        }
    }
}
