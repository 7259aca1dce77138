/*
 * Shows a pull-to-refresh list of the BaasBox users that the current user follows, or of those who
 * follow the current user, picked by an int passed in the fragment arguments. newInstance stores
 * that int, onCreate reads it back, and onCreateView builds the list and calls populateList.
 * populateList starts an asynchronous BaasUser request with this fragment as the handler. handle
 * then refills userList, notifies the adapter and stops the spinner; on error it either asks
 * MainActivity to log in again or shows a toast.
 */
package velrotra.bigdream.com.velrotra.Following;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baasbox.android.BaasException;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasInvalidSessionException;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;

import velrotra.bigdream.com.velrotra.MainActivity;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.Utils;

import java.util.ArrayList;
import java.util.List;

public class FollowingFragment extends Fragment implements BaasHandler<List<BaasUser>> {

    public static final int TYPE_FOLLOWING = 2;
    public static final int TYPE_FOLLOWERS = 1;

    /**
     * One list object for the fragment's life; handle clears and refills it in place, and it is
     * the list given to FollowingAdapter.
     */
    List<BaasUser> userList = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private FollowingAdapter mAdapter;

    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Stays 0 when no arguments were set; populateList then starts no request, so any value other
     * than 1 or 2 leaves the list empty.
     */
    int type;

    public static final String BUNDLE_TYPE = "type";

    /**
     * Pass TYPE_FOLLOWING or TYPE_FOLLOWERS; keeping it in the arguments Bundle lets Android
     * restore it when the fragment is re-created.
     */
    public static FollowingFragment newInstance(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_TYPE, type);
        FollowingFragment fragment = new FollowingFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Read before super.onCreate, so type is known before onCreateView runs.
        if (getArguments() != null) {
            type = getArguments().getInt(BUNDLE_TYPE, 0);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The view may not be created yet, so mSwipeLayout can still be null here.
        if (mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(false);
            mSwipeLayout.destroyDrawingCache();
            mSwipeLayout.clearAnimation();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_search, container, false);
        mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);

        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                populateList();
            }
        });

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        // Large and xlarge screens get a two-column staggered grid, all other sizes a single
        // vertical list.
        String screenSize = Utils.getSizeName(getContext());
        if (screenSize.equals("large") || screenSize.equals("xlarge"))
            mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        else
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mAdapter = new FollowingAdapter(userList);
        mRecyclerView.setAdapter(mAdapter);
        // Runs on each view creation, after the adapter is attached, so the later
        // notifyDataSetChanged in handle reaches it.
        populateList();
        return v;
    }

    private void populateList() {
        if(type == TYPE_FOLLOWING) {
            BaasUser.current().following(this);
        } else if(type==TYPE_FOLLOWERS) {
            BaasUser.current().followers(this);
        }
    }


    @Override
    public void handle(BaasResult<List<BaasUser>> result) {
        // Clearing first stops a refresh from adding the same users twice; if result.get throws,
        // userList stays empty and the adapter is not notified.
        if(result.isSuccess()) {
            try {
                userList.clear();
                mSwipeLayout.setRefreshing(false);
                userList.addAll(result.get());
                mAdapter.notifyDataSetChanged();
            } catch (BaasException e) {
                e.printStackTrace();
            }
        } else {
            mSwipeLayout.setRefreshing(false);
            // Only an invalid session on the following list asks MainActivity to log in again.
            // An invalid session on the followers list is dropped; other errors are shown.
            if(result.error() instanceof BaasInvalidSessionException){
                if(type==TYPE_FOLLOWING) {
                    Activity activity = getActivity();
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).relogin();
                    }
                }
            } else
                Toast.makeText(mSwipeLayout.getContext(), R.string.error, Toast.LENGTH_LONG).show();
        }
    }



}
