// Stand-in for the Google Play services location client: the accuracy and rate of location updates.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    /** The real client's default update interval: one hour. */
    long interval = 60 * 60 * 1000;

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
