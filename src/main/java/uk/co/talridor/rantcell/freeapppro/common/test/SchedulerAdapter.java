/*
 * Binds schedule entries, each held as a JSON string, into rows of day_wise_details_layout. Each
 * bind parses the string and shows the campaign name, coloured by its NeedToRun flag. It also
 * shows scheduleDate as a local date and time. It then rebuilds a CampaignConfig through
 * ScheduleConfigures to tick the boxes of the six tests it holds. Rows reflect whatever the list
 * contains at bind time, and the item count is the list's current size.
 */
package uk.co.talridor.rantcell.freeapppro.common.test;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.CallTestApplication;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.ScheduleConfigures;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;

public class SchedulerAdapter extends RecyclerView.Adapter<SchedulerAdapter.ScheduleView> {
    private static final String TAG = "SchedulerAdapter";
    /**
     * Tab fills this same list after handing it over, so the reference passed in must stay the
     * one it mutates.
     */
    List<String> list = new ArrayList<>();

    public SchedulerAdapter(List<String> list) {
        // Keeps the caller's list itself in place of the empty one the field starts with.
        this.list = list;
    }

    @NonNull
    @Override
    public ScheduleView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row is inflated without being attached to the parent, which the RecyclerView then
        // does itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.day_wise_details_layout, parent, false);

        return new ScheduleView(view);
    }

    @Override
    public void onBindViewHolder(ScheduleView holder, int position) {
        try {


            // An entry must be a JSON object with scheduleDate in epoch milliseconds, CampaignName
            // and NeedToRun. If the string does not parse or a key is missing, the JSONException
            // is logged and the rest of this row's steps are skipped.
            JSONObject object = new JSONObject(list.get(position));
            long dateTime =  object.getLong("scheduleDate");
            String name=object.getString("CampaignName");
                holder.testName.setText(name);


            // red while the test still has to run, green otherwise
            if(object.getBoolean("NeedToRun")){
                holder.testName.setTextColor(Color.RED);
            }else {
                holder.testName.setTextColor(Color.GREEN);

            }


            // The pattern gives day-month-year and a 12-hour clock with an AM/PM marker, formatted
            // in the device's default time zone and locale.
            SimpleDateFormat formattedDate=new SimpleDateFormat("dd-MM-yyyy hh:mm a");
            Date date=new Date();
            date.setTime(dateTime);
            String dateText=formattedDate.format(date);
            holder.testTime.setText(dateText);

            // The app singleton supplies this context for building the config and for the
            // configureTest call.
            Context now= CallTestApplication.getAppInstance().getApplicationContext();
            // If the config cannot be built, the checkboxes stay cleared for this row.
            holder.checkBoxPing.setChecked(false);
            holder.checkBoxSpeed.setChecked(false);
            holder.checkBoxCall.setChecked(false);
            holder.checkBoxHttp.setChecked(false);
            holder.checkBoxSms.setChecked(false);
            holder.checkBoxStream.setChecked(false);
            if(now!=null){
                CampaignConfig campaignConfig = new CampaignConfig(now);
                campaignConfig = new ScheduleConfigures().configureTest(campaignConfig, object, now);
                if(campaignConfig!=null){
                    // Each of the six test types is checked separately, so an entry that schedules
                    // several tests ticks several boxes.
                    boolean ping_test=campaignConfig.hasTest(CampaignConfig.TestType.PING_TEST);
                    holder.checkBoxPing.setChecked(ping_test);
                    boolean speed_test=campaignConfig.hasTest(CampaignConfig.TestType.SPEED_TEST);
                    holder.checkBoxSpeed.setChecked(speed_test);
                    boolean call_test=campaignConfig.hasTest(CampaignConfig.TestType.CALL_TEST);
                    holder.checkBoxCall.setChecked(call_test);
                    boolean hhtp_test=campaignConfig.hasTest(CampaignConfig.TestType.HTTPSPEED_TEST);
                    holder.checkBoxHttp.setChecked(hhtp_test);
                    boolean sms_test=campaignConfig.hasTest(CampaignConfig.TestType.SMS_TEST);
                    holder.checkBoxSms.setChecked(sms_test);
                    boolean strem_test=campaignConfig.hasTest(CampaignConfig.TestType.STREAM_TEST);
                    holder.checkBoxStream.setChecked(strem_test);
                }



            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This log sits outside the try block, so the raw entry is printed even when parsing
        // failed.
        Log.d(TAG, "onBindViewHolder: " +list.get(position));
    }

    @Override
    public int getItemCount() {
        // The size is read live, so it matches the shared list after each change and refresh.
        return list.size();
    }

    /**
     * Caches the row's name, time and six test checkboxes, which are looked up once for each
     * inflated row.
     */
    static class ScheduleView extends RecyclerView.ViewHolder {

        TextView testTime;
        TextView testName;
        CheckBox checkBoxPing;
        CheckBox checkBoxSpeed;
        CheckBox checkBoxCall;
        CheckBox checkBoxHttp;
        CheckBox checkBoxSms;
        CheckBox checkBoxStream;

        public ScheduleView(@NonNull View itemView) {
            super(itemView);
            testName =   itemView.findViewById(R.id.test_name);
            testTime =   itemView.findViewById(R.id.test_time);
            checkBoxPing=itemView.findViewById(R.id.check_ping);
            checkBoxSpeed=itemView.findViewById(R.id.check_speed);
            checkBoxCall=itemView.findViewById(R.id.check_call);
            checkBoxHttp=itemView.findViewById(R.id.check_http);
            checkBoxSms=itemView.findViewById(R.id.check_sms);
            checkBoxStream=itemView.findViewById(R.id.check_stream);


        }
    }


}
