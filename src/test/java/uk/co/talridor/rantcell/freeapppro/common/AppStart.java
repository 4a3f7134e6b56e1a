package uk.co.talridor.rantcell.freeapppro.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.QueuedWork;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.internal.util.XmlUtils;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.standin.StandInMap;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import uk.co.talridor.rantcell.freeapppro.common.service.gcm.FcmMessageHandler;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: runs it under Robolectric as a phone does when its icon is tapped, with the stand-in servers on
 * 127.0.0.1, on an LTE cell with a GPS fix, and writes the screen then in front to target/screens/start.png with the
 * texts it shows, then what its maps hold (Play services' part: each map fragment that asks gets a StandInMap). Classes
 * are named relative to uk.co.talridor.rantcell.freeapppro.common, or fully qualified. The phone keeps
 * the app's preferences and databases in target/start-data between starts (-Dstart.fresh=true: a new phone).
 * <pre>
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart=ActivityClass]
 *       [-Dstart.broadcast=action-or-ReceiverClass] [-Dstart.service=ServiceClass] [-Dstart.extras="name=value;..."]
 *       [-Dstart.input="type:view_id=text;click:view_id;row:n (row:list_id=n);tab:n;menu:item_id;js:method(arg,...);form:name=value&...;back;wait:seconds;run:seconds"]
 *       [-Dstart.message="key=value;key=value"]
 * </pre>
 * start.input is what the user then does on the screens, step by step (js: what the page in the screen's WebView
 * calls on the app's JavaScript bridge; form: the page's form sent, which the WebView's browser posts to the page's
 * address). type and click act on the dialog showing over the screen, if any (button1 is a dialog's OK); row taps a
 * row of the screen's list (on a spinner: chooses that item); tab taps the screen's tab n; wait lets the phone's clock
 * run on, run lets it run in real time too (for work done by processes and servers, such as a campaign's tests).
 * start.message is a message the
 * backend sends through Firebase: its data go to the app's messaging service. The backend keeps the accounts made on
 * it between starts, as the phone keeps the app's data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    private static final String COMMON = "uk.co.talridor.rantcell.freeapppro.common.";
    private final File data = new File("target/start-data");

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.fresh")) {
            deleteTree(data);
        }
        restore();
        Device.boot();
        Device.maps = new HashMap<>(); // Play services' part: a map for each map fragment that asks for one
        // the phone's media store, which takes a file of any type (Robolectric's refuses */*)
        Robolectric.setupContentProvider(Device.MediaStoreProvider.class, MediaStore.AUTHORITY);
        // the phone's radio (an LTE cell), its GPS fix and its networks (mobile data on), named as a phone names them
        ShortCampaign.phone();
        Properties accounts = new Properties();
        if (new File(data, "backend-accounts").exists()) {
            try (InputStream in = new FileInputStream(new File(data, "backend-accounts"))) {
                accounts.load(in);
            }
        }
        for (String email : accounts.stringPropertyNames()) {
            Device.servers().backend.register(email, accounts.getProperty(email));
        }
        Activity front;
        String broadcast = System.getProperty("start.broadcast");
        String service = System.getProperty("start.service");
        String message = System.getProperty("start.message");
        if (message != null) {
            front = deliver(message);
        } else if (broadcast != null) {
            Intent intent = classExists(name(broadcast))
                    ? new Intent().setComponent(new ComponentName(Device.app(), name(broadcast)))
                    : new Intent(broadcast);
            Device.app().sendBroadcast(withExtras(intent));
            front = Device.follow();
        } else if (service != null) {
            Device.startService(withExtras(new Intent().setComponent(new ComponentName(Device.app(), name(service)))));
            front = Device.follow();
        } else {
            String activity = System.getProperty("start");
            if (activity == null || activity.equals("Launcher_Activity")) {
                // the home screen binds CallTestService with BIND_AUTO_CREATE: the system creates it for the bind
                Device.create(uk.co.talridor.rantcell.freeapppro.common.service.CallTestService.class);
            }
            Intent intent = activity == null
                    ? Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName())
                    : new Intent().setComponent(new ComponentName(Device.app(), name(activity)));
            front = Device.launch(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        String input = System.getProperty("start.input", "");
        for (String step : input.split(";")) {
            if (!step.trim().isEmpty() && front != null) {
                front = act(front, step.trim());
            }
        }
        Device.idle(Duration.ofSeconds(1));
        if (front != null) {
            System.out.println("START " + front.getClass().getSimpleName() + " (target/screens/start.png)");
            System.out.print(Device.screen(front, "start"));
            printMaps(front);
            for (Intent other : Device.otherApps) { // what another app (mail, browser) is handed, with its extras
                StringBuilder extras = new StringBuilder();
                for (String key : other.getExtras() == null ? Set.<String>of() : other.getExtras().keySet()) {
                    extras.append(' ').append(key).append('=').append(other.getExtras().get(key));
                }
                System.out.println("OTHER APP " + other + extras);
            }
        } else {
            System.out.println("START no screen in front");
        }
        System.out.println("BACKEND RECEIVED");
        Device.servers().writeReceived(System.out);
        save();
    }

    /** Firebase's part: hands the message's data to FcmMessageHandler, created as Android creates it for a message. */
    private static Activity deliver(String message) {
        FcmMessageHandler handler = Robolectric.buildService(FcmMessageHandler.class).create().get();
        Device.idle(Duration.ZERO);
        RemoteMessage.Builder data = new RemoteMessage.Builder(Device.app().getPackageName() + "@fcm.googleapis.com");
        for (String pair : message.split(";")) {
            data.addData(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        handler.onMessageReceived(data.build());
        return Device.follow();
    }

    /**
     * What the screen's maps hold, as no renderer draws them: how many markers, circles, ground overlays and
     * polylines, then each kind of shape (title, place, colours; a bitmap's colour is the one at its centre) and how
     * many of it.
     */
    private static void printMaps(Activity front) throws Exception {
        for (Map.Entry<Fragment, StandInMap> entry : Device.maps.entrySet()) {
            if (entry.getKey().getActivity() != front) {
                continue;
            }
            StandInMap map = entry.getValue();
            List<Marker> markers = map.shapes(Marker.class);
            List<Circle> circles = map.shapes(Circle.class);
            List<GroundOverlay> overlays = map.shapes(GroundOverlay.class);
            List<Polyline> lines = map.shapes(Polyline.class);
            System.out.printf("MAP %d markers, %d circles, %d ground overlays, %d polylines%n", markers.size(),
                    circles.size(), overlays.size(), lines.size());
            Map<String, Integer> shapes = new LinkedHashMap<>();
            for (Marker m : markers) {
                shapes.merge("marker" + (m.getTitle() == null ? "" : " \"" + m.getTitle() + "\"") + " at " + place(m.getPosition())
                        + ", icon " + picture(map.value(m.getId(), "icon")), 1, Integer::sum);
            }
            for (Circle c : circles) {
                shapes.merge(String.format("circle at %s, %.0f m, fill #%08x, stroke #%08x", place(c.getCenter()), c.getRadius(),
                        c.getFillColor(), c.getStrokeColor()), 1, Integer::sum);
            }
            for (GroundOverlay o : overlays) {
                shapes.merge("ground overlay at " + place(o.getPosition()) + ", image " + picture(map.value(o.getId(), "image")),
                        1, Integer::sum);
            }
            for (Polyline l : lines) {
                shapes.merge(String.format("polyline of %d points, #%08x", l.getPoints().size(), l.getColor()), 1, Integer::sum);
            }
            shapes.forEach((shape, n) -> System.out.println(n + " x " + shape));
        }
    }

    private static String place(LatLng at) {
        return at == null ? "-" : String.format("%.5f,%.5f", at.latitude, at.longitude);
    }

    /** What a map picture was made from: a bitmap's colour at its centre, a resource's name, else as it is (a hue). */
    private static String picture(Object from) {
        if (from instanceof Bitmap) {
            Bitmap bitmap = (Bitmap) from;
            return String.format("#%08x", bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        }
        return from instanceof Integer ? Device.app().getResources().getResourceEntryName((Integer) from) : String.valueOf(from);
    }

    /** One thing the user does on the screen in front; returns the screen in front afterwards. */
    private Activity act(Activity front, String step) throws Exception {
        String verb = step.substring(0, step.indexOf(':') < 0 ? step.length() : step.indexOf(':'));
        String arg = step.indexOf(':') < 0 ? "" : step.substring(step.indexOf(':') + 1);
        switch (verb) {
            case "type":
                ((TextView) view(front, arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            case "click":
                View clicked = view(front, arg);
                if (clicked.isEnabled()) {
                    clicked.performClick();
                }
                break;
            case "row": // row:n on the screen's list, row:list_id=n on another (on a spinner: its item n chosen)
                int eq = arg.indexOf('=');
                View list = eq < 0 ? front.findViewById(android.R.id.list) : view(front, arg.substring(0, eq));
                if (list instanceof Spinner) {
                    ((Spinner) list).setSelection(Integer.parseInt(arg.substring(eq + 1)));
                } else {
                    shadowOf((ListView) list).performItemClick(Integer.parseInt(arg.substring(eq + 1)));
                }
                break;
            case "tab": // tab:n taps the screen's tab n
                ((TabHost) front.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(Integer.parseInt(arg)).performClick();
                break;
            case "menu":
                shadowOf(front).clickMenuItem(front.getResources().getIdentifier(arg, "id", front.getPackageName()));
                break;
            case "js":
                callBridge(front, arg);
                break;
            case "form":
                System.out.println("PAGE " + postForm(shadowOf(findWebView(front.getWindow().getDecorView())).getLastLoadedUrl(), arg));
                break;
            case "back":
                front.onBackPressed();
                break;
            case "wait":
                Device.idle(Duration.ofSeconds(Long.parseLong(arg)));
                break;
            case "run":
                long end = System.currentTimeMillis() + 1000 * Long.parseLong(arg);
                while (System.currentTimeMillis() < end) {
                    Device.idle(Duration.ofMillis(100));
                    Thread.sleep(100);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        return Device.follow();
    }

    /** The view of that id (the app's, else Android's) in the dialog showing over the screen, else on the screen. */
    private static View view(Activity front, String id) {
        int res = front.getResources().getIdentifier(id, "id", front.getPackageName());
        res = res != 0 ? res : front.getResources().getIdentifier(id, "id", "android");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(res) : null;
        view = view != null ? view : front.findViewById(res);
        if (view == null) {
            throw new IllegalArgumentException("no view " + id + " on " + front.getClass().getSimpleName());
        }
        return view;
    }

    /** What the page's script does: calls a method of the object the screen added to its WebView. */
    private static void callBridge(Activity front, String call) throws Exception {
        String method = call.substring(0, call.indexOf('('));
        String inside = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'));
        Object[] args = inside.isEmpty() ? new Object[0] : inside.split(",", -1);
        WebView web = findWebView(front.getWindow().getDecorView());
        for (String name : new String[] {"Rantcell", "Android"}) {
            Object bridge = shadowOf(web).getJavascriptInterface(name);
            if (bridge == null) {
                continue;
            }
            for (Method m : bridge.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.invoke(bridge, args);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no bridge method " + call);
    }

    /** The page's form sent: posts the fields (name=value&amp;...) to the page's address; returns the answer's text. */
    private static String postForm(String page, String fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (String field : fields.split("&")) {
            String[] nv = field.split("=", 2);
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(nv[0], "UTF-8")).append('=')
                    .append(URLEncoder.encode(nv.length > 1 ? nv[1] : "", "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** -Dstart.extras="name=value;...": the String extras the broadcast or service intent carries. */
    private static Intent withExtras(Intent intent) {
        for (String extra : System.getProperty("start.extras", "").split(";")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        return intent;
    }

    /** The class of that name relative to the app's common package, else the name as it is (fully qualified). */
    private static String name(String cls) {
        return classExists(COMMON + cls) ? COMMON + cls : cls;
    }

    private static boolean classExists(String cls) {
        try {
            Class.forName(cls);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Puts back what the phone kept of the app: its preference files' entries and its databases. */
    @SuppressWarnings("unchecked")
    private void restore() throws Exception {
        File[] prefs = new File(data, "shared_prefs").listFiles();
        for (File file : prefs == null ? new File[0] : prefs) {
            Map<String, ?> map;
            try (InputStream in = new FileInputStream(file)) {
                map = XmlUtils.readMapXml(in);
            }
            String name = file.getName().replaceAll("\\.xml$", "");
            SharedPreferences.Editor edit = Device.app().getSharedPreferences(name, 0).edit();
            for (Map.Entry<String, ?> e : map.entrySet()) {
                Object v = e.getValue();
                if (v instanceof Boolean) edit.putBoolean(e.getKey(), (Boolean) v);
                else if (v instanceof Integer) edit.putInt(e.getKey(), (Integer) v);
                else if (v instanceof Long) edit.putLong(e.getKey(), (Long) v);
                else if (v instanceof Float) edit.putFloat(e.getKey(), (Float) v);
                else if (v instanceof Set) edit.putStringSet(e.getKey(), (Set<String>) v);
                else if (v != null) edit.putString(e.getKey(), v.toString());
            }
            edit.commit();
        }
        File[] dbs = new File(data, "databases").listFiles();
        for (File db : dbs == null ? new File[0] : dbs) {
            File to = Device.app().getDatabasePath(db.getName());
            to.getParentFile().mkdirs();
            Files.copy(db.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void save() throws Exception {
        QueuedWork.waitToFinish(); // preferences the app saved with apply() reach their files
        deleteTree(data);
        data.mkdirs();
        Properties accounts = new Properties();
        accounts.putAll(Device.servers().backend.accounts());
        try (OutputStream out = new FileOutputStream(new File(data, "backend-accounts"))) {
            accounts.store(out, "accounts on the stand-in backend");
        }
        for (String dir : new String[] {"shared_prefs", "databases"}) {
            File[] files = new File(Device.app().getDataDir(), dir).listFiles();
            new File(data, dir).mkdirs();
            for (File file : files == null ? new File[0] : files) {
                Files.copy(file.toPath(), new File(new File(data, dir), file.getName()).toPath());
            }
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            deleteTree(child);
        }
        file.delete();
    }
}
