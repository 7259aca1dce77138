package velrotra.bigdream.com.velrotra.Maps;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

/**
 * A Picasso target whose loaded bitmap becomes the marker's icon.
 */
public class PicassoMarker implements Target {

    /**
     * Picasso keeps only weak references to its targets, so each pending one is held here until its
     * load ends.
     */
    private static final Set<PicassoMarker> pending = new HashSet<>();

    private final Marker mMarker;

    public PicassoMarker(Marker marker) {
        mMarker = marker;
        pending.add(this);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        mMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        pending.remove(this);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        pending.remove(this);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }
}
