package uk.co.talridor.rantcell.freeapppro.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import uk.co.talridor.rantcell.freeapppro.common.utils.AppDetails;

/**
 * Login for an account that already exists (signupWebviewActivity sends users here when the
 * trial is already active). Checks the e-mail and password with the backend through
 * JSONParser.check_login, as signupWebviewActivity.loginuser does; on success the account is
 * stored and the app starts again from MainActivity.
 */
public class NewLoginActivity extends AppCompatActivity {
    private EditText mEmail;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Rantcell);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.title_login);

        mEmail = findViewById(R.id.login_email);
        mPassword = findViewById(R.id.login_password);
        mEmail.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("Email", null));
        findViewById(R.id.login_button).setOnClickListener(v ->
                new LoginTask(mEmail.getText().toString().trim(), mPassword.getText().toString()).execute());
    }

    @SuppressLint("StaticFieldLeak")
    private class LoginTask extends AsyncTask<Void, Void, String> {
        private final String email;
        private final String password;
        private ProgressDialog pdia;

        LoginTask(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            pdia = new ProgressDialog(NewLoginActivity.this);
            pdia.setCancelable(false);
            pdia.setMessage(getString(R.string.login_loading));
            pdia.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // check_login records its answer in login_success / login_failed and leaves them
            // untouched when the server cannot be reached, so an earlier answer is cleared first.
            ApplicationSettings.putPref("login_success", false);
            ApplicationSettings.putPref("login_failed", false);
            AppDetails app = new AppDetails(getApplicationContext());
            String androidId = app.getAndroidID();
            String mac = app.getMacAddr();
            if ((androidId == null || androidId.isEmpty()) && (mac == null || mac.isEmpty()))
                return null;
            String gcmId = PreferenceManager.getDefaultSharedPreferences(NewLoginActivity.this).getString("AppGcmId", null);
            return new JSONParser(getApplicationContext())
                    .check_login(email, password, androidId, app.getDeviceName(), gcmId, mac, app.getAndroidVersionInt());
        }

        @Override
        protected void onPostExecute(String result) {
            if (pdia != null && pdia.isShowing())
                pdia.dismiss();
            if (ApplicationSettings.getPref("login_success", false)) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(NewLoginActivity.this).edit();
                editor.putString("Email", email);
                editor.putString("Passkey", password);
                editor.putBoolean("AppAuthenticated", true);
                editor.apply();
                new AlertDialog.Builder(NewLoginActivity.this)
                        .setTitle(R.string.login_success_title)
                        .setMessage(getString(R.string.login_success_message, email))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            startActivity(new Intent(getApplicationContext(), MainActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            finish();
                        })
                        .show();
            } else {
                new AlertDialog.Builder(NewLoginActivity.this)
                        .setTitle(R.string.login_failed_title)
                        .setMessage(ApplicationSettings.getPref("login_failed", false)
                                ? R.string.login_failed_invalid : R.string.login_failed_error)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }
}
