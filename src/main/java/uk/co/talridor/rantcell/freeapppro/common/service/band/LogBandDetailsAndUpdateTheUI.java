/*
 * Polls a NetworkMonitor once a second on a Handler and, when the ARFCN or the generation string
 * changes, looks up band data and writes the band, uplink ARFCN, uplink and downlink frequencies
 * and channel bandwidth into a layout. A single instance is held through a static weak reference:
 * getInstance builds it from the first monitor and layout passed and hands back that same
 * reference while it is set. start clears the remembered values so the first tick always
 * refreshes, then posts the polling runnable. stop removes the pending tick and clears the static
 * reference, so the next getInstance call builds a fresh instance.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.band;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.loadedData.NetworkBand;
import uk.co.talridor.rantcell.freeapppro.common.loadedData.NetworkDetail;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

public class LogBandDetailsAndUpdateTheUI {
    private static final String TAG = "LogBandDetailsAndUpdate";
    private static WeakReference<LogBandDetailsAndUpdateTheUI> mInstance;
    private final NetworkMonitor mNetworkMonitor;
    private final View bandLayout;
    private static final int updateInterval = 1_000;
    private String previousNetwork = "", previousArfcn = "";
    private Handler mHandler;
    Runnable runnable = new Runnable() {
        @Override
        public void run() {

            Context context = bandLayout.getContext();
            // With no context or no monitor, only the channel-width rows are hidden and the
            // polling continues.
            if (context != null && mNetworkMonitor != null) {

                String arfcnString = mNetworkMonitor.getCurrentArfcn();
                String generation = mNetworkMonitor.getNetworkGenerationType();
                Log.d(TAG, "run: " + previousNetwork + "   " + previousArfcn);
                // Case-insensitive comparison; when both values match the last tick, the lookup
                // and view updates are skipped.
                if (!arfcnString.equalsIgnoreCase(previousArfcn) || !generation.equalsIgnoreCase(previousNetwork)) {
                    NetworkDetail bandData = new NetworkBand().getBandData(context, generation, arfcnString);

                    Utils.setTextViewText(bandLayout, R.id.band_value, bandData.getBand());
                    Utils.setTextViewText(bandLayout, R.id.ul_arfcn_value, bandData.getUlArfcn());
                    Utils.setTextViewText(bandLayout, R.id.ul_frequency_value, bandData.getUlFrequency());
                    Utils.setTextViewText(bandLayout, R.id.dl_frequency_value, bandData.getDlFrequency());
                    previousArfcn = arfcnString;
                    previousNetwork = generation;
                    String channelBandwidth = bandData.getChannelBandwidth();
                    if (channelBandwidth != null) {
                        setVisibility(bandLayout, true);
                        // Widens the spacing after commas, e.g. "20,10" is shown as "20,  10".
                        Utils.setTextViewText(bandLayout, R.id.channel_width_value, channelBandwidth.replace(",", ",  "));
                    } else {
                        setVisibility(bandLayout, false);
                    }
                    Log.d(TAG, "run: updated");
                }
            } else {
                setVisibility(bandLayout, false);
            }
            Log.d(TAG, "run: ");
            // Reposts on every tick, whichever branch ran, so polling continues until stop or
            // start removes the callback.
            mHandler.postDelayed(runnable, updateInterval);
        }
    };

    private LogBandDetailsAndUpdateTheUI(NetworkMonitor networkMonitor, View bandLayout) {
        this.mNetworkMonitor = networkMonitor;
        this.bandLayout = bandLayout;

    }

    public synchronized static WeakReference<LogBandDetailsAndUpdateTheUI> getInstance(NetworkMonitor networkMonitor, View bandLayout) {
        if (mInstance == null) {
            mInstance = new WeakReference<LogBandDetailsAndUpdateTheUI>(new LogBandDetailsAndUpdateTheUI(networkMonitor, bandLayout));
        }
        return mInstance;
    }

    public void start() {

        previousArfcn = "";
        previousNetwork = "";
        Log.d(TAG, "start: logging band details");
        if (mHandler != null) {
            // Cancels the loop on the old handler so restarting never leaves two polling loops
            // running.
            mHandler.removeCallbacks(runnable);
        }
        // The no-argument Handler binds to the calling thread's Looper, so start must be called on
        // a thread that has one, such as the UI thread.
        mHandler = new Handler();
        mHandler.post(runnable);
    }

    private void setVisibility(View view, boolean visible) {
        // Only the channel-width label and value are toggled; the other rows stay visible.
        int visibility = (visible) ? View.VISIBLE : View.GONE;
        if (view != null) {
            view.findViewById(R.id.channel_width_label).setVisibility(visibility);
            view.findViewById(R.id.channel_width_value).setVisibility(visibility);
        }
    }

    public void stop() {
        Log.d(TAG, "stop: band logging details");
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }
        // Clearing the static reference lets a later getInstance call bind a new monitor and
        // layout.
        mInstance = null;
    }
}
