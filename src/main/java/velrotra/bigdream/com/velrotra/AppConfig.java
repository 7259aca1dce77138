/*
 * Static settings for a nearby-places search: a radius, location update thresholds and a log tag.
 * It also holds the string keys and status values used when reading place results, so every reader
 * of those results shares one spelling.
 */
package velrotra.bigdream.com.velrotra;

public class AppConfig {
    public static final String GOOGLE_BROWSER_API_KEY = "YOUR_GOOGLE_BROWSER_API_KEY";

    public static final int PROXIMITY_RADIUS = 3000; //metres

    public static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // meters
    /**
     * 1000 ms × 60 × 1 = 60,000 ms, so one minute between updates.
     */
    public static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1;

    /**
     * VelroTra.addToRequestQueue stamps every request with this tag, so requests queued that way
     * can be found or cancelled together by it.
     */
    public static final String TAG = "gplaces";

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;



    public static final String GEOMETRY = "geometry";
    public static final String LOCATION = "location";
    public static final String LATITUDE = "lat";
    public static final String LONGITUDE = "lng";
    public static final String PLACE_ID = "place_id";
    public static final String ICON = "icon";
    public static final String PLACE_NAME = "place_name";
    public static final String VICINITY = "vicinity";
    public static final String NAME = "name";
    public static final String RESULTS = "results";
    public static final String STATUS = "status";
    public static final String OK = "OK";
    public static final String INVALID_REQUEST = "INVALID_REQUEST";
    public static final String ZERO_RESULTS = "ZERO_RESULTS";
    public static final String OVER_QUERY_LIMIT = "OVER_QUERY_LIMIT";
    public static final String REQUEST_DENIED = "REQUEST_DENIED";
    public static final String UNKNOWN_ERROR = "UNKNOWN_ERROR";

    public static final String SUPERMARKET_ID = "id";
    public static final String REFERENCE = "reference";

}
