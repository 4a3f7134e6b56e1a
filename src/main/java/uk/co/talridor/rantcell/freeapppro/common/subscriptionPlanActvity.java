/*
 * Shows an upgrade page in a WebView built from a raw HTML template with the stored e-mail and
 * plan filled in, and lets the page report the outcome through a JavaScript bridge named
 * "Rantcell". When the page reports "Activated", autoLogin requests a Firebase token if none is
 * cached, then logs in in the background with the stored credentials, device name and device IDs;
 * the result drives a success or failure dialog and updates preferences. A "Not Activated" report
 * shows a failure dialog that returns to MainActivity. Default shared preferences are the shared
 * state: "Email", "Passkey", "SubscriptionPlan" and "AppGcmId" are read, and login results are
 * written back.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.utils.AppDetails;

public class subscriptionPlanActvity
    extends AppCompatActivity
{
  public String android_id;
  private String android_MAC;
  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
  String regid;
  String PROJECT_NUMBER = "YOUR_PROJECT_NUMBER";
  private WebView mWebView = null;
  private int androidVersion;
  /**
   * Holds the "AppGcmId" preference as last read by autoLogin. It is null until then, which makes
   * the first autoLogin call ask for a token.
   */
  private String isGcmIdAdded;
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    getWindow().requestFeature(2);
    setContentView(R.layout.webview);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    final Activity activity = this;

    AppDetails app = new AppDetails(getApplicationContext());
    android_id = app.getAndroidID();
    android_MAC = app.getMacAddr();
    // Device identifiers are captured once here and passed with every login request that autoLogin
    // starts.
    androidVersion = app.getAndroidVersionInt();
    setSupportActionBar(toolbar);


    mWebView = findViewById(R.id.webView);
    mWebView.getSettings().setJavaScriptEnabled(true);
    // Exposes WebAppInterface to page scripts under the name "Rantcell"; only its
    // @JavascriptInterface method checkStatus is callable from the page.
    mWebView.addJavascriptInterface(new WebAppInterface(this), "Rantcell");
    mWebView.getSettings().setBuiltInZoomControls(true);
    mWebView.getSettings().setEnableSmoothTransition(true);
    mWebView.getSettings().setUseWideViewPort(true);
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    String userEmail = pref.getString("Email",null);
    SharedPreferences prefPlan = PreferenceManager.getDefaultSharedPreferences(this);
    // Defaults to "0" when no plan is stored, while userEmail has no default and can be null.
    String userPlan = prefPlan.getString("SubscriptionPlan","0");


    byte[] buffer = null;

    try {
      InputStream dataInput;
      dataInput = getApplicationContext().getResources().openRawResource(R.raw.subscriptionplan);
      // The buffer is sized by available() and filled with a single read. On IOException the
      // buffer stays null.
      buffer = new byte[dataInput.available()];
      dataInput.read(buffer);
      dataInput.close();
    }catch (IOException e1) {
      e1.printStackTrace();
    }

    // Fill the user's e-mail and plan into the page template
    String testString = new String(buffer);
    // String.replace swaps every occurrence of the literal tokens "eMail" and "userplan" in the
    // template.
    testString = testString.replace("eMail",userEmail);
    testString = testString.replace("userplan",userPlan);

    mWebView.setWebChromeClient(new WebChromeClient() {
      public void onProgressChanged(WebView view, int progress) {
        // Show Loading... while the page loads
        activity.setTitle("Loading...");
        // WebView progress runs from 0 to 100 and the window progress bar from 0 to 10000, so 45
        // becomes 4500; at 100 the title switches to its final text.
        activity.setProgress(progress * 100);

        // Set the page title once loading has finished
        if(progress == 100) {
          activity.setTitle("Upgrade your plan");
        }
      }
    });

    // Content is loaded as an HTML string rather than a URL; links followed from it are handled by
    // the client set below.
    mWebView.loadData(testString, "text/html; charset=utf-8", "UTF-8");


    mWebView.setWebViewClient(new WebViewClient() {

      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Links load in this same WebView instead of an outside browser.
        view.loadUrl(url);
        return false;
      }

    });
  }

  public class WebAppInterface
  {
    Context mContext;

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c) {
      mContext = c;
    }

    /** Receives the subscription status from the web page */
    @JavascriptInterface
    public void checkStatus(String toast) {
      // Matching is exact and case-sensitive, and any other status string is ignored.
      if(toast.equals("Activated")){
         autoLogin();
      }else if(toast.equals("Not Activated")){
      subscriptionFailureAlert();
      }
    }
  }

  /**
   * Creating an Alert dialog to the user for Subscription failed status.
   */
  public void subscriptionFailureAlert() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Subscription failed!");
    builder.setMessage("Unknown error occured! Try again and if problem persists Please contact support!");
    builder.setPositiveButton("ok",new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog,int which) {
        Intent intent = new Intent(getApplicationContext(),MainActivity.class);
        // OK returns to MainActivity with CLEAR_TOP, so an existing MainActivity in the task is
        // brought forward with the activities above it removed, and this screen finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
      }
    });
    builder.show();
  }

  private boolean checkPlayServices(){
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    // Any result other than SUCCESS returns false. A recoverable one also shows the platform's
    // resolution dialog with request code PLAY_SERVICES_RESOLUTION_REQUEST.
    if(resultCode != ConnectionResult.SUCCESS){
      if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)){
        GooglePlayServicesUtil.getErrorDialog(resultCode,this,PLAY_SERVICES_RESOLUTION_REQUEST).show();
      }
      else{
        Log.i("GCM","This device is not supported.");
      }
      return false;
    }
    return true;
  }

  public String getDeviceName(){
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    // A model that already starts with the maker's name is used alone: maker "maker" with model
    // "maker X1" gives "Maker X1", and with model "X1" also gives "Maker X1".
    if(model.startsWith(manufacturer)){
      return capitalize(model);
    }
    else{
      return capitalize(manufacturer) + " " + model;
    }
  }

  private String capitalize(String s){
    if(s==null||s.length()==0){
      return "";
    }
    char first = s.charAt(0);
    // Only the first character changes, so "x1" becomes "X1"; null or empty input gives an empty
    // string.
    if(Character.isUpperCase(first)){
      return s;
    }
    else{
      return Character.toUpperCase(first) + s.substring(1);
    }
  }

  public void loginuser(final Context context,final String email,final String passkey,final String android_id,final String reg_id,final String gcm_id,final String android_MAC,final int androidVersion)
  {
    // Runs the login request off the UI thread; its result is applied in onPostExecute on the UI
    // thread.
    class LoginOldUser extends AsyncTask<Void,Void,String>
    {

      boolean login_success = false;
      boolean login_failed = false;

      ProgressDialog pdia;

      @Override
      protected void onPreExecute()
      {
        super.onPreExecute();
        pdia = new ProgressDialog(subscriptionPlanActvity.this);
        // Not cancelable, so the user waits until onPostExecute dismisses it.
        pdia.setCancelable(false);
        pdia.setMessage("Wait...");
        pdia.show();
      }

      @Override
      protected String doInBackground(Void... params)
      {

          JSONParser jsonParser = new JSONParser(context);
          // Without an Android ID, a MAC address is required
          if(android_id == null || android_id.equalsIgnoreCase("")){
            if(android_MAC == null || android_MAC.equalsIgnoreCase("")){
              return null;
            }
          }
          String result = jsonParser.check_login(email,passkey,android_id,reg_id,gcm_id,android_MAC,androidVersion);

          return result;

      }

      @Override
      protected void onPostExecute(String result)
      {
        if(pdia != null && pdia.isShowing()){
          pdia.dismiss();
        }
        System.out.println(result);
        // Success and failure are read from the "login_success" and "login_failed" preferences,
        // not from result. Each flag triggers its own dialog independently, so both being true
        // would show both dialogs.
        login_success = ApplicationSettings.getPref("login_success",false);
        if(login_success){
          SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(subscriptionPlanActvity.this);
          SharedPreferences.Editor editor = pref.edit();
          editor.putBoolean("AppAuthenticated",true);
          editor.apply();
          loginSucessAlert();
        }
        login_failed = ApplicationSettings.getPref("login_failed",false);
        if(login_failed){
          loginFailureAlert();
        }
        // A null result skips the JSON handling. On "success" the e-mail and android_id from the
        // reply are stored; on "failure" the reply's reason is shown as a toast; a malformed reply
        // only prints the exception.
        if(result != null)
        {
          try
          {
            JSONObject jobj = new JSONObject(result);
            System.out.println("jobj_stat---->" + jobj.toString());
            String status = jobj.getString("result");
            System.out.println("Status---->" + status);
            String boolStatus = jobj.getString("result");
            System.out.println("BoolStatus---->" + boolStatus);
            if(boolStatus.equals("success"))
            {
              Log.e("Success Print",result);
              ApplicationSettings.putPref("user_email",jobj.getString("email"));
              ApplicationSettings.putPref("device_token",jobj.getString("android_id"));
            }
            else if(boolStatus.equals("failure"))
            {

              Toast.makeText(getApplicationContext(),jobj.getString("reason"),Toast.LENGTH_LONG).show();
            }

          }
          catch (JSONException e)
          {
            e.printStackTrace();
          }
        }
      }
    }

    LoginOldUser loginUser = new LoginOldUser();
    loginUser.execute();
  }

  public void loginFailureAlert() {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    //set title for alert dialog
    builder.setTitle("Login Failed!");
    //set message for alert dialog
    builder.setMessage("Invalid username or password!");
    //performing positive action
    builder.setPositiveButton("ok",new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog,int which) {
        dialog.cancel();
      }
    });
    builder.show();

  }

  public void autoLogin(){
    // A token is requested only while isGcmIdAdded is null and Play services are available.
    // getRegId stores the token asynchronously, so the read below can still see null on a first
    // call.
    if (isGcmIdAdded == null) {
      if (checkPlayServices()) {
        getRegId();
      }
    }
    isGcmIdAdded = PreferenceManager.getDefaultSharedPreferences(this).getString("AppGcmId",null);
    String device_name = getDeviceName();
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    String userEmail = pref.getString("Email",null);
    String userPass = pref.getString("Passkey",null);
    // Every branch makes the same call, so the login request is sent even when the token is null.
    if ((device_name != null) && (isGcmIdAdded != null)) {
      loginuser(getBaseContext(),userEmail,userPass,android_id,device_name,isGcmIdAdded, android_MAC, androidVersion);
    } else if (isGcmIdAdded != null) {
      loginuser(getBaseContext(),userEmail,userPass,android_id,device_name,isGcmIdAdded, android_MAC, androidVersion);
    } else{
      loginuser(getBaseContext(),userEmail,userPass,android_id,device_name,isGcmIdAdded, android_MAC, androidVersion);
    }
    SharedPreferences.Editor editorBool =  PreferenceManager.getDefaultSharedPreferences(this).edit();
    // Set to true as soon as the login is started, before its outcome is known.
    editorBool.putBoolean("AccountStatus",true);
    editorBool.apply();
    Toast.makeText(getApplicationContext(),"Wait..",Toast.LENGTH_LONG).show();
  }

  public void loginSucessAlert() {

    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    String userEmail = pref.getString("Email",null);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    //set title for alert dialog
    builder.setTitle("Success");
    //set message for alert dialog
    builder.setMessage("Successfully logged in. "+userEmail);
    //performing positive action
    builder.setPositiveButton("ok",new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog,int which) {

        // OK returns to MainActivity with CLEAR_TOP and finishes this screen, the same as the
        // failure dialog.
        Intent intent = new Intent(getApplicationContext(),MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
      }
    });
    builder.show();

  }

  public void getRegId(){
    new AsyncTask<Void, Void, String>(){
      @Override
      protected String doInBackground(Void... params){
        // Only registers a completion listener and returns at once. The token is stored later
        // under "AppGcmId" if the task succeeds; a failed task stores nothing.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                  @Override
                  public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                      return;
                    }

                    // Get new Instance ID token
                    String token = task.getResult().getToken();
                    SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(subscriptionPlanActvity.this).edit();
                    pref.putString("AppGcmId", token);
                    pref.apply();
                  }

                });
        // The message is fixed and onPostExecute ignores it, so nothing here waits on the token.
        String msg = "Device registered, registration ID=" + "unknown";

        return msg;
      }

      @Override
      protected void onPostExecute(String msg){

      }

    }.execute(null, null, null);
  }

  @Override
  public void onBackPressed()
  {
    // Back asks for confirmation; Yes finishes this activity, and No just closes the dialog.
    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Exit!").setMessage("Are you sure you want to close?").setPositiveButton
            ("Yes",new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface,int i)
      {

        finish();

      }
    }).setNegativeButton("No",null).show();

  }

}
