/*
 * Downloads an image from the URL given to execute on a background thread, turns its exactly black
 * pixels transparent, and saves it as Base64-encoded PNG under "indoormapimage" in the "Indoormap"
 * preferences. After saving, it clears the PreLoadedImage statics and builds a new PreLoadedImage.
 * Any failure returns null, and onPostExecute shows a success or failure toast based on that
 * result.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.indoorsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import uk.co.talridor.rantcell.freeapppro.common.loadedData.PreLoadedImage;

class DownloadTask4 extends AsyncTask<String, Void, Bitmap> {
    Context context;

    public DownloadTask4(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Bitmap doInBackground(String... args) {
        Log.d("mapsave","onPostExecute: "+args[0]);

        URL url = null;
        try {
            // Only args[0] is read; a malformed URL leaves url null, so the task returns null
            // without connecting.
            url = new URL(args[0]);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }

        HttpURLConnection urlConnection = null;
        if (url != null) {
            try {
                // Both timeouts are 10 seconds, so a stalled server ends in an IOException rather
                // than a hung task.
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                // A body that is not a decodable image gives null here and falls through to the
                // null result.
                final Bitmap bmp = BitmapFactory.decodeStream(bufferedInputStream);
                if (bmp != null) {
                    // setPixel needs a mutable bitmap and the decoded one may be immutable, so the
                    // pixels go into a mutable ARGB_8888 copy that can hold alpha.
                    Bitmap bm = bmp.copy(Bitmap.Config.ARGB_8888, true);

                    // Make black pixels transparent
                    int black = Color.parseColor("#000000");
                    for (int y = 0; y < bm.getHeight(); y++) {
                        for (int x = 0; x < bm.getWidth(); x++) {
                            int color = bm.getPixel(x, y);
                            // Only exact opaque black, 0xFF000000, matches; a pixel such as
                            // 0xFF010101 stays as it is.
                            if (color == black) {
                                bm.setPixel(x, y, Color.TRANSPARENT);
                            }
                        }
                    }
                    bm.setHasAlpha(true);

                    SharedPreferences.Editor preferences = context.getSharedPreferences("Indoormap", Context.MODE_PRIVATE).edit();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless and keeps alpha, so the quality of 100 is ignored and the
                    // transparent pixels survive.
                    bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    String image = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                    preferences.putString("indoormapimage", image);

                    // apply() updates the in-memory preferences at once, so readers of this file
                    // see the new image before it reaches disk.
                    preferences.apply();

                    PreLoadedImage.floorPlanImage = null;
                    PreLoadedImage.decodedImage = null;

                    new PreLoadedImage(context);
                    uk.co.talridor.rantcell.freeapppro.common.Log.e("TEMpMESS SUCCESS");
                    return bm;


                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // On the main thread: a Toast made in doInBackground throws, as that thread has no looper.
        if (bitmap != null) {
            Toast.makeText(context, "Floor SUCCESSFUL", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "Floor plan download failed", Toast.LENGTH_SHORT).show();
        }
    }

}
