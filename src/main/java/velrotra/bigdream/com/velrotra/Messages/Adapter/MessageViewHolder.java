/*
 * Binds one summary row of the message list: the user's nick and picture, a preview of the latest
 * entry and an unread badge. A tap on the row passes the user to the fragment's listener.
 */
package velrotra.bigdream.com.velrotra.Messages.Adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import velrotra.bigdream.com.velrotra.Messages.MessageFragment;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.StorageHelper.BUser;
import velrotra.bigdream.com.velrotra.UploadPhotoHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.Locale;

public class MessageViewHolder extends RecyclerView.ViewHolder {

    CircleImageView image;
    TextView name;
    TextView message;
    TextView newMessages;
    CardView container;

    private final Context context;

    public MessageViewHolder(View itemView) {
        super(itemView);
        image = (CircleImageView) itemView.findViewById(R.id.profile_picture);
        name = (TextView) itemView.findViewById(R.id.state_name);
        message = (TextView) itemView.findViewById(R.id.state_message);
        container = (CardView) itemView.findViewById(R.id.container_recycler);
        newMessages = (TextView) itemView.findViewById(R.id.message_newNumber);
        context = itemView.getContext();
    }

    public void setItem(Message msg, final MessageFragment.OnFragmentInteractionListener mListener) {

        BUser user = msg.getUser();

        String nick;
        // If reading the nick fails, e.g. because the user is null, the name of the first
        // conversation entry is used instead, which needs at least one entry.
        try {
            nick = user.getNick();
        }catch (Exception e){
            e.printStackTrace();
            nick = msg.getConversations().get(0).getName();
        }

        int newMessagesInt = msg.getNewMessages();

        name.setText(nick);

        List<Conversation> conve = msg.getConversations();
        if (conve.size() > 0) {
            // The last entry in the list serves as the preview. Images and audio get a label
            // instead of their raw message, and audio adds its duration, e.g. 7s.
            Conversation conv = conve.get(conve.size() - 1);
            if (conv.getSubtipo() == 4)
                message.setText(context.getString(R.string.image));
            else if (conv.getSubtipo() == 5)
                message.setText(String.format(Locale.ENGLISH, "%s %ss", context.getString(R.string.audio), conv.getDuration()));
            else message.setText(conv.getMessage());
        } else message.setText("");

        container.setOnClickListener(openConversation(msg.getUser(), mListener));
        container.setClickable(true);

        // The badge hides at zero and caps at 99+: a count of 5 shows 5, while 99 and 150 both
        // show 99+.
        if (newMessagesInt == 0)
            newMessages.setVisibility(View.GONE);
        else {
            if(newMessagesInt>=99)
                newMessages.setText("99+");
            else newMessages.setText(Integer.toString(newMessagesInt));
            newMessages.setVisibility(View.VISIBLE);
        }

        new UploadPhotoHelper(context).setProfilePicture(user, image);
    }

    private View.OnClickListener openConversation(final BUser user, final MessageFragment.OnFragmentInteractionListener mListener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, the tap does nothing.
                if (mListener != null) {
                    mListener.onFragmentInteraction(user);
                }
            }
        };
    }
}
