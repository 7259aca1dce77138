/*
 * Adapts a shared list of places into tiles in a RecyclerView, each showing a city name over a
 * darkened photo. When a place has a latitude but no photo, a photo URL is requested from Flickr
 * through Utils. The URL is stored on the place, so later binds reuse it, and is loaded into the
 * tile only if the tile still shows that place. The list is held by reference, so its owner adds
 * items and then calls the notify methods.
 */
package velrotra.bigdream.com.velrotra.LoginAndRegister;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import velrotra.bigdream.com.velrotra.Home.Place;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.Utils;

import java.util.List;

public class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.ViewHolder> {
    /**
     * The same list object the owner fills; never copied here.
     */
    List<Place> photoList;

    public BackgroundAdapter(List<Place> photos) {
        photoList = photos;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_photo_nopadding, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Place place = photoList.get(position);
        // A null latitude means the place has no coordinates, so no photo lookup is made.
        Double lat = place.getLatitude();

        holder.textView.setText(place.getCity());
        // Multiplying by grey 123 scales each colour channel to about 48% (123/255), so the white
        // city text stays readable.
        holder.imageView.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
        // The stored photo, or none yet: a reused tile drops the previous place's photo.
        Picasso.with(holder.context)
                .load(place.getPhoto())
                .memoryPolicy(MemoryPolicy.NO_STORE)
                .networkPolicy(NetworkPolicy.NO_STORE)
                .into(holder.imageView);
        // A stored photo URL stops the lookup, so each place is searched for once after its first
        // result arrives.
        if (lat != null && place.getPhoto()==null ) {
            new Utils(holder.context).getPhotoFromFlickr(place.getLatitude(), place.getLongitude(), 5000.0, new Utils.onPhotoReceived() {
                @Override
                public void photoReceived(String url) {
                    // Stored before the position check, so a tile that has moved on still gets the
                    // photo when the place is bound again.
                    place.setPhoto(url);
                    // Shown only if the tile still shows this place; a later bind shows it otherwise.
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION && photoList.get(holder.getAdapterPosition()) == place)
                        Picasso.with(holder.context)
                                .load(url)
                                .memoryPolicy(MemoryPolicy.NO_STORE)
                                .networkPolicy(NetworkPolicy.NO_STORE)
                                .into(holder.imageView);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return photoList.size();
    }

    /**
     * Caches the item's context and its two views, found once per inflated layout.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView imageView;
        Context context;

        public ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            imageView = (ImageView) itemView.findViewById(R.id.list_image);
            textView = (TextView) itemView.findViewById(R.id.photo_text);
        }


    }
}
