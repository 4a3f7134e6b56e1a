package uk.co.talridor.rantcell.freeapppro.common;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SessionManagement;
import uk.co.talridor.rantcell.freeapppro.common.utils.UtilsFunction;

public class NewCampaignActivity extends AppCompatActivity implements OnMapReadyCallback
{
  LinearLayout mProgressBar;

  private CampaignConfig mConfig;

  private Cursor mContactsCursor;
  private Cursor mPhonesCursor;

  private boolean remoteIndoorConfig;

  private String[] mTitles;
  private SessionManagement sessionManagement;

  private SupportMapFragment mapFragment;
  private GroundOverlay groundOverlay;

  private class HttpTestTimerWatcher implements TextWatcher
  {
    private final AlertDialog mDialog;

    public HttpTestTimerWatcher(AlertDialog dialog)
    {
      mDialog = dialog;
    }

    @Override
    public void afterTextChanged(Editable s)
    {
      final String strDuration = s.toString();
      // if the new value is empty or out of bounds, disable the OK button
      if (!strDuration.equals(""))
      {
        final int duration = Integer.parseInt(strDuration);

        // The accepted duration is 30 to 200 inclusive. Empty text is checked first because
        // parseInt would throw on it.
        if (duration > 29 && duration < 201)
        {
          // if the url checkbox is also checked, enable the OK button
          final CheckBox checkbox = (CheckBox)mDialog.findViewById(R.id.url_checkbox);

          // When the URL checkbox is checked, enabling goes through changeOkButtonEnabled.
          // Otherwise the OK button is enabled directly.
          if (checkbox.isChecked())
          {
            changeOkButtonEnabled(mDialog);
          }
          else
          {
            mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
          }
        }
        else
        {
          changeOkButtonDisabled(mDialog);
        }
      }
      else
      {
        changeOkButtonDisabled(mDialog);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
  }

  private class HttpSpeedTestWatcher implements TextWatcher
  {
    private final AlertDialog mDialog;
    private final EditText mEditText;

    public HttpSpeedTestWatcher(AlertDialog dialog, EditText editText)
    {
      mDialog = dialog;
      mEditText = editText;
    }

    @Override
    public void afterTextChanged(Editable s)
    {
      // if the new value is empty, disable the OK button
      if (!s.toString().equals(""))
      {
        // if the number is not between 1 and 9999, disable the OK button
        String strNrUrl = mEditText.getText().toString();
        if (!strNrUrl.equals(""))
        {

          int nrUrl = Integer.parseInt(strNrUrl);
          // The accepted number of URLs is 1 to 9999 inclusive.
          if (nrUrl > 0 && nrUrl < 10000)
          {
            changeOkButtonEnabled(mDialog);
          }
          else
          {
            changeOkButtonDisabled(mDialog);
          }
        }
      }
      else
      {
        changeOkButtonDisabled(mDialog);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
  }

  private class DelayTextWatcher implements TextWatcher
  {
    private final AlertDialog mDialog;

    public DelayTextWatcher(AlertDialog dialog)
    {
      mDialog = dialog;
    }

    @Override
    public void afterTextChanged(Editable s)
    {
      final String strDelay = s.toString();
      // if the new value is empty, disable the OK button
      if (!strDelay.equals(""))
      {
        int delay = Integer.parseInt(strDelay);

        // A delay of zero or a negative delay is rejected. Any positive value is accepted.
        if (delay <= 0)
        {
          changeOkButtonDisabled(mDialog);
        }
        else
        {
          changeOkButtonEnabled(mDialog);
        }
      }
      else
      {
        changeOkButtonDisabled(mDialog);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
  }

  private class ContactsItemClickListener implements DialogInterface.OnClickListener
  {
    private final Uri PHONE_URI = Phone.CONTENT_URI;
    private final String[] PROJECTION = { Phone._ID, Phone.NUMBER };
    private final String SELECTION = Phone.CONTACT_ID + "=?";

    private final EditText mPhoneView;

    public ContactsItemClickListener(EditText phoneNumberView)
    {
      mPhoneView = phoneNumberView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      // which is the row index chosen in the contacts list. It is used as the position in
      // mContactsCursor, so the list and the cursor must have the same order.
      mContactsCursor.moveToPosition(which);

      final String[] selectionArgs = { mContactsCursor.getString(mContactsCursor.getColumnIndex(Contacts._ID)) };

      // query the phone cursor
      mPhonesCursor = managedQuery(PHONE_URI, PROJECTION, SELECTION, selectionArgs, Phone.IS_SUPER_PRIMARY + " DESC");

      if (mPhonesCursor == null)
      {
        return;
      }

      // With several numbers, dialog 9 lets the user choose. mPhonesCursor is kept in a field so
      // that dialog can read it.
      if (mPhonesCursor.getCount() > 1)
      {
        // let the user pick one of the contact's numbers
        showDialog(9);
      }
      else
      {
        if (mPhonesCursor.moveToFirst())
        {
          mPhoneView.setText(mPhonesCursor.getString(mPhonesCursor.getColumnIndex(Phone.NUMBER)));
          // Places the cursor at the end of the inserted number.
          mPhoneView.setSelection(mPhoneView.getText().length());
        }
      }
    }
  }

  private class CallTextWatcher implements TextWatcher
  {
    private final AlertDialog mDialog;

    public CallTextWatcher(AlertDialog dialog)
    {
      mDialog = dialog;
    }

    @Override
    public void afterTextChanged(Editable s)
    {
      final String strprotocol = s.toString();
      sessionManagement = SessionManagement.getSessionManagement(getApplicationContext());

      // True if at least one of the four B party number slots (c1s to c4s) has a value.
      boolean isFilled = (!sessionManagement.getc1s().isEmpty() || !sessionManagement.getc2s().isEmpty() || !sessionManagement.getc3s().isEmpty() || !sessionManagement.getc4s().isEmpty());

      // if the new value is empty, disable the OK button
      if (!strprotocol.equals(""))
      {
        int duration = Integer.parseInt(strprotocol);

        // The accepted call duration is 1 to 5400 inclusive.
        if (duration > 0 && duration < 5401)
        {
          changeOkButtonEnabled(mDialog);
        }
        else
        {
          changeOkButtonDisabled(mDialog);
        }

      }
      else
      {
        changeOkButtonDisabled(mDialog);
      }
      // an indoor sync server needs B party numbers for its clients
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(NewCampaignActivity.this);
      boolean prefEnabled = preferences.getBoolean("IndoorPref", false);
      boolean indoorSyncEabled = preferences.getBoolean("IndoorSync", false);
      int serverOrClient = sessionManagement.getserverorclient();
      // This check runs after the duration check and overrides it. An indoor-sync server (role 1)
      // with no B party numbers keeps OK disabled even when the duration is valid.
      if (prefEnabled && indoorSyncEabled && serverOrClient == 1 && !isFilled)
      {
        changeOkButtonDisabled(mDialog);
        Toast.makeText(NewCampaignActivity.this, "Configure B party numbers for client devices", Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
  }

  /**
   * Downloads an indoor map image, makes black pixels transparent, and saves it. The activity is
   * held weakly so a finished download does not keep a destroyed activity alive.
   */
  private static class DownloadTask extends AsyncTask<String, Void, Bitmap>
  {

    private final WeakReference<NewCampaignActivity> weakReference;

    public DownloadTask(NewCampaignActivity activity)
    {
      weakReference = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute()
    {
      NewCampaignActivity activity = weakReference.get();

      if (activity != null)
      {
        activity.mProgressBar.setVisibility(View.VISIBLE);

      }
    }

    @Override
    protected Bitmap doInBackground(String... strings)
    {

      URL url = null;
      try
      {
        url = new URL(strings[0]);
      }
      catch (MalformedURLException e)
      {
        e.printStackTrace();
      }
      if (url != null)
      {
        HttpURLConnection conn = null;
        Bitmap bitmap = null;
        try
        {
          conn = (HttpURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
          conn.connect();
          InputStream is = conn.getInputStream();
          BufferedInputStream bis = new BufferedInputStream(is);
          bitmap = BitmapFactory.decodeStream(bis);
          return bitmap;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        finally
        {
          if (conn != null)
          {
            conn.disconnect();
          }
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {

      // A mutable ARGB_8888 copy is needed because setPixel only works on a mutable bitmap, and a
      // transparent pixel needs an alpha channel. The downloaded bitmap is left untouched.
      Bitmap output = bitmap.copy(Bitmap.Config.ARGB_8888, true);
      // "#000000" parses to opaque black (0xFF000000), so only fully opaque pure-black pixels
      // match. Near-black or already transparent pixels are kept.
      int fromColor = Color.parseColor("#000000");

      // make black pixels transparent
      for (int x = 0; x < output.getHeight(); x++)
      {
        for (int y = 0; y < output.getWidth(); y++)
        {
          if (output.getPixel(y, x) == fromColor)
          {
            output.setPixel(y, x, Color.TRANSPARENT);
          }
        }
      }

      NewCampaignActivity activity = weakReference.get();

      if (activity != null)
      {
        // The previous overlay is removed before the new image is stored and the map is reloaded,
        // so the old floor plan does not remain drawn under the new one.
        activity.groundOverlay.remove();

        SharedPreferences preferences1 = activity.getSharedPreferences("Indoormap", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences1.edit();
        // The processed bitmap, with black made transparent, is what gets saved, so later map
        // loads read the edited image rather than the raw download.
        editor.putString("indoormapimage", ConvertBitmapToString(output));
        editor.apply();

        activity.mProgressBar.setVisibility(View.GONE);
        activity.remoteIndoorConfig = false;

        Toast.makeText(activity, "Please, Select starting point in map", Toast.LENGTH_SHORT).show();
        // The map callback runs again on this activity so the user can pick a starting point on
        // the new image.
        activity.mapFragment.getMapAsync(activity);


      }
    }
  }

  /**
   * Fixed list of 7 configuration rows, indexed 0 to 6 in the order used by getView, getChecked
   * and uncheckItem.
   */
  private class ConfigAdapter extends BaseAdapter
  {
    @Override
    public int getCount()
    {
      return 7;
    }

    @Override
    public Object getItem(int position)
    {
      return null;
    }

    @Override
    public long getItemId(int position)
    {
      return 0;
    }

    @Override
    public int getViewTypeCount()
    {
      // Two view types let the list recycle checkbox rows and drop-down rows separately. This is
      // why getView can cast convertView without checking which layout it holds.
      return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
      if (hasCheckBox(position))
      {
        // this row has a checkbox
        return 0;
      }

      // this row has a drop-down button
      return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      TwoLineListItem listItem = (TwoLineListItem)convertView;

      if (listItem == null)
      {
        // inflate the right layout
        final int resId = hasCheckBox(position) ? R.layout.new_campaign_item_checked : R.layout.new_campaign_item_dropdown;
        listItem = (TwoLineListItem)getLayoutInflater().inflate(resId, null);
      }

      listItem.getText1().setText(mTitles[position]);

      // check the checkbox if the test is already added
      if (hasCheckBox(position))
      {
        final CheckBox checkbox = (CheckBox)listItem.findViewById(android.R.id.checkbox);
        checkbox.setChecked(getChecked(position));
      }

      String data = null;

      switch (position)
      {
      case 0: // campaign name
        // An unset campaign name is shown as the "untitled" string instead of an empty line.
        data = (mConfig.campaignName != null) ? mConfig.campaignName : getString(R.string.untitled);
        break;
      case 1: // iterations
        data = String.valueOf(mConfig.iterations);
        break;
      case 2: // delay
        data = getString(R.string.delay_seconds, mConfig.delay);
        break;
      case 3: // ping host
        data = mConfig.pingHost;
        break;
      case 4: // http server
        data = mConfig.httpServer;
        break;
      case 5: // stream url
        data = mConfig.streamUrl;
        break;
      case 6: // web test
        data = mConfig.webtestURL;
        break;
      }

      listItem.getText2().setText(data);

      return listItem;
    }

    /**
     * Only rows 3 to 6 map to tests. Rows 0 to 2 are never reported as checked.
     */
    private boolean getChecked(int position)
    {
      switch (position)
      {

      case 3:
        return mConfig.hasTest(CampaignConfig.TestType.PING_TEST);
      case 4:
        return mConfig.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST);
      case 5:
        return mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST);
      case 6:
        return mConfig.hasTest(CampaignConfig.TestType.WEB_TEST);
      }

      return false;
    }

    /**
     * Unchecking a test clears its target and resets its options (packet size 0, one HTTP
     * connection), so it no longer counts as added.
     */
    public void uncheckItem(int position)
    {
      switch (position)
      {
      case 3:
        mConfig.pingHost = null;
        mConfig.pingPacketSize = 0;
        break;
      case 4:
        mConfig.httpServer = null;
        mConfig.httpConnections = 1;
        break;
      case 5:
        mConfig.streamUrl = null;
        break;
      case 6:
        mConfig.webtestURL = null;
        break;
      }
    }
  }

  /**
   * Checks that the iperf server port can be reached by running a short iperf client. The test
   * starts on success, and on failure the check is repeated with a new port.
   */
  public class CheckIperfPort extends AsyncTask<Void, Integer, String>
  {
    CampaignConfig config;
    int iperfchecktemp;
    String data;
    private final WeakReference<NewCampaignActivity> weakReference;
    ProgressDialog progressDialog;

    public CheckIperfPort(CampaignConfig config, int iperfchecktemp, NewCampaignActivity activity)
    {
      this.config = config;
      this.iperfchecktemp = iperfchecktemp;
      weakReference = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      NewCampaignActivity activity = weakReference.get();
      progressDialog = new ProgressDialog(activity);
      progressDialog.setMessage("Checking for Iperf server availability!");
      progressDialog.show();
    }

    @SuppressLint("WrongThread")
    @Override
    protected String doInBackground(Void... voids)
    {
      String cmd, rt = "error";
      String doneCheck;

      NewCampaignActivity activity = weakReference.get();

      progressDialog.setMessage("Checking for Iperf server availability!");
      if (config.iperfIsUDPSelected)
      {
        // This is a two-second (-t 2) reverse-mode (-R) probe that reports every second (-i 1). In
        // UDP mode the bandwidth is given in Mbit/s by the "m" suffix, for example iperfBandwidth
        // 5 gives "-b 5m".
        cmd = "-i 1 -t 2 -R -b " + config.iperfBandwidth + "m -u -p " + config.iperfport;
      }
      else
      {
        cmd = "-i 1 -t 2 -R -p " + config.iperfport;
      }
      String cmd1;
      if(activity!=null)
      {
        cmd1 = activity.getApplicationInfo().nativeLibraryDir + "/libiperf3.9.so" + " -c " + config.iperfUrl + " " + cmd + " --forceflush";
      }
      else
      {
        cmd1 =  "" + " -c " + config.iperfUrl + " " + cmd + " --forceflush";
      }
      android.util.Log.e("CMD1------", cmd1);
      Process process = null;
      try
      {
        // The command line is split on single spaces, so the library path, host and port must not
        // contain spaces, or they end up as separate arguments.
        ProcessBuilder builder = new ProcessBuilder(cmd1.split(" "));
        // Stderr is merged into stdout so that iperf's error lines reach the same reader as its
        // normal output.
        builder.redirectErrorStream(true);
        process = builder.start();
        InputStream is = process != null ? process.getInputStream() : null;
        InputStreamReader isr = new InputStreamReader(is);

        BufferedReader readBuffer = new BufferedReader(isr);
        progressDialog.setMessage("Trying to Connect to the Iperf server port");
        while (true)
        {
          doneCheck = readBuffer.readLine();
          if (doneCheck == null && process.exitValue() == 0)
          {
            break;
          }
          else
          {
            // A line containing "Done" or "sender" comes from a finished transfer, so reaching the
            // port counts as success.
            if (doneCheck.contains("Done") || doneCheck.contains("sender"))
            {
              readBuffer.close();
              isr.close();
              return "success";
            }
            else if (doneCheck.contains("order"))
            {
              readBuffer.close();
              isr.close();
              if (process != null)
              {
                process.destroy();
              }
              return "success";
            }
          }
        }
        process.waitFor();
        readBuffer.close();
        isr.close();
        if (process != null)
        {
          process.destroy();
        }
        return doneCheck;
      }
      catch (InterruptedException | IOException | RuntimeException e)
      {
        rt = "error";
      }
      finally
      {
        if (process != null)
          process.destroy();
      }
      return rt;
    }

    @Override
    protected void onPostExecute(String data)
    {
      super.onPostExecute(data);
      NewCampaignActivity activity = weakReference.get();

      if (activity.isDestroyed())
      {
        return;
      }

      if (progressDialog != null && progressDialog.isShowing())
      {
        progressDialog.dismiss();
      }

      if (data.equals("error"))
      {

        // On failure a fresh random port is stored in mConfig, so the retry below probes a
        // different server port.
        mConfig.iperfport = String.valueOf(UtilsFunction.getRandomPort());
        // iperfchecktemp is the number of attempts left. Each error uses one, and the user is told
        // to retry only when it reaches 0. For example, starting at 3 gives up to three probes.
        iperfchecktemp = iperfchecktemp - 1;
        if (iperfchecktemp == 0)
        {
          Toast.makeText(activity, "Error occurred, Please try run again!", Toast.LENGTH_SHORT).show();
        }
        else
        {
          android.util.Log.e("CHECKCHECK", iperfchecktemp + " times");
          progressDialog.setMessage("Retrying with other server port");
          new CheckIperfPort(mConfig, iperfchecktemp, activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      }
      else if (data.equals("success"))
      {
        if (mConfig.iperfIsUDPSelected)
        {
          mConfig.isUploadSelectedForIperf = false;
        }
        // The two flag constants are separate bits, so adding them gives the same value as OR-ing
        // them.
        startService(new Intent(activity, CallTestService.class).setAction("uk.co.talridor.rantcell.freeapppro.common.starttest").putExtra("uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG", mConfig).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK));
        android.util.Log.d("testing", "startTest: uk.co.talridor.rantcell.freeapppro.common.extra.CONFIG");
        startActivity(new Intent(activity, OngoingResultsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK));
        // broadcast that the test list has started
        activity.sendBroadcast(new Intent("Start nonstop test list"));
        // The result is set and the activity finished only after the test service and the results
        // screen have been started.
        setResult(RESULT_OK);
        finish();
      }
      else
      {
        // Any other output is shown to the user, and the port is still rotated for the next manual
        // attempt.
        mConfig.iperfport = String.valueOf(UtilsFunction.getRandomPort());
        Toast.makeText(activity, data, Toast.LENGTH_SHORT).show();
      }
    }
  }

}
