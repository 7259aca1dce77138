/*
 * Geocodes a free-text address on a background thread and passes up to five matching addresses to
 * the delegate on the main thread. The delegate is called only for a non-empty result.
 */
package velrotra.bigdream.com.velrotra;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class rGeocoderString extends AsyncTask<String, String, List<Address>> {

    public AsyncResponse delegate = null;
    Context c;

    public rGeocoderString(Context c, AsyncResponse delegate){
        this.delegate = delegate;
        this.c = c;
    }

    /**
     * A null address or a null context starts nothing. Like any AsyncTask, an instance can run
     * only once.
     */
    public void geoStringAddress(String address){
        if(c!=null&&address!=null) {
            execute(address);
        }
    }

    @Override
    protected void onPostExecute(List<Address> address) {
        super.onPostExecute(address);

        if(address!=null)
            delegate.processFinish(address);
    }

    @Override
    protected List<Address> doInBackground(String... params) {
        List<Address> addresses = null;
        Geocoder geocoder = new Geocoder(c, Locale.ENGLISH);

        try {
            // An empty result and an IOException both end as null, so onPostExecute skips the
            // delegate in both cases.
            addresses = geocoder.getFromLocationName(params[0], 5);
            if (addresses != null && addresses.size() > 0) {
                return addresses;
            } else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return addresses;
    }

    public  interface AsyncResponse{
        public void processFinish(List<Address> addresses);
    }
}
