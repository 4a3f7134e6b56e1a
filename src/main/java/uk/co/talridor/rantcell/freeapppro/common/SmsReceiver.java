/*
 * Answers incoming SMS test messages: each PDU in the received broadcast is decoded, and any
 * message whose body contains the test marker string gets an automatic reply to its sender. A
 * reply is sent only while the SMSPref setting, default true, is on.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import androidx.preference.PreferenceManager;

public class SmsReceiver extends BroadcastReceiver{

    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        SmsMessage[] msgs = null;
        if (bundle != null) {
            Object[] pdus = (Object[]) bundle.get("pdus");
            msgs = new SmsMessage[pdus.length];
            for (int i=0; i<msgs.length; i++){
                msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                String msgBody = msgs[i].getMessageBody();

                if(msgs[i].getMessageBody().contains("SmsTestRantcell")){
                    String a= msgBody;
                    // Example: for a body of the marker, a colon and 42, strArray[1] is "42" and
                    // is appended to the reply prefix; a body with no colon yields one part and is
                    // skipped.
                    String[] strArray = a.split(":");
                    if (strArray.length < 2) {
                        continue;
                    }

                    a =   strArray[1];
                    String mobile = msgs[i].getOriginatingAddress();
                    String replymessage = "RantCellDelivered"+a;
                    reply(mobile,replymessage,context);
                }
            }

        }
    }

    private void reply(String number, String replymessage, Context mContext) {
        // SMSPref is toggled from the settings screen; when it has never been set, replies are
        // sent.
        if(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("SMSPref", true)){
            SmsManager smsManager =  SmsManager.getDefault();
            smsManager.sendTextMessage(number, null, replymessage, null,null);
        }
    }



}
