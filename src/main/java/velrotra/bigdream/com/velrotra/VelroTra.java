/*
 * Application subclass that sets up shared services once per process. It creates StorageHelper,
 * keeps itself as the static instance, and configures BaasBox for the app's server over HTTPS with
 * session-token authentication and 30-second timeouts. It then activates Facebook app event
 * logging. It also lazily provides one Volley queue, and requests added to it are tagged with
 * AppConfig.TAG.
 */
package velrotra.bigdream.com.velrotra;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.baasbox.android.BaasBox;
import com.facebook.appevents.AppEventsLogger;

import velrotra.bigdream.com.velrotra.StorageHelper.StorageHelper;

public class VelroTra extends Application {

    private RequestQueue mRequestQueue;

    private static VelroTra mInstance;

    public static synchronized VelroTra getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new StorageHelper(getApplicationContext());
        // Assigned during onCreate, so getInstance returns null only before the Application has
        // been created.
        mInstance = this;

        final String[] tokens = new String[]{"YOUR_GCM_SENDER_ID"};

        BaasBox.Builder b = BaasBox.builder(this)
                .setAuthentication(BaasBox.Config.AuthType.SESSION_TOKEN)
                .setApiDomain(getString(R.string.app_ip))
                .setPort(Integer.parseInt(getString(R.string.app_port)))
                .setAppCode(getString(R.string.app_code))
                .setPushSenderId("YOUR_GCM_SENDER_ID")
                .setUseHttps(true)
                    .setHttpConnectionTimeout(30000)
                    .setHttpSocketTimeout(30000);
        b.init();

        AppEventsLogger.activateApp(this);

    }

    public RequestQueue getRequestQueue() {
        // Created on first use with the application context, so one queue serves the whole
        // process.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }


    public <T> void addToRequestQueue(Request<T> req) {
        // Tagging every request with AppConfig.TAG lets all of them be cancelled together through
        // the queue by that tag.
        req.setTag(AppConfig.TAG);

        getRequestQueue().add(req);
    }

}
