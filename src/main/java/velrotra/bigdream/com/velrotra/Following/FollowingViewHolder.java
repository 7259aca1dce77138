/*
 * Binds one BaasUser to a card in the following or followers list. The constructor finds all child
 * views once. setItem reads the public profile from Utils.anonymousUsers and the last connection
 * time from Utils.registeredData, then sets text, visibility, the profile picture, sex icon,
 * nationality flag, online dot and a horizontal photo strip. Tapping the card or the photo strip
 * opens UserProfileActivity for a result with request code 10, and the message button opens
 * SingleMessageActivity with a BUser built from the same profile. A NullPointerException or
 * BaasException in setItem is only logged, so views not yet reached keep what an earlier bind set.
 */
package velrotra.bigdream.com.velrotra.Following;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baasbox.android.BaasException;
import com.baasbox.android.BaasUser;

import velrotra.bigdream.com.velrotra.Following.Photos.PhotoAdapter;
import velrotra.bigdream.com.velrotra.Profile.UserProfileActivity;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.SingleMessage.SingleMessageActivity;
import velrotra.bigdream.com.velrotra.StorageHelper.BUser;
import velrotra.bigdream.com.velrotra.UploadPhotoHelper;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByAnonymousUsers;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByRegisteredUsers;
import velrotra.bigdream.com.velrotra.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class FollowingViewHolder extends RecyclerView.ViewHolder {

    ImageButton ib;
    TextView name;
    TextView description;
    TextView learning;
    TextView spoken;
    TextView city;
    TextView age;
    CardView container;
    CircleImageView profilePicture;
    ImageView sex;
    ImageView iv_learning;
    ImageView iv_spoken;
    ImageView iv_flag;
    ImageView iv_connected;
    RecyclerView recyclerView;

    /**
     * Taken from the item view; containerClick casts it to Activity, so the list must be inflated
     * with an Activity context.
     */
    private final Context context;

    public FollowingViewHolder(View view) {
        super(view);
        spoken = (TextView) view.findViewById(R.id.state_speaking);
        name = (TextView) view.findViewById(R.id.state_name);
        learning=(TextView) view.findViewById(R.id.state_learning);
        description=(TextView) view.findViewById(R.id.state_description);
        container=(CardView)view.findViewById(R.id.container_recycler);
        context= itemView.getContext();
        ib = (ImageButton)view.findViewById(R.id.user_message);
        profilePicture = (CircleImageView)view.findViewById(R.id.profile_picture);
        age = (TextView) view.findViewById(R.id.state_age);
        city = (TextView)view.findViewById(R.id.state_city);
        sex = (ImageView)view.findViewById(R.id.state_sex_picture);
        iv_spoken = (ImageView)view.findViewById(R.id.image_speak);
        iv_learning = (ImageView)view.findViewById(R.id.image_learning);
        iv_flag = (ImageView)view.findViewById(R.id.user_flag);
        iv_connected = (ImageView)view.findViewById(R.id.user_connected);
        recyclerView = (RecyclerView)view.findViewById(R.id.state_rv);
    }
    /**
     * Called on each bind of a recycled holder, so each optional view is set to VISIBLE or GONE on
     * both branches to keep an earlier user's data from showing.
     */
    public void setItem(final BaasUser user) {
        try {
            final VisibleByAnonymousUsers ano = Utils.anonymousUsers(user);
            name.setText(ano.getNick()+", ");
            // Index 1 of the Utils.getLanguages array is used as the spoken text and index 0 as
            // the learning text; the spoken text is set even when it is then hidden.
            spoken.setText(Utils.getLanguages(user, context)[1]);
            if (ano.getLanguages_spoken() != null && ano.getLanguages_spoken().size() > 0) {
                spoken.setVisibility(View.VISIBLE);
                iv_spoken.setVisibility(View.VISIBLE);
            } else {
                spoken.setVisibility(View.GONE);
                iv_spoken.setVisibility(View.GONE);
            }
            if (ano.getLanguages_learning() != null && ano.getLanguages_learning().size() > 0) {
                learning.setText(Utils.getLanguages(user, context)[0]);
                learning.setVisibility(View.VISIBLE);
                iv_learning.setVisibility(View.VISIBLE);
            } else {
                learning.setVisibility(View.GONE);
                iv_learning.setVisibility(View.GONE);
            }

            if (ano.getDescription() == null) {
                description.setVisibility(View.GONE);
            } else {
                description.setText(ano.getDescription());
                description.setVisibility(View.VISIBLE);
            }

            container.setOnClickListener(containerClick(user));
            container.setClickable(true);

            // Shown only when both parts exist, as "Lyon, France"; a city without a country hides
            // the line.
            if (ano.getCity() != null && ano.getCountry() != null) {
                city.setText(ano.getCity() + ", " + ano.getCountry());
                city.setVisibility(View.VISIBLE);
            } else {
                city.setText("");
                city.setVisibility(View.GONE);
            }

            ib.setOnClickListener(messageClick(user));

            UploadPhotoHelper helper = new UploadPhotoHelper(context);
            helper.setProfilePicture(user,profilePicture);

            // getAge gives 0 for a missing date of birth, which hides the age view.
            int age1 = getAge(ano.getDob());
            if (age1>0) {
                age.setText(Integer.toString(age1));
                age.setVisibility(View.VISIBLE);
            }
            else
                age.setVisibility(View.GONE);

            boolean isFemale = ano.isFemale();
            // Male icon tinted with colorPrimary, female icon with colorAccent.
            if(!isFemale){
                sex.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_male));
                sex.setColorFilter(ContextCompat.getColor(context,R.color.colorPrimary));
            }else{
                sex.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_female));
                sex.setColorFilter(ContextCompat.getColor(context,R.color.colorAccent));
            }

            String code = ano.getNationality_isocode();
            if (code != null && !code.isEmpty()) {
                // Looks up a drawable whose resource name equals the nationality code.
                // getIdentifier returns 0 when no such drawable exists, and the flag is then hidden.
                int flag = context.getResources().getIdentifier(code, "drawable", context.getPackageName());
                iv_flag.setImageDrawable(flag == 0 ? null : ContextCompat.getDrawable(context, flag));
                iv_flag.setVisibility(flag == 0 ? View.GONE : View.VISIBLE);
            } else
                iv_flag.setVisibility(View.GONE);

            // getTimeInMillis is epoch milliseconds whatever the time zone, so GMT here does not
            // shift the value.
            Calendar cal  = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            long timeLong = cal.getTimeInMillis();

            // shown as connected when the last connection is less than five minutes old
            VisibleByRegisteredUsers vbr = Utils.registeredData(user);
            // The limit is 300000 ms: a last connection 200000 ms ago shows the dot, one 400000 ms
            // ago hides it.
            if (timeLong - vbr.getLastConnection() < 5 * 60 * 1000) {
                iv_connected.setVisibility(View.VISIBLE);
            } else {
                iv_connected.setVisibility(View.GONE);
            }


            List<String> photoList = ano.getPhotos();

            // Only null hides the strip; an empty list still shows it with no items. A new adapter
            // and layout manager are made on every bind.
            if (ano.getPhotos() != null) {

                PhotoAdapter adapter = new PhotoAdapter(photoList,user);
                LinearLayoutManager layoutManager
                        = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                layoutManager.setReverseLayout(false);

                // do not stack from the end
                layoutManager.setStackFromEnd(false);

                recyclerView.setLayoutManager(layoutManager);

                recyclerView.setAdapter(adapter);
                recyclerView.setVisibility(View.VISIBLE);
                // The photo strip opens the same profile screen as the card.
                recyclerView.setOnClickListener(containerClick(user));
            }else {
                recyclerView.setVisibility(View.GONE);
            }

        }catch(NullPointerException e){
            e.printStackTrace();
        } catch (BaasException e) {
            e.printStackTrace();
        }

    }

    // whole years (of 365 days) elapsed since the given date of birth in milliseconds
    private int getAge(long b){
        int age=0;
        long a;
        // A date of birth of 0 counts as unknown and gives age 0.
        if(b!=0) {
            a = System.currentTimeMillis() / 1000 - b / 1000;
            a = Math.round(a);
            // A year is 31536000 seconds, so 946080000 seconds since birth gives 30.
            age = (int) (a / (365 * 24 * 3600));
        }
        return age;


    }

    /**
     * Opens the profile with the BaasUser under the "user" extra and request code 10, so the
     * hosting Activity's onActivityResult receives the result.
     */
    private View.OnClickListener containerClick(final BaasUser user) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, UserProfileActivity.class);
                i.putExtra("user",user);
                ((Activity)context).startActivityForResult(i, 10);
            }
        };
    }

        /**
         * Sends the nick, user name, profile image and sex as a BUser under "user"; if reading the
         * profile throws BaasException, the error is logged and no screen opens.
         */
        private View.OnClickListener messageClick(final BaasUser user) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final VisibleByAnonymousUsers ano = Utils.anonymousUsers(user);
                        Intent i = new Intent(context, SingleMessageActivity.class);
                        BUser buser =new BUser(ano.getNick(),user.getName(),ano.getProfileimage(),ano.isFemale());
                        i.putExtra("user", buser);
                        context.startActivity(i);
                    } catch (BaasException e) {
                        e.printStackTrace();
                    }
                }
            };
        }
    }
