/*
 * Reverse-geocodes a latitude and longitude on a background thread and returns the address to the
 * delegate on the main thread. geoMyLocation starts the task. An address is passed on only if it
 * has both a locality and a country name.
 */
package velrotra.bigdream.com.velrotra;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class rGeocoder extends AsyncTask<Double, String, Address> {

    public AsyncResponse delegate = null;
    Context c;
    String cityName;

    public rGeocoder(Context c, AsyncResponse delegate){
        this.delegate = delegate;
        this.c = c;
    }

    /**
     * Returns false and starts nothing when the context or the location is null. An AsyncTask can
     * be executed only once, so each lookup needs a new instance.
     */
    public boolean geoMyLocation(Location location){
        boolean result = true;
        if(c!=null&&location!=null) {
            if (!(location==null||c==null)) {
                execute(location.getLatitude(), location.getLongitude());
            } else {
                result = false;
            }
        }else{
            result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Address address) {
        super.onPostExecute(address);

        // When no usable address was found, the delegate is not called at all.
        if(address!=null)
            delegate.processFinish(address);
    }

    @Override
    protected Address doInBackground(Double... params) {
        Address address = null;
        // Results are requested in English whatever the device locale.
        Geocoder geocoder = new Geocoder(c, Locale.ENGLISH);

        cityName = "";
        List<Address> addresses = null;
        try {
            // Asks for a single result. If it lacks a city or a country, or if an IOException is
            // thrown, the task returns null.
            addresses = geocoder.getFromLocation(params[0], params[1], 1);
            if (addresses != null && addresses.size() > 0) {
                for (Address adrs : addresses) {
                    if (adrs != null) {
                        String city = adrs.getLocality();
                        String country = adrs.getCountryName();
                        if (city != null && !city.equals("") && country != null && !country.equals("")) {
                            address = adrs;
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return address;
    }

    public  interface AsyncResponse{
        public void processFinish(Address output);
    }
}
