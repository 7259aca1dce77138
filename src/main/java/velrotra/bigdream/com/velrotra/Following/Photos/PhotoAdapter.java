/*
 * Shows one thumbnail per string entry for a single user, loading each through UploadPhotoHelper.
 * A tap on any thumbnail opens that same user's profile. The list and the user are kept as given
 * and are only read here.
 */
package velrotra.bigdream.com.velrotra.Following.Photos;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baasbox.android.BaasUser;

import velrotra.bigdream.com.velrotra.Profile.UserProfileActivity;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.UploadPhotoHelper;

import java.util.List;

/**
 * The horizontal strip of a user's album photos on a user card. A tap opens the owner's profile
 * on its photos page.
 */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

    private List<String> photoList;
    private BaasUser user;

    public PhotoAdapter(List<String> photoList, BaasUser user) {
        this.photoList = photoList;
        this.user = user;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PhotoViewHolder holder, int position) {
        // A new helper is built on each bind with the row's own context, and it receives the
        // entry's string and the row's image view.
        new UploadPhotoHelper(holder.context).setPicture(photoList.get(position), holder.photo);
        // Every thumbnail opens the same user, so the tapped position is not passed on.
        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(holder.context, UserProfileActivity.class);
                i.putExtra("user", user);
                // Page 1 of the profile is the photos page.
                i.putExtra("position", 1);
                holder.context.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return photoList.size();
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {

        ImageView photo;
        /**
         * The view's context is kept so that binding and the click can start an activity without a
         * parent reference.
         */
        Context context;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.item_photo_image);
            context = itemView.getContext();
        }
    }
}
