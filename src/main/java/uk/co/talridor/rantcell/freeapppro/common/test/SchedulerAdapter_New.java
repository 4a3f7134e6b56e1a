/*
 * Binds schedule entries held as JSON objects into rows of day_wise_details_layout. Each bind
 * shows the CampaignName and formats scheduleDate with the platform's locale-aware date and time
 * formatter. The name is red while NeedToRun is true and green otherwise. It then builds a
 * CampaignConfig through ScheduleConfigures to decide which of eight test checkboxes to tick. The
 * row count and each row's data both come from the JSON list.
 */
package uk.co.talridor.rantcell.freeapppro.common.test;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.CallTestApplication;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.ScheduleConfigures;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;

public class SchedulerAdapter_New extends RecyclerView.Adapter<SchedulerAdapter_New.ConfigViewHolder> {

    /**
     * This context builds the fallback config and supplies the application context for date
     * formatting.
     */
    private Context context;
    List<CampaignConfig> types;
    /**
     * Despite its name, this holds the raw JSON schedule entries. Its size is the row count, and a
     * row's position indexes it directly.
     */
    List<JSONObject> campaignConfigs;


    public SchedulerAdapter_New(Context context, List<JSONObject>campaignConfigs, List<CampaignConfig> configs) {
       this.context=context;
       this.campaignConfigs=campaignConfigs;
        this.types=configs;

    }

    @NonNull
    @Override
    public ConfigViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.day_wise_details_layout, parent, false);

        return new ConfigViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ConfigViewHolder holder, int position) {
        JSONObject jsonObject = campaignConfigs.get(position);
        // This is a fallback config on the adapter's context. If reading the JSON fails below,
        // this unconfigured one decides the checkboxes.
        CampaignConfig campaignConfig = new CampaignConfig(context);

        try {
            holder.testName.setText(jsonObject.getString("CampaignName"));
            // scheduleDate is read through its string form and parsed as epoch milliseconds.
            // FORMAT_ABBREV_MONTH shortens the month name, and the output follows the device's
            // locale and time zone.
            holder.testTime.setText(DateUtils.formatDateTime(context.getApplicationContext(),Long.parseLong(jsonObject.getString("scheduleDate")),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));




            // Red marks an entry that still has to run and green one that does not. A failure
            // before this point leaves the previous colour on a reused row.
            if(jsonObject.getBoolean("NeedToRun")){
               holder. testName.setTextColor(Color.RED);
            }else {
                holder. testName.setTextColor(Color.GREEN);
            }

            // configureTest gets the application context from the app singleton, not the context
            // given to the adapter.
            Context now= CallTestApplication.getAppInstance().getApplicationContext();
            campaignConfig = new CampaignConfig(now);
            campaignConfig = new ScheduleConfigures().configureTest(campaignConfig, jsonObject, now);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Boxes are cleared first, then set true for the tests this entry schedules.
        holder.checkBoxPing.setChecked(false);
        holder.checkBoxSpeed.setChecked(false);
        holder.checkBoxHttp.setChecked(false);
        holder.checkBoxCall.setChecked(false);
        holder.checkBoxSms.setChecked(false);
        holder.checkBoxStream.setChecked(false);
        holder.checkBoxWeb.setChecked(false);
        holder.checkBoxIperf.setChecked(false);
        // Each type is tested on its own, so an entry holding ping and call ticks exactly those
        // two boxes. Types outside these eight leave no mark.
        if (campaignConfig.hasTest(CampaignConfig.TestType.PING_TEST)) {
            holder.checkBoxPing.setChecked(true);
        }
        if (campaignConfig.hasTest(CampaignConfig.TestType.SPEED_TEST)) {
            holder.checkBoxSpeed.setChecked(true);

        }

        if (campaignConfig.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST)) {
            holder.checkBoxHttp.setChecked(true);


        }
        if (campaignConfig.hasTest(CampaignConfig.TestType.CALL_TEST)) {
            holder.checkBoxCall.setChecked(true);

        }
        if (campaignConfig.hasTest(CampaignConfig.TestType.SMS_TEST)) {
            holder.checkBoxSms.setChecked(true);

        }

        if (campaignConfig.hasTest(CampaignConfig.TestType.STREAM_TEST)) {
            holder.checkBoxStream.setChecked(true);

        }
        if (campaignConfig.hasTest(CampaignConfig.TestType.WEB_TEST)) {
            holder.checkBoxWeb.setChecked(true);

        }
        if (campaignConfig.hasTest(CampaignConfig.TestType.IPERF_TEST)) {
            holder.checkBoxIperf.setChecked(true);

        }


    }

    @Override
    public int getItemCount() {
        // The count comes from the JSON list, so each row's data is always taken from that list.
        return campaignConfigs.size();
    }

    /**
     * This is an inner class, not a static one. It looks up the row's name, time and eight
     * checkboxes once for each inflated row, including web and iperf boxes that SchedulerAdapter's
     * holder lacks.
     */
    public class ConfigViewHolder extends RecyclerView.ViewHolder{
        TextView testName, testTime;
        CheckBox checkBoxPing, checkBoxSpeed, checkBoxCall, checkBoxHttp, checkBoxSms,
                checkBoxStream,checkBoxWeb,checkBoxIperf;

        public ConfigViewHolder(@NonNull View itemView) {
            super(itemView);
            testName =   itemView.findViewById(R.id.test_name);
            testTime =   itemView.findViewById(R.id.test_time);
            checkBoxPing=itemView.findViewById(R.id.check_ping);
            checkBoxSpeed=itemView.findViewById(R.id.check_speed);
            checkBoxCall=itemView.findViewById(R.id.check_call);
            checkBoxHttp=itemView.findViewById(R.id.check_http);
            checkBoxSms=itemView.findViewById(R.id.check_sms);
            checkBoxStream=itemView.findViewById(R.id.check_stream);
            checkBoxWeb=itemView.findViewById(R.id.check_web);
            checkBoxIperf=itemView.findViewById(R.id.check_iperf);

        }
    }
}
