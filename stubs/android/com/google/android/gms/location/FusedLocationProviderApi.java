// Stand-in for the Google Play services fused location provider: works through the device's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Forwards to the platform LocationManager's best enabled provider, coarse for balanced priority
 * and fine otherwise, instead of fusing sources as Play services does; when no provider is
 * enabled, requestLocationUpdates registers nothing and gives no sign of it.
 */
public class FusedLocationProviderApi {

    private final List<Forward> registrations = new ArrayList<>();

    /** The newest last known location of the enabled providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime()))
                newest = location;
        }
        return newest;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(request.priority == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                ? Criteria.ACCURACY_COARSE : Criteria.ACCURACY_FINE);
        LocationManager manager = manager(client);
        String provider = manager.getBestProvider(criteria, true);
        if (provider == null)
            return;
        Forward forward = new Forward(client, listener);
        registrations.add(forward);
        manager.requestLocationUpdates(provider, request.interval, 0, forward, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        remove(client, listener);
    }

    /** Removes every request made through this client (its disconnect does this). */
    public void removeLocationUpdates(GoogleApiClient client) {
        remove(client, null);
    }

    private void remove(GoogleApiClient client, LocationListener listener) {
        for (Iterator<Forward> it = registrations.iterator(); it.hasNext(); ) {
            Forward forward = it.next();
            if (forward.client == client && (listener == null || forward.listener == listener)) {
                manager(client).removeUpdates(forward);
                it.remove();
            }
        }
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static final class Forward implements android.location.LocationListener {
        final GoogleApiClient client;
        final LocationListener listener;

        Forward(GoogleApiClient client, LocationListener listener) {
            this.client = client;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
        }
    }
}
