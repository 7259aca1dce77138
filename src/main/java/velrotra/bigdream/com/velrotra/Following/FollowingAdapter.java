package velrotra.bigdream.com.velrotra.Following;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baasbox.android.BaasUser;

import velrotra.bigdream.com.velrotra.R;

import java.util.List;

/**
 * One user card per BaasUser. The list is held by reference, so the owner refills it and then
 * notifies this adapter.
 */
public class FollowingAdapter extends RecyclerView.Adapter<FollowingViewHolder> {

    private List<BaasUser> userList;

    public FollowingAdapter(List<BaasUser> userList) {
        this.userList = userList;
    }

    @Override
    public FollowingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);
        return new FollowingViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FollowingViewHolder holder, int position) {
        holder.setItem(userList.get(position));
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }
}
