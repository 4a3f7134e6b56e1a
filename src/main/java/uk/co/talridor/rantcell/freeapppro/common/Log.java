/*
 * Static wrappers over android.util.Log that always use CallTestApplication.TAG as the tag.
 * Callers pass only the message, plus an optional Throwable whose stack trace is appended. Each
 * method returns the platform call's result, which is the number of bytes written.
 */
package uk.co.talridor.rantcell.freeapppro.common;

public class Log {

    public static int d(String msg) {
        return android.util.Log.d(CallTestApplication.TAG, msg);
    }

    public static int d(String msg, Throwable tr) {
        return android.util.Log.d(CallTestApplication.TAG, msg, tr);
    }

    public static int e(String msg) {
        return android.util.Log.e(CallTestApplication.TAG, msg);
    }

    public static int e(String msg, Throwable tr) {
        return android.util.Log.e(CallTestApplication.TAG, msg, tr);
    }

    public static int i(String msg) {
        return android.util.Log.i(CallTestApplication.TAG, msg);
    }

    public static int i(String msg, Throwable tr) {
        return android.util.Log.i(CallTestApplication.TAG, msg, tr);
    }

    public static int v(String msg) {
        return android.util.Log.v(CallTestApplication.TAG, msg);
    }

    public static int v(String msg, Throwable tr) {
        return android.util.Log.v(CallTestApplication.TAG, msg, tr);
    }

    public static int w(String msg) {
        return android.util.Log.w(CallTestApplication.TAG, msg);
    }

    public static int w(String msg, Throwable tr) {
        return android.util.Log.w(CallTestApplication.TAG, msg, tr);
    }

}
