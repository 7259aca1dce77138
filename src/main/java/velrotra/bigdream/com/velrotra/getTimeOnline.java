/*
 * Writes the current time, in milliseconds since the epoch, into the signed-in user's registered
 * scope and saves it. updateMillis stores the requested type and then picks a time source. If
 * automatic network time is on, the device clock is used at once. Otherwise the time is fetched
 * from a web service. update then writes one or two fields, depending on the type.
 */
package velrotra.bigdream.com.velrotra;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;

public class getTimeOnline extends AsyncHttpClient {

    /**
     * Static, so it is shared by every instance. It is set only by the online path.
     */
    public static long millis;
    public static final int TYPE_LASTCONNECTION = 1;
    public static final int TYPE_ALARM = 2;
    /**
     * Set by updateMillis and read later by update. It decides which fields are written.
     */
    int type;

    private final String url = "http://currentmillis.com/time/minutes-since-unix-epoch.php";

    public getTimeOnline(){
    }

    /**
     * On API 17 and later the automatic-time flag is read from Settings.Global, and on older
     * versions from Settings.System. A missing value counts as 0, which means the network lookup.
     */
    public void updateMillis(Context context, int type){
        this.type = type;
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1) {
                updateOffline();
            }else{
                updateOnline();
            }
        }else{
            if (Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME, 0) == 1) {
                updateOffline();
            }else{
                updateOnline();
            }
        }
    }

    private void updateOnline() {
        get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String str = new String(responseBody, "UTF-8");
                    // The service returns whole minutes, so the value is multiplied by 60000. For
                    // example, a body of "2" becomes 120000 ms. An unparsable body or an HTTP
                    // failure writes nothing.
                    millis = Long.parseLong(str.trim())*60*1000;
                    update(millis);
                } catch (UnsupportedEncodingException | NumberFormatException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    private void updateOffline() {
        // getTimeInMillis is epoch-based, so the GMT zone does not change the value.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        long time = cal.getTimeInMillis();
        update(time);
    }

    private void update(long millis) {
        BaasUser user = BaasUser.current();

        // TYPE_LASTCONNECTION writes both lastConnection and lastAlarm, and TYPE_ALARM writes only
        // lastAlarm. Any other type changes no field but still saves the user.
        if(type==TYPE_LASTCONNECTION) {
            user.getScope(BaasUser.Scope.REGISTERED).put("lastConnection", millis);
            user.getScope(BaasUser.Scope.REGISTERED).put("lastAlarm", millis);
        }else if(type==TYPE_ALARM){
            user.getScope(BaasUser.Scope.REGISTERED).put("lastAlarm", millis);
        }
        // The save result is ignored, so a failed save is not reported.
        user.save(new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> result) {
            }
        });
    }
}
