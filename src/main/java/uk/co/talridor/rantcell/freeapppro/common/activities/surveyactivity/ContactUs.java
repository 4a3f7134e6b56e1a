package uk.co.talridor.rantcell.freeapppro.common.activities.surveyactivity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import uk.co.talridor.rantcell.freeapppro.common.R;

/**
 * Lets the user describe an issue and send it by mail together with the application database.
 */
public class ContactUs extends Activity {

    Button btn,btnback;
    /**
     * Reset to false on every creation; nothing in this class reads it afterwards.
     */
    static boolean isClicked;
    static int img_ref;
    /**
     * Request code passed to startActivityForResult for the mail intent; onActivityResult compares
     * against it to recognise the return from the mail client.
     */
    static int CODE_SEND=1;

    EditText edtProb;
    /**
     * Name of the error log file.
     */
    String ErrorLogFile;

    /**
     * Set in onStop and cleared in onResume, so when the mail result arrives it is true only if
     * this screen was actually hidden by the chooser or mail app.
     */
    boolean mailClientOpened = false;
    Context context;

    /**
     * Sets the layout and initializes the views.
     * @see #initialization()
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        initialization();
    }

    /**
     * Reads the selected item's data column, or closes the screen after the mail client returns.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try{
            super.onActivityResult(requestCode, resultCode, data);


            // Only an OK result carrying an Intent for a request other than CODE_SEND is treated
            // as an image pick; the return from the mail client always reaches the CODE_SEND branch.
            if (requestCode != CODE_SEND && resultCode == RESULT_OK && data != null) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                // Get the cursor
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                // Move to first row
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                // The looked-up path is read and then discarded; if the provider returns no row or
                // no such column, the catch below swallows the failure.
                String imgDecodableString = cursor.getString(columnIndex);
                cursor.close();

            }else if(requestCode == CODE_SEND) {
                // Without this check a result delivered before the mail app was ever shown would
                // close the screen immediately.
                if(mailClientOpened){
                    finish();
                    // finish() only marks the activity to close, so navigate() still runs
                    // afterwards and performs the default back handling as well.
                    navigate();
                }
            }
        }catch (Exception e){
        }
    }

    /**
     * Hides the keyboard when the screen is paused.
     * {@link #hideSoftKeyboard()}
     */
    @Override
    protected void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }

    /**
     * Hides the keyboard and resets the mail client flag.
     * @see #hideSoftKeyboard()
     */
    protected void onResume() {
        super.onResume();
        hideSoftKeyboard();
        // Cleared here so that only an onStop that happens after this resume counts as the mail
        // client having been opened.
        mailClientOpened = false;
    }

    /**
     * Marks that another app (the mail client) has been opened.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Launching the mail chooser stops this activity, which is the signal onActivityResult
        // relies on.
        mailClientOpened = true;
    }

    /**
     * Binds the views, sets the click listeners and the action bar.
     */
    private void initialization() {
        try {
            context = this;
            isClicked = false;
            edtProb = (EditText) findViewById(R.id.EdtProb);
            btn = (Button) findViewById(R.id.sendreport);
            btnback = (Button) findViewById(R.id.sendreportback);

            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    done();
                }
            });

            btnback.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    navigate();
                }
            });

            edtProb.setHint("describe issue");

            // Called during setup as well as in onPause/onResume; it does nothing while no view
            // has focus.
            hideSoftKeyboard();
            setActionBar();

        } catch (Exception e) {
        }
    }

    /**
     * Display toast message.
     *
     * @param Message
     */
    private void ShowToast(String Message) {
        Toast.makeText(context, Message, Toast.LENGTH_SHORT).show();
    }

    public void navigate() {
        try {
            // Calls the superclass implementation directly, because this class overrides
            // onBackPressed to call navigate and calling it here would recurse.
            super.onBackPressed();

        } catch (Exception e) {
        }
    }

    /**
     * Hide soft keyboard in press screen.
     */
    private void hideSoftKeyboard() {
        try {
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager inputmanager = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputmanager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }



    /**
     * Reads the issue text and exports the database with it.
     */
    private void done() {
        try {
            EditText contact = (EditText) findViewById(R.id.EdtProb);


            // An empty description sends nothing and shows no message; whitespace-only text still
            // counts as non-empty.
            if (!contact.getText().toString().isEmpty()) {

                String query = contact.getText().toString();
                // The database the report attaches (databases/krome), made here if the app has none yet.
                openOrCreateDatabase("krome", MODE_PRIVATE, null).close();

                // From Android Q (API 29) shared storage is written through MediaStore, so the
                // export takes a separate path there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    exportClientData_QR(query, "DB");
                } else {
                    exportClientData(query, "DB");
                }
            }

        } catch (Exception e) {
            ShowToast("Unable to send report");
        }


    }

    /**
     * Copies the application database and sends it by mail (Android Q and above).
     *
     * @param query  The message field content.
     * @param Title  The Subject field content.
     */
    private void exportClientData_QR(String query, String Title) {

        try {

            File currentDB = new File(Environment.getDataDirectory().getPath());
            // The doubled slashes collapse when File normalises the path, giving <data
            // dir>/data/<package>/databases/krome.
            String path = "//data//" + getApplicationContext().getPackageName() + "//databases//krome";
            File dbFile = new File(currentDB, path);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "_SyncIssue.db");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "*/*");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOCUMENTS + File.separator + "Krome");
            ContentResolver resolver = getContentResolver();
            // Inserting creates an empty Documents/Krome/_SyncIssue.db entry; the stream below is
            // opened and closed without writing, so the entry stays empty.
            Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);


            OutputStream outputStream = getContentResolver().openOutputStream(uri);
            outputStream.flush();
            outputStream.close();

            // The copy is made in the app's external cache, and the shared URI is built from it.
            File currentDB1 = new File(getExternalCacheDir(), "_SyncIssue.db");
            FileChannel src = new FileInputStream(dbFile).getChannel();
            FileChannel dst = new FileOutputStream(currentDB1).getChannel();
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();

            // The authority here is the bare package name, while the pre-Q path uses the package
            // name plus ".provider"; each must match a provider declared for the app or the call
            // throws.
            Uri u = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName(), currentDB1);
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("*/*");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@reports.example"});
            emailIntent.putExtra(Intent.EXTRA_STREAM, u);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, Title);
            emailIntent.putExtra(Intent.EXTRA_TEXT, query);
            // Lets the receiving mail app read the attachment URI without holding any storage
            // permission.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(emailIntent, CODE_SEND);


        } catch (Exception e) {
            ShowToast("Unable to send report");
        }
    }

    /**
     * Copies the application database to the app's cache and sends it by mail.
     *
     * @param query  The message field content.
     * @param Title  The Subject field content.
     *
     */
    private void exportClientData(String query, String Title) {
        try {

            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            FileChannel src;
            FileChannel dst;

            // If external storage is not writable, nothing happens and no message is shown.
            if (sd.canWrite()) {

                String path = "//data//" + getApplicationContext().getPackageName() + "//databases//krome";
                File dbFile = new File(data, path);


                // The copy stays in the app's own cache, which other apps cannot read; the mail app
                // reads it through the granted URI, as on Q and above.
                File dir = new File(getCacheDir(), "krome");
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // The file is written inside the folder, e.g. "<cache dir>/krome/_SyncIssue.db".
                String currentPath = dir.getPath() + File.separator + "_SyncIssue.db";

                File currentDB = new File(currentPath);
                src = new FileInputStream(dbFile).getChannel();
                dst = new FileOutputStream(currentDB).getChannel();
                // A single transferFrom call may copy fewer bytes than src.size(); the result is
                // not checked.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();


                Uri u = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", currentDB);
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("*/*");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@reports.example"});
                emailIntent.putExtra(Intent.EXTRA_STREAM, u);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, Title);
                emailIntent.putExtra(Intent.EXTRA_TEXT, query);
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(emailIntent, CODE_SEND);

            }
        } catch (Exception e) {
            ShowToast("Unable to send report");
        }
    }

    /**
     * Builds a content URI for the error log file on external storage.
     * @return
     */
    private Uri errorLog() {
        File direct2 = new File(Environment.getExternalStorageDirectory(),
                ErrorLogFile);
        // ErrorLogFile is used both as the directory name and as the file name; it is never
        // assigned in this class, so it stays null unless set elsewhere.
        File p = new File(direct2, ErrorLogFile);

        Uri u = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", p);
        return u;
    }

    /**
     * Styles the action bar and its title.
     */
    private void setActionBar() {
        try {
            ActionBar bar = getActionBar();
            ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.basic_blue1));
            bar.setBackgroundDrawable(colorDrawable);
            bar.setTitle("Send Error Report");
            bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            // Looks up the platform's own action-bar title view by resource name; if it cannot be
            // found, findViewById returns null and the catch skips the colour and bold styling.
            int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
            TextView yourTextView = (TextView) findViewById(titleId);
            yourTextView.setTextColor(getResources().getColor(R.color.basic_white1));
            yourTextView.setTypeface(null, Typeface.BOLD);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through navigate so it behaves the same as the on-screen back button.
        navigate();
    }


}
