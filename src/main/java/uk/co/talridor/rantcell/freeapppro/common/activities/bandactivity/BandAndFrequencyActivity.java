/*
 * Shows a band-information screen. onCreate picks a monitor layout by phone type, records in the
 * "cdma" preference whether the phone is CDMA, nests the band layout inside that layout, and
 * installs it with a toolbar whose up arrow is enabled. onStart starts the view and the
 * LogBandDetailsAndUpdateTheUI helper built from the network monitor and band layout, then hides
 * the APN rows when the monitor reports them unsupported; onDestroy stops both. onCreate must run
 * first, since mNetworkView and bandLayout are only assigned there. Back and the up arrow both
 * open CampaignListActivity.
 */
package uk.co.talridor.rantcell.freeapppro.common.activities.bandactivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity;
import uk.co.talridor.rantcell.freeapppro.common.GenerationManager;
import uk.co.talridor.rantcell.freeapppro.common.NetworkView;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.service.band.LogBandDetailsAndUpdateTheUI;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

public class BandAndFrequencyActivity extends AppCompatActivity {
    private NetworkMonitor mNetworkMonitor;
    private NetworkView mNetworkView;
    /**
     * Only the CDMA branch of onCreate writes these flags: cdmaWithWifignetwork when the network
     * type is "WIFI", cdmaWithoutWifinetwork otherwise, with the others left or set false.
     */
    boolean tgnetwork=false,fgnetwork=false,gsmWithWifinetwork=false,cdmaWithWifignetwork=false,cdmaWithoutWifinetwork=false,twognetwork=false,nonetwork=false;
    private View bandLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTheme(R.style.Theme_Rantcell);
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // Default layout for every non-CDMA phone type; the CDMA branch below replaces it before
        // anything uses it.
        mNetworkView = (NetworkView)
                getLayoutInflater().inflate(R.layout.network_all_monitor, null);
        switch (telephonyManager.getPhoneType()) {

            case TelephonyManager.PHONE_TYPE_CDMA:
                ApplicationSettings.putPref("cdma",true);
                if(GenerationManager.getNetworkType(this).equals("WIFI")){
                    mNetworkView = (NetworkView)
                            getLayoutInflater().inflate(R.layout.network_cdma_wifi_monitor, null);
                    tgnetwork=false;
                    fgnetwork=false;
                    gsmWithWifinetwork=false;
                    cdmaWithWifignetwork=true;
                }else{
                    mNetworkView = (NetworkView)
                            getLayoutInflater().inflate(R.layout.network_cdma_monitor, null);
                    tgnetwork=false;
                    fgnetwork=false;
                    gsmWithWifinetwork=false;
                    cdmaWithoutWifinetwork=true;
                }
                twognetwork=false;
                nonetwork=false;

                break;
            default:
                ApplicationSettings.putPref("cdma",false);
                break;
        }

        // Inflated against mNetworkView so its layout parameters resolve, but not attached yet;
        // the next call adds it with full width and content height. This same view is later handed
        // to LogBandDetailsAndUpdateTheUI.
        bandLayout = getLayoutInflater().inflate(R.layout.band_view_layout, mNetworkView, false);

        mNetworkView.addView(bandLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Utils.setTextViewText(mNetworkView, R.id.text_title, "Band Information");

        setContentView(mNetworkView);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }


    @Override
    protected void onStart() {

        super.onStart();

        mNetworkView.start();

        mNetworkMonitor = NetworkMonitor.getInstance(this);

        WeakReference<LogBandDetailsAndUpdateTheUI> logBandDetailsAndUpdateTheUI = LogBandDetailsAndUpdateTheUI.
                getInstance(mNetworkMonitor, bandLayout);

        // The helper is started only when getInstance returns a reference at all.
        if (logBandDetailsAndUpdateTheUI != null) {

            logBandDetailsAndUpdateTheUI.get().start();
        }

        String apnDetails = mNetworkMonitor.GetApnDetails();
        // Only the exact string "notSupported" hides the APN label and value; a null result leaves
        // them shown.
        if(apnDetails != null && apnDetails.equals("notSupported")){
            TextView APNname_text = findViewById(R.id.apn_name_type_text);
            APNname_text.setVisibility(View.GONE);
            TextView APNname = findViewById(R.id.apnname_value);
            APNname.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // After the default back handling finishes this activity, the campaign list is opened
        // explicitly.
        startActivity(new Intent(this, CampaignListActivity.class));
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        mNetworkView.stop();

        // Looks the helper up again from the same monitor and layout rather than keeping the
        // reference from onStart, then stops it.
        WeakReference<LogBandDetailsAndUpdateTheUI> logBandDetailsAndUpdateTheUI = LogBandDetailsAndUpdateTheUI.
                getInstance(mNetworkMonitor, bandLayout);

        if (logBandDetailsAndUpdateTheUI != null) {

            logBandDetailsAndUpdateTheUI.get().stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                startActivity(new Intent(this, CampaignListActivity.class));
                // Up behaves like back: it opens the campaign list and closes this screen. Other
                // items fall through to the default handling.
                finish();

                return true;

            default:

        }

        return super.onOptionsItemSelected(item);
    }
}
