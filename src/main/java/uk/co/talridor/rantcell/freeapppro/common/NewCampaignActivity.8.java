package uk.co.talridor.rantcell.freeapppro.common;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import com.google.android.gms.maps.OnMapReadyCallback;
import uk.co.talridor.rantcell.freeapppro.common.service.indoorsync.SessionManagement;

public class NewCampaignActivity extends AppCompatActivity implements OnMapReadyCallback {
    private SessionManagement sessionManagement;

    /*
     * Text watcher that checks the entered number and the indoor sync settings,
     * then enables or disables the OK button of the dialog.
     */
    private class CallTextNumberWatcher implements TextWatcher {
        private final AlertDialog mDialog;
        private final EditText mEditText;

        public CallTextNumberWatcher(AlertDialog mDialog, EditText mEditText) {
            this.mDialog = mDialog;
            this.mEditText = mEditText;
        }

        /**
         * callbacks after the text properties are changed
         *
         * @param s Text property that has been modified
         */
        @Override
        public void afterTextChanged(Editable s) {
            // s is the watched field's text, which may be a different field from mEditText.
            String userTextFieldB = s.toString();
            // Re-fetched on each change, so edits to the c1s to c4s values made while the dialog
            // is open are picked up.
            sessionManagement = SessionManagement.getSessionManagement(getApplicationContext());
            // True when at least one client B party number is configured.
            boolean cnum = !sessionManagement.getc1s().isEmpty();
            if (!sessionManagement.getc2s().isEmpty()) {
                cnum = true;
            }
            if (!sessionManagement.getc3s().isEmpty()) {
                cnum = true;
            }
            if (!sessionManagement.getc4s().isEmpty()) {
                cnum = true;
            }
            // Logic for the disabling button.
            if (!userTextFieldB.equals("")) {
                String passText = mEditText.getText().toString();
                if (!passText.equals("")) {
                    // Only an empty entry skips parsing; any other non-digit text makes parseInt
                    // throw, since nothing here catches it.
                    int number = Integer.parseInt(passText);
                    // Accepts 1 to 5400 inclusive; 0 or 5401 disables OK.
                    if (number > 0 && number < 5401){
                        changeOkButtonEnabled(mDialog);
                    } else {
                        changeOkButtonDisabled(mDialog);
                    }
                } else {
                    // An empty second field still enables OK as long as the watched text is
                    // non-empty.
                    changeOkButtonEnabled(mDialog);
                }
               
                
            } else {
                changeOkButtonDisabled(mDialog);
                
            }
           
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NewCampaignActivity.this);
            boolean mPref = sharedPref.getBoolean("IndoorPref", false);
            boolean mSync = sharedPref.getBoolean("IndoorSync", false);
            int mode = sessionManagement.getserverorclient();


            // Runs after the range check and can override an enable from above, so with indoor
            // pref and sync on, mode 1 and no c1s to c4s values, OK always ends disabled.
            if (mPref && mSync && mode == 1 && (cnum == false)) {
                changeOkButtonDisabled(mDialog);
                // The toast repeats on every text change while that condition holds.
                Toast.makeText(NewCampaignActivity.this, "Configure B party numbers for client devices", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Unused Override method
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Unused Override method
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }
}
