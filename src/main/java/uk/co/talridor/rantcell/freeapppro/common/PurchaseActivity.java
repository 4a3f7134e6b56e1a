package uk.co.talridor.rantcell.freeapppro.common;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * STAND-IN for the in-app purchase screen. NewCampaignActivity opens it when 51 or more
 * iterations are asked for without export credit. Billing is not rebuilt: this screen always
 * answers unpaid, so the iteration limit stays in force. It has no setting, key or preference
 * that marks the app paid.
 */
public class PurchaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Rantcell);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.title_purchase);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
