package velrotra.bigdream.com.velrotra.Push;

import android.os.Bundle;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasException;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.json.JsonObject;
import com.google.android.gms.gcm.GcmListenerService;

import velrotra.bigdream.com.velrotra.Messages.Adapter.Conversation;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.StorageHelper.StorageHelper;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByTheUser;
import velrotra.bigdream.com.velrotra.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from   SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Nothing is stored unless a user is logged in, because the block list checked below comes
        // from the current user's data.
        BaasUser me = BaasUser.current();
        if (me != null) {
            String message = data.getString("message");
            String user = getResources().getString(R.string.push_someuser);
            String userID = "";
            // If that JSON fails to parse, these defaults are used and the message is still saved
            // with subtype 3, no userID and the generic sender name.
            int subtype = 3;
            long duration = 0;
            try {
                // The bundle's "custom" string holds JSON whose nested "custom" object carries the
                // sender name (also under "custom"), "userID", "pushreceiver" and "duration". A
                // bundle without it reads as "{}", which fails below and keeps the defaults.
                JSONObject pushJson = new JSONObject(data.getString("custom", "{}"));
                JSONObject custom = pushJson.getJSONObject("custom");
                user = custom.optString("custom", getResources().getString(R.string.push_someuser));
                userID = custom.optString("userID", "");
                subtype = custom.optInt("pushreceiver", 3);
                duration = custom.optLong("duration", 0);
                // The sender name arrives URL-encoded. For example, "Anna%20M" becomes "Anna M".
                user = URLDecoder.decode(user, "UTF-8");
                user += " ";
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            //dobbiamo vedere se l'uenete è nella block list, in quel caso non salviamo il messaggio
            try {
                VisibleByTheUser vbu = Utils.userData(me);
                if (!vbu.getBlockedList().contains(userID)) {
                    // The timestamp is the time of receipt on this device. The trailing space
                    // added above is removed again by trim().
                    Conversation m = new Conversation(message, user.trim(), userID, System.currentTimeMillis(), 2, subtype);
                    // Duration is only copied for subtype 5.
                    if (subtype == 5) {
                        m.setDuration(duration);
                    }
                    StorageHelper.getInstance(getApplicationContext()).addConversationPush(m);
                }
            } catch (BaasException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendConfirmation(String message, String user) {
        BaasBox.messagingService()
                .newMessage()
                .profiles(1)
                .extra(new JsonObject().put("userID", BaasUser.current().getName()).put("pushreceiver", 5l))
                .text(message)
                .to(BaasUser.withUserName(user))
                .send(new BaasHandler<Void>() {
                    @Override
                    public void handle(BaasResult<Void> result) {
                        if (result.isSuccess()) {
                        }
                    }
                });
    }
}
