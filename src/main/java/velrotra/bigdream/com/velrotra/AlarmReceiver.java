/*
 * Broadcast receiver that acts only while a BaasBox user is signed in. After a device boot it
 * re-registers the alarm through Utils. For every intent that gets this far it calls
 * getTimeOnline.updateMillis with TYPE_ALARM. Any exception on this path is reported to Firebase
 * Crash instead of ending the receiver.
 */
package velrotra.bigdream.com.velrotra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baasbox.android.BaasUser;
import com.google.firebase.crash.FirebaseCrash;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // With no signed-in user nothing runs at all, including the updateMillis call below.
            if (BaasUser.current() != null) {
                if (intent != null) {
                    if (intent.getAction() != null) {
                        String action = intent.getAction();
                        if (action.equals("android.intent.action.BOOT_COMPLETED"))
                            new Utils(context).registerAlarm();
                    }
                }
                // This runs for every received intent, not only boot, and also when the intent or
                // its action is null.
                new getTimeOnline().updateMillis(context, getTimeOnline.TYPE_ALARM);
            }
        }
        catch (Exception e){
            FirebaseCrash.report(e);
        }


    }
}
