/*
 * Helpers for display text, user data, location, alarms and photo lookup. Static methods map
 * numeric language codes to names through parallel resource arrays, and parse each BaasUser scope
 * into a typed object with Gson. Instance methods depend on the Context c given to the
 * constructor. getPhotoFrom builds a search box with toBounds and queries one photo service,
 * handing over to getPhotoFromFlickr when that service returns no photos. Both report through
 * onPhotoReceived. registerWithSocialNetwork and reset need c to be an Activity, because reset
 * casts it to one.
 */
package velrotra.bigdream.com.velrotra;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.baasbox.android.BaasException;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import velrotra.bigdream.com.velrotra.Home.Place;
import velrotra.bigdream.com.velrotra.LoginAndRegister.LoginActivity;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByAnonymousUsers;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByFriends;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByRegisteredUsers;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByTheUser;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Context used by every instance method; it must still be valid when the asynchronous
     * callbacks below run.
     */
    private Context c;
    /**
     * Default shared-preferences key under which the push token is read.
     */
    private final String GCM_TOKEN = "GcmToken";

    public Utils(Context c){
        this.c = c;
    }

    /**
     * Returns two strings: element 0 lists the learning languages and element 1 lists the spoken
     * languages, both read from the user's public scope. Each is built the same way as the
     * list-based overload.
     */
    public static String[] getLanguages(BaasUser user, Context c) throws BaasException {
        String[] re = new String[]{"",""};

        VisibleByAnonymousUsers anonymousUser = anonymousUsers(user);

        // Load strings and code ids
        String[] languages_string = c.getResources().getStringArray(R.array.languages);
        int[] languages_code = c.getResources().getIntArray(R.array.languages_code);
        List<Integer> languages_learning = anonymousUser.getLanguages_learning();
        List<Integer> languages_spoken = anonymousUser.getLanguages_spoken();

        // PROCESS LEARNING LANGUAGES
        String text = "";
        try {
            for (int i = 0; i < languages_learning.size(); i++) {
                for (int j = 0; j < languages_code.length; j++) {
                    // Each code maps to the name at the same index in the names array, so the two
                    // resource arrays must line up. For example, a code stored at index 3 of
                    // languages_code is shown as languages_string[3].
                    if (languages_learning.get(i) == languages_code[j]) {
                        String l = languages_string[j];

                        // The separator is added after every matched entry except the one at the
                        // last input position. For example, codes [2, 5] give "A, B".
                        if (i == languages_learning.size() - 1) {
                            text = text + l;
                        } else {
                            text = text + l + ", ";
                        }
                        // Stop at the first match so one code adds only one name.
                        break;
                    }
                }
            }
        }catch (ArrayIndexOutOfBoundsException e){
            e.printStackTrace();
        }

        // PROCESS SPOKEN LANGUAGES
        String text2 = "";
        try {
            for (int i = 0; i < languages_spoken.size(); i++) {
                for (int j = 0; j < languages_code.length; j++) {
                    if (languages_spoken.get(i) == languages_code[j]) {
                        String l = languages_string[j];

                        if (i == languages_spoken.size() - 1) {
                            text2 = text2 + l;
                        } else {
                            text2 = text2 + l + ", ";
                        }
                        break;
                    }
                }
            }
        }catch (ArrayIndexOutOfBoundsException e){
            e.printStackTrace();
        }

        re[0] = text;
        re[1] = text2;
        return re;
    }

    /**
     * Joins the display names of the given codes with ", " and returns an empty string for an
     * empty list. Codes that have no match add nothing.
     */
    public static String getLanguages(List<Integer> languages, Context c){
        // Load strings and code ids
        String[] languages_string = c.getResources().getStringArray(R.array.languages);
        int[] languages_code = c.getResources().getIntArray(R.array.languages_code);

        // PROCESS LEARNING LANGUAGES
        String text = "";
        try {
            for (int i = 0; i < languages.size(); i++) {
                for (int j = 0; j < languages_code.length; j++) {
                    if (languages.get(i) == languages_code[j]) {
                        String l = languages_string[j];

                        if (i == languages.size() - 1) {
                            text = text + l;
                        } else {
                            text = text + l + ", ";
                        }
                        break;
                    }
                }
            }
        }catch (ArrayIndexOutOfBoundsException e){
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Turns a locale string into a list holding at most one language code. The list is empty when
     * the language part matches none of the ISO codes.
     */
    public static List<Integer> getLanguages(String locale, Context c){

        String locale_lang = locale.split("_")[0]; // Split ISO and Country codes en_US

        // Load strings and code ids
        String[] languages_locale = c.getResources().getStringArray(R.array.languages_isocodes);
        int[] languages_code = c.getResources().getIntArray(R.array.languages_code);
        List<Integer> lan = new ArrayList<>();

        try {
            for (int i = 0; i < languages_locale.length; i++) {
                // The comparison ignores case, so "EN_us" matches an "en" entry. The code is read
                // from the same index in the codes array.
                if (languages_locale[i].equalsIgnoreCase(locale_lang)) {
                    lan.add(languages_code[i]);
                    break;
                }
            }
        } catch (NullPointerException e) {
            FirebaseCrash.report(e);
        }
        return lan;
    }

    /**
     * Reverse-geocodes up to three addresses and keeps the first non-empty locality. The result is
     * also shown as a long toast. Returns "Not Found" when there is no locality or an IOException
     * is thrown.
     */
    public static String getLocationName(Context c, double lattitude, double longitude) {

        String cityName = "Not Found";
        Geocoder gcd = new Geocoder(c, Locale.getDefault());
        List<Address> addresses;
        try {
            addresses = gcd.getFromLocation(lattitude, longitude,3);
            if (addresses != null)
            for (Address adrs : addresses) {
                if (adrs != null) {
                    String city = adrs.getLocality();
                    if (city != null && !city.equals("")) {
                        cityName = city;
                        break;
                    }
                }
            }
            Toast.makeText(c, cityName, Toast.LENGTH_LONG).show();
        } catch (IOException e)  {
            e.printStackTrace();
        }

        return cityName;
    }

    /**
     * Returns true only if the permission is already granted. Otherwise it asks for the permission
     * with request code 123 and returns false at once. The user's answer arrives later in the
     * activity's permission-result callback.
     */
    public static boolean checkPermission(Activity activity, String permission) {
        boolean result = true;

        if (ActivityCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {

            String[] p = {
                    permission
            };

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(activity,
                    p,
                    123);

            result = false;
        }
        return result;
    }

    /**
     * The four BaasResult overloads call get(), which throws BaasException for a failed result.
     * They then convert the matching scope's JSON text into its typed holder.
     */
    public static VisibleByTheUser userData(BaasResult<BaasUser> baasResult) throws BaasException{
        return new Gson().fromJson(baasResult.get().getScope(BaasUser.Scope.PRIVATE).toString(), VisibleByTheUser.class);
    }

    public static VisibleByFriends friendsData(BaasResult<BaasUser> baasResult) throws BaasException{
        return new Gson().fromJson(baasResult.get().getScope(BaasUser.Scope.FRIEND).toString(), VisibleByFriends.class);
    }

    public static VisibleByRegisteredUsers registeredData(BaasResult<BaasUser> baasResult) throws BaasException{
        return new Gson().fromJson(baasResult.get().getScope(BaasUser.Scope.REGISTERED).toString(), VisibleByRegisteredUsers.class);
    }

    public static VisibleByAnonymousUsers anonymousUsers(BaasResult<BaasUser> baasResult) throws BaasException{
        return new Gson().fromJson(baasResult.get().getScope(BaasUser.Scope.PUBLIC).toString(), VisibleByAnonymousUsers.class);
    }

    /**
     * The BaasUser overloads do the same conversion directly from a loaded user. PRIVATE, FRIEND,
     * REGISTERED and PUBLIC map to the four scope classes.
     */
    public static VisibleByTheUser userData(BaasUser user) throws BaasException{
        return new Gson().fromJson(user.getScope(BaasUser.Scope.PRIVATE).toString(), VisibleByTheUser.class);
    }

    public static VisibleByFriends friendsData(BaasUser user) throws BaasException{
        return new Gson().fromJson(user.getScope(BaasUser.Scope.FRIEND).toString(), VisibleByFriends.class);
    }

    public static VisibleByRegisteredUsers registeredData(BaasUser user) throws BaasException{
        return new Gson().fromJson(user.getScope(BaasUser.Scope.REGISTERED).toString(), VisibleByRegisteredUsers.class);
    }

    public static VisibleByAnonymousUsers anonymousUsers(BaasUser user) throws BaasException{
        return new Gson().fromJson(user.getScope(BaasUser.Scope.PUBLIC).toString(), VisibleByAnonymousUsers.class);
    }

    /**
     * Appends five fixed places with their coordinates. Existing entries in the list are kept.
     */
    public static void addFakePlaces(List<Place> mPlaceList) {
        mPlaceList.add(new Place("Paris", "France", 48.866969, 2.34762));
        mPlaceList.add(new Place("Bangkok", "Thailand", 13.719225, 100.626234));
        mPlaceList.add(new Place("San Francisco", "United States", 37.749807, -122.420779));
        mPlaceList.add(new Place("Madrid", "Spain", 40.4378698, -3.8196206));
        mPlaceList.add(new Place("Sydney", "Australia", -33.868820, 151.209296));
    }

    public static String getSizeName(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // Keeps only the size bits of screenLayout, so other layout flags do not affect the
        // switch.
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

        String sizeName;
        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                sizeName = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                sizeName = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                sizeName = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                sizeName = "xlarge";
                break;
            // Any size value without a named constant, including the undefined one, gives
            // "undefined".
            default:
                sizeName = "undefined";
        }
        return sizeName;
    }

    /**
     * Schedules a daily inexact broadcast to AlarmReceiver, first firing one day after now.
     * ELAPSED_REALTIME does not wake the device, so a delivery may wait until the device is awake.
     */
    public void registerAlarm(){
        AlarmManager alarmMgr = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(c, AlarmReceiver.class);
        // cancelAlarm must build an identical intent with request code 0 and flags 0. Otherwise
        // its PendingIntent would not match this one and cancel would not stop the alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(c, 0, intent, 0);

        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    public void cancelAlarm(){
        AlarmManager alarmMgr = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(c, AlarmReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(c, 0, intent, 0);
        alarmMgr.cancel(alarmIntent);
    }

    /**
     * Returns an empty string when no token has been stored.
     */
    public String getActualGcmToken(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getString(GCM_TOKEN, "");
    }


    /**
     * Callback that receives one photo URL; callers may pass null to ignore the result.
     */
    public interface onPhotoReceived{
        public void photoReceived(String url);
    }
    /**
     * Requests one photo inside a square around the point. When the response has an empty photos
     * array, it asks Flickr with the same arguments. An HTTP failure or unparsable JSON calls no
     * callback at all.
     */
    public void getPhotoFrom(final Double lat, final Double lng, final Double radius, final onPhotoReceived delegate){
        AsyncHttpClient client = new AsyncHttpClient();

        // Create a bounding area from location
        LatLngBounds bounds = toBounds(new LatLng(lat, lng), radius);

        // Take the limits of bounding area
        final Double miny = bounds.southwest.latitude;
        final Double minx = bounds.southwest.longitude;
        final Double maxy = bounds.northeast.latitude;
        final Double maxx = bounds.northeast.longitude;

        // Choose a number image
        Random r = new Random();
        // from and to select one position between 0 and 199. For example, randomStart 57 asks for
        // the range 57 to 58.
        int randomStart = r.nextInt(200);
        int randomEnd = randomStart+1;

        final String link = "http://www.panoramio.com/map/get_panoramas.php?" +
                "set=public&from="+Integer.toString(randomStart)+
                "&to="+Integer.toString(randomEnd)+
                "&minx="+minx.toString()+"" +
                "&miny="+miny.toString()+"" +
                "&maxx="+maxx.toString()+"" +
                "&maxy="+maxy.toString()+"" +
                "&size=medium&mapfilter=false";

        client.get(c, link, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String str = new String(responseBody, "UTF-8");

                    JSONObject obj = new JSONObject( str );

                    JSONArray photosArray = obj.getJSONArray("photos");
                    // Only the first returned photo is used.
                    if(photosArray.length()>0){
                        JSONObject photo = (JSONObject) photosArray.get(0);

                        String photoUrl = photo.getString("photo_file_url");

                        if(delegate!=null)
                            delegate.photoReceived(photoUrl);
                    }else{
                        getPhotoFromFlickr(lat, lng ,radius, delegate);
                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Searches Flickr inside the same square and builds the image URL of a photo chosen at random
     * from the returned page. As in getPhotoFrom, errors and empty results call no callback.
     */
    public void getPhotoFromFlickr(final Double lat, final Double lng, final Double radius, final onPhotoReceived delegate){

        // Create a bounding area from location
        LatLngBounds bounds = toBounds(new LatLng(lat, lng), radius);

        // Take the limits of bounding area
        final Double miny = bounds.southwest.latitude;
        final Double minx = bounds.southwest.longitude;
        final Double maxy = bounds.northeast.latitude;
        final Double maxx = bounds.northeast.longitude;

        // Choose a number image
        Random r = new Random();
        int page = r.nextInt(10);
        int number = r.nextInt(10);

        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, so the
        // bbox values stay parseable.
        String bbox = String.format(Locale.ENGLISH, "&bbox=%s,%s,%s,%s", minx, miny, maxx, maxy);
        String url_0 = "https://api.flickr.com/services/rest/?method=flickr.photos.search&api_key=YOUR_FLICKR_API_KEY&format=json&"
                +bbox+"&per_page=1"+number+"&page="+page+"&sort=interestingness-desc";
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(c, url_0, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Strips the JSONP wrapper so the body parses as plain JSON. Every ")" in the
                    // text is removed, not just the closing one.
                    String str = new String(responseBody, "UTF-8").replace("jsonFlickrApi(", "").replace(")","");

                    JSONObject obj = new JSONObject( str );

                    JSONArray photo_array = obj.getJSONObject("photos").getJSONArray("photo");
                    if(photo_array.length()>0){
                        JSONObject photo = (JSONObject) photo_array.get(new Random().nextInt(photo_array.length()));

                        String farm_id = photo.getString("farm");
                        String server_id = photo.getString("server");
                        String id = photo.getString("id");
                        String secret = photo.getString("secret");

                        String url = "https://farm"+farm_id+".staticflickr.com/"+server_id+"/"+id+"_"+secret+".jpg";

                        if(delegate!=null)
                            delegate.photoReceived(url);
                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });

    }

    /**
     * Moves the center √2·radius metres diagonally to the south-west (225°) and north-east (45°).
     * The corners then bound a square whose half-side is about radius. For example, radius 1000
     * puts each corner about 1414 m away, giving a box about 2 km wide.
     */
    public LatLngBounds toBounds(LatLng center, double radius) {
        LatLng southwest = SphericalUtil.computeOffset(center, Math.sqrt(2) * radius, 225);
        LatLng northeast = SphericalUtil.computeOffset(center, Math.sqrt(2) * radius, 45);
        return new LatLngBounds(southwest, northeast);
    }

    /**
     * Starts the login screen in a new, cleared task and finishes the given activity, so the back
     * button cannot return to the signed-in screens.
     */
    public void relogin(Activity activity) {
        Intent i = new Intent(c, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);

        activity.finish();
    }

    /**
     * Logs the current user out before signing up with the provider token. A successful signup
     * dismisses the loading fragment and restarts the app from its launch activity. A failed
     * signup shows the session-expired dialog instead.
     */
    private void registerWithSocialNetwork(final String token, final String secret, final String network, FragmentManager fm){
        final LoadingFragment lf = LoadingFragment.loadAndShow("", fm);

        // The logout result is not checked, so the signup is tried even when the logout fails.
        BaasUser.current().logout(new BaasHandler<Void>() {
            @Override
            public void handle(BaasResult<Void> result) {

                BaasUser.signupWithProvider(network, token, secret, new BaasHandler<BaasUser>() {
                    @Override
                    public void handle(BaasResult<BaasUser> baasResult) {
                        if(baasResult.isSuccess()){
                            lf.dismiss();
                            Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            c.startActivity(i);
                        }else{
                            reset();
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows a dialog that cannot be cancelled. Its only way out is the confirm button, which
     * finishes the activity and relaunches the app from its launch intent.
     */
    private void reset() {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(c, SweetAlertDialog.NORMAL_TYPE);
        sweetAlertDialog.setTitleText(c.getString(R.string.sessionExpired))
                .setContentText(c.getString(R.string.sessionExpired_subtitle))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        ((Activity)c).finish();
                        Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        c.startActivity(i);
                    }
                });
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();
    }
}
