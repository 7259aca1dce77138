/*
 * Builds a three-column grid of photo ids, read at each view creation from the live current user
 * when type is TYPE_OWN and from the argument user otherwise. The photos list is shared:
 * onCreateView refills it, PhotosAdapter reads it by position, and the upload callback inserts
 * into it, so rows and list indices stay in step. add() starts a picker whose answer goes through
 * onActivityResult to UploadPhotoHelper, and a successful upload lands at index 0. onCreateView
 * must have run first, because the callback uses adapter and rv.
 */
package velrotra.bigdream.com.velrotra.MyPhotos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.baasbox.android.BaasException;
import com.baasbox.android.BaasUser;

import velrotra.bigdream.com.velrotra.LoadingFragment;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.UploadPhotoHelper;
import velrotra.bigdream.com.velrotra.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of a user's PUBLIC album photos. Type 1 is the current user's own album, which add()
 * extends; any other type only shows the photos. A tap shows one full size in expanded_image, and
 * a tap on that hides it again.
 */
public class MyPhotosFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_USER = "user", ARG_TYPE = "type";
    /**
     * Only this type value switches onCreateView to BaasUser.current(); UserProfileActivity passes
     * 0, so its page shows the argument user.
     */
    private static final int TYPE_OWN = 1;
    /**
     * Lets onActivityResult tell the picker's answer from other results this fragment receives.
     */
    private static final int CODE_IMG = 21;

    private BaasUser user;
    private int type;
    /**
     * Cleared and refilled in onCreateView, because the field outlives the view and a second view
     * creation would otherwise append the same ids again.
     */
    private List<String> photos = new ArrayList<>();
    private PhotosAdapter adapter;
    private RecyclerView rv;
    private ImageView expandedImage;
    private LoadingFragment loadingFragment;

    public MyPhotosFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments survive the system recreating the fragment, unlike constructor parameters, and
     * onCreate reads them back from there.
     */
    public static MyPhotosFragment newInstance(BaasUser user, int type) {
        MyPhotosFragment fragment = new MyPhotosFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER, user);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            user = getArguments().getParcelable(ARG_USER);
            type = getArguments().getInt(ARG_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_photos, container, false);
        rv = (RecyclerView) v.findViewById(R.id.my_photos_rv);
        rv.setLayoutManager(new GridLayoutManager(getContext(), 3));
        expandedImage = (ImageView) v.findViewById(R.id.expanded_image);
        expandedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandedImage.setVisibility(View.GONE);
            }
        });

        // The own album is read from the live current user, which UploadPhotoHelper updates.
        photos.clear();
        try {
            List<String> list = Utils.anonymousUsers(type == TYPE_OWN ? BaasUser.current() : user).getPhotos();
            // A null list and a BaasException both leave the grid empty, since photos was cleared
            // just before.
            if (list != null)
                photos.addAll(list);
        } catch (BaasException e) {
            e.printStackTrace();
        }
        // The adapter keeps no copy; it reads photos at every bind and count.
        adapter = new PhotosAdapter();
        rv.setAdapter(adapter);
        return v;
    }

    /**
     * Picks an image for the own album. The result arrives in onActivityResult.
     */
    public void add() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        startActivityForResult(i, CODE_IMG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or a result without a Uri all do nothing.
        if (requestCode == CODE_IMG && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            loadingFragment = LoadingFragment.loadAndShow("", getActivity().getSupportFragmentManager());
            // UploadPhotoHelper reduces the picture, uploads it and puts its id first in photos.
            new UploadPhotoHelper(getContext()).upload(data.getData(), UploadPhotoHelper.TYPE_ALBUM, new UploadPhotoHelper.onUploadPicture() {
                @Override
                public void onPictureUploaded(boolean success, String id) {
                    // The upload may finish after the fragment was detached; getContext and
                    // getString need it attached, so the callback stops here.
                    if (!isAdded())
                        return;
                    loadingFragment.dismiss();
                    if (success) {
                        // For photos [a, b] the list becomes [id, a, b]; notifyItemInserted(0)
                        // moves a and b to positions 1 and 2 without rebinding the whole grid.
                        photos.add(0, id);
                        adapter.notifyItemInserted(0);
                        rv.scrollToPosition(0);
                    } else {
                        Toast.makeText(getContext(), getString(R.string.error_photo), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Reuses the one expanded_image view, so each tap replaces the picture shown before.
     */
    private void expand(String id) {
        new UploadPhotoHelper(getContext()).setPicture(id, expandedImage);
        expandedImage.setVisibility(View.VISIBLE);
    }

    private class PhotosAdapter extends RecyclerView.Adapter<PhotosAdapter.PhotoHolder> {

        @Override
        public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_photo, parent, false);
            return new PhotoHolder(view);
        }

        @Override
        public void onBindViewHolder(PhotoHolder holder, int position) {
            // Holders are recycled, so the id and the click listener are set again on every bind;
            // a reused cell then opens its current photo, not the one it showed earlier.
            final String id = photos.get(position);
            new UploadPhotoHelper(getContext()).setPicture(id, holder.photo);
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    expand(id);
                }
            });
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }

        class PhotoHolder extends RecyclerView.ViewHolder {

            ImageView photo;

            PhotoHolder(View itemView) {
                super(itemView);
                photo = (ImageView) itemView.findViewById(R.id.my_photo_image);
            }
        }
    }
}
