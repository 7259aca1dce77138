/*
 * Runs the login screen: a login or register fragment in one container, over a two-column grid of
 * city tiles. populateList streams a BaasBox asset, reads its cities into the same list the
 * BackgroundAdapter shows, and the adapter then looks up photos for them. If the asset cannot be
 * fetched, placeholder places from Utils fill the grid instead. The logo text is animated in and
 * out by hideLogo and seeLogo, and back presses always show it again. Activity results are passed
 * on to the login fragment.
 */
package velrotra.bigdream.com.velrotra.LoginAndRegister;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.baasbox.android.BaasAsset;
import com.baasbox.android.BaasException;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;

import velrotra.bigdream.com.velrotra.Home.Place;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private Animation animShow, animHide;
    private TextView mLogo;
    private BackgroundAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Created with the field so the adapter and the asset callback add to and read the same list
     * instance.
     */
    private List<Place> mPlaceList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mLogo = ((TextView) findViewById(R.id.text));

        animShow = AnimationUtils.loadAnimation(this, R.anim.view_down);
        animHide = AnimationUtils.loadAnimation(this, R.anim.view_up);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding again would put a second one in the container.
        if (savedInstanceState == null) {
            showLogin();
        } else {
            // Reads the key written in onSaveInstanceState; a restored register form keeps the
            // logo hidden.
            Fragment mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
            if (mContent instanceof RegisterFragment) {
                mLogo.setVisibility(View.GONE);
            }
        }

        // Must come before populateList, whose callback calls notifyDataSetChanged on mAdapter.
        setUpRecycler();
        populateList();


        startThreat();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // Only the login fragment is handed results; any other fragment in the container does not
        // get them here.
        if (fragment instanceof LoginFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, "mContent",
                getSupportFragmentManager().findFragmentById(R.id.container));
    }

    private void setUpRecycler() {
        mRecyclerView = (RecyclerView) findViewById(R.id.login_rv);
        StaggeredGridLayoutManager manager =
                new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
        mAdapter = new BackgroundAdapter(mPlaceList);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void showLogin() {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, new LoginFragment())
                .commit();
    }

    @Override
    public void onBackPressed() {
        int count = getFragmentManager().getBackStackEntryCount();
        // Runs before either branch, so every back press makes the logo visible again.
        seeLogo();
        if (count == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }


    void populateList() {
        BaasAsset.streamAsset("cities_large", new BaasHandler<byte[]>() {
            @Override
            public void handle(BaasResult<byte[]> res) {
                if (res.isSuccess()) {
                    try {
                        // Expects {"data":{"cities":[{"city","latitude","longitude"}, ...]}}; each
                        // place starts with a null photo so the adapter fetches one.
                        String str = new String(res.get(), "UTF-8");
                        JSONObject j = new JSONObject(str);
                        JSONArray a = j.getJSONObject("data").getJSONArray("cities");
                        for (int x = 0; x < a.length(); x++) {
                            JSONObject cit = a.getJSONObject(x);
                            mPlaceList.add(new Place(cit.getString("city"), null,
                                    cit.getDouble("latitude"), cit.getDouble("longitude")));
                        }
                        mAdapter.notifyDataSetChanged();
                    } catch (BaasException | UnsupportedEncodingException | JSONException e) {
                        // Any decode or parse failure is only logged, and the places added before
                        // it stay in the list.
                        e.printStackTrace();
                    }
                } else {
                    Log.e("ERROR", "Error while retrieving asset", res.error());

                    // On a failed fetch the grid falls back to placeholder places from Utils.
                    Utils.addFakePlaces(mPlaceList);
                    Utils.addFakePlaces(mPlaceList);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void startThreat() {
        Handler handler = new Handler();

        // Posts a Runnable to this thread's Handler, to run 5000 ms after onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, 5000);
    }

    private void updatePhoto() {

        // Seeding from nanoTime gives a different order on each call.
        long seed = System.nanoTime();

        Collections.shuffle(mPlaceList, new Random(seed));
        // Marks every position changed, so each tile rebinds; with 10 places this notifies
        // positions 0 to 9.
        mAdapter.notifyItemRangeChanged(0, mPlaceList.size());
    }


    public void hideLogo() {
        mLogo.startAnimation(animHide);
        // Set to GONE right after the hide animation starts, so the view leaves the layout while
        // the animation plays.
        mLogo.setVisibility(View.GONE);
    }

    public void seeLogo() {
        mLogo.startAnimation(animShow);
        mLogo.setVisibility(View.VISIBLE);
    }

}
