package uk.co.talridor.rantcell.freeapppro.common;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.preference.PreferenceManager;

import com.google.firebase.perf.network.FirebasePerfHttpClient;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.NumberFormat;
import java.text.ParseException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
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
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.Database;
import uk.co.talridor.rantcell.freeapppro.common.service.HTTPUtils;

public class AutoUploadBroadcastReceiver extends WakefulBroadcastReceiver {
    Context mContext;
    private String mDbName;
    private String mCampaignName;
    static MyTask objUploadTask;

    class MyTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    final class LBSUploadTask extends AsyncTask<Void, Integer, Void> {
        String data;

        public LBSUploadTask(String data) {
            this.data = data;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String strUrl = ApplicationSettings.getPref("url_address", null) + "/service/geohash?TestResultsSummary";
            HTTPUtils.postUploadToServer10secs(mContext, strUrl, data);
            return null;
        }
    }

    class EligibityAsyncTask extends AsyncTask<Void, Integer, Void> {

        public EligibityAsyncTask(Context context, String dbName, String campaignName) {
            mContext = context;
            mDbName = dbName;
            mCampaignName = campaignName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            String UserEmail = pref.getString("Email", null);

            try {
                JSONObject updates = new JSONObject();
                JSONObject UserInfo = new JSONObject();
                UserInfo.put("UserEmail", UserEmail);
                updates.put("UserInfo", UserInfo);

                String strUrl = ApplicationSettings.getPref("url_address", null) + "/service/checktimeusage";
                SSLSocketFactory client = null;

                try {
                    KeyStore localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    localTrustStore.load(null, null);

                    client = new HTTPUtils.SSLSocketFactoryEx(localTrustStore);
                    client.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                } catch (KeyStoreException d) {
                    d.printStackTrace();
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

                BasicHttpParams params = new BasicHttpParams();
                {
                    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                    HttpProtocolParams.setContentCharset(params, "UTF-8");
                }

                SchemeRegistry registry = new SchemeRegistry();
                {
                    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    registry.register(new Scheme("https", client, 443));
                }

                ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);

                DefaultHttpClient objClient = new DefaultHttpClient(manager, params);

                int connectionTimeout = 10000;
                int socketTimeout = 10000;
                HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
                HttpConnectionParams.setSoTimeout(params, socketTimeout);

                HttpPost httpPost = new HttpPost(strUrl);
                StringEntity se = new StringEntity(updates.toString());
                se.setContentType("application/json");
                httpPost.setEntity(se);

                HttpResponse response = FirebasePerfHttpClient.execute(objClient, httpPost);
                HttpEntity httpEntity = response.getEntity();

                BasicHttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
                HttpConnectionParams.setSoTimeout(httpParameters, 10000);

                //Checking response
                int statusCode = response.getStatusLine().getStatusCode();
                writeToFile("AUTO UPLOAD::Remaining time task status code is" + statusCode);

                if (statusCode == 200) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putBoolean("canSend", true);
                    editor.apply();

                    String text = EntityUtils.toString(httpEntity);
                    JSONObject response1 = new JSONObject(text);
                    String msg = (String) response1.get("message");
                    long remainingMinutes = 0;
                    try {
                        remainingMinutes = NumberFormat.getInstance().parse(msg).longValue();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    Database db = Database.openDatabase(mContext, mDbName);

                    long TestFirstTimeStamp = Database.getAllCampaignEventsFailedRowFirstTimeStamp(db);
                    long TestLastTimeStamp = Database.getAllCampaignEventsFailedRowLastTimeStamp(db);
                    long TestInMinutes = TestLastTimeStamp - TestFirstTimeStamp;

                    writeToFile("Eligibility task found remaining minutes as" + remainingMinutes);
                    if (remainingMinutes >= TestInMinutes) {
                        objUploadTask = new MyTask(ConnectionDetector.context, mDbName, mCampaignName);
                        objUploadTask.execute();
                    } else {
                        writeToFile("Eligibility task found remaining minutes as" + remainingMinutes + "and test minutes for campaign= " + mCampaignName + " is " + TestInMinutes + " . So cancelling auto upload");
                    }

                    db.closeDatabase();
                } else if (statusCode == 402) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putBoolean("canSend", false);
                    editor.apply();
                } else if (statusCode == 412) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putBoolean("canSend", false);
                    editor.apply();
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
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }
    }

    private static class ItemData implements Comparable<ItemData> {
        String dbName;
        Database.TestStatus status;
        long date;
        CampaignConfig config;
        private final Context context;

        public ItemData(Context context)
        {
            this.context = context;
        }

        public String getFormattedDate()
        {
            return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                    | DateUtils.FORMAT_ABBREV_MONTH);
        }

        // Newest items sort first
        @Override
        public int compareTo(ItemData another) {
            if (date > another.date) {
                return -1;
            }
            if (date < another.date) {
                return 1;
            }
            return 0;
        }

        @Override
        public String toString() {
            return String.format("%s: %s; %s", dbName, config.campaignName, getFormattedDate());
        }
    }
}
