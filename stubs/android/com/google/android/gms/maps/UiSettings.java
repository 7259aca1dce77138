// Stand-in for the Google Play services maps client: the map's controls, which the text list has none of.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
