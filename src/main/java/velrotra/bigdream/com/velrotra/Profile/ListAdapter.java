/*
 * Renders a fixed six-row profile list for one BaasUser, each row a title and one text line.
 * onBindViewHolder chooses a row's content by position: basic info with the nick, the learning and
 * speaking languages from Utils.getLanguages, location, nationality with a flag drawable, and age.
 * Most rows read the user's public fields through Utils.anonymousUsers, which can throw
 * BaasException; the exception is printed and the row shows whatever title and text were set
 * before it. The Context passed in supplies every string and drawable.
 */
package velrotra.bigdream.com.velrotra.Profile;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baasbox.android.BaasException;
import com.baasbox.android.BaasUser;

import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByAnonymousUsers;
import velrotra.bigdream.com.velrotra.Utils;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {

    BaasUser user;
    Context c;

    public ListAdapter(BaasUser user,Context c) {
        super();
        this.user = user;
        this.c = c;
    }

    @Override
    public ListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item,parent,false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ListAdapter.MyViewHolder myViewHolder, final int position) {
        int row = position;
        VisibleByAnonymousUsers anonymousUsers;
        // Both start empty, so a row whose lookup throws before they are set, or a position
        // outside 0 to 5, gets a blank title and text.
        String text = "";
        String title = "";

        // Holders are reused across rows, so the flag image is hidden first and only the
        // nationality row can show it again.
        myViewHolder.image.setVisibility(View.GONE);
        try {
            switch (row) {
                case 0:
                    anonymousUsers = Utils.anonymousUsers(user);
                    title = c.getString(R.string.profile_basic_info);
                    text =  c.getString(R.string.nick)+": "+ anonymousUsers.getNick() + "\n";
                    break;
                case 1:
                    title = c.getString(R.string.learning);
                    // Element 0 of the getLanguages result is shown for learning and element 1 for
                    // speaking.
                    text += Utils.getLanguages(user,c)[0];
                    break;
                case 2:
                    title = c.getString(R.string.speaking);
                    text += Utils.getLanguages(user,c)[1];
                    break;
                case 3:
                    anonymousUsers = Utils.anonymousUsers(user);
                    title = c.getString(R.string.location);
                    // City and country are joined with ", " when both exist, e.g. "Lyon" and
                    // "France" give "Lyon, France"; with only one it stands alone, and with
                    // neither the text stays empty.
                    if(anonymousUsers.getCity()!=null) {
                        text += anonymousUsers.getCity();
                        if(anonymousUsers.getCountry()!=null)
                            text += ", " + anonymousUsers.getCountry();
                    } else if( anonymousUsers.getCountry()!=null )
                        text += anonymousUsers.getCountry();
                    break;
                case 4:
                    anonymousUsers = Utils.anonymousUsers(user);
                    title = c.getString(R.string.nationality);
                    String isoCode = anonymousUsers.getNationality_isocode();
                    // Without a non-empty ISO code both the nationality text and the flag stay
                    // empty.
                    if (isoCode != null && !isoCode.isEmpty()) {
                        text += anonymousUsers.getNationality();
                        // The ISO code is used directly as a drawable name, so a code "xx" looks
                        // up the drawable named "xx". Without one (id 0) the flag stays hidden.
                        int resId = c.getResources().getIdentifier(isoCode, "drawable", c.getPackageName());
                        myViewHolder.image.setImageDrawable(resId == 0 ? null : ContextCompat.getDrawable(c,resId));
                        myViewHolder.image.setVisibility(resId == 0 ? View.GONE : View.VISIBLE);
                    }
                    break;
                case 5:
                    anonymousUsers = Utils.anonymousUsers(user);
                    title = c.getString(R.string.age2);
                    int age = anonymousUsers.getAge();
                    // An age of 0 counts as unset and leaves the text empty; 25 gives "25 "
                    // followed by R.string.age.
                    if (age != 0) {
                        text += Integer.toString(age) + " " + c.getString(R.string.age);
                    }
                    break;
            }
        } catch (BaasException e) {
            e.printStackTrace();
        }
        myViewHolder.title.setText(title);
        myViewHolder.subtitle.setText(text);
    }

    @Override
    public int getItemCount() {
        // Fixed count matching the six cases handled in onBindViewHolder.
        return 6;
    }

    class MyViewHolder extends RecyclerView.ViewHolder{

        TextView title;
        TextView subtitle;
        ImageView image;
        CardView cardview;
        EditText et;

        /**
         * Looks up the list_item views once per holder so each bind only sets values.
         */
        public MyViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.listitem_name);
            subtitle = (TextView) itemView.findViewById(R.id.listitem_subname);
            image = (ImageView) itemView.findViewById(R.id.list_image);
            cardview = (CardView) itemView.findViewById(R.id.cardlist_item);
            et = (EditText) itemView.findViewById(R.id.listitem_et);
        }
    }
}
