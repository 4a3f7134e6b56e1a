/*
 * Shows the live results of a running measurement campaign. The inner MyProgressHandler receives
 * each test's progress callbacks: HTTP download and upload per connection, ping, call, SMS, video
 * stream and web page tests. It writes them into the matching result views, and some of them also
 * into mIndoorMap. Every callback depends on the view fields and mConfig already being set. The
 * menu items may still be null, so they are checked first. For HTTP, the CONNECT, TRANSFER and
 * CLOSE statuses arrive per connection, and onHttpResult then finishes every row. When
 * mIndoorEnable is false and mIndoorMap exists, ping, call, SMS and HTTP results are copied into
 * mIndoorMap.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import com.google.android.gms.maps.OnMapReadyCallback;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.ProgressHandler;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.BluetoothService1;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

public class OngoingResultsActivity extends AppCompatActivity implements ServiceConnection,
        OnMapReadyCallback, BluetoothService1.SyncTestData {

    /**
     * Row containers for HTTP download and upload, where child index id is the row for connection
     * id. Both getChildAt(id) and the result loops depend on that ordering.
     */
    private LinearLayout mHttpConnLayoutDownload;
    private LinearLayout mHttpConnLayoutUpload;

    TableLayout calllayout,pinglayout,smslayout;
    RelativeLayout httplayout;

    /**
     * Supplies httpConnections (how many rows the result loops visit), httpServer (shown with the
     * download result) and httpUploadFileSize (zero means no upload arrow is shown).
     */
    private CampaignConfig mConfig;

    /**
     * When false and mIndoorMap is not null, the handler also writes ping, call, SMS and HTTP
     * results into mIndoorMap and passes the current test's layout id to
     * setLayoutVisibilityToCurrentTest.
     */
    boolean mIndoorEnable;

    private View mIndoorMap;
    /**
     * When true, a finished download does not show the upload arrow.
     */
    public boolean mIsAborted;

    private View mHttpSpeedGroupView;
    private View mHttpSpeedView;
    private View mPingView;
    private View mCallView;
    private View mSmsView;
    private View mStreamView;
    private View mWebTestView;
    /**
     * Menu items that become visible once an HTTP transfer starts or a ping reply arrives; they
     * stay null until the menu exists, hence the null checks.
     */
    private MenuItem itemCloseicon;
    public MenuItem itemFinish;

    double Long;

    /*
     * Forwards HTTP, ping, call, SMS, stream and web test updates to the result views
     * and, when the indoor map is shown, to the indoor map as well.
     */
    private class MyProgressHandler extends ProgressHandler {

        /**
         * Each status calls super first, then updates only the row for connection id in the
         * download or upload container.
         */
        @Override
        public void onHttpStatus(int id, HttpSpeedTestStatus status, boolean isDownload) {
            super.onHttpStatus(id, status, isDownload);

            // Only the indoor layout is switched for HTTP status; the status text itself is never
            // copied into mIndoorMap.
            if(!mIndoorEnable && mIndoorMap!=null)
                setLayoutVisibilityToCurrentTest(R.id.httplayout);

            ProgressBar progressBar = null;
            switch (status) {
                // CONNECT draws a red down arrow only for downloads; an upload's up arrow is set
                // earlier, by onHttpResult once the download finishes.
                case CONNECT:
                    if (isDownload) {
                        TextView eView = mHttpSpeedView.findViewById(R.id.httpdownloadarrow);
                        eView.setText("\u2193");
                        eView.setTextSize(20);
                        eView.setTextColor(Color.RED);
                    }
                    break;

                // TRANSFER resets this connection's bar to 0 and clears its status text, so a
                // reused row starts empty.
                case TRANSFER:
                    if(itemCloseicon!=null) {
                        itemCloseicon.setVisible(true);
                        itemFinish.setVisible(true);

                    }
                    if (isDownload) {
                        progressBar = getHttpProgressBarDownload(id);
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(0);
                        Utils.setTextViewText(mHttpConnLayoutDownload.getChildAt(id), R.id.httpconn_status, null);

                    } else {
                        progressBar = getHttpProgressBarUpload(id);
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(0);
                        Utils.setTextViewText(mHttpConnLayoutUpload.getChildAt(id), R.id.httpconn_status, null);
                    }
                    break;

                // CLOSE hides the bar, calls clearSmsfield, then falls through so the row still
                // shows the CLOSE status text.
                case CLOSE:
                    if (isDownload) {
                        getHttpProgressBarDownload(id).setVisibility(View.GONE);
                    } else {
                        getHttpProgressBarUpload(id).setVisibility(View.GONE);
                    }
                    clearSmsfield();
                    // falls through to show the status text
                default:
                    if (isDownload) {
                        Utils.setTextViewText(mHttpConnLayoutDownload.getChildAt(id), R.id.httpconn_status,
                                status.toString(OngoingResultsActivity.this));
                    } else {
                        Utils.setTextViewText(mHttpConnLayoutUpload.getChildAt(id), R.id.httpconn_status,
                                status.toString(OngoingResultsActivity.this));
                    }
                    break;
            }
        }

        /**
         * Ends a direction for all connections at once and then shows the trimmed result text.
         */
        @Override
        public void onHttpResult(String result, boolean isDownload) {
            super.onHttpResult(result, isDownload);

            View itemView;
            if(isDownload) {
                // Loops up to mConfig.httpConnections but skips null rows, so having fewer rows
                // than the configured count does not throw.
                for (int c = 0; c < mConfig.httpConnections; ++c) {
                    itemView = mHttpConnLayoutDownload.getChildAt(c);
                    if (itemView != null) {
                        itemView.findViewById(R.id.httpprogress).setVisibility(View.GONE);
                        Utils.setTextViewText(itemView, R.id.httpconn_status,
                                HttpSpeedTestStatus.DONE.toString(OngoingResultsActivity.this));
                    }
                }
                // Clearing the arrow marks that direction as no longer running.
                TextView eView = mHttpSpeedView.findViewById(R.id.httpdownloadarrow);
                eView.setText(null);
            } else {
                for (int c = 0; c < mConfig.httpConnections; ++c) {
                    itemView = mHttpConnLayoutUpload.getChildAt(c);
                    if(itemView != null) {
                        itemView.findViewById(R.id.httpprogress).setVisibility(View.GONE);
                        Utils.setTextViewText(itemView, R.id.httpconn_status,
                                HttpSpeedTestStatus.DONE.toString(OngoingResultsActivity.this));
                    }
                }
                TextView eView = mHttpSpeedView.findViewById(R.id.httpuploadarrow);
                eView.setText(null);
            }

            // A null result is left as null and passed through unchanged; only non-null text is
            // trimmed.
            if (result != null) {
                result = result.trim();
            }
            // The group's subscript text is cleared only after the upload result, so it stays
            // visible through the download-to-upload step.
            TextView subscript = mHttpSpeedGroupView.findViewById(android.R.id.text2);
            if (isDownload) {
                Utils.setTextViewText(mHttpSpeedView, R.id.httpserver_value, mConfig.httpServer);
                Utils.setTextViewText(mHttpSpeedView, R.id.httpdownload_result, result);
                if(!mIndoorEnable && mIndoorMap!=null) {
                    setLayoutVisibilityToCurrentTest(R.id.httplayout);
                    Utils.setTextViewText(mIndoorMap, R.id.httpdownload_result, result);
                }
                // Example: with httpUploadFileSize 1024 and no abort, a blue up arrow appears on
                // the upload row right after the download result; with size 0 it never appears.
                if (mConfig.httpUploadFileSize != 0 && !mIsAborted) {
                    TextView eView = mHttpSpeedView.findViewById(R.id.httpuploadarrow);
                    eView.setText("\u2191");
                    eView.setTextSize(20);
                    eView.setTextColor(Color.BLUE);

                }
            } else {
                Utils.setTextViewText(mHttpSpeedView, R.id.httpupload_result, result);
                if(!mIndoorEnable && mIndoorMap!=null) {
                    setLayoutVisibilityToCurrentTest(R.id.httplayout);
                    Utils.setTextViewText(mIndoorMap, R.id.httpupload_result, result);
                }
                subscript.setText(null);
            }
        }

        /**
         * Shows the address the ping host resolved to and calls clearSmsfield, as the HTTP CLOSE
         * and call-result paths also do.
         */
        @Override
        public void onPingResolvedIp(String ipAddr) {
            super.onPingResolvedIp(ipAddr);
            Utils.setTextViewText(mPingView, R.id.host, ipAddr);
            clearSmsfield();
            if(!mIndoorEnable && mIndoorMap!=null) {
                setLayoutVisibilityToCurrentTest(R.id.pinglayout);
                Utils.setTextViewText(mIndoorMap, R.id.host, ipAddr);
            }
        }

        @Override
        public void onPingResponse(int seq, int bytes) {
            super.onPingResponse(seq, bytes);
            // ping_response_format receives bytes first and seq second, so the format string's
            // placeholders must follow that order.
            Utils.setTextViewText(mPingView, R.id.reply, String.format(getString(R.string.ping_response_format), bytes, seq));
            if(!mIndoorEnable && mIndoorMap!=null) {
                setLayoutVisibilityToCurrentTest(R.id.pinglayout);
                Utils.setTextViewText(mIndoorMap, R.id.reply, String.format(getString(R.string.ping_response_format), bytes, seq));
            }
            // Each item is checked separately here, so either one can be missing.
            if (itemCloseicon != null)
                itemCloseicon.setVisible(true);
            if (itemFinish != null)
                itemFinish.setVisible(true);
        }

        /**
         * The error text replaces the same reply field used for normal replies and the final ping
         * result.
         */
        @Override
        public void onPingErrorResponse(String error) {
            super.onPingErrorResponse(error);
            Utils.setTextViewText(mPingView, R.id.reply, error);
            if(!mIndoorEnable && mIndoorMap!=null) {
                setLayoutVisibilityToCurrentTest(R.id.pinglayout);
                Utils.setTextViewText(mIndoorMap, R.id.reply, error);
            }
        }

        @Override
        public void onPingStatistics(int bytesTx, int bytesRx, int lost, int duplicate) {
            super.onPingStatistics(bytesTx, bytesRx, lost, duplicate);
            // ping_stats_format receives transmitted, received, lost and duplicate in that order.
            Utils.setTextViewText(mPingView, R.id.stats,
                    String.format(getString(R.string.ping_stats_format), bytesTx, bytesRx, lost, duplicate));
            if(!mIndoorEnable && mIndoorMap!=null) {
                setLayoutVisibilityToCurrentTest(R.id.pinglayout);
                Utils.setTextViewText(mIndoorMap, R.id.stats,
                        String.format(getString(R.string.ping_stats_format), bytesTx, bytesRx, lost, duplicate));
            }
        }

        @Override
        public void onPingRttStatistics(int min, int avg, int max, int mdev, int jitter) {
            super.onPingRttStatistics(min, avg, max, mdev, jitter);
            // mdev goes into the formatted RTT text, while jitter has its own field as a plain
            // number.
            Utils.setTextViewText(mPingView, R.id.rtt,
                    String.format(getString(R.string.ping_rtt_format), min, avg, max, mdev));
            Utils.setTextViewText(mPingView, R.id.jitter, String.valueOf(jitter));
            if(!mIndoorEnable && mIndoorMap!=null) {
                setLayoutVisibilityToCurrentTest(R.id.pinglayout);
                Utils.setTextViewText(mIndoorMap, R.id.rtt,
                        String.format(getString(R.string.ping_rtt_format), min, avg, max, mdev));
                Utils.setTextViewText(mIndoorMap, R.id.jitter, String.valueOf(jitter));
            }
        }

        /**
         * The final result overwrites the last reply line rather than adding a new one.
         */
        @Override
        public void onPingResult(String result) {
            super.onPingResult(result);
            Utils.setTextViewText(mPingView, R.id.reply, result);
            if(!mIndoorEnable && mIndoorMap!=null) {
                setLayoutVisibilityToCurrentTest(R.id.pinglayout);
                Utils.setTextViewText(mIndoorMap, R.id.reply, result);
            }
            clearSmsfield();
        }

        /**
         * Shows call duration, setup time and outcome, optionally with the calling and called
         * numbers.
         */
        @Override
        public void onCallTestResult(int duration, long setupDuration, CallResult result, String msisdn) {
            super.onCallTestResult(duration, setupDuration, result, msisdn);
            // Setup time uses integer division, so 2500 shows "2" and 999 shows "0"; zero or
            // negative input also shows "0".
            String callSetupDly = "0";
            if (setupDuration > 0) {
                callSetupDly = String.valueOf(setupDuration / 1000);
            }
            Utils.setTextViewText(mCallView, R.id.duration, String.valueOf(duration));

            Utils.setTextViewText(mCallView, R.id.setup_time,callSetupDly);
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // With the DSEnabledCCT preference on and an outcome other than "Success", the text
            // becomes e.g. "Failed from <DSOR value> to <msisdn>". mIndoorMap always gets the
            // plain outcome.
            if (mPrefs.getBoolean("DSEnabledCCT", false) && !result.toString(OngoingResultsActivity.this).equals("Success")) {
                Utils.setTextViewText(mCallView, R.id.result, result.toString(OngoingResultsActivity.this) + " from "
                        + mPrefs.getString("DSOR", "") + " to " + msisdn);
            }else
                Utils.setTextViewText(mCallView, R.id.result,result.toString(OngoingResultsActivity.this));
            if(!mIndoorEnable && mIndoorMap!=null) {
                setLayoutVisibilityToCurrentTest(R.id.calllayout);
                Utils.setTextViewText(mIndoorMap, R.id.duration, String.valueOf(duration));

                Utils.setTextViewText(mIndoorMap, R.id.setup_time,callSetupDly);
                Utils.setTextViewText(mIndoorMap, R.id.result,result.toString(OngoingResultsActivity.this));
            }
            clearSmsfield();
        }

        /**
         * Marks a new SMS as sending and blanks the received fields so values from the previous
         * message do not remain.
         */
        @Override
        public void onSmsSent(long date) {
            super.onSmsSent(date);
            // A date of 0 shows "Not sent" instead of being passed to convertDate.
            Utils.setTextViewText(mSmsView, R.id.sent_time,date!=0?String.valueOf(convertDate(date,"dd/MM/yyyy hh:mm:ss")):"Not sent");
            Utils.setTextViewText(mSmsView, R.id.sent_status,"sending");
            Utils.setTextViewText(mSmsView, R.id.received_result,"");
            Utils.setTextViewText(mSmsView, R.id.received_time,"");
            Utils.setTextViewText(mSmsView, R.id.sms_result,"");
            if(!mIndoorEnable && mIndoorMap!=null) {
                setLayoutVisibilityToCurrentTest(R.id.smslayout);
                Utils.setTextViewText(mIndoorMap, R.id.sent_time,date!=0?String.valueOf(convertDate(date,"dd/MM/yyyy hh:mm:ss")):"Not sent");
                Utils.setTextViewText(mIndoorMap, R.id.sent_status,"sending");
                Utils.setTextViewText(mIndoorMap, R.id.received_result,"");
                Utils.setTextViewText(mIndoorMap, R.id.received_time,"");
                Utils.setTextViewText(mIndoorMap, R.id.sms_result,"");

            }

        }

        /**
         * Each status update also blanks the received fields, so they fill in only from
         * onSmsTestResult.
         */
        @Override
        public void onSmsSentStatus(String status) {
            super.onSmsSentStatus(status);
            Utils.setTextViewText(mSmsView, R.id.sent_status,status);
            Utils.setTextViewText(mSmsView, R.id.received_result,"");
            Utils.setTextViewText(mSmsView, R.id.received_time,"");
            Utils.setTextViewText(mSmsView, R.id.sms_result,"");
            if(!mIndoorEnable && mIndoorMap!=null) {
                setLayoutVisibilityToCurrentTest(R.id.smslayout);
                Utils.setTextViewText(mIndoorMap, R.id.sent_status,status);
                Utils.setTextViewText(mIndoorMap, R.id.received_result,"");
                Utils.setTextViewText(mIndoorMap, R.id.received_time,"");
                Utils.setTextViewText(mIndoorMap, R.id.sms_result,"");

            }
        }

        /**
         * Writes the complete outcome of one SMS test and overwrites whatever the earlier SMS
         * callbacks showed.
         */
        @Override
        public void onSmsTestResult(long sentTS, String status, long deliveredTS, SmsResult result) {
            super.onSmsTestResult(sentTS, status, deliveredTS, result);
            Utils.setTextViewText(mSmsView, R.id.sent_time,sentTS!=0?String.valueOf(convertDate(sentTS,"dd/MM/yyyy hh:mm:ss")):"Not sent");
            Utils.setTextViewText(mSmsView, R.id.sent_status,status);
            // Delivery time is formatted only when result is SmsResult.OK; otherwise "0" is shown
            // and deliveredTS is ignored.
            Utils.setTextViewText(mSmsView, R.id.received_time,result==SmsResult.OK?String.valueOf(convertDate(deliveredTS,"dd/MM/yyyy hh:mm:ss")):"0");
            // A status of exactly "No network" overrides the Success/Timeout text in the received
            // field, whatever result holds.
            if(status.equals("No network"))
                Utils.setTextViewText(mSmsView, R.id.received_result, "No network");
            else
                Utils.setTextViewText(mSmsView, R.id.received_result,result==SmsResult.OK?"Success":"Timeout");
            Utils.setTextViewText(mSmsView, R.id.sms_result,result.toString(OngoingResultsActivity.this));
            if(!mIndoorEnable && mIndoorMap!=null) {
                setLayoutVisibilityToCurrentTest(R.id.smslayout);
                Utils.setTextViewText(mIndoorMap, R.id.sent_time,sentTS!=0?String.valueOf(convertDate(sentTS,"dd/MM/yyyy hh:mm:ss")):"Not sent");
                Utils.setTextViewText(mIndoorMap, R.id.sent_status,status);
                Utils.setTextViewText(mIndoorMap, R.id.received_time,result==SmsResult.OK?String.valueOf(convertDate(deliveredTS,"dd/MM/yyyy hh:mm:ss")):"0");
                if(status.equals("No network"))
                    Utils.setTextViewText(mIndoorMap, R.id.received_result, "No network");
                else
                    Utils.setTextViewText(mIndoorMap, R.id.received_result,result==SmsResult.OK?"Success":"Timeout");
                Utils.setTextViewText(mIndoorMap, R.id.sms_result,result.toString(OngoingResultsActivity.this));
            }
        }

        /**
         * Only stream lag, load, launch and stalling values are shown, and only in mStreamView;
         * the other arguments go to super alone.
         */
        @Override
        public void onStreamResult(String videoURL, long startTime, long launchTime, long loadedTime, long laggingTime,
                                      int stallingEvent, long TotalTime, long videoDuration, long totalData,
                                      long videoData, long audioData, long byRange) {
            super.onStreamResult(videoURL, startTime, launchTime, loadedTime, laggingTime,
                    stallingEvent, TotalTime, videoDuration, totalData, videoData, audioData, byRange);

            // Times are divided by 1000.00, so 1500 shows "1.5s"; lag is always written, even at 0
            // ("0.0s").
            Utils.setTextViewText(mStreamView, R.id.laggingTimeValue,String.valueOf(laggingTime/1000.00)+"s");
            // Zero load or launch times leave the previous value on screen.
            if(loadedTime!=0)
                Utils.setTextViewText(mStreamView, R.id.loadedTimeValue,String.valueOf(loadedTime/1000.00)+"s");
            if(launchTime!=0)
                Utils.setTextViewText(mStreamView, R.id.launchTime_value,String.valueOf(launchTime/1000.00)+"s");
            // The stall count is shown with the suffix "Time(s)" and no space, e.g. "3Time(s)".
            Utils.setTextViewText(mStreamView, R.id.stallingEventsValue,String.valueOf(stallingEvent)+"Time(s)");
        }

        @Override
        public void onStreamResolutionChanged(String res) {
            super.onStreamResolutionChanged(res);
            Utils.setTextViewText(mStreamView, R.id.videoResolutionValue,res);
        }

        /**
         * Shows the web result text and the total data converted by Utils.getByteToMbps.
         */
        @Override
        public void httpWebViewResult(int progress, String result, long avg_Mbps, long peak_Mbps, long totalBytes) {
            super.httpWebViewResult(progress, result, avg_Mbps, peak_Mbps, totalBytes);
            Utils.setTextViewText(mWebTestView, R.id.web_result_value, result);
            Utils.setTextViewText(mWebTestView, R.id.web_result_data_value,
                    Utils.getByteToMbps(totalBytes));
            // The bar is set to 100 on every call; the progress argument is passed only to super.
            Utils.setLinearProgressBarProgress(mWebTestView, R.id.linear_progress_bar, 100);
        }
    }

}
