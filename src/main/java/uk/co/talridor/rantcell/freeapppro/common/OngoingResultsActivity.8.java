/*
 * Shows live network test progress on screen as a test service reports it. MyProgressHandler
 * receives the callbacks: web page timings and status go into the views under mWebTestView, and
 * per-second iperf samples (TCP or UDP) are written to mIperf3View and plotted on the download or
 * upload line chart. The charts share their x-counters and data sets across both iperf callbacks,
 * so TCP and UDP samples extend the same series. When mIndoorEnable is false and mIndoorMap
 * exists, each iperf sample is also copied into the matching views under mIndoorMap. A bad sample
 * never reaches the caller: the iperf callbacks catch every exception and print it.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.content.ServiceConnection;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.gms.maps.OnMapReadyCallback;

import uk.co.talridor.rantcell.freeapppro.common.service.ProgressHandler;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.BluetoothService1;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

/**
 * The iperf callbacks below read and change the chart fields declared here, so the charts and data
 * sets must be created before the first sample arrives. A null data set or view throws inside the
 * callback's try block and that sample is dropped.
 */
public class OngoingResultsActivity extends AppCompatActivity implements ServiceConnection, OnMapReadyCallback,
        BluetoothService1.SyncTestData {
    /**
     * Mirroring into mIndoorMap happens only while this is false and mIndoorMap is non-null.
     * Setting it true stops every later iperf sample from reaching those views.
     */
    boolean mIndoorEnable;
    private View mIndoorMap;
    private View mIperf3View;
    private View mWebTestView;
    LineChart lineChartDownload;
    LineChart lineChartUpload;
    /**
     * Rolling download series. Once it holds more than 60 entries, the oldest point is removed
     * before each new one is added.
     */
    LineDataSet download;
    LineData lineData;
    /**
     * X coordinate of the next download point. It is incremented before use, so the first point
     * sits at x = 1, and nothing here resets it.
     */
    int xy;
    LineDataSet upload;
    LineData uplineData;
    /**
     * Upload x counter. It works like xy but counts separately, so download and upload points are
     * numbered independently.
     */
    int xyu;

    //Handles Service Response
    private class MyProgressHandler extends ProgressHandler {

        /**
         * Each web callback writes the raw long as a plain decimal string, with no unit or
         * formatting added.
         */
        @Override
        public void httpWebPageLoadingTime(long time) {
            super.httpWebPageLoadingTime(time);
            Utils.setTextViewText(mWebTestView, R.id.page_loading_value, String.valueOf(time));
        }

        @Override
        public void httpWebTotalLoadingTime(long time) {
            super.httpWebTotalLoadingTime(time);
            Utils.setTextViewText(mWebTestView, R.id.total_loading_value, String.valueOf(time));
        }

        @Override
        public void httpWebResponseTime(long time) {
            super.httpWebResponseTime(time);
            Utils.setTextViewText(mWebTestView, R.id.response_value, String.valueOf(time));
            // The progress bar is moved only to fixed steps: 10 when the response time arrives and
            // 40 when the visible time arrives.
            Utils.setLinearProgressBarProgress(mWebTestView, R.id.linear_progress_bar, 10);
        }

        @Override
        public void httpWebVisibleTime(long time) {
            super.httpWebVisibleTime(time);
            Utils.setTextViewText(mWebTestView, R.id.visible_value, String.valueOf(time));
            Utils.setLinearProgressBarProgress(mWebTestView, R.id.linear_progress_bar, 40);
        }

        @Override
        public void httpWebProgressStatus(String status) {
            super.httpWebProgressStatus(status);
            Utils.setTextViewText(mWebTestView, R.id.web_result_value, status);
        }

        @Override
        public void httpEverySecStatus(long loopCount, long totalCount, String status) {
            super.httpEverySecStatus(loopCount, totalCount, status);
            // Cycles the trailing dots of the loading text, restarting after three
            String nextText = "Loading Page";
            // Statuses without the loading phrase are ignored here, and the text already shown
            // stays as it is.
            if (status.contains("Loading Page")) {
                String text = Utils.getTextViewText(mWebTestView, R.id.web_result_value);
                // If the view's text cannot be read (null), nothing is written this second.
                if (text != null) {
                    switch (text) {
                        case "Loading Page":
                            nextText = "Loading Page.";
                            break;
                        case "Loading Page.":
                            nextText = "Loading Page..";
                            break;
                        case "Loading Page..":
                            nextText = "Loading Page...";
                            break;
                        // This branch covers "Loading Page..." and any unrelated text, so both
                        // fall back to "Loading Page". For example, a view showing "Page loaded"
                        // is overwritten with "Loading Page" on the next loading tick.
                        default:
                            break;
                    }

                    Utils.setTextViewText(mWebTestView, R.id.web_result_value, nextText);
                }
            }
        }

        @Override
        public void iperfEverySecData(long loopCount, boolean isDownload, String transferData, String bitRate) {
            super.iperfEverySecData(loopCount, isDownload, transferData, bitRate);
            try {
                // The two table layouts are passed to setLayoutVisibilityToCurrentTest only when
                // the indoor mirror is active, the same condition that guards the copy at the end.
                if (!mIndoorEnable && mIndoorMap != null) {
                    setLayoutVisibilityToCurrentTest(R.id.table_layout_for_download);
                    setLayoutVisibilityToCurrentTest(R.id.table_layout_for_upload);
                }

                // Keeps only digits, '.', '-', '?' and '!'. For example, "12.5 Mbits/sec" becomes
                // "12.5". A string with no digits leaves "" and parseFloat throws, which the catch
                // absorbs.
                String data = bitRate.replaceAll("[^0-9?!\\.-]", "");
                float val;
                // The check runs on the raw string before "bits" is rewritten. So "512 Kbps" gives
                // 512 / 1024 = 0.5, while any other unit string is plotted as its bare number.
                if (bitRate.contains("Kbps")) {
                    val = (float) (Float.parseFloat(data) / (1024));
                } else {
                    val = Float.parseFloat(data);
                }
                // This only changes the label text, after val has been taken. For example, "12.5
                // Mbits/sec" is shown as "12.5 Mbps/sec".
                if (bitRate.contains("bits")) {
                    bitRate = bitRate.replace("bits", "bps");
                }
                // Only the current direction's transfer and bit rate rows stay visible. Each
                // sample hides the other direction's rows, so the display follows whichever
                // direction reported last.
                if (isDownload) {
                    mIperf3View.findViewById(R.id.iperf_transfer_data_label_download).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_download_value).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_label_download).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_download_value).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_label_upload).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_upload_value).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_label_upload).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_upload_value).setVisibility(View.GONE);
                    Utils.setTextViewText(mIperf3View, R.id.iperf_transfer_data_download_value, transferData);
                    Utils.setTextViewText(mIperf3View, R.id.iperf_bit_rate_download_value, bitRate);
                    TextView mArrow;
                    // The cast assumes the arrow view is a TextView. Any other type throws a
                    // ClassCastException, the catch stops the sample here, and the chart is not
                    // updated.
                    mArrow = (TextView) mIperf3View.findViewById(R.id.iperf_arrow_download);
                    mArrow.setText("↓");
                    mArrow.setTextSize(20);
                    mArrow.setTextColor(Color.GREEN);
                    xy++;
                    // The window check runs before adding, so the series grows to 61 points and
                    // then stays there. With 61 entries, one is removed and one added, ending at
                    // 61 again.
                    if (download.getEntryCount() > 60) {
                        download.removeFirst();
                        lineData.removeDataSet(0);
                    }
                    // The entry uses the already incremented xy, so x values keep rising past 60
                    // while the window slides.
                    download.addEntry(new Entry(xy, val));
                    lineData.addDataSet(download);
                    // With no chart attached, points still pile up in the series and appear once a
                    // chart is set.
                    if (lineChartDownload != null) {
                        lineChartDownload.notifyDataSetChanged();
                        lineChartDownload.setData(lineData);
                        lineChartDownload.postInvalidate();
                        // Any touch listener on the chart is cleared on every sample, so one
                        // attached elsewhere does not survive the next update.
                        lineChartDownload.setOnTouchListener(null);
                    }
                } else {
                    mIperf3View.findViewById(R.id.iperf_transfer_data_label_upload).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_upload_value).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_label_upload).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_upload_value).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_label_download).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_download_value).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_label_download).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_download_value).setVisibility(View.GONE);
                    Utils.setTextViewText(mIperf3View, R.id.iperf_transfer_data_upload_value, transferData);
                    Utils.setTextViewText(mIperf3View, R.id.iperf_bit_rate_upload_value, bitRate);
                    TextView mArrow = (TextView) mIperf3View.findViewById(R.id.iperf_arrow_upload);
                    mArrow.setText("↑");
                    mArrow.setTextSize(20);
                    mArrow.setTextColor(Color.BLUE);
                    // Upload mirrors the download path, using xyu, upload and uplineData with the
                    // same 60-entry window.
                    xyu++;
                    if (upload.getEntryCount() > 60) {
                        upload.removeFirst();
                        uplineData.removeDataSet(0);
                    }
                    upload.addEntry(new Entry(xyu, val));
                    uplineData.addDataSet(upload);
                    // The upload chart gets only setData and postInvalidate. It is redrawn from
                    // uplineData each second.
                    if (lineChartUpload != null) {
                        lineChartUpload.setData(uplineData);
                        lineChartUpload.postInvalidate();
                        lineChartUpload.setOnTouchListener(null);
                    }
                }
                // Same show-one-direction rule as for mIperf3View, applied to the indoor map's
                // copies of these views. This runs only after the main panel and chart have been
                // updated without error.
                if (!mIndoorEnable && mIndoorMap != null) {
                    if (isDownload) {
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_label_download).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_download_value).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_label_download).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_download_value).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_label_upload).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_upload_value).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_label_upload).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_upload_value).setVisibility(View.GONE);
                        Utils.setTextViewText(mIndoorMap, R.id.iperf_transfer_data_download_value, transferData);
                        Utils.setTextViewText(mIndoorMap, R.id.iperf_bit_rate_download_value, bitRate);
                    } else {
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_label_upload).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_upload_value).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_label_upload).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_upload_value).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_label_download).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_download_value).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_label_download).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_download_value).setVisibility(View.GONE);
                        Utils.setTextViewText(mIndoorMap, R.id.iperf_transfer_data_upload_value, transferData);
                        Utils.setTextViewText(mIndoorMap, R.id.iperf_bit_rate_upload_value, bitRate);
                    }
                }
            } catch (Exception ex) {
                // Any failure (parse, cast or null) abandons the rest of this sample, including
                // the indoor mirror. The next callback starts fresh, and the counters keep any
                // increment already made.
                ex.printStackTrace();
            }
        }

        /**
         * Handles UDP samples with the same parsing, charting and mirroring as iperfEverySecData.
         * It writes to the same counters and data sets, so TCP and UDP points share one series per
         * direction.
         */
        @Override
        public void iperfUDPEverySecData(long loopCount, boolean isDownload, String transferData, String bitRate, String jitter, String lost) {
            try {
                if (!mIndoorEnable && mIndoorMap != null) {
                    setLayoutVisibilityToCurrentTest(R.id.table_layout_for_download);
                    setLayoutVisibilityToCurrentTest(R.id.table_layout_for_upload);
                }
                // Same digit filter and Kbps scaling as the TCP path. For example, "800 Kbps"
                // plots 800 / 1024 = 0.78125.
                String data = bitRate.replaceAll("[^0-9?!\\.-]", "");
                float val;
                if (bitRate.contains("Kbps")) {
                    val = (float) (Float.parseFloat(data) / (1024));
                } else {
                    val = Float.parseFloat(data);
                }
                if (bitRate.contains("bits")) {
                    bitRate = bitRate.replace("bits", "bps");
                }
                if (isDownload) {
                    mIperf3View.findViewById(R.id.iperf_transfer_data_label_download).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_download_value).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_label_download).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_download_value).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_label_upload).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_upload_value).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_label_upload).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_upload_value).setVisibility(View.GONE);
                    Utils.setTextViewText(mIperf3View, R.id.iperf_transfer_data_download_value, transferData);
                    Utils.setTextViewText(mIperf3View, R.id.iperf_bit_rate_download_value, bitRate);
                    TextView mArrow;
                    mArrow = (TextView) mIperf3View.findViewById(R.id.iperf_arrow_download);
                    mArrow.setText("↓");
                    mArrow.setTextSize(20);
                    mArrow.setTextColor(Color.GREEN);
                    // Incrementing the shared xy here keeps UDP download points after any earlier
                    // TCP points on the same x axis.
                    xy++;
                    if (download.getEntryCount() > 60) {
                        download.removeFirst();
                        lineData.removeDataSet(0);
                    }
                    download.addEntry(new Entry(xy, val));
                    lineData.addDataSet(download);
                    if (lineChartDownload != null) {
                        lineChartDownload.notifyDataSetChanged();
                        lineChartDownload.setData(lineData);
                        lineChartDownload.postInvalidate();
                        lineChartDownload.setOnTouchListener(null);
                    }
                } else {
                    mIperf3View.findViewById(R.id.iperf_transfer_data_label_upload).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_upload_value).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_label_upload).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_upload_value).setVisibility(View.VISIBLE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_label_download).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_download_value).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_label_download).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_download_value).setVisibility(View.GONE);
                    Utils.setTextViewText(mIperf3View, R.id.iperf_transfer_data_upload_value, transferData);
                    Utils.setTextViewText(mIperf3View, R.id.iperf_bit_rate_upload_value, bitRate);
                    TextView mArrow = (TextView) mIperf3View.findViewById(R.id.iperf_arrow_upload);
                    mArrow.setText("↑");
                    mArrow.setTextSize(20);
                    mArrow.setTextColor(Color.BLUE);
                    // Upload counter shared with the TCP callback, so a mixed run keeps numbering
                    // upward without gaps or overlap.
                    xyu++;
                    if (upload.getEntryCount() > 60) {
                        upload.removeFirst();
                        uplineData.removeDataSet(0);
                    }
                    upload.addEntry(new Entry(xyu, val));
                    uplineData.addDataSet(upload);
                    if (lineChartUpload != null) {
                        lineChartUpload.setData(uplineData);
                        lineChartUpload.postInvalidate();
                        lineChartUpload.setOnTouchListener(null);
                    }
                }
                // Copies this sample into the indoor map, under the same condition as the TCP
                // callback.
                if (!mIndoorEnable && mIndoorMap != null) {
                    if (isDownload) {
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_label_download).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_download_value).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_label_download).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_download_value).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_label_upload).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_upload_value).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_label_upload).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_upload_value).setVisibility(View.GONE);
                        Utils.setTextViewText(mIndoorMap, R.id.iperf_transfer_data_download_value, transferData);
                        Utils.setTextViewText(mIndoorMap, R.id.iperf_bit_rate_download_value, bitRate);
                    } else {
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_label_upload).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_upload_value).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_label_upload).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_upload_value).setVisibility(View.VISIBLE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_label_download).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_download_value).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_label_download).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_download_value).setVisibility(View.GONE);
                        Utils.setTextViewText(mIndoorMap, R.id.iperf_transfer_data_upload_value, transferData);
                        Utils.setTextViewText(mIndoorMap, R.id.iperf_bit_rate_upload_value, bitRate);
                    }
                }
            } catch (Exception ex) {
                // As in the TCP callback, the error is only printed, and the UI keeps whatever
                // parts were already updated.
                ex.printStackTrace();
            }
        }
    }
}
