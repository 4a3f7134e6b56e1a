/*
 * Shows a week of scheduled tests as seven tabs above a swipeable pager. onCreate sets up the
 * toolbar and adds the Mon–Sun tabs, then hands their count to a Pager so there is one page per
 * tab. Tabs and pages stay in step both ways. A tapped tab moves the pager through onTabSelected,
 * and a swipe moves the tab through the page change listener. Back and the toolbar home button
 * both open the campaign list.
 */
package uk.co.talridor.rantcell.freeapppro.common.test;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import uk.co.talridor.rantcell.freeapppro.common.CampaignListActivity;
import uk.co.talridor.rantcell.freeapppro.common.R;

public class ScheduleActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private static final String TAG = "ScheduleActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_Rantcell);
        setContentView(R.layout.activity_test);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = findViewById(R.id.text_title);
        title.setText("Test schedule table");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);  // show back button

        }

        tabLayout=findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("Mon"));
        tabLayout.addTab(tabLayout.newTab().setText("Tue"));
        tabLayout.addTab(tabLayout.newTab().setText("Wed"));
        tabLayout.addTab(tabLayout.newTab().setText("Thu"));
        tabLayout.addTab(tabLayout.newTab().setText("Fri"));
        tabLayout.addTab(tabLayout.newTab().setText("Sat"));
        tabLayout.addTab(tabLayout.newTab().setText("Sun"));
        viewPager=findViewById(R.id.pager);
        // This runs after all seven tabs are added, so getTabCount() is 7 and the pager gets
        // exactly one page per tab. A tab added after this line would have no page.
        Pager pager=new Pager(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pager);
        // Tab taps move the pager, and swiping the pager updates the selected tab through the
        // page change listener.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // The activity itself is the listener. Only onTabSelected acts, so tapping the tab that is
        // already selected leaves the pager where it is.
        tabLayout.setOnTabSelectedListener(this);



    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tab position is used directly as the page index; this relies on tabs and pages
        // having the same order.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.d(TAG, "onPostCreate: ");
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, and the campaign list is then started as a new
        // screen.
        super.onBackPressed();
        startActivity(new Intent(this, CampaignListActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the home item opens the campaign list, but true is returned for every item, so each
        // one counts as handled.
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(this, CampaignListActivity.class));
        }
        return true;
    }
}
