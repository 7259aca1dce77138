/*
 * Shows one photo per page: newInstance stores the photo string in the arguments, and onCreateView
 * hands it to UploadPhotoHelper.setPicture for the page's image.
 */
package velrotra.bigdream.com.velrotra.PhotoPager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.UploadPhotoHelper;

/**
 * One page of PhotoSlideActivity: a single photo (file id or URL) shown full size.
 */
public class ScreenSlideFragment extends Fragment {

    /**
     * Key shared by newInstance and onCreateView.
     */
    private static final String ARG_PHOTO = "photo";

    public static ScreenSlideFragment newInstance(String photo, String unused) {
        ScreenSlideFragment fragment = new ScreenSlideFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHOTO, photo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_screen_slide, container, false);
        ImageView image = (ImageView) v.findViewById(R.id.screen_slide_image);
        // getArguments() is non-null only when the fragment came from newInstance, which this line
        // needs.
        new UploadPhotoHelper(getContext()).setPicture(getArguments().getString(ARG_PHOTO), image);
        return v;
    }
}
