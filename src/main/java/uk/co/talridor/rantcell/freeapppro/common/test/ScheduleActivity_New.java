/*
 * Lists the tests scheduled for the entry picked in a spinner. The spinner is filled from the
 * scheduleconfiglist string array. Each selection asks ScheduleConfigures for the matching
 * schedule as a JSON array and turns every entry into a CampaignConfig. Both the raw entries and
 * the configs then go to a new SchedulerAdapter_New on the RecyclerView. When no schedule comes
 * back, the adapter is removed so the list is empty. Back, the toolbar home button and a restart
 * of this screen all lead to the campaign list.
 */
package uk.co.talridor.rantcell.freeapppro.common.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.scheduletestalarms.ScheduleConfigures;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;

public class ScheduleActivity_New extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    Spinner spinner;
    RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private String[] scheduledays;
    private static final String TAG = "ScheduleActivity_New";
    /**
     * Holds the schedule entries from the latest spinner selection; each selection replaces it.
     */
    JSONArray jsonArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_Rantcell);
        setContentView(R.layout.activity_schedule_new);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = findViewById(R.id.text_title);
        title.setText("Test schedule table");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);  // show back button

        }
        spinner = findViewById(R.id.schedulelistSpinner);
        recyclerView = findViewById(R.id.scheduleListrecycler);

        scheduledays = getResources().getStringArray(R.array.scheduleconfiglist);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, scheduledays);
        // The open dropdown uses the spinner dropdown row, while the closed spinner shows the
        // one-line row given to the constructor.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // A Spinner reports its initial selection once it is laid out, so the first entry's
        // schedule loads without a tap.
        spinner.setOnItemSelectedListener(this);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(this, CampaignListActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(this, CampaignListActivity.class));
        }
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The selected item's text, not its position, is passed to the lookup as the day key.
        String days = spinner.getSelectedItem().toString();
        jsonArray = ScheduleConfigures.getScheduleAlarmList(this, days);
        if (jsonArray != null) {
            List<CampaignConfig> campaignConfigs = new ArrayList<CampaignConfig>();
            List<JSONObject> schedulestr = new ArrayList<JSONObject>();

            for (int j = 0; j < jsonArray.length(); j++) {
                try {
                    // Each entry starts from a fresh config on the application context, which
                    // configureTest then fills from that entry's JSON.
                    CampaignConfig campaignConfig = new CampaignConfig(getApplicationContext());
                    campaignConfig = new ScheduleConfigures().configureTest(campaignConfig, jsonArray.getJSONObject(j), (getApplicationContext()));
                    campaignConfigs.add(campaignConfig);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A second pass over the same array collects the JSON objects themselves. The adapter
            // reads the name, time and NeedToRun flag from these.
            for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                try {
                    schedulestr.add(jsonArray.getJSONObject(i1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A new adapter is built on every selection rather than updating the old one.
            SchedulerAdapter_New schedulerAdapter = new SchedulerAdapter_New(ScheduleActivity_New.this, schedulestr, campaignConfigs);
            recyclerView.setAdapter(schedulerAdapter);
        }else{
            // Removing the adapter clears the rows left from the previous selection.
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the user comes back to this screen after it was stopped, they are sent to the
        // campaign list. finish() then takes this activity off the back stack.
        startActivity(new Intent(ScheduleActivity_New.this, CampaignListActivity.class));

        finish();
    }
}
