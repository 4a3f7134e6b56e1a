package uk.co.talridor.rantcell.freeapppro.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.standin.StandInMap;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import standin.Servers;
import uk.co.talridor.rantcell.freeapppro.common.service.NetworkMonitor;
import uk.co.talridor.rantcell.freeapppro.common.service.ParamHandler;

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
    /** The intents of the app's bindService calls, which Robolectric lists with the started services (Binds). */
    private static final Set<Intent> binds = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    /** The intents the app sent to other apps (mail, settings, browser), which the phone would open. */
    static final List<Intent> otherApps = new ArrayList<>();
    /** The start's maps, one for each map fragment that asked for its map (null: the tests hand their screens their own). */
    static Map<Fragment, StandInMap> maps;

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
        // test classes with another configuration run in another Robolectric sandbox, with its own Device
        Object other = System.getProperties().get(Servers.class.getName());
        if (servers == null || other != servers) {
            if (other instanceof Closeable) {
                ((Closeable) other).close();
            }
            servers = Servers.start(0, 443, 5551);
            System.getProperties().put(Servers.class.getName(), servers);
            Servers.trustCertificate();
        }
        return servers;
    }

    /**
     * A phone with the permissions granted, WorkManager running, and every server preference pointing at this
     * machine: the backend (url_address, ip_address, secondary_ip), the nearest speed-test server, and the
     * settings that stand for the code's fixed addresses (UpdateVersionUrl: the app-update check's version page).
     */
    public static void boot() throws IOException {
        activities.clear();
        resumed = null;
        services.clear();
        binds.clear();
        otherApps.clear();
        maps = null;
        // the app's radio singletons keep the context of the phone they were made on
        for (Class<?> type : new Class<?>[] {NetworkMonitor.class, ParamHandler.class}) {
            try {
                Field instance = type.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // and FileProvider keeps the folders of the phone it first shared a file on
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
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
        // what Google Play services' FirebaseInitProvider and the battery service do on a phone
        if (FirebaseApp.getApps(app()).isEmpty()) {
            FirebaseApp.initializeApp(app(), new FirebaseOptions.Builder()
                    .setApiKey("AIzaSyStandInKeyForTheDeviceUnderTests0").setApplicationId("1:1:android:1")
                    .setProjectId("standin").build());
        }
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        Servers s = servers();
        SharedPreferences.Editor edit = prefs().edit()
                .putString("url_address", s.backendUrl())
                .putString("ip_address", s.deliveryReportHost())
                .putString("secondary_ip", s.deliveryReportHost())
                .putString("NearestServer", "127.0.0.1")
                .putString("UpdateVersionUrl", "https://" + s.deliveryReportHost() + "/service/version");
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
                if (!binds.remove(service)) {
                    startService(service);
                } else if (!services.containsKey(service.getComponent().getClassName())) {
                    create(ReflectionHelpers.loadClass(Device.class.getClassLoader(), service.getComponent().getClassName())
                            .asSubclass(Service.class)); // a bind (BIND_AUTO_CREATE) creates the service, starts nothing
                }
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
        if (maps != null) {
            handMaps();
        }
    }

    /**
     * Play services' part for the start: each map fragment's waiting getMapAsync callbacks get the fragment's map
     * (the fragment's helper, zza, keeps them in its list zzd: play-services-maps 18.0.2).
     */
    private static void handMaps() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (!(controller.get() instanceof FragmentActivity) || controller.get().isDestroyed()) {
                continue;
            }
            for (Fragment fragment : ((FragmentActivity) controller.get()).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof SupportMapFragment) {
                    if (!maps.containsKey(fragment) && fragment.getView() instanceof ViewGroup) {
                        ((ViewGroup) fragment.getView()).removeAllViews(); // the note that Play services are missing
                    }
                    List<OnMapReadyCallback> waiting = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "zza"), "zzd");
                    while (!waiting.isEmpty()) {
                        waiting.remove(0).onMapReady(maps.computeIfAbsent(fragment, f -> StandInMap.create()).map);
                    }
                }
            }
        }
    }

    /**
     * Lets the phone run with its servers, its clock (the main looper) in step with theirs, until the condition
     * holds or the time is up; returns whether it holds.
     */
    public static boolean waitFor(BooleanSupplier condition, Duration max) throws InterruptedException {
        for (long waited = 0; !condition.getAsBoolean(); waited += 100) {
            if (waited >= max.toMillis()) {
                return false;
            }
            Thread.sleep(100);
            idle(Duration.ofMillis(100));
        }
        return true;
    }

    private static void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            otherApps.add(intent); // an intent for another app (mail, settings, browser): the phone would open that app
            return;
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
                    shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                            new Intent(app(), type), component, binder);
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /**
     * Creates the service as the system does for a bindService with BIND_AUTO_CREATE, without starting it: later
     * binds get its binder. follow() does it for a bind; called before the screen that binds, the screen's bind
     * gets the binder too.
     */
    public static Service create(Class<? extends Service> type) {
        Intent intent = new Intent(app(), type);
        Service service = Robolectric.buildService(type, intent).create().get();
        services.put(type.getName(), service);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
        return service;
    }

    /** The running service of that class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        return (T) services.get(type.getName());
    }

    /**
     * Writes the activity's window, with the dialog it shows over it, as target/screens/&lt;name&gt;.png and returns the
     * texts they show, one a line.
     */
    public static String screen(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog(activity);
        View top = dialog == null ? null : dialog.getWindow().getDecorView();
        if (top != null) {
            canvas.drawColor(0x99000000);
            canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        if (top != null) {
            collectTexts(top, texts);
        }
        return texts.toString();
    }

    /** The dialog the activity shows, or null. */
    public static Dialog dialog(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context context = dialog == null || !dialog.isShowing() ? null : dialog.getContext();
        while (context instanceof ContextWrapper && context != activity) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == activity ? dialog : null;
    }

    /** WorkManager running its workers on a thread of its own, as on a phone (boot's instance outlives its phone). */
    public static void runWorkers() {
        Configuration config = new Configuration.Builder().setDefaultProcessName(app().getPackageName())
                .setExecutor(Executors.newSingleThreadExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app(), config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
    }

    /**
     * The FTP server the code's fixed FTP hosts stand for, on 127.0.0.1:21, with the accounts (name, password, ...)
     * the code logs in as, each writing into home.
     */
    public static FtpServer ftp(File home, String... accounts) throws FtpException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        for (int i = 0; i < accounts.length; i += 2) {
            BaseUser user = new BaseUser();
            user.setName(accounts[i]);
            user.setPassword(accounts[i + 1]);
            user.setHomeDirectory(home.getPath());
            user.setAuthorities(Collections.singletonList(new WritePermission()));
            factory.getUserManager().save(user);
        }
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    /**
     * Robolectric's ContextImpl, which keeps the intents it binds services with apart: its started-service list holds
     * binds and starts alike. Registered in robolectric.properties.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Binds extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            binds.add(intent);
            return super.bindService(intent, connection, flags);
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
            binds.add(intent);
            return super.bindService(intent, flags, executor, connection);
        }

        @Implementation
        @Override
        protected boolean bindServiceAsUser(Intent intent, ServiceConnection connection, int flags, UserHandle user) {
            binds.add(intent);
            return super.bindServiceAsUser(intent, connection, flags, user);
        }
    }

    /** The phone's MediaStore, as far as ContactUs uses it: a new file entry, opened for writing. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(getContext().getExternalFilesDir(null), uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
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
