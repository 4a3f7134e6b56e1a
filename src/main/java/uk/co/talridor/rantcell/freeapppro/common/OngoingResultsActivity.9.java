/*
 * Shows the live results of a test campaign as an expandable list with one group per configured
 * test, each holding a single child view that is inflated once and then kept. inflateItems reads
 * mConfig to decide which tests appear, in what order, and which layout each one uses.
 * LatestExpandableListAdapter hands back those same prebuilt views and never builds fresh ones.
 * MyProgressHandler receives iperf progress and final-result callbacks and writes status, host and
 * rate text into the iperf view. When indoor mode is off and mIndoorMap exists, it writes the same
 * text into the matching ids on mIndoorMap. mConfig and the views must exist before these
 * callbacks arrive.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.content.ServiceConnection;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import java.util.List;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.ProgressHandler;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.BluetoothService1;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

/**
 * The views held in the fields below are filled in by MyProgressHandler and returned by the
 * adapter, so both work on the same widget instances.
 */
public class OngoingResultsActivity extends AppCompatActivity implements ServiceConnection, OnMapReadyCallback, BluetoothService1.SyncTestData {
    /**
     * Static, so a single list is shared by every instance of this activity.
     */
    private static List<LatLng> list;

    /**
     * Decides which tests get views through hasTest and supplies file sizes, connection counts,
     * iperfUrl and the iperf UDP and upload flags. It must be non-null before inflateItems runs or
     * an Initialize status arrives.
     */
    private CampaignConfig mConfig;
    /**
     * Each per-test view stays null unless its test is in mConfig. The adapter returns these
     * objects directly, so every test has exactly one child view for the life of the activity.
     */
    private View mPingView;
    private View mSpeedView;
    private View mCallView;
    private View mHttpSpeedView;
    private View mSmsView;
    private View mStreamView;
    private View mWebTestView;
    private View mIperf3View;
    /**
     * Custom group headers for the speed and HTTP speed tests, returned by getGroupView in place
     * of the plain text header.
     */
    private View mSpeedGroupView;
    private View mHttpSpeedGroupView;
    /**
     * Looked up inside mIperf3View. lineChartUpload is assigned only when upload is selected for
     * iperf.
     */
    LineChart lineChartDownload, lineChartUpload;

    /**
     * A second view carrying the same iperf ids. The handlers mirror text into it only when
     * mIndoorEnable is false and it is non-null.
     */
    private View mIndoorMap;
    boolean mIndoorEnable;


    /**
     * Cleared at the end of iperfFinalResult whenever uploadFlag is true.
     */
    List<Entry> downloadEntries;
    /**
     * Forwards each callback to ProgressHandler first and then updates the views. Exceptions are
     * caught and printed, so a missing view or a short result array does not reach the caller.
     */
    private class MyProgressHandler extends ProgressHandler {

        /**
         * res[0] is shown in white and res[1] is shown in green as the rate. TCP uses the
         * two-value message, and UDP uses the four-value one only when res has exactly 4 entries.
         * A UDP result of any other length leaves the result text unchanged, but the rows are
         * still hidden.
         */
        @Override
        public void iperfFinalResult(boolean uploadFlag, boolean isTcp, String[] res, String place, long source, long destination) {
            super.iperfFinalResult(uploadFlag, isTcp, res, place, source, destination);
            try {
                if (res != null) {
                    if (!mIndoorEnable && mIndoorMap != null) {
                        setLayoutVisibilityToCurrentTest(R.id.table_layout_for_download);
                        setLayoutVisibilityToCurrentTest(R.id.table_layout_for_upload);
                    }

                    // Only the first unit found is renamed, and Mbits is checked before Kbits. For
                    // example, "94.3 Mbits/sec" becomes "94.3 Mbps/sec", and replace changes every
                    // occurrence of that unit.
                    String strRate = res[1];
                    if (res[1].contains("Mbits")) {
                        strRate = res[1].replace("Mbits", "Mbps");
                    } else if (res[1].contains("Kbits")) {
                        strRate = res[1].replace("Kbits", "Kbps");
                    }

                    // In the code as written, uploadFlag true always targets the _download ids and
                    // false the _upload ids. The same mapping holds in iperfTestStatus.
                    if (isTcp) {
                        if (uploadFlag)
                            setSpannableTextWithColor((TextView) mIperf3View.findViewById(R.id.iperf_result_value_download), R.string.iperfresult_message, res[0], Color.WHITE, strRate, Color.GREEN);
                        else
                            setSpannableTextWithColor((TextView) mIperf3View.findViewById(R.id.iperf_result_value_upload), R.string.iperfresult_message, res[0], Color.WHITE, strRate, Color.GREEN);
                    } else {
                        if (res.length == 4) { // UDP
                            if (uploadFlag)
                                setSpannableTextWithColor((TextView) mIperf3View.findViewById(R.id.iperf_result_value_download), R.string.iperfresult_message_udp, res[0], Color.WHITE, strRate, Color.GREEN, res[2], res[3]);
                            else
                                setSpannableTextWithColor((TextView) mIperf3View.findViewById(R.id.iperf_result_value_upload), R.string.iperfresult_message_udp, res[0], Color.WHITE, strRate, Color.GREEN, res[2], res[3]);
                        }
                    }

                    // Once a final result arrives, the running transfer and bit-rate rows are
                    // hidden on both sides, leaving the result line as the figure shown.
                    mIperf3View.findViewById(R.id.iperf_transfer_data_label_download).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_label_upload).setVisibility(View.GONE);

                    mIperf3View.findViewById(R.id.iperf_transfer_data_download_value).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_transfer_data_upload_value).setVisibility(View.GONE);

                    mIperf3View.findViewById(R.id.iperf_bit_rate_label_upload).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_label_download).setVisibility(View.GONE);

                    mIperf3View.findViewById(R.id.iperf_bit_rate_upload_value).setVisibility(View.GONE);
                    mIperf3View.findViewById(R.id.iperf_bit_rate_download_value).setVisibility(View.GONE);

                    // Repeats the same text and hiding on the indoor map, gated by the same
                    // condition as the layout switch at the top of this method.
                    if (!mIndoorEnable && mIndoorMap != null) {
                        if (isTcp) {
                            if (uploadFlag)
                                setSpannableTextWithColor((TextView) mIndoorMap.findViewById(R.id.iperf_result_value_download), R.string.iperfresult_message, res[0], Color.WHITE, strRate, Color.GREEN);
                            else
                                setSpannableTextWithColor((TextView) mIndoorMap.findViewById(R.id.iperf_result_value_upload), R.string.iperfresult_message, res[0], Color.WHITE, strRate, Color.GREEN);
                        } else {
                            if (res.length == 4) { // UDP
                                if (uploadFlag)
                                    setSpannableTextWithColor((TextView) mIndoorMap.findViewById(R.id.iperf_result_value_download), R.string.iperfresult_message_udp, res[0], Color.WHITE, strRate, Color.GREEN, res[2], res[3]);
                                else
                                    setSpannableTextWithColor((TextView) mIndoorMap.findViewById(R.id.iperf_result_value_upload), R.string.iperfresult_message_udp, res[0], Color.WHITE, strRate, Color.GREEN, res[2], res[3]);
                            }
                        }

                        mIndoorMap.findViewById(R.id.iperf_transfer_data_label_download).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_label_upload).setVisibility(View.GONE);

                        mIndoorMap.findViewById(R.id.iperf_transfer_data_download_value).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_transfer_data_upload_value).setVisibility(View.GONE);

                        mIndoorMap.findViewById(R.id.iperf_bit_rate_label_upload).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_label_download).setVisibility(View.GONE);

                        mIndoorMap.findViewById(R.id.iperf_bit_rate_upload_value).setVisibility(View.GONE);
                        mIndoorMap.findViewById(R.id.iperf_bit_rate_download_value).setVisibility(View.GONE);
                    }

                }
                // Runs even when res is null, because it sits outside the null check but inside
                // the try.
                if (uploadFlag) {
                    downloadEntries.clear();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        /**
         * Formats the string resource with err and res, sets it as spannable text, then colours
         * the first place in the whole formatted string where each value appears. If the same
         * characters occur earlier in the text, that earlier match is the one coloured.
         */
        private void setSpannableTextWithColor(TextView tv, int stringId, String err, int errColor, String res, int resColor) {
            String finalText = getString(stringId, err, res);
            tv.setText(finalText, TextView.BufferType.SPANNABLE);
            Spannable s = (Spannable) tv.getText();
            int start = finalText.indexOf(err);
            s.setSpan(new ForegroundColorSpan(errColor), start, start + err.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = finalText.indexOf(String.valueOf(res));
            s.setSpan(new ForegroundColorSpan(resColor), start, start + String.valueOf(res).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Passes four format arguments to the resource, but only err and res receive colour spans.
         * mbps and jitter keep the view's default colour.
         */
        private void setSpannableTextWithColor(TextView tv, int stringId, String err, int errColor, String res, int resColor, String mbps, String jitter) {
            String finalText = getString(stringId, err, res, mbps, jitter);
            tv.setText(finalText, TextView.BufferType.SPANNABLE);
            Spannable s = (Spannable) tv.getText();
            int start = finalText.indexOf(err);
            s.setSpan(new ForegroundColorSpan(errColor), start, start + err.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = finalText.indexOf(String.valueOf(res));
            s.setSpan(new ForegroundColorSpan(resColor), start, start + String.valueOf(res).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Only acts on a non-null status. Initialize fills the host field with mConfig.iperfUrl,
         * and In Progress animates trailing dots. Any other status string is written into the
         * status field unchanged.
         */
        @Override
        public void iperfTestStatus(final boolean uploadFlag, final String res, final boolean isTcp, String[] statusLbls) {
            super.iperfTestStatus(uploadFlag, res, isTcp, statusLbls);
            if (res != null) {
                try {

                    if (!mIndoorEnable && mIndoorMap != null) {
                        setLayoutVisibilityToCurrentTest(R.id.table_layout_for_download);
                        setLayoutVisibilityToCurrentTest(R.id.table_layout_for_upload);
                    }

                    if (res == "Initialize") {
                        Utils.setTextViewText(mIperf3View, uploadFlag ? R.id.iperf_host_value_download : R.id.iperf_host_value_upload, mConfig.iperfUrl);
                    }

                    // The current on-screen text drives the dot cycle, so each In Progress call
                    // advances one step.
                    String str = Utils.getTextViewText(mIperf3View, uploadFlag ? R.id.iperf_status_value_download : R.id.iperf_status_value_upload);

                    // Cycle the trailing dots of the status text while the test runs
                    if (res == "In Progress" && str != null) {
                        String tempString;
                        // The cycle has four states. For example, "In Progress.." becomes "In
                        // Progress..." and "In Progress..." wraps back to "In Progress". Any other
                        // current text, such as "Initialize", restarts the cycle at "In Progress".
                        switch (str){
                            case "In Progress":
                                tempString = "In Progress.";
                                break;
                            case "In Progress.":
                                tempString = "In Progress..";
                                break;
                            case "In Progress..":
                                tempString = "In Progress...";
                                break;
                            case "In Progress...":
                                tempString = "In Progress";
                                break;
                            default:
                                tempString = "In Progress";
                        }
                        Utils.setTextViewText(mIperf3View, uploadFlag ? R.id.iperf_status_value_download : R.id.iperf_status_value_upload, tempString);
                    } else {
                        Utils.setTextViewText(mIperf3View, uploadFlag ? R.id.iperf_status_value_download : R.id.iperf_status_value_upload, res);
                    }

                    if (!mIndoorEnable && mIndoorMap != null) {
                        if (res == "Initialize")
                            Utils.setTextViewText(mIndoorMap, uploadFlag ? R.id.iperf_host_value_download : R.id.iperf_host_value_upload, mConfig.iperfUrl);
                        // The indoor map reads its own current text, so its dot cycle advances
                        // independently of the one in mIperf3View.
                        String tmp = Utils.getTextViewText(mIndoorMap, uploadFlag ? R.id.iperf_status_value_download : R.id.iperf_status_value_upload);
                        if (res == "In Progress" && tmp != null) {
                            switch (tmp) {
                                case "In Progress":
                                    tmp = "In Progress.";
                                    break;
                                case "In Progress.":
                                    tmp = "In Progress..";
                                    break;
                                case "In Progress..":
                                    tmp = "In Progress...";
                                    break;
                                case "In Progress...":
                                    tmp = "In Progress";
                                    break;
                                default:
                                    tmp = "In Progress";
                            }
                            Utils.setTextViewText(mIndoorMap, uploadFlag ? R.id.iperf_status_value_download : R.id.iperf_status_value_upload, tmp);
                        } else {
                            Utils.setTextViewText(mIndoorMap, uploadFlag ? R.id.iperf_status_value_download : R.id.iperf_status_value_upload, res);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * Adds nothing beyond the ProgressHandler behaviour.
         */
        @Override
        public void iperfErrorOutOfOrder(String[] res) {
            super.iperfErrorOutOfOrder(res);

        }

        /**
         * Stream progress updates are ignored here.
         */
        @Override
        public void onStreamProgress(long end, int percentage) {

        }

        /**
         * Appends tests in a fixed order: ping, speed, call, HTTP speed, SMS, stream, web, iperf.
         * That order becomes the group order in the list. Views are inflated without a parent and
         * attached later by the list through the adapter.
         */
        private void inflateItems(List<CampaignConfig.TestType> groupList) {
            LayoutInflater li = getLayoutInflater();
            if (mConfig.hasTest(CampaignConfig.TestType.PING_TEST)) {
                groupList.add(CampaignConfig.TestType.PING_TEST);
                mPingView = li.inflate(R.layout.ongoing_ping, null);
            }
            if (mConfig.hasTest(CampaignConfig.TestType.SPEED_TEST)) {
                groupList.add(CampaignConfig.TestType.SPEED_TEST);
                mSpeedView = li.inflate(R.layout.ongoing_speed, null);
                // With ftpFileSize of 0, the third column of the throughput table is collapsed and
                // the second row of the status table is hidden.
                if (mConfig.ftpFileSize == 0) {
                    TableLayout tl = mSpeedView.findViewById(R.id.throughput);
                    tl.setColumnCollapsed(2, true);
                    TableLayout tl1 = mSpeedView.findViewById(R.id.status_table);
                    View row = tl1.getChildAt(1);
                    row.setVisibility(View.GONE);
                }
                // The per-connection rows are created in createConnectionsLayout
                mSpeedGroupView = li.inflate(R.layout.ongoing_speed_group, null);
                Utils.setTextViewText(mSpeedGroupView, android.R.id.text1, CampaignConfig.TestType.SPEED_TEST.toString(OngoingResultsActivity.this));
                createConnectionsLayout(mConfig.ftpConnections);
            }
            if (mConfig.hasTest(CampaignConfig.TestType.CALL_TEST)) {
                groupList.add(CampaignConfig.TestType.CALL_TEST);
                mCallView = li.inflate(R.layout.ongoing_call, null);
                Log.d("onservicelast");
            }
            if (mConfig.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST)) {
                groupList.add(CampaignConfig.TestType.HTTPSPEED_TEST);
                mHttpSpeedView = li.inflate(R.layout.ongoing_httpspeed, null);
                // With httpUploadFileSize of 0, the whole HTTP upload layout is hidden.
                if (mConfig.httpUploadFileSize == 0) {
                    LinearLayout ll = mHttpSpeedView.findViewById(R.id.httpuploadlayout);
                    ll.setVisibility(View.GONE);
                }
                // The per-connection rows are created in createHttpConnectionsLayout
                mHttpSpeedGroupView = li.inflate(R.layout.ongoing_httpspeed_group, null);
                Utils.setTextViewText(mHttpSpeedGroupView, android.R.id.text1, CampaignConfig.TestType.HTTPSPEED_TEST.toString(OngoingResultsActivity.this));
                createHttpConnectionsLayout(mConfig.httpConnections);
            }
            if (mConfig.hasTest(CampaignConfig.TestType.SMS_TEST)) {
                groupList.add(CampaignConfig.TestType.SMS_TEST);
                mSmsView = li.inflate(R.layout.ongoing_sms, null);
                Log.d("onservicelast");
            }
            if (mConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
                groupList.add(CampaignConfig.TestType.STREAM_TEST);
                // A non-null streamRes selects the URL stream layout, otherwise the plain stream
                // layout is used.
                if (mConfig.streamRes!=null)
                mStreamView = li.inflate(R.layout.ongoing_urlstreamtest, null);
                else mStreamView = li.inflate(R.layout.ongoing_streamtest, null);
            }
            if (mConfig.hasTest(CampaignConfig.TestType.WEB_TEST)) {
                groupList.add(CampaignConfig.TestType.WEB_TEST);
                mWebTestView = li.inflate(R.layout.ongoing_http_webview, null);
            }
            if (mConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
                // The group is added before anything inside this try runs, so it is listed even if
                // inflation or chart setup throws. The exception is swallowed, and the remaining
                // steps in the block are skipped.
                try {
                    groupList.add(CampaignConfig.TestType.IPERF_TEST);
                    mIperf3View = li.inflate(R.layout.ongoing_iperf3, null);
                    lineChartDownload = mIperf3View.findViewById(R.id.line_chart_download);
                    initialTheGraphDownload();

                    // When upload is not selected, the upload part of the view is hidden and
                    // lineChartUpload is left unassigned.
                    if(mConfig.isUploadSelectedForIperf == false) {
                        hideIperfUploadUI(mIperf3View);
                    }else {
                        lineChartUpload = mIperf3View.findViewById(R.id.line_chart_upload);
                        initialTheGraphUpload();
                    }
                } catch (Exception e) {
                }

                // The UDP type labels are set on the indoor map under the same indoor condition as
                // the handlers, then on the iperf view.
                if (mConfig.iperfIsUDPSelected) {
                    if (!mIndoorEnable && mIndoorMap != null) {
                        Utils.setTextViewText(mIndoorMap, R.id.iperf_type_label_download, "UDP");
                        Utils.setTextViewText(mIndoorMap, R.id.iperf_type_label_upload, "UDP");
                    }
                    Utils.setTextViewText(mIperf3View, R.id.iperf_type_label_download, "UDP");
                    Utils.setTextViewText(mIperf3View, R.id.iperf_type_label_upload, "UDP");
                }
            }
        }

    }

    /**
     * Each group has exactly one child, which is the prebuilt view for that test. The child type
     * equals the group position and the type count equals the group count, so the list never
     * offers one test's view as convertView for another test.
     */
    private class LatestExpandableListAdapter extends BaseExpandableListAdapter {
        private final List<CampaignConfig.TestType> mGroupList;

        public LatestExpandableListAdapter(List<CampaignConfig.TestType> groupList) {
            // Keeps the caller's list itself rather than a copy, so later changes to that list
            // change what the adapter reports.
            this.mGroupList = groupList;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View res;
            switch (mGroupList.get(groupPosition)) {
                case PING_TEST:
                    res = mPingView;
                    break;
                case SPEED_TEST:
                    res = mSpeedView;
                    break;
                case CALL_TEST:
                    res = mCallView;
                    break;
                case HTTPSPEED_TEST:
                    res = mHttpSpeedView;
                    break;
                case SMS_TEST:
                    res = mSmsView;
                    break;
                case STREAM_TEST:
                    res = mStreamView;
                    break;
                case WEB_TEST:
                    res = mWebTestView;
                    break;
                case IPERF_TEST:
                    res = mIperf3View;
                    break;
                default:
                    // Only reached for a test type without a dedicated view, in which case
                    // whatever the list passed in is returned.
                    res = convertView;
            }
            return res;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            // Lies in the range 0 to size minus 1, matching getChildTypeCount.
            return groupPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public CampaignConfig.TestType getGroup(int groupPosition) {
            return mGroupList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mGroupList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // The speed and HTTP speed groups always return their fixed header views. Every other
            // group reuses convertView as a TextView, or inflates ongoing_group when there is
            // nothing to reuse.
            if (getGroup(groupPosition) == CampaignConfig.TestType.SPEED_TEST)
                return mSpeedGroupView;
            else if (getGroup(groupPosition) == CampaignConfig.TestType.HTTPSPEED_TEST)
                return mHttpSpeedGroupView;
            TextView res = (TextView) convertView;
            if (res == null) {
                res = (TextView) getLayoutInflater().inflate(R.layout.ongoing_group, null);
            }

            res.setText(getGroup(groupPosition).toString(OngoingResultsActivity.this));
            return res;
        }

        @Override
        public int getGroupType(int groupPosition) {
            // Plain text headers get type 0 and the two custom headers get type 1, but every group
            // is type 0 when there is only one type. For example, [PING, SPEED] gives PING 0 and
            // SPEED 1. This stops a custom header from being recycled into a plain group, where it
            // would be cast to TextView.
            return (getGroupTypeCount() == 1 || (mGroupList.get(groupPosition) != CampaignConfig.TestType.SPEED_TEST && mGroupList.get(groupPosition) != CampaignConfig.TestType.HTTPSPEED_TEST)) ? 0 : 1;
        }

        @Override
        public int getGroupTypeCount() {
            // Returns 2 if SPEED is present, or if HTTPSPEED is present alongside at least one
            // other group; otherwise 1. For example, [PING, HTTPSPEED] gives 2, while [HTTPSPEED]
            // alone gives 1 because no plain header exists to share recycled views with.
            return mGroupList.contains(CampaignConfig.TestType.SPEED_TEST) || (this.mGroupList.contains(CampaignConfig.TestType.HTTPSPEED_TEST) && this.mGroupList.size() > 1) ? 2 : 1;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are simply positions, which stay stable as long as the group list is not changed
            // after construction.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows display results only and cannot be selected.
            return false;
        }

        @Override
        public int getChildTypeCount() {
            return mGroupList.size();
        }
    }
}
