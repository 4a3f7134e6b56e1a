package uk.co.talridor.rantcell.freeapppro.common.service.indoorsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.standin.StandInMap;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.talridor.rantcell.freeapppro.common.Device;
import uk.co.talridor.rantcell.freeapppro.common.NewCampaignActivity;
import uk.co.talridor.rantcell.freeapppro.common.NewCampaignActivityTest;
import uk.co.talridor.rantcell.freeapppro.common.R;
import uk.co.talridor.rantcell.freeapppro.common.activities.surveyactivity.SurveyModeActivity;
import uk.co.talridor.rantcell.freeapppro.common.indoormap.MapConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.CallTestService;
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig;
import uk.co.talridor.rantcell.freeapppro.common.service.survey.SurveyService;

/**
 * Indoor sync under Robolectric's Bluetooth shadows. One process plays both phones: the sync screen
 * listens on its channels (the client phone) and dials the paired peer from its list (the master);
 * the test carries the bytes between the two ends of the link, as the radio would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IndoorSyncTest {

    private static final String EMAIL = "syncmaster@site.example";
    private BluetoothDevice peer;

    @Before
    public void setUp() throws Exception {
        Device.boot();
        // Past the licence check: indoor maps (granted at login) with sync switched on in the settings.
        Device.prefs().edit().putBoolean("IndoorPref", true).putBoolean("IndoorSync", true)
                .putString("Email", EMAIL).commit();
        ClientClass1.sendReceiveClass = null;
        ClientClass2.sendReceiveClass = null;
        IndoorSyncActivity.channel1state = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(headset).setName("Headset");
        shadowOf(headset).setBluetoothClass(deviceClass(BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET));
        peer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(peer).setName("Peer Phone");
        shadowOf(peer).setBluetoothClass(deviceClass(BluetoothClass.Device.PHONE_SMART));
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(headset, peer)));
    }

    @Test
    public void masterLinksClientAndSendsScriptsPlanAndCampaign() throws Exception {
        Device.servers().backend.addTestScript(EMAIL,
                "{\"CampaignName\":\"Lobby\",\"PhoneNumber\":\"+441234500001\",\"SmsPhoneNumber\":\"+441234500002\"}");
        BluetoothSocket clientEnd = link();
        Activity sync = Device.follow();
        // the link's thread tells the screen it is connected just after it starts the channel's reader
        await(() -> "CONNECTED".equals(((TextView) row(sync, 0).findViewById(R.id.itemstatus)).getText().toString()));
        Device.screen(sync, "indoor_sync_master");
        BluetoothSocket masterEnd = peer.createRfcommSocketToServiceRecord(IndoorSyncActivity.myuuid);

        // The master names the clients' B parties from the test scripts it fetches from the backend.
        sync.findViewById(R.id.clientconfig).performClick();
        AlertDialog scripts = (AlertDialog) ShadowDialog.getLatestDialog();
        scripts.findViewById(R.id.refreshtestscript).performClick();
        await(() -> "Refresh Completed".equals(ShadowToast.getTextOfLatestToast()));
        scripts.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        sync.findViewById(R.id.clientconfig).performClick();
        scripts = (AlertDialog) ShadowDialog.getLatestDialog();
        Device.idle(Duration.ofMillis(100));
        assertEquals("Lobby", ((Spinner) scripts.findViewById(R.id.c1spinner)).getSelectedItem());
        assertEquals("Lobby", SessionManagement.getSessionManagement(Device.app()).getc1s());
        scripts.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The master opens a floor plan from its cloud folder and makes it the default: the client gets it.
        savePlan("Sync site", "Sync floor", "3");
        MapConfig plans = (MapConfig) Device.launch(new Intent(Device.app(), MapConfig.class));
        plans.onMapReady(StandInMap.create().map);
        Device.idle(Duration.ofSeconds(2));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(plans).clickMenuItem(R.id.searchUserMap);
        click(plans, "Sync site");
        click(plans, "Sync floor  3");
        await(() -> plans.findViewById(R.id.progress_bar_view).getVisibility() == View.GONE);
        plans.findViewById(R.id.btnSave).performClick();
        carry(masterEnd, clientEnd);
        await(() -> "Floor SUCCESSFULLY loaded".equals(ShadowToast.getTextOfLatestToast()));
        SharedPreferences floor = Device.app().getSharedPreferences("Indoormap", Context.MODE_PRIVATE);
        assertEquals("Sync floor", floor.getString("placename", null));
        assertEquals("3", floor.getString("floorid", null));
        // With indoor maps on, the client then shows the plan in its map settings.
        assertTrue(Device.follow() instanceof MapConfig);

        // The master starts an indoor campaign from a point on the plan: the client starts the same one.
        NewCampaignActivity campaign = (NewCampaignActivity) NewCampaignActivityTest.newTest();
        android.app.AlertDialog dialog = configRow(campaign, 0);
        ((TextView) dialog.findViewById(R.id.campaign_name_edit)).setText("SyncRun");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog = configRow(campaign, 3);
        ((TextView) dialog.findViewById(R.id.host_edit)).setText("127.0.0.1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(campaign).clickMenuItem(R.id.starttest);
        StandInMap map = StandInMap.create();
        campaign.onMapReady(map.map);
        await(() -> {
            Device.idle(Duration.ofMillis(200));
            return !map.shapes.isEmpty();
        });
        shadowOf((LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        map.clickMap(new LatLng(51.50005, -0.12));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        carry(masterEnd, clientEnd);
        List<CampaignConfig> started = new ArrayList<>();
        await(() -> {
            for (Intent next; (next = shadowOf(Device.app()).getNextStartedService()) != null; ) {
                if (CallTestService.ACTION_START_TEST.equals(next.getAction())) {
                    started.add(next.getParcelableExtra(CallTestService.EXTRA_CONFIG));
                }
            }
            return started.size() == 2;
        });
        for (CampaignConfig config : started) {
            assertEquals("SyncRun", config.campaignName);
            assertEquals("127.0.0.1", config.pingHost);
        }
        assertEquals(51.50005, NewCampaignActivity.mLatLong.latitude, 1e-9);
    }

    /**
     * What the client does with each message its master's screens send: marker, abort, survey
     * point and stop, idle-mode survey and non-stop abort become the broadcasts and starts the
     * client's screens act on; a plan outside the user's bucket is fetched from its own URL.
     */
    @Test
    public void clientActsOnEachMessageKind() throws Exception {
        BluetoothSocket clientEnd = link();
        BluetoothSocket masterEnd = peer.createRfcommSocketToServiceRecord(IndoorSyncActivity.myuuid);
        shadowOf(Device.app()).clearStartedServices();
        send(masterEnd, clientEnd, "{\"markerpointslat\":51.5001,\"markerpointslong\":-0.1201}");
        assertEquals(new LatLng(51.5001, -0.1201), broadcast("bmarkers").getParcelableExtra("bmarkers"));
        send(masterEnd, clientEnd, "{\"abortrequest\":true}");
        assertTrue(broadcast("babort").getBooleanExtra("babort", false));
        send(masterEnd, clientEnd, "{\"surveylat\":51.5002,\"surveylong\":-0.1202}");
        assertEquals(new LatLng(51.5002, -0.1202), broadcast("bsmarkers").getParcelableExtra("bsmarkers"));
        send(masterEnd, clientEnd, "{\"surveystop\":true}");
        assertTrue(broadcast("bsabort").getBooleanExtra("bsabort", false));

        Device.prefs().edit().putBoolean("Nonstoptest", true).commit();
        send(masterEnd, clientEnd, "{\"abortnonstop\":true}");
        await(() -> !Device.prefs().getBoolean("Nonstoptest", true));

        send(masterEnd, clientEnd, "{\"idlemode\":\"Walk\"}");
        await(() -> !shadowOf(Device.app()).getAllStartedServices().isEmpty());
        Intent survey = shadowOf(Device.app()).getAllStartedServices().get(0);
        assertEquals(SurveyService.class.getName(), survey.getComponent().getClassName());
        assertEquals("Walk", survey.getStringExtra("testname"));
        Intent[] screen = new Intent[1];
        await(() -> {
            for (Intent next; screen[0] == null && (next = shadowOf(Device.app()).getNextStartedActivity()) != null; ) {
                screen[0] = next.getComponent().getClassName().equals(SurveyModeActivity.class.getName()) ? next : null;
            }
            return screen[0] != null;
        });
        assertEquals("Walk", screen[0].getStringExtra("testname"));

        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] png = Base64.decode(MapConfig.convertBitmapToString(plan()), Base64.DEFAULT);
        images.createContext("/plan.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        try {
            send(masterEnd, clientEnd, new JSONObject().put("lat", "51.5").put("long", "-0.12").put("mapheight", 40f)
                    .put("mapwidth", 60f).put("maprotate", 15f).put("sFloor", "Level_2").put("cFloorId", "4")
                    .put("defaultimage", true).put("email", EMAIL)
                    .put("cImage", "http://127.0.0.1:" + images.getAddress().getPort() + "/plan.png").toString());
            await(() -> "Floor SUCCESSFUL".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            images.stop(0);
        }
        SharedPreferences floor = Device.app().getSharedPreferences("Indoormap", Context.MODE_PRIVATE);
        byte[] saved = Base64.decode(floor.getString("indoormapimage", null), Base64.DEFAULT);
        Bitmap keyed = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        assertEquals(Color.TRANSPARENT, keyed.getPixel(0, 0));
        assertEquals(Color.RED, keyed.getPixel(1, 0));
        assertEquals("Level_2", floor.getString("placename", null));
        assertEquals(15f, floor.getFloat("bearing", 0), 0);
    }

    /** A stream campaign on a YouTube link has no resolution, so the master sends no streamRes. */
    @Test
    public void clientStartsStreamCampaignWithoutResolution() throws Exception {
        BluetoothSocket clientEnd = link();
        BluetoothSocket masterEnd = peer.createRfcommSocketToServiceRecord(IndoorSyncActivity.myuuid);
        shadowOf(Device.app()).clearStartedServices();
        send(masterEnd, clientEnd, new JSONObject().put("nonstop", false).put("campaignName", "Stream")
                .put("delay", 0).put("iterations", 1).put("streamUrl", "dQw4w9WgXcQ").put("videoduration", 30)
                .put("firstpointlat", 51.5).put("firstpointlong", -0.12).toString());
        CampaignConfig started = startedCampaign();
        assertEquals("dQw4w9WgXcQ", started.streamUrl);
        assertEquals(30, started.videoduration);
    }

    /**
     * The link keeps no message bounds: two messages written back to back arrive in one read, and a
     * campaign longer than a read arrives in two; the client acts on each whole message.
     */
    @Test
    public void clientReadsMessagesJoinedOrSplitOnTheLink() throws Exception {
        BluetoothSocket clientEnd = link();
        BluetoothSocket masterEnd = peer.createRfcommSocketToServiceRecord(IndoorSyncActivity.myuuid);
        shadowOf(Device.app()).clearStartedServices();
        ClientClass1.sendReceiveClass.write("{\"markerpointslat\":51.5001,\"markerpointslong\":-0.1201}".getBytes(StandardCharsets.UTF_8));
        send(masterEnd, clientEnd, "{\"abortrequest\":true}");
        assertEquals(new LatLng(51.5001, -0.1201), broadcast("bmarkers").getParcelableExtra("bmarkers"));
        assertTrue(broadcast("babort").getBooleanExtra("babort", false));

        String page = "http://127.0.0.1/results?" + "q=indoor+walk&".repeat(90) + "end=1";
        byte[] campaign = new JSONObject().put("nonstop", false).put("campaignName", "Web").put("delay", 1).put("iterations", 1)
                .put("webtestURL", page).put("firstpointlat", 51.5).put("firstpointlong", -0.12).toString().getBytes(StandardCharsets.UTF_8);
        // the master phone writes it while the radio carries it, a read's worth at a time
        Thread master = new Thread(() -> ClientClass1.sendReceiveClass.write(campaign));
        master.start();
        carry(masterEnd, clientEnd);
        carry(masterEnd, clientEnd);
        master.join();
        CampaignConfig started = startedCampaign();
        assertEquals(page, started.webtestURL);
    }

    /** A master phone whose name the client does not know still connects on its channel. */
    @Test
    public void clientAcceptsMasterWithoutKnownName() throws Exception {
        Activity client = Device.launch(new Intent(Device.app(), IndoorSyncActivity.class));
        client.findViewById(R.id.listen1).performClick();
        await(() -> serverSocket(client, 1) != null);
        BluetoothDevice unnamed = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        shadowOf(serverSocket(client, 1)).deviceConnected(unnamed);
        await(() -> "CONNECTED".equals(IndoorSyncActivity.channel1state));
    }

    /** What the master writes on the link, carried to the client. */
    private static void send(BluetoothSocket masterEnd, BluetoothSocket clientEnd, String message) throws Exception {
        ClientClass1.sendReceiveClass.write(message.getBytes(StandardCharsets.UTF_8));
        carry(masterEnd, clientEnd);
    }

    /** The latest broadcast of that action, once the client has sent it. */
    private static Intent broadcast(String action) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent intent : shadowOf(Device.app()).getBroadcastIntents()) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The campaign the client starts, once it has started it. */
    private static CampaignConfig startedCampaign() throws InterruptedException {
        CampaignConfig[] started = new CampaignConfig[1];
        await(() -> {
            for (Intent next; started[0] == null && (next = shadowOf(Device.app()).getNextStartedService()) != null; ) {
                if (CallTestService.ACTION_START_TEST.equals(next.getAction())) {
                    started[0] = next.getParcelableExtra(CallTestService.EXTRA_CONFIG);
                }
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Saves a floor plan to the backend as MapConfig's save does. */
    private static void savePlan(String folder, String place, String floorId) throws Exception {
        JSONObject plan = new JSONObject().put("cEmail", EMAIL).put("placeName", place).put("cLat", 51.5)
                .put("cLong", -0.12).put("cHeight", 40.0).put("cWidth", 60.0).put("cBearing", 15.0)
                .put("cFloorId", Double.valueOf(floorId)).put("cPrivacy", "No").put("cFolderName", folder)
                .put("cImage", MapConfig.convertBitmapToString(plan()));
        HttpURLConnection post = (HttpURLConnection) new URL(Device.servers().backendUrl() + "/service/indoormap").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(plan.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
    }

    /** A 2x1 plan: a black pixel (keyed out on the map) and a red one. */
    private static Bitmap plan() {
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(1, 0, Color.RED);
        return bitmap;
    }

    /** Taps the list row that shows text, once the list has loaded it. */
    private static void click(Activity activity, String text) throws InterruptedException {
        View[] found = new View[1];
        await(() -> (found[0] = find(activity.getWindow().getDecorView(), text)) != null);
        View row = found[0];
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        Device.idle(Duration.ofMillis(100));
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the dialog of a row of the new-campaign list. */
    private static android.app.AlertDialog configRow(Activity campaign, int position) {
        shadowOf((ListView) campaign.findViewById(android.R.id.list)).performItemClick(position);
        Device.idle(Duration.ofMillis(100));
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The sync screen as the client phone (listening on its four channels, the master's call arriving
     * on channel 1) and as the master (switched to its clients' view, dialling the peer from its list).
     * Returns the client's end of the link.
     */
    private BluetoothSocket link() throws Exception {
        Activity client = Device.launch(new Intent(Device.app(), IndoorSyncActivity.class));
        View row = row(client, 0);
        // The headset comes first in the bonded set, but only phones are offered as channels.
        assertEquals("Peer Phone", ((TextView) row.findViewById(R.id.dlistitem)).getText().toString());
        assertEquals("Channel 1", ((TextView) row.findViewById(R.id.itemchannel)).getText().toString());
        int[] listen = {R.id.listen1, R.id.listen2, R.id.listen3, R.id.listen4};
        for (int i = 0; i < 4; i++) {
            client.findViewById(listen[i]).performClick();
            int channel = i + 1;
            await(() -> serverSocket(client, channel) != null);
        }
        BluetoothSocket clientEnd = shadowOf(serverSocket(client, 1)).deviceConnected(peer);
        await(() -> "CONNECTED".equals(IndoorSyncActivity.channel1state));
        assertEquals("Peer Phone - CONNECTED", ((TextView) client.findViewById(R.id.clientstatus1)).getText().toString());

        client.findViewById(R.id.serverorclient).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(1, SessionManagement.getSessionManagement(Device.app()).getserverorclient());
        row.findViewById(R.id.synclayout).performClick();
        await(() -> ClientClass1.sendReceiveClass != null);
        return clientEnd;
    }

    /** The row of the paired list at position, as the screen shows it. */
    private static View row(Activity sync, int position) {
        Device.idle(Duration.ofMillis(100));
        RecyclerView list = sync.findViewById(R.id.pairedlist);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Moves what one end wrote to the other end's input, as the radio link would. */
    private static void carry(BluetoothSocket from, BluetoothSocket to) throws Exception {
        byte[] buffer = new byte[1024];
        int n = shadowOf(from).getOutputStreamSink().read(buffer);
        shadowOf(to).getInputStreamFeeder().write(buffer, 0, n);
        shadowOf(to).getInputStreamFeeder().flush();
    }

    /** The server socket the screen's listener thread for this channel opened, or null before it has. */
    private static BluetoothServerSocket serverSocket(Activity sync, int channel) {
        try {
            Field server = IndoorSyncActivity.class.getDeclaredField("serverClass" + channel);
            server.setAccessible(true);
            Object thread = server.get(sync);
            if (thread == null) {
                return null;
            }
            Field socket = thread.getClass().getDeclaredField("mServerSocket");
            socket.setAccessible(true);
            return (BluetoothServerSocket) socket.get(thread);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private static BluetoothClass deviceClass(int deviceClass) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(deviceClass);
        parcel.setDataPosition(0);
        BluetoothClass result = BluetoothClass.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }
}
