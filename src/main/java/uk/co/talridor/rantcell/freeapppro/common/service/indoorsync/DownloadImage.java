/*
 * Fetches a floor-plan image by POSTing a JSON body, stores a PNG copy with a transparent
 * background in preferences, and reports the outcome. doInBackground takes the URL in arg[0] and
 * the body in arg[1] and decodes the Base64 response into a bitmap. It then turns opaque black
 * pixels transparent, saves the result as Base64 under "indoormapimage", resets the PreLoadedImage
 * caches and returns "true" or "false" as text. onPostExecute runs on the UI thread and toasts the
 * outcome. When the "IndoorPref" setting is on, it also opens MapConfig, whatever the outcome.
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

class DownloadImage extends AsyncTask<String, Void, String> {
    // Download Image Using Http Post API
    Context context;

    public DownloadImage(Context context) {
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
            // A malformed URL leaves url null, which skips the request and ends in "false".
            url = new URL(arg[0]);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (url != null) {
            HttpResponse response;
            HttpClient httpclient = null;

            try {

                HttpParams httpParameters = new BasicHttpParams();
                // 60000 ms, that is 60 s, applied to both the connect timeout and the socket read
                // timeout.
                int timeout = 60000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
                HttpConnectionParams.setSoTimeout(httpParameters, timeout);

                httpclient = new DefaultHttpClient(httpParameters);
                HttpPost httppost = new HttpPost(url.toString());
                StringEntity se = new StringEntity(arg[1]);

                se.setContentType("application/json");
                httppost.setEntity(se);

                response = FirebasePerfHttpClient.execute(httpclient, httppost);
                // Any status other than 200 skips the body and ends in "false".
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.e("TEMpMESS SUCCESS");
                    String strImg = EntityUtils.toString(response.getEntity());
                    // The body is read as Base64 text. Invalid Base64 throws
                    // IllegalArgumentException, caught below and giving "false".
                    byte[] temp = Base64.decode(strImg, Base64.DEFAULT);
                    Bitmap dimg = BitmapFactory.decodeByteArray(temp, 0, temp.length);
                    // decodeByteArray returns null when the bytes are not a decodable image, which
                    // also ends in "false".
                    if (dimg != null) {
                        // The copy is mutable, which setPixel requires, and ARGB_8888 gives it an
                        // alpha channel to clear into.
                        Bitmap newBitmap = dimg.copy(Bitmap.Config.ARGB_8888, true);
                        // "#000000" parses to 0xFF000000, so only fully opaque pure black matches.
                        // A near-black pixel such as 0xFF010101 is kept, and a matching pixel
                        // becomes 0, fully transparent.
                        int alt = Color.parseColor("#000000");
                        for (int i = 0; i < newBitmap.getHeight(); i++) {
                            for (int j = 0; j < newBitmap.getWidth(); j++) {
                                if (newBitmap.getPixel(j, i) == alt) {

                                    newBitmap.setPixel(j, i, 0);

                                }
                            }
                        }
                        // Marks the bitmap as carrying alpha so the cleared pixels are treated as
                        // transparent.
                        newBitmap.setHasAlpha(true);
                        SharedPreferences pre1 = context.getSharedPreferences("Indoormap", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor1 = pre1.edit();
//Convert bitmap to byte array
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // PNG keeps the alpha channel. Being lossless, it ignores the quality
                        // value of 100.
                        newBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        byte[] byteimage = bos.toByteArray();
                        editor1.putString("indoormapimage", Base64.encodeToString(byteimage, Base64.DEFAULT));
                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background.
                        editor1.apply();

                        // Both cached fields are cleared before the new PreLoadedImage is built,
                        // so no earlier floor plan stays held in them.
                        PreLoadedImage.floorPlanImage = null;
                        PreLoadedImage.decodedImage = null;

                        // just assign instance
                        new PreLoadedImage(context);

                        uk.co.talridor.rantcell.freeapppro.common.Log.e("TEMpMESS SUCCESS123");
                        return "true";

                    }
                }

            } catch (IOException | IllegalArgumentException e) {
                uk.co.talridor.rantcell.freeapppro.common.Log.e("TEMpMESS FAILED" + e.getMessage());
                e.printStackTrace();
            } finally {
                if (httpclient != null) {
                    // Runs on every path once the client exists, releasing its connections.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }

        return "false";
    }

    @Override
    protected void onPostExecute(String result) {

        // Only "true" or "false" can arrive here, since those are the only values doInBackground
        // returns.
        if (result.equals("true")) {
            Toast.makeText(context, "Floor SUCCESSFULLY loaded", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "Floor load error", Toast.LENGTH_LONG).show();
        }
        // MapConfig opens after a failed load as well, as long as the setting is on.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("IndoorPref", false)) {
            Intent intent = new Intent(context, MapConfig.class);
            context.startActivity(intent);
        }


    }

}
