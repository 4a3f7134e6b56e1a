package uk.co.talridor.rantcell.freeapppro.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import uk.co.talridor.rantcell.freeapppro.common.utils.AppConstants;

/**
 * First-run screen (MainActivity and DisclaimerActivity open it while the app is not
 * authenticated): the user names the backend, then goes on to sign-up and login.
 * <ul>
 * <li>url_address: base URL with scheme and no trailing slash; callers append "/service/..." and
 * "/mobileregister.html".</li>
 * <li>ip_address, secondary_ip: bare host[:port]; delivery reports go to
 * "https://" + host + "/service/deliveryreports" on both. With no secondary server given, both
 * name the same host.</li>
 * </ul>
 */
public class IpIdentificationActivity extends AppCompatActivity {
    private EditText mServer;
    private EditText mSecondary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Rantcell);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ip_identification);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.title_server);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mServer = findViewById(R.id.server_address);
        mSecondary = findViewById(R.id.secondary_server);
        mServer.setText(prefs.getString(AppConstants.SERVER_URL, null));
        mSecondary.setText(prefs.getString(AppConstants.SECONDARY_SERVER_IP_ADDRESS, null));
        findViewById(R.id.ip_continue).setOnClickListener(v -> identifyServer());
    }

    private void identifyServer() {
        String url = mServer.getText().toString().trim().replaceAll("/+$", "");
        Uri server = Uri.parse(url);
        if (!("http".equalsIgnoreCase(server.getScheme()) || "https".equalsIgnoreCase(server.getScheme()))
                || server.getHost() == null || server.getHost().isEmpty()) {
            mServer.setError(getString(R.string.ip_id_invalid));
            return;
        }
        String secondary = mSecondary.getText().toString().trim();
        String secondaryHost = secondary.isEmpty() ? hostOf(server)
                : hostOf(Uri.parse(secondary.contains("://") ? secondary : "https://" + secondary));

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(AppConstants.SERVER_URL, url);
        editor.putString(AppConstants.SERVER_IP_ADDRESS, hostOf(server));
        editor.putString(AppConstants.SECONDARY_SERVER_IP_ADDRESS, secondaryHost);
        editor.apply();
        startActivity(new Intent(this, signupWebviewActivity.class));
        // Finishing removes this screen from the back stack, as the disclaimer does.
        finish();
    }

    private static String hostOf(Uri uri) {
        return uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
    }
}
