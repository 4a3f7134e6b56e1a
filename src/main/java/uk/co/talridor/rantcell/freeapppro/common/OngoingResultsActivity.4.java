/*
 * Shows live results of a running test campaign: speed gauges, throughput figures, ping, call,
 * SMS, web, stream and iperf panels, and a map of cell towers. Raw byte rates become "Kbps"/"Mbps"
 * text through getMbps, and become a needle angle through getPositionByRate, which setCurrentSpeed
 * animates on the UI thread. The static fields position, lastPosition, positioncheck and
 * ulpositioncheck carry needle state from one sample to the next, shared by download and upload.
 * clearFields resets every panel and the charts before a new run. When the map is ready, outdoor
 * mode centres on the device location and draws tower overlays parsed from the "CellDetails"
 * preference on a worker thread, then posts them back to the main looper.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.BluetoothService1;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

/**
 * Serves as the map callback through onMapReady and also declares itself a ServiceConnection and a
 * BluetoothService1.SyncTestData receiver.
 */
public class OngoingResultsActivity extends AppCompatActivity implements ServiceConnection, OnMapReadyCallback,
		BluetoothService1.SyncTestData {

	private CampaignConfig mConfig;
	private View mSpeedView;
	private View mSpeedGroupView;
	private View mPingView;
	private View mCallView;
	private View mSmsView;
	private View mWebTestView;
	/**
	 * Cell ID to the hex colour string picked for that cell's azimuth icon, refilled each time
	 * NormalMapView runs.
	 */
	Map<Integer, String> azimuthIconColor;
	private View mIperf3View;
	/**
	 * Target needle angle. It is static and written both by setCurrentSpeed and by the UI lambda
	 * it posts, so the lambda reads the value current when it runs.
	 */
	static int position;
	/**
	 * Last rate computed by setCurrentSpeed, for upload samples as well as download.
	 */
	public double downloadRate;
	RotateAnimation rotate;
	/**
	 * Indexed by AzimuthAngle - 1 from the cell JSON, so angle 1 maps to element 0.
	 */
	private String[] azimuthHexCode;
	/**
	 * Grace counters for zero readings, one for download and one for upload. lastPosition is the
	 * angle the needle last animated to.
	 */
	static int positioncheck =1,ulpositioncheck =1,lastPosition;
	public ImageView barImageViews;
	private View mIndoorMap;
	/**
	 * When false, speed values are mirrored into mIndoorMap and the outdoor map path is used.
	 */
	boolean mIndoorEnable;
	LineChart lineChartDownload,lineChartUpload;
	private NetworkMonitor mNetworkMonitor;
	/**
	 * Runs addDelayToMap one second after the map is ready in indoor mode.
	 */
	private Handler mMapHandler;
	private GoogleMap mMap;
	private LinearLayout mConnLayout;
	private LinearLayout mHttpConnLayoutDownload;
	private LinearLayout mHttpConnLayoutUpload;
	private View mHttpSpeedView;
	private View mHttpSpeedGroupView;
	private View mStreamView;
	Runnable addDelayToMap;
	/**
	 * Chart points for the download and upload line charts, emptied by clearFields.
	 */
	List<Entry> downloadEntries;
	List<Entry> uploadEntries;


	/**
	 * Must run after mConfig and the panel views are set, because it reads mConfig.httpServer,
	 * mConfig.streamUrl and the connection counts.
	 */
	private void clearFields() {
		setThroughputsText(true, 0, 0, 0);
		// Reset before the zero-speed calls so the zero-hold check in setCurrentSpeed sees no
		// earlier angle to keep.
		lastPosition =0;
		setCurrentSpeed(true,0);
		setThroughputsText(false, 0, 0, 0);
		setCurrentSpeed(false,0);
		setHttpThroughputsText(true, 0, 0, 0);
		setHttpThroughputsText(false, 0, 0, 0);

		setStreamThroughputsText(0,0,0);
		Utils.setTextViewText(mSpeedView, R.id.download_result, null);
		Utils.setTextViewText(mSpeedView, R.id.upload_result, null);

		// The indoor panel echoes these values only in non-indoor mode, so it is cleared only
		// then.
		if(!mIndoorEnable) {
			if (mIndoorMap != null) {
				ClearMapField();
			}
		}
		Utils.setTextViewText(mSpeedGroupView, android.R.id.text2, null);
		Utils.setTextViewText(mHttpSpeedView, R.id.httpdownload_result, null);
		Utils.setTextViewText(mHttpSpeedView, R.id.httpupload_result, null);
		// Stream and web fields go back to fixed placeholder strings rather than blank, matching
		// what they show before any test runs.
		Utils.setTextViewText(mStreamView, R.id.streamstatus_value, "Ready to play");
		Utils.setTextViewText(mStreamView, R.id.laggingTimeValue, "0");
		Utils.setTextViewText(mStreamView, R.id.videoResolutionValue, "NS");
		Utils.setTextViewText(mStreamView, R.id.loadedTimeValue, "0");
		Utils.setTextViewText(mStreamView, R.id.launchTime_value, "0");
		Utils.setTextViewText(mStreamView, R.id.stallingEventsValue, "0");
		Utils.setTextViewText(mHttpSpeedView, R.id.httpserver_value, mConfig.httpServer);
		Utils.setTextViewText(mStreamView, R.id.videoUrl_value, mConfig.streamUrl);


		Utils.setTextViewText(mHttpSpeedGroupView, android.R.id.text2, null);
		Utils.setTextViewText(mPingView, R.id.host, null);
		Utils.setTextViewText(mPingView, R.id.reply, null);
		Utils.setTextViewText(mPingView, R.id.stats, null);
		Utils.setTextViewText(mPingView, R.id.rtt, null);
		Utils.setTextViewText(mPingView, R.id.jitter, null);
		Utils.setTextViewText(mCallView, R.id.duration, null);
		Utils.setTextViewText(mCallView, R.id.setup_time, null);
		Utils.setTextViewText(mCallView, R.id.result, null);
		Utils.setTextViewText(mSmsView, R.id.sent_time, null);
		Utils.setTextViewText(mSmsView, R.id.received_time, null);
		Utils.setTextViewText(mSmsView, R.id.sms_result, null);
		Utils.setTextViewText(mSmsView, R.id.sent_status, null);
		Utils.setTextViewText(mSmsView, R.id.received_result, null);
		Utils.setTextViewText(mStreamView, R.id.cuurentTimeValue, "0");
		Utils.setTextViewText(mWebTestView, R.id.response_value, "NS");
		Utils.setTextViewText(mWebTestView, R.id.visible_value, "NS");
		Utils.setTextViewText(mWebTestView, R.id.page_loading_value, "NS");
		Utils.setTextViewText(mWebTestView, R.id.total_loading_value, "NS");
		Utils.setTextViewText(mWebTestView, R.id.web_result_value, null);
		Utils.setTextViewText(mWebTestView, R.id.web_result_data_value, null);
		Utils.setLinearProgressBarProgress(mWebTestView, R.id.linear_progress_bar, 0);

		Utils.setTextViewText(mIperf3View, R.id.iperf_host_value, null);
		Utils.setTextViewText(mIperf3View, R.id.iperf_transfer_data_download_value, null);
		Utils.setTextViewText(mIperf3View, R.id.iperf_transfer_data_upload_value, null);
		Utils.setTextViewText(mIperf3View, R.id.iperf_bit_rate_download_value, null);
		Utils.setTextViewText(mIperf3View, R.id.iperf_bit_rate_upload_value, null);
		Utils.setTextViewText(mIperf3View, R.id.iperf_result_value_download, null);
		Utils.setTextViewText(mIperf3View, R.id.iperf_result_value_upload, null);
		Utils.setTextViewText(mIperf3View, R.id.iperf_status_value_download, null);
		Utils.setTextViewText(mIperf3View, R.id.iperf_status_value_upload, null);
		Utils.setTextViewText(mIperf3View, R.id.iperf_arrow_download, null);
		Utils.setTextViewText(mIperf3View, R.id.iperf_arrow_upload, null);
		// Emptying the entry lists alone does not redraw the charts, so each chart is invalidated
		// when present.
		downloadEntries.clear();
		uploadEntries.clear();

		if(lineChartDownload != null){
			lineChartDownload.invalidate();
		}
		if(lineChartUpload != null){
			lineChartUpload.invalidate();
		}


		// Hides each per-connection progress bar and blanks its status, walking child views by
		// index up to the configured connection count.
		if (mConnLayout != null) {
			for (int i = 0; i < mConfig.ftpConnections; i++) {
				ProgressBar progressBar = getProgressBar(i);
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
				Utils.setTextViewText(mConnLayout.getChildAt(i), R.id.conn_status, null);
			}
		}

		if (mHttpConnLayoutDownload != null) {
			for (int i = 0; i < mConfig.httpConnections; i++) {
				ProgressBar progressBar = getHttpProgressBarDownload(i);
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
				Utils.setTextViewText(mHttpConnLayoutDownload.getChildAt(i), R.id.httpconn_status, null);
			}
		}

		if (mHttpConnLayoutUpload != null) {
			for (int i = 0; i < mConfig.httpConnections; i++) {
				ProgressBar progressBar = getHttpProgressBarUpload(i);
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
				Utils.setTextViewText(mHttpConnLayoutUpload.getChildAt(i), R.id.httpconn_status, null);
			}
		}
	}


	/**
	 * Blanks the ping, speed, call, HTTP and SMS results that the setters mirror into the indoor
	 * panel.
	 */
	private void ClearMapField() {

		Utils.setTextViewText(mIndoorMap, R.id.host, null);
		Utils.setTextViewText(mIndoorMap, R.id.reply, null);
		Utils.setTextViewText(mIndoorMap, R.id.stats, null);
		Utils.setTextViewText(mIndoorMap, R.id.rtt, null);
		Utils.setTextViewText(mIndoorMap, R.id.jitter, null);
		Utils.setTextViewText(mIndoorMap, R.id.download_result, null);
		Utils.setTextViewText(mIndoorMap, R.id.upload_result, null);
		Utils.setTextViewText(mIndoorMap, R.id.duration, null);
		Utils.setTextViewText(mIndoorMap, R.id.setup_time, null);
		Utils.setTextViewText(mIndoorMap, R.id.result, null);
		Utils.setTextViewText(mIndoorMap, R.id.httpdownload_result, null);
		Utils.setTextViewText(mIndoorMap, R.id.httpupload_result, null);
		Utils.setTextViewText(mIndoorMap, R.id.sent_time, null);
		Utils.setTextViewText(mIndoorMap, R.id.received_time, null);
		Utils.setTextViewText(mIndoorMap, R.id.sms_result, null);
		Utils.setTextViewText(mIndoorMap, R.id.sent_status, null);
		Utils.setTextViewText(mIndoorMap, R.id.received_result, null);
	}



	// Updates the speed text and rotates the gauge needle to the current rate
	private void setCurrentSpeed(boolean seqType, long... value) {
		// Only one text id, so value is expected to hold a single rate, as in
		// setCurrentSpeed(true, 0).
		final int[] ids = new int[] {R.id.myImageViewText};
		List<Double> downloadRates = new ArrayList<>();

		List<Double> uploadRates = new ArrayList<>();

		try {

			// seqType true is download and false is upload. Both branches share position and
			// lastPosition but keep separate zero counters.
			if (seqType) {
				for (int i = 0; i < value.length; i++) {
					Utils.setTextViewText(mSpeedView, ids[i], getMbps(value[i]));
					downloadRate = getMbpsSpeed(value[i]);
					downloadRates.add(downloadRate);



					// Angle example: 3 Mbps gives 3 * 6 + 30 = 48, and 15 Mbps gives 3 * 5 + 90 =
					// 105.
					position = getPositionByRate(downloadRate);

					Log.i("SpeedTest-position "+position);
					Log.i("SpeedTest-lastPosition "+lastPosition);
					android.util.Log.d("OngoingResultsActivity", "D setCurrentSpeed: "+downloadRate+" "+lastPosition+" "+position);

					// The rotation runs on the UI thread. It reads the static position when it
					// executes, not when it was posted.
					runOnUiThread(() -> {
						barImageViews = (ImageView) findViewById(R.id.barImageView);
						// Absorbs one stray zero. With the counter at 1 and the needle at 72, a
						// zero sample drops the counter to 0 and keeps 72. A second zero in a row
						// takes it to -1, resets it to 1 and lets the angle fall to 0.
						if(lastPosition >0 && position ==0){
							if(--positioncheck >=0){
								position=lastPosition;
							}else{
								positioncheck=1;
							}

						}else{
							positioncheck=1;
						}
						// Rotates about the image centre from the previous angle to the new one.
						// lastPosition is updated straight after, so the next sample starts from
						// here.
						rotate = new RotateAnimation(lastPosition,  position, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						lastPosition = position;
						rotate.setInterpolator(new LinearInterpolator());
						// Lasts 500 ms longer than Utils.samplingInterval, so the sweep is still
						// moving when the next sample arrives.
						rotate.setDuration(Utils.samplingInterval+500);
						// A zero angle starts no animation. lastPosition is still set to 0, so the
						// next sweep begins from zero.
						if(position>0){
							barImageViews.startAnimation(rotate);
						}

					});
				}
			}
			else {
				for (int i = 0; i < value.length; i++) {
					Utils.setTextViewText(mSpeedView, ids[i], getMbps(value[i]));
					downloadRate = getMbpsSpeed(value[i]);
					uploadRates.add(downloadRate);


					position = getPositionByRate(downloadRate);

					Log.i("SpeedTest-position "+position);
					Log.i("SpeedTest-lastPosition "+lastPosition);
					android.util.Log.d("OngoingResultsActivity", "setCurrentSpeed: "+downloadRate+" "+lastPosition+" "+position);



					runOnUiThread(() -> {
						barImageViews = (ImageView) findViewById(R.id.barImageView);
						// Same single-zero grace as the download branch, counted in
						// ulpositioncheck.
						if(lastPosition >0 && position ==0){
							if(--ulpositioncheck >=0){
								position=lastPosition;
							}else{
								ulpositioncheck=1;
							}

						}else{
							ulpositioncheck=1;
						}
						rotate = new RotateAnimation(lastPosition,  position, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						lastPosition = position;
						rotate.setInterpolator(new LinearInterpolator());
						rotate.setDuration(Utils.samplingInterval+500);
						if(position>0){
							barImageViews.startAnimation(rotate);
						}
					});
				}
			}
		} catch (NullPointerException e) {

			// A null view or ImageView met in this block is only logged, and any later values in
			// the call are skipped.
			e.printStackTrace();
		}

	}

	/**
	 * The values must come in the order current, average, peak to match the ids. Fewer values
	 * update only the leading fields.
	 */
	private void setThroughputsText(boolean download, long... value) {
		int[] ids;
		if (download)
			ids = new int[] {R.id.download_current, R.id.download_average, R.id.download_peak};
		else
			ids = new int[] {R.id.upload_current, R.id.upload_average, R.id.upload_peak};
		for (int i = 0; i < value.length; i++) {
			Utils.setTextViewText(mSpeedView, ids[i], getMbps(value[i]));
			if(!mIndoorEnable) {
				if (mIndoorMap != null) {
					Utils.setTextViewText(mIndoorMap, ids[i], getMbps(value[i]));
				}
			}
		}
	}

	/**
	 * HTTP counterpart of setThroughputsText, using the same current, average, peak order.
	 */
	private void setHttpThroughputsText(boolean httpDownload, long... value) {
		int[] ids;
		if (httpDownload)
			ids = new int[] {R.id.httpdownload_current, R.id.httpdownload_average, R.id.httpdownload_peak};
		else
			ids = new int[] {R.id.httpupload_current, R.id.httpupload_average, R.id.httpupload_peak};

		// Upload widgets are shown only once upload values arrive, so each upload call makes the
		// scroll view, labels and the touched value fields visible first.
		if(!httpDownload) {
			if (mHttpSpeedView != null) {
				HorizontalScrollView httpserver_upload_scrollView = (HorizontalScrollView) mHttpSpeedView.findViewById(R.id.httpserver_upload_scrollView);
				httpserver_upload_scrollView.setVisibility(View.VISIBLE);

				TextView upload = (TextView) mHttpSpeedView.findViewById(R.id.httpupload);
				TextView textViewupload_label = (TextView) mHttpSpeedView.findViewById(R.id.httpupload_result_label);
				textViewupload_label.setVisibility(View.VISIBLE);
				upload.setVisibility(View.VISIBLE);

				for (int i = 0; i < value.length; i++) {
					TextView textView = (TextView) mHttpSpeedView.findViewById(ids[i]);
					textView.setVisibility(View.VISIBLE);
				}
			}
		}



		for (int i = 0; i < value.length; i++) {
			Utils.setTextViewText(mHttpSpeedView, ids[i], getMbps(value[i]));
			if(!mIndoorEnable) {
				if (mIndoorMap != null) {
					Utils.setTextViewText(mIndoorMap, ids[i], getMbps(value[i]));
				}
			}


		}
	}

	/**
	 * Writes buffer throughput in the order current, average, peak.
	 */
	private void setStreamThroughputsText(long... value) {
		int[] ids;
		ids = new int[] {R.id.streamBuffer_current, R.id.streamBuffer_average, R.id.streamBuffer_peak};
		for (int i = 0; i < value.length; i++) {
			Utils.setTextViewText(mStreamView, ids[i], getMbps(value[i]));

		}
	}


	/**
	 * Converts using 1024 per step. 131072 bytes/s gives 128 * 8 = 1024 kbps, shown as "   1.000
	 * Mbps", while 1000 bytes/s gives "   7.813 Kbps". The %8.3f pads to width eight and follows
	 * the default locale.
	 */
	private String getMbps(long bytesPerSec) {
		double kbps = (bytesPerSec / 1024.0) * 8.0;
		if (kbps >= 1024.0)
			return String.format("%8.3f Mbps", kbps / 1024.0);

		else
			return String.format("%8.3f Kbps", kbps);



	}

	// Maps a rate in Mbps to a gauge needle angle; rates above 200 give 0
	public int getPositionByRate(double rate) {

		// Piecewise scale with joins at 1→30, 5→60, 10→90, 20→120, 50→150, 80→180, 120→210 and
		// 200→240 degrees. Casting to int truncates, so 0.99 gives 29.
		if (rate <=1 ) {
			int new_rate=(int)(rate*30);
			Log.i(" rate less than 1 "+rate+" -- new rate "+new_rate);
			return new_rate;
		} else if (rate <= 5) {
			int new_rate=(int)(rate*6);
			Log.i(" rate less than 5 "+rate+" -- new rate "+new_rate+"30");
			return new_rate+30;
		} else if (rate <= 10) {
			int newrate =(int)((rate*6)+30);
			Log.i(" rate less than 10 "+rate+" --new rate "+(int)(rate*10)+"30");
			return newrate;
		} else if (rate <= 20) {
			Log.i(" rate less than 20 "+rate);
			double mRate =(3*(rate-10.0))+90.0;
			return (int) mRate;
		} else if (rate <= 50) {
			Log.i(" rate less than 50 "+rate);
			double mRate = (rate-20.0)+120.0;
			return (int) mRate;
		} else if (rate <= 80) {
			Log.i(" rate less than 80 "+rate);
			double  mRate = (rate-50.0)+150.0;
			return (int) mRate;
		} else if (rate <= 120) {
			// 100 Mbps gives 0.75 * 20 + 180 = 195.
			Log.i(" rate less than 200 "+rate);
			double mRate = (0.75*(rate-80.0))+180.0;
			return (int) mRate;
		} else if (rate <= 200) {
			Log.i(" rate less than 200 "+rate);
			double mRate = (0.375*(rate-120.0))+210.0;
			return (int) mRate;
		} else {
			return 0;

		}

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		// In indoor mode, map setup is left to addDelayToMap one second later, and the outdoor
		// camera and towers are skipped.
		if(mIndoorEnable){
			mMapHandler.postDelayed(addDelayToMap, 1000);
		}
		else {

			mMap.getUiSettings().setZoomGesturesEnabled(false);
			NormalMapView(googleMap);

		}

	}

	private void NormalMapView(GoogleMap googleMap) {
		mMap = googleMap;
		mMap.setIndoorEnabled(false);

		mMap.getUiSettings().setTiltGesturesEnabled(false);

		float zoomLevel = 17;

		// Latitude and longitude come back from NetworkMonitor as strings. A value that is not
		// numeric makes parseDouble throw and setup stops here.
		LatLng location = new LatLng(Double.parseDouble(mNetworkMonitor.getLat()),Double.parseDouble(mNetworkMonitor.getLong()));
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location,zoomLevel));

		// Returning true consumes marker taps, so the map shows no info window and does not
		// recentre.
		mMap.setOnMarkerClickListener(marker -> true);

		azimuthIconColor = new HashMap<>();

		// Reading preferences and parsing JSON happen off the main thread. Overlays are handed
		// back to the main looper in AddAzimuthIconToMap.
		new Thread(this::CreateCellTower).start();



	}

	private void CreateCellTower() {
		// getCellDetail reads and parses the preference again for the loop. A null result, from a
		// missing or invalid array, draws no towers.
		if (getCellDetail() != null) {
			JSONArray getCellTower = getCellDetail();
			for (int i = 0; i < getCellTower.length(); i++) {

				JSONObject cellObject;
				try {

					cellObject = new JSONObject(getCellTower.get(i).toString());
					android.util.Log.d("celltest", "CreateCellTower: "+ getCellTower.get(i).toString());
					LatLng latLng = new LatLng(cellObject.getDouble("Lat"), cellObject.getDouble("Long"));
					// Each entry needs Lat, Long, AzimuthAngle and CID. A missing or mistyped key
					// throws JSONException, and only that entry is skipped.
					BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(azimuthIconArray[cellObject.getInt("AzimuthAngle")-1]);
					azimuthIconColor.put(cellObject.getInt("CID"),azimuthHexCode[cellObject.getInt("AzimuthAngle")-1]);
					AddAzimuthIconToMap(mMap,icon,latLng);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private void AddAzimuthIconToMap(GoogleMap googleMap, BitmapDescriptor icon, LatLng latLng) {

		BitmapDescriptor dot = BitmapDescriptorFactory.fromResource(R.drawable.azimuth_dot);
		// GoogleMap may only be changed on the main thread, and this method is called from the
		// tower worker thread.
		new Handler(getMainLooper()).post(() -> {

			// Both overlays are 100 m by 100 m on the tower position. The azimuth icon is added
			// first and the dot second.
			googleMap.addGroundOverlay(new GroundOverlayOptions()
					.image(icon)
					.position(latLng, 100f, 100f));

			googleMap.addGroundOverlay(new GroundOverlayOptions()
					.image(dot)
					.position(latLng, 100f, 100f));

		});
	}

	private JSONArray getCellDetail() {

		String json = null;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// When the key is absent, the empty default fails JSONArray parsing, so the method returns
		// null rather than an empty array.
		json = pref.getString("CellDetails", "");

		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
	/**
	 * Does nothing until onMapReady has stored mMap. The camera pans to the point at the current
	 * zoom, and each call adds a new marker without removing earlier ones.
	 */
	public void setNewMarker(double latitude, double longitude,String text) {
		LatLng latLng = new LatLng(latitude, longitude);
		if(mMap != null) {
			mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
			Marker marker = mMap.addMarker(new MarkerOptions().position(latLng));

			// The label drawable from getRoundRect(text) is turned into a bitmap, since marker
			// icons need a BitmapDescriptor.
			BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getRoundRect(text)));
			if (marker != null) {
				marker.setIcon(icon);
			}
		}

	}

	public Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;
		// A BitmapDrawable's own bitmap is returned directly, with no copy and no redraw.
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null)
				return bitmapDrawable.getBitmap();
		}
		// Drawables without an intrinsic size, which report -1, are drawn into a 25 by 25 bitmap
		// instead.
		if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(25, 25, Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bitmap);
		// The bounds are stretched to the whole canvas so the drawable fills the new bitmap.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

}
