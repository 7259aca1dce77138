/*
 * Exercises UserProfileActivity against the live server with two fresh accounts. Bea, given a
 * nationality and one album photo, is shown to Max, who follows, unfollows, blocks and unblocks
 * her from the toolbar menu. Menu titles are read from the toolbar, and server state is polled
 * through the BaasBox list calls and Max's user data. A second profile, built from Max's own
 * object, checks that the flag stays hidden.
 */
package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baasbox.android.BaasException;
import com.baasbox.android.BaasUser;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.baasbox.android.BaasHandler;

import velrotra.bigdream.com.velrotra.Profile.UserProfileActivity;

/** Another user's profile: rows, photos page, follow/unfollow and block/unblock on the server. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    @Test
    public void showsUserThenFollowsAndBlocks() throws Exception {
        BaasUser bea = AppTest.register(AppTest.uniqueEmail("bea"), "Bea", true);
        bea.getScope(BaasUser.Scope.PUBLIC).put("nationality", "Argentina").put("nationality_isocode", "ar");
        AtomicReference<Object> saved = new AtomicReference<>();
        // The save callback gets any result, so this waits for an answer, not for success.
        bea.save(r -> saved.set(r));
        AppTest.idleUntil(() -> saved.get() != null);
        AtomicReference<String> photo = new AtomicReference<>();
        // The one album photo uploaded here is the single item the photo grid shows below.
        new UploadPhotoHelper(RuntimeEnvironment.getApplication()).upload(MyProfileTest.pngUri("bea"),
                UploadPhotoHelper.TYPE_ALBUM, (ok, id) -> photo.set(id));
        AppTest.idleUntil(() -> photo.get() != null);
        // Max is registered last, and the follows and blocks made in the profile are then found on
        // Max's lists.
        BaasUser me = AppTest.register(AppTest.uniqueEmail("max"), "Max", false);

        // The profile gets Bea as AppTest.fetch returns her, and position 1 opens the pager on the
        // photo grid.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)
                .putExtra("user", AppTest.fetch(bea.getName())).putExtra("position", 1);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, open).setup().get();
        assertEquals("Bea", ((TextView) profile.findViewById(R.id.user_profile_nick)).getText().toString());
        ViewPager pager = (ViewPager) profile.findViewById(R.id.user_profile_pager);
        assertEquals(1, pager.getCurrentItem());
        RecyclerView grid = (RecyclerView) profile.findViewById(R.id.my_photos_rv);
        assertEquals(1, grid.getAdapter().getItemCount());
        pager.setCurrentItem(0);
        // The rows fragment's view is the RecyclerView itself, found among the fragments by type.
        RecyclerView rows = (RecyclerView) profile.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UserProfileActivity.RowsFragment).findFirst().get().getView();
        AppTest.idleUntil(() -> rows.getChildCount() > 0);
        TextView nickRow = (TextView) rows.getChildAt(0).findViewById(R.id.listitem_subname);
        assertTrue(nickRow.getText().toString().contains("Bea"));
        // The nationality row shows its flag.
        rows.scrollToPosition(4);
        ImageView flag = (ImageView) HomePlacesTest.row(rows, 4).findViewById(R.id.list_image);
        assertEquals(View.VISIBLE, flag.getVisibility());
        assertEquals(R.drawable.ar, shadowOf(flag.getDrawable()).getCreatedFromResId());

        shadowOf(profile).clickMenuItem(R.id.action_follow);
        // The title flips only after the server answers; then both sides of the follow are checked
        // there.
        AppTest.idleUntil(() -> title(profile, R.id.action_follow).equals(profile.getString(R.string.profile_unfollow)));
        assertEquals(me, ask(bea::followers).get(0));
        assertEquals(bea, ask(me::following).get(0));
        shadowOf(profile).clickMenuItem(R.id.action_follow);
        AppTest.idleUntil(() -> title(profile, R.id.action_follow).equals(profile.getString(R.string.profile_follow)));
        assertTrue(ask(me::following).isEmpty());

        // The block title flips as soon as the looper is idle, while the server list is polled
        // until it catches up.
        shadowOf(profile).clickMenuItem(R.id.action_block);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(profile.getString(R.string.profile_unblock), title(profile, R.id.action_block));
        MyProfileTest.serverUntil(me.getName(), u -> blocked(u).contains(bea.getName()));
        shadowOf(profile).clickMenuItem(R.id.action_block);
        MyProfileTest.serverUntil(me.getName(), u -> blocked(u).isEmpty());

        // A code without a flag drawable (Great Britain's gb; the app's is uk) leaves the flag hidden.
        me.getScope(BaasUser.Scope.PUBLIC).put("nationality_isocode", "gb");
        // Copying open keeps its target while user and position are overridden, so this profile
        // starts on the rows page.
        UserProfileActivity mine = Robolectric.buildActivity(UserProfileActivity.class, new Intent(open).putExtra("user", me).putExtra("position", 0)).setup().get();
        RecyclerView myRows = (RecyclerView) mine.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UserProfileActivity.RowsFragment).findFirst().get().getView();
        myRows.scrollToPosition(4);
        assertEquals(View.GONE, HomePlacesTest.row(myRows, 4).findViewById(R.id.list_image).getVisibility());
    }

    private static String title(UserProfileActivity profile, int item) {
        return ((Toolbar) profile.findViewById(R.id.user_profile_toolbar)).getMenu().findItem(item).getTitle().toString();
    }

    /**
     * The checked exception becomes an AssertionError, so blocked can be called inside the
     * predicates passed to serverUntil.
     */
    private static List<String> blocked(BaasUser u) {
        try {
            return Utils.userData(u).getBlockedList();
        } catch (BaasException e) {
            throw new AssertionError(e);
        }
    }

    /** A users list as the server answers it now. */
    private static List<BaasUser> ask(Consumer<BaasHandler<List<BaasUser>>> call) {
        AtomicReference<List<BaasUser>> got = new AtomicReference<>();
        // Passes a handler that keeps the result's value, then waits until a non-null list has
        // arrived.
        call.accept(r -> got.set(r.value()));
        AppTest.idleUntil(() -> got.get() != null);
        return got.get();
    }
}
