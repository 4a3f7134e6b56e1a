package uk.co.talridor.rantcell.freeapppro.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.List;

import uk.co.talridor.rantcell.freeapppro.common.Device;

/**
 * CALL_TEST and SMS_TEST run by the engine, Robolectric's telephony being the phone: the call is placed (ACTION_CALL),
 * answered, ended by the app through TelecomManager and logged in the call log; the SMS goes out through SmsManager,
 * reaches the B party (this phone's own number, where the app's SmsReceiver replies) and the reply comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallSmsRunTest.Telecom.class)
public class CallSmsRunTest {

    private static final String OWN_NUMBER = "+447700900123";
    /** The callee answers this long after the call is placed. */
    private static final long RING_MS = 2000;
    private static long dialledAt;
    private static String dialled;
    private static long loggedDuration;

    private TelephonyManager tm;

    /** The phone's telecom service: ending the call hangs up and writes the call to the call log. */
    @Implements(TelecomManager.class)
    public static class Telecom extends ShadowTelecomManager {
        @Override
        @Implementation
        public boolean endCall() {
            TelephonyManager tm = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
                return false;
            }
            long now = SystemClock.uptimeMillis();
            ContentValues call = new ContentValues();
            call.put(CallLog.Calls.NUMBER, dialled);
            call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
            call.put(CallLog.Calls.DATE, System.currentTimeMillis() - (now - dialledAt));
            loggedDuration = (now - dialledAt - RING_MS) / 1000;
            call.put(CallLog.Calls.DURATION, loggedDuration);
            Device.app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
            return true;
        }
    }

    /** The phone's call log. */
    public static class CallLogProvider extends ContentProvider {
        private SQLiteDatabase calls;

        @Override
        public boolean onCreate() {
            calls = SQLiteDatabase.create(null);
            calls.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, duration INTEGER, date INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Cursor cursor = calls.query("calls", projection, selection, args, null, null, order);
            cursor.setNotificationUri(getContext().getContentResolver(), CallLog.Calls.CONTENT_URI);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = calls.insert("calls", null, values);
            getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void boot() throws Exception {
        Device.boot();
        tm = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
        CampaignRun.onLte();
        shadowOf(tm).setLine1Number(OWN_NUMBER);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        dialled = null;
    }

    @Test
    public void callIsPlacedEndedAndStored() throws Exception {
        CampaignConfig config = CampaignRun.config("call");
        config.phoneNumber = "+441632960001";
        config.callDuration = 1;

        Database db = CampaignRun.start(config).finish(() -> {
            for (Intent i; (i = shadowOf(Device.app()).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CALL.equals(i.getAction())) {
                    dialled = i.getData().getSchemeSpecificPart();
                    dialledAt = SystemClock.uptimeMillis();
                    shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
                }
            }
        }, 60);

        assertEquals("+441632960001", dialled);
        Database.CallTestResults calls = (Database.CallTestResults) db.getResults(CampaignConfig.TestType.CALL_TEST);
        Database.CallTestResults.CallTestIteration call = calls.iterations.get(0);
        assertEquals(ProgressHandler.CallResult.OK, call.status);
        assertEquals(1, calls.successful);
        // the app hangs up callDuration + 10 s after dialling, and stores what the call log says of the call
        assertTrue(loggedDuration > 0);
        assertEquals(loggedDuration, call.duration);
        assertTrue("setup " + call.setupTime, call.setupTime >= RING_MS && call.setupTime < RING_MS + 1500);
        // CALL_END is stamped the call's duration, in seconds, after the test's start
        List<ContentValues> end = db.rows("campaign_events", "param = ?", new String[] {"CALL_END"}, null);
        assertEquals(1, end.size());
        assertEquals(call.startTime + call.duration * 1000L, (long) end.get(0).getAsLong("timestamp"));
        db.closeDatabase();
    }

    @Test
    public void smsIsSentAndItsReplyReceived() throws Exception {
        CampaignConfig config = CampaignRun.config("sms");
        config.smsPhoneNumber = OWN_NUMBER;
        config.smsWaitDuration = 30;
        StringBuilder sent = new StringBuilder();

        Database db = CampaignRun.start(config).finish(() -> network(sent), 60);

        String[] messages = sent.toString().split("\n");
        assertEquals(2, messages.length);
        String key = messages[0].substring(messages[0].indexOf(':') + 1);
        assertEquals(OWN_NUMBER + " SmsTestRantcell:" + key, messages[0]);
        assertEquals(OWN_NUMBER + " RantCellDelivered" + key, messages[1]);
        Database.SmsTestResults results = (Database.SmsTestResults) db.getResults(CampaignConfig.TestType.SMS_TEST);
        db.closeDatabase();
        assertEquals(1, results.iterations.size());
        assertEquals(ProgressHandler.SmsResult.OK, results.iterations.get(0).status);
        assertEquals("Success", results.iterations.get(0).sentStatus);
    }

    @Test
    public void smsWithoutReplyTimesOut() throws Exception {
        Device.prefs().edit().putBoolean("SMSPref", false).commit(); // the B party's auto-reply is off
        CampaignConfig config = CampaignRun.config("sms_timeout");
        config.smsPhoneNumber = OWN_NUMBER;
        config.smsWaitDuration = 3;
        StringBuilder sent = new StringBuilder();

        Database db = CampaignRun.start(config).finish(() -> network(sent), 60);

        assertEquals(1, sent.toString().split("\n").length);
        Database.SmsTestResults results = (Database.SmsTestResults) db.getResults(CampaignConfig.TestType.SMS_TEST);
        db.closeDatabase();
        assertEquals(1, results.iterations.size());
        assertEquals(ProgressHandler.SmsResult.TIMEOUT, results.iterations.get(0).status);
        assertEquals("Success", results.iterations.get(0).sentStatus);
    }

    /**
     * The mobile network: confirms each text the app sent (its sent intent, RESULT_OK) and delivers it to its
     * recipient, this phone's own number, as an SMS_RECEIVED broadcast with the message's PDU; logs "to text".
     */
    private static void network(StringBuilder log) {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        if (sent == null) {
            return;
        }
        sms.clearLastSentTextMessageParams();
        log.append(sent.getDestinationAddress()).append(' ').append(sent.getText()).append('\n');
        try {
            if (sent.getSentIntent() != null) {
                sent.getSentIntent().send(Device.app(), Activity.RESULT_OK, null);
            }
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        byte[] tpdu = SmsMessage.getSmsPdu(1, SmsManager.STATUS_ON_ICC_READ, null, OWN_NUMBER, sent.getText(),
                System.currentTimeMillis()).encodedMessage;
        byte[] pdu = new byte[tpdu.length + 1]; // led by the length of the service centre's address, none here
        System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
        Device.app().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"));
    }
}
