/*
 * Shows the media attached to the messages exchanged with one user, as a full-screen swipeable
 * pager plus a horizontal thumbnail strip kept in step with it. onCreate reads the user from the
 * intent, asks StorageHelper for the media of that user's messages, and copies each Conversation's
 * message string into photo_list, which the strip uses as image paths. Both adapters map position
 * p to element size-1-p, so the last stored item comes first and a given position shows the same
 * photo in both views. Dragging the pager scrolls and rebinds the strip so its frame marks the
 * current page, and tapping a thumbnail moves the pager to that page.
 */
package velrotra.bigdream.com.velrotra.PhotoPager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import velrotra.bigdream.com.velrotra.Messages.Adapter.Conversation;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.StorageHelper.BUser;
import velrotra.bigdream.com.velrotra.StorageHelper.StorageHelper;
import velrotra.bigdream.com.velrotra.UploadPhotoHelper;

import java.util.ArrayList;
import java.util.List;

public class PhotoSlideActivity extends AppCompatActivity {
    /**
     * Intent extra key under which the caller passes the BUser whose media is shown.
     */
    public static final String BUNDLE_USER = "userformedia";
    BUser user;
    List<String> photo_list;
    /**
     * Media entries for the user; the pager adapter reads this list directly, while photo_list
     * holds the same entries' message strings in the same order for the strip.
     */
    List<Conversation> image_list;

    RecyclerView recyclerView;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_slide);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if(getIntent()!=null)
            user = getIntent().getParcelableExtra(BUNDLE_USER);

        // initialize with the media of the messages found for this user
        StorageHelper sh = StorageHelper.getInstance(this);
        // The activity needs the BUNDLE_USER extra, because user.getId() is read here to look up
        // that user's messages.
        image_list = sh.getMedia(sh.findMessageByUser(user.getId()));

        photo_list = new ArrayList<>();
        for( Conversation c : image_list )
            photo_list.add(c.getMessage());

        mPager = (ViewPager) findViewById(R.id.pager);
        recyclerView = (RecyclerView) findViewById(R.id.state_rv);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        PhotoAdapter2 adapter = new PhotoAdapter2(photo_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        layoutManager.setReverseLayout(false);
        layoutManager.setStackFromEnd(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fires repeatedly during a drag; scrolling the strip to the page index keeps that
                // thumbnail on screen, and the full rebind re-evaluates every holder's frame
                // against mPager.getCurrentItem().
                recyclerView.scrollToPosition(position);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds one ScreenSlideFragment per page from the reversed list; with three items page 0
     * shows image_list[2] and page 2 shows image_list[0], always with an empty second argument.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ScreenSlideFragment.newInstance(image_list.get((image_list.size()-1)-position).getMessage(), "");
        }
        @Override
        public int getCount() {
            return image_list.size();
        }
    }

    /**
     * Thumbnail strip adapter; it keeps the list reference passed to its constructor.
     */
    private class PhotoAdapter2 extends RecyclerView.Adapter<PhotoAdapter2.PhotoViewHolder2> {

        List<String> photoList;

        public PhotoAdapter2(List<String> photoList) {
            this.photoList = photoList;
        }

        @Override
        public PhotoViewHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_photo_preview,parent,false);
            return new PhotoViewHolder2(view);
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder2 holder, final int position) {
            // Same reversal as the pager: with 4 paths thumbnail 0 shows index 3, exactly what
            // pager page 0 shows.
            String path = photoList.get((photoList.size()-1)-position);
            // A null path skips loading the image and setting the click listener in this bind.
            if(path!=null) {
                new UploadPhotoHelper(holder.context).setPicture(path,holder.photo);
                holder.photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The adapter position equals the pager page because both lists reverse
                        // the same way; the rebind then moves the frame to the tapped thumbnail.
                        mPager.setCurrentItem(position);
                        notifyDataSetChanged();
                    }
                });
            }
            // Set on every bind because holders are reused, so only the thumbnail at the current
            // page keeps its frame visible.
            holder.frame.setVisibility((position==mPager.getCurrentItem())?View.VISIBLE:View.GONE);

        }

        @Override
        public int getItemCount() {
            return photoList.size();
        }

        public class PhotoViewHolder2 extends RecyclerView.ViewHolder {

            ImageView photo;
            Context context;
            ImageView frame;

            public PhotoViewHolder2(View itemView) {
                super(itemView);
                photo = (ImageView) itemView.findViewById(R.id.list_image);
                context = itemView.getContext();
                frame = (ImageView) itemView.findViewById(R.id.photo_blue);
            }
        }
    }
}
