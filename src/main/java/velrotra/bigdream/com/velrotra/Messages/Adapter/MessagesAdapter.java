/*
 * Adapts the list of stored threads to a RecyclerView. Each position inflates an item_message row,
 * and its holder receives the thread together with the fragment's listener so the row can report a
 * tap. The list is held by reference and its size is read on each call, so changes show after a
 * notify call.
 */
package velrotra.bigdream.com.velrotra.Messages.Adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import velrotra.bigdream.com.velrotra.Messages.MessageFragment;
import velrotra.bigdream.com.velrotra.R;

import java.util.List;

/**
 * Binds the stored threads, one item_message row each; a row tap goes to the listener.
 */
public class MessagesAdapter extends RecyclerView.Adapter<MessageViewHolder> {

    private List<Message> messages;
    private MessageFragment.OnFragmentInteractionListener mListener;

    public MessagesAdapter(List<Message> messages, MessageFragment.OnFragmentInteractionListener mListener) {
        this.messages = messages;
        this.mListener = mListener;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        // The listener is passed on every bind, so recycled holders keep reporting to it.
        holder.setItem(messages.get(position), mListener);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
