/*
 * Prepares a floor-plan map overlay in the background. The constructor starts a thread that
 * decodes a Base64 PNG saved under indoormapimage in the Indoormap preferences, or the bundled
 * plan drawable when none is saved. The thread then turns the image's pure black pixels
 * transparent and publishes the results in the static decodedImage and floorPlanImage fields. Both
 * fields stay null until the thread finishes, so readers must allow for that.
 */
package uk.co.talridor.rantcell.freeapppro.common.loadedData;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.ByteArrayOutputStream;

import uk.co.talridor.rantcell.freeapppro.common.R;

public class PreLoadedImage {

    private final Context mContext;
    private final SharedPreferences sharedpreferences;
    public static BitmapDescriptor floorPlanImage;
    public static Bitmap decodedImage;

    public PreLoadedImage(Context context) {
        mContext = context;
        // The Maps SDK must be initialized before BitmapDescriptorFactory is used, which the
        // background thread relies on.
        MapsInitializer.initialize(mContext);
        sharedpreferences = mContext.getSharedPreferences("Indoormap", Context.MODE_PRIVATE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                floorPlanImage = FloorPlanImage(sharedpreferences, mContext);
            }
        });
        thread.start();
    }


    /**
     * PNG is lossless, so the quality argument has no effect; DEFAULT Base64 inserts line breaks,
     * which decoding with DEFAULT accepts.
     */
    public String ConvertBitmapToString(Bitmap s) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        s.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.DEFAULT);

    }

    /**
     * The copy with mutable set to true is needed because setPixel throws on an immutable bitmap.
     * Only exact opaque black, 0xFF000000, becomes transparent; near-black pixels are kept.
     */
    private Bitmap getTransparentImage(Bitmap bitmap, SharedPreferences sharedpreferences, Context mContext) {
        Bitmap Indoormapbitmap;
        if (bitmap == null)
            Indoormapbitmap = ImageToBitMap(sharedpreferences, mContext);
        else
            Indoormapbitmap = bitmap;
        final int colorMatch = Color.parseColor("#000000");
        Bitmap myBitmap = Indoormapbitmap.copy(Bitmap.Config.ARGB_8888, true);
        for (int y = 0; y < myBitmap.getHeight(); y++) {
            for (int x = 0; x < myBitmap.getWidth(); x++) {
                if (myBitmap.getPixel(x, y) == colorMatch) {
                    myBitmap.setPixel(x, y, Color.TRANSPARENT);
                }
            }
        }
        myBitmap.setHasAlpha(true);
        return myBitmap;
    }

    private Bitmap ImageToBitMap(SharedPreferences sharedpreferences, Context mContext) {
        // The default argument is evaluated on every call, so the drawable is decoded and encoded
        // even when a stored image exists.
        String encodedImage = sharedpreferences.getString("indoormapimage", ConvertBitmapToString(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.plan)));
        byte[] b = Base64.decode(encodedImage, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
        return bitmap;
    }

    private BitmapDescriptor FloorPlanImage(SharedPreferences sharedpreferences, Context mContext) {
        decodedImage = ImageToBitMap(sharedpreferences, mContext);
        Log.d("testingtime", "run: " + decodedImage);
        // This log call runs its own full transparency pass, separate from the one returned below.
        Log.d("testingtime", "run: " + BitmapDescriptorFactory.fromBitmap(getTransparentImage(decodedImage, sharedpreferences, mContext)));
        return BitmapDescriptorFactory.fromBitmap(getTransparentImage(decodedImage,sharedpreferences, mContext));

    }
}
