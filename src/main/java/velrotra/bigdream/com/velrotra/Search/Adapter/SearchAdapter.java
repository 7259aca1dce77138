/*
 * Feeds a RecyclerView whose row 0 is always the filter row and whose remaining rows each show one
 * user, so the user at adapter position p is listUser.get(p - 1). The delegate and Filter passed
 * in go unchanged to the FilterViewHolder. User rows play an enter animation only the first time a
 * position beyond all earlier ones is bound.
 */
package velrotra.bigdream.com.velrotra.Search.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.baasbox.android.BaasUser;

import velrotra.bigdream.com.velrotra.R;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<BaasUser> listUser;
    FilterViewHolder.onClickDelegate delegate;
    Filter filter;
    static final int TYPE_USER = 0;
    static final int TYPE_SEARCH = 1;
    /**
     * Highest position animated so far; starting at -1 lets the first bound user row animate.
     */
    private int lastPosition = -1;

    public SearchAdapter(List<BaasUser> user, FilterViewHolder.onClickDelegate delegate, Filter filter){
        listUser = user;
        this.delegate = delegate;
        this.filter = filter;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a view type other than the two that getItemViewType returns.
        RecyclerView.ViewHolder holder = null ;
        final Context context = parent.getContext();

        switch (viewType){
            case TYPE_USER:
                View v = LayoutInflater.from(context).inflate(R.layout.item_user, parent, false);
                holder = new SearchViewHolder(v);

                break;
            case TYPE_SEARCH:
                View v1 = LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false);
                holder = new FilterViewHolder(v1, context, delegate, filter);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)){
            case TYPE_USER:
                SearchViewHolder vholder = (SearchViewHolder)holder;
                // Subtract 1 because row 0 is the filter row.
                vholder.setItem(listUser.get(position-1));
                setAnimation(((SearchViewHolder) holder).container, position);

                break;
            case TYPE_SEARCH:
                FilterViewHolder fholder = (FilterViewHolder) holder;
                fholder.setItem(filter);
                break;

        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position==0){
            return TYPE_SEARCH;
        }else{

            return TYPE_USER;
        }


    }

    @Override
    public int getItemCount() {
        // Adds 1 for the filter row: three users give 4 rows, and a null list still gives 1 row.
        int size = listUser == null ? 0 : listUser.size();
        size++;
        return size;
    }

    private void setAnimation(View viewToAnimate, int position)
    {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition)
        {
            Animation animation = AnimationUtils.loadAnimation(viewToAnimate.getContext(), R.anim.enter);
            viewToAnimate.startAnimation(animation);
            // Raising the mark means binding rows 1, 2 and 3 animates each one, while scrolling
            // back to row 2 does not animate it again.
            lastPosition = position;

        }
    }


}
