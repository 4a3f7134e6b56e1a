/*
 * Shows a disclaimer with two tappable links. Accepting stores "DisclaimerAccepted" as true in the
 * default shared preferences and opens IpIdentificationActivity. Refusing closes the screen and
 * records nothing.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

public class DisclaimerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies when the layout's views are
        // created.
        setTheme(R.style.Theme_Rantcell);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disclaimer_activity);
        TextView textView = findViewById(R.id.first_link);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView = findViewById(R.id.second_link);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.disclaimer_accept).setOnClickListener((v -> {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("DisclaimerAccepted", true);
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();
            startActivity(new Intent(this,IpIdentificationActivity.class));
            // Finishing removes the disclaimer from the back stack, so Back does not return to it.
            this.finish();
        }));

        findViewById(R.id.disclaimer_refuse).setOnClickListener((v -> {
            this.finish();
        }));
    }
}
