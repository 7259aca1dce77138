// Stand-in for the Google Play services maps client: a marker, drawn as a row of the map's text list.
package com.google.android.gms.maps.model;

import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

public final class Marker {
    private final TextView row;

    public Marker(TextView row) {
        this.row = row;
    }

    public void setIcon(BitmapDescriptor icon) {
        row.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(row.getResources(), icon.bitmap), null, null, null);
    }
}
