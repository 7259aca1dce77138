package velrotra.bigdream.com.velrotra.Push;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Started after sign in and sign up: gets this device's push token, keeps it in the default
 * preferences under "GcmToken" and binds it to the current user on the server.
 */
public class GcmIntentService extends IntentService {

    private static final String TAG = "GcmIntentService";
    /**
     * The sender id VelroTra gives BaasBox.
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String GCM_TOKEN = "GcmToken";

    public GcmIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(GCM_TOKEN, token).apply();
            BaasBox.messagingService().enable(token, new BaasHandler<Void>() {
                @Override
                public void handle(BaasResult<Void> result) {
                    if (result.isFailed()) {
                        Log.e(TAG, "push registration failed", result.error());
                    }
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "no push token", e);
        }
    }
}
