/*
 * Runs a video streaming test: it plays a URL in the VideoView of the current foreground activity
 * and reports measurements to a StreamTestListener. The measurements are time to prepare, time to
 * first rendered frame, buffering stalls, ticks spent under each resolution label, and device-wide
 * receive throughput from TrafficStats. run() posts the first message to the inner Handler, which
 * drives the test as a message state machine: start, player setup, self-rescheduling throughput
 * ticks, then a terminal message ending in onTestCompleted. Player callbacks, timeout broadcast
 * receivers and the handler share the outer timing fields. A recorded error string outranks a
 * Throwable in the final result, and isAlreadyEnded stops a second report.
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
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils;

/**
 * Abort state lives in AbstractTest; abort() and isAborted() here only add the handler message and
 * delegate.
 */
public class UrlStreamTest extends AbstractTest {
    /**
     * Static, so it is shared by every instance; onStartTest replaces it each time a test starts,
     * and the shown listener only logs.
     */
    private static OnPlayerProgressListener cbprog;
    /**
     * Message codes dispatched by UrlStreamProgressHandler.handleMessage; they must stay distinct.
     * Codes 6 and 12 to 16 end the test through onTestCompleted, while code 3 reschedules itself.
     */
    private static final int MSG_ABORT = 8;
    private static final int MSG_COMPLETED = 6;
    private static final int MSG_EXCEPTION = 7;
    private static final int MSG_FINISH_BUFFERING = 4;
    private static final int MSG_INITIALIZED_PLAYER = 2;
    private static final int MSG_LOADED = 9;
    private static final int MSG_NETWORK_TIMEOUT = 13;
    private static final int MSG_INITIAL_TIMEOUT = 14;
    private static final int MSG_LOADING_TIMEOUT = 15;
    private static final int MSG_BUFFER_TIMEOUT = 16;
    private static final int MSG_STREAMTEST = 0;
    private static final int MSG_STRING_EXCEPTION = 11;
    private static final int MSG_PROGRESS = 5;
    private static final int MSG_RESOLUTION_CHANGED = 10;
    private static final int MSG_STATUS = 1;
    private static final String TAG = "UrlStreamTest";
    private static final int MSG_UPDATE_THROUGHPUT = 3;
    private static final int MSG_INTERRUPTED = 12;

    /**
     * Delay in ms between throughput ticks. Each tick adds 1 to one resolution counter, so those
     * counters count ticks; they equal seconds only when this interval is 1000 ms.
     */
    private final long UPDATE_DELAY_MS = Utils.samplingInterval;
    /**
     * Ms from test start to the player's prepared callback; MSG_INITIAL_TIMEOUT instead measures
     * it from the handler's mStartTime.
     */
    private long mInitializedTime;
    /**
     * Set to the prepared time, and used by MSG_LOADING_TIMEOUT to compute mLoadedTime.
     */
    private long mLoadStartedTime;
    /**
     * The five receivers are created and registered in onStartTest, then unregistered and nulled
     * in onTestCompleted.
     */
    public BroadcastReceiver intialtimeoutReceiver = null;
    public BroadcastReceiver loadtimeoutReceiver = null;
    public BroadcastReceiver buffertimeoutReceiver = null;
    public BroadcastReceiver networktimeoutReceiver = null;
    public BroadcastReceiver streamlimittimeoutReceiver = null;

    /**
     * Maps the error's extra code to a recorded message string and a terminal message. Returning
     * true tells the player the error was handled, so the completion listener is not invoked for
     * it.
     */
    MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.d("streamtest1", "onError: " + what + " " + extra);
            // Switches on extra, not on what, so the same what can lead to different outcomes.
            switch (extra) {
                // Unlike the other branches, this one neither stops playback nor sends a terminal
                // message. Its empty MSG_EXCEPTION carries a null obj, so mThrowable is left null
                // and the test runs on until another event ends it.
                case -1007: {
                    mHandler.handleStringThrowable("BUFFER TIMEOUT");
                    mHandler.sendEmptyMessage(MSG_EXCEPTION);
                    return true;
                }
                // Java takes default only when no case label matches, whatever its position, so
                // every extra other than the three listed lands here.
                default:
                    mHandler.handleStringThrowable("BUFFER TIMEOUT");
                    // Front of queue, so pending throughput ticks are removed before the terminal
                    // message, which is queued behind the string message, is handled.
                    mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
                    stopVideo(videoView);
                    mHandler.sendEmptyMessage(MSG_BUFFER_TIMEOUT);
                    return true;
                // Recorded as a network timeout; the string message is queued before
                // MSG_NETWORK_TIMEOUT, so onTestCompleted already sees the text.
                case -110: {
                    mHandler.handleStringThrowable("NETWORK TIMEOUT");
                    mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
                    stopVideo(videoView);
                    mHandler.sendEmptyMessage(MSG_NETWORK_TIMEOUT);
                    return true;
                }
                // Recorded as an interruption and ended through MSG_INTERRUPTED.
                case -1010: {
                    mHandler.handleStringThrowable("INTERRUPTED TIMEOUT");
                    mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
                    stopVideo(videoView);
                    mHandler.sendEmptyMessage(MSG_INTERRUPTED);
                    return true;
                }
            }
        }
    };

    /**
     * Starts as a non-null placeholder so the equalsIgnoreCase checks in the tick handler cannot
     * throw; no counter matches until the first rendered frame copies mVideoResolution here.
     */
    private String videoResolution = "null";

    /**
     * Reported as the result when no error string or Throwable was recorded and the test was not
     * aborted.
     */
    public static final String STATUS_SUCCESS = "OK";

    /**
     * Bound to the Looper of the thread that constructs this test, and every state change runs
     * through it.
     */
    private final UrlStreamProgressHandler mHandler;
    private StreamTestListener mListener;
    private Context mCxt;
    /**
     * The resolution label is supplied by the caller, not read from the stream, and it only takes
     * effect at the first rendered frame.
     */
    private final String mVideoResolution;
    private MediaPlayer mediaPlayer;
    private final String url;
    /**
     * Set at test start, then reset at prepare time, so the first-frame delay in onInfo is
     * measured from prepare.
     */
    private long nStartedTime;
    /**
     * Written only by the handler's ServiceConnection callbacks.
     */
    private CallTestBinder mBinder;
    /**
     * True until the first rendered frame. While true, onPrepared acts and the tick handler does
     * not treat a non-playing player as interrupted.
     */
    private boolean start;
    /**
     * Ms from prepare to first rendered frame, or from mLoadStartedTime on load timeout.
     */
    private long mLoadedTime;
    private int mLoadPrevStartedTime;
    /**
     * Timestamp of the latest buffering start; each buffering end or buffer timeout adds the time
     * since it to totalBufferringTime.
     */
    private long startBufferdTime;
    private long endBufferdTime;
    private long totalBufferringTime;
    /**
     * Stream duration in whole seconds, set at prepare time.
     */
    private int videolength;
    /**
     * Number of buffering-start events, reported with each lag update and in the result.
     */
    private int buffercountStarted;

    /**
     * Actions the timeout receivers listen for; the broadcasts themselves are sent from outside
     * this class.
     */
    private IntentFilter intialintentFilter = new IntentFilter("IntializeTimeoutReceived");
    private IntentFilter loadingintentFilter = new IntentFilter("LoadTimeoutReceived");
    private IntentFilter bufferingintentFilter = new IntentFilter("BufferTimeoutReceived");
    private IntentFilter networkintentFilter = new IntentFilter("NetworkUnavailable");
    private IntentFilter streamlimitintentFilter = new IntentFilter("StreamTestLimitReached");

    /**
     * Tick counters per resolution label; only the counter matching videoResolution grows on each
     * tick.
     */
    private long mElapsed1080pxsecs;
    private long mElapsed720pxpxsecs;
    private long mElapsed480pxpxsecs;
    private long mElapsed360pxsecs;
    private long mElapsed240pxsecs;
    private long mElapsedhignpxsecs;

    /**
     * Set once by onTestCompleted and never cleared, so each instance reports at most one result.
     */
    private boolean isAlreadyEnded;
    /**
     * Both views are looked up on the foreground activity in onStartTest and stay null if none is
     * found.
     */
    private ProgressBar progressBar;
    private VideoView videoView;


    /**
     * Must run on a thread that has a Looper, because the inner Handler's implicit no-argument
     * constructor binds to the current thread's Looper and throws without one.
     */
    public UrlStreamTest(Context context, String videoResolution, String testUrl, StreamTestListener stl) {
        mCxt = context;
        mInitializedTime = 0;
        mLoadStartedTime = 0;
        mListener = stl;
        buffercountStarted = 0;
        mVideoResolution = videoResolution;
        mHandler = new UrlStreamProgressHandler();
        url = testUrl;
        Log.d("Streamtest1", "UrlStreamTest: " + url);
        start = true;
        videolength = 0;
        isAlreadyEnded = false;
    }


    /**
     * Replaces the shared static listener; no shown code calls it back.
     */
    public static void setOnPlayerProgressListener(OnPlayerProgressListener listener) {
        cbprog = listener;
    }


    /**
     * Receives all test measurements; callbacks arrive from the handler thread, from player
     * callbacks and from broadcast receivers.
     */
    interface StreamTestListener {


        void onStreamInitialized(long nTime);

        void onStreamVideoSize(long size);

        void onStreamLoadedTime(long nTime);

        void onStreamResolutionChanged(String res);

        /**
         * duration is videolength in seconds, nInitialized and nLoaded are ms, nLagDuration is
         * total stall ms, counter is the buffering-start count, and the six trailing values are
         * tick counters.
         */
        void onStreamResult(String res, long duration, long nInitialized, long nLoaded, long nLagDuration, int counter, long nDuration240px, long nDuration360px, long nDuration480px, long nDuration720px, long nDuration1080px, long nDurationHigh);

        void onStreamLagged(long nDuration, int counter);

        void onStreamProgress(long nDuration, long currentposition);

        void onStreamStatus(ProgressHandler.StreamTestStatus status);

        /**
         * totalByteCount receives the per-interval byte delta from onUpdateThroughput, and the
         * speeds are bytes per second.
         */
        void onStreamThroughput(long timeStamp, long totalByteCount, long speed, long averageSpeed, long peekSpeed);

    }

    /**
     * Null-safe; most callers post it to the main looper, since the view must be touched on its
     * own thread.
     */
    public static void stopVideo(VideoView videoView) {
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    /**
     * Holds the throughput sampling state and the first recorded error, and serialises test events
     * through its message queue. It also acts as a ServiceConnection that stores the binder in the
     * outer mBinder.
     */
    private class UrlStreamProgressHandler extends Handler implements ServiceConnection {

        /**
         * Cumulative received bytes since onBeginTransfer, used for the session average.
         */
        private long mTotalBytes;
        private long mStartTime;
        private long mPrevBytes;
        private long mPrevTime;
        /**
         * Highest per-interval rate seen so far; reset to 0 in onStartTest.
         */
        private long mPeakBps;
        private long mVideoFileSize;
        /**
         * The first Throwable and the first error string win: later ones are ignored by
         * onException and onStringException.
         */
        private Throwable mThrowable;
        private String mStringThrowable;

        /**
         * mStartTime is set here and again in onBeginTransfer; MSG_INITIAL_TIMEOUT measures from
         * it.
         */
        public UrlStreamProgressHandler() {
            mStartTime = System.currentTimeMillis();
        }


        @Override
        public void handleMessage(Message msg) {
            Log.d("streamtest", "handleMessage: " + msg.what);
            switch (msg.what) {
                // The initialise and status messages below are queued even when onStartTest
                // throws, so player setup is still attempted after an interrupted start.
                case MSG_STREAMTEST:
                    mVideoFileSize = -1;
                    nStartedTime = System.currentTimeMillis();
                    try {
                        onStartTest(mCxt);
                    } catch (NoSuchMethodException | NoSuchFieldException | IllegalAccessException e) {
                        e.printStackTrace();
                        handleStringThrowable("INTERRUPTED");
                        mHandler.sendEmptyMessage(MSG_INTERRUPTED);
                    }
                    // Queued before the INITIALIZING status, so the player is configured before
                    // the listener hears the status.
                    mHandler.obtainMessage(MSG_INITIALIZED_PLAYER, ProgressHandler.StreamTestStatus.INITIALIZING)
                            .sendToTarget();
                    mHandler.obtainMessage(MSG_STATUS, ProgressHandler.StreamTestStatus.INITIALIZING)
                            .sendToTarget();
                    break;
                // Reflection failures from the activity lookup are printed and swallowed; the test
                // then ends only through a timeout or another message.
                case MSG_INITIALIZED_PLAYER:
                    try {
                        onInitialized();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_PROGRESS:
                    onProgress(msg);
                    break;
                case MSG_STATUS:
                    onStatusChanged((ProgressHandler.StreamTestStatus) msg.obj);
                    break;
                case MSG_COMPLETED:
                    // The CLOSED status is queued while onTestCompleted reports synchronously, so
                    // the listener gets the result before the CLOSED status.
                    mHandler.obtainMessage(MSG_STATUS, ProgressHandler.StreamTestStatus.CLOSED).sendToTarget();
                    onTestCompleted();
                    break;
                case MSG_EXCEPTION:
                    onException(msg);
                    break;
                case MSG_ABORT:
                    onAbort();
                    break;
                // Accepted but ignored.
                case MSG_LOADED:
                case MSG_RESOLUTION_CHANGED:
                    break;
                case MSG_STRING_EXCEPTION:
                    onStringException(msg);
                    break;
                // Each tick reports playback position in seconds, counts one tick for the current
                // label, then either ends the test or samples throughput. Only onUpdateThroughput
                // reschedules, so the interrupt and exception paths stop the ticks.
                case MSG_UPDATE_THROUGHPUT:
                    if (videoView != null) {
                        try {
                            mListener.onStreamProgress(videoView.getDuration() / 1000, videoView.getCurrentPosition() / 1000);

                            if (videoResolution.equalsIgnoreCase("240PX")) {
                                mElapsed240pxsecs += 1;
                            } else if (videoResolution.equalsIgnoreCase("360PX")) {
                                mElapsed360pxsecs += 1;
                            } else if (videoResolution.equalsIgnoreCase("480PX")) {
                                mElapsed480pxpxsecs += 1;
                            } else if (videoResolution.equalsIgnoreCase("720PX")) {
                                mElapsed720pxpxsecs += 1;
                            } else if (videoResolution.equalsIgnoreCase("1080PX")) {
                                mElapsed1080pxsecs += 1;
                            } else if (videoResolution.equalsIgnoreCase("HighRes")) {
                                mElapsedhignpxsecs += 1;
                            }
                            // After the first frame, a tick that finds the player stopped ends the
                            // test as interrupted; before it, ticks keep sampling while the player
                            // prepares.
                            if (!videoView.isPlaying() && !start) {
                                Log.d("streamtesti", "interrupted " + !isAlreadyEnded);
                                if (!isAlreadyEnded) {
                                    Interrupted();
                                }
                            } else {
                                onUpdateThroughput();
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Senders put this at the front of the queue so pending ticks are cancelled before
                // the terminal message runs.
                case MSG_FINISH_BUFFERING:
                    removeMessages(MSG_UPDATE_THROUGHPUT);
                    break;


                case MSG_INTERRUPTED:
                    mHandler.obtainMessage(MSG_STATUS, ProgressHandler.StreamTestStatus.INTERRUPTED)
                            .sendToTarget();
                    onTestCompleted();


                    break;

                case MSG_NETWORK_TIMEOUT:
                    mHandler.obtainMessage(MSG_STATUS, ProgressHandler.StreamTestStatus.NETWORK_TIMEOUT).sendToTarget();
                    onTestCompleted();
                    break;
                case MSG_INITIAL_TIMEOUT:
                    // Measured from mStartTime, set when sampling began in onStartTest.
                    mInitializedTime = System.currentTimeMillis() - mStartTime;
                    mHandler.obtainMessage(MSG_STATUS, ProgressHandler.StreamTestStatus.INITIAL_TIMEOUT).sendToTarget();
                    onTestCompleted();
                    break;
                case MSG_LOADING_TIMEOUT:
                    // Measured from mLoadStartedTime, which is set at prepare time.
                    mLoadedTime = System.currentTimeMillis() - mLoadStartedTime;
                    mHandler.obtainMessage(MSG_STATUS, ProgressHandler.StreamTestStatus.LOAD_TIMEOUT).sendToTarget();
                    onTestCompleted();
                    break;
                case MSG_BUFFER_TIMEOUT:
                    mHandler.obtainMessage(MSG_STATUS, ProgressHandler.StreamTestStatus.BUFFER_TIMEOUT).sendToTarget();
                    onTestCompleted();
                    break;
                default:
                    uk.co.talridor.rantcell.freeapppro.common.Log.e("Unknown message type: " + msg.what);
                    break;
            }

        }

        /**
         * Queues the error string first, then cancels ticks and stops playback on the main thread,
         * then queues MSG_INTERRUPTED. The string is therefore recorded before onTestCompleted
         * reads it.
         */
        private void Interrupted() {

            handleStringThrowable("INTERRUPTED");
            mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));

            new Handler(mCxt.getMainLooper()).post(new Runnable() {
                public void run() {
                    stopVideo(videoView);
                }
            });
            mHandler.obtainMessage(MSG_STATUS, ProgressHandler.StreamTestStatus.INTERRUPTED)
                    .sendToTarget();
            mHandler.sendEmptyMessage(MSG_INTERRUPTED);

        }

        /**
         * Configures the VideoView on the UI thread of the foreground activity. When the URL is
         * invalid or the view is missing, it sends an empty MSG_STRING_EXCEPTION, which records no
         * text. When no activity is found, nothing is configured and no message is sent.
         */
        private void onInitialized() throws NoSuchMethodException, IllegalAccessException, NoSuchFieldException {

            if (URLUtil.isValidUrl(url)) {
                final Uri uri = Uri.parse(url);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (uri != null) {
                                if (videoView != null) {
                                    videoView.setVideoURI(uri);

                                    videoView.setOnInfoListener(onInfoToPlayStateListener);
                                    videoView.setOnCompletionListener(onCompletionListener);
                                    videoView.setOnErrorListener(onErrorListener);

                                    // Prepare happens asynchronously after setVideoURI; playback
                                    // only starts here.
                                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mediaPlayer) {
                                            // Gated by start, so a prepare after the first frame
                                            // neither restarts timing nor calls start again.
                                            if (start) {
                                                long preparedTime = System.currentTimeMillis();
                                                mInitializedTime = preparedTime - nStartedTime;
                                                mListener.onStreamInitialized(mInitializedTime);
                                                // Both start times move to the prepare time, so the
                                                // first-frame delay excludes preparation.
                                                mLoadStartedTime = nStartedTime = System.currentTimeMillis();
                                                // Integer division: a 95,400 ms stream gives 95.
                                                videolength = videoView.getDuration() / 1000;
                                                videoView.start();
                                                mListener.onStreamStatus(ProgressHandler.StreamTestStatus.LOADING);
                                            }
                                        }
                                    });
                                } else {
                                    mHandler.sendEmptyMessage(MSG_STRING_EXCEPTION);
                                }
                            }
                        }
                    });
                }
            } else {
                mHandler.sendEmptyMessage(MSG_STRING_EXCEPTION);
            }
        }

        // Looks up the first non-paused activity through ActivityThread's internal records.
        private Activity getActivity() throws NoSuchMethodException, NoSuchFieldException, IllegalAccessException {
            // Failures in this first block are printed, leaving activitiesField null, and the
            // method then returns null. A missing field on a record throws to the caller instead.
            Object activityThread = null;
            Field activitiesField = null;
            try {
                Class activityThreadClass = Class.forName("android.app.ActivityThread");
                activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
                activitiesField = activityThreadClass.getDeclaredField("mActivities");
                activitiesField.setAccessible(true);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            Map<Object, Object> activities = null;
            if (activitiesField != null) {
                activities = (Map) activitiesField.get(activityThread);
            }
            if (activities == null)
                return null;
            // Returns the first record, in map iteration order, whose paused flag is false.
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    return activity;
                }
            }
            return null;
        }

        /**
         * Queues ABORTED, cancels ticks, then queues MSG_COMPLETED before MSG_EXCEPTION.
         * onTestCompleted therefore runs before mThrowable is set, and the result reads "ABORTED"
         * when isAborted() is true, not the exception text.
         */
        private void onAbort() {

            new Handler(mCxt.getMainLooper()).post(new Runnable() {
                public void run() {
                    stopVideo(videoView);
                }
            });
            mHandler.obtainMessage(MSG_STATUS, ProgressHandler.StreamTestStatus.ABORTED).sendToTarget();

            removeMessages(MSG_UPDATE_THROUGHPUT);
            mHandler.sendEmptyMessage(MSG_COMPLETED);
            handleThrowable(new RunException("Aborted!"));

        }

        /**
         * Resets error and peak state and reports a zero throughput sample. It looks up the views
         * and registers the five timeout receivers on the given context, then starts throughput
         * sampling. Receivers are registered even when no activity was found; onTestCompleted
         * unregisters them.
         */
        private void onStartTest(Context context) throws NoSuchMethodException, NoSuchFieldException, IllegalAccessException {
            mThrowable = null;

            mPeakBps = 0;

            mListener.onStreamThroughput(System.currentTimeMillis(), 0, 0, 0, 0);

            // Each call walks the activity records again, so the lookup runs up to three times
            // here.
            if (getActivity() != null) {
                videoView = (VideoView) getActivity().findViewById(R.id.videoView);
                progressBar = (ProgressBar) getActivity().findViewById(R.id.progressbar);
            } else {
                // Same ordering as Interrupted(): string first, tick cancel at the front, then
                // status and terminal message; video stopping is skipped since the view is
                // unknown.
                handleStringThrowable("INTERRUPTED");
                mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
                mHandler.obtainMessage(MSG_STATUS, ProgressHandler.StreamTestStatus.INTERRUPTED)
                        .sendToTarget();
                mHandler.sendEmptyMessage(MSG_INTERRUPTED);
            }

            // Each timeout receiver follows one pattern: record the string, cancel ticks at the
            // front of the queue, stop video on the main thread, queue the status, then queue the
            // terminal message.
            networktimeoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.e("NetworkUnavailable");
                    mHandler.handleStringThrowable("NETWORK TIMEOUT");
                    mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
                    new Handler(mCxt.getMainLooper()).post(new Runnable() {
                        public void run() {
                            stopVideo(videoView);
                        }
                    });
                    mHandler.obtainMessage(MSG_STATUS, ProgressHandler.StreamTestStatus.NETWORK_TIMEOUT).sendToTarget();
                    mHandler.sendEmptyMessage(MSG_NETWORK_TIMEOUT);


                }
            };

            // On API 33 and above the flag form is used; RECEIVER_NOT_EXPORTED keeps broadcasts
            // from other apps out.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(networktimeoutReceiver, networkintentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(networktimeoutReceiver, networkintentFilter);

            }


            intialtimeoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.e("IntialTimeoutReceived");

                    mHandler.handleStringThrowable("INITIAL TIMEOUT");
                    mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
                    new Handler(mCxt.getMainLooper()).post(new Runnable() {
                        public void run() {
                            stopVideo(videoView);
                        }
                    });
                    mHandler.obtainMessage(MSG_STATUS, ProgressHandler.StreamTestStatus.INITIAL_TIMEOUT)
                            .sendToTarget();

                    mHandler.sendEmptyMessage(MSG_INITIAL_TIMEOUT);
                }
            };

            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(intialtimeoutReceiver, intialintentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(intialtimeoutReceiver, intialintentFilter);

            }

            // Records no error string, so the result falls back to a Throwable, "ABORTED" or "OK".
            // It also sets the forceClose preference on the main thread.
            streamlimittimeoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.e("StreamLimitTimeoutReceived");

                    mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
                    mHandler.obtainMessage(MSG_STATUS, ProgressHandler.StreamTestStatus.CLOSED).sendToTarget();
                    new Handler(mCxt.getMainLooper()).post(new Runnable() {
                        public void run() {
                            stopVideo(videoView);
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor edit = prefs.edit();

                            edit.putBoolean("forceClose", true);
                            edit.apply();
                        }
                    });

                    mHandler.sendEmptyMessage(MSG_COMPLETED);


                }
            };

            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(streamlimittimeoutReceiver, streamlimitintentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(streamlimittimeoutReceiver, streamlimitintentFilter);

            }

            loadtimeoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.e("LoadTimeoutReceived");
                    mHandler.handleStringThrowable("LOAD TIMEOUT");
                    mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
                    new Handler(mCxt.getMainLooper()).post(new Runnable() {
                        public void run() {
                            stopVideo(videoView);
                        }
                    });

                    mHandler.obtainMessage(MSG_STATUS, ProgressHandler.StreamTestStatus.LOAD_TIMEOUT)
                            .sendToTarget();
                    mHandler.sendEmptyMessage(MSG_LOADING_TIMEOUT);


                }
            };

            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(loadtimeoutReceiver, loadingintentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(loadtimeoutReceiver, loadingintentFilter);

            }

            // Adds the time since the last buffering start to the stall total and reports it
            // before ending, so the last stall is counted even without a buffering-end event.
            buffertimeoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    uk.co.talridor.rantcell.freeapppro.common.Log.e("BufferTimeoutReceived");
                    long endTime = System.currentTimeMillis();
                    totalBufferringTime += endTime - startBufferdTime;
                    mListener.onStreamLagged(totalBufferringTime, buffercountStarted);
                    mHandler.handleStringThrowable("BUFFER TIMEOUT");
                    mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_FINISH_BUFFERING));
                    new Handler(mCxt.getMainLooper()).post(new Runnable() {
                        public void run() {
                            stopVideo(videoView);
                        }
                    });
                    mHandler.obtainMessage(MSG_STATUS, ProgressHandler.StreamTestStatus.BUFFER_TIMEOUT)
                            .sendToTarget();
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    mHandler.sendEmptyMessage(MSG_BUFFER_TIMEOUT);


                }
            };

            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(buffertimeoutReceiver, bufferingintentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(buffertimeoutReceiver, bufferingintentFilter);

            }

            // The listener only logs the current resolution label.
            setOnPlayerProgressListener(new OnPlayerProgressListener() {
                @Override
                public void onPlayerProgress(float status) {
                    Log.d("streamtest", "onPlayerProgress: " + videoResolution);

                }
            });
            // Must run last so the throughput baseline is taken just before the first tick is
            // scheduled.
            onBeginTransfer();
        }

        /**
         * Queues rather than sets the string, so it is recorded in queue order ahead of any
         * terminal message queued after it.
         */
        private void handleStringThrowable(String error) {
            mHandler.obtainMessage(MSG_STRING_EXCEPTION, error).sendToTarget();
        }

        private void handleThrowable(Throwable t) {
            mHandler.obtainMessage(MSG_EXCEPTION, t).sendToTarget();
        }

        /**
         * First string wins; an empty message with a null obj leaves the field null, so a later
         * string can still be recorded.
         */
        private void onStringException(Message msg) {
            if (mStringThrowable == null) {
                mStringThrowable = (String) msg.obj;
            }
        }

        private void onException(Message msg) {
            if (mThrowable == null) {
                mThrowable = (Throwable) msg.obj;
            }
        }

        private void onStatusChanged(ProgressHandler.StreamTestStatus status) {
            mListener.onStreamStatus(status);
        }

        /**
         * Expects obj to be a long[] of {duration, position}; any other type throws
         * ClassCastException.
         */
        private void onProgress(Message msg) {
            long[] obj = (long[]) msg.obj;

            long position = obj[1];
            Log.d("streamtest3", "onProgress: " + msg.obj.toString());

            mListener.onStreamProgress(obj[0], obj[1]);
        }

        /**
         * One-shot completion. It unregisters each receiver in its own try block, so one failure
         * leaves the others to be unregistered, hides the progress bar on the main thread, reports
         * the result, then resets the timing fields.
         */
        private void onTestCompleted() {
            Log.d("streamtesti", "interrupted " + 33 + " ");

            if (!isAlreadyEnded) {
                isAlreadyEnded = true;
                if (intialtimeoutReceiver != null) {
                    try {
                        mCxt.unregisterReceiver(intialtimeoutReceiver);
                        intialtimeoutReceiver = null;
                    } catch (IllegalStateException e) {
                        Log.d(TAG, "onTestCompleted: " + e.getMessage());
                    } catch (Exception e) {
                        Log.d(TAG, "onTestCompleted: " + e.getMessage());
                    }
                }

                if (networktimeoutReceiver != null) {
                    try {
                        mCxt.unregisterReceiver(networktimeoutReceiver);
                        networktimeoutReceiver = null;
                    } catch (IllegalStateException e) {
                        Log.d(TAG, "onTestCompleted: " + e.getMessage());
                    } catch (Exception e) {
                        Log.d(TAG, "onTestCompleted: " + e.getMessage());
                    }
                }
                if (loadtimeoutReceiver != null) {
                    try {
                        mCxt.unregisterReceiver(loadtimeoutReceiver);
                        loadtimeoutReceiver = null;
                    } catch (IllegalStateException e) {
                        Log.d(TAG, "onTestCompleted: " + e.getMessage());
                    } catch (Exception e) {
                        Log.d(TAG, "onTestCompleted: " + e.getMessage());
                    }
                }

                if (buffertimeoutReceiver != null) {
                    try {
                        mCxt.unregisterReceiver(buffertimeoutReceiver);
                        buffertimeoutReceiver = null;
                    } catch (IllegalStateException e) {
                        Log.d(TAG, "onTestCompleted: " + e.getMessage());
                    } catch (Exception e) {
                        Log.d(TAG, "onTestCompleted: " + e.getMessage());
                    }
                }
                if (streamlimittimeoutReceiver != null) {
                    try {
                        mCxt.unregisterReceiver(streamlimittimeoutReceiver);
                        streamlimittimeoutReceiver = null;
                    } catch (IllegalStateException e) {
                        Log.d(TAG, "onTestCompleted: " + e.getMessage());
                    } catch (Exception e) {
                        Log.d(TAG, "onTestCompleted: " + e.getMessage());
                    }
                }
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        //UI operations
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });


                Log.d("streamtesti", "result " + mStringThrowable);
                // Result precedence: error string, else Throwable message, else its toString, else
                // "ABORTED", else "OK". For example, after a network timeout the text "NETWORK
                // TIMEOUT" is reported even if a Throwable was also recorded.
                if (mStringThrowable != null) {
                    mListener.onStreamResult(mStringThrowable, videolength, mInitializedTime, mLoadedTime, totalBufferringTime, buffercountStarted, mElapsed240pxsecs, mElapsed360pxsecs, mElapsed480pxpxsecs, mElapsed720pxpxsecs, mElapsed1080pxsecs, mElapsedhignpxsecs);
                } else {
                    mListener.onStreamResult(
                            (mThrowable != null) ?
                                    (mThrowable.getMessage() != null) ?
                                            mThrowable.getMessage() : mThrowable.toString()
                                    : (isAborted()) ?
                                    "ABORTED" : UrlStreamTest.STATUS_SUCCESS, videolength, mInitializedTime, mLoadedTime, totalBufferringTime, buffercountStarted, mElapsed240pxsecs, mElapsed360pxsecs, mElapsed480pxpxsecs, mElapsed720pxpxsecs, mElapsed1080pxsecs, mElapsedhignpxsecs);
                }


                // Timing fields go back to zero; the tick counters and buffering count are not
                // reset here.
                mLoadedTime = 0;
                mInitializedTime = 0;
                mLoadStartedTime = 0;
                mLoadPrevStartedTime = 0;
                nStartedTime = 0;
                startBufferdTime = 0;
                endBufferdTime = 0;
                totalBufferringTime = 0;
            }
        }

        /**
         * Takes a baseline from TrafficStats.getTotalRxBytes, which counts bytes received by the
         * whole device, not just this stream. When unsupported it keeps returning UNSUPPORTED, so
         * every later delta is 0.
         */
        private void onBeginTransfer() {
            mTotalBytes = 0;
            mStartTime = mPrevTime = System.currentTimeMillis();
            mPrevBytes = TrafficStats.getTotalRxBytes();
            if (mPrevBytes == TrafficStats.UNSUPPORTED) {
                uk.co.talridor.rantcell.freeapppro.common.Log.w("TrafficStats API is unsupported on this device!");
            } else {
                uk.co.talridor.rantcell.freeapppro.common.Log.d("Begin : Stats at start: " + mPrevBytes);
            }
            mListener.onStreamThroughput(mPrevTime, 0, 0, 0, 0);
            sendEmptyMessageDelayed(MSG_UPDATE_THROUGHPUT, UPDATE_DELAY_MS);
        }

        /**
         * Worked example: prev 1,000,000 bytes, now 1,250,000, 500 ms later gives byteDiff 250,000
         * and bps 250,000 * 1000 / 500 = 500,000 bytes per second. The session rate divides
         * mTotalBytes by the ms since the start.
         */
        private void onUpdateThroughput() {
            long currTime = System.currentTimeMillis();
            long currByteCount = TrafficStats.getTotalRxBytes();
            long byteDiff;
            if (currByteCount < mPrevBytes) {
                uk.co.talridor.rantcell.freeapppro.common.Log.w(String.format(Locale.US, "currByteCount (%d) < mPrevBytes (%d)", currByteCount, mPrevBytes));
                // TrafficStats counter dropped (e.g. interface reset): no reliable delta for this
                // interval.
                byteDiff = 0;
            } else {
                byteDiff = currByteCount - mPrevBytes;
            }
            long timeDiff = currTime - mPrevTime;
            // The zero checks avoid division by zero when two samples share the same millisecond.
            long bps = (timeDiff != 0) ? (byteDiff * 1000 / timeDiff) : 0;
            mTotalBytes += byteDiff;
            long totalTime = currTime - mStartTime;
            long sessionBps = (totalTime != 0) ? (mTotalBytes * 1000 / totalTime) : 0;
            if (mPeakBps < bps) {
                mPeakBps = bps;
            }
            mListener.onStreamThroughput(currTime, byteDiff, bps, sessionBps, mPeakBps);
            mPrevBytes = currByteCount;
            mPrevTime = currTime;
            // Removing first keeps at most one tick pending, even if an earlier tick was already
            // queued.
            removeMessages(MSG_UPDATE_THROUGHPUT);
            sendEmptyMessageDelayed(MSG_UPDATE_THROUGHPUT, UPDATE_DELAY_MS);
        }

        /**
         * The binder must be a CallTestBinder, or the cast throws ClassCastException.
         */
        public void onServiceConnected(ComponentName name, IBinder iService) {
            mBinder = (CallTestBinder) iService;
        }

        public void onServiceDisconnected(ComponentName name) {
            mBinder = null;
        }

        /**
         * Logs the message when constructed, but Exception's own message is left unset, so
         * getMessage() returns null and a reported result would fall back to toString().
         */
        public class RunException extends Exception {
            public RunException(String msg) {
                uk.co.talridor.rantcell.freeapppro.common.Log.e(msg);
            }
        }
    }

    public boolean isAborted() {
        return super.isAborted();
    }

    /**
     * The base flag is set before the message is queued, so isAborted() is already true when
     * onAbort leads to onTestCompleted.
     */
    public void abort() {
        super.abort();
        mHandler.sendEmptyMessage(MSG_ABORT);
    }

    /**
     * Only posts the start message; all test work happens on the handler's thread, whichever
     * thread calls run.
     */
    @Override
    public void run() {
        mHandler.sendEmptyMessage(MSG_STREAMTEST);
    }

    public interface OnPlayerProgressListener {
        void onPlayerProgress(float status);
    }

    /**
     * Tracks buffering stalls and the first rendered frame. For example, a buffering start at
     * t=10,000 ms and an end at t=12,500 ms adds 2,500 ms to the stall total, with count 1.
     */
    MediaPlayer.OnInfoListener onInfoToPlayStateListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Log.d("streamtest1", "onInfo: " + what);
            switch (what) {
                // This constant is compared against what and reported as not handled.
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: {
                    return false;
                }
                case MediaPlayer.MEDIA_INFO_BUFFERING_START: {

                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    mListener.onStreamStatus(ProgressHandler.StreamTestStatus.BUFFERING);
                    // Counts every buffering start, including any before the first frame.
                    buffercountStarted += 1;

                    startBufferdTime = System.currentTimeMillis();
                    return true;
                }
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                    // Measured from nStartedTime, which onPrepared reset to the prepare time.
                    long n = System.currentTimeMillis() - nStartedTime;

                    mListener.onStreamStatus(ProgressHandler.StreamTestStatus.PLAYING);
                    Log.d("streamtest1", "onInfo: " + n);

                    // Only the first rendered frame sets the resolution label, after which ticks
                    // start counting under it, and records the load time.
                    if (start) {
                        start = false;
                        videoResolution = mVideoResolution;
                        mListener.onStreamResolutionChanged(videoResolution);
                        mLoadedTime = n;
                        mListener.onStreamLoadedTime(n);
                    }

                    return true;
                }
                case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    mListener.onStreamStatus(ProgressHandler.StreamTestStatus.PLAYING);
                    // Adds the time since the last buffering start to the cumulative stall total.
                    totalBufferringTime += System.currentTimeMillis() - startBufferdTime;
                    mListener.onStreamLagged(totalBufferringTime, buffercountStarted);
                    return true;
                }

            }
            return false;
        }
    };


    /**
     * Sends a final position report, cancels ticks and ends the test; onTestCompleted then reports
     * "OK" unless an error or abort was recorded.
     */
    MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d("streamtest1", "onComplete: ");

            if (videoView != null) {
                mListener.onStreamProgress(videoView.getDuration() / 1000, videoView.getCurrentPosition() / 1000);
            }
            mHandler.removeMessages(MSG_UPDATE_THROUGHPUT);
            mHandler.sendEmptyMessage(MSG_COMPLETED);
        }
    };


    /**
     * Appends a timestamped block to a text file at the external storage root, only when that
     * directory is writable. Failures are printed and swallowed.
     */
    public static void writeToFile(String data) {
        try {
            File path = Environment.getExternalStorageDirectory();
            if (path.canWrite()) {
                File file = new File(path, "RantcellLogs" + ".txt");
                FileWriter fileWriter = new FileWriter(file, true);
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

                Calendar cal = Calendar.getInstance();
                int month = cal.get(Calendar.MONTH);
                // Calendar.MONTH is zero-based, so January becomes 1.
                ++month;
                int year = cal.get(Calendar.YEAR);
                int day = cal.get(Calendar.DATE);
                int hour = cal.get(Calendar.HOUR);
                int min = cal.get(Calendar.MINUTE);
                int sec = cal.get(Calendar.SECOND);
                int AmPm = cal.get(Calendar.AM_PM);

                try {
                    // 12-hour clock: 14:05:09 gives HOUR 2 and AM_PM 1, printed as "2:5:9 :PM".
                    // Hour 0 prints as 12, and fields are not zero-padded.
                    bufferedWriter.write("Logged at" + day + "/" + month + "/" + year + "- Time :" + ((hour == 0) ? 12 : hour) + ":" + min + ":" + sec +
                            " :" + ((AmPm == 0) ? "AM" : "PM") + "\n" + data + "\n");
                } finally {
                    // Closing the BufferedWriter also closes the FileWriter it wraps.
                    bufferedWriter.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



}
