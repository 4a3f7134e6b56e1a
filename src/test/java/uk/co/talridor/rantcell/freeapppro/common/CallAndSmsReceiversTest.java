package uk.co.talridor.rantcell.freeapppro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.talridor.rantcell.freeapppro.common.ScheduledAlarmsTest.alarm;
import static uk.co.talridor.rantcell.freeapppro.common.ScheduledAlarmsTest.alarms;
import static uk.co.talridor.rantcell.freeapppro.common.ScheduledAlarmsTest.broadcast;
import static uk.co.talridor.rantcell.freeapppro.common.ScheduledAlarmsTest.fire;
import static uk.co.talridor.rantcell.freeapppro.common.ScheduledAlarmsTest.startedActivity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The B-party side of the call and SMS tests: auto-answer of a ringing call, the reply to a test SMS,
 * and the SMS test's time-out alarm.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CallAndSmsReceiversTest {

    @Before
    public void setUp() throws Exception {
        Device.boot();
    }

    /** The user taps the setting in the app's settings screen. */
    private static void tapSetting(PreferenceActivity settings, String key) {
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == settings.findPreference(key)) {
                shadowOf((ListView) settings.findViewById(android.R.id.list)).performItemClick(i);
                return;
            }
        }
        throw new IllegalArgumentException(key);
    }

    /** The phone rings: its call state, then the PHONE_STATE broadcast the system sends. */
    private static void ring(String state) {
        shadowOf((TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.EXTRA_STATE_RINGING.equals(state) ? TelephonyManager.CALL_STATE_RINGING
                        : TelephonyManager.CALL_STATE_IDLE, "5551234");
        Device.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
        Device.idle(Duration.ofMillis(100));
    }

    @Test
    public void ringingCallIsAnsweredWhenAutoPickupIsOn() {
        PreferenceActivity settings = (PreferenceActivity) Device.launch(new Intent(Device.app(), SettingsActivity.class));
        tapSetting(settings, "auto_pickup_enabled");
        Notification shown = shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationHandler.NOTIFICATION_AUTOPICKUP);
        assertEquals(Device.app().getString(R.string.autopickup_notification_title),
                shown.extras.getString(Notification.EXTRA_TITLE));

        ring(TelephonyManager.EXTRA_STATE_RINGING);
        Intent accept = startedActivity();
        assertEquals(AcceptCallActivity.class.getName(), accept.getComponent().getClassName());
        assertTrue(broadcast(Intent.ACTION_MEDIA_BUTTON)); // the headset-hook press, for phones that take it
        Activity answering = Robolectric.buildActivity(AcceptCallActivity.class, accept).setup().get();
        assertTrue(answering.isFinishing()); // it answered through the telecom service and closed
    }

    @Test
    public void noAnswerWhenAutoPickupIsOffOrThePhoneIsNotRinging() {
        ring(TelephonyManager.EXTRA_STATE_RINGING);
        assertNull(startedActivity());
        Device.prefs().edit().putBoolean("auto_pickup_enabled", true).commit();
        ring(TelephonyManager.EXTRA_STATE_IDLE);
        assertNull(startedActivity());
    }

    /** An SMS-DELIVER PDU as the radio hands it over (UCS-2 text, no service centre). */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(digits.length());
        pdu.write(0x91);
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (digits.charAt(i) - '0'));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.write(new byte[] {0x62, 0x21, (byte) 0x81, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    /** The SMS_RECEIVED broadcast the system sends for an incoming SMS; returns the reply the app sent, or null. */
    private static ShadowSmsManager.TextSmsParams receive(String from, String text) {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();
        Device.app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new byte[][] {pdu(from, text)}).putExtra("format", "3gpp"));
        Device.idle(Duration.ofMillis(100));
        return sms.getLastSentTextMessageParams();
    }

    @Test
    public void testSmsGetsTheDeliveredReply() {
        ShadowSmsManager.TextSmsParams reply = receive("+447700900123", "SmsTestRantcell:Ab12Cd");
        assertNotNull(reply);
        assertEquals("+447700900123", reply.getDestinationAddress());
        assertEquals("RantCellDeliveredAb12Cd", reply.getText());
    }

    @Test
    public void noReplyWhenSmsPrefIsOffOrTheSmsIsNoTest() {
        assertNull(receive("+447700900123", "See you at 5"));
        assertNull(receive("+447700900123", "SmsTestRantcell"));
        Device.prefs().edit().putBoolean("SMSPref", false).commit();
        assertNull(receive("+447700900123", "SmsTestRantcell:Ab12Cd"));
    }

    @Test
    public void smsTestTimeoutAlarmHandsBackTheStartTime() throws Exception {
        SmsTestTimeoutBroadcastReceiver timeout = new SmsTestTimeoutBroadcastReceiver();
        long start = System.currentTimeMillis();
        timeout.SetAlarm(Device.app(), 30L, start);
        assertTrue(Math.abs(alarm(SmsTestTimeoutBroadcastReceiver.class).triggerAtTime - start - 30000) < 5000);
        fire(alarm(SmsTestTimeoutBroadcastReceiver.class));
        Intent timedOut = null;
        for (Intent i : shadowOf(Device.app()).getBroadcastIntents()) {
            if (SmsTestTimeoutBroadcastReceiver.str_receiver.equals(i.getAction()))
                timedOut = i;
        }
        assertEquals(start, timedOut.getLongExtra("time", 0));

        timeout.SetAlarm(Device.app(), 30L, start);
        timeout.CancelAlarm(Device.app());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
