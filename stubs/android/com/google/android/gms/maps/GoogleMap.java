// Stand-in for the Google Play services maps client: the map drawn as text, the camera on a line above a list of markers.
package com.google.android.gms.maps;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

/**
 * Shows the camera and markers as rows of text instead of drawing a map; animateCamera jumps at
 * once instead of animating, and markers ignore their position.
 */
public final class GoogleMap {

    final LinearLayout view;
    private final TextView camera;
    private final LinearLayout markers;
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;

    GoogleMap(Context context) {
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        camera = new TextView(context);
        markers = new LinearLayout(context);
        markers.setOrientation(LinearLayout.VERTICAL);
        view.addView(camera);
        view.addView(markers);
        showCamera();
    }

    /** The text list draws no location layer. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null)
            target = update.target;
        if (!Float.isNaN(update.zoom))
            zoom = update.zoom;
        showCamera();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void clear() {
        markers.removeAllViews();
    }

    public Marker addMarker(MarkerOptions options) {
        TextView row = new TextView(markers.getContext());
        String text = options.getTitle() != null ? options.getTitle() : "";
        if (options.getSnippet() != null)
            text += "\n" + options.getSnippet();
        row.setText(text);
        markers.addView(row);
        return new Marker(row);
    }

    private void showCamera() {
        camera.setText(String.format(Locale.US, "%.5f, %.5f (zoom %.1f)", target.latitude, target.longitude, zoom));
    }
}
