/*
 * Hosts a signup web page in a WebView and links it to native trial activation and login. The page
 * is loaded from the stored url_address preference plus /mobileregister.html and calls the
 * Rantcell JavaScript bridge: saveUserInfo stores Email and Passkey and may start a Firebase token
 * fetch that writes AppGcmId; sendTrialRequest runs a background activation whose "activated"
 * result leads through autoLogin into loginuser; checkStatus reports activation straight from the
 * page. Default shared preferences are the state these steps share, so credentials must be saved
 * before activation or login reads them. Each outcome ends in an alert whose button moves to
 * MainActivity or NewLoginActivity, or stays on the page.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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

import uk.co.talridor.rantcell.freeapppro.common.utils.AppDetails;

public class signupWebviewActivity extends AppCompatActivity {
	
	/**
	 * Dialog shown when the page reports "Activated"; kept in a field because it is created from
	 * inside the inner bridge class.
	 */
	ProgressDialog PdiaTrial;
	String regid;
	String PROJECT_NUMBER = "YOUR_SENDER_ID";
	/**
	 * Device details are filled once in onCreate and passed unchanged to every loginuser call.
	 */
	private int androidVersion;
	public String android_id;
    /**
     * Cached AppGcmId token; null means no token has been read yet, which makes saveUserInfo and
     * autoLogin start a new fetch.
     */
    private String isGcmIdAdded;
    private String android_MAC;
    
	@SuppressLint("SetJavaScriptEnabled")
	private WebView mWebView = null;
	  /**
	   * Request code given to the Play services error dialog so its resolution result can be told
	   * apart.
	   */
	  private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	  	
	@SuppressLint({ "SetJavaScriptEnabled", "ResourceAsColor" })
	@SuppressWarnings("deprecation")
	@Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    final Activity activity = this;
	    // Window features must be requested before setContentView, otherwise Android throws; this
	    // feature lets setProgress below drive the window progress bar.
	    this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
	    setContentView(R.layout.webview);
	    
	    Toolbar toolbar = findViewById(R.id.toolbar);
	    setSupportActionBar(toolbar);
	    AppDetails appDetails = new AppDetails(getApplicationContext());
	    // AppDetails supplies the device id, MAC and SDK level sent with the login request.
	    android_id = appDetails.getAndroidID();
        android_MAC = appDetails.getMacAddr();
        androidVersion = appDetails.getAndroidVersionInt();
	    mWebView = (WebView) findViewById(R.id.webView);
	    mWebView.getSettings().setJavaScriptEnabled(true);
	    // Exposes the @JavascriptInterface methods of WebAppInterface to page scripts as
	    // window.Rantcell; this only works because JavaScript is enabled on the line above.
	    mWebView.addJavascriptInterface(new WebAppInterface(this), "Rantcell");
	    mWebView.getSettings().setBuiltInZoomControls(true);
	    mWebView.getSettings().setEnableSmoothTransition(true);
	    mWebView.getSettings().setUseWideViewPort(true);
	    // DOM storage and the web database are enabled so the signup page can keep client-side
	    // data.
	    mWebView.getSettings().setDomStorageEnabled(true);
	    mWebView.getSettings().setDatabaseEnabled(true);
	    mWebView.setWebChromeClient(new WebChromeClient() {
	      public void onProgressChanged(WebView view, int progress) {
	        activity.setTitle("Loading...");
	        // WebChromeClient reports 0 to 100 while window progress runs 0 to 10000, hence the
	        // factor: 50 becomes 5000, a half-filled bar.
	        activity.setProgress(progress * 100);
	        if(progress == 100) {
	        	activity.setTitle("RantCell Signup");
	        }       
	      }
	    });

	    // If the preference is missing the base is null, the load URL becomes
	    // "null/mobileregister.html" and isSameOrigin treats every link as foreign.
	    final String website_url_address = ApplicationSettings.getPref("url_address", null);

	    mWebView.loadUrl(website_url_address+"/mobileregister.html");
	    // Routing rule for navigation: terms pages and other sites go to an external app,
	    // same-origin links stay in this WebView.
	    mWebView.setWebViewClient(new WebViewClient() {
	    	@Override
	    	  public boolean shouldOverrideUrlLoading(WebView view, String url) 
	    	  {
	    	   // the terms page is opened outside the app
	    	   if (url != null && url.contains("terms.html")) {
               view.getContext().startActivity(
                       new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
               // Returning true tells the WebView not to load the URL itself.
               return true;
	    	   } else if (isSameOrigin(url, website_url_address)) {
	    		   view.loadUrl(url);
	    		   return false;
	    	   } else {
	    		   // pages of other sites are opened outside the app
	    		   if (url != null) {
	    			   // If no installed app handles the URL, ActivityNotFoundException is logged
	    			   // and the link is dropped; true is still returned so the WebView does not
	    			   // navigate.
	    			   try {
	    				   view.getContext().startActivity(
	    						   new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	    			   } catch (ActivityNotFoundException e) {
	    				   Log.i("WebView", "No application to open link.");
	    			   }
	    		   }
	    		   return true;
	    	   }
	    	  }
	      });

	  }
	
	  private static boolean isSameOrigin(String url, String base) {
		  if (url == null || base == null) {
			  return false;
		  }
		  Uri target = Uri.parse(url);
		  Uri home = Uri.parse(base);
		  String homeHost = home.getHost();
		  String homeScheme = home.getScheme();
		  return homeHost != null && homeScheme != null
				  && homeHost.equalsIgnoreCase(target.getHost())
				  && homeScheme.equalsIgnoreCase(target.getScheme())
				  && home.getPort() == target.getPort();
	  }

	  /**
	   * Bridge object registered as "Rantcell"; WebView delivers these calls on its own background
	   * thread, not the UI thread.
	   */
	  public class WebAppInterface {
	        Context mContext;
	        
	        WebAppInterface(Context c) {
	            mContext = c;
	        }
	        
			@JavascriptInterface
	        public void sendTrialRequest() {
	            // Trial activation runs as an AsyncTask; the email it sends is the one saved
	            // earlier by saveUserInfo.
	            activateTrial(getApplicationContext());
	        }
	        
			@JavascriptInterface
	        public void checkStatus(String status) {            
	          // Only the exact strings "Activated" and "Not Activated" trigger anything; any other
	          // status is ignored.
	          if (status.equals("Activated")) {
	        	  
	        	  PdiaTrial = new ProgressDialog(signupWebviewActivity.this);
				  PdiaTrial.setCancelable(false);
	        	  PdiaTrial.setMessage("Loading ...");
	        	  PdiaTrial.show();
	        	  
	        	  SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(signupWebviewActivity.this);
				  // Refreshes the cached token from preferences, so a token stored by getRegId
				  // since the last read is picked up here.
				  isGcmIdAdded = myPrefs.getString("AppGcmId", null);
	        	  String deviceName = getDeviceName();
	        	  SharedPreferences autologinInfo = PreferenceManager.getDefaultSharedPreferences(signupWebviewActivity.this);
	        	  String Email = autologinInfo.getString("Email", null);
	        	  String Passkey =autologinInfo.getString("Passkey",null);
	        		// Whichever branch runs, loginuser gets the same arguments, including a null
	        		// token when none is stored yet.
	        		if (deviceName != null && isGcmIdAdded != null) {
                    	loginuser(getBaseContext(), Email,Passkey, android_id, deviceName, isGcmIdAdded , android_MAC, androidVersion);
                    } else if (isGcmIdAdded != null){
                    	loginuser(getBaseContext(), Email,Passkey, android_id, deviceName, isGcmIdAdded , android_MAC, androidVersion);                    	
                    } else {
                    	loginuser(getBaseContext(), Email,Passkey, android_id, deviceName, isGcmIdAdded , android_MAC, androidVersion);
                    }
                	
	        		
	        		// AccountStatus is written right away, before the asynchronous login below
	        		// reports its outcome.
	        		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(signupWebviewActivity.this).edit();
					editor.putBoolean("AccountStatus", true);
					editor.apply();
	        		
	          } else if(status.equals("Not Activated")) {
	        	  subscriptionFailureAlert();
	          }
	        }
	        
			@JavascriptInterface
	        public void saveUserInfo(String Email,String password) {
	        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(signupWebviewActivity.this).edit();
	            editor.putString("Email", Email);
	            editor.putString("Passkey", password);
	            editor.apply();
	            
	            // A token fetch starts only while no token has been cached in the field and Play
	            // services are available.
	            if (isGcmIdAdded == null) {
        		if (checkPlayServices()) {
        			getRegId();
        			}
	            }
	        }
	        
	  }
	  
	  
	  /**
	   * Failure dialog whose only button returns to MainActivity and finishes this screen.
	   */
	  public void subscriptionFailureAlert() {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(signupWebviewActivity.this);
			// set title
			alertBuilder.setTitle("Subscription failed!");
	 
			// set dialog message
			alertBuilder
				.setMessage("Unknown error occured! Try again and if problem persists Please contact support!")
				.setPositiveButton("ok",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						Intent main = new Intent(signupWebviewActivity.this.getApplicationContext(), MainActivity.class);
                        // CLEAR_TOP removes any activities above an existing MainActivity in the
                        // task instead of stacking a new copy on top.
                        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(main);
                        finish();
					}
				});
	 
	
			// create alert dialog
			AlertDialog alertDialog = alertBuilder.create();
	 
			// show alert
			alertDialog.show();
		}
	  
	  
	  /**
	   * Any result other than SUCCESS returns false; recoverable problems also show the Play
	   * services dialog, the rest are only logged.
	   */
	  private boolean checkPlayServices() {
			int resultCode = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(this);
			if (resultCode != ConnectionResult.SUCCESS) {
				if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
					GooglePlayServicesUtil.getErrorDialog(resultCode, this,
							PLAY_SERVICES_RESOLUTION_REQUEST).show();
				} else {
					Log.i("GCM", "This device is not supported.");
				}
				return false;
			}
			return true;
		}
	  
	  
	  @SuppressLint("StaticFieldLeak")
	  public void activateTrial(final Context context) {
			// Field initializers run when the task object is built inside activateTrial, so Email
			// is the value stored at that moment, read on the calling thread.
			class activatetrial extends AsyncTask<Void, Void, String> {

				ProgressDialog pdia;
				SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(signupWebviewActivity.this);
				String Email = myPrefs.getString("Email", null);

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
					pdia = new ProgressDialog(signupWebviewActivity.this);
					pdia.setCancelable(false);
					pdia.setMessage("Loading...");
					pdia.show();

				}

				@Override
				protected String doInBackground(Void... params) {
					// Runs off the UI thread; the string returned by activate_trial selects the
					// outcome in onPostExecute.
					JSONParser jParser = new JSONParser(context);

					String result = jParser.activate_trial(Email);

					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					// The progress dialog is closed before any result alert is shown.
					if (pdia != null && pdia.isShowing()) {
						pdia.dismiss();
					}

					System.out.println(result);

					// "activated" leads to login and sets AccountStatus; "already_activated" shows
					// an alert and also sets it; any other string or null shows the failure alert.
					if (result != null) {
						if (result.equals("activated")) {
							
							
							autoLogin();

							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(signupWebviewActivity.this).edit();
							editor.putBoolean("AccountStatus", true);
							editor.apply();
							
						} else if (result.equals("already_activated")) {
							AlreadyActivatedAlert();
							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(signupWebviewActivity.this).edit();
							editor.putBoolean("AccountStatus", true);
							editor.apply();
						} else {
							trialFailureAlert();
						}
					} else {
						trialFailureAlert();
					}

				}
			}

			activatetrial check = new activatetrial();
			check.execute();
		}
	  
	  
		/**
		 * getRegId only registers a Firebase listener, which is delivered on the main thread;
		 * since this method runs on the main thread, the AppGcmId read below cannot yet see the
		 * new token and gets whatever was stored before.
		 */
		public void autoLogin() {

			if (isGcmIdAdded == null) {
        		if (checkPlayServices()) {
        			getRegId();
        			}
	            }
			
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(signupWebviewActivity.this);
			isGcmIdAdded = myPrefs.getString("AppGcmId", null);
			String deviceName = getDeviceName();
			SharedPreferences autologinInfo = PreferenceManager.getDefaultSharedPreferences(signupWebviewActivity.this);
        	String Email = autologinInfo.getString("Email", null);
        	String Passkey =autologinInfo.getString("Passkey", null);
			
        	if (deviceName != null && isGcmIdAdded != null) 
        	{
            	loginuser(getBaseContext(), Email,Passkey, android_id, deviceName, isGcmIdAdded, android_MAC, androidVersion);
            } 
        	else if (isGcmIdAdded != null)
        	{
            	loginuser(getBaseContext(), Email,Passkey, android_id, deviceName, isGcmIdAdded, android_MAC, androidVersion);
            } 
        	else 
        	{
            	loginuser(getBaseContext(), Email,Passkey, android_id, deviceName, isGcmIdAdded, android_MAC, androidVersion);
            }
			
		}

		
		/**
		 * Example: manufacturer "maker" with model "maker X1" gives "Maker X1"; with model "X1" it
		 * gives "Maker X1" too. startsWith is case-sensitive, so "Maker" and "maker X1" still get
		 * joined.
		 */
		public String getDeviceName() {
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			if (model.startsWith(manufacturer)) {
				return capitalize(model);
			} else {
				return capitalize(manufacturer) + " " + model;
			}
		}

		/**
		 * Null or empty input yields ""; only the first character is upper-cased, and the rest is
		 * kept as given.
		 */
		private String capitalize(String s) {
			if (s == null || s.length() == 0) {
				return "";
			}
			char first = s.charAt(0);
			if (Character.isUpperCase(first)) {
				return s;
			} else {
				return Character.toUpperCase(first) + s.substring(1);
			}
		}


		@Override
	    public void onBackPressed() {
	        new AlertDialog.Builder(this)
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .setTitle("Exit!")
	            .setMessage("Are you sure you want to close?")
	            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    finish();    
	                }

	            })
	            .setNegativeButton("No", null)
	            .show();
	    }

	    
	    @SuppressLint("StaticFieldLeak")
	    public void loginuser(final Context context, final String email, final String password, final String android_id,
	             final String deviceName, final String gcm_id, final String mMAC, final int aVersion) {
	    	// The outcome is taken from the login_success and login_failed preferences, not from
	    	// the returned string, so both alerts can appear, or neither.
	    	class LoginOldUser extends AsyncTask<Void, Void, String> {

	    	    ProgressDialog pdia;
	    	    boolean login_success = false,login_failed = false;

	    	    @Override
	    	    protected void onPreExecute() {
	    	        super.onPreExecute();
	    	        pdia = new ProgressDialog(signupWebviewActivity.this);
	    	        pdia.setCancelable(false);
	    	        pdia.setMessage("Loading...");
	    	        pdia.show();

	    	    }

	    	    @Override
	    	    protected String doInBackground(Void... params) {
	    	        JSONParser jParser = new JSONParser(context);
	    	        // With neither a device id nor a MAC address the request is skipped and null
	    	        // is returned, leaving the outcome to whatever flags are already stored.
	    	        if ((android_id == null || android_id.equalsIgnoreCase("")) && (mMAC == null || mMAC.equalsIgnoreCase(""))) {
	    	            return null;
	    	        }

	    	        String result = jParser.check_login(email, password, android_id, deviceName, gcm_id, mMAC, aVersion);

	    	        return result;
	    	    }

	    	    @Override
	    	    protected void onPostExecute(String result) {
	    	        if (pdia != null && pdia.isShowing()) {
	    	            pdia.dismiss();
	    	        }

	    	        System.out.println(result);

	    	        // On success AppAuthenticated is stored before the success alert, which then
	    	        // moves to MainActivity.
	    	        login_success = ApplicationSettings.getPref("login_success", false);
	    	        if (login_success) {
	    				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(signupWebviewActivity.this).edit();
	    				editor.putBoolean("AppAuthenticated", true);
	    				editor.apply();
	    	            loginSucessAlert();
	    	        }
	    	        login_failed =  ApplicationSettings.getPref("login_failed", false);
	    	        if (login_failed) {
	    	            loginFailureAlert();
	    	        }
	    	    }
	    	}

	    	LoginOldUser loginold = new LoginOldUser();
	    	loginold.execute();
	    }
	    
	    
	    /**
	     * Login failure only closes the dialog, leaving the user on the signup page to retry.
	     */
	    public void loginFailureAlert() 
	 	{
	 		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(signupWebviewActivity.this);
	 		// set title
	 		alertBuilder.setTitle("Login Failed!");

	 		// set dialog message
	 		alertBuilder
	 				.setMessage("Invalid username or password!")
	 				.setPositiveButton("ok", new DialogInterface.OnClickListener() 
	 				{
	 					public void onClick(DialogInterface dialog, int id) 
	 					{

	 						dialog.cancel();
	 					}
	 				});

	 		// create alert dialog
	 		AlertDialog alertDialog = alertBuilder.create();

	 		// show alert
	 		alertDialog.show();
	 	}
	    
	    
	    /**
	     * Trial failure dialog; like the subscription failure alert, its button returns to
	     * MainActivity and finishes this screen.
	     */
	    public void trialFailureAlert() {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(signupWebviewActivity.this);
			// set title
			alertBuilder.setTitle("Trial activation failed!");
	 
			// set dialog message
			alertBuilder
				.setMessage("Unknown error occured! Try again and if problem persists Please contact support!")
				.setPositiveButton("ok",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						Intent main = new Intent(signupWebviewActivity.this.getApplicationContext(), MainActivity.class);
                        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(main);
                        finish();
					}
				});
	 
	
			// create alert dialog
			AlertDialog alertDialog = alertBuilder.create();
	 
			// show alert
			alertDialog.show();
		}
	    
	    /**
	     * The stored Email is appended to the message; if none is stored the text ends in "null".
	     */
	    public void loginSucessAlert() {
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(signupWebviewActivity.this);
		       String Email = myPrefs.getString("Email", null);

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(signupWebviewActivity.this);
			// set title
			alertBuilder.setTitle("Success");
	 
			// set dialog message
			alertBuilder
				.setMessage("Successfully logged in. "+Email)
				.setPositiveButton("ok",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						Intent main = new Intent(signupWebviewActivity.this.getApplicationContext(), MainActivity.class);
                        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(main);
                        finish();
					}
				});
	 
	
			// create alert dialog
			AlertDialog alertDialog = alertBuilder.create();
	 
			// show alert
			alertDialog.show();
		}
	    
	    /**
	     * Shown when the server reports the trial as already used; its button goes to
	     * NewLoginActivity instead of MainActivity.
	     */
	    public void AlreadyActivatedAlert() {
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(signupWebviewActivity.this);
		       String Email = myPrefs.getString("Email", null);

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(signupWebviewActivity.this);
			// set title
			alertBuilder.setTitle("Success");
	 
			// set dialog message
			alertBuilder
				.setMessage("Already trial activated for"+Email+"Please use login")
				.setPositiveButton("ok",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						Intent main = new Intent(signupWebviewActivity.this.getApplicationContext(), NewLoginActivity.class);
                        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(main);
                        finish();
					}
				});
	 
	
			// create alert dialog
			AlertDialog alertDialog = alertBuilder.create();
	 
			// show alert
			alertDialog.show();
		}
	    
	    
	    /**
	     * The background task only registers the listener and returns at once. The token arrives
	     * later on the main thread, is written to AppGcmId and is read by checkStatus or
	     * autoLogin; a failed task leaves the preference unchanged, and the isGcmIdAdded field is
	     * not updated here.
	     */
	    public void getRegId() {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					FirebaseInstanceId.getInstance().getInstanceId()
							.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
								@Override
								public void onComplete(@NonNull Task<InstanceIdResult> task) {
									if (!task.isSuccessful()) {
										return;
									}

									String token = task.getResult().getToken();
									SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(signupWebviewActivity.this).edit();
									editor.putString("AppGcmId", token);
									editor.apply();
								}
							});

					String msg = "Device registered, registration ID=" + "unknown";
					return msg;
				}

				@Override
				protected void onPostExecute(String msg) {
				}
			}.execute(null, null, null);
		}
	}
