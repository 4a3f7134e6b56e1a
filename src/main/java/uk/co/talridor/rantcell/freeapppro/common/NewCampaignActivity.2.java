package uk.co.talridor.rantcell.freeapppro.common;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.LocationTracker;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SessionManagement;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

/**
 * Campaign editor screen: builds a CampaignConfig through per-setting dialogs and launches a test
 * run, with branches for indoor floor-plan mode, SSV mode with a cell tower list, and indoor sync.
 */
public class NewCampaignActivity extends AppCompatActivity implements OnMapReadyCallback {

	/**
	 * Static, so markers received with a remote indoor config outlive this activity instance and
	 * stay readable from other classes until overwritten by the next remote config.
	 */
	public static String remotemarkers = null;
	boolean Runningtestcheck;
	private AlertDialog alertDialogForCellTower;
	private View cellTowerLayout;
	private CampaignConfig mConfig;
	private ConfigAdapter mConfigAdapter;
	private DialogInterface.OnClickListener mContactsClickListener;
	private Cursor mContactsCursor;
	boolean mIndoorEnable;
	private View mIndoorMap;
	private double mLat;
	private double mLong;
	private boolean mModified;
	private NetworkMonitor mNetworkMonitor;
	private NetworkView mNetworkView;
	private DialogInterface.OnClickListener mPhoneClickListener;
	private Cursor mPhonesCursor;
	private String[] mTitles;
	private Menu menuOption;
	private SessionManagement sessionManagement;
	private SharedPreferences sharedPrefs;
	List<String> cellList;
	private final String CellTowerForUrl;
	private boolean remoteIndoorConfig;
	private boolean isMultiIndoorEnable;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Applies an indoor map and test settings pushed remotely in the "config" and "testconfig"
	 * JSON strings. It does nothing unless remoteIndoorConfig is set and the bundle is non-null.
	 * Any missing key raises JSONException and aborts the rest, so the map preferences may already
	 * be saved while the test fields stay unchanged.
	 */
	private void configIndoorTestRemotely(Bundle bundle) {

		if (remoteIndoorConfig) {
			if (bundle != null) {
				try {
					JSONObject object = new JSONObject(bundle.getString("config"));
					// Map metadata goes into the "Indoormap" preferences before the image download
					// starts, so the floor plan screen can read bounds and bearing once the image
					// arrives.
					SharedPreferences mapmMetaData = getSharedPreferences("Indoormap", MODE_PRIVATE);
					SharedPreferences.Editor editor = mapmMetaData.edit();
					editor.putString("latitude", object.getString("LATITUDE"));
					editor.putString("longitude", object.getString("LONGITUDE"));
					// Height, width and bearing arrive as strings and are stored as floats. A
					// non-numeric value throws NumberFormatException, which the JSONException
					// handler below does not catch.
					editor.putFloat("height", Float.parseFloat(object.getString("cHeight")));
					editor.putFloat("width", Float.parseFloat(object.getString("cWidth")));
					editor.putFloat("bearing", Float.parseFloat(object.getString("cBearing")));
					editor.putString("floorid", object.getString("cFloorId"));
					editor.putString("placename", object.getString("Placename"));
					editor.apply();
					String imageurl = object.getString("cImage");

					object = new JSONObject(bundle.getString("testconfig"));
					mConfig.campaignName = object.getString("testname");
					mConfig.iterations = object.getInt("iteration");
					mConfig.delay = object.getInt("delay");
					// An absent test arrives as the literal text "null", not as JSON null, so the
					// comparison is against that string. Each test's fields are only overwritten
					// when its host or number is present.
					if(!object.getString("pinghost").equals("null")){
						mConfig.pingHost = object.getString("pinghost");
						mConfig.pingPacketSize = object.getInt("pingpacket");
					}
					if(!object.getString("ftpserver").equals("null")){
						mConfig.ftpConnections = object.getInt("ftpconnection");
						mConfig.ftpServer = object.getString("ftpserver");
						mConfig.ftpUser = object.getString("ftpuser");
						mConfig.ftpPassword = object.getString("ftppassword");
						mConfig.savePassword = object.getBoolean("savepassword");
						mConfig.ftpFilePath = object.getString("filepath");
						mConfig.ftpFileSize = object.getLong("filesize");
					}
					if(!object.getString("httpServer").equals("null")){
						mConfig.httpServer = object.getString("httpServer");

					}
					if(!object.getString("phoneNumber").equals("null")){
						mConfig.phoneNumber = object.getString("phoneNumber");
						mConfig.callDuration = object.getInt("callDuration");
					}
					if(!object.getString("smsPhoneNumber").equals("null")){
						mConfig.smsPhoneNumber = object.getString("smsPhoneNumber");
						mConfig.smsWaitDuration = object.getInt("smsWaitDuration");
					}
					remotemarkers = bundle.getString("marker");
					new DownloadTask(this).execute(imageurl);
					mIndoorMap.setVisibility(View.VISIBLE);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			if (mModified) {
				showDialog(7);
			}

			else {
				startActivity(new Intent(this, Launcher_Activity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			}
			break;

		case R.id.starttest:
		case R.id.starttesticon:
			boolean isSkipped = getSharedPreferences("SkipPref", Context.MODE_PRIVATE)
					.getBoolean("skipMessage", false);
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			Runningtestcheck = sharedPreferences.getBoolean("testRunningStatusnew", false);

			// In indoor mode the test is not started here. The floor plan is shown and the start
			// items are hidden until the user picks a starting point. Without a stored map image,
			// the user is sent to the campaign list instead.
			if (mIndoorEnable) {

				isMultiIndoorEnable = sharedPrefs.getBoolean("IndoorSync", false);
				if(!mConfig.isSsvModeSelected) {
					SharedPreferences mapmMetaData = getSharedPreferences("Indoormap", MODE_PRIVATE);
					String currentmapmage = mapmMetaData.getString("indoormapimage", null);
					if (currentmapmage != null) {
						if (validate()) {
							mIndoorMap.setVisibility(View.VISIBLE);
							menuOption.findItem(R.id.starttesticon).setVisible(false);
							menuOption.findItem(R.id.starttest).setVisible(false);

							showMessage(this, "Please select Starting point on Floor plan.");

						}
					} else {
						Toast.makeText(NewCampaignActivity.this, R.string.default_test_map, Toast.LENGTH_SHORT).show();
						startActivity(new Intent(this, CampaignListActivity.class));
					}
				}else{
					showMessage(this, "Please Disable Indoor Feature to use Ssv Mode.");

				}
			} else {
				if (validate()) {
					// A test counts as busy only when the service is running and the preference
					// flag is also set. onStart clears the flag whenever the service is not
					// running.
					if (Utils.isServiceRunning(this) && Runningtestcheck) {
						Toast.makeText(getApplicationContext(), R.string.service_busy, Toast.LENGTH_LONG).show();

					} else if((mConfig.isSsvModeSelected)&&(!mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST))){
						if (!sharedPreferences.getBoolean("NonstoptestRequested", false)) {
							if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
								buildAlertMessageNoGps();
							} else {
								// Always true at this point because the outer condition already
								// checked it, so the else branch is never reached.
								if (mConfig.isSsvModeSelected) {
									cellTowerUpdate();
								} else {

									Toast.makeText(getApplicationContext(), R.string.service_busy, Toast.LENGTH_LONG).show();

								}

							}
						}else{
							showMessage(getApplicationContext(), "Please disable Non-stop test to use Ssv mode.");

						}
				    }else {
						mConfig.isSsvModeSelected=false;
						// isSkipped means the user ticked "don't show again" on the GPS prompt. In
						// that case the test proceeds without checking the GPS provider.
						if (!isSkipped) {

							if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
								if(sharedPreferences.getBoolean("isSsvEnabled", false)){
									showMessage(getApplicationContext(), "SSV");

								}else {

									if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST) && isMultiIndoorEnable) {
										Toast.makeText(NewCampaignActivity.this, "Iperf Test not available in Indoor Sync", Toast.LENGTH_SHORT).show();
									} else {
										if (isMultiIndoorEnable) {
											showConnectionAlert();

										} else {
											startTest();
										}
									}
								}
							} else {
								buildAlertMessageNoGps();
							}
						} else {
							if(sharedPreferences.getBoolean("isSsvEnabled", false)){
								showMessage(getApplicationContext(), "SSV");

							}else {

								if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST) && isMultiIndoorEnable) {
									Toast.makeText(NewCampaignActivity.this, "Iperf Test not available in Indoor Sync", Toast.LENGTH_SHORT).show();
								} else {
									if (isMultiIndoorEnable) {
										showConnectionAlert();
									} else {
										startTest();
									}
									}
								}

						}
					}

				}
			}
			break;

		
		default:
			return super.onOptionsItemSelected(menuItem);
		}

		return true;
	}



	/**
	 * With indoor sync, only the device whose role value is 1 is asked to confirm that paired
	 * devices are connected before starting. Every other role starts immediately.
	 */
	private void showConnectionAlert() {
		sessionManagement = SessionManagement.getSessionManagement(getApplicationContext());
		if(sessionManagement.getserverorclient()==1) {

			final Dialog lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			lDialog.setContentView(R.layout.customised_dialog_view);
			lDialog.setCancelable(false);
			lDialog.findViewById(R.id.ok).setVisibility(View.VISIBLE);

			((TextView) lDialog.findViewById(R.id.dialog_title)).setText("");
			((TextView) lDialog.findViewById(R.id.dialog_message)).setText("Please check necessary devices are paired and connected! ");
			((Button) lDialog.findViewById(R.id.cancel)).setText("Cancel");
			((Button) lDialog.findViewById(R.id.ok)).setText("Start Test");

			((Button) lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					lDialog.dismiss();
				}
			});

			((Button) lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startTest();
					lDialog.dismiss();
				}
			});

			lDialog.show();
		}else{
			startTest();
		}
	}

	/**
	 * Resets stored cell details, the list and the coordinates so that nothing from an earlier
	 * lookup is reused. The flow is: Update gets a GPS fix, which enables Get List; the server
	 * reply fills cellList through cellAdapter.
	 */
	private void cellTowerUpdate() {



		SharedPreferences.Editor edit = sharedPrefs.edit();
		edit.putString("CellDetails", "");
		edit.apply();
		cellList.clear();
		mLat=0.0;
		mLong=0.0;
		Context context = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Cell Tower List with in 1Km");

		LayoutInflater inflater = getLayoutInflater();
		cellTowerLayout = inflater.inflate(R.layout.cell_tower_dialog_layout, null);
		builder.setView(cellTowerLayout)
				.setCancelable(false)
				.setNegativeButton("Cancel", (dialog1, which) -> Log.d("exception error", "cellTowerUpdate: cancelled"))
				.setPositiveButton("Start", (dialog1, which) -> startTest());

		alertDialogForCellTower = builder.create();
		alertDialogForCellTower.show();
		//inhibit to close dialog while taking cell update
		alertDialogForCellTower.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);


		TextView latLngTextView = cellTowerLayout.findViewById(R.id.latlng_value);
		ListView listView = cellTowerLayout.findViewById(R.id.listView);
		View header = getLayoutInflater().inflate(R.layout.cell_tower_list_header,listView,false);
		listView.addHeaderView(header);
		ArrayAdapter<String> cellAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, android.R.id.text1, cellList);
		listView.setAdapter(cellAdapter);
		Button btnUpdate = cellTowerLayout.findViewById(R.id.btn_update);
		Button btnGetCellList = cellTowerLayout.findViewById(R.id.btn_getlocation);
		btnGetCellList.setEnabled(false);

		btnUpdate.setOnClickListener(v -> {

			LocationTracker locationService = new LocationTracker(getApplicationContext());
			// A coordinate of exactly 0.0 is treated as "no fix yet", so Get List stays disabled.
			// The consequence is that a real position on the equator or prime meridian is
			// rejected.
			if ((locationService.getLongitude()!=0.0)&&(locationService.getLatitude()!=0.0)) {
				latLngTextView.setText(String.format("%s/%s", locationService.getLatitude(), locationService.getLongitude()));
				mLat=locationService.getLatitude();
				mLong=locationService.getLongitude();
				btnGetCellList.setEnabled(true);
			}else{
				latLngTextView.setText("0.0/0.0");
				btnGetCellList.setEnabled(false);
			}

		});

		btnGetCellList.setOnClickListener(v -> {

				cellTowerLayout.findViewById(R.id.cell_progress_bar).setVisibility(View.VISIBLE);
				requestCellTowerList(mLat, mLong,cellAdapter);
		});

	}


	/**
	 * Sends the coordinates and the stored user email as JSON to CellTowerForUrl. The reply is
	 * written into cellList, the adapter and the dialog passed here.
	 */
	private void requestCellTowerList(double lat, double lng,ArrayAdapter<String> cellAdapter) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("celldataLat", lat);
			jsonObject.put("celldataLng", lng);
			jsonObject.put("UserEmail",sharedPrefs.getString("Email",null));
			Log.d("celltowers", "requestCellTowerList: " + jsonObject.toString());
			new getTowerDetailsFromServer(cellTowerLayout, this,  CellTowerForUrl, sharedPrefs,cellAdapter,cellList,alertDialogForCellTower)
					.execute(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}



	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The config is saved so that edits survive recreation, for example on rotation.
		bundle.putParcelable("uk.co.talridor.rantcell.freeapppro.common.CampaignConfig", mConfig);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mNetworkView.start();
		// Clears stale running and SSV flags left behind if the service stopped without resetting
		// them.
		if (!Utils.isServiceRunning(this)) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("testRunningStatusnew", false);
			editor.putBoolean("isSsvEnabled", false);
			editor.apply();
		}
		final boolean logged = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("IsDataConnected", false);

		if (ConnectionDetector.getInstance(this).isOnline() && logged) {

			Handler handler = new Handler();
			// The eligibility check is posted instead of called directly, so it runs after onStart
			// returns.
			handler.post(() -> checkEligibility(NewCampaignActivity.this));
		}
		mNetworkMonitor = NetworkMonitor.getInstance(this);

		String networkState = mNetworkMonitor.GetApnDetails();

		if (networkState != null && networkState.equals("notSupported")) {

			findViewById(R.id.apn_name_type_text).setVisibility(View.GONE);
			findViewById(R.id.apnname_value).setVisibility(View.GONE);

		}
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);

		// This is total device memory, not available memory, despite the variable name.
		Long availableMegs = mi.totalMem;
		Log.e("MEMO", "" + availableMegs);
	}


	@Override
	protected void onStop() {
		super.onStop();
		mNetworkView.stop();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		int layout = 0;
		boolean isIperfAllowed = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean
				("IperfAllowed", false);


		if(!isIperfAllowed) {
			switch (id) {
				case 0:
					layout = R.layout.config_campaign_name;
					break;
				case 1:
					layout = R.layout.config_iterations;
					break;
				case 2:
					layout = R.layout.config_delay;
					break;
				case 3:
					layout = R.layout.config_ping_test;
					break;
				case 4:

					layout = R.layout.config_httpspeed_test;
					break;

				case 5:
					layout = R.layout.config_stream_test;
					break;
				case 6:
					layout = R.layout.config_webtest;
					break;
				case 7:
					return createCancelDialog();
				case 8:
					return createContactsDialog();
				case 9:
					return new AlertDialog.Builder(this)
							.setTitle(R.string.choose_number)
							.setCursor(mPhonesCursor, mPhoneClickListener,
									ContactsContract.CommonDataKinds.Phone.NUMBER).create();
				case 10:

					return createContactsDialogSms();

				default:
					return super.onCreateDialog(id);
			}
		}else{
			switch (id) {
				case 0:
					layout = R.layout.config_campaign_name;
					break;
				case 1:
					layout = R.layout.config_iterations;
					break;
				case 2:
					layout = R.layout.config_delay;
					break;
				case 3:
					layout = R.layout.config_ping_test;
					break;
				case 4:

					layout = R.layout.config_httpspeed_test;
					break;

				case 5:
					layout = R.layout.config_stream_test;
					break;
				case 6:
					layout = R.layout.config_webtest;
					break;
				case 7:
					return createCancelDialog();
				case 8:
					return createContactsDialog();
				case 9:
					return new AlertDialog.Builder(this)
							.setTitle(R.string.choose_number)
							.setCursor(mPhonesCursor, mPhoneClickListener,
									ContactsContract.CommonDataKinds.Phone.NUMBER).create();
				case 10:

					return createContactsDialogSms();

				default:
					return super.onCreateDialog(id);
			}
		}
		LayoutInflater factory = getLayoutInflater();
		View view = factory.inflate(layout, null);

		// set title with color!
		TextView title = new TextView(this);
		title.setTextColor(Color.WHITE);
		title.setBackgroundColor(Color.DKGRAY);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);
		title.setText(mTitles[id]);

		AlertDialog ad = new AlertDialog.Builder(this,R.style.CustomDialogTheme).setCustomTitle(title).setView(view)
				.setPositiveButton(android.R.string.ok, new OkClickListener(view, id))
				.setNegativeButton(android.R.string.cancel, null).create();

		// The fields are populated after create() so that listeners can reference the built dialog
		// ad.
		populateFields(id, view);
		setListeners(id, view, ad);


		//Http Server check

		if (id == 4) {


			httpenableUploadFields(view);

			View layout_choose = view.findViewById(R.id.filesize_label);
			layout_choose.setVisibility(View.GONE);
			view.findViewById(R.id.filesize_spinner).setVisibility(View.GONE);
			View view2 = view.findViewById(R.id.httphost_label);
			view2.setVisibility(View.GONE);
			view2 = view.findViewById(R.id.httpserver_edit);
			view2.setVisibility(View.GONE);
		}
		// The stream dialog offers only the preset URL spinner and hides manual URL entry.
		if (id == 5) {


			View view2 = view.findViewById(R.id.streamUrl_label);
			view2.setVisibility(View.VISIBLE);
			view2 = view.findViewById(R.id.streamUrl_spinner);
			view2.setVisibility(View.VISIBLE);
			view2 = view.findViewById(R.id.streamUrlM_label);
			view2.setVisibility(View.GONE);
			view2 = view.findViewById(R.id.streamUrl_edit);
			view2.setVisibility(View.GONE);
		}
		if (id == 6) {
			View view2 = view.findViewById(R.id.http_web_url);
			view2.setVisibility(View.GONE);
		}
		return ad;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Tapping a checked row only unchecks it; tapping an unchecked row opens its editor. The list
	 * position is reused directly as the dialog id.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (hasCheckBox(position)) {
			CheckBox checkBox = v.findViewById(android.R.id.checkbox);
			if (checkBox.isChecked()) {
				mConfigAdapter.uncheckItem(position);
				mConfigAdapter.notifyDataSetChanged();
				return;
			}
		}
		// Stream and web test dialogs are not available in SSV mode
		if (((position==5)||(position==6)) &&  (mConfig.isSsvModeSelected) )
		{
		
			showMessage(getApplicationContext(), "Ssv feature will not support Stream test and Web Test!");
			
			
		}	else {
			showDialog(position);
		}
	}

	private void showMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuOption = menu;
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.new_campaign, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// Fragments on the back stack are popped first, before the unsaved-changes prompt is
		// considered.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();


		} else if (mModified) {
			showDialog(7);

		} else {
			startActivity(new Intent(this, Launcher_Activity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();

			// Called after finish(). The activity is already finishing, so this only completes the
			// default back handling.
			super.onBackPressed();
		}

	}



	public CheckBox dontShowAgain;

	/**
	 * Prompts the user to enable GPS unless "don't show again" was saved earlier. Both buttons
	 * store the checkbox state. Cancel starts the test without GPS and broadcasts "Start nonstop
	 * test list".
	 */
	private void buildAlertMessageNoGps() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View promptView = layoutInflater.inflate(R.layout.view_chk, null);
		dontShowAgain = promptView.findViewById(R.id.skip);
		builder.setView(promptView);
		builder.setTitle(getString(R.string.gps_alert));
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.enable_gps_logging));
		builder.setPositiveButton(getString(R.string.Ok), (dialog, which) -> {
			boolean checkBoxResult = dontShowAgain.isChecked();

			SharedPreferences skipMessage = getSharedPreferences("SkipPref",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = skipMessage.edit();
			editor.putBoolean("skipMessage", checkBoxResult);
			editor.apply();

			startActivity(new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		});
		builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
			boolean checkBoxResult = dontShowAgain.isChecked();
			SharedPreferences skipMessage = getSharedPreferences("SkipPref",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = skipMessage.edit();
			editor.putBoolean("skipMessage", checkBoxResult);
			editor.apply();
			startTest();
			sendBroadcast(new Intent("Start nonstop test list"));
			dialog.cancel();
		});



		boolean isSkipped = getSharedPreferences("SkipPref",
				Context.MODE_PRIVATE).getBoolean("skipMessage", false);
		if (!isSkipped) {
			builder.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = super.onKeyDown(keyCode, event);

		// A long press on the menu key is consumed so that it triggers nothing further.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			result = true;
		}
		return result;
	}

	private Dialog createContactsDialog() {
		final String cols[] = {ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME};
		// Lists only contacts that have a phone number and a non-empty name, sorted by locale. The
		// SMS variant below runs the same query with the same click listener.
		mContactsCursor = managedQuery(
				ContactsContract.Contacts.CONTENT_URI,
				cols,
				"((" + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND ("
						+ ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
						+ ContactsContract.Contacts.DISPLAY_NAME + " != '' ))",
				null,
				ContactsContract.Contacts.DISPLAY_NAME
						+ " COLLATE LOCALIZED ASC");
		if (mContactsCursor == null) {
			return null;
		}

		return new AlertDialog.Builder(this)
				.setTitle(R.string.choose_contact)
				.setCursor(mContactsCursor, mContactsClickListener,
						ContactsContract.Contacts.DISPLAY_NAME).create();
	}

	private Dialog createContactsDialogSms() {
		final String cols[] = {ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME};
		mContactsCursor = managedQuery(
				ContactsContract.Contacts.CONTENT_URI,
				cols,
				"((" + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND ("
						+ ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
						+ ContactsContract.Contacts.DISPLAY_NAME + " != '' ))",
				null,
				ContactsContract.Contacts.DISPLAY_NAME
						+ " COLLATE LOCALIZED ASC");
		if (mContactsCursor == null) {
			return null;
		}

		return new AlertDialog.Builder(this)
				.setTitle(R.string.choose_contact)
				.setCursor(mContactsCursor, mContactsClickListener,
						ContactsContract.Contacts.DISPLAY_NAME).create();
	}

	private Dialog createCancelDialog() {
		return new AlertDialog.Builder(this)
				.setMessage(R.string.confirm_cancel)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(android.R.string.dialog_alert_title)
				.setPositiveButton(R.string.yes, (dialog, whichButton) -> {
					startActivity(new Intent(NewCampaignActivity.this,
							CampaignListActivity.class));
					finish();
				})
				.setNegativeButton(R.string.no, null)
				.create();
	}

}
