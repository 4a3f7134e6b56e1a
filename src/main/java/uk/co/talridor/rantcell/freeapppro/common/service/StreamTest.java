/*
 * Measures video streaming by loading a generated page into a WebView that hosts the YouTube
 * IFrame player, then driving the player with javascript: URLs and hearing its events back through
 * a JavaScript interface registered as "callme". Player events, timeout and network-loss
 * broadcasts, and timer tasks all become messages to StreamProgressHandler, which reports status,
 * progress, throughput, lag and the final result to a StreamTestListener. Calling run() starts the
 * test by posting MSG_STREAMTEST; the handler then registers receivers, finds the WebView on the
 * current activity, installs static player listeners and starts sampling TrafficStats every
 * UPDATE_DELAY_MS. Static fields (webView, isPlaying, listeners, VideoDuration) are shared by all
 * instances, so the most recently started test owns them.
 */
package uk.co.talridor.rantcell.freeapppro.common.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.talridor.rantcell.freeapppro.common.Log;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.service.ProgressHandler.StreamTestStatus;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

/**
 * Extends AbstractTest for abort()/isAborted() and implements ServiceConnection so a bound service
 * can hand in a CallTestBinder, which is kept in mBinder until disconnect.
 */
public class StreamTest extends AbstractTest implements ServiceConnection {

    /**
     * Message codes dispatched by StreamProgressHandler.handleMessage; each value must stay
     * distinct or two cases would collide in the switch.
     */
    private static final int MSG_STREAMTEST = 0;
    private static final int MSG_STATUS = 1;
    private static final int MSG_INITIALIZED_PLAYER = 2;
    private static final int MSG_UPDATE_THROUGHPUT = 3;
    private static final int MSG_FINISH_BUFFERING = 4;
    private static final int MSG_PROGRESS = 5;
    private static final int MSG_COMPLETED = 6;
    private static final int MSG_EXCEPTION = 7;
    private static final int MSG_ABORT = 8;
    private static final int MSG_LOADED = 9;
    private static final int MSG_RESOLUTION_CHANGED = 10;
    private static final int MSG_STRING_EXCEPTION = 11;
    private static final int MSG_INTERRUPTED = 12;
    private static final int MSG_NETWORK_TIMEOUT = 13;
    private static final int MSG_INITIAL_TIMEOUT = 14;
    private static final int MSG_LOADING_TIMEOUT = 15;
    private static final int MSG_BUFFER_TIMEOUT = 16;

    private static final String TAG = "StreamTest";

    /**
     * Created in the constructor with the no-argument Handler constructor, so it binds to the
     * constructing thread's Looper; the constructor must therefore run on a thread that has one,
     * and every handleMessage case runs serially there.
     */
    private final StreamProgressHandler mHandler;
    private final String mStreamUrl;
    /**
     * Static and written directly from JsFace.setState on the JavaScript bridge thread; the
     * progress listener reads it to decide whether a tick counts toward the current resolution
     * bucket.
     */
    public static boolean isPlaying = false;
    private final StreamTestListener mListener;
    public boolean isAudioVideoBlock = false;
    public boolean isVideoBlock = false;
    /**
     * When true, the timeout receivers destroy the WebView after stopping it; when false they only
     * stop the video, so a later run finds a view with a URL and calls loadVideo instead of
     * reloading the page.
     */
    private final boolean mFinalIteration;
    /**
     * All timing fields hold wall-clock milliseconds from System.currentTimeMillis, either as
     * absolute instants or as differences between two such instants.
     */
    private long mLoadedTime;
    private long mInitializedTime;
    private long mLoadStartedTime;
    private long mLoadPrevStartedTime;
    private long nStartedTime;
    /**
     * Read once at construction; this is the delay between TrafficStats samples in onBeginTransfer
     * and onUpdateThroughput.
     */
    private final long UPDATE_DELAY_MS = Utils.samplingInterval;
    private CallTestBinder mBinder;

    public static final String STATUS_SUCCESS = "OK";
    /**
     * Buffering bookkeeping: startBufferdTime is set on STATE_BUFFERING after the first play, and
     * each return to PLAYING or buffer timeout adds the gap to totalBufferringTime and bumps
     * staggedevent.
     */
    private long startBufferdTime;
    private long endBufferdTime;
    private long totalBufferringTime;
    private OnVideoURLReadyListener cbvidurl;
    private int frameHeight;
    /**
     * Numeric player states as delivered by the page's onStateChange event through
     * callme.setState; the value 4 has no constant and falls into the default branch of the state
     * listener.
     */
    public static final int STATE_UNSTARTED = -1;
    public static final int STATE_ENDED = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_CUED = 5;
    Context mCxt;
    /**
     * Static duration string filled only by setData with tag 14 (TAG_GETDURATION); the progress
     * listener parses it on every tick and treats a non-numeric value as 0.
     */
    private static String VideoDuration = "0";
    private static long mVideoDuration;
    /**
     * Per-resolution tick counters, each incremented once per progress callback while isPlaying;
     * onTestCompleted halves them into seconds before reporting.
     */
    long mElapsed240pxsecs, mElapsed360pxsecs, mElapsed480pxpxsecs,
            mElapsed720pxpxsecs, mElapsed1080pxsecs, mElapsedhignpxsecs;

    /**
     * Only records arguments and zeroes the per-run counters; nothing is registered or loaded
     * until run() posts MSG_STREAMTEST to the handler created here.
     */
    public StreamTest(Context context, Boolean finalIteration, String url, StreamTestListener listener) {
        Log.d(String.format(Locale.US, "StreamTest: VideoUrl=%s", url));
        mCxt = context;
        mStreamUrl = url;
        mFinalIteration = finalIteration;
        mListener = listener;
        mHandler = new StreamProgressHandler();
        // Both flags start true so the first PLAYING event reports LOADED once and does not count
        // the startup wait as a lag.
        firstTimeLoading = true;
        firstTime = true;
        staggedevent = 0;
        mLoadedTime = 0;

        mInitializedTime = 0;
        mLoadStartedTime = 0;
        mLoadPrevStartedTime = 0;
        nStartedTime = 0;
        startBufferdTime = 0;
        endBufferdTime = 0;
        totalBufferringTime = 0;
        mElapsed240pxsecs = 0;
        mElapsed360pxsecs = 0;
        mElapsed480pxpxsecs = 0;
        mElapsed720pxpxsecs = 0;

        mElapsed1080pxsecs = 0;
        mElapsedhignpxsecs = 0;
        // initialized and loaded gate onPageFinished and the PLAYING case so INITIALIZED is
        // reported once, by whichever happens first.
        initialized = false;
        loaded = false;
        mElapsedTime = 0;
    }

    /**
     * Public so callers can observe whether the page or the player has already reported
     * initialization and loading for this instance.
     */
    public boolean initialized, loaded;
    /**
     * Checked one second after the page reports ready; when true, setReady calls playVideo at that
     * point, reading the value current at that moment.
     */
    public boolean init_autoplay = false;
    /**
     * Static seek offset in seconds and quality label used by loadVideo when a video is loaded
     * into an existing player.
     */
    public static int init_seek = 0;
    public static String init_quality = "default";

    public void setAudioVideoBlockEnable(boolean value) {
        isAudioVideoBlock = value;
    }

    /**
     * Each listener slot below is static, so setting one replaces the listener of any other
     * StreamTest instance; onStartTest installs its own set every run.
     */
    private static OnStateChangeListener cbstate;

    public interface OnStateChangeListener {

        public void onStateChange(int state);

    }

    public static void setOnStateChangeListener(OnStateChangeListener l) {
        cbstate = l;
    }

    private static OnReadyListener cbready;

    public interface OnReadyListener {

        public void oReady();
    }

    public static void setOnReadyListener(OnReadyListener l) {
        cbready = l;
    }

    private static OnErrorListener cberr;

    public interface OnErrorListener {

        public void onError(String _err);
    }

    /**
     * Wraps a media URL seen by shouldInterceptRequest; the constructor parses it eagerly, so a
     * URL it cannot parse throws from inside the main-thread runnable that builds it.
     */
    public class Video {

        public Video(String _url) {
            // Drops a byte-range parameter so the URL names the whole stream, e.g.
            // "...&range=0-65535&clen=900000&..." becomes "...&clen=900000&..."; the pattern needs
            // a following '&', so a range at the very end stays.
            _url = _url.replaceAll("&range=[\\d-]*&", "&");
            url = _url;
            isAudioOnly = _url.contains("mime=audio");
            // Takes the digits after "&clen=" up to the next '&'; without "&clen=" the split
            // yields one element and indexing [1] throws ArrayIndexOutOfBoundsException, and
            // non-digits throw NumberFormatException.
            size = Long.parseLong(_url.split("&clen=")[1].split("&")[0]);
            readableSize = readableFileSize(size);
        }

        public String url;
        public boolean isAudioOnly;
        public long size;
        public String readableSize;
    }

    public static void setOnErrorListener(OnErrorListener l) {
        cberr = l;
    }

    private static onPlaybackQualityChangeListener cpbqchange;

    public interface onPlaybackQualityChangeListener {
        void onPlaybackQualityChange(String state);
    }

    public static void setonPlaybackQualityChangeListener(onPlaybackQualityChangeListener l) {
        cpbqchange = l;
    }

    private static OnPlayerProgressListener cbprog;

    public interface OnPlayerProgressListener {

        public void onPlayerProgress(float currentTime);

    }

    public static void setOnPlayerProgressListener(OnPlayerProgressListener l) {
        cbprog = l;
    }

    /**
     * Methods here are called by the page's script through the "callme" bridge on a WebView
     * background thread, so each one hands its listener call to the main looper with a new
     * Handler.
     */
    class JsFace {

        @JavascriptInterface
        public void setState(final int state) {
            // Written before posting so isPlaying is already updated when later progress ticks
            // arrive, even if the posted listener call has not run yet.
            isPlaying = state == STATE_PLAYING;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (cbstate != null) {
                        cbstate.onStateChange(state);
                    }
                }
            });
            android.util.Log.d("webstate", "STATE " + state);
        }

        @JavascriptInterface
        public void setReady() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (cbready != null) {
                        cbready.oReady();
                    }
                }
            });
            // The 1000 ms delay gives the page's own onPlayerReady, which calls loadVideoById
            // before setReady, a head start before an autoplay request is sent.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (init_autoplay) {
                        playVideo();
                    }
                }
            }, 1000);

            android.util.Log.d("webstate", "READY ");
        }

        @JavascriptInterface
        public void setError(final String errorcode) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (cberr != null) {
                        cberr.onError(errorcode);
                    }
                }
            });
            android.util.Log.d("webstate", "Error ");
        }

        @JavascriptInterface
        public void setPlayBackQualityState(final String quality) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (cpbqchange != null) {
                        cpbqchange.onPlaybackQualityChange(quality);
                    }
                }
            });
            android.util.Log.d("placback quality change", quality);
        }

        /**
         * Tag 14 (TAG_GETDURATION) is stored in VideoDuration without any callback; every other
         * tag goes to cbrecvdata, which is only assigned by the getter methods that take an
         * OnReceivedData, so one of those must have run first.
         */
        @JavascriptInterface
        public void setData(final int tag, final String data) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (tag==14){
                        VideoDuration=data;
                    }
                    else {
                        cbrecvdata.receivedData(tag, data);

                    }
                }
            });
        }

        /**
         * The page passes the current time as text; a value Float.parseFloat rejects is reported
         * as 0 so the listener still receives a tick.
         */
        @JavascriptInterface
        public void setProgress(final String ct) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (cbprog != null) {
                        try {
                            cbprog.onPlayerProgress(Float.parseFloat(ct));
                        } catch (Exception ex) {
                            cbprog.onPlayerProgress(0);
                        }
                    }
                }
            });
        }
    }

    /**
     * Static so the static stopVideo and unregisterProgressUpdate can reach it; assigned in
     * onStartTest, and every method below assumes it is non-null and is called on the main thread,
     * as WebView requires.
     */
    static WebView webView;

    /**
     * A javascript: URL runs the script in the loaded page; "player" is the window.player object
     * the generated page creates once the IFrame API is ready.
     */
    public static void stopVideo() {
        webView.loadUrl("javascript:player.stopVideo()");
    }

    public void removeView(){
        webView.loadUrl("javascript:player.destroy()");
    }

    public void setMute(boolean mute) {
        webView.loadUrl("javascript:player." + (mute ? "mute" : "unMute") + "()");
    }

    public void setVolume(int volume) {
        webView.loadUrl("javascript:player.setVolume(" + volume + ")");
    }

    public void setLoop(boolean loop) {
        webView.loadUrl("javascript:player.setLoop(" + loop + ")");
    }

    public void loadVideo() {
        // mStreamUrl is used as the video id inside a single-quoted script string, followed by
        // init_seek (seconds) and init_quality.
        webView.loadUrl("javascript:player.loadVideoById('" + mStreamUrl + "', " + init_seek + ", '" + init_quality + "')");
    }

    public void setQuality(String quality) {
        webView.loadUrl("javascript:player.setPlaybackQuality('" + quality + "')");
    }

    public void playVideo() {
        webView.loadUrl("javascript:player.playVideo()");
    }

    public void pauseVideo() {
        webView.loadUrl("javascript:player.pauseVideo()");
    }

    public static void unregisterProgressUpdate() {
        webView.loadUrl("javascript:clearTimeout(window.progto);");
    }

    /**
     * Starts a self-rescheduling script timer that reports player time to callme.setProgress; the
     * interval is clamped to at least 100 ms, so 50 becomes 100 and 500 stays 500, and
     * window.progto holds the handle that unregisterProgressUpdate clears.
     */
    public void registerProgressUpdate(int timeInterval) {
        String js = "javascript:";
        js += "function updateProg(){callme.setProgress(player.getCurrentTime()),";
        js += "window.progto=setTimeout(updateProg," + (timeInterval < 100 ? 100 : timeInterval) + ")}updateProg();";
        webView.loadUrl(js);
    }

    /**
     * Each getter asks the page to answer through callme.setData with its tag; the value arrives
     * later on the main thread, after cbrecvdata has been assigned here.
     */
    public void getCurrentTime(OnReceivedData cbrecvdata) {
        webView.loadUrl("javascript:callme.setData(" + TAG_CURRENT_TIME + ", player.getCurrentTime())");
        this.cbrecvdata = cbrecvdata;
    }


    /**
     * Uses TAG_GETDURATION (14), which setData stores in VideoDuration instead of forwarding, so
     * this overload needs no callback.
     */
    public void getDuration() {
        webView.loadUrl("javascript:callme.setData(" + TAG_GETDURATION + ", player.getDuration())");

    }

    public void getDuration(OnReceivedData cbrecvdata) {
        webView.loadUrl("javascript:callme.setData(" + TAG_DURATION + ", player.getDuration())");
        this.cbrecvdata = cbrecvdata;
    }

    public void getVolume(OnReceivedData cbrecvdata) {
        webView.loadUrl("javascript:callme.setData(" + TAG_VOLUME + ", player.getVolume())");
        this.cbrecvdata = cbrecvdata;
    }

    private OnReceivedData cbrecvdata;
    /**
     * Tags carried through setData; only 14 is handled specially, the rest are passed to
     * cbrecvdata unchanged.
     */
    public static final int TAG_CURRENT_TIME = 11;
    public static final int TAG_DURATION = 12;
    public static final int TAG_GETDURATION = 14;
    public static final int TAG_VOLUME = 13;

    public interface OnReceivedData {

        public void receivedData(int tag, String data);
    }

    /**
     * Builds the player page: it loads the IFrame API script, creates a player without controls
     * for video id, sets volume 60 and calls loadVideoById on ready, then forwards ready, error,
     * quality and state events to the callme bridge; a capturing click listener cancels page
     * clicks.
     */
    private static String contentBuilder(int height, String id) {
        String con = "";
        con += "<!DOCTYPE html>\n" +
                "<html>\n" +
                "\n" +
                "<head>\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no, minimal-ui\" />\n" +
                "    <title>VideoProbe</title>\n" +
                "    <style type=\"text/css\">\n" +
                "        * {\n" +
                "            padding: 0;\n" +
                "            margin: 0;\n" +
                "        }\n" +
                "        \n" +
                "        html,\n" +
                "        body {\n" +
                "            overflow: hidden;\n" +
                "            touch-action: none;\n" +
                "            -ms-touch-action: none;\n" +
                "        }\n" +
                "        \n" +
                "        div {\n" +
                "            touch-action-delay: none;\n" +
                "            touch-action: none;\n" +
                "            pointer-events: none;\n" +
                "            -ms-touch-action: none;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "    <div id=\"player\" style=\"width: 100%;height: 250px;\"></div>\n" +
                "    <script type=\"text/javascript\">\n" +
                "        var tag = document.createElement('script');\n" +
                "        tag.src = \"https://www.youtube.com/iframe_api\";\n" +
                "        var firstScriptTag = document.getElementsByTagName('script')[0];\n" +
                "        firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);\n" +
                "\n" +
                "        function onYouTubeIframeAPIReady() {\n" +
                "            window.player = new YT.Player('player', {\n" +
                "                height: null,\n" +
                "                width: null,\n" +
                "                playerVars: {\n" +
                "                    'autoplay': 0,\n" +
                "                    'controls': 0,\n" +
                "                    'autohide': 1,\n" +
                "                    'showinfo': 0,\n" +
                "                    'wmode': 'opaque',\n" +
                "                    'rel': 0,\n" +
                "                    'loop': 0\n" +
                "                },\n" +
                "                videoId: '" + id + "',\n" +
                "                events: {\n" +
                "                    'onReady': onPlayerReady,\n" +
                "                    'onError': onPlayerError,\n" +
                "                    'onPlaybackQualityChange': onPlayBackQualityChange,\n" +
                "                    'onStateChange': onPlayerStateChange\n" +
                "                }\n" +
                "            });\n" +
                "        }\n" +
                "\n" +
                "        function onPlayerReady(event) {\n" +
                "            player.setVolume(60);\n" +
                "            player.loadVideoById('" + id + "', 0, 'default');\n" +
                "            callme.setReady();\n" +
                "        }\n" +
                "\n" +
                "        function onPlayerError(event) {\n" +
                "            callme.setError(event.data);\n" +
                "        }\n" +
                "\n" +
                "        function onPlayBackQualityChange(event) {\n" +
                "            callme.setPlayBackQualityState(event.data);\n" +
                "        }\n" +
                "\n" +
                "        function onPlayerStateChange(event) {\n" +
                "            callme.setState(event.data);\n" +
                "        }\n" +
                "        document.addEventListener('click', function(t) {\n" +
                "            t.preventDefault(), t.stopPropagation()\n" +
                "        }, !0);\n" +
                "    </script>\n" +
                "</body>\n" +
                "\n" +
                "</html>";
        return con;
    }


    /**
     * Only queues MSG_STREAMTEST, so the whole test setup runs on the handler's Looper thread
     * rather than the caller's.
     */
    @Override
    public void run() {
        mHandler.sendEmptyMessage(MSG_STREAMTEST);
    }

    /**
     * super.abort() runs first so isAborted() is already true when onTestCompleted later picks the
     * result text.
     */
    @Override
    public void abort() {
        super.abort();
        mHandler.sendEmptyMessage(MSG_ABORT);
    }

    /**
     * The cast assumes the bound service returns a CallTestBinder; any other IBinder throws
     * ClassCastException here.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mBinder = (CallTestBinder) service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mBinder = null;
    }

    public void setOnVideoURLReadyListener(final OnVideoURLReadyListener cb) {
        cbvidurl = cb;
    }

    /**
     * Adds the time since loading started, e.g. load start at 10,000 ms and first PLAYING at
     * 12,500 ms gives 2,500 ms; skipped when mLoadStartedTime is 0 because no page finished yet.
     */
    private void onLoaded() {
        if (mLoadStartedTime != 0) {
            mLoadedTime += System.currentTimeMillis() - mLoadStartedTime;
            mListener.onStreamLoadedTime(mLoadedTime);
        }
    }

    /**
     * Reports mInitializedTime as set by onPageFinished or the first PLAYING event, measured from
     * the handler's mStartTime.
     */
    private void onInitialized() {
        mListener.onStreamInitialized(mInitializedTime);
    }

    private void onResolutionChanged() {
        mListener.onStreamResolutionChanged(mResolution);
    }

    public void setVideoBlockEnable(boolean value) {
        isVideoBlock = value;
    }

    boolean loadingFinished;

    /**
     * Page callbacks match the inline client set in onStartTest; in addition this client filters
     * sub-resource requests and turns a page error into a completed test.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is reloaded in this same WebView instead of leaving the app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Log.e("ResourceL");
        }

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            firstLoad = true;
            // firstLoad is static and re-armed on every page start; only a load whose URL text
            // contains "meta name" continues, any other is stopped at once.
            if (!url.matches(".*meta name.*")) {
                webView.stopLoading();
                android.util.Log.d("webb", "STOP " + url);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
            // Requests to the videoplayback host are media chunks: each is reported to cbvidurl as
            // a Video on the main thread, then answered with an empty response when blocking
            // applies or passed to the default network load.
            if (url.matches(".*googlevideo.com/videoplayback.*")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        android.util.Log.d("webbb", "VIDEO URL READY: " + url.replaceAll("&range=[\\d-]*&", "&"));
                        if (cbvidurl != null) {
                            cbvidurl.onVideoURLReady(new Video(url));
                        }
                    }
                });
                if (isAudioVideoBlock) {
                    // An empty text/css response with a null stream gives the player no media
                    // data; isAudioVideoBlock blocks every chunk, while isVideoBlock blocks only
                    // URLs with "&mime=video".
                    return new WebResourceResponse("text/css", "UTF-8", null);
                } else if (isVideoBlock && url.contains("&mime=video")) {
                    return new WebResourceResponse("text/css", "UTF-8", null);
                } else {
                    return super.shouldInterceptRequest(view, url);
                }
            } else {
                // Anything outside this list of player script, caption, embed, image and widget
                // patterns gets an empty response, so only the player's own assets load.
                if (!url.matches(".*(iframe_api|timedtext|embed|\\.jpg|\\.png|www-widget|jsbin|meta|cssbin|js/bg).*")) {
                    android.util.Log.d("webb", "LOAD DENIED: " + url);
                    return new WebResourceResponse("text/css", "UTF-8", null);
                } else {
                    android.util.Log.d("webb", "LOAD OK: " + url);
                    return super.shouldInterceptRequest(view, url);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.e("");
            if (firstLoad) {
                // Initialization time is measured from mHandler.mStartTime, which onBeginTransfer
                // resets at test start; load timing begins at this same moment.
                mInitializedTime = System.currentTimeMillis() - mHandler.mStartTime;
                firstLoad = false;
                mLoadStartedTime = System.currentTimeMillis();
            }
            // mElapsedTime stays 0 until the first progress message, so once playback has reported
            // progress a later page finish cannot re-send INITIALIZED and LOADING.
            if (mElapsedTime == 0 && !initialized && !loaded) {
                mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.INITIALIZED).sendToTarget();
                mHandler.obtainMessage(MSG_INITIALIZED_PLAYER).sendToTarget();
                staggedevent = 0;
                initialized = true;
                mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.LOADING).sendToTarget();

            }
            // Posts a synthetic tap on the view's centre after every page finish, whether or not
            // this was the first load.
            mHandler.emulateClick(view);
        }

        /**
         * The description is recorded as the error text (the first recorded string wins), sampling
         * is stopped ahead of queued messages, then CLOSED is queued and the test completes.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            mHandler.handleStringThrowable(description);
            mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
            mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.CLOSED).sendToTarget();
            mHandler.sendEmptyMessage(MSG_COMPLETED);
        }
    }

    /**
     * Static, so it is shared by both page clients and by every instance; it marks that the next
     * onPageFinished is the first after a page start.
     */
    static boolean firstLoad;

    /**
     * Serializes the test's events on one Looper; senders use sendMessageAtFrontOfQueue for
     * MSG_FINISH_BUFFERING so throughput sampling stops before any already queued completion runs.
     */
    private class StreamProgressHandler extends Handler {

        private Throwable mThrowable;
        private String mStringThrowable;
        /**
         * Starts as construction time and is reset by onBeginTransfer; MSG_STREAMTEST copies it to
         * nStartedTime before onStartTest resets it.
         */
        private long mStartTime = System.currentTimeMillis();
        private long mTotalBytes;
        private long mPrevBytes;
        private long mPrevTime;
        private long mPeakBps;
        private long mVideoFileSize;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STREAMTEST:
                    mVideoFileSize = -1;
                    nStartedTime = mStartTime;
                    // A reflection failure in getActivity is turned into an interrupted test;
                    // INITIALIZING is queued afterwards on both paths, so on this path it arrives
                    // after the first INTERRUPTED status.
                    try {
                        onStartTest(mCxt);
                    } catch (NoSuchMethodException | NoSuchFieldException | IllegalAccessException e) {
                        e.printStackTrace();
                        handleStringThrowable("INTERRUPTED");
                        mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.INTERRUPTED).sendToTarget();
                        mHandler.sendEmptyMessage(MSG_INTERRUPTED);
                    }

                    mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.INITIALIZING).sendToTarget();
                    break;
                case MSG_STATUS:
                    onStatusChanged((StreamTestStatus) msg.obj);
                    break;
                case MSG_INITIALIZED_PLAYER:
                    onInitialized();
                    break;
                case MSG_UPDATE_THROUGHPUT:
                    onUpdateThroughput();
                    break;
                // Cancels any pending throughput sample; since onUpdateThroughput reschedules
                // itself, removing the pending one ends the sampling loop.
                case MSG_FINISH_BUFFERING:
                    removeMessages(MSG_UPDATE_THROUGHPUT);
                    break;
                case MSG_PROGRESS:
                    onProgress(msg);
                    break;
                // CLOSED is only queued here, so the listener receives onStreamResult from
                // onTestCompleted before this CLOSED status.
                case MSG_COMPLETED:
                    mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.CLOSED).sendToTarget();
                    onTestCompleted();
                    break;
                case MSG_EXCEPTION:
                    onException(msg);
                    break;
                case MSG_ABORT:
                    onAbort();
                    break;
                case MSG_LOADED:
                    onLoaded();
                    break;
                case MSG_RESOLUTION_CHANGED:
                    onResolutionChanged();
                    break;
                case MSG_STRING_EXCEPTION:
                    onStringException(msg);
                    break;
                case MSG_NETWORK_TIMEOUT:
                    mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.NETWORK_TIMEOUT).sendToTarget();
                    onTestCompleted();
                    break;
                case MSG_INITIAL_TIMEOUT:
                    // An initial timeout records the whole time since start as the initialization
                    // time.
                    mInitializedTime = System.currentTimeMillis() - mStartTime;
                    mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.INITIAL_TIMEOUT).sendToTarget();
                    onTestCompleted();
                    break;
                case MSG_LOADING_TIMEOUT:
                    // A load timeout records the time since loading started as the load time
                    // before completing.
                    mLoadedTime = System.currentTimeMillis() - mLoadStartedTime;
                    mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.LOAD_TIMEOUT).sendToTarget();
                    onTestCompleted();
                    break;
                case MSG_BUFFER_TIMEOUT:
                    mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.BUFFER_TIMEOUT).sendToTarget();
                    onTestCompleted();
                    break;
                case MSG_INTERRUPTED:
                    mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.INTERRUPTED).sendToTarget();
                    onTestCompleted();
                    break;
                default:
                    Log.e("Unknown message type: " + msg.what);
            }
        }
        /**
         * WebView calls must happen on the main thread, so teardown is posted there; status,
         * sampling stop and completion are queued on this handler.
         */
        private void onAbort() {
            new Handler(mCxt.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        unregisterProgressUpdate();
                        stopVideo();
                        removeView();
                        webView.destroy();
                    }
                }
            });
            mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.ABORTED).sendToTarget();
            removeMessages(MSG_UPDATE_THROUGHPUT);
            mHandler.sendEmptyMessage(MSG_COMPLETED);

            // Queued after MSG_COMPLETED, so onTestCompleted runs before mThrowable is set and the
            // result falls back to "ABORTED" via isAborted() unless an earlier error was recorded.
            handleThrowable(new RunException("Aborted!"));
        }

        /**
         * Both handle methods queue the error instead of storing it, so it lands in order with
         * other messages; onTestCompleted prefers the string over the Throwable.
         */
        private void handleStringThrowable(String throwable) {
            mHandler.obtainMessage(MSG_STRING_EXCEPTION, throwable).sendToTarget();
        }

        private void handleThrowable(Throwable throwable) {
            mHandler.obtainMessage(MSG_EXCEPTION, throwable).sendToTarget();
        }

        private void onStringException(Message msg) {
            // First one wins: later error strings are dropped, so the earliest failure reason is
            // what the result reports.
            if (mStringThrowable == null) {
                mStringThrowable = (String) msg.obj;
            }
        }

        private void onException(Message msg) {
            if (mThrowable == null) {
                mThrowable = (Throwable) msg.obj;
            }
        }

        public class RunException extends Exception {
            /**
             * The message is only logged, not passed to Exception, so getMessage() is null and a
             * result built from this throwable would use toString().
             */
            public RunException(String msg) {
                Log.e(msg);
            }
        }

        // Each type name is compared with itself, so any connected network counts
        private boolean isNetworkAvailable(Context context) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean available = false;
            boolean availableIgnoreCase = false;
            for (NetworkInfo ni : connectivityManager.getAllNetworkInfo()) {
                if (ni.getTypeName().equals(ni.getTypeName())) {
                    if (ni.isConnected()) {
                        available = true;
                    }
                }
                if (ni.getTypeName().equalsIgnoreCase(ni.getTypeName())) {
                    if (ni.isConnected()) {
                        availableIgnoreCase = true;
                    }
                }
            }
            return available || availableIgnoreCase;
        }

        /**
         * Order matters: errors are cleared, five broadcast receivers are registered, the WebView
         * is found and configured on the main thread, static player listeners are installed and
         * throughput sampling begins; receivers stay registered until onTestCompleted.
         */
        private void onStartTest(Context context) throws NoSuchMethodException, NoSuchFieldException, IllegalAccessException {

            mThrowable = null;
            mPeakBps = 0;

            // Handles the "NetworkUnavailable" action: records the reason, stops sampling and the
            // video, and completes; NETWORK_TIMEOUT status is queued here and again by the
            // MSG_NETWORK_TIMEOUT case.
            networktimeoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.e("NetworkUnavailable");
                    mHandler.handleStringThrowable("NETWORK TIMEOUT");
                    mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
                    new Handler(mCxt.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) {
                                stopVideo();
                                if (mFinalIteration) {
                                    webView.destroy();
                                }
                            }
                        }
                    });
                    mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.NETWORK_TIMEOUT).sendToTarget();
                    mHandler.sendEmptyMessage(MSG_NETWORK_TIMEOUT);
                }
            };
            // From Android 13 (TIRAMISU) the flag form is used; RECEIVER_NOT_EXPORTED keeps
            // broadcasts from other apps from reaching this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                context.registerReceiver(networktimeoutReceiver, networkintentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(networktimeoutReceiver, networkintentFilter);
            }
            intialtimeoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.e("IntialTimeoutReceived");
                    mHandler.handleStringThrowable("INITIAL TIMEOUT");
                    mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
                    new Handler(mCxt.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) {
                                stopVideo();
                                if (mFinalIteration) {
                                    webView.destroy();
                                }
                            }
                        }
                    });
                    mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.INITIAL_TIMEOUT).sendToTarget();
                    mHandler.sendEmptyMessage(MSG_INITIAL_TIMEOUT);
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(intialtimeoutReceiver, intialintentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(intialtimeoutReceiver, intialintentFilter);
            }
            // The stream-limit path records no error text, always destroys the view regardless of
            // mFinalIteration and stores forceClose=true in default preferences; context inside
            // the runnable is this onReceive's parameter.
            streamlimittimeoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.e("StreamLimitTimeoutReceived");
                    mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
                    mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.CLOSED).sendToTarget();
                    new Handler(mCxt.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) {
                                stopVideo();
                                webView.destroy();
                            }
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            editor.putBoolean("forceClose", true);
                            editor.apply();

                        }
                    });

                    mHandler.sendEmptyMessage(MSG_COMPLETED);
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(streamlimittimeoutReceiver, streamlimitintentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(streamlimittimeoutReceiver, streamlimitintentFilter);
            }
            loadtimeoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.e("LoadTimeoutReceived");
                    mHandler.handleStringThrowable("LOAD TIMEOUT");
                    mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
                    new Handler(mCxt.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) {
                                stopVideo();
                                if (mFinalIteration) {
                                    webView.destroy();
                                }
                            }
                        }
                    });
                    mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.LOAD_TIMEOUT).sendToTarget();
                    mHandler.sendEmptyMessage(MSG_LOADING_TIMEOUT);
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(loadtimeoutReceiver, loadingintentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(loadtimeoutReceiver, loadingintentFilter);
            }
            // A buffer timeout counts as one more lag, e.g. buffering since 20,000 ms and timeout
            // at 26,000 ms adds 6,000 ms; the local endBufferdTime hides the field of the same
            // name.
            buffertimeoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.e("BufferTimeoutReceived");
                    long endBufferdTime = System.currentTimeMillis();
                    staggedevent++;
                    totalBufferringTime += (endBufferdTime - startBufferdTime);
                    mListener.onStreamLagged(totalBufferringTime, staggedevent);
                    mHandler.handleStringThrowable("BUFFER TIMEOUT");
                    mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
                    new Handler(mCxt.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) {
                                stopVideo();
                                if (mFinalIteration){
                                    webView.destroy();
                                }
                            }

                        }
                    });
                    mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.BUFFER_TIMEOUT).sendToTarget();
                    mHandler.sendEmptyMessage(MSG_BUFFER_TIMEOUT);
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(buffertimeoutReceiver, bufferingintentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(buffertimeoutReceiver, bufferingintentFilter);
            }
            // getActivity returns the first unpaused activity it finds, or null; a null activity
            // or a layout without R.id.ytwebview leaves webView null and takes the interrupted
            // branch below.
            if (getActivity() != null) {
                webView = (WebView) getActivity().findViewById(R.id.ytwebview);

            } else {
                webView = null;
            }
            Handler handler = new Handler(mCxt.getMainLooper());
            firstTimeLoading = true;
            pausedPlay = false;
            if (webView != null) {

                // All WebView setup is posted to the main looper because the handler thread may
                // not be the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This client has the same page start/finish logic as MyWebViewClient but
                        // does not override request interception or error handling, so with it
                        // requests are not filtered and cbvidurl is not called.
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                super.onPageStarted(view, url, favicon);
                                firstLoad = true;
                                if (!url.matches(".*meta name.*")) {
                                    webView.stopLoading();
                                    android.util.Log.d("webb", "STOP " + url);
                                }
                            }

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                Log.e("");
                                if (firstLoad) {
                                    mInitializedTime = System.currentTimeMillis() - mHandler.mStartTime;
                                    firstLoad = false;
                                    mLoadStartedTime = System.currentTimeMillis();
                                }
                                if (mElapsedTime == 0 && !initialized && !loaded) {
                                    mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.INITIALIZED).sendToTarget();
                                    mHandler.obtainMessage(MSG_INITIALIZED_PLAYER).sendToTarget();
                                    staggedevent = 0;
                                    initialized = true;
                                    mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.LOADING).sendToTarget();
                                }
                                mHandler.emulateClick(view);
                            }
                        });
                        // History, form data and cache are cleared and caching is turned off so
                        // each run fetches the player and media from the network.
                        webView.clearHistory();
                        webView.clearFormData();
                        webView.clearCache(true);
                        webView.clearView();
                        WebSettings webSettings = webView.getSettings();
                        webView.getSettings().setLoadWithOverviewMode(true);
                        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                        webView.reload();
                        webView.setVerticalScrollBarEnabled(false);
                        webView.setHorizontalScrollBarEnabled(false);
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                        webView.getSettings().setAllowFileAccessFromFileURLs(false);
                        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                        // The bridge name "callme" must match the name used in contentBuilder's
                        // script and in every javascript: URL above.
                        webView.addJavascriptInterface(new JsFace(), "callme");
                        // A fresh view has no URL and gets the generated page; a view kept from an
                        // earlier run already hosts a player, so only a new video is loaded into
                        // it.
                        if (webView.getUrl() == null) {
                            webView.loadData(contentBuilder(250, mStreamUrl), "text/html; charset=utf-8", "UTF-8");
                        } else {
                            loadVideo();
                        }
                        // Returning true consumes every touch on the view through this listener.
                        webView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                return true;
                            }
                        });
                    }
                });
            } else {
                mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.INTERRUPTED).sendToTarget();
                handleStringThrowable("INTERRUPTED");
                mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
                mHandler.sendEmptyMessage(MSG_INTERRUPTED);
            }
            // Receives one tick per progress report, every 500 ms while playing; each tick while
            // isPlaying adds one to the bucket for mResolution, and a resolution with no bucket,
            // such as the initial "INITIALIZING", is not counted.
            setOnPlayerProgressListener(new OnPlayerProgressListener() {
                public void onPlayerProgress(float currentTime) {
                    double _vdur = 0;
                    try {
                        _vdur = Double.parseDouble(VideoDuration);
                    } catch (NumberFormatException e) {
                        android.util.Log.d(TAG, "" + "onPlayerProgress: " + e.getMessage());
                    }
                    if (isPlaying) {
                        switch (mResolution) {
                            case "240PX":
                                mElapsed240pxsecs += 1;
                                break;
                            case "360PX":
                                mElapsed360pxsecs += 1;
                                break;
                            case "480PX":
                                mElapsed480pxpxsecs += 1;
                                break;
                            case "720PX":
                                mElapsed720pxpxsecs += 1;
                                break;
                            case "1080PX":
                                mElapsed1080pxsecs += 1;
                                break;
                            case "High res":
                                mElapsedhignpxsecs += 1;
                                break;

                        }
                    }
                    // Duration is rounded but the elapsed value sent below is truncated by the
                    // cast, e.g. 12.9 s is sent as 12.
                    mVideoDuration = Math.round(_vdur);
                    long _ct = Math.round(currentTime);
                    mHandler.obtainMessage(MSG_PROGRESS, 0, 0, new long[]{mVideoDuration, (long) currentTime}).sendToTarget();
                    // Queues CLOSING when the rounded time is two seconds before the end, e.g.
                    // duration 212 and current 209.6 round to 210, and 210 + 2 = 212.
                    if (mVideoDuration != 0 && mVideoDuration == _ct + 2) {
                        mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.CLOSING).sendToTarget();
                    }
                }
            });
            // Resets mStartTime and the byte counters, so initialization time and average
            // throughput are both measured from this point.
            onBeginTransfer();

            setOnStateChangeListener(new OnStateChangeListener() {
                @Override
                public void onStateChange(int state) {

                    // Any state other than PLAYING stops the script progress loop; PLAYING
                    // restarts it, so ticks only flow during playback.
                    if (state != STATE_PLAYING) {
                        unregisterProgressUpdate();
                    }
                    switch (state) {
                        case STATE_UNSTARTED:
                            Log.e("");
                            break;
                        // The video ending is a normal finish: sampling stops, CLOSED is queued,
                        // the video is stopped on the main thread and the test completes.
                        case STATE_ENDED:
                            mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
                            mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.CLOSED).sendToTarget();
                            new Handler(mCxt.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (webView != null) {
                                        stopVideo();
                                    }
                                }
                            });
                            mHandler.sendEmptyMessage(MSG_COMPLETED);

                            break;
                        case STATE_PLAYING:
                            // Restarts 500 ms progress reports and asks for the duration, which
                            // arrives through setData tag 14 into VideoDuration.
                            registerProgressUpdate(500);
                            getDuration();
                            if (!initialized) {

                                mInitializedTime = System.currentTimeMillis() - mHandler.mStartTime;
                                mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.INITIALIZED).sendToTarget();
                                initialized = true;
                            }
                            // Only the first PLAYING reports LOADED; onLoaded then adds the time
                            // since onPageFinished set mLoadStartedTime.
                            if (firstTimeLoading) {
                                mHandler.obtainMessage(MSG_LOADED).sendToTarget();
                                mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.LOADED).sendToTarget();
                                firstTimeLoading = false;
                                loaded = true;
                            }
                            endBufferdTime = System.currentTimeMillis();
                            // The first PLAYING ends the startup wait and is not a lag; each later
                            // one closes a rebuffer, e.g. buffering from 30,000 ms to 31,200 ms
                            // adds 1,200 ms and one lag.
                            if (firstTime) {
                                firstTime = false;
                            } else {
                                staggedevent++;
                                totalBufferringTime += (endBufferdTime - startBufferdTime);
                                mListener.onStreamLagged(totalBufferringTime, staggedevent);
                            }
                            mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.PLAYING).sendToTarget();
                            break;
                        // A pause is treated as an interruption: the reason is recorded, the video
                        // stopped and the test completed as INTERRUPTED.
                        case STATE_PAUSED:
                            pausedPlay = true;
                            handleStringThrowable("INTERRUPTED");
                            mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
                            new Handler(mCxt.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    stopVideo();
                                }
                            });
                            mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.INTERRUPTED).sendToTarget();
                            mHandler.sendEmptyMessage(MSG_INTERRUPTED);

                            break;
                        case STATE_BUFFERING:
                            // Buffering before the first play is not timed, matching the PLAYING
                            // case that skips the first lag.
                            if (!firstTime) {
                                startBufferdTime = System.currentTimeMillis();
                            }
                            mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.BUFFERING).sendToTarget();
                            break;
                        default:
                            break;
                    }
                }
            });
            // Maps the player's quality labels to the resolution names used by the tick buckets;
            // an unrecognized label keeps the previous resolution but still sends
            // MSG_RESOLUTION_CHANGED.
            setonPlaybackQualityChangeListener(new onPlaybackQualityChangeListener() {
                @Override
                public void onPlaybackQualityChange(String state) {
                    if (state.equals("small")) {
                        mResolution = "240PX";
                    } else if (state.equals("medium")) {
                        mResolution = "360PX";
                    } else if (state.equals("large")) {
                        mResolution = "480PX";
                    } else if (state.equals("hd720")) {
                        mResolution = "720PX";
                    } else if (state.equals("hd1080")) {
                        mResolution = "1080PX";
                    } else if (state.equals("highres")) {
                        mResolution = "High res";
                    }

                    mHandler.obtainMessage(MSG_RESOLUTION_CHANGED).sendToTarget();
                }
            });

            // An empty listener is installed so setReady has a non-null target; autoplay is
            // handled separately through init_autoplay.
            setOnReadyListener(new OnReadyListener() {
                @Override
                public void oReady() {

                }
            });

            // Maps the numeric error codes from the player's onError event to readable text, with
            // any other code reported as "UNKNOWN ERROR", then records it and completes the test
            // as CLOSED.
            setOnErrorListener(new OnErrorListener() {
                @Override
                public void onError(String error) {
                    if (error.equals("2")) {
                        error = "Invalid Video Id";
                    } else if (error.equals("5")) {
                        error = "HTML5 Error in device";
                    } else if (error.equals("100")) {
                        error = "Private or Unknown video";
                    } else if (error.equals("101") || error.equals("150")) {
                        error = "Restricted video";
                    } else {
                        error = "UNKNOWN ERROR";
                    }
                    handleStringThrowable(error);
                    mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
                    new Handler(mCxt.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) {
                                stopVideo();
                            }
                        }
                    });
                    mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.CLOSED).sendToTarget();
                    mHandler.sendEmptyMessage(MSG_COMPLETED);
                }
            });
        }

        /**
         * Dispatches a synthetic down at +100 ms and up at +200 ms at the view's centre, e.g. left
         * 0, width 1080, top 200, height 600 gives (540, 500); the integer halves drop any odd
         * pixel.
         */
        private void emulateClick(WebView webview) {
            final long downTime = SystemClock.uptimeMillis();
            final float x = webview.getLeft() + webview.getWidth() / 2;
            final float y = webview.getTop() + webview.getHeight() / 2;
            final MotionEvent motionEvDown = MotionEvent.obtain(downTime, downTime + 100, MotionEvent.ACTION_DOWN, x, y, 0), motionEvUp = MotionEvent.obtain(downTime + 101, downTime + 200, MotionEvent.ACTION_UP, x, y, 0);
            final Runnable mShootTask1 = new Runnable() {
                public void run() {
                    if (webview != null)
                        webview.dispatchTouchEvent(motionEvDown);
                }
            }, mShootTask2 = new Runnable() {
                public void run() {
                    if (webview != null)
                        webview.dispatchTouchEvent(motionEvUp);
                }
            };
            webview.postDelayed(mShootTask1, 100);
            webview.postDelayed(mShootTask2, 200);
        }

        /**
         * NoSuchMethodException and NoSuchFieldException propagate to the MSG_STREAMTEST catch;
         * other reflection failures during lookup are only printed; the first unpaused record in
         * map iteration order wins when several exist.
         */
        public Activity getActivity() throws NoSuchMethodException, NoSuchFieldException, IllegalAccessException {
            Activity activity = null;
            Class activityThreadClass = null;
            Object activityThread = null;
            Field mActivitiesField = null;
            try {
                //ActivityThread中有自己管理全部Activity映射关系的Map「mActivities」
                //所以第一步就是去得到这个Map
                activityThreadClass = Class.forName("android.app.ActivityThread");
                Method method = activityThreadClass.getMethod("currentActivityThread");
                activityThread = method.invoke(null);
                mActivitiesField = activityThreadClass.getDeclaredField("mActivities");
                mActivitiesField.setAccessible(true);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // The map is read from the ActivityThread instance returned by currentActivityThread,
            // not from the class.
            Map mActivities = (Map) mActivitiesField.get(activityThread);

            //遍历这个Map获取到未暂停的Activity对象
            if (mActivities == null) {
                return null;
            }
            for (Object record : mActivities.values()) {
                Class recordClass = record.getClass();
                // The record field names "paused" and "activity" are read by reflection; if a
                // record lacks them, NoSuchFieldException reaches the caller.
                Field pauseField = recordClass.getDeclaredField("paused");
                pauseField.setAccessible(true);
                if (!pauseField.getBoolean(record)) {
                    Field activityField = recordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    activity = (Activity) activityField.get(record);
                    break;
                }
            }
            return activity;
        }

        private void onStatusChanged(StreamTestStatus status) {
            mListener.onStreamStatus(status);
        }

        /**
         * Stores the elapsed seconds in mElapsedTime; once non-zero, onPageFinished no longer
         * re-sends initialization statuses.
         */
        private void onProgress(Message msg) {
            long times[] = (long[]) msg.obj;
            mListener.onStreamProgress(times[0], times[1]);
            mElapsedTime = times[1];
        }

        /**
         * Each receiver is unregistered once and nulled, so a second completion skips it; failures
         * such as unregistering twice are only logged.
         */
        private void onTestCompleted() {
            if (intialtimeoutReceiver != null) {
                try {
                    mCxt.unregisterReceiver(intialtimeoutReceiver);
                    intialtimeoutReceiver = null;
                } catch (IllegalStateException e) {
                    android.util.Log.d(TAG, "" + "onTestCompleted: " + e.getMessage());
                } catch (Exception e) {
                    android.util.Log.d(TAG, "" + "onTestCompleted: " + e.getMessage());
                }
            }
            if (networktimeoutReceiver != null) {
                try {
                    mCxt.unregisterReceiver(networktimeoutReceiver);
                    networktimeoutReceiver = null;
                } catch (IllegalStateException e) {
                    android.util.Log.d(TAG, "" + "onTestCompleted: " + e.getMessage());
                } catch (Exception e) {
                    android.util.Log.d(TAG, "" + "onTestCompleted: " + e.getMessage());
                }
            }
            if (loadtimeoutReceiver != null) {
                try {
                    mCxt.unregisterReceiver(loadtimeoutReceiver);
                    loadtimeoutReceiver = null;
                } catch (IllegalStateException e) {
                    android.util.Log.d(TAG, "" + "onTestCompleted: " + e.getMessage());
                } catch (Exception e) {
                    android.util.Log.d(TAG, "" + "onTestCompleted: " + e.getMessage());
                }
            }
            if (buffertimeoutReceiver != null) {
                try {
                    mCxt.unregisterReceiver(buffertimeoutReceiver);
                    buffertimeoutReceiver = null;
                } catch (IllegalStateException e) {
                    android.util.Log.d(TAG, "" + "onTestCompleted: " + e.getMessage());
                } catch (Exception e) {
                    android.util.Log.d(TAG, "" + "onTestCompleted: " + e.getMessage());
                }

            }
            if (streamlimittimeoutReceiver != null) {
                try {
                    mCxt.unregisterReceiver(streamlimittimeoutReceiver);
                    streamlimittimeoutReceiver = null;

                } catch (IllegalStateException e) {
                    android.util.Log.d(TAG, "" + "onTestCompleted: " + e.getMessage());
                } catch (Exception e) {
                    android.util.Log.d(TAG, "" + "onTestCompleted: " + e.getMessage());
                }
            }
            // progress is reported every 500 ms, so two ticks make one second
            mElapsed240pxsecs = (mElapsed240pxsecs != 0) ? mElapsed240pxsecs / 2 : mElapsed240pxsecs;
            mElapsed360pxsecs = (mElapsed360pxsecs != 0) ? mElapsed360pxsecs / 2 : mElapsed360pxsecs;
            mElapsed480pxpxsecs = (mElapsed480pxpxsecs != 0) ? mElapsed480pxpxsecs / 2 : mElapsed480pxpxsecs;
            mElapsed720pxpxsecs = (mElapsed720pxpxsecs != 0) ? mElapsed720pxpxsecs / 2 : mElapsed720pxpxsecs;
            mElapsed1080pxsecs = (mElapsed1080pxsecs != 0) ? mElapsed1080pxsecs / 2 : mElapsed1080pxsecs;
            mElapsedhignpxsecs = (mElapsedhignpxsecs != 0) ? mElapsedhignpxsecs / 2 : mElapsedhignpxsecs;
            // Result text priority: first recorded error string, else the Throwable's message or
            // toString, else "ABORTED" if aborted, else STATUS_SUCCESS.
            if (mStringThrowable != null) {
                mListener.onStreamResult(mStringThrowable, mVideoDuration, mInitializedTime, mLoadedTime,
                        totalBufferringTime, staggedevent, mElapsed240pxsecs,
                        mElapsed360pxsecs, mElapsed480pxpxsecs, mElapsed720pxpxsecs,
                        mElapsed1080pxsecs, mElapsedhignpxsecs);

            } else {
                mListener.onStreamResult(
                        mThrowable != null ? mThrowable.getMessage() != null ? mThrowable.getMessage() : mThrowable.toString()
                                : isAborted() ? "ABORTED" : STATUS_SUCCESS,
                        mVideoDuration, mInitializedTime, mLoadedTime,
                        totalBufferringTime, staggedevent, mElapsed240pxsecs,
                        mElapsed360pxsecs, mElapsed480pxpxsecs, mElapsed720pxpxsecs,
                        mElapsed1080pxsecs, mElapsedhignpxsecs);

            }
            // Counters are zeroed after reporting so a later run on this instance starts clean;
            // the static mVideoDuration is not reset here.
            staggedevent = 0;
            mLoadedTime = 0;

            mInitializedTime = 0;
            mLoadStartedTime = 0;
            mLoadPrevStartedTime = 0;
            nStartedTime = 0;
            startBufferdTime = 0;
            endBufferdTime = 0;
            totalBufferringTime = 0;
            mElapsed240pxsecs = 0;
            mElapsed360pxsecs = 0;
            mElapsed480pxpxsecs = 0;
            mElapsed720pxpxsecs = 0;
            mElapsed1080pxsecs = 0;
            mElapsedhignpxsecs = 0;
        }

        /**
         * TrafficStats.getTotalRxBytes counts bytes received by the whole device, so throughput
         * includes any other traffic; UNSUPPORTED is logged and sampling still proceeds.
         */
        private void onBeginTransfer() {
            mTotalBytes = 0;
            mStartTime = mPrevTime = System.currentTimeMillis();
            if ((mPrevBytes = TrafficStats.getTotalRxBytes()) == TrafficStats.UNSUPPORTED) {
                Log.w("TrafficStats API is unsupported on this device!");
            } else {
                Log.d("Begin : Stats at start: " + mPrevBytes);
            }
            // Reports a zero baseline at the start time before the first real sample arrives one
            // interval later.
            mListener.onStreamThroughput(mPrevTime, 0, 0, 0, 0);
            sendEmptyMessageDelayed(MSG_UPDATE_THROUGHPUT, UPDATE_DELAY_MS);
        }
        /**
         * Example: 1,000,000 bytes at 10,000 ms then 1,250,000 at 10,500 ms give diff 250,000 and
         * 250,000 * 1000 / 500 = 500,000 bytes/s; the average uses all bytes since mStartTime, the
         * peak keeps the maximum.
         */
        private void onUpdateThroughput() {
            long currTime = System.currentTimeMillis();
            long currByteCount = TrafficStats.getTotalRxBytes();
            long diff;
            if (currByteCount < mPrevBytes) {
                Log.w(String.format(Locale.US, "currByteCount (%d) < mPrevBytes (%d)",
                        currByteCount, mPrevBytes));
                // counter dropped (e.g. interface reset): no reliable delta for this interval
                diff = 0;
            } else {
                diff = currByteCount - mPrevBytes;
            }
            long currBps;
            // Equal timestamps would divide by zero, so the rate for a zero-length interval is
            // reported as 0.
            if (currTime != mPrevTime) {
                currBps = diff * 1000 / (currTime - mPrevTime);
            } else {
                currBps = 0;
            }
            mTotalBytes += diff;
            long avgBps;
            if (currTime != mStartTime) {
                avgBps = mTotalBytes * 1000 / (currTime - mStartTime);
            } else {
                avgBps = 0;
            }

            if (mPeakBps < currBps) {
                mPeakBps = currBps;
            }
            mListener.onStreamThroughput(currTime, diff, currBps, avgBps, mPeakBps);

            mPrevBytes = currByteCount;
            mPrevTime = currTime;
            // Removing before rescheduling keeps at most one pending sample, so the loop never
            // doubles.
            removeMessages(MSG_UPDATE_THROUGHPUT);
            sendEmptyMessageDelayed(MSG_UPDATE_THROUGHPUT, UPDATE_DELAY_MS);
        }
    }

    LTimeoutTimerTask LTOTask;
    Timer LTOTimer;

    /**
     * Runs on its Timer thread and repeats the load-timeout receiver's steps but only stops the
     * video; hasStarted lets callers tell whether the task already fired.
     */
    class LTimeoutTimerTask extends TimerTask {

        private boolean hasStarted = false;

        public void run() {
            hasStarted = true;
            mHandler.handleStringThrowable("LOAD TIMEOUT");
            mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
            new Handler(mCxt.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        stopVideo();
                    }
                }
            });
            mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.LOAD_TIMEOUT).sendToTarget();
            mHandler.sendEmptyMessage(MSG_LOADING_TIMEOUT);
        }

        public boolean hasRunStarted() {
            return hasStarted;
        }
    }

    ITimeoutTimerTask ITOTask;
    Timer ITOTimer;

    /**
     * Timer-thread counterpart of the initial-timeout receiver; it records the reason, stops
     * sampling and video and completes, without destroying the view.
     */
    class ITimeoutTimerTask extends TimerTask {

        private boolean hasStarted = false;

        public void run() {
            hasStarted = true;
            mHandler.handleStringThrowable("INITIAL TIMEOUT");
            mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
            new Handler(mCxt.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        stopVideo();
                    }
                }
            });
            mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.INITIAL_TIMEOUT).sendToTarget();
            mHandler.sendEmptyMessage(MSG_INITIAL_TIMEOUT);
        }

        public boolean hasRunStarted() {
            return hasStarted;
        }
    }

    BTimeoutTimerTask BTOTask;
    Timer BTOTimer;

    /**
     * Timer-thread counterpart of the buffer-timeout receiver: counts one lag from
     * startBufferdTime to now, then stops and completes.
     */
    class BTimeoutTimerTask extends TimerTask {

        private boolean hasStarted = false;

        public void run() {
            hasStarted = true;
            long endBufferdTime = System.currentTimeMillis();
            staggedevent++;
            totalBufferringTime += (endBufferdTime - startBufferdTime);
            mListener.onStreamLagged(totalBufferringTime, staggedevent);
            mHandler.handleStringThrowable("BUFFER TIMEOUT");
            mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
            new Handler(mCxt.getMainLooper()).post(() -> {
                if (webView != null) {
                    stopVideo();
                }
            });
            mHandler.obtainMessage(MSG_STATUS, StreamTestStatus.BUFFER_TIMEOUT).sendToTarget();
            mHandler.sendEmptyMessage(MSG_BUFFER_TIMEOUT);
        }

        public boolean hasRunStarted() {
            return hasStarted;
        }
    }

    /**
     * Receives every report the handler produces, including the final onStreamResult with
     * per-resolution playing seconds.
     */
    interface StreamTestListener {
        void onStreamInitialized(long initializeTime);
        void onStreamLoadedTime(long durationMilros);
        void onStreamVideoSize(long bytes);
        void onStreamThroughput(long time, long deltaBytes, long speed, long avgSpeed, long maxSpeed);
        void onStreamStatus(StreamTestStatus status);
        void onStreamResolutionChanged(String resolution);
        void onStreamProgress(long videoLength, long elapsed);
        void onStreamLagged(long lagTime, int lagCount);
        void onStreamResult(String status, long videoLength, long initializeTime, long loadTime, long bufferingTime, int lagCount, long elapsed240Secs,
                            long elapsed360Secs, long elapsed480Secs, long elapsed720Secs, long elapsed1080Secs, long getElapsedhignpxsecs);
    }

    public interface OnVideoURLReadyListener {
        void onVideoURLReady(Video video);
    }

    /**
     * Divides by densityDpi / 160, e.g. 300 px at 480 dpi gives 300 / 3 = 100 dp.
     */
    public float convertPixelsToDp(float px, Context context) {
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public long mElapsedTime;
    private boolean firstTimeLoading;
    private boolean firstTime;
    /**
     * Holds one of the labels set by the quality listener; the initial value matches no tick
     * bucket.
     */
    private String mResolution = "INITIALIZING";
    int staggedevent = 0;
    private boolean pausedPlay = false;
    URL url = null;

    /**
     * Created and registered in onStartTest and set back to null by onTestCompleted once
     * unregistered.
     */
    public BroadcastReceiver intialtimeoutReceiver = null;
    public BroadcastReceiver loadtimeoutReceiver = null;
    public BroadcastReceiver buffertimeoutReceiver = null;
    public BroadcastReceiver networktimeoutReceiver = null;
    public BroadcastReceiver streamlimittimeoutReceiver = null;

    /**
     * Action strings the receivers listen for; they must match the actions broadcast elsewhere in
     * the app.
     */
    IntentFilter intialintentFilter = new IntentFilter("IntializeTimeoutReceived");
    IntentFilter loadingintentFilter = new IntentFilter("LoadTimeoutReceived");
    IntentFilter bufferingintentFilter = new IntentFilter("BufferTimeoutReceived");
    IntentFilter networkintentFilter = new IntentFilter("NetworkUnavailable");
    IntentFilter streamlimitintentFilter = new IntentFilter("StreamTestLimitReached");

    /**
     * digitGroups is floor(log1024(size)), e.g. 1,536 bytes gives group 1 and "1.5 kB", and
     * 5,242,880 gives group 2 and "5 MB"; zero or negative sizes give "0".
     */
    private String readableFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
