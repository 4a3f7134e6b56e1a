/*
 * Downloads a floor-plan image through an HTTP POST with a JSON body and saves a processed copy
 * for the indoor map. doInBackground expects the URL in arg[0] and the body in arg[1]. It decodes
 * the Base64 response into a bitmap, clears opaque black pixels to transparent, stores the PNG as
 * Base64 under "indoormapimage" in the "Indoormap" preferences, and rebuilds the PreLoadedImage
 * caches. The outcome is passed as the text "true" or "false" to onPostExecute, which toasts it on
 * the UI thread. If the "IndoorPref" setting is on, it opens MapConfig either way.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.indoorsync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import uk.co.talridor.rantcell.freeapppro.common.indoormap.MapConfig;
import uk.co.talridor.rantcell.freeapppro.common.loadedData.PreLoadedImage;

class DownloadImage2 extends AsyncTask<String, Void, String> {
    // Download Image Using Http Post API
    Context context;

    public DownloadImage2(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {


    }

    @Override
    protected String doInBackground(String... arg) {

        Log.d("mapsave", "onPostExecute: " + arg[0]);
        URL url = null;

        try {
            // If the string is not a valid URL, url stays null and the task returns "false"
            // without any request.
            url = new URL(arg[0]);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (url != null) {
            HttpResponse response;
            HttpClient httpclient = null;

            try {

                HttpParams httpParameters = new BasicHttpParams();
                // 60000 ms, i.e. 60 s, used for both the connection timeout and the socket read
                // timeout.
                int timeout = 60000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
                HttpConnectionParams.setSoTimeout(httpParameters, timeout);

                httpclient = new DefaultHttpClient(httpParameters);
                HttpPost httppost = new HttpPost(url.toString());
                // arg[1] becomes the request body, sent with content type application/json.
                StringEntity se = new StringEntity(arg[1]);

                se.setContentType("application/json");
                httppost.setEntity(se);

                response = FirebasePerfHttpClient.execute(httpclient, httppost);
                // Only status 200 is treated as success. Any other code returns "false" without
                // reading the body.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.e("TEMpMESS SUCCESS");
                    String strImg = EntityUtils.toString(response.getEntity());
                    // The response text must be Base64. Bad input throws IllegalArgumentException,
                    // handled by the second catch below.
                    byte[] temp = Base64.decode(strImg, Base64.DEFAULT);
                    Bitmap dimg = BitmapFactory.decodeByteArray(temp, 0, temp.length);
                    // A null bitmap means the bytes were not a decodable image, and the task
                    // returns "false".
                    if (dimg != null) {
                        // A mutable ARGB_8888 copy is needed because setPixel fails on immutable
                        // bitmaps and the result needs an alpha channel.
                        Bitmap newBitmap = dimg.copy(Bitmap.Config.ARGB_8888, true);
                        // Color.parseColor("#000000") yields 0xFF000000, so only exact opaque
                        // black is cleared. For example, 0xFF000001 stays, while a match is set to
                        // 0, transparent black.
                        int alt = Color.parseColor("#000000");
                        for (int i = 0; i < newBitmap.getHeight(); i++) {
                            for (int j = 0; j < newBitmap.getWidth(); j++) {
                                if (newBitmap.getPixel(j, i) == alt) {

                                    newBitmap.setPixel(j, i, 0);

                                }
                            }
                        }
                        // Flags the bitmap as having alpha so the cleared pixels stay transparent
                        // when drawn and saved.
                        newBitmap.setHasAlpha(true);
                        SharedPreferences pre1 = context.getSharedPreferences("Indoormap", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor1 = pre1.edit();
//Convert bitmap to byte array
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // PNG preserves the transparency. The quality argument of 100 has no
                        // effect for this lossless format.
                        newBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        byte[] byteimage = bos.toByteArray();
                        editor1.putString("indoormapimage", Base64.encodeToString(byteimage, Base64.DEFAULT));
                        // apply() makes the new value visible in memory immediately and persists
                        // it asynchronously.
                        editor1.apply();

                        // Both cached fields are reset before the new PreLoadedImage is built, so
                        // the previous floor plan is not left in them.
                        PreLoadedImage.floorPlanImage = null;
                        PreLoadedImage.decodedImage = null;

                        // just assign instance
                        new PreLoadedImage(context);

                        uk.co.talridor.rantcell.freeapppro.common.Log.e("TEMpMESS SUCCESS123");
                        return "true";

                    }
                }

            } catch (IOException e) {
                uk.co.talridor.rantcell.freeapppro.common.Log.e("TEMpMESS FAILED" + e.getMessage());
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                uk.co.talridor.rantcell.freeapppro.common.Log.e("TEMpMESS FAILED" + e.getMessage());
                e.printStackTrace();
            } finally {
                if (httpclient != null) {
                    // Executes on success and failure alike once the client was created, closing
                    // its connections.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }

        return "false";
    }

    @Override
    protected void onPostExecute(String result) {

        // result is always one of the two strings doInBackground returns.
        if (result.equals("true")) {
            Toast.makeText(context, "Floor SUCCESSFULLY loaded", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "Floor load error", Toast.LENGTH_LONG).show();
        }
        // The map screen opens whenever this setting is on, even after "Floor load error".
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("IndoorPref", false)) {
            Intent intent = new Intent(context, MapConfig.class);
            context.startActivity(intent);
        }


    }

}
