package uk.co.talridor.rantcell.freeapppro.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import standin.Servers;

/**
 * The phone and its hosts for the app under Robolectric, shared by the start (AppStart) and the tests: the stand-in
 * servers on 127.0.0.1 with the preferences that name them, the permissions granted, WorkManager, and the system's
 * part of starting what the app asks for (the activities and services it starts, the binders of the services it
 * binds), so that a run goes on from screen to screen as on a phone.
 */
public final class Device {

    private static Servers servers;
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private static ActivityController<? extends Activity> resumed;
    private static final Map<String, Service> services = new HashMap<>();
    private static final List<String> bindable = new ArrayList<>();

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The stand-in servers, started once for the JVM: backend on a free port, HTTPS on 443, speed test on 5551. */
    public static synchronized Servers servers() throws IOException {
        if (servers == null) {
            servers = Servers.start(0, 443, 5551);
            Servers.trustCertificate();
        }
        return servers;
    }

    /**
     * A phone with the permissions granted, WorkManager running, and every server preference pointing at this
     * machine: the backend (url_address, ip_address, secondary_ip), the nearest speed-test server, and the
     * settings that stand for the code's fixed addresses.
     */
    public static void boot() throws IOException {
        activities.clear();
        resumed = null;
        services.clear();
        bindable.clear();
        try {
            PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app()).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        WorkManagerImpl.setDelegate(null);
        WorkManagerImpl.initialize(app(), new Configuration.Builder()
                .setDefaultProcessName(app().getPackageName())
                .setExecutor(Executors.newSingleThreadExecutor())
                .build());
        Servers s = servers();
        SharedPreferences.Editor edit = prefs().edit()
                .putString("url_address", s.backendUrl())
                .putString("ip_address", s.deliveryReportHost())
                .putString("secondary_ip", s.deliveryReportHost())
                .putString("NearestServer", "127.0.0.1");
        for (String key : new String[] {"SingaporeServer", "BrasilServer", "EuropeServer", "LondonServer",
                "AustraliaServer", "NVirginiaServer", "IndiaServer", "OhioServer", "SiliconVallyServer", "DallasServer",
                "neo2FtpHostName", "LogsFtpHostName", "ResetIperfHost", "SyncServerHost"}) {
            edit.putString(key, "127.0.0.1");
        }
        edit.commit();
    }

    /** Starts an activity as the launcher or another app would, then follows the app from screen to screen. */
    public static Activity launch(Intent intent) {
        startActivity(intent);
        return follow();
    }

    /**
     * Does the system's part until the app asks for nothing more: starts each activity and service the app started,
     * hands bound services their binders, and runs the main looper. Returns the activity in front.
     */
    public static Activity follow() {
        ShadowApplication shadowApp = shadowOf(app());
        for (int i = 0; i < 50; i++) {
            idle(Duration.ofMillis(500));
            Intent service = shadowApp.getNextStartedService();
            if (service != null) {
                startService(service);
                continue;
            }
            Intent activity = shadowApp.getNextStartedActivity();
            if (activity == null) {
                break;
            }
            startActivity(activity);
        }
        return front();
    }

    /** The newest activity that is not finishing, or null. */
    public static Activity front() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    public static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return; // an intent for another app (mail, settings, browser): the phone would open that app
        }
        if (resumed != null) {
            resumed.pause().stop(); // the screen behind the new one
            if (resumed.get().isFinishing()) {
                resumed.destroy();
            }
        }
        resumed = Robolectric.buildActivity(activityClass(component), intent).setup();
        activities.add(resumed);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(ComponentName component) {
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the service once, gives later bindService calls its binder, and hands it the start intent. */
    @SuppressWarnings("unchecked")
    public static Service startService(Intent intent) {
        ComponentName component = intent.getComponent();
        Service service = services.get(component.getClassName());
        try {
            if (service == null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                service = Robolectric.buildService(type, intent).create().get();
                services.put(component.getClassName(), service);
                IBinder binder = service.onBind(intent);
                if (binder != null) {
                    bindable.add(component.getClassName());
                    shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                            new Intent(app(), type), component, binder);
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Robolectric lists bindService(new Intent(ctx, Service.class), ...) with the started services: such a
        // plain intent for a service that hands out a binder is a bind, which creates the service but doesn't start it
        if (!bindable.contains(component.getClassName()) || intent.getAction() != null || intent.getExtras() != null) {
            service.onStartCommand(intent, 0, 1);
        }
        return service;
    }

    /** The running service of that class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        return (T) services.get(type.getName());
    }

    /** Writes the activity's window as target/screens/&lt;name&gt;.png and returns the texts it shows, one a line. */
    public static String screen(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
