/*
 * Gathers the helpers behind a network-monitoring screen. Radio technology names become numeric
 * codes, and those codes choose raw sound resources for handovers and idle reselections. The class
 * also keeps a four-slot history of recent cell IDs, with their colours and ARFCN values, for
 * display, and draws coloured markers and azimuth overlays on a GoogleMap. Tower data travels from
 * a server POST in getTowerDetailsFromServer into the "CellDetails" preference as a JSON array,
 * which getCellDetail reads back and createCellTower draws. History, previous values and
 * azimuthIconColor belong to each instance, the sound, bitmap and iperf conversion helpers are
 * static, and view or map changes are posted to the main looper.
 */
package uk.co.talridor.rantcell.freeapppro.common.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kotlin.text.Regex;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.talridor.rantcell.freeapppro.common.ApplicationSettings;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;

public class UtilsFunction {
    private static final String TAG = "UtilsFunction";
    /**
     * Four-slot history of cell IDs with index 0 the newest. An empty string marks a slot not yet
     * filled, and updateUIforCid skips drawing it. The colour and ARFCN arrays below are shifted
     * in step with this one, so index i in all three describes the same change.
     */
    private final String[] cIDArray = {"","","",""};
    private final String[] cColorArray = {"","","",""};
    private final String[] cArfcnArray = {"","","",""};
    /**
     * Filled by createCellTower and keyed by the integer CID, each value being the hex colour
     * string at the same index as the chosen azimuth icon. Nothing here clears it, so a CID seen
     * again overwrites its earlier colour.
     */
    public Map<Integer, String> azimuthIconColor;

    /**
     * Holds 360 drawables indexed by angle minus one, so angle 1 selects azimuth_1 and angle 360
     * selects azimuth_360. addCellDetailsToArray stores angle 0 as 360, which lands on the last
     * entry. An angle outside 1 to 360 would index past either end and throw
     * ArrayIndexOutOfBoundsException.
     */
    private final int[] azimuthIconArray = {R.drawable.azimuth_1, R.drawable.azimuth_2, R.drawable.azimuth_3,
            R.drawable.azimuth_4, R.drawable.azimuth_5, R.drawable.azimuth_6, R.drawable.azimuth_7,
            R.drawable.azimuth_8, R.drawable.azimuth_9, R.drawable.azimuth_10, R.drawable.azimuth_11,
            R.drawable.azimuth_12, R.drawable.azimuth_13, R.drawable.azimuth_14, R.drawable.azimuth_15,
            R.drawable.azimuth_16, R.drawable.azimuth_17, R.drawable.azimuth_18, R.drawable.azimuth_19,
            R.drawable.azimuth_20, R.drawable.azimuth_21, R.drawable.azimuth_22, R.drawable.azimuth_23,
            R.drawable.azimuth_24, R.drawable.azimuth_25, R.drawable.azimuth_26, R.drawable.azimuth_27,
            R.drawable.azimuth_28, R.drawable.azimuth_29, R.drawable.azimuth_30, R.drawable.azimuth_31,
            R.drawable.azimuth_32, R.drawable.azimuth_33, R.drawable.azimuth_34, R.drawable.azimuth_35,
            R.drawable.azimuth_36, R.drawable.azimuth_37, R.drawable.azimuth_38, R.drawable.azimuth_39,
            R.drawable.azimuth_40, R.drawable.azimuth_41, R.drawable.azimuth_42, R.drawable.azimuth_43,
            R.drawable.azimuth_44, R.drawable.azimuth_45, R.drawable.azimuth_46, R.drawable.azimuth_47,
            R.drawable.azimuth_48, R.drawable.azimuth_49, R.drawable.azimuth_50, R.drawable.azimuth_51,
            R.drawable.azimuth_52, R.drawable.azimuth_53, R.drawable.azimuth_54, R.drawable.azimuth_55,
            R.drawable.azimuth_56, R.drawable.azimuth_57, R.drawable.azimuth_58, R.drawable.azimuth_59,
            R.drawable.azimuth_60, R.drawable.azimuth_61, R.drawable.azimuth_62, R.drawable.azimuth_63,
            R.drawable.azimuth_64, R.drawable.azimuth_65, R.drawable.azimuth_66, R.drawable.azimuth_67,
            R.drawable.azimuth_68, R.drawable.azimuth_69, R.drawable.azimuth_70, R.drawable.azimuth_71,
            R.drawable.azimuth_72, R.drawable.azimuth_73, R.drawable.azimuth_74, R.drawable.azimuth_75,
            R.drawable.azimuth_76, R.drawable.azimuth_77, R.drawable.azimuth_78, R.drawable.azimuth_79,
            R.drawable.azimuth_80, R.drawable.azimuth_81, R.drawable.azimuth_82, R.drawable.azimuth_83,
            R.drawable.azimuth_84, R.drawable.azimuth_85, R.drawable.azimuth_86, R.drawable.azimuth_87,
            R.drawable.azimuth_88, R.drawable.azimuth_89, R.drawable.azimuth_90, R.drawable.azimuth_91,
            R.drawable.azimuth_92, R.drawable.azimuth_93, R.drawable.azimuth_94, R.drawable.azimuth_95,
            R.drawable.azimuth_96, R.drawable.azimuth_97, R.drawable.azimuth_98, R.drawable.azimuth_99,
            R.drawable.azimuth_100, R.drawable.azimuth_101, R.drawable.azimuth_102, R.drawable.azimuth_103,
            R.drawable.azimuth_104, R.drawable.azimuth_105, R.drawable.azimuth_106, R.drawable.azimuth_107,
            R.drawable.azimuth_108, R.drawable.azimuth_109, R.drawable.azimuth_110, R.drawable.azimuth_111,
            R.drawable.azimuth_112, R.drawable.azimuth_113, R.drawable.azimuth_114, R.drawable.azimuth_115,
            R.drawable.azimuth_116, R.drawable.azimuth_117, R.drawable.azimuth_118, R.drawable.azimuth_119,
            R.drawable.azimuth_120, R.drawable.azimuth_121, R.drawable.azimuth_122, R.drawable.azimuth_123,
            R.drawable.azimuth_124, R.drawable.azimuth_125, R.drawable.azimuth_126, R.drawable.azimuth_127,
            R.drawable.azimuth_128, R.drawable.azimuth_129, R.drawable.azimuth_130, R.drawable.azimuth_131,
            R.drawable.azimuth_132, R.drawable.azimuth_133, R.drawable.azimuth_134, R.drawable.azimuth_135,
            R.drawable.azimuth_136, R.drawable.azimuth_137, R.drawable.azimuth_138, R.drawable.azimuth_139,
            R.drawable.azimuth_140, R.drawable.azimuth_141, R.drawable.azimuth_142, R.drawable.azimuth_143,
            R.drawable.azimuth_144, R.drawable.azimuth_145, R.drawable.azimuth_146, R.drawable.azimuth_147,
            R.drawable.azimuth_148, R.drawable.azimuth_149, R.drawable.azimuth_150, R.drawable.azimuth_151,
            R.drawable.azimuth_152, R.drawable.azimuth_153, R.drawable.azimuth_154, R.drawable.azimuth_155,
            R.drawable.azimuth_156, R.drawable.azimuth_157, R.drawable.azimuth_158, R.drawable.azimuth_159,
            R.drawable.azimuth_160, R.drawable.azimuth_161, R.drawable.azimuth_162, R.drawable.azimuth_163,
            R.drawable.azimuth_164, R.drawable.azimuth_165, R.drawable.azimuth_166, R.drawable.azimuth_167,
            R.drawable.azimuth_168, R.drawable.azimuth_169, R.drawable.azimuth_170, R.drawable.azimuth_171,
            R.drawable.azimuth_172, R.drawable.azimuth_173, R.drawable.azimuth_174, R.drawable.azimuth_175,
            R.drawable.azimuth_176, R.drawable.azimuth_177, R.drawable.azimuth_178, R.drawable.azimuth_179,
            R.drawable.azimuth_180, R.drawable.azimuth_181, R.drawable.azimuth_182, R.drawable.azimuth_183,
            R.drawable.azimuth_184, R.drawable.azimuth_185, R.drawable.azimuth_186, R.drawable.azimuth_187,
            R.drawable.azimuth_188, R.drawable.azimuth_189, R.drawable.azimuth_190, R.drawable.azimuth_191,
            R.drawable.azimuth_192, R.drawable.azimuth_193, R.drawable.azimuth_194, R.drawable.azimuth_195,
            R.drawable.azimuth_196, R.drawable.azimuth_197, R.drawable.azimuth_198, R.drawable.azimuth_199,
            R.drawable.azimuth_200, R.drawable.azimuth_201, R.drawable.azimuth_202, R.drawable.azimuth_203,
            R.drawable.azimuth_204, R.drawable.azimuth_205, R.drawable.azimuth_206, R.drawable.azimuth_207,
            R.drawable.azimuth_208, R.drawable.azimuth_209, R.drawable.azimuth_210, R.drawable.azimuth_211,
            R.drawable.azimuth_212, R.drawable.azimuth_213, R.drawable.azimuth_214, R.drawable.azimuth_215,
            R.drawable.azimuth_216, R.drawable.azimuth_217, R.drawable.azimuth_218, R.drawable.azimuth_219,
            R.drawable.azimuth_220, R.drawable.azimuth_221, R.drawable.azimuth_222, R.drawable.azimuth_223,
            R.drawable.azimuth_224, R.drawable.azimuth_225, R.drawable.azimuth_226, R.drawable.azimuth_227,
            R.drawable.azimuth_228, R.drawable.azimuth_229, R.drawable.azimuth_230, R.drawable.azimuth_231,
            R.drawable.azimuth_232, R.drawable.azimuth_233, R.drawable.azimuth_234, R.drawable.azimuth_235,
            R.drawable.azimuth_236, R.drawable.azimuth_237, R.drawable.azimuth_238, R.drawable.azimuth_239,
            R.drawable.azimuth_240, R.drawable.azimuth_241, R.drawable.azimuth_242, R.drawable.azimuth_243,
            R.drawable.azimuth_244, R.drawable.azimuth_245, R.drawable.azimuth_246, R.drawable.azimuth_247,
            R.drawable.azimuth_248, R.drawable.azimuth_249, R.drawable.azimuth_250, R.drawable.azimuth_251,
            R.drawable.azimuth_252, R.drawable.azimuth_253, R.drawable.azimuth_254, R.drawable.azimuth_255,
            R.drawable.azimuth_256, R.drawable.azimuth_257, R.drawable.azimuth_258, R.drawable.azimuth_259,
            R.drawable.azimuth_260, R.drawable.azimuth_261, R.drawable.azimuth_262, R.drawable.azimuth_263,
            R.drawable.azimuth_264, R.drawable.azimuth_265, R.drawable.azimuth_266, R.drawable.azimuth_267,
            R.drawable.azimuth_268, R.drawable.azimuth_269, R.drawable.azimuth_270, R.drawable.azimuth_271,
            R.drawable.azimuth_272, R.drawable.azimuth_273, R.drawable.azimuth_274, R.drawable.azimuth_275,
            R.drawable.azimuth_276, R.drawable.azimuth_277, R.drawable.azimuth_278, R.drawable.azimuth_279,
            R.drawable.azimuth_280, R.drawable.azimuth_281, R.drawable.azimuth_282, R.drawable.azimuth_283,
            R.drawable.azimuth_284, R.drawable.azimuth_285, R.drawable.azimuth_286, R.drawable.azimuth_287,
            R.drawable.azimuth_288, R.drawable.azimuth_289, R.drawable.azimuth_290, R.drawable.azimuth_291,
            R.drawable.azimuth_292, R.drawable.azimuth_293, R.drawable.azimuth_294, R.drawable.azimuth_295,
            R.drawable.azimuth_296, R.drawable.azimuth_297, R.drawable.azimuth_298, R.drawable.azimuth_299,
            R.drawable.azimuth_300, R.drawable.azimuth_301, R.drawable.azimuth_302, R.drawable.azimuth_303,
            R.drawable.azimuth_304, R.drawable.azimuth_305, R.drawable.azimuth_306, R.drawable.azimuth_307,
            R.drawable.azimuth_308, R.drawable.azimuth_309, R.drawable.azimuth_310, R.drawable.azimuth_311,
            R.drawable.azimuth_312, R.drawable.azimuth_313, R.drawable.azimuth_314, R.drawable.azimuth_315,
            R.drawable.azimuth_316, R.drawable.azimuth_317, R.drawable.azimuth_318, R.drawable.azimuth_319,
            R.drawable.azimuth_320, R.drawable.azimuth_321, R.drawable.azimuth_322, R.drawable.azimuth_323,
            R.drawable.azimuth_324, R.drawable.azimuth_325, R.drawable.azimuth_326, R.drawable.azimuth_327,
            R.drawable.azimuth_328, R.drawable.azimuth_329, R.drawable.azimuth_330, R.drawable.azimuth_331,
            R.drawable.azimuth_332, R.drawable.azimuth_333, R.drawable.azimuth_334, R.drawable.azimuth_335,
            R.drawable.azimuth_336, R.drawable.azimuth_337, R.drawable.azimuth_338, R.drawable.azimuth_339,
            R.drawable.azimuth_340, R.drawable.azimuth_341, R.drawable.azimuth_342, R.drawable.azimuth_343,
            R.drawable.azimuth_344, R.drawable.azimuth_345, R.drawable.azimuth_346, R.drawable.azimuth_347,
            R.drawable.azimuth_348, R.drawable.azimuth_349, R.drawable.azimuth_350, R.drawable.azimuth_351,
            R.drawable.azimuth_352, R.drawable.azimuth_353, R.drawable.azimuth_354, R.drawable.azimuth_355,
            R.drawable.azimuth_356, R.drawable.azimuth_357, R.drawable.azimuth_358, R.drawable.azimuth_359,
            R.drawable.azimuth_360};

    /**
     * Queried by updateUIforCid for the ARFCN current at the moment a cell change is recorded.
     */
    NetworkMonitor mNetworkMonitor;
    /**
     * The last recorded CID and ARFCN both start empty, so a first call whose CID is also empty
     * records nothing. previousArfcn is only ever set from the monitor's value inside
     * updateUIforCid.
     */
    private String previousCid = "";
    private String previousArfcn = "";

    public UtilsFunction(NetworkMonitor mNetworkMonitor) {
        this.mNetworkMonitor = mNetworkMonitor;
        azimuthIconColor = new HashMap<>();
    }

    /**
     * The "CellDetails" value comes from the default shared preferences. If it is missing (the ""
     * default) or is not valid JSON array text, the constructor throws JSONException and an empty
     * array is returned instead. Callers therefore always receive a non-null array and can loop
     * over it directly.
     */
    public static JSONArray getCellDetail(Context applicationContext) {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        String oldNeighbourCell = sharedPrefs.getString("CellDetails", "");
        JSONArray arrayObj = null;
        try {
            arrayObj = new JSONArray(oldNeighbourCell);
        } catch (JSONException e) {
            e.printStackTrace();
            arrayObj = new JSONArray();
        }
        return arrayObj;
    }

    /**
     * Synchronized on the class, so concurrent callers create and start players one at a time.
     * Nothing is played when context is null. Each call makes its own MediaPlayer.
     */
    public static synchronized void playSound(Context context, int resource) {
        if (context != null) {
            MediaPlayer mediaPlayer = MediaPlayer.create(context, resource);

            // The completion listener resets and releases the player once it finishes. Without it,
            // every sound played would keep a native player alive.
            mediaPlayer.setOnCompletionListener(mp -> {
                mp.reset();
                mp.release();
            });
            mediaPlayer.start();
        }
    }

    /**
     * Returns a raw resource id or -1 and plays nothing itself; callers pass the result on, for
     * example to playSound. Data codes are checked first so that a switch between LTE-family (5)
     * and 5G (6) data produces its own sound. When that case does not apply, the choice depends on
     * the current network code and then on the previous one.
     */
    public static synchronized int playSoundBasedOnNetworkChanges(boolean handOverFailed, String cNetwork, String pNetwork, String cData, String pData) {
        int currentNetwork = getNetworkCode(cNetwork);
        int previousNetwork = getNetworkCode(pNetwork);
        int currentData = getDataCode(cData);
        int previousData = getDataCode(pData);

        // Example: pData "LTE" gives 5 and cData "5G" gives 6, so the result is
        // handover_5g_connected. Going the other way returns handover_5g_disconnected. Any other
        // data change, such as wifi (2) to LTE (5), falls through to the network switch.
        if (currentData != previousData) {
            if ((currentData == 5 || currentData == 6) && (previousData == 5 || previousData == 6)) {
                if (currentData == 6) {
                    return R.raw.handover_5g_connected;
                } else
                    return R.raw.handover_5g_disconnected;
            }
        }

        // getNetworkCode folds "5G" into 5, so currentNetwork here can only be 0, 3, 4 or 5. Any
        // unrecognised current technology gives code 0 and returns -1.
        switch (currentNetwork) {
            case 3:
                return get2gSound(handOverFailed, previousNetwork);
            case 4:
                return get3gSound(handOverFailed, previousNetwork);
            case 5:
                return get4gSound(handOverFailed, previousNetwork);
            default:
                return -1;
        }
    }

    // handover into 2G; the sound names the network it came from
    private static int get2gSound(boolean handOverFailed, int previousNetwork) {
        // A previous code equal to the current one (3 here) selects the generic
        // handover_failed/handover_success pair, and the other codes select a from-to sound. Any
        // previous code not listed, such as 0, leaves the switch and returns -1.
        switch (previousNetwork) {
            case 3:
                if (handOverFailed) {
                    return R.raw.handover_failed;
                } else {
                    return R.raw.handover_success;
                }
            case 4:
                if (handOverFailed) {
                    return R.raw.handover_3g_2g_failed;
                } else {
                    return R.raw.handover_3g_2g_success;
                }

            case 5:
                if (handOverFailed) {
                    return R.raw.handover_4g_2g_failed;
                } else {
                    return R.raw.handover_4g_2g_success;
                }

            case 6:
                if (handOverFailed) {
                    return R.raw.handover_5g_2g_failed;
                } else {
                    return R.raw.handover_5g_2g_success;
                }
        }
        return -1;
    }

    // handover into 3G; the sound names the network it came from
    private static int get3gSound(boolean handOverFailed, int previousNetwork) {
        // Same pattern as get2gSound: previous code 4 gives the generic pair, codes 3, 5 and 6
        // give from-to sounds, and anything else gives -1.
        switch (previousNetwork) {
            case 3:
                if (handOverFailed) {
                    return R.raw.handover_2g_3g_failed;
                } else {
                    return R.raw.handover_2g_3g_success;
                }
            case 4:
                if (handOverFailed) {
                    return R.raw.handover_failed;
                } else {
                    return R.raw.handover_success;
                }

            case 5:
                if (handOverFailed) {
                    return R.raw.handover_4g_3g_failed;
                } else {
                    return R.raw.handover_4g_3g_success;
                }

            case 6:
                if (handOverFailed) {
                    return R.raw.handover_5g_3g_failed;
                } else {
                    return R.raw.handover_5g_3g_success;
                }
        }
        return -1;
    }

    // handover into 4G; the sound names the network it came from
    private static int get4gSound(boolean handOverFailed, int previousNetwork) {
        // Same pattern: previous code 5 gives the generic pair, codes 3, 4 and 6 give from-to
        // sounds, and anything else gives -1.
        switch (previousNetwork) {
            case 3:
                if (handOverFailed) {
                    return R.raw.handover_2g_4g_failed;
                } else {
                    return R.raw.handover_2g_4g_success;
                }
            case 4:
                if (handOverFailed) {
                    return R.raw.handover_3g_4g_failed;
                } else {
                    return R.raw.handover_3g_4g_success;
                }

            case 5:
                if (handOverFailed) {
                    return R.raw.handover_failed;
                } else {
                    return R.raw.handover_success;
                }

            case 6:
                if (handOverFailed) {
                    return R.raw.handover_5g_4g_failed;
                } else {
                    return R.raw.handover_5g_4g_success;
                }
        }
        return -1;
    }

    // handover into 5G; the sound names the network it came from
    private static int get5gSound(boolean handOverFailed, int previousNetwork) {
        // Same pattern: previous code 6 gives the generic pair, codes 3 to 5 give from-to sounds,
        // and anything else gives -1.
        switch (previousNetwork) {
            case 3:
                if (handOverFailed) {
                    return R.raw.handover_2g_5g_failed;
                } else {
                    return R.raw.handover_2g_5g_success;
                }
            case 4:
                if (handOverFailed) {
                    return R.raw.handover_3g_5g_failed;
                } else {
                    return R.raw.handover_3g_5g_success;
                }

            case 5:
                if (handOverFailed) {
                    return R.raw.handover_4g_5g_failed;
                } else {
                    return R.raw.handover_4g_5g_success;
                }

            case 6:
                if (handOverFailed) {
                    return R.raw.handover_failed;
                } else {
                    return R.raw.handover_success;
                }
        }
        return -1;
    }

    /**
     * Matching is exact and case-sensitive on the literal strings below; a null argument makes the
     * string switch throw NullPointerException. Unlike getNetworkCode, this keeps "none"/"NONE"
     * (1), "wifi"/"WIFI" (2) and "5G" (6) as separate codes, and every other string gives 0.
     */
    public static int getDataCode(String technology) {
        switch (technology) {
            case "GSM":
            case "EDGE":
            case "GPRS":
                return 3;
            case "HSPA":
            case "UMTS":
            case "HSDPA":
            case "HSPA+":
            case "HSUPA":
                return 4;
            case "LTE":
            case "LTE+":
                return 5;
            case "none":
            case "NONE":
                return 1;
            case "wifi":
            case "WIFI":
                return 2;
            case "5G":
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Shares codes 3 to 5 with getDataCode but maps "5G" to 5, the same as LTE. "none" and "wifi"
     * are not listed here and give 0, like any unknown or differently cased string.
     */
    public static int getNetworkCode(String technology) {
        switch (technology) {
            case "GSM":
            case "EDGE":
            case "GPRS":
                return 3;
            case "HSPA":
            case "UMTS":
            case "HSDPA":
            case "HSPA+":
            case "HSUPA":
                return 4;
            case "LTE":
            case "LTE+":
            case "5G":
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Returns a raw resource id for a change between technologies. Equal codes return
     * cell_reselected, which includes the case where both strings are unknown (0 == 0). Example:
     * pTechnology "UMTS" (4) and technology "LTE" (5) give cell_3g_to_4g. A known current code
     * with an unmatched previous code also gives cell_reselected. An unknown current code with a
     * known previous code reaches the end and returns -1.
     */
    public static int getHandoverSoundForIdleMode(String technology, String pTechnology) {
        int code = getNetworkCode(technology);
        int pCode = getNetworkCode(pTechnology);
        if (pCode == code) {
            return R.raw.cell_reselected;
        }

        switch (code) {
            case 3:
                switch (pCode) {
                    case 4:
                        return R.raw.cell_3g_to_2g;
                    case 5:
                        return R.raw.cell_4g_to_2g;
                    default:
                        return R.raw.cell_reselected;
                }
            case 4:
                switch (pCode) {
                    case 3:
                        return R.raw.cell_2g_to_3g;
                    case 5:
                        return R.raw.cell_4g_to_3g;
                    default:
                        return R.raw.cell_reselected;
                }
            case 5:
                switch (pCode) {
                    case 3:
                        return R.raw.cell_2g_to_4g;
                    case 4:
                        return R.raw.cell_3g_to_4g;
                    default:
                        return R.raw.cell_reselected;
                }
        }
        return -1;
    }

    /**
     * Compares the running version name, ignoring case, against the stored
     * "PreviouslyInstalledAppVersion" preference, whose default is "Unknown". It returns true only
     * when the two match and false for a null context. When getAppVersion fails it yields "0",
     * which matches only a stored "0".
     */
    public static boolean isOldApp(Context context) {

        if( context != null) {
            String previouslyInstalledVersion = ApplicationSettings.getPref("PreviouslyInstalledAppVersion", "Unknown");
            if (getAppVersion(context).equalsIgnoreCase(previouslyInstalledVersion)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Reads versionName for this package. A null context or a failed lookup yields "0" rather than
     * throwing.
     */
    public static String getAppVersion(Context context) {
        if (context != null) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return "0";
    }

    /**
     * The view lookup runs on the calling thread, but the text and colour are set inside a
     * runnable posted to the main looper, so this may be called from a worker thread. An empty
     * colour string leaves the view's current text colour unchanged.
     */
    private void updateTextColorAndText(int id, String text, String color, View view) {
        final TextView cid_text = view.findViewById(id);
        new Handler(Looper.getMainLooper()).post(() -> {
            cid_text.setText(text);
            if (!(color.equals(""))) {
                cid_text.setTextColor(stringTOColor(color));
            }
        });
    }

    /**
     * Text containing "#" goes straight to Color.parseColor. Any other text is right-padded with
     * zeros to six characters or cut to its last six, then prefixed with "#". Example: "FF"
     * becomes "FF0000", which is red, and "AABBCCDD" keeps "BBCCDD". Characters that are not hex
     * digits make Color.parseColor throw IllegalArgumentException.
     */
    private int stringTOColor(String colorCode) {
        if (colorCode.contains("#")) {
            return Color.parseColor(colorCode);
        }
        if (colorCode.length() < 6) {
            int padNumber = 6 - colorCode.length();
            while (padNumber > 0) {
                padNumber--;
                colorCode = String.format("%s0", colorCode);
            }
        } else if (colorCode.length() > 6) {
            colorCode = colorCode.substring(colorCode.length() - 6);
        }
        return Color.parseColor("#" + colorCode);
    }

    /**
     * Records a change only when the CID differs from the last recorded one, or when the last
     * recorded ARFCN was "NS"; the second case lets the same CID enter the history again. Example:
     * a history of [A, "", "", ""] with new CID B becomes [B, A, "", ""], and the oldest entry
     * drops off once all four slots are full. Calling again with B while the ARFCN is not "NS"
     * does nothing.
     */
    public void updateUIforCid(String currentCid, String currentColor, View view) {
        if (!previousCid.equals(currentCid) || previousArfcn.equals("NS")) {
            previousCid = currentCid;

            //shift the history by one slot, newest first
            cIDArray[3] = cIDArray[2];
            cIDArray[2] = cIDArray[1];
            cIDArray[1] = cIDArray[0];
            cIDArray[0] = currentCid;

            cColorArray[3] = cColorArray[2];
            cColorArray[2] = cColorArray[1];
            cColorArray[1] = cColorArray[0];
            cColorArray[0] = currentColor;

            cArfcnArray[3] = cArfcnArray[2];
            cArfcnArray[2] = cArfcnArray[1];
            cArfcnArray[1] = cArfcnArray[0];
            // The ARFCN is not a parameter; it is read from the monitor at the moment of the
            // change. previousArfcn copies it so the "NS" test above applies on the next call.
            cArfcnArray[0] = mNetworkMonitor.getCurrentArfcn();
            previousArfcn = cArfcnArray[0];

            // Each slot index maps to a fixed pair of text views, CID and ARFCN, both drawn in
            // that slot's colour. Slots with an empty CID are skipped, so their views keep
            // whatever they showed before.
            for (int i = 0; i < cIDArray.length; i++) {

                if (!cIDArray[i].equals("")) {
                    switch (i) {
                        case 0:
                            updateTextColorAndText(R.id.recent_cid_changes1, cIDArray[i], cColorArray[i], view);
                            updateTextColorAndText(R.id.recent_arfcn_changes1, cArfcnArray[i], cColorArray[i], view);
                            break;
                        case 1:
                            updateTextColorAndText(R.id.recent_cid_changes2, cIDArray[i], cColorArray[i], view);
                            updateTextColorAndText(R.id.recent_arfcn_changes2, cArfcnArray[i], cColorArray[i], view);
                            break;
                        case 2:
                            updateTextColorAndText(R.id.recent_cid_changes3, cIDArray[i], cColorArray[i], view);
                            updateTextColorAndText(R.id.recent_arfcn_changes3, cArfcnArray[i], cColorArray[i], view);
                            break;
                        case 3:
                            updateTextColorAndText(R.id.recent_cid_changes4, cIDArray[i], cColorArray[i], view);
                            updateTextColorAndText(R.id.recent_arfcn_changes4, cArfcnArray[i], cColorArray[i], view);
                            break;
                    }
                }
            }
        }
    }

    /**
     * The icon is built on the calling thread, while adding the marker and moving the camera are
     * posted together to the main looper. A null map means nothing happens. Each call adds a new
     * marker and removes none, so markers pile up along the route, and the camera jumps to the
     * latest one without animation.
     */
    public void setNewMarker(double lat, double lng, String colorCode, GoogleMap mapView) {
        LatLng netLocation = new LatLng(lat, lng);
        if (mapView != null) {
            BitmapDescriptor currentIcon;
            Drawable roundedBitMap = getRoundRect(colorCode);
            Bitmap bmp = drawableToBitmap(roundedBitMap);
            currentIcon = BitmapDescriptorFactory.fromBitmap(bmp);

            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(() -> {
                mapView.addMarker(new MarkerOptions().position(netLocation)).setIcon(currentIcon);
                mapView.moveCamera(CameraUpdateFactory.newLatLng(netLocation));
            });
        }
    }

    /**
     * A BitmapDrawable that already has a bitmap is returned as that same bitmap object, not a
     * copy. Any other drawable is rendered into a new ARGB_8888 bitmap at its intrinsic size. The
     * ShapeDrawable from getRoundRect has no intrinsic size set, so it takes the 25x25 branch.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(25, 25, Bitmap.Config.ARGB_8888); // no intrinsic size, use a 25x25 bitmap
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds must cover the canvas before drawing. Without them a ShapeDrawable draws into an
        // empty rectangle and the bitmap stays transparent.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The eight radii are x and y pairs for the four corners, each 25 pixels. The fill colour goes
     * through stringTOColor, so bare hex codes without "#" are accepted and padded or trimmed as
     * described there.
     */
    public Drawable getRoundRect(String color) {
        float[] radius = new float[]{25, 25, 25, 25, 25, 25, 25, 25};
        RoundRectShape rect = new RoundRectShape(radius, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rect);
        drawable.getPaint().setColor(stringTOColor(color));
        drawable.getPaint().setStyle(Paint.Style.FILL);
        drawable.getPaint().setAntiAlias(true);
        drawable.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
        return drawable;
    }

    /**
     * Draws every tower stored under "CellDetails". For each entry, AzimuthAngle minus one selects
     * the icon and the colour from the azimuth_hex_color_code resource array; angle 90, for
     * example, uses azimuth_90 and colour entry 89. That resource array needs an entry for every
     * angle used. AzimuthAngle is stored as a string, and JSONObject.getInt parses numeric
     * strings. An entry with missing or malformed fields throws JSONException, which is printed,
     * and the loop moves on to the next entry. Each call adds the overlays again without removing
     * earlier ones.
     */
    public void createCellTower(Context applicationContext, GoogleMap mMap) {

            JSONArray myArray = getCellDetail(applicationContext);

            String[] azimuthHexColorCode = applicationContext.getResources().getStringArray(R.array.azimuth_hex_color_code);
            if (myArray.length() != 0) {
                for (int i = 0; i < myArray.length(); i++) {
                    try {
                        JSONObject oldObj = new JSONObject(myArray.get(i).toString());
                        Log.d("celltest", "CreateCellTower: "+myArray.get(i).toString());
                        LatLng arrayLatLng = new LatLng(oldObj.getDouble("Lat"), oldObj.getDouble("Long"));
                        BitmapDescriptor bitDes = BitmapDescriptorFactory.fromResource(azimuthIconArray[oldObj.getInt("AzimuthAngle") - 1]);
                        azimuthIconColor.put(oldObj.getInt("CID"), azimuthHexColorCode[oldObj.getInt("AzimuthAngle") - 1]);
                        addAzimuthIconToMap(mMap, bitDes, arrayLatLng);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

    }

    /**
     * Both descriptors are made on the calling thread, and the overlay calls are posted to the
     * main looper. The azimuth image and the dot image are placed at the same point, each 100 by
     * 100 in GroundOverlayOptions units, which are metres.
     */
    private void addAzimuthIconToMap(GoogleMap mMap, BitmapDescriptor bitDes, LatLng arrayLatLng) {
        BitmapDescriptor bitDesCircle = BitmapDescriptorFactory.fromResource(R.drawable.azimuth_dot);
        new Handler(Looper.getMainLooper()).post(() -> {
            mMap.addGroundOverlay(new GroundOverlayOptions().
                    image(bitDes).position(arrayLatLng, 100, 100));
            mMap.addGroundOverlay(new GroundOverlayOptions().
                    image(bitDesCircle).position(arrayLatLng, 100, 100));
        });
    }

    /**
     * Sends the first JSONObject parameter as a JSON POST body to the given URL off the UI thread.
     * On the UI thread it then reads the "message" array and, for each tower whose azimuth for its
     * technology is usable, appends an entry to the stored "CellDetails" array and the CID to
     * cellList. The layout and context are held through weak references, so the task does not keep
     * them alive. The adapter, list, dialog and preferences are held strongly.
     */
    public static class getTowerDetailsFromServer extends AsyncTask<JSONObject, Void, String> {

        private final SharedPreferences sharedPrefs;
        private final ArrayAdapter<String> adapter;
        private final List<String> cellList;
        private final AlertDialog alertDialog;
        private final String CellTowerForUrl;
        private final WeakReference<View> referenceCellTowerLayout;
        private final WeakReference<Context> referenceContext;

        public getTowerDetailsFromServer(View cellFragLayout, Context applicationContext, String celltowerBaseUrl,
                                         SharedPreferences sharedPrefs, ArrayAdapter<String> adapter, List<String> cellList, AlertDialog alertDialog) {
            this.CellTowerForUrl = celltowerBaseUrl;
            this.sharedPrefs = sharedPrefs;
            this.referenceCellTowerLayout = new WeakReference<>(cellFragLayout);
            this.referenceContext = new WeakReference<>(applicationContext);
            this.adapter = adapter;
            this.cellList = cellList;
            this.alertDialog = alertDialog;
        }

        /**
         * Only jsonObjects[0] is used, and an empty varargs call would throw
         * ArrayIndexOutOfBoundsException. Connect and socket timeouts are both 10 seconds.
         * FirebasePerfHttpClient.execute performs the request while recording it for Firebase
         * Performance Monitoring. An IOException is printed and falls through to return "". The
         * finally block shuts the connection manager down on every path.
         */
        @Override
        protected String doInBackground(JSONObject... jsonObjects) {
            //Create an HTTPClient
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            HttpConnectionParams.setSoTimeout(httpParameters, 10000);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            try {
                HttpPost httpPost = new HttpPost(CellTowerForUrl);
                StringEntity stringEntity = new StringEntity(jsonObjects[0].toString());
                stringEntity.setContentType("application/json");
                httpPost.setEntity(stringEntity);
                //Execute HTTP Post Request
                HttpResponse response = FirebasePerfHttpClient.execute(httpClient, httpPost);
                // Read the response
                String response_str = EntityUtils.toString(response.getEntity());
                return response_str;

            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            // An empty result cannot be parsed as a JSONObject in onPostExecute. That throws
            // JSONException there and shows the connectivity toast.
            return "";
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        protected void onPostExecute(String s) {
            // The list is cleared and the adapter refreshed before the weak references are
            // checked. Earlier results therefore disappear even when the layout or context is gone
            // and nothing else runs.
            cellList.clear();
            adapter.notifyDataSetChanged();
            View cellFragLayout = referenceCellTowerLayout.get();
            Context applicationContext = referenceContext.get();
            if(cellFragLayout != null && applicationContext != null){
                final ProgressBar cellTowerProgressBar = cellFragLayout.findViewById(R.id.cell_progress_bar);
                cellTowerProgressBar.setVisibility(View.GONE);
                try {
                    JSONArray arrayObj;
                    // The response must be a JSON object with a "message" array. Anything else,
                    // including "" from a failed request, goes to the catch block below.
                    JSONObject myJsonObj = new JSONObject(s);
                    arrayObj = myJsonObj.getJSONArray("message");
                    if (!(arrayObj.length() == 0)) {
                        for (int i = 0; i < arrayObj.length(); i++) {
                            JSONObject getCidData = arrayObj.getJSONObject(i);
                            Log.d("celldetailes", "onPostExecute: " + getCidData.toString());
                            // The "technology" value picks the nested object and its azimuth
                            // field; values other than "2G", "3G" and "4G" are skipped.
                            // JSONObject.getString turns a JSON null into the text "null", which
                            // is why that string is checked before adding.
                            switch (getCidData.getString("technology")) {

                                case "2G":
                                    String twogAzimuth = getCidData.getJSONObject("2G").getString("twogAzimuth");
                                    if (!twogAzimuth.equals("null")) {
                                        addCellDetailsToArray(applicationContext, getCidData, twogAzimuth);
                                    }
                                    break;
                                case "3G":
                                    String threegAzimuth = getCidData.getJSONObject("3G").getString("threegAzimuth");
                                    if (!threegAzimuth.equals("null")) {
                                        addCellDetailsToArray(applicationContext, getCidData, threegAzimuth);
                                    }
                                    break;
                                case "4G":
                                    String fourgAzimuth = getCidData.getJSONObject("4G").getString("fourgAzimuth");
                                    if (!fourgAzimuth.equals("null")) {
                                        addCellDetailsToArray(applicationContext, getCidData, fourgAzimuth);
                                    }
                                    break;
                            }
                        }
                        // cellList only grows inside addCellDetailsToArray, so an empty list here
                        // means no element had a usable azimuth, even when "message" was
                        // non-empty.
                        adapter.notifyDataSetChanged();
                        if (cellList.size() != 0) {
                            // -1 is DialogInterface.BUTTON_POSITIVE. It is enabled only when at
                            // least one tower was added, and a null dialog is skipped.
                            if (alertDialog != null) alertDialog.getButton(-1).setEnabled(true);
                        } else {
                            Toast.makeText(applicationContext, "No Nearest Cell Tower Found", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(applicationContext, "No Nearest Cell Tower Found", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(applicationContext, "Please check your internet connectivity and try again", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            super.onPostExecute(s);
        }

        /**
         * An azimuth of "NS" is dropped. "0" is stored as "360" so that createCellTower's
         * angle-minus-one lookup stays within the 360 icons. Lat comes from coords[0] and Long
         * from coords[1]. The stored array is read through getCellDetail, which uses the default
         * preferences, but is written through the sharedPrefs given to the constructor. Earlier
         * entries survive only when those are the same preferences. Each call re-reads and
         * rewrites the whole array, and entries are appended without checking for a repeated CID.
         */
        private void addCellDetailsToArray(Context applicationContext, JSONObject getCidData, String azinuthDetails) {
            if (azinuthDetails.equals("NS")) return;
            try {
                if (azinuthDetails.equals("0")) azinuthDetails = "360";
                JSONObject cellDetails = new JSONObject();
                cellDetails.put("Lat", getCidData.getJSONArray("coords").get(0));
                cellDetails.put("Long", getCidData.getJSONArray("coords").get(1));
                cellDetails.put("CID", getCidData.get("cid"));
                cellDetails.put("AzimuthAngle", azinuthDetails);
                JSONArray arrayObj = getCellDetail(applicationContext);
                if (arrayObj != null) {
                    arrayObj.put(cellDetails);
                    SharedPreferences.Editor prefEdit = sharedPrefs.edit();
                    Log.d("testingcell", "onClick: " + arrayObj.toString());
                    prefEdit.putString("CellDetails", arrayObj.toString());
                    // apply writes asynchronously, but the in-memory preferences change at once,
                    // so the next call's getCellDetail already sees this entry when the
                    // preferences are the same.
                    prefEdit.apply();
                    cellList.add(cellDetails.get("CID").toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Picks uniformly from the 39 ports 50002 through 50040 inclusive, using a new Random each
     * call.
     */
    public static int getRandomPort() {
        List<Integer> ports = new ArrayList<>();
        ports.add(50002);
        ports.add(50003);
        ports.add(50004);
        ports.add(50005);
        ports.add(50006);
        ports.add(50007);
        ports.add(50008);
        ports.add(50009);
        ports.add(50010);
        ports.add(50011);
        ports.add(50012);
        ports.add(50013);
        ports.add(50014);
        ports.add(50015);
        ports.add(50016);
        ports.add(50017);
        ports.add(50018);
        ports.add(50019);
        ports.add(50020);
        ports.add(50021);
        ports.add(50022);
        ports.add(50023);
        ports.add(50024);
        ports.add(50025);
        ports.add(50026);
        ports.add(50027);
        ports.add(50028);
        ports.add(50029);
        ports.add(50030);
        ports.add(50031);
        ports.add(50032);
        ports.add(50033);
        ports.add(50034);
        ports.add(50035);
        ports.add(50036);
        ports.add(50037);
        ports.add(50038);
        ports.add(50039);
        ports.add(50040);

        return ports.get(new Random().nextInt(ports.size()));
    }

    /**
     * Rasterises the drawable at its intrinsic size into an ARGB_8888 bitmap for use as a map
     * icon. A drawable with zero or negative intrinsic width or height makes Bitmap.createBitmap
     * throw IllegalArgumentException.
     */
    public static BitmapDescriptor BitmapFromVector(Context applicationContext, int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(applicationContext, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Scales the longer side to maxSize and keeps the aspect ratio. Example: 400x200 with maxSize
     * 100 gives a ratio of 2.0, so the result is 100x50. A square image takes the else branch and
     * becomes maxSize by maxSize. A null image or any exception, including a zero dimension
     * reaching createScaledBitmap, returns null.
     */
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        try {
            int width = 0, height = 0;
            if (image != null) {
                width = image.getWidth();
                height = image.getHeight();
            }

            // When height is 0, the float division gives Infinity or NaN instead of throwing, so
            // the failure shows up later in createScaledBitmap and is caught below.
            float bitmapRatio = (float) width / (float) height;
            if (bitmapRatio > 1) {
                width = maxSize;
                height = (int) (width / bitmapRatio);
            } else {
                height = maxSize;
                width = (int) (height * bitmapRatio);
            }
            return Bitmap.createScaledBitmap(image, width, height, true);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Removes every character other than digits, '?', '!', '.' and '-', parses what is left, then
     * scales by the unit named in the original text. Example: "512 Kbits/sec" becomes 512 / 1024 =
     * 0.5, "1.5 Gbits/sec" becomes 1536.0, and any other unit is kept as parsed. Null or empty
     * input gives "", and text whose remaining characters do not form one number also returns "".
     */
    public static String getbitrateUnitconversionforIperf(String speed) {
        try {
            String unitConvertedValue = "";
            if ((speed != null) && (!speed.isEmpty())) {
                Double value = Double.valueOf(new Regex("[^0-9?!\\.-]").replace(speed, ""));
                if (speed.contains("Kbps") || speed.contains("Kbits")) {
                    Double pureValue = value / 1024;
                    unitConvertedValue = String.valueOf(pureValue);
                } else if (speed.contains("Gbps") || speed.contains("Gbits")) {
                    Double pureValue = value * 1024;
                    unitConvertedValue = String.valueOf(pureValue);
                } else {
                    unitConvertedValue = String.valueOf(value);
                }
            }
            return unitConvertedValue;
        } catch (Exception e) {
        }
        return "";
    }
    /**
     * Same stripping and parsing as the bitrate conversion, but the units are detected by "KB" and
     * "GB". Example: "2048 KBytes" contains "KB" and becomes 2.0, while "3 GBytes" becomes 3072.0.
     * Null, empty or unparsable input gives "".
     */
    public static String getTDunitconversionforIperf(String recd) {
        try {
            String unitConvertedValue = "";
            if ((recd != null) && (!recd.isEmpty())) {
                Double value = Double.valueOf(new Regex("[^0-9?!\\.-]").replace(recd, ""));
                if (recd.contains("KB")) {
                    Double tD = value / 1024;
                    unitConvertedValue = String.valueOf(tD);
                } else if (recd.contains("GB")) {
                    Double tD = value * 1024;
                    unitConvertedValue = String.valueOf(tD);
                } else {
                    unitConvertedValue = String.valueOf(value);
                }
            }
            return unitConvertedValue;
        } catch (Exception e) {
        }
        return "";
    }


}
