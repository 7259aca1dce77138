/*
 * Binds a list of Conversation items to a RecyclerView, choosing one of two row layouts from each
 * item's getTipo value. Each row's holder receives its own conversation, the one after it, the
 * current BUser and the two listeners passed to the constructor, so a row can relate itself to its
 * successor.
 */
package velrotra.bigdream.com.velrotra.Messages.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.StorageHelper.BUser;

import java.util.List;

public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so changes to it show only after the adapter is notified.
     */
    private List<Conversation> conversations;
    private BUser user;
    /**
     * Highest position already animated by setAnimation; it starts at -1 so position 0 counts as
     * new.
     */
    private int lastPosition = -1;
    private ConversationViewHolder.OnImageClickListener delegate;
    private ConversationViewHolder.OnResendRequest request;


    public ConversationAdapter(List<Conversation> conversations, BUser user, ConversationViewHolder.OnImageClickListener delegate, ConversationViewHolder.OnResendRequest request) {
        this.conversations = conversations;
        this.user = user;
        this.delegate = delegate;
        this.request = request;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        ConversationViewHolder holder = null;

        // The type comes from getItemViewType: 1 inflates item_conversation1 and 2 inflates
        // item_conversation0.
        switch (viewType) {
            case 1:
                View view1 = LayoutInflater.from(context).inflate(R.layout.item_conversation1, parent, false);
                holder = new ConversationViewHolder(view1);
                break;
            case 2:
                View view2 = LayoutInflater.from(context).inflate(R.layout.item_conversation0, parent, false);
                holder = new ConversationViewHolder(view2);
                break;
        }



        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ConversationViewHolder vholder = (ConversationViewHolder) holder;


      // Every row except the last also gets the next conversation, and the last gets null. With
      // three items, position 0 receives item 1 and position 2 receives null.
      if(! (conversations.size() - 1 == position)) {
          vholder.setItem(conversations.get(position),user, conversations.get(position+1), delegate,request, position);

      }else {
          vholder.setItem(conversations.get(position),user, null, delegate,request, position);
      }
    }

    @Override
    public int getItemViewType(int position) {
        return  conversations.get(position).getTipo();
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    /**
     * Plays an entry animation only for positions beyond any already shown, so rows reached again
     * by scrolling up stay still. Type 1 uses enter and any other type uses pop_enter.
     */
    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {

            if(conversations.get(position).getTipo() == 1) {
                Animation animation = AnimationUtils.loadAnimation(viewToAnimate.getContext(), R.anim.enter);
                viewToAnimate.startAnimation(animation);
            }else {
                Animation animation = AnimationUtils.loadAnimation(viewToAnimate.getContext(), R.anim.pop_enter);
                viewToAnimate.startAnimation(animation);
            }

            lastPosition = position;
        }
    }

}
