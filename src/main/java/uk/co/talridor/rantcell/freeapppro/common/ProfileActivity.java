package uk.co.talridor.rantcell.freeapppro.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import uk.co.talridor.rantcell.freeapppro.common.utils.AppDetails;

public class ProfileActivity extends AppCompatActivity {
    public String android_id;
    private TextView mTextView;
    private TextView nTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        android_id = new AppDetails(getApplicationContext()).getProfileId();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        this.setTheme(R.style.Theme_Rantcell);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mTextView = findViewById(R.id.user_email);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String Email = prefs.getString("Email", null);
        mTextView.setText(Email);// app Email


        nTextView = findViewById(R.id.imei_id);
        nTextView.setText(android_id);

        TextView t = findViewById(R.id.link_to_register);
        TextView t2 = findViewById(R.id.textView3);
        t2.setText("UUID");
        t.setMovementMethod(LinkMovementMethod.getInstance());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int Id = item.getItemId();
        if (Id == android.R.id.home) {
                startActivity(new Intent(ProfileActivity.this, Launcher_Activity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(ProfileActivity.this, Launcher_Activity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        super.onBackPressed();
    }

}
