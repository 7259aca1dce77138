/*
 * Takes the shown user from the "user" intent extra and fills the header. It pages between
 * RowsFragment and a MyPhotosFragment through a ViewPager tied to the tab bar, and opens on the
 * "position" extra. The menu titles come from two states: the following field, which an
 * asynchronous query of the current user's following list fills later, and the blocked state,
 * recomputed from the current user's data each time the menu is prepared. follow() and block()
 * change a state and then call supportInvalidateOptionsMenu, so that onPrepareOptionsMenu reads it
 * again.
 */
package velrotra.bigdream.com.velrotra.Profile;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baasbox.android.BaasException;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.json.JsonArray;

import velrotra.bigdream.com.velrotra.Constants;
import velrotra.bigdream.com.velrotra.MyPhotos.MyPhotosFragment;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.UploadPhotoHelper;
import velrotra.bigdream.com.velrotra.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Another user's profile: nick and picture over two pages, the profile rows (0) and the user's
 * photos (1). The menu follows or unfollows the user and blocks or unblocks them.
 */
public class UserProfileActivity extends AppCompatActivity {

    /**
     * Read by onCreate, and by RowsFragment from this activity's intent.
     */
    private static final String ARG_USER = "user";
    /**
     * Page to open first; a missing extra means 0, the rows page.
     */
    private static final String ARG_POSITION = "position";

    private BaasUser user;
    /**
     * False until the following query succeeds, so the menu first offers to follow.
     */
    private boolean following = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        user = getIntent().getParcelableExtra(ARG_USER);

        Toolbar toolbar = (Toolbar) findViewById(R.id.user_profile_toolbar);
        setSupportActionBar(toolbar);
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        new UploadPhotoHelper(this).setProfilePicture(user, (CircleImageView) findViewById(R.id.user_profile_picture));
        // If the user data can't be read, the exception is printed and the nick view keeps its
        // layout text.
        try {
            ((TextView) findViewById(R.id.user_profile_nick)).setText(Utils.anonymousUsers(user).getNick());
        } catch (BaasException e) {
            e.printStackTrace();
        }

        ViewPager pager = (ViewPager) findViewById(R.id.user_profile_pager);
        pager.setAdapter(new ProfilePagerAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.user_profile_tabs)).setupWithViewPager(pager);
        // Set after the adapter, because a pager without one has no pages to select; 1 opens the
        // photos.
        pager.setCurrentItem(getIntent().getIntExtra(ARG_POSITION, 0));

        // The follow item shows the state of the current user's following list.
        BaasUser.current().following(new BaasHandler<List<BaasUser>>() {
            @Override
            public void handle(BaasResult<List<BaasUser>> result) {
                // On failure following stays false and the menu is left as it is.
                if (result.isSuccess()) {
                    following = result.value().contains(user);
                    supportInvalidateOptionsMenu();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_user_profile, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_follow).setTitle(following ? R.string.profile_unfollow : R.string.profile_follow);
        menu.findItem(R.id.action_block).setTitle(isBlocked() ? R.string.profile_unblock : R.string.profile_block);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_follow:
                follow();
                return true;
            case R.id.action_block:
                block();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Calls unfollow or follow by the current state and flips following only when the server
     * reports success; a failure shows a toast and keeps the old title. For following false, a
     * successful follow sets it true, and the menu then offers to unfollow.
     */
    private void follow() {
        BaasHandler<BaasUser> handler = new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> result) {
                if (result.isSuccess()) {
                    following = !following;
                    supportInvalidateOptionsMenu();
                } else {
                    Toast.makeText(UserProfileActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }
        };
        if (following)
            user.unfollow(handler);
        else
            user.follow(handler);
    }

    /**
     * Matches by the user's name; a failed read counts as not blocked, so the menu offers to
     * block.
     */
    private boolean isBlocked() {
        try {
            return Utils.userData(BaasUser.current()).getBlockedList().contains(user.getName());
        } catch (BaasException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds or removes the user's name in the PRIVATE blockedList and saves the current user. The
     * push service drops messages from the names on that list.
     */
    private void block() {
        try {
            BaasUser me = BaasUser.current();
            List<String> blockedList = Utils.userData(me).getBlockedList();
            // Toggles the name: for a list [x] and user x the list becomes [], and for [] it
            // becomes [x].
            if (blockedList.contains(user.getName()))
                blockedList.remove(user.getName());
            else
                blockedList.add(user.getName());
            // The whole list is written as one array under the private key, replacing what was
            // stored there.
            me.getScope(BaasUser.Scope.PRIVATE).put(Constants.private_blockedList, JsonArray.of(blockedList.toArray()));
            // The menu is redrawn before the save answers; a failed save only shows a toast.
            supportInvalidateOptionsMenu();
            me.save(new BaasHandler<BaasUser>() {
                @Override
                public void handle(BaasResult<BaasUser> result) {
                    if (result.isFailed())
                        Toast.makeText(UserProfileActivity.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            });
        } catch (BaasException e) {
            e.printStackTrace();
        }
    }

    private class ProfilePagerAdapter extends FragmentPagerAdapter {

        ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Type 0 is not MyPhotosFragment's own-album type, so page 1 shows this user's photos.
            if (position == 0)
                return new RowsFragment();
            return MyPhotosFragment.newInstance(user, 0);
        }

        @Override
        public int getCount() {
            // Must match the two cases that getItem and getPageTitle handle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.profile_tab_info : R.string.profile_tab_photos);
        }
    }

    /**
     * Page 0: Profile.ListAdapter's rows for the user this activity shows.
     */
    public static class RowsFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            RecyclerView rv = new RecyclerView(getContext());
            rv.setLayoutManager(new LinearLayoutManager(getContext()));
            // Reads the user from the host's intent rather than from arguments, so it works only
            // inside an activity started with the "user" extra.
            BaasUser user = getActivity().getIntent().getParcelableExtra(ARG_USER);
            rv.setAdapter(new ListAdapter(user, getContext()));
            return rv;
        }
    }
}
