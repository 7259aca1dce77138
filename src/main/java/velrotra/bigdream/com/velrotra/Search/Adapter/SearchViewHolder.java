/*
 * Fills one user card from a BaasUser. Profile fields come from Utils.anonymousUsers, the online
 * marker comes from comparing the last connection with the device or online time, and photos go
 * into a horizontal nested RecyclerView. Tapping the card opens the profile at page 0, tapping the
 * photo list opens it at page 1, and the message button opens a chat screen. setItem runs every
 * step inside one try block, so a NullPointerException or BaasException stops the remaining steps,
 * prints the trace and leaves those views as a previous bind set them.
 */
package velrotra.bigdream.com.velrotra.Search.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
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
import velrotra.bigdream.com.velrotra.getTimeOnline;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class SearchViewHolder extends RecyclerView.ViewHolder {
    /**
     * Package-private so SearchAdapter can animate container directly.
     */
    TextView spoken, name, learning, description, age, city;
    CardView container;
    CircleImageView profilePicture;
    ImageView sex, iv_spoken, iv_learning, iv_flag;
    /**
     * Taken from the item view; containerClick casts it to Activity, so the row must be inflated
     * with an Activity context.
     */
    private final Context context;
    ImageButton ib;
    RecyclerView recyclerView;
    ImageView  iv_connected;

    public SearchViewHolder(View itemView) {
        super(itemView);
        spoken = (TextView) itemView.findViewById(R.id.state_speaking);
        name = (TextView) itemView.findViewById(R.id.state_name);
        learning = (TextView) itemView.findViewById(R.id.state_learning);
        description = (TextView) itemView.findViewById(R.id.state_description);
        container = (CardView) itemView.findViewById(R.id.container_recycler);
        context = itemView.getContext();
        ib = (ImageButton) itemView.findViewById(R.id.user_message);
        profilePicture = (CircleImageView) itemView.findViewById(R.id.profile_picture);
        age = (TextView) itemView.findViewById(R.id.state_age);
        city = (TextView) itemView.findViewById(R.id.state_city);
        sex = (ImageView) itemView.findViewById(R.id.state_sex_picture);
        iv_spoken = (ImageView) itemView.findViewById(R.id.image_speak);
        iv_learning = (ImageView) itemView.findViewById(R.id.image_learning);
        iv_flag = (ImageView) itemView.findViewById(R.id.user_flag);
        iv_connected = (ImageView) itemView.findViewById(R.id.user_connected);

        recyclerView = (RecyclerView) itemView.findViewById(R.id.state_rv);
    }

    public void setItem(final BaasUser user) {

        try {

            VisibleByAnonymousUsers ano = Utils.anonymousUsers(user);

            name.setText(ano.getNick()+", ");
            // In the array from Utils.getLanguages, index 1 is the spoken text and index 0 is the
            // learning text. The spoken text is set before the visibility check, while the
            // learning text is set only when it is shown.
            spoken.setText(Utils.getLanguages(user,context)[1]);
            if (ano.getLanguages_spoken() != null && ano.getLanguages_spoken().size() > 0) {
                spoken.setVisibility(View.VISIBLE);
                iv_spoken.setVisibility(View.VISIBLE);
            } else {
                spoken.setVisibility(View.GONE);
                iv_spoken.setVisibility(View.GONE);
            }


            if (ano.getLanguages_learning() != null && ano.getLanguages_learning().size() > 0) {
                learning.setText(Utils.getLanguages(user,context)[0]);
                learning.setVisibility(View.VISIBLE);
                iv_learning.setVisibility(View.VISIBLE);
            } else {
                learning.setVisibility(View.GONE);
                iv_learning.setVisibility(View.GONE);
            }

            // A description of only whitespace counts as empty and hides the view; a shown one is
            // trimmed.
            if (ano.getDescription() == null || ano.getDescription().trim().isEmpty()) {
                description.setVisibility(View.GONE);
            } else {
                description.setText(ano.getDescription().trim());
                description.setVisibility(View.VISIBLE);
            }

            container.setOnClickListener(containerClick(user,0));
            container.setClickable(true);
            // City and country are joined as "Lyon, France"; a country alone gives "France"; with
            // neither, the view is hidden and its text becomes empty.
            String subtitle ="";
            if (ano.getCity() != null) {
                city.setVisibility(View.VISIBLE);
                subtitle = subtitle+ano.getCity();
                if (ano.getCountry() != null)
                    subtitle = subtitle + ", " + ano.getCountry();
            } else {
                if (ano.getCountry() != null) {
                    city.setVisibility(View.VISIBLE);
                    subtitle = subtitle + ano.getCountry();
                } else {
                    city.setVisibility(View.GONE);
                }
            }

            city.setText(subtitle);

            ib.setOnClickListener(messageClick(user));
            UploadPhotoHelper uph = new UploadPhotoHelper(context);
            uph.setProfilePicture(user,profilePicture);

            int age = ano.getAge();
            // Only ages from 1 to 99 are shown; 0, and 100 or more, hide the view.
            if(age > 0 && age < 100){
                this.age.setText(Integer.toString(age));
                this.age.setVisibility(View.VISIBLE);
            } else {
                this.age.setVisibility(View.GONE);
            }
            boolean isFemale = ano.isFemale();
            // Anything not marked female gets the male icon tinted with colorPrimary.
            if (!isFemale) {
                sex.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_male));
                sex.setColorFilter(ContextCompat.getColor(context,R.color.colorPrimary));
            } else {
                sex.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_female));
                sex.setColorFilter(ContextCompat.getColor(context,R.color.colorAccent));
            }

            // The ISO code is used as a drawable name, so a drawable named exactly like the code
            // must exist. getIdentifier returns 0 when none does, and the flag is then hidden.
            String code = ano.getNationality_isocode();
            if(code!= null && !code.isEmpty()) {
                int flag = context.getResources().getIdentifier(code, "drawable", context.getPackageName());
                iv_flag.setImageDrawable(flag == 0 ? null : ContextCompat.getDrawable(context, flag));
                iv_flag.setVisibility(flag == 0 ? View.GONE : View.VISIBLE);
            } else {
                iv_flag.setVisibility(View.GONE);
            }



            // Starts from the device time in GMT plus 60000 ms. The online time replaces it,
            // without that added minute, only when automatic time is off and an online time has
            // been fetched.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            long time = cal.getTimeInMillis() + 60000;
            // without automatic device time, use the time fetched online if available
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // From API 17 on, AUTO_TIME is read from Settings.Global, and before that from
                // Settings.System; a missing setting reads as 0, which counts as off.
                boolean b = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) != 0;
                if (b == false && getTimeOnline.millis != 0)
                    time = getTimeOnline.millis;
            }else{
                boolean b = Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME, 0) != 0;
                if(b == false && getTimeOnline.millis != 0)
                    time = getTimeOnline.millis;
            }

            VisibleByRegisteredUsers vbr = Utils.registeredData(user);
            // Online means a last connection less than 5 minutes before time and not after it.
            // With time 1,000,000, a connection at 800,000 (200,000 ms ago) shows the marker, but
            // one at 600,000 does not. The <= test keeps a future timestamp, whose difference is
            // negative, from passing.
            if (time > 0 && time - vbr.getLastConnection() < 5*60*1000 && vbr.getLastConnection() <= time) {
                iv_connected.setVisibility(View.VISIBLE);
            } else {
                iv_connected.setVisibility(View.GONE);
            }

            List<String> photoList = ano.getPhotos();

            // A new PhotoAdapter and layout manager are built on every bind; a user with no photos
            // gets the list hidden.
            if (ano.getPhotos() != null && ano.getPhotos().size() > 0) {

                PhotoAdapter adapter = new PhotoAdapter(photoList,user);
                LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

                layoutManager.setReverseLayout(false);
                layoutManager.setStackFromEnd(false);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setOnClickListener(containerClick(user,1));
            } else {
                recyclerView.setVisibility(View.GONE);
            }

        } catch (NullPointerException | BaasException e) {
            e.printStackTrace();
        }
    }

    /**
     * pagerPosition goes into the "position" extra; the profile is started for a result with
     * request code 10, so the answer reaches the hosting Activity.
     */
    private View.OnClickListener containerClick(final BaasUser user,final int  pagerPosition) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, UserProfileActivity.class);
                i.putExtra("user", user);
                i.putExtra("position", pagerPosition);
                ((Activity) context).startActivityForResult(i, 10);
            }
        };
    }


    /**
     * Reads the anonymous data again at click time to build the BUser; on a BaasException the
     * trace is printed and no screen opens.
     */
    private View.OnClickListener messageClick(final BaasUser user) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisibleByAnonymousUsers ano = null;
                try {
                    ano = Utils.anonymousUsers(user);
                    Intent i = new Intent(context,SingleMessageActivity.class);
                    BUser buser = new BUser(ano.getNick(),user.getName(),ano.getProfileimage(),ano.isFemale());
                    i.putExtra("user",buser);
                    context.startActivity(i);
                } catch (BaasException e) {
                    e.printStackTrace();
                }


            }
        };
    }

}
