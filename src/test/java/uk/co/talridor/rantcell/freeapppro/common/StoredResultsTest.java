package uk.co.talridor.rantcell.freeapppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.standin.StandInMap;

import org.achartengine.GraphicalView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;

/** A stored campaign opened from the campaign list in ResultsActivity, its three tabs and map layers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StoredResultsTest {

    @Before
    public void boot() throws Exception {
        Device.boot();
        ShortCampaign.phone();
    }

    @Test
    public void theListOpensACampaignWithItsResultsDetailsAndMapLayers() throws Exception {
        // An SSV campaign, with the towers that NewCampaignActivity's "Get List" stores within 1 km.
        Device.prefs().edit().putString("CellDetails",
                "[{\"Lat\":51.5012,\"Long\":-0.1240,\"CID\":65793,\"AzimuthAngle\":\"120\"}]").commit();
        CampaignConfig config = ShortCampaign.config("Drive1");
        config.isSsvModeSelected = true;
        ShortCampaign.start(config);
        String db = ShortCampaign.awaitEnd();
        // a database that holds no campaign is not listed
        Device.app().openOrCreateDatabase("notes.db", Context.MODE_PRIVATE, null).close();

        Activity list = Device.launch(new Intent(Device.app(), CampaignListActivity.class));
        ListView campaigns = list.findViewById(R.id.campaign_list);
        NewCampaignActivityTest.await(() -> campaigns.getAdapter().getCount() > 0); // read in an AsyncTask
        assertEquals(1, campaigns.getAdapter().getCount());
        View row = campaigns.getAdapter().getView(0, null, campaigns);
        assertEquals("Drive1", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        campaigns.performItemClick(row, 0, 0);
        Activity results = Device.follow();
        assertTrue(String.valueOf(results), results instanceof ResultsActivity);
        assertEquals(db, results.getIntent().getStringExtra(ResultsActivity.EXTRA_DBNAME));

        // the results tab: each test's view with its chart
        ExpandableListView resultsList = results.findViewById(android.R.id.list);
        assertEquals(2, resultsList.getExpandableListAdapter().getGroupCount());
        resultsList.expandGroup(0);
        resultsList.expandGroup(1);
        Device.idle(Duration.ofSeconds(1));
        String shown = Device.screen(results, "stored-results");
        assertTrue(shown, shown.contains("Ping") && shown.contains("127.0.0.1") && shown.contains("HTTP speed test")
                && shown.contains(config.httpServer));
        assertTrue(charts(resultsList) >= 1);

        TabHost tabs = results.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(1);
        ExpandableListView details = results.findViewById(R.id.result);
        details.expandGroup(0);
        details.expandGroup(1);
        Device.idle(Duration.ofSeconds(1));
        shown = Device.screen(results, "stored-details");
        assertTrue(shown, shown.contains("Download") && shown.contains("OK"));

        // The map tab, with Play services' part done by the stand-in map: the towers, then a sample per second.
        tabs.setCurrentTab(2);
        StandInMap map = StandInMap.create();
        ((ResultsActivity) results).onMapReady(map.map);
        Device.idle(Duration.ofSeconds(3));
        Spinner layers = results.findViewById(R.id.testType);
        assertEquals("CID", layers.getSelectedItem());
        layers.setSelection(2);
        for (int i = 0; i < 50 && map.shapes.size() < 3; i++) {
            Device.idle(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        Device.screen(results, "stored-map");
        assertEquals("RSRP", layers.getSelectedItem());
        assertTrue(map.shapes.toString(), map.shapes.size() >= 3);
    }

    private static int charts(View view) {
        int n = view instanceof GraphicalView ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += charts(((ViewGroup) view).getChildAt(i));
            }
        }
        return n;
    }
}
