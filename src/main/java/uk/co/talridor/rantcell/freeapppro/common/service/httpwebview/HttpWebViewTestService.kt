/*
 * Runs one timed page-load test in an on-screen WebView and reports response, visible,
 * page-loading and total times plus bytes received to a listener. run() posts a start message to a
 * handler on the main looper. The handler finds the resumed activity's WebView by reflection,
 * resets it, records a start time and byte baseline, and loads the URL. WebViewClient callbacks
 * then move the status through waiting for response, waiting for vis and loading page, while a
 * self-rescheduling update message reports bytes per interval. Shared state lives in outer-class
 * fields; abort() sets its flag directly, and everything else runs on the main thread.
 */
package uk.co.talridor.rantcell.freeapppro.common.service.httpwebview

import android.app.Activity
import android.content.ComponentName
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.net.TrafficStats
import android.os.Build.VERSION_CODES.M
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi

import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException

import uk.co.talridor.rantcell.freeapppro.common.R
import uk.co.talridor.rantcell.freeapppro.common.service.AbstractTest
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestBinder
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils

/**
 * webUrl is the page to time and uid selects whose TrafficStats received-byte counter is read. The
 * listener receives every progress report and result. The ServiceConnection side only stores the
 * bound binder.
 */
class HttpWebViewTestService(
    private val webUrl: String,
    var listener:HttpWebViewListener,
    private val uid:Int)
    : AbstractTest(), ServiceConnection
{

    // Set and cleared only by the ServiceConnection callbacks at the end of the class.
    private var mBinder: CallTestBinder? = null

    // Reassigned from the activity layout on each startHttpWebView and null before that.
    // stopWebLoading does nothing while it is null.
    private var webView: WebView?= null

    // True means the next load is webUrl and the callbacks measure it. False means about:blank is
    // loaded, and its finish posts a new start after 2000 ms. Every START message sets it back to
    // true.
    private var isViewResetted = false

    // Set by either error callback and never cleared, so once any resource fails, the next page
    // start, commit or finish ends the run as an error.
    private var onError = false
    // Set by abort() and by stopWebLoading, and checked before loading and in each callback, so an
    // aborted run reports ABORTED instead of timings.
    private var isWebTestAborted = false
    // Set true on START and false after the first completed result, so repeated onPageFinished
    // calls at progress 100 report completion only once.
    private var isAvailable = false

    // Only posts a message; the WebView work happens when the handler runs on the main looper.
    override fun run() {
        handler.sendEmptyMessage(START_THE_WEB_TEST)
    }

    // The flag is set at once so that callbacks already queued see it; the posted message then
    // stops the WebView on the main thread.
    override fun abort() {
        super.abort()
        isWebTestAborted = true
        handler.sendEmptyMessage(ABORT_THE_TEST)
    }


    companion object{

        /**
         * Copied once when the companion is initialised, so later changes to
         * Utils.samplingInterval do not change the update period.
         */
        private val updateInterval = Utils.samplingInterval
        /**
         * Message codes 1 to 4. COMPLETED and ERROR below are result codes for the listener; they
         * share numbers with the message codes but are never sent as messages.
         */
        private const val START_THE_WEB_TEST = 1
        private const val ABORT_THE_TEST = 2
        private const val REQUEST_UPDATE = 3

        private const val CLEAR_WEB_VIEW = 4
        const val COMPLETED = 2
        const val ERROR = 1
        const val interrupted = "Interrupted"
        const val COMPLETE ="OK"
        const val ABORTED ="Aborted"
        private const val waitingForResponse = "Waiting for response"
        private const val waitingForVis = "Waiting for vis"
        private const val loadingPage = "Loading Page"
        private const val TAG = "HttpWebViewTest"
    }


    // The !! makes construction throw on a null looper. This class builds its handler on the main
    // looper, so messages run on the UI thread alongside the WebViewClient callbacks.
    inner class HttpWebTestHandler(mainLooper: Looper?) : Handler(mainLooper!!){

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when(msg.what){
                START_THE_WEB_TEST->{

                    isAvailable=true
                    this@HttpWebViewTestService.isViewResetted = true
                    if (!isWebTestAborted) {
                        startHttpWebView()
                    }
                    else{
                        onAbortOrError()
                    }
                    Log.d(TAG, "handleMessage: Start the Test")
                }
                ABORT_THE_TEST->{

                    // This only stops the load. The ABORTED result comes later, from a callback or
                    // START that sees isWebTestAborted.
                    stopWebLoading()

                    Log.d(TAG, "handleMessage: Abort")

                }
                REQUEST_UPDATE->{
                    requestUpdated(false)
                }

                CLEAR_WEB_VIEW->{
                    startHttpWebView()
                }

            }
        }

        /**
         * Reports bytes received since the previous sample, then reschedules itself every
         * updateInterval ms until aborted. The first call reports 0 and takes startingBytes as the
         * baseline. For example, a baseline of 1,000,000 and a reading of 1,050,000 reports
         * 50,000, and 1,050,000 becomes the new baseline.
         */
        fun requestUpdated(isFirstRequest: Boolean) {
            if (isFirstRequest){
                listener.httpEverySecStatus(System.currentTimeMillis(),  0,currentStatus)
                previousData = startingBytes
            }
            else{
                // The counter covers all traffic of this uid, not only the WebView's.
                var now = TrafficStats.getUidRxBytes(uid)
                listener.httpEverySecStatus(System.currentTimeMillis(),  now - previousData,currentStatus)
                previousData = now
            }
            // Dropping any pending update first keeps a single chain of samples when callbacks
            // also call this between timer ticks.
            this@HttpWebTestHandler.removeMessages(REQUEST_UPDATE)
            if (!isWebTestAborted) {
                // httpWebViewResult removes all messages, which ends this chain.
                this@HttpWebTestHandler.sendEmptyMessageDelayed(REQUEST_UPDATE, updateInterval.toLong())
            }
        }

        private fun stopWebLoading(){

            if (webView!= null) {
                isWebTestAborted = true
                webView!!.stopLoading()
            }

        }

        /**
         * Finds the WebView in the resumed activity, clears it, attaches the measuring client and
         * starts a load. If no activity or view is found, or reflection throws, the run ends as
         * ERROR with "Interrupted".
         */
        private fun startHttpWebView() {

            try {

                var activity: Activity? = getActivity()
                if (activity != null) {

                    // Looked up by id in whichever activity getActivity returned; if that layout
                    // lacks the view, the result is null and the run ends below.
                    this@HttpWebViewTestService.webView = activity.findViewById<WebView>(R.id.webView)
                    if (webView != null){

                        webView!!.clearHistory()
                        webView!!.clearFormData()
                        // Clearing the cache, including its disk files, makes resources come from
                        // the network, so they count in the byte totals.
                        webView!!.clearCache(true)

                        val webSettings: WebSettings = webView!!.getSettings()
                        webSettings.javaScriptEnabled = true

                        webView!!.setWebViewClient(object : WebViewClient() {

                            override fun onLoadResource(view: WebView, url: String) {
                                super.onLoadResource(view, url)
                                // connected starts true and is cleared by the request start or the first resource load,
                                // so timing and the byte baseline are taken once per run;
                                // onPageStarted and onPageCommitVisible act only after that, when
                                // connected is false.
                                if (isViewResetted && connected) {
                                    connected = false
                                    startTime = System.currentTimeMillis()
                                    startingBytes = TrafficStats.getUidRxBytes(uid)
                                    listener.httpWebProgressStatus(waitingForResponse)
                                    currentStatus = waitingForResponse
                                    requestUpdated(true)
                                }
                            }

                            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                                Log.e(TAG,"onPageStarted: $url ${view!!.url}  ${view.progress}")
                                super.onPageStarted(view, url, favicon)
                                // Acts only after the request start has cleared connected, so the
                                // response time always has a startTime to measure from.
                                if (isViewResetted && !connected)
                                onWebPageStarted()
                            }

                            // onPageCommitVisible exists only from API 23. On older platforms it
                            // is not called, so no visible time or loadingPage status is reported.
                            @RequiresApi(M)
                            override fun onPageCommitVisible(view: WebView, url: String) {
                                Log.e(TAG,"onPageCommitVisible: $url ${view.url}  ${view.progress}")
                                super.onPageCommitVisible(view, url)

                                if (isViewResetted && !connected)
                                onWebPageCommit()
                            }

                            override fun onPageFinished(view: WebView, url: String) {

                                super.onPageFinished(view, url)

                                // Measured pass: an error or abort ends the run, and otherwise
                                // only a finish at progress 100 counts; finishes below 100 are
                                // ignored.
                                if (isViewResetted) {
                                    Log.e(TAG, "onPageFinished: $url ${view.url}  ${view.progress}")
                                    if (onError || isWebTestAborted){
                                        onAbortOrError()
                                    }
                                    else if(view.progress == 100){
                                        if (webView!=null)
                                            webView!!.stopLoading()
                                        isViewResetted = true
                                        onPageLoadingFinished(view)

                                    }
                                } else {
                                    // Blank pass: after about:blank finishes, a new START runs
                                    // 2000 ms later, and START switches to the real URL.
                                    if (onError || isWebTestAborted ) {

                                            onAbortOrError()
                                    }
                                    else if (view.progress == 100) {
                                        // Blank page is loaded; start the actual test after a short delay
                                        if (webView!=null)
                                            webView!!.stopLoading()
                                        isViewResetted = false
                                        this@HttpWebTestHandler.sendEmptyMessageDelayed(START_THE_WEB_TEST,2000)
                                    }


                                }
                            }

                            override fun onReceivedError( view:WebView,  request:WebResourceRequest, error: WebResourceError) {
                                super.onReceivedError(view, request, error)
                                // This overload fires for subresources as well as the main page,
                                // so any failing resource marks the run as an error. The
                                // description is kept for onAbortOrError.
                                onError = true
                                Log.e(TAG,"onReceivedError: ${error.errorCode}  ${error.description}" )
                                errorMessage = error.description.toString()
                            }

                            override fun onReceivedHttpError(
                                view: WebView,
                                request: WebResourceRequest,
                                errorResponse: WebResourceResponse
                            ) {
                                super.onReceivedHttpError(view, request, errorResponse)
                                // The same applies to HTTP error statuses. Without a reason
                                // phrase, the message becomes, for example, "HttpError404".
                                onError = true
                                Log.e(TAG,"onReceivedHttpError: ${errorResponse.statusCode}" )
                                errorMessage = if(errorResponse.reasonPhrase.toString() !=null &&  errorResponse.reasonPhrase.toString().length>0)
                                    errorResponse.reasonPhrase.toString()
                                else  "HttpError" + errorResponse.statusCode
                            }
                        })

                        // Ignore user touches on the test WebView
                        webView!!.setOnTouchListener { v, event -> return@setOnTouchListener true }

                        // Abort is checked before any load, so an abort that arrives first ends
                        // the run without loading.
                        if (!isWebTestAborted) {
                            if (isViewResetted) {
                                // Called before loadUrl, so startTime is set before any callback;
                                // onLoadResource then sees connected as false and does nothing.
                                webStartRequest()

                                Log.e(TAG, "webURL")
                                webView!!.loadUrl(webUrl )
                            } else {
                                Log.e(TAG, "balnkWEBURL")
                                webView!!.loadUrl("about:blank")
                            }
                        }
                        else
                        {
                            onAbortOrError()
                        }
                    }
                    else {
                        httpWebViewResult(ERROR, interrupted)
                        Log.d(TAG, "startHttpWebView: webview is null")
                    }
                }else {
                    httpWebViewResult(ERROR, interrupted)
                    Log.d(TAG, "startHttpWebView: activity is null")
                }

            } catch (e: NoSuchMethodException) {
                // getActivity lets NoSuchMethodException, NoSuchFieldException and
                // IllegalAccessException through to here, and each is reported as an interrupted
                // run.
                httpWebViewResult(ERROR, interrupted)
                Log.d(TAG, "startHttpWebView: ${e.message}")
            } catch (e: IllegalAccessException) {
                httpWebViewResult(ERROR, interrupted)
                Log.d(TAG, "startHttpWebView: ${e.message}")
            }catch (e: NoSuchFieldException){
                httpWebViewResult(ERROR, interrupted)
                Log.d(TAG, "startHttpWebView: ${e.message}")
            }
        }


        /**
         * Response time runs from startTime to page start; for example, 1,000 and 1,350 gives 350
         * ms. pageStartTime is kept for the page loading time.
         */
        fun onWebPageStarted() {

            pageStartTime = System.currentTimeMillis()
            val responseTime = pageStartTime - startTime

                if (!onError && !isWebTestAborted) {
                    listener.httpWebResponseTime(responseTime)
                    listener.httpWebProgressStatus(waitingForVis)
                    currentStatus = waitingForVis
                    requestUpdated(false)

                }
                else
                {

                    onAbortOrError()

                }
                Log.d(TAG, "onPageStarted: response time $responseTime ms $currentStatus")

        }


        /**
         * First sends a last sample, which is 0 if no baseline was ever set. It then sends the
         * result with testStartTime from construction and finalData, which stays -1 if the page
         * never finished. Clearing all messages stops the update chain and any pending START.
         */
        private fun httpWebViewResult(statusCode: Int, message: String?) {
            val endTime = System.currentTimeMillis()
            var now = TrafficStats.getUidRxBytes(uid)
            listener.httpEverySecStatus(endTime,  if (previousData == -1L) 0 else now - previousData,message)
            listener.httpWebViewResult(statusCode, message, testStartTime, endTime, finalData)
            handler.removeCallbacksAndMessages(null)
        }

        /**
         * Visible time is measured from startTime, not from page start, so it includes the
         * response time.
         */
        fun onWebPageCommit() {

            val commitVisibleTime = System.currentTimeMillis()
            val visibleTime = commitVisibleTime - startTime

            if (!onError && !isWebTestAborted){

                    listener.httpWebVisibleTime(visibleTime)
                    listener.httpWebProgressStatus(loadingPage)
                    currentStatus = loadingPage
                    requestUpdated(false)

            }
            else{
                onAbortOrError()

            }

            Log.d(TAG, "onPageCommitVisible: $visibleTime ms")
        }

        /**
         * Total time runs from startTime. Page loading time runs from page start, or from
         * startTime if onPageStarted never ran. For example, a startTime of 1,000, a page start of
         * 1,350 and a finish of 4,000 give 2,650 and 3,000 ms.
         */
        fun onPageLoadingFinished(view: WebView?) {

            val finishTime = System.currentTimeMillis()
            Log.e("skip","onloadfinished")
            val  endTime = finishTime - startTime
            val pageLoadingTime = finishTime - if (pageStartTime == -1L) startTime else pageStartTime
            // Computed before the checks, so an abort or error reported from here also carries the
            // bytes received so far.
            finalData = TrafficStats.getUidRxBytes(uid) - startingBytes
            if (!onError && !isWebTestAborted) {
                if (view?.progress == 100 && isAvailable){
                    listener.httpWebPageLoadingTime(pageLoadingTime)
                    listener.httpWebTotalLoadingTime(endTime)
                    httpWebViewResult(COMPLETED, COMPLETE)
                    isAvailable = false
                }

            }
            else{

                onAbortOrError()

            }

            Log.e(TAG, "onPageFinished: page loading time :  $pageLoadingTime ms  Loading time: $endTime ms data : $finalData")

        }

         /**
          * An abort is reported with the COMPLETED code and "Aborted". An error is reported with
          * ERROR and the last error message, which defaults to "Error Occurred".
          */
         fun onAbortOrError(){
            if (isWebTestAborted){
                currentStatus = ABORTED
                httpWebViewResult(COMPLETED, ABORTED)
            }
            else
            {
                currentStatus = errorMessage
                httpWebViewResult(ERROR, errorMessage)
            }

        }


        /**
         * Does the same as onLoadResource's block. Because connected is never set back to true,
         * the baseline and startTime are taken once per instance, by whichever runs first.
         */
        private fun webStartRequest() {
            if (isViewResetted && connected ) {
                connected = false
                startTime = System.currentTimeMillis()
                startingBytes = TrafficStats.getUidRxBytes(uid)
                listener.httpWebProgressStatus(waitingForResponse)
                currentStatus = waitingForResponse
                requestUpdated(true)
            }
        }
    }

    // Sent with every periodic sample, and replaced by the final message on abort or error.
    private var currentStatus: String?= null
    // -1 means no baseline yet; httpWebViewResult then reports 0 instead of a difference.
    private var previousData :Long=-1
    private var connected = true

    // These stay -1 until set. A pageStartTime of -1 tells onPageLoadingFinished that
    // onPageStarted never ran.
    private var startTime : Long =-1
    private var pageStartTime : Long =-1
    private var errorMessage = "Error Occurred"
    private var startingBytes : Long =-1
    private var finalData : Long =-1

    // Created on the main looper when the instance is constructed.
    var handler = HttpWebTestHandler(Looper.getMainLooper())
    // Taken at construction, not in run(), and reported as the result's start time.
    private val testStartTime = System.currentTimeMillis()
    // Times are in milliseconds. Data values are differences of TrafficStats received bytes, and
    // dataTx is -1 when the page never finished.
    interface HttpWebViewListener{
        fun httpWebResponseTime(responseTime: Long)
        fun httpWebVisibleTime(pageVisible: Long)
        fun httpWebPageLoadingTime(pageLoadingTime: Long)
        fun httpWebTotalLoadingTime(totalTime: Long)
        fun httpWebProgressStatus(status: String)
        fun httpWebViewResult(statusCode: Int, message: String?, startTime: Long, endTime: Long, dataTx: Long)
        fun  httpEverySecStatus( time: Long, data: Long, status: String?)
    }

    // Finds the currently resumed activity through ActivityThread reflection
    @Throws(NoSuchMethodException::class, NoSuchFieldException::class, IllegalAccessException::class)
    fun getActivity(): Activity? {
        var activityThread: Any? = null
        var activitiesField: Field? = null

        try {
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null)
            activitiesField = activityThreadClass.getDeclaredField("mActivities")
            activitiesField.isAccessible = true
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()

        } catch (e: IllegalAccessException) {
            e.printStackTrace()

        } catch (e: InvocationTargetException) {
            e.printStackTrace()

        }

        val activities = activitiesField!!.get(activityThread) as Map<Any, Any>

        // Returns the first record whose paused field is false, in the map's iteration order. If
        // every record is paused, the result is null, and the caller reports an interrupted run.
        for (activityRecord in activities.values) {
            val activityRecordClass: Class<*> = activityRecord.javaClass
            // getDeclaredField throws NoSuchFieldException if the record class lacks the field,
            // and startHttpWebView catches it.
            val pausedField = activityRecordClass.getDeclaredField("paused")
            pausedField.isAccessible = true

            if (!pausedField.getBoolean(activityRecord)) {
                val activityField = activityRecordClass.getDeclaredField("activity")
                activityField.isAccessible = true
                return activityField[activityRecord] as Activity
            }
        }
        return null
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // A null service or a binder of another type makes this cast throw.
        mBinder = service as CallTestBinder
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        mBinder = null
    }
}
