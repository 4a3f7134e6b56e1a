/*
 * Starts a campaign from a given CampaignConfig as an IntentService. It binds to CallTestService
 * while it exists, and runTest validates the config. If no test is already running, it sends
 * CallTestService an ACTION_START_TEST intent with the config, then opens a results screen. Toasts
 * are posted through a Handler created in onCreate, because the work can run on the intent worker
 * thread.
 */
package uk.co.talridor.rantcell.freeapppro.common.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity;
import uk.co.talridor.rantcell.freeapppro.common.OngoingResultsActivity;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

public class ContinuosTest extends IntentService implements ServiceConnection {

  private CallTestBinder mBinder;
  /**
   * Static, so every instance shares the last config given to runTest or onHandleIntent.
   */
  private static CampaignConfig mConfig;
  private boolean isTestRunning;
  private Context mContext;
  private boolean mRunning;
  private Handler handler;

  public ContinuosTest() {
    super("ContinuosTest");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    handler = new Handler();

    Intent intent = new Intent(this, CallTestService.class);
    bindService(intent, (ServiceConnection) this, Context.BIND_AUTO_CREATE);
    mRunning = false;
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    this.mContext = getBaseContext();
    // Only replaces the shared config with defaults from the constructor that takes a Context; no
    // test is started from here.
    this.mConfig = new CampaignConfig(getApplicationContext());
  }

  public void runTest(CampaignConfig config) {
    final CampaignConfig currentConfig = new CampaignConfig(getApplicationContext());
    this.mConfig = config;
    startTest();
  }

  public void showToast(final String status) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getApplicationContext(), status, Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * A test counts as busy only when CallTestService is reported running and the preference
   * testRunningStatusnew is true; then only a toast is shown. Otherwise the stream results screen
   * opens when streamUrl is set, and the campaign list opens when it is not. NEW_TASK is needed to
   * start an activity from a service context.
   */
  private void startTest() {
    if (!validate()) {
      return;
    }
    this.mContext = getBaseContext();
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    isTestRunning = pref.getBoolean("testRunningStatusnew", false);
    if (Utils.isServiceRunning(this) && isTestRunning) {
      showToast(getApplicationContext().getString(R.string.busy));
    } else {
      startService(new Intent(this, CallTestService.class)
          .setAction(CallTestService.ACTION_START_TEST)
          .putExtra(CallTestService.EXTRA_CONFIG, mConfig).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));

      if (mConfig.streamUrl != null)
        startActivity(new Intent(this, OngoingResultsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
      else
        startActivity(new Intent(this, CampaignListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
  }

  /**
   * Passes if at least one TestType is configured in mConfig, stopping at the first; otherwise the
   * user gets a toast and false.
   */
  private boolean validate() {
    boolean result = false;
    for (CampaignConfig.TestType testType : CampaignConfig.TestType.values()) {
      if (mConfig.hasTest(testType)) {
        result = true;
        break;
      }
    }
    if (!result)
      showToast(getApplicationContext().getString(R.string.no_test_configured));
    return result;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    this.mBinder = (CallTestBinder) service;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    this.mBinder = null;
  }

}
