/*
 * Static helpers that either construct platform objects (notification channels, job trigger URIs,
 * class loaders, priority queues) or set one field on a BitmapFactory.Options. No state is shared,
 * and each method acts only on its arguments.
 */
package androidx.transition;

import android.app.NotificationChannel;
import android.app.job.JobInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.net.Uri;

import dalvik.system.DelegateLastClassLoader;

import java.util.Comparator;
import java.util.PriorityQueue;

public final class ViewUtilsApi22$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static JobInfo.TriggerContentUri m(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    /**
     * The returned loader searches the given path before delegating to the parent loader.
     */
    public static DelegateLastClassLoader m(String path, ClassLoader parent) {
        return new DelegateLastClassLoader(path, parent);
    }

    /**
     * The comparator alone fixes the order in which elements are polled.
     */
    public static PriorityQueue m(Comparator comparator) {
        return new PriorityQueue(comparator);
    }

    public static void m() {
    }

    /**
     * Writes outConfig, a field the decoder normally fills in, not a request option.
     */
    public static void m(BitmapFactory.Options options, Bitmap.Config outConfig) {
        options.outConfig = outConfig;
    }

    /**
     * Sets the color space decoding should prefer; a null options throws NullPointerException.
     */
    public static void m(BitmapFactory.Options options, ColorSpace inPreferredColorSpace) {
        options.inPreferredColorSpace = inPreferredColorSpace;
    }

    public static void m$1() {
    }

    public static void m$1(BitmapFactory.Options options, ColorSpace outColorSpace) {
        options.outColorSpace = outColorSpace;
    }

    public static void m$2() {
    }
}
