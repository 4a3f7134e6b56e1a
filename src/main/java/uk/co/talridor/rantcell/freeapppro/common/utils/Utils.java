/*
 * Static helpers shared across the app's screens and services. Most are null-tolerant view helpers
 * that find a child view by id and set its text, progress, rating or visibility. Others format a
 * byte count as bytes, Kb or Mb, map the last recorded test to a short code, check whether the
 * call-test or survey service is running, reach the hidden telephony interface by reflection, and
 * post a toast to the main thread. The largest method reads the radio generation from a
 * NetworkMonitor, then shows, hides or relabels shared cell-parameter rows to match. The only
 * field is the sampling interval, read from settings once when the class loads.
 */
package uk.co.talridor.rantcell.freeapppro.common.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Locale;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.service.survey.SurveyService;

public class Utils {
    /**
     * Read once during class initialisation, falling back to 1000 when the "sampling_interval"
     * preference is unset. Later changes to the preference are not picked up unless this field is
     * reassigned, and because it is public, static and not final, any caller can overwrite it.
     */
    public static int samplingInterval = ApplicationSettings.getPref("sampling_interval", 1000);

    /**
     * Unlike the assert keyword, this throws AssertionError whether or not JVM assertions are
     * enabled.
     */
    public static void _assert(boolean expression) {
        _assert(expression, "");
    }

    public static void _assert(boolean expression, String errorMessage) {
        if (!expression) {
            throw new AssertionError(errorMessage);
        }
    }

    /**
     * Does nothing when the root view is null or no TextView with that id exists under it, so it
     * can run before a layout is inflated without throwing.
     */
    public static void setTextViewText(View v, int id, String value) {
        if (null != v) {
            TextView view = v.findViewById(id);
            if (null != view) {
                view.setText(value);
            }
        }
    }

    /**
     * Only the day-of-month field is checked, in the calendar's own time zone; a calendar set to
     * the 1st of any month or year returns true.
     */
    public static boolean isFirstDayofMonth(Calendar calendar) {
        if (calendar == null) {
            throw new IllegalArgumentException("Calendar cannot be null.");
        }

        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        return dayOfMonth == 1;
    }

    // Maps the last stored test name to its short status code; "P" when no test has been recorded.
    public static String isActive(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("testRunningStatusForMode", false);

        String testStatus = "NA";
        // The last test name is read from the "DLY" preference, with "NA" as the default when
        // nothing was stored.
        String previousTestName = ApplicationSettings.getPref("DLY", "NA");

        // An unset value returns "P" here. A stored name that matches no branch below keeps "NA"
        // and returns it, so "filler" or any unknown name gives "NA".
        if (previousTestName.equals("NA")) return "P";

        if (previousTestName.equals("DownloadTest")) {
            testStatus = "FDL";
        } else if (previousTestName.equals("UploadTest")) {
            testStatus = "FUL";
        } else if (previousTestName.equals("HttpDownloadTest")) {
            testStatus = "HDL";
        } else if (previousTestName.equals("HttpUploadTest")) {
            testStatus = "HUL";
        } else if (previousTestName.equals("StreamTest")) {
            testStatus = "STT";
        } else if (previousTestName.equals("PingTest")) {
            testStatus = "PIT";
        } else if (previousTestName.equals("CallTest")) {
            testStatus = "CLT";
        } else if (previousTestName.equals("SmsTest")) {
            testStatus = "SMT";
        } else if (previousTestName.equals("WebTest")) {
            testStatus = "WEB";
        } else if (previousTestName.equals("IperfDownloadTest")) {
            testStatus = "IPDL";
        } else if (previousTestName.equals("IperfUploadTest")) {
            testStatus = "IPUL";
        } else if (previousTestName.equals("filler")) {
        }

        return testStatus;
    }

    /**
     * Steps in units of 1024. Below 1024 the raw count is returned with "bytes" appended and no
     * space. For 2048, kbVal is 2.0, giving "   2.000 Kb" padded to width 8. For 3145728, it is
     * 3072.0 and then 3.0, giving "   3.000 Mb". Locale.UK keeps '.' as the decimal point on any
     * device. A null input throws NullPointerException on unboxing.
     */
    public static String getByteToMbps(Long input_value) {
        if (input_value < 1024) {
            return input_value + "bytes";
        } else {
            double kbVal = (double) input_value / 1024;
            if (kbVal < 1024) {
                return String.format(Locale.UK, "%8.3f Kb", kbVal);
            } else {
                kbVal = kbVal / 1024;
                return String.format(Locale.UK, "%8.3f Mb", kbVal);
            }
        }
    }

    /**
     * Returns null rather than empty text when the root or the TextView is missing, so callers
     * must check for null before using the result.
     */
    public static String getTextViewText(View v, int id) {
        if (null != v) {
            TextView view = v.findViewById(id);
            if (null != view) {
                return view.getText().toString();
            }
        }
        return null;
    }

    /**
     * Uses the same null-tolerant lookup as setTextViewText and passes the progress value through
     * unchanged.
     */
    public static void setLinearProgressBarProgress(View v, int id, int progress) {
        if (null != v) {
            LinearProgressIndicator view = v.findViewById(id);
            if (null != view) {
                view.setProgress(progress);
            }
        }
    }

    /**
     * The int rating is widened to float for RatingBar.setRating.
     */
    public static void setRatingBar(View v, int id, int rating) {
        if (null != v) {
            RatingBar view = v.findViewById(id);
            view.setRating(rating);
        }
    }

    /**
     * The generation branches are exclusive and tested 4G first, then 2G, then 3G. When none
     * matches, the cell rows keep their previous state. The SS rows are handled separately
     * afterwards, so a 4G connection that also reports NR shows both the LTE rows and the SS rows.
     */
    public static void showParamsBasedOnNetworkType(View v, NetworkMonitor nwMon) {

        if (nwMon.is4G()) {
            // The two arrays are parallel: index i pairs a label id with its value id, so they
            // must keep the same length and order.
            int parameters_text_ids[] = {R.id.psc_text, R.id.lte_rsrp/*4g rscp*/, R.id.lte_rsrq/*4g ecno*/, R.id.rnc_text, R.id.lte_pci_text, R.id.lte_enb};
            int parameters_value_ids[] = {R.id.psc_value, R.id.lte_rsrp_value, R.id.lte_rsrq_value, R.id.rnc_value, R.id.lte_pci_value, R.id.lte_enb_value};
            for (int i = 0; i < parameters_text_ids.length; i++) {
                if (null != v) {
                    TextView view = v.findViewById(parameters_text_ids[i]);
                    if (null != view) {
                        view.setVisibility(View.VISIBLE);
                    }
                    TextView valueView = v.findViewById(parameters_value_ids[i]);
                    if (null != view) {
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
            }

            // On 4G the eci row is shown with the ECI label, and the lac row is relabelled TAC.
            // The other branches reuse and relabel these same rows.
            if (null != v) {
                TextView view = v.findViewById(R.id.eci_text);
                v.findViewById(R.id.eci_value).setVisibility(View.VISIBLE);
                view.setText(R.string.eci);
                view.setVisibility(View.VISIBLE);

                view = v.findViewById(R.id.lac_text);
                view.setText(R.string.tac);
            }
        } else if (nwMon.is2G()) {
            // 2G hides all six rows that the 4G branch shows, including the PSC and RNC rows.
            int parameters_text_ids[] = {R.id.psc_text, R.id.lte_rsrp/*4g rscp*/, R.id.lte_rsrq/*4g ecno*/, R.id.rnc_text, R.id.lte_pci_text, R.id.lte_enb};
            int parameters_value_ids[] = {R.id.psc_value, R.id.lte_rsrp_value, R.id.lte_rsrq_value, R.id.rnc_value, R.id.lte_pci_value, R.id.lte_enb_value};
            for (int i = 0; i < parameters_text_ids.length; i++) {
                if (null != v) {
                    TextView view = v.findViewById(parameters_text_ids[i]);
                    if (null != view) {
                        view.setVisibility(View.GONE);
                    }
                    TextView valueView = v.findViewById(parameters_value_ids[i]);
                    if (null != view) {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }

            // Only labels change here: the eci row reads RSSI and the lac row goes back to LAC,
            // while the visibility of both rows stays as it was.
            if (null != v) {
                TextView view = v.findViewById(R.id.eci_text);
                view.setText(R.string.rssi);
                view = v.findViewById(R.id.lac_text);
                view.setText(R.string.lac);
            }
        } else if (nwMon.is3G()) {
            // 3G hides only the four LTE-specific rows; the PSC and RNC rows are shown below
            // instead.
            int parameters_text_ids[] = {R.id.lte_rsrp/*4g rscp*/, R.id.lte_rsrq/*4g ecno*/, R.id.lte_pci_text, R.id.lte_enb};
            int parameters_value_ids[] = {R.id.lte_rsrp_value, R.id.lte_rsrq_value, R.id.lte_pci_value, R.id.lte_enb_value};
            for (int i = 0; i < parameters_text_ids.length; i++) {
                if (null != v) {
                    TextView view = v.findViewById(parameters_text_ids[i]);
                    if (null != view) {
                        view.setVisibility(View.GONE);
                    }
                    TextView valueView = v.findViewById(parameters_value_ids[i]);
                    if (null != view) {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }

            // The eci row is reused for RSCP, and the PSC and RNC rows are made visible with their
            // own labels.
            if (null != v) {
                TextView view = v.findViewById(R.id.eci_text);
                v.findViewById(R.id.eci_value).setVisibility(View.VISIBLE);
                view.setText(R.string.rscp);
                view.setVisibility(View.VISIBLE);

                TextView view2 = v.findViewById(R.id.psc_text);
                v.findViewById(R.id.psc_value).setVisibility(View.VISIBLE);
                view2.setText(R.string.psc);
                view2.setVisibility(View.VISIBLE);

                view = v.findViewById(R.id.lac_text);
                view = v.findViewById(R.id.lac_text);
                view.setText(R.string.lac);

                view = v.findViewById(R.id.rnc_text);
                v.findViewById(R.id.rnc_value).setVisibility(View.VISIBLE);
                view.setText(R.string.rnc);
                view.setVisibility(View.VISIBLE);
            }
        }

        // The SS RSRP, RSRQ and SINR rows are shown only while NR is connected and hidden
        // otherwise, whichever generation branch ran above.
        int ss_param_text_ids[] = {R.id.ssRsrp_text, R.id.ssRsrq_text, R.id.ssSinr_text};
        int ss_param_value_ids[] = {R.id.ssRsrp_value, R.id.ssRsrq_value, R.id.ssSinr_value};

        if (nwMon.isNRConnected()) {
            for (int i = 0; i < ss_param_text_ids.length; i++) {
                if (null != v) {
                    TextView view = v.findViewById(ss_param_text_ids[i]);
                    if (null != view) {
                        view.setVisibility(View.VISIBLE);
                    }
                    TextView valueView = v.findViewById(ss_param_value_ids[i]);
                    if (null != view) {
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            for (int i = 0; i < ss_param_text_ids.length; i++) {
                if (null != v) {
                    TextView view = v.findViewById(ss_param_text_ids[i]);
                    if (null != view) {
                        view.setVisibility(View.GONE);
                    }
                    TextView valueView = v.findViewById(ss_param_value_ids[i]);
                    if (null != view) {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }
        }

    }

    /**
     * The given visibility, normally View.VISIBLE, INVISIBLE or GONE, is applied to each Wi-Fi
     * label row and its paired value row, using the same parallel-array pairing as the cell rows.
     */
    public static void setTextViewWifiVisibility(View v, int visibility) {
        int ss_param_text_ids[] = {R.id.wifi_distance, R.id.wifi_frequency, R.id.wifi_link_speed, R.id.wifi_rssi, R.id.wifi_ssid};
        int ss_param_value_ids[] = {R.id.wifi_distance_value, R.id.wifi_frequency_value, R.id.wifi_link_speed_value, R.id.wifi_rssi_value, R.id.wifi_ssid_value};
        for (int i = 0; i < ss_param_text_ids.length; i++) {
            if (null != v) {
                TextView view = v.findViewById(ss_param_text_ids[i]);
                if (null != view) {
                    view.setVisibility(visibility);
                }
                TextView valueView = v.findViewById(ss_param_value_ids[i]);
                if (null != view) {
                    valueView.setVisibility(visibility);
                }
            }
        }
    }

    /**
     * Unlike the View overload, this does no null checks. It needs a non-null activity and an
     * existing TextView with this id, otherwise it throws NullPointerException.
     */
    public static void setTextViewText(Activity parent, int id, String value) {
        TextView view = (TextView) parent.findViewById(id);
        view.setText(value);
    }

    /**
     * BufferType.SPANNABLE keeps the stored text Spannable, so spans in the given value are
     * preserved and can be changed later through getText.
     */
    public static void setTextViewSpannable(View v, int id, CharSequence value) {
        if (null != v) {
            TextView view = v.findViewById(id);
            view.setText(value, TextView.BufferType.SPANNABLE);
        }
    }


    /**
     * Asks ActivityManager for running services with no practical limit and compares fully
     * qualified class names. On recent Android versions this call reports only the caller's own
     * services, which is all that is compared here.
     */
    public static boolean isServiceRunning(Context mContext) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CallTestService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Reads a static flag on CallTestService instead of querying the system, so the result is only
     * as current as that flag.
     */
    public static boolean isServiceRunning_new(Context mContext) {
        if(CallTestService.IS_ACTIVITY_RUNNING) return true;
        return false;
    }

    /**
     * Uses the same scan as isServiceRunning, matching SurveyService instead.
     */
    public static boolean isSurveyServiceRunning(Context mContext) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SurveyService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the same result as isServiceRunning, since both look for CallTestService.
     */
    public static boolean isCampaignServiceRunning(Context mContext) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // The campaign runs in CallTestService, so that is the service looked for.
            if (CallTestService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * getITelephony is not public on TelephonyManager, so setAccessible is needed before invoking
     * it. Any failure in the lookup or call reaches the caller as one of the declared reflection
     * exceptions.
     */
    public static ITelephony getTelephonyService(TelephonyManager telephonyManager) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method m = TelephonyManager.class.getDeclaredMethod("getITelephony");
        m.setAccessible(true);
        return (ITelephony) m.invoke(telephonyManager);
    }

    public static void showToastMessage(Context context, String message) {
        if (context != null) {
            // Posting to a Handler on the main looper lets this be called from any thread. Using
            // the application context keeps the toast from depending on a short-lived activity. A
            // null context drops the message silently.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show());
        }
    }

}
