/*
 * Sends registration, login-verification, trial-activation, account-status and subscription-plan
 * requests to a server whose base address comes from the url_address preference, and turns each
 * HTTP status into stored flags. Every request method builds its own Apache HttpClient with an
 * AndroidCAStore trust store, 10-second timeouts and an http/https scheme registry, then runs the
 * request through FirebasePerfHttpClient so the call is timed. Outcomes are stored in two places:
 * ApplicationSettings keys such as login_success or Plan not choosed, and the default
 * SharedPreferences of the Context given to the constructor. Each method returns the static json
 * string, which all instances share, so a method that does not assign it returns whatever an
 * earlier call left there. The calls do blocking network I/O, so callers must run them off the
 * Android main thread.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.service.HTTPUtils;

public class JSONParser {
    boolean passPhrase;
    /**
     * Holds the last response body read by any method of this instance. It is not reset at the
     * start of a call, so when a branch skips reading the body, the previous body stays here and
     * Register copies it into json.
     */
    String result = "";
    JSONObject data = new JSONObject();
    /**
     * Used only to reach the default SharedPreferences, where check_login, check_loginn,
     * checkAccountStatus and getCurrentSubscriptionPlan store flags such as AccountStatus and
     * SubscriptionPlan.
     */
    private final Context mContext;
    public JSONParser(Context ctx) {
        this.mContext = ctx;
    }

    /**
     * Static, so every JSONParser instance reads and writes the same jObj and json. The last
     * assignment from any method, on any instance, is what the next caller that does not assign
     * json gets back.
     */
    static JSONObject jObj;
    static String json = "";

    /**
     * POSTs user and device details to /service/registerinstance and records the outcome as
     * ApplicationSettings flags with the reg_ and r_login_ prefixes. It returns the response body
     * held in result, or the previous body if this call did not read one. On a network, encoding
     * or JSON error the exception is printed and the method still falls through to the json
     * assignment below.
     */
    public String Register(String x, String y, String dId, String mInfo, String aId, String mac, int aVersion) {
        try {
            // The body has two nested objects: UserInfo with email and password, and DeviceInfo
            // with device id, the same email, model, AppGcmId, MAC and the Android version as a
            // number. For example, aVersion 30 is sent as "AndroidVersion":30, not as a string.
            JSONObject usrInfo = new JSONObject();
            usrInfo.put("UserEmail", x);
            usrInfo.put("Password", y);
            JSONObject devInfo = new JSONObject();
            devInfo.put("DeviceId", dId);
            devInfo.put("UserEmail", x);
            devInfo.put("ModelInfo", mInfo);
            devInfo.put("AppGcmId", aId);
            devInfo.put("MAC", mac);
            devInfo.put("AndroidVersion", aVersion);

            JSONObject mainObj = new JSONObject();
            mainObj.put("UserInfo", usrInfo);
            mainObj.put("DeviceInfo", devInfo);

            String finalJSON = mainObj.toString();
            Log.d("Final JSON Length: " + finalJSON.length());

            // If url_address has never been stored, getPref returns the null default and string
            // concatenation turns it into the literal text null followed by the path, which is not
            // a usable address.
            String url=ApplicationSettings.getPref("url_address", null)+"/service/registerinstance";
            SSLSocketFactory sslSocketFactory = null;

            try {
                // AndroidCAStore is the Android key store type that exposes the device's installed
                // CA certificates. load(null, null) must be called before the store can be used.
                // The resulting factory checks server certificates against those CAs.
                KeyStore trustStore = KeyStore.getInstance("AndroidCAStore");
                trustStore.load(null, null);

                sslSocketFactory = new SSLSocketFactory(trustStore);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }

            // HTTP/1.1 with UTF-8 as the content charset, so the JSON entity is sent as UTF-8.
            HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

            // Plain sockets serve http URLs and the trust-store factory serves https URLs. The
            // port numbers are the defaults used when the URL does not name a port.
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sslSocketFactory, 443));


            // A new connection manager and client are built on every call. Nothing is pooled
            // between calls.
            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, registry);
            DefaultHttpClient httpClient = new DefaultHttpClient(cm, httpParams);

            // Both limits are in milliseconds: 10000 gives 10 seconds to connect and 10 seconds of
            // silence allowed while reading.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);

            HttpPost httpPost = new HttpPost(url);
            // The entity is built from a second toString of mainObj and carries the same text that
            // was logged above. Content type application/json tells the server how to parse it.
            StringEntity se = new StringEntity(mainObj.toString());
            se.setContentType("application/json");
            httpPost.setEntity(se);

            // FirebasePerfHttpClient.execute runs httpClient.execute and records the request's
            // timing and size for Firebase Performance Monitoring. A connection or timeout failure
            // surfaces here as an IOException.
            HttpResponse httpResponse = FirebasePerfHttpClient.execute(httpClient, httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 100000);
            HttpConnectionParams.setSoTimeout(httpParams, 100000);

            StatusLine statusLine = httpResponse.getStatusLine();
            final int STATUS = statusLine.getStatusCode();
            Log.d("STATUS: " + STATUS);
            // On 200 the registration flags are set to a success state: resgistration_status and
            // r_login_success true, every failure flag false.
            if (STATUS == HttpStatus.SC_OK) {
                Log.d(" StatusCode: " + STATUS);
                Log.d(" StatusLine" + statusLine);
                ApplicationSettings.putPref("resgistration_status", true);
                ApplicationSettings.putPref("r_login_failed", false);
                ApplicationSettings.putPref("r_login_success", true);
                ApplicationSettings.putPref("reg_email_registered", false);
                ApplicationSettings.putPref("reg_imei_registered", false);
                ApplicationSettings.putPref("Plan not choosed", false);

                if (httpEntity != null) {
                    // EntityUtils.toString consumes the stream, so the body can be read only once.
                    // The log line prints the entity object, not the body text.
                    result = EntityUtils.toString(httpEntity);
                    Log.d(" JSON Response: " + httpEntity.toString());
                }
            } else {
                Log.d(" StatusCode: " + STATUS);
                Log.d(" StatusLine" + statusLine);

                // Each known error status sets its own flag pattern. 400 marks the device as
                // already registered through reg_imei_registered. 401 marks the email as already
                // registered through reg_email_registered. 405 sets Plan not choosed. 409 sets
                // invalid, and 406 sets the key named false.
                if (STATUS == 400) {
                    ApplicationSettings.putPref("r_login_success", false);
                    ApplicationSettings.putPref("resgistration_status", false);
                    ApplicationSettings.putPref("r_login_failed", false);
                    ApplicationSettings.putPref("reg_imei_registered", true);
                    ApplicationSettings.putPref("reg_email_registered", false);
                    ApplicationSettings.putPref("Plan not choosed", false);
                }

                if (STATUS == 409) {
                    ApplicationSettings.putPref("r_login_success", false);
                    ApplicationSettings.putPref("resgistration_status", false);
                    ApplicationSettings.putPref("r_login_failed", false);
                    ApplicationSettings.putPref("reg_imei_registered", false);
                    ApplicationSettings.putPref("reg_email_registered", false);
                    ApplicationSettings.putPref("invalid", true);
                    ApplicationSettings.putPref("Plan not choosed", false);
                }

                if (STATUS == 406) {
                    ApplicationSettings.putPref("r_login_success", false);
                    ApplicationSettings.putPref("resgistration_status", false);
                    ApplicationSettings.putPref("r_login_failed", false);
                    ApplicationSettings.putPref("reg_imei_registered", false);
                    ApplicationSettings.putPref("reg_email_registered", false);
                    ApplicationSettings.putPref("false", true);
                    ApplicationSettings.putPref("Plan not choosed", false);
                }

                if (STATUS == 405) { // plan not chosen
                    ApplicationSettings.putPref("r_login_success", false);
                    ApplicationSettings.putPref("resgistration_status", false);
                    ApplicationSettings.putPref("r_login_failed", false);
                    ApplicationSettings.putPref("reg_imei_registered", false);
                    ApplicationSettings.putPref("reg_email_registered", false);
                    ApplicationSettings.putPref("Plan not choosed", true);
                }

                if (STATUS == 401)
                {
                    ApplicationSettings.putPref("r_login_success", false);
                    ApplicationSettings.putPref("resgistration_status", false);
                    ApplicationSettings.putPref("r_login_failed", false);
                    ApplicationSettings.putPref("reg_imei_registered", false);
                    ApplicationSettings.putPref("reg_email_registered", true);
                    ApplicationSettings.putPref("Plan not choosed", false);
                }
                // Runs for every non-200 status except 400 and 401, including 405, 406 and 409
                // after their own blocks above. This block rewrites the same keys, so for those
                // statuses its values are the ones left stored, while keys it does not touch, such
                // as invalid and the key named false, keep what the earlier block wrote.
                if ((STATUS != 400) && (STATUS != 401))
                {
                    ApplicationSettings.putPref("r_login_success", false);
                    ApplicationSettings.putPref("resgistration_status", false);
                    ApplicationSettings.putPref("r_login_failed", true);
                    ApplicationSettings.putPref("reg_email_registered", false);
                    ApplicationSettings.putPref("reg_imei_registered", false);
                    ApplicationSettings.putPref("Plan not choosed", false);
                    if (httpEntity != null) {
                        // Only this group of failures, and the 200 path, read the error body into
                        // result. For 400 and 401 the body is not read, and result keeps its
                        // previous value.
                        result = EntityUtils.toString(httpEntity);
                        Log.d(" JSON Response: " + httpEntity.toString());
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Copies result into the shared static json. For example, after a 409 whose body is
            // {"message":"x"}, json becomes that text. After a 400, json becomes whatever result
            // held before the call.
            json = "" + result;
        } catch (Exception e) {
        }

        try {
            // Parses the body into the shared jObj. A body that is not a JSON object, including
            // the empty string, throws JSONException, which is ignored, and jObj keeps its
            // previous value.
            jObj = new JSONObject(json);
        } catch (JSONException e) {
        }
        return json;

    }

    /**
     * Posts the same payload shape as Register to /service/registerinstance/verify and stores the
     * login outcome. On 200 it reads message-driven flags into SharedPreferences. It never assigns
     * json, so the return value is whatever the shared static json held before this call.
     */
    public String check_loginn(String x, String y, String dId, String mInfo, String aId, String mac, int aVersion) {

        try {
            JSONObject usrInfo = new JSONObject();
            usrInfo.put("UserEmail", x);
            usrInfo.put("Password", y);
            JSONObject devInfo = new JSONObject();
            devInfo.put("DeviceId", dId);
            devInfo.put("UserEmail", x);
            devInfo.put("ModelInfo", mInfo);
            devInfo.put("AppGcmId", aId);
            devInfo.put("MAC", mac);
            devInfo.put("AndroidVersion", aVersion);

            JSONObject mainObj = new JSONObject();
            mainObj.put("UserInfo", usrInfo);
            mainObj.put("DeviceInfo", devInfo);

            String finalJSON = mainObj.toString();
            Log.d("Final JSON Length: " + finalJSON.length());

            SSLSocketFactory sslSocketFactory = null;
            String url=ApplicationSettings.getPref("url_address", null)+"/service/registerinstance/verify";

            try {
                KeyStore trustStore = KeyStore.getInstance("AndroidCAStore");
                trustStore.load(null, null);

                sslSocketFactory = new SSLSocketFactory(trustStore);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }

            HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sslSocketFactory, 443));

            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);

            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, registry);
            DefaultHttpClient httpClient = new DefaultHttpClient(cm, httpParams);

            HttpPost httpPost = new HttpPost(url);
            StringEntity se = new StringEntity(mainObj.toString());
            se.setContentType("application/json");
            httpPost.setEntity(se);

            // Any exception from here on skips the status handling and the checkedStatus write
            // below. checkedStatus is therefore set only when a response with a status line was
            // received.
            HttpResponse httpResponse = FirebasePerfHttpClient.execute(httpClient, httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);

            StatusLine statusLine = httpResponse.getStatusLine();
            final int STATUS = statusLine.getStatusCode();
            Log.d("STATUS: " + STATUS);


            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // checkedStatus is set to true for every received response, whatever its status,
            // before the status is examined.
            editor.putBoolean("checkedStatus", true);
            editor.apply();


            if (STATUS == HttpStatus.SC_OK) {
                Log.d(" StatusCode: " + STATUS);
                Log.d(" StatusLine" + statusLine);
                // On 200 these flags describe a successful login: login_success and
                // resgistration_status true, and every failure key false, including the key named
                // false and license not matching.
                ApplicationSettings.putPref("resgistration_status", true);
                ApplicationSettings.putPref("login_failed", false);
                ApplicationSettings.putPref("login_success", true);
                ApplicationSettings.putPref("email_registered", false);
                ApplicationSettings.putPref("imei_registered", false);
                ApplicationSettings.putPref("false", false);
                ApplicationSettings.putPref("Plan not choosed", false);
                ApplicationSettings.putPref("license not matching", false);



                if (httpEntity != null) {
                    result = EntityUtils.toString(httpEntity);
                    Log.d(" JSON Response: " + httpEntity.toString());

                    // This local jObj shadows the static field, so the shared jObj is not updated
                    // by this method. A body without a message field, or one that is not JSON,
                    // throws JSONException, and the remaining flags are skipped.
                    JSONObject jObj = new JSONObject(result);
                    // The cast assumes message is a JSON string. A number or an object there
                    // throws ClassCastException, which none of the catch clauses handle, so it
                    // propagates to the caller.
                    String msgCode = (String) jObj.get("message");

                    // Matching is by substring, and true is tested before false. A message
                    // containing both words sets AllowUnlimitedExport to true. A message
                    // containing neither leaves the stored value unchanged.
                    if (msgCode.contains("true")) {
                        editor.putBoolean("AllowUnlimitedExport", true);
                        editor.apply();
                    }
                    else if (msgCode.contains("false"))
                    {
                        editor.putBoolean("AllowUnlimitedExport", false);
                        editor.apply();
                    }

                    // Any 1 digit anywhere in the message takes this branch, and any 0 digit takes
                    // the next, for example a 10 inside a longer text.
                    if (msgCode.contains("1")) {
                        editor.putBoolean("AccountStatus", true);
                        editor.apply();
                    }
                    else if (msgCode.contains("0"))
                    {
                        editor.putBoolean("AccountStatus", true);
                        editor.apply();
                    }


                }

            } else {
                Log.d(" StatusCode: " + STATUS);
                Log.d(" StatusLine" + statusLine);

                // 403 sets login_failed. 409 sets imei_registered and 401 sets email_registered,
                // both without the reg_ prefix. 406 and 405 write the r_ and reg_ prefixed keys
                // that Register uses.
                if (STATUS == 403)
                {
                    ApplicationSettings.putPref("login_success", false);
                    ApplicationSettings.putPref("resgistration_status", false);
                    ApplicationSettings.putPref("login_failed", true);
                    ApplicationSettings.putPref("imei_registered", false);
                    ApplicationSettings.putPref("email_registered", false);
                    ApplicationSettings.putPref("false", false);
                    ApplicationSettings.putPref("Plan not choosed", false);
                    ApplicationSettings.putPref("license not matching", false);
                }
                if (STATUS == 406) {
                    ApplicationSettings.putPref("r_login_success", false);
                    ApplicationSettings.putPref("resgistration_status", false);
                    ApplicationSettings.putPref("r_login_failed", false);
                    ApplicationSettings.putPref("reg_imei_registered", false);
                    ApplicationSettings.putPref("reg_email_registered", false);
                    ApplicationSettings.putPref("false", true);
                    ApplicationSettings.putPref("Plan not choosed", false);
                    ApplicationSettings.putPref("license not matching", false);
                }

                if (STATUS == 409) {
                    ApplicationSettings.putPref("login_success", false);
                    ApplicationSettings.putPref("resgistration_status", false);
                    ApplicationSettings.putPref("login_failed", false);
                    ApplicationSettings.putPref("imei_registered", true);
                    ApplicationSettings.putPref("email_registered", false);
                    ApplicationSettings.putPref("false", false);
                    ApplicationSettings.putPref("Plan not choosed", false);
                    ApplicationSettings.putPref("license not matching", false);
                }

                if (STATUS == 401)
                {
                    ApplicationSettings.putPref("login_success", false);
                    ApplicationSettings.putPref("resgistration_status", false);
                    ApplicationSettings.putPref("login_failed", false);
                    ApplicationSettings.putPref("imei_registered", false);
                    ApplicationSettings.putPref("email_registered", true);
                    ApplicationSettings.putPref("false", false);
                    ApplicationSettings.putPref("Plan not choosed", false);
                    ApplicationSettings.putPref("license not matching", false);
                }
                if (STATUS == 405) { // plan not chosen
                    ApplicationSettings.putPref("r_login_success", false);
                    ApplicationSettings.putPref("resgistration_status", false);
                    ApplicationSettings.putPref("r_login_failed", false);
                    ApplicationSettings.putPref("reg_imei_registered", false);
                    ApplicationSettings.putPref("reg_email_registered", false);
                    ApplicationSettings.putPref("Plan not choosed", true);
                    ApplicationSettings.putPref("license not matching", false);
                }

                if (STATUS == 498) { // license not matching
                    ApplicationSettings.putPref("r_login_success", false);
                    ApplicationSettings.putPref("resgistration_status", false);
                    ApplicationSettings.putPref("r_login_failed", false);
                    ApplicationSettings.putPref("reg_imei_registered", false);
                    ApplicationSettings.putPref("reg_email_registered", false);
                    ApplicationSettings.putPref("Plan not choosed", false);
                    ApplicationSettings.putPref("license not matching", true);
                }

                else if ((STATUS != 403) && (STATUS != 401) && (STATUS != 406) && (STATUS != 498) && (STATUS != 409)) {
                    // Reached for any status other than 403, 401, 406, 498 and 409 when the status
                    // is not 498, since this else pairs only with the 498 test. For example, a 500
                    // ends with login_failed true and login_success false.
                    ApplicationSettings.putPref("login_success", false);
                    ApplicationSettings.putPref("resgistration_status", false);
                    ApplicationSettings.putPref("login_failed", true);
                    ApplicationSettings.putPref("email_registered", false);
                    ApplicationSettings.putPref("imei_registered", false);
                    ApplicationSettings.putPref("false", false);
                    ApplicationSettings.putPref("Plan not choosed", false);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // json is returned untouched. After a fresh process start with no earlier call it is the
        // empty string from its initializer.
        return json;

    }

    /**
     * Performs the same verify request as check_loginn, with the same status-to-flag mapping. On
     * 200 it also reads feature switches and an iperf address from the message into
     * SharedPreferences. It writes each change with commit instead of apply, and it returns the
     * shared static json, which it never assigns.
     */
    public String check_login(String x, String y, String dId, String mInfo, String aId, String mac, int aVersion) {

        try {
            JSONObject usrInfo = new JSONObject();
            usrInfo.put("UserEmail", x);
            usrInfo.put("Password", y);
            JSONObject devInfo = new JSONObject();
            devInfo.put("DeviceId", dId);
            devInfo.put("UserEmail", x);
            devInfo.put("ModelInfo", mInfo);
            devInfo.put("AppGcmId", aId);
            devInfo.put("MAC", mac);
            devInfo.put("AndroidVersion", aVersion);

            JSONObject mainObj = new JSONObject();
            mainObj.put("UserInfo", usrInfo);
            mainObj.put("DeviceInfo", devInfo);


            String finalJSON = mainObj.toString();
            Log.d("Final JSON Length: " + finalJSON.length());

            SSLSocketFactory sslSocketFactory = null;
            String url=ApplicationSettings.getPref("url_address", null)+"/service/registerinstance/verify";

            try {
                KeyStore trustStore = KeyStore.getInstance("AndroidCAStore");
                trustStore.load(null, null);

                sslSocketFactory = new SSLSocketFactory(trustStore);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }

            HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sslSocketFactory, 443));

            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);

            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, registry);
            DefaultHttpClient httpClient = new DefaultHttpClient(cm, httpParams);

            HttpPost httpPost = new HttpPost(url);
            StringEntity se = new StringEntity(mainObj.toString());
            se.setContentType("application/json");
            httpPost.setEntity(se);

            HttpResponse httpResponse = FirebasePerfHttpClient.execute(httpClient, httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);

            StatusLine statusLine = httpResponse.getStatusLine();
            final int STATUS = statusLine.getStatusCode();
            Log.d("STATUS: " + STATUS);


            // The editor is created once and reused, so each later put plus commit also writes
            // checkedStatus again along with the new value.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // This first write uses apply, which saves in the background. The later puts in the
            // 200 branch use commit, which writes to disk on the calling thread and returns only
            // when the write is done.
            editor.putBoolean("checkedStatus", true);
            editor.apply();


            if (STATUS == HttpStatus.SC_OK) {
                Log.d(" StatusCode: " + STATUS);
                Log.d(" StatusLine" + statusLine);
                ApplicationSettings.putPref("resgistration_status", true);
                ApplicationSettings.putPref("login_failed", false);
                ApplicationSettings.putPref("login_success", true);
                ApplicationSettings.putPref("email_registered", false);
                ApplicationSettings.putPref("imei_registered", false);
                ApplicationSettings.putPref("false", false);
                ApplicationSettings.putPref("Plan not choosed", false);
                ApplicationSettings.putPref("license not matching", false);



                if (httpEntity != null) {
                    result = EntityUtils.toString(httpEntity);
                    Log.d(" JSON Response: " + httpEntity.toString());

                    JSONObject jObj = new JSONObject(result);
                    String msgCode = (String) jObj.get("message");



                    // Here false is tested before true, the reverse of check_loginn. A message
                    // containing both words therefore sets AllowUnlimitedExport to false in this
                    // method but to true in check_loginn.
                    if (msgCode.contains("false")) {
                        editor.putBoolean("AllowUnlimitedExport", false);
                        editor.commit();
                    }
                    else if (msgCode.contains("true"))
                    {
                        editor.putBoolean("AllowUnlimitedExport", true);
                        editor.commit();
                    }

                    if (msgCode.contains("1")) {
                        editor.putBoolean("AccountStatus", true);
                        editor.commit();
                    }
                    else if (msgCode.contains("0"))
                    {
                        editor.putBoolean("AccountStatus", true);
                        editor.commit();
                    }

                    // IndoorMapDisabled is checked first, so a message carrying both tokens leaves
                    // IndoorStatus false. A message with neither token keeps the previously stored
                    // value.
                    if (msgCode.contains("IndoorMapDisabled")) {
                        editor.putBoolean("IndoorStatus", false);
                        editor.commit();
                    }
                    else if (msgCode.contains("IndoorMapEnabled"))
                    {
                        editor.putBoolean("IndoorStatus", true);
                        editor.commit();
                    }

                    // IperfDisabled takes priority over IperfEnabled in the same way, and
                    // IperfAllowed is left unchanged when neither token appears.
                    if (msgCode.contains("IperfDisabled")) {
                        editor.putBoolean("IperfAllowed", false);
                        editor.commit();
                    }
                    else if (msgCode.contains("IperfEnabled"))
                    {
                        editor.putBoolean("IperfAllowed", true);
                        editor.commit();
                    }

                    // the iperf address is given in parentheses inside the message
                    if (msgCode.contains("IperfIP")) {
                        String str = msgCode.substring(msgCode.indexOf("(")+1);
                        // Cuts str at its first closing parenthesis, so the example yields
                        // 192.0.2.7. If no ) follows, indexOf returns -1 and substring throws
                        // StringIndexOutOfBoundsException. No catch clause here handles it, so it
                        // propagates to the caller.
                        String iperfIP = str.substring(0,str.indexOf(")"));
                        editor.putString("IperfIP", iperfIP);
                        editor.commit();

                    }


                }

            } else {
                Log.d(" StatusCode: " + STATUS);
                Log.d(" StatusLine" + statusLine);

                // The non-200 mapping matches check_loginn status for status: 403, 406, 409, 401,
                // 405 and 498 each write their own set of keys before the final catch-all.
                if (STATUS == 403)
                {
                    ApplicationSettings.putPref("login_success", false);
                    ApplicationSettings.putPref("resgistration_status", false);
                    ApplicationSettings.putPref("login_failed", true);
                    ApplicationSettings.putPref("imei_registered", false);
                    ApplicationSettings.putPref("email_registered", false);
                    ApplicationSettings.putPref("false", false);
                    ApplicationSettings.putPref("Plan not choosed", false);
                    ApplicationSettings.putPref("license not matching", false);
                }
                if (STATUS == 406) {
                    ApplicationSettings.putPref("r_login_success", false);
                    ApplicationSettings.putPref("resgistration_status", false);
                    ApplicationSettings.putPref("r_login_failed", false);
                    ApplicationSettings.putPref("reg_imei_registered", false);
                    ApplicationSettings.putPref("reg_email_registered", false);
                    ApplicationSettings.putPref("false", true);
                    ApplicationSettings.putPref("Plan not choosed", false);
                    ApplicationSettings.putPref("license not matching", false);
                }

                if (STATUS == 409) {
                    ApplicationSettings.putPref("login_success", false);
                    ApplicationSettings.putPref("resgistration_status", false);
                    ApplicationSettings.putPref("login_failed", false);
                    ApplicationSettings.putPref("imei_registered", true);
                    ApplicationSettings.putPref("email_registered", false);
                    ApplicationSettings.putPref("false", false);
                    ApplicationSettings.putPref("Plan not choosed", false);
                    ApplicationSettings.putPref("license not matching", false);
                }

                if (STATUS == 401)
                {
                    ApplicationSettings.putPref("login_success", false);
                    ApplicationSettings.putPref("resgistration_status", false);
                    ApplicationSettings.putPref("login_failed", false);
                    ApplicationSettings.putPref("imei_registered", false);
                    ApplicationSettings.putPref("email_registered", true);
                    ApplicationSettings.putPref("false", false);
                    ApplicationSettings.putPref("Plan not choosed", false);
                    ApplicationSettings.putPref("license not matching", false);
                }
                if (STATUS == 405) { // plan not chosen
                    ApplicationSettings.putPref("r_login_success", false);
                    ApplicationSettings.putPref("resgistration_status", false);
                    ApplicationSettings.putPref("r_login_failed", false);
                    ApplicationSettings.putPref("reg_imei_registered", false);
                    ApplicationSettings.putPref("reg_email_registered", false);
                    ApplicationSettings.putPref("Plan not choosed", true);
                    ApplicationSettings.putPref("license not matching", false);
                }

                // The else below belongs to this 498 test alone, so the earlier if blocks do not
                // stop it from running.
                if (STATUS == 498) { // license not matching
                    ApplicationSettings.putPref("r_login_success", false);
                    ApplicationSettings.putPref("resgistration_status", false);
                    ApplicationSettings.putPref("r_login_failed", false);
                    ApplicationSettings.putPref("reg_imei_registered", false);
                    ApplicationSettings.putPref("reg_email_registered", false);
                    ApplicationSettings.putPref("Plan not choosed", false);
                    ApplicationSettings.putPref("license not matching", true);
                }

                else if ((STATUS != 403) && (STATUS != 401) && (STATUS != 406) && (STATUS != 498) && (STATUS != 409)) {
                    // Any status outside 403, 401, 406, 498 and 409 ends here, so a 500 or 404
                    // sets login_failed. This block does not touch license not matching, which
                    // keeps its earlier value.
                    ApplicationSettings.putPref("login_success", false);
                    ApplicationSettings.putPref("resgistration_status", false);
                    ApplicationSettings.putPref("login_failed", true);
                    ApplicationSettings.putPref("email_registered", false);
                    ApplicationSettings.putPref("imei_registered", false);
                    ApplicationSettings.putPref("false", false);
                    ApplicationSettings.putPref("Plan not choosed", false);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returns the shared static json unchanged. The verify response itself is available only
        // through the preferences and flags written above.
        return json;

    }

    /**
     * A socket factory that creates sockets from its own TLS SSLContext, not from the trust store
     * given to the parent constructor. The parent constructor still requires the store and
     * declares the key-store exceptions listed in the signature.
     */
    private static class SSLSocketFactoryEx extends SSLSocketFactory
    {
        /**
         * SSLContext.getInstance can throw NoSuchAlgorithmException. In a field initializer that
         * is allowed because the constructor declares it.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
        {
            super(truststore);

            // Passing null for the key managers, trust managers and random source makes the
            // context use the platform defaults for all three. Because of this, sockets from this
            // class validate servers against the default trust managers.
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
        {
            // Layers TLS over an already connected socket, such as a proxy tunnel. When autoClose
            // is true, closing the TLS socket also closes the underlying one.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException
        {
            // Returns an unconnected TLS socket from the same context. The connection manager
            // connects it later.
            return sslContext.getSocketFactory().createSocket();
        }
    }


    /**
     * Sends a GET to /service/checktimeusageweb for the given email and reduces the status to one
     * of three strings. The string is written into the shared static json and returned. On an IO
     * or encoding failure json is not assigned, and the previous value is returned.
     */
    public String activate_trial(String x) {

        SSLSocketFactory sslSocketFactory = null;
        URI uri = null;
        try {
            try {
                KeyStore trustStore = KeyStore.getInstance("AndroidCAStore");
                trustStore.load(null, null);

                sslSocketFactory = new SSLSocketFactory(trustStore);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
            HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sslSocketFactory, 443));

            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);

            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, registry);
            DefaultHttpClient httpClient = new DefaultHttpClient(cm, httpParams);

            String url=ApplicationSettings.getPref("url_address", null)+"/service/checktimeusageweb?userEmail="+URLEncoder.encode(String.valueOf(x), "UTF-8");

            try {
                // A URISyntaxException is printed and uri stays null, so the request below is
                // built with no target URI.
                uri = new URI(url);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            HttpGet httpGet = new HttpGet();
            httpGet.setURI(uri);
            // Only the status code is used. The response body is never read.
            HttpResponse httpResponse = FirebasePerfHttpClient.execute(httpClient, httpGet);
            final int STATUS = httpResponse.getStatusLine().getStatusCode();

            int status = httpResponse.getStatusLine().getStatusCode();
            Log.d("STATUS: " + status);

            // 200 maps to activated, 405 to already_activated, and any other status such as 404 or
            // 500 to error. Only this mapping decides the return value, and no preference is
            // written.
            if (status == 200) {
                json = "activated";
            } else if (status == 405) {
                json = "already_activated";
            } else json = "error";

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }



        // The return value is the static json, so a concurrent call on another instance can
        // replace it between the assignment above and this return.
        return json;

    }

    /**
     * Sends a GET to /service/checkaccountstatus for the email. 200 and 405 both set AccountStatus
     * in SharedPreferences and return Activated. Any other status returns error and leaves
     * AccountStatus unchanged.
     */
    public String checkAccountStatus(String x) {

        SSLSocketFactory sslSocketFactory = null;
        URI uri = null;
        try {
            try {
                KeyStore trustStore = KeyStore.getInstance("AndroidCAStore");
                trustStore.load(null, null);

                sslSocketFactory = new SSLSocketFactory(trustStore);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
            HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sslSocketFactory, 443));

            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);

            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, registry);
            DefaultHttpClient httpClient = new DefaultHttpClient(cm, httpParams);

            // The email is form-encoded into the query string in the same way as in
            // activate_trial.
            String url=ApplicationSettings.getPref("url_address", null)+"/service/checkaccountstatus?userEmail="+URLEncoder.encode(String.valueOf(x), "UTF-8");

            try {
                uri = new URI(url);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            HttpGet httpGet = new HttpGet();
            httpGet.setURI(uri);
            HttpResponse httpResponse = FirebasePerfHttpClient.execute(httpClient, httpGet);
            final int STATUS_OK = httpResponse.getStatusLine().getStatusCode();

            int status = httpResponse.getStatusLine().getStatusCode();
            Log.d("STATUS: " + status);

            // The result is stored in the shared static json as well as returned. Note the capital
            // A, which differs from the lowercase activated returned by activate_trial.
            if (status == 200) {
                json = "Activated";
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("AccountStatus", true);
                editor.apply();
            }
            else if (status == 405) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("AccountStatus", true);
                editor.apply();
                json = "Activated";
            }
            else
            {
                // The error path writes no preference, so a stored AccountStatus from an earlier
                // call is kept.
                json = "error";
            }


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // If the request threw, json keeps its previous value, which may be a string from a
        // different endpoint.
        return json;

    }

    /**
     * Sends a GET to /service/subscriptionplan and stores the message field of the response as
     * SubscriptionPlan in SharedPreferences. A non-200 response stores 0 instead. It returns the
     * shared static json, which this method never assigns.
     */
    public String getCurrentSubscriptionPlan(String x) {

        SSLSocketFactory sslSocketFactory = null;
        URI uri = null;
        // Stays null when the body is absent or not parseable JSON. On a 200 response that null is
        // then stored as SubscriptionPlan.
        String plan = null;
        try {
            try {
                KeyStore trustStore = KeyStore.getInstance("AndroidCAStore");
                trustStore.load(null, null);

                sslSocketFactory = new SSLSocketFactory(trustStore);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
            HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sslSocketFactory, 443));

            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);

            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, registry);
            DefaultHttpClient httpClient = new DefaultHttpClient(cm, httpParams);

            // This endpoint takes the parameter as UserEmail with a capital U, unlike the
            // userEmail query parameter used by the two methods above.
            String url=ApplicationSettings.getPref("url_address", null)+"/service/subscriptionplan?UserEmail="+URLEncoder.encode(String.valueOf(x), "UTF-8");

            try {
                uri = new URI(url);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            HttpGet httpGet = new HttpGet();
            httpGet.setURI(uri);
            HttpResponse httpResponse = FirebasePerfHttpClient.execute(httpClient, httpGet);

            HttpEntity httpEntity = httpResponse.getEntity();
            final int STATUS_OK = httpResponse.getStatusLine().getStatusCode();

            int status = httpResponse.getStatusLine().getStatusCode();
            // The body is read before the status is checked, so result is overwritten even for
            // error responses.
            if (httpEntity != null) {
                result = EntityUtils.toString(httpEntity);
                Log.d(" JSON Response: " + httpEntity.toString());
                try {
                    JSONObject jObj = new JSONObject(result);
                    // A missing message field throws JSONException, which is caught and printed,
                    // leaving plan null. A non-string value throws ClassCastException, which is
                    // not caught here and propagates to the caller.
                    plan = (String) jObj.get("message");
                    Log.d(plan);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            Log.d("STATUS: " + status);

            // Only status decides which value is stored. For example, a 200 whose body is
            // {"message":"2"} stores 2, and a 500 stores 0 whatever its body says.
            if (status == 200) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("SubscriptionPlan", plan);
                editor.apply();

            }
            else
            {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // 0 is written as a string, so readers use getString for SubscriptionPlan on both
                // paths.
                editor.putString("SubscriptionPlan", "0");
                editor.apply();
            }


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // The plan is not returned. Callers must read SubscriptionPlan from the default
        // SharedPreferences after this call.
        return json;

    }
}
