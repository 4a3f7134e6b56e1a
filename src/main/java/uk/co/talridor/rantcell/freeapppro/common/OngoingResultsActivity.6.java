/*
 * Shows the live progress of a running test campaign. MyProgressHandler receives the campaign
 * callbacks (new campaign, new iteration, FTP, HTTP, stream and iPerf events). It writes them into
 * the result list, the per-connection progress rows, the result texts and the two line charts. The
 * flags globalspeedclose and globalspeedcloseup are shared state: they block FTP updates for one
 * direction once its result has arrived, and every new iteration clears them. onNewCampaign must
 * run before the other callbacks, because they read mConfig. Helper classes send byte arrays over
 * Bluetooth, either straight to a socket in the background or through the SendReceiveClass2
 * handler.
 */
package uk.co.talridor.rantcell.freeapppro.common;
import android.bluetooth.BluetoothSocket;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.ProgressHandler;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.BluetoothService1;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SendReceiveClass2;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

public class OngoingResultsActivity extends AppCompatActivity implements ServiceConnection,
        OnMapReadyCallback, BluetoothService1.SyncTestData {
    /**
     * Set by onNewCampaign. onNewIteration and onFtpResult read iterations, campaignName,
     * ftpConnections and ftpFileSize from it.
     */
    private CampaignConfig mConfig;
    /**
     * Holds one child row per FTP connection, indexed by the connection tag. Each row has a
     * progress bar and a conn_status text.
     */
    private LinearLayout mConnLayout;
    /**
     * HTTP download rows, indexed by tag like mConnLayout, with an httpconn_status text in each.
     */
    private LinearLayout mHttpConnLayoutDownload;
    private LinearLayout mHttpConnLayoutUpload;
    private ExpandableListView mLatestView;
    /**
     * Group header whose text2 shows the arrow for the FTP direction in progress.
     */
    private View mSpeedGroupView;
    private View mSpeedView;
    private View mStreamView;

    double Long;
    private BluetoothSocket socket;
    /**
     * Read by onFtpResult: while it is set, no upload arrow is shown after a download result.
     */
    public boolean mIsAborted;
    /**
     * Static, so every instance shares it, and getList returns the same list object.
     */
    private static List<LatLng> list;
    TextView titletv;
    /**
     * onFtpResult sets the flag for its direction and onNewIteration clears both. While a flag is
     * set, FTP progress and status callbacks for that direction are ignored, so the finished
     * "done" rows stay as they are.
     */
    boolean globalspeedclose=false,globalspeedcloseup=false;
    RelativeLayout speedlayout;
    private View mIndoorMap;
    /**
     * While this is false and mIndoorMap exists, FTP status and result callbacks switch to
     * speedlayout and copy the results onto the indoor map view.
     */
    boolean mIndoorEnable;
    /**
     * getMbpsSpeed sets this when a speed is below 1024 kbps; nothing shown here sets it back to
     * false.
     */
    public boolean checkMbpsOrKbps;
    /**
     * Each override calls the ProgressHandler super method first and then updates the views. The
     * Handler passed in is handed to the superclass.
     */
    private class MyProgressHandler extends ProgressHandler {
        public MyProgressHandler(Handler handler) {
            super(handler);
        }

        @Override
        public void onNewCampaign(CampaignConfig config) {
            super.onNewCampaign(config);

            mConfig = config;
            setTitle(config.campaignName != null ? config.campaignName : getString(android.R.string.untitled));

            //update expandablelistview
            List<CampaignConfig.TestType> testTypeList = new ArrayList<CampaignConfig.TestType>();

            // inflateItems fills the empty list, and the adapter is then built from whatever it
            // added.
            inflateItems(testTypeList);

            LatestExpandableListAdapter adapter = new LatestExpandableListAdapter(testTypeList);
            mLatestView.setAdapter(adapter);

            //expand all group
            for (int i = 0; i < adapter.getGroupCount(); ++i) {
                mLatestView.expandGroup(i);
            }
        }

        public String convertDate(Long time, String format) {
            // time is unboxed here, so a null time throws a NullPointerException.
            return DateFormat.format(format, time.longValue()).toString();
        }

        @Override
        public void onNewIteration(int iterations) {
            super.onNewIteration(iterations);

            // Reopens FTP progress and status updates for both directions in the new iteration.
            globalspeedcloseup=false;
            globalspeedclose=false;


            clearFields();
            // For iteration 2 of a campaign with 5 iterations, named "Drive", the title becomes
            // "(2/5) Drive".
            setTitle(String.format(Locale.UK, "(%d/%d) %s", iterations, mConfig.iterations,
                    mConfig.campaignName != null ? mConfig.campaignName : getString(android.R.string.untitled)));
            titletv.setText(String.format(Locale.UK, "(%d/%d) %s", iterations, mConfig.iterations,
                    mConfig.campaignName != null ? mConfig.campaignName : getString(android.R.string.untitled)));

            // Clears the chart entries and sets the x counters xy and xyu back to 0, so the first
            // sample of the iteration plots from x = 0. The datasets are then rebuilt around the
            // same entry lists. Any exception is caught, so the title and fields set above still
            // stand.
            if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {

                try {
                    downloadEntries.clear();
                    xy=0;
                    lineData.clearValues();
                    download.clear();

                    lineChartDownload.postInvalidate();

                    initialTheGraphDownload();
                    /*iPerf Update Upload*/
                    if (mConfig.isUploadSelectedForIperf) {
                        uploadEntries.clear();
                        xyu=0;
                        uplineData.clearValues();
                        upload.clear();

                        lineChartUpload.postInvalidate();

                        initialTheGraphUpload();
                    }
                }catch (Exception e){

                }

            }
        }

        @Override
        public void onFtpThroughput(long throughputBps, long kbps, long timeStamp, long iterations, long runTimeMs, boolean download) {
            super.onFtpThroughput(throughputBps, kbps, timeStamp, iterations, runTimeMs, download);

            // The download flag selects the direction for both the text and the current speed.
            setThroughputsText(download, timeStamp, iterations, runTimeMs);
            setCurrentSpeed(download, timeStamp);


            clearSmsfield();

        }

        @Override
        public void onStreamThroughput(long bytes, long chunks, long start, long end, long now) {
            super.onStreamThroughput(bytes, chunks, start, end, now);

            setStreamThroughputsText(start, end, now);

            clearSmsfield();

        }

        @Override
        public void onStreamLoadedTime(long ms) {
            super.onStreamLoadedTime(ms);

            // Milliseconds are shown as seconds, so 2500 becomes "2.5s".
            Utils.setTextViewText(mStreamView, R.id.loadedTimeValue, ms / 1000.0 + "s");
        }
        @Override
        public void onStreamLagged(long ms, int skipped) {
            super.onStreamLagged(ms, skipped);

            Utils.setTextViewText(mStreamView, R.id.laggingTimeValue, ms / 1000.0 + "s");
            Utils.setTextViewText(mStreamView, R.id.stallingEventsValue, skipped + " Time(s)");
        }

        @Override
        public void onStreamInitialized(long ms) {
            super.onStreamInitialized(ms);

            Utils.setTextViewText(mStreamView, R.id.launchTime_value, ms / 1000.0 + "s");
        }

        @Override
        public void onStreamStatus(StreamTestStatus status) {
            Log.d("onStreamStatus:  status="+status);
            super.onStreamStatus(status);

            Utils.setTextViewText(mStreamView, R.id.streamstatus_value, status.toString());
        }

        @Override
        public void onStreamProgress(long duration, long elapsed) {
            super.onStreamProgress(duration, elapsed);

            // The values are shown as given with "secs" added, without the /1000 used for the
            // loaded and lag times.
            Utils.setTextViewText(mStreamView, R.id.videoDuration_value, duration + "secs");
            Utils.setTextViewText(mStreamView, R.id.cuurentTimeValue, elapsed + "secs");
        }

        @Override
        public void onFtpProgress(int tag, long soFar, long total, boolean download) {
            super.onFtpProgress(tag, soFar, total, download);

            if (download)
            {
                if (!globalspeedclose)
                {
                    // Picks the row for this connection tag, so the tag must be less than the
                    // number of child rows.
                    ProgressBar progress = getProgressBar(tag);
                    int max = progress.getMax();
                    int value = (int) (total == 0 ? 0 : (max * soFar / total));

                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(value);

                    Utils.setTextViewText(mConnLayout.getChildAt(tag), R.id.conn_status,
                            String.format(Locale.UK, "%d %%", value * 100 / max));

                    clearSmsfield();
                }
            }
            else
                {
                    // Upload path: the same arithmetic, but gated by globalspeedcloseup.
                    if (!globalspeedcloseup) {
                        ProgressBar progress = getProgressBar(tag);
                        int max = progress.getMax();
                        int value = (int) (total == 0 ? 0 : (max * soFar / total));

                        progress.setVisibility(View.VISIBLE);
                        progress.setProgress(value);

                        Utils.setTextViewText(mConnLayout.getChildAt(tag), R.id.conn_status,
                                String.format(Locale.UK, "%d %%", value * 100 / max));

                        clearSmsfield();
                    }
            }


        }

        @Override
        public void onFtpStatus(int tag, SpeedTestStatus status, boolean download) {
            super.onFtpStatus(tag, status, download);

            if (!mIndoorEnable){
                if (mIndoorMap!=null){
                    setLayoutVisibilityToCurrentTest(R.id.speedlayout);
                }


            }


            if (download) {
                if (!globalspeedclose) {

                    switch (status) {
                        case CONNECT: {
                            // show the arrow in group view

                            TextView tv = mSpeedGroupView.findViewById(android.R.id.text2);
                            // An arrow is already shown, so later CONNECT events for other
                            // connections change nothing.
                            if (tv.getText() != null &&
                                    tv.getText().length() != 0) {
                                return; // do nothing
                            }
                            tv.setText("↓");
                            tv.setTextColor(Color.RED);

                        }
                        return;

                        case TRANSFER: {
                            ProgressBar progress = getProgressBar(tag);
                            progress.setVisibility(View.VISIBLE);
                            // Starts the bar at 0 and clears the status text, so the percentages
                            // from onFtpProgress follow.
                            progress.setProgress(0);

                            Utils.setTextViewText(mConnLayout.getChildAt(tag), R.id.conn_status, null);
                        }
                        return;

                        case CLOSE:
                            getProgressBar(tag).setVisibility(View.GONE);

                            clearSmsfield();
                            break;
                    }

                    // Reached only for CLOSE or for a status not handled in the switch. It writes
                    // the localized status name.
                    Utils.setTextViewText(mConnLayout.getChildAt(tag), R.id.conn_status, status.toString(OngoingResultsActivity.this));

                }
            }else{
                if (!globalspeedcloseup) {
                    switch (status) {
                        case CONNECT: {
                            // show the arrow in group view

                            TextView tv = mSpeedGroupView.findViewById(android.R.id.text2);
                            if (tv.getText() != null &&
                                    tv.getText().length() != 0) {
                                return; // do nothing
                            }
                            tv.setText("↓");
                            tv.setTextColor(Color.RED);

                        }
                        return;

                        case TRANSFER: {
                            ProgressBar progress = getProgressBar(tag);
                            progress.setVisibility(View.VISIBLE);
                            progress.setProgress(0);

                            Utils.setTextViewText(mConnLayout.getChildAt(tag), R.id.conn_status, null);
                        }
                        return;

                        case CLOSE:
                            getProgressBar(tag).setVisibility(View.GONE);

                            clearSmsfield();
                            break;
                    }

                    Utils.setTextViewText(mConnLayout.getChildAt(tag), R.id.conn_status, status.toString(OngoingResultsActivity.this));

                }
            }

        }

        @Override
        public void onFtpResult(String throughput, String firstReceivedTime, boolean download) {
            super.onFtpResult(throughput, firstReceivedTime, download);
            if (download) {
                globalspeedclose = true;
            }else {
                globalspeedcloseup = true;
            }
            for (int i = 0; i < mConfig.ftpConnections; i ++) {
                View v = mConnLayout.getChildAt(i);
                // ftpConnections can be larger than the number of rows in the layout, so missing
                // rows are skipped.
                if (null != v) {
                    v.findViewById(R.id.progress).setVisibility(View.GONE);
                    Utils.setTextViewText(v, R.id.conn_status, SpeedTestStatus.DONE.toString(OngoingResultsActivity.this));
                }
            }

            if (throughput != null) {
                // The text is trimmed only when it is non-null; a null is passed on to
                // setTextViewText unchanged.
                throughput = throughput.trim();
            }
            TextView tv = mSpeedGroupView.findViewById(android.R.id.text2);
            if (download) {
                // download result
                Utils.setTextViewText(mSpeedView, R.id.download_result, throughput);
                if (!mIndoorEnable){

                    if (mIndoorMap!=null){
                        setLayoutVisibilityToCurrentTest(R.id.speedlayout);
                        Utils.setTextViewText(mIndoorMap, R.id.download_result,throughput);
                    }

                }


                // The up arrow is shown only when ftpFileSize is non-zero and the run has not been
                // aborted.
                if (mConfig.ftpFileSize != 0 && !mIsAborted) {
                    tv.setText("↑");
                    tv.setTextColor(Color.BLUE);
                }
            } else {
                // upload result
                Utils.setTextViewText(mSpeedView, R.id.upload_result, throughput);
                if (!mIndoorEnable){

                    if (mIndoorMap!=null){
                        setLayoutVisibilityToCurrentTest(R.id.speedlayout);
                        Utils.setTextViewText(mIndoorMap, R.id.upload_result,throughput);
                    }

                }
                tv.setText(null);
            }
        }

        @Override
        public void onHttpThroughput(long throughputBps, long kbps, long timeStamp, long iterations, long runTimeMs, boolean download) {
            super.onHttpThroughput(throughputBps, kbps, timeStamp, iterations, runTimeMs, download);

            setHttpThroughputsText(download, timeStamp, iterations, runTimeMs);

            clearSmsfield();

        }

        @Override
        public void onHttpProgress(int tag, long soFar, long total, boolean download) {
            super.onHttpProgress(tag, soFar, total, download);

            if (download) {
                ProgressBar progress = getHttpProgressBarDownload(tag);
                int max = progress.getMax();
                int value = (int) (total == 0 ? 0 : (max * soFar / total));

                progress.setVisibility(View.VISIBLE);
                progress.setProgress(value);

                Utils.setTextViewText(mHttpConnLayoutDownload.getChildAt(tag), R.id.httpconn_status,
                        String.format(Locale.UK, "%d %%", value * 100 / max));
            } else {
                ProgressBar progress = getHttpProgressBarUpload(tag);
                int max = progress.getMax();
                int value = (int) (total == 0 ? 0 : (max * soFar / total));

                progress.setVisibility(View.VISIBLE);
                progress.setProgress(value);

                Utils.setTextViewText(mHttpConnLayoutUpload.getChildAt(tag), R.id.httpconn_status,
                        String.format(Locale.UK, "%d %%", value * 100 / max));
            }

            clearSmsfield();

        }
    }


    /**
     * Returns a mutable ARGB_8888 copy in which every pixel exactly equal to opaque black becomes
     * 0 (fully transparent). Near-black pixels are kept. The outer loop runs over rows (height)
     * and the inner loop over columns, so getPixel(y, x) reads (column, row).
     */
    private Bitmap getTransparentImage(Bitmap bmpOrg) {

        Bitmap result = bmpOrg.copy(Bitmap.Config.ARGB_8888, true);
        int colorToReplace = Color.parseColor("#000000");

        for (int x = 0; x < result.getHeight(); x++) {
            for (int y = 0; y < result.getWidth(); y++) {
                int color = result.getPixel(y, x);
                if (color == colorToReplace) {
                    result.setPixel(y, x, 0);
                }
            }
        }
        // Marks the bitmap as having alpha so the cleared pixels are treated as transparent when
        // it is drawn or compressed.
        result.setHasAlpha(true);
        return result;
    }

    /**
     * Passes the byte array to SendReceiveClass2.mHandler as a message with what = 1 and the array
     * as obj. sendMessage queues it on that handler's looper. If the handler is null, the bytes
     * are dropped without any error.
     */
    class Thread3 implements Runnable {
        private byte[] message;

        Thread3(byte[] array) {
            message = array;
        }

        @Override
        public void run() {
            try {
                if (SendReceiveClass2.mHandler!=null){
                    Message message = SendReceiveClass2.mHandler.obtainMessage(1);
                    message.obj = this.message;
                    SendReceiveClass2.mHandler.sendMessage(message);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts bytes to kbit with 8 * bytes / 1024, then divides by 1024 to get Mbit. For 262144
     * bytes: 2048 kbps, returned as 2.0. Anything under 131072 bytes is below 1024 kbps and sets
     * checkMbpsOrKbps.
     */
    private double getMbpsSpeed(long bytes) {
        final double kbps = 8.0 * bytes / 1024.0;

        if (!(kbps >= 1024)) {
            checkMbpsOrKbps = true;
        }


        return kbps / 1024.0;
    }

    /**
     * Writes the bitmap as a PNG to images/<name> under the parent of the cache directory,
     * deleting any file with that name first. mkdir creates only the last folder, and its result
     * is not checked. PNG is lossless, so the quality 90 has no effect. Exceptions are printed,
     * not thrown.
     */
    private void saveImage (Bitmap thumbnail, String name) {
        String path = getApplicationContext().getCacheDir().getParentFile().toString() + "/images/";

        File dir = new File(path);
        dir.mkdir();

        File file = new File(dir, name);
        if (file.exists()) file.delete();
        android.util.Log.d("saveImage", "LOAD" + path + name);

        FileOutputStream fOut = null;
        try {

            fOut = new FileOutputStream(file);
            thumbnail.compress(Bitmap.CompressFormat.PNG, 90, fOut);
            fOut.flush();
            fOut.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateDATA(BluetoothSocket socket) {

    }

    /**
     * Write the bytes on a background thread by calling execute(socket): only params[0] is used,
     * and it must be present. An IOException from the write or flush is printed and not passed
     * back to the caller.
     */
    private class ServerSendAsync extends AsyncTask<BluetoothSocket, Void, Void> {
        byte[] bytes;

        public ServerSendAsync (byte[] Array){
            bytes = Array;


        }
        @Override
        protected Void doInBackground(BluetoothSocket... params) {
            BluetoothSocket socket = params[0];
            try {

                socket.getOutputStream().write(bytes);
                socket.getOutputStream().flush();
                // bytes.toString() logs the array's type and hash, not its contents.
                android.util.Log.e("DCCCC ",""+bytes.toString());

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    public List<LatLng> getList() {
        return list;
    }
    private void clearSmsfield() {

    }
    /**
     * download and upload wrap downloadEntries and uploadEntries, and lineData and uplineData wrap
     * those datasets. xy and xyu are the x counters that onNewIteration sets back to 0.
     */
    LineDataSet download;
    LineDataSet upload;
    LineChart lineChartDownload, lineChartUpload;
    LineData lineData, uplineData;
    List<Entry> downloadEntries;
    List<Entry> uploadEntries;
    int xy;
    int xyu;
    /**
     * Hides the upload table, chart and legend inside the given view.
     */
    private void hideIperfUploadUI(View view) {
        view.findViewById(R.id.table_layout_for_upload).setVisibility(View.GONE);
        view.findViewById(R.id.line_chart_upload).setVisibility(View.GONE);
        view.findViewById(R.id.uploadlegend).setVisibility(View.GONE);

    }
    /**
     * Builds a blue upload dataset drawn as a plain line, with no circles, values, icons or fill.
     * uplineData is rebuilt even when the chart is null; the chart is set up only if it exists.
     */
    private void initialTheGraphUpload() {
        upload = new LineDataSet(uploadEntries, "");// Your UPLOAD
        upload.setCircleColor(Color.BLUE);
        upload.setColor(Color.BLUE);
        upload.setFillColor(Color.BLACK);
        upload.setDrawFilled(false);
        upload.setDrawIcons(false);
        upload.setDrawValues(false);
        upload.setDrawCircles(false);
        uplineData = new LineData(upload);
        if (lineChartUpload!=null) {
            // Animates the x axis over 10000 ms.
            lineChartUpload.animateX(10000);
            lineChartUpload.getXAxis().setDrawLabels(true);

            lineChartUpload.getLegend().setEnabled(false);
            lineChartUpload.getDescription().setEnabled(false);
            lineChartUpload.getLegend().setTextColor(Color.WHITE);
            lineChartUpload.getXAxis().setTextColor(Color.WHITE);
            lineChartUpload.getAxisLeft().setTextColor(Color.WHITE);
            lineChartUpload.getAxisRight().setTextColor(Color.WHITE);
            // setData attaches the new LineData, invalidate redraws the chart and
            // notifyDataSetChanged makes it recompute from the data.
            lineChartUpload.setData(uplineData);
            lineChartUpload.invalidate();
            int i = 2;
            lineChartDownload.canScrollHorizontally(i);  // right

            lineChartUpload.notifyDataSetChanged();
            lineChartUpload.setOnTouchListener(null);
        }
    }
    /**
     * Same as the upload setup, but green, and refreshDrawableState runs before the chart is
     * configured.
     */
    private void initialTheGraphDownload() {

        download = new LineDataSet(downloadEntries, "");// Your DOWNLOAD
        download.setCircleColor(Color.GREEN);
        download.setColor(Color.GREEN);
        download.setFillColor(Color.BLACK);
        download.setDrawFilled(false);
        download.setDrawIcons(false);
        download.setDrawValues(false);
        download.setDrawCircles(false);
        lineData = new LineData(download);

        if (lineChartDownload!=null) {
            lineChartDownload.refreshDrawableState();
            lineChartDownload.animateX(10000);
            lineChartDownload.getXAxis().setDrawLabels(true);
            lineChartDownload.getLegend().setEnabled(false);
            lineChartDownload.getDescription().setEnabled(false);
            lineChartDownload.getLegend().setTextColor(Color.WHITE);
            lineChartDownload.getXAxis().setTextColor(Color.WHITE);
            lineChartDownload.getAxisLeft().setTextColor(Color.WHITE);
            lineChartDownload.getAxisRight().setTextColor(Color.WHITE);
            // The chart now points at the LineData built just above, so entries added to
            // downloadEntries after this appear once the chart is notified.
            lineChartDownload.setData(lineData);
            lineChartDownload.invalidate();
            int i = 2;
            lineChartDownload.canScrollHorizontally(i);  // right

            lineChartDownload.notifyDataSetChanged();

            lineChartDownload.setOnTouchListener(null);
        }



    }
}
