package uk.co.talridor.rantcell.freeapppro.common;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.talridor.rantcell.freeapppro.common.activities.bandactivity.BandAndFrequencyActivity;
import uk.co.talridor.rantcell.freeapppro.common.activities.surveyactivity.ContactUs;
import uk.co.talridor.rantcell.freeapppro.common.activities.surveyactivity.SurveyModeActivity;
import uk.co.talridor.rantcell.freeapppro.common.indoormap.MapConfig;
import uk.co.talridor.rantcell.freeapppro.common.neighborcell.NeighborCellInfo;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.IndoorSyncActivity;
import uk.co.talridor.rantcell.freeapppro.common.service.survey.SurveyService;
import uk.co.talridor.rantcell.freeapppro.common.test.ScheduleActivity;
import uk.co.talridor.rantcell.freeapppro.common.test.ScheduleActivity_New;

/**
 * The stored campaigns, newest first (the home screen's results tab, and the screen most others
 * return to). A row opens ResultsActivity for its database; the options menu opens the tool and
 * settings screens.
 */
public class CampaignListActivity extends AppCompatActivity {
    private final List<CampaignItems> mCampaigns = new ArrayList<>();
    private CampaignListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Rantcell);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.campaign_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.title_results);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView list = findViewById(R.id.campaign_list);
        list.setEmptyView(findViewById(R.id.campaign_list_empty));
        mAdapter = new CampaignListAdapter(this, mCampaigns);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, ResultsActivity.class)
                        .putExtra(ResultsActivity.EXTRA_DBNAME, mAdapter.getItem(position).dbName)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every return, so a campaign that ended or uploaded meanwhile shows its
        // new status.
        new ReadDbTask().execute(databaseList());
    }

    private class ReadDbTask extends AsyncTask<String, Void, List<CampaignItems>> {
        @Override
        protected List<CampaignItems> doInBackground(String... names) {
            List<CampaignItems> items = new ArrayList<>();
            for (String name : names) {
                // Campaign databases end in ".db"; the Firebase measurement store shares the suffix.
                if (!name.endsWith(".db") || name.equals("google_app_measurement_local.db"))
                    continue;
                Database db = null;
                Cursor cursor = null;
                try {
                    db = Database.openDatabase(CampaignListActivity.this, name);
                    cursor = db.getConfigCursor();
                    // A database without a config row or with an unknown status is not a campaign
                    // and is left out. The start date is epoch milliseconds.
                    if (cursor.moveToFirst())
                        items.add(new CampaignItems(CampaignListActivity.this, name,
                                Long.parseLong(String.valueOf(Database.getCampaignDate(cursor))),
                                Database.TestStatus.valueOf(Database.getCampaignStatus(cursor)),
                                Database.getCampaignConfig(cursor)));
                } catch (Exception e) {
                    Log.d("CampaignListActivity: skipped " + name + ": " + e);
                } finally {
                    if (cursor != null)
                        cursor.close();
                    if (db != null)
                        db.closeDatabase();
                }
            }
            Collections.sort(items);
            return items;
        }

        @Override
        protected void onPostExecute(List<CampaignItems> items) {
            mCampaigns.clear();
            mAdapter.addListItemToAdapter(items);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.campaign_list, menu);
        return true;
    }

    /**
     * The indoor screens show only while the settings allow them: IndoorPref can stay on only
     * when the account has indoor maps, and IndoorSync only with IndoorPref.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean indoor = prefs.getBoolean("IndoorPref", false);
        menu.findItem(R.id.menu_indoor_map).setVisible(indoor);
        menu.findItem(R.id.menu_indoor_sync).setVisible(indoor && prefs.getBoolean("IndoorSync", false));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Class<?> screen = null;
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.menu_settings) {
            screen = SettingsActivity.class;
        } else if (id == R.id.menu_about) {
            screen = AboutOverlayActivity.class;
        } else if (id == R.id.menu_contact_us) {
            screen = ContactUs.class;
        } else if (id == R.id.menu_neighbour_cells) {
            screen = NeighborCellInfo.class;
        } else if (id == R.id.menu_band_frequency) {
            screen = BandAndFrequencyActivity.class;
        } else if (id == R.id.menu_schedule) {
            screen = ScheduleActivity.class;
        } else if (id == R.id.menu_schedule_list) {
            screen = ScheduleActivity_New.class;
        } else if (id == R.id.menu_indoor_map) {
            screen = MapConfig.class;
        } else if (id == R.id.menu_indoor_sync) {
            screen = IndoorSyncActivity.class;
        } else if (id == R.id.menu_survey) {
            askSurveyName();
            return true;
        }
        if (screen == null)
            return super.onOptionsItemSelected(item);
        startActivity(new Intent(this, screen));
        return true;
    }

    /**
     * A survey is started the way the remote and Bluetooth starts do it: SurveyService records
     * under the test name and SurveyModeActivity shows it. Refused while a test is running.
     */
    private void askSurveyName() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("testRunningStatusnew", false)) {
            Toast.makeText(this, R.string.busy, Toast.LENGTH_SHORT).show();
            return;
        }
        final EditText name = new EditText(this);
        name.setId(R.id.survey_name_edit);
        new AlertDialog.Builder(this)
                .setTitle(R.string.survey_name_title)
                .setView(name)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String testName = name.getText().toString().trim();
                    if (testName.isEmpty())
                        testName = "Untitled";
                    Intent service = new Intent(this, SurveyService.class).putExtra("testname", testName);
                    ContextCompat.startForegroundService(this, service);
                    startActivity(new Intent(this, SurveyModeActivity.class).putExtra("testname", testName));
                })
                .show();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, Launcher_Activity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        super.onBackPressed();
    }
}
