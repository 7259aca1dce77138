/*
 * Tests the messages section through real screens. PushQueue switches between simulated phones:
 * one user's sends from a SingleMessageActivity are collected as push bundles and delivered on the
 * other phone. The resulting thread is then checked in the list, opened, backed up and restored on
 * an empty phone. messagesSection builds MainActivity and waits for a non-empty thread list, while
 * row lays the RecyclerView out so its first holder can be read. The second test checks that the
 * backup toast still appears after the activity is recreated mid-request.
 */
package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import velrotra.bigdream.com.velrotra.Messages.ConversationFragment;
import velrotra.bigdream.com.velrotra.SingleMessage.SingleMessageActivity;
import velrotra.bigdream.com.velrotra.StorageHelper.BUser;
import velrotra.bigdream.com.velrotra.StorageHelper.StorageHelper;

/** The messages list - threads, unread badge, opening a thread, backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the main screen on drawer section 3 and returns it once the thread list is there. */
    private MainActivity messagesSection() {
        // Both location permissions are granted before the activity is built, so MainActivity
        // starts with them already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.idleUntil(() -> ((ViewPager) main.findViewById(R.id.container)).getAdapter() != null);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_messages, 0);
        // The wait needs at least one item in the adapter, so this only suits callers that have
        // first created or restored a thread.
        AppTest.idleUntil(() -> list(main) != null && list(main).getAdapter() != null && list(main).getAdapter().getItemCount() > 0);
        return main;
    }

    private static RecyclerView list(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.recyclerView);
    }

    private static View row(MainActivity main) {
        RecyclerView rv = list(main);
        // A RecyclerView creates no view holders until it is measured and laid out; a 1080 by 1920
        // layout makes the first row exist, so findViewHolderForAdapterPosition(0) is not null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(0).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void threadsShowTheLastMessageAndUnreadBadgeOpenAndAreBackedUpThenRestored() {
        String alice = AppTest.uniqueEmail("alice");
        AppTest.register(alice, "Alice", true);
        String aliceToken = PushQueue.registerDevice();

        // Bob, on his phone, writes twice to Alice from her user card.
        PushQueue.newPhone();
        AppTest.register(AppTest.uniqueEmail("bob"), "Bob", false);
        String bob = com.baasbox.android.BaasUser.current().getName();
        Intent card = new Intent(app, SingleMessageActivity.class).putExtra("user", new BUser("Alice", alice, "", true));
        SingleMessageActivity chat = Robolectric.buildActivity(SingleMessageActivity.class, card).setup().get();
        List<Bundle> pushes = new ArrayList<>();
        for (String line : new String[] {"Hello", "Are you free tonight?"}) {
            ((EditText) chat.findViewById(R.id.conversation_text)).setText(line);
            chat.findViewById(R.id.conversation_send).performClick();
            // Each sent line should raise the collected push count by one: 1 after "Hello", 2
            // after the second line. addAll is true only when the poll returned new bundles, so
            // the size is checked only on that poll.
            int expected = pushes.size() + 1;
            AppTest.idleUntil(() -> pushes.addAll(PushQueue.pending(aliceToken)) && pushes.size() == expected);
        }

        // Alice's phone receives them.
        PushQueue.newPhone();
        PushQueue.signIn(alice);
        for (Bundle push : pushes) {
            PushQueue.deliver(push);
            // Waits until a thread for Bob exists; after the first delivery this already holds, so
            // the second delivery gets no separate wait.
            AppTest.idleUntil(() -> StorageHelper.getInstance(app).findMessageByUser(bob) != null);
        }
        MainActivity main = messagesSection();
        View row = row(main);
        assertEquals("Bob", text(row, R.id.state_name));
        assertEquals("Are you free tonight?", text(row, R.id.state_message));
        // Both deliveries are unread, so the badge shows 2 and the preview shows the later line.
        assertEquals("2", text(row, R.id.message_newNumber));

        row.findViewById(R.id.container_recycler).performClick();
        AppTest.idleUntil(() -> ((ViewPager) main.findViewById(R.id.container)).getCurrentItem() == 1);
        assertEquals(bob, ConversationFragment.openedUser.getId());
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.conversation_rv)).getAdapter().getItemCount());
        // Opening the thread resets its stored unread count to zero.
        assertEquals(0, StorageHelper.getInstance(app).findMessageByUser(bob).getNewMessages());

        // Back returns the pager to page 0, then the backup action is clicked from the options
        // menu, and the wait ends on the complete_backup toast.
        main.onBackPressed();
        assertEquals(0, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        shadowOf(main).clickMenuItem(R.id.action_backup);
        String done = app.getString(R.string.complete_backup);
        AppTest.idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));

        // A phone with no threads, Alice signed in: the list fills from the backup.
        PushQueue.newPhone();
        PushQueue.signIn(alice);
        // The fresh phone starts with no stored messages, so the row below can only come from the
        // backup on the server.
        assertEquals(0, StorageHelper.getInstance(app).sStorage.getMessages().size());
        row = row(messagesSection());
        assertEquals("Bob", text(row, R.id.state_name));
        assertEquals("Are you free tonight?", text(row, R.id.state_message));
    }

    @Test
    public void aBackupAnsweredAfterTheScreenIsTurnedStillToasts() {
        PushQueue.newPhone();
        AppTest.register(AppTest.uniqueEmail("carl"), "Carl", false);
        // A bare push whose custom payload is an empty JSON object is enough to create one stored
        // thread, which gives the list its row.
        Bundle hi = new Bundle();
        hi.putString("custom", "{}");
        PushQueue.deliver(hi);
        AppTest.idleUntil(() -> StorageHelper.getInstance(app).findMessageByUser("") != null);
        MainActivity main = messagesSection();
        shadowOf(main).clickMenuItem(R.id.action_backup);
        row(main).findViewById(R.id.container_recycler).performClick(); // the thread is open when the screen turns
        // Backup is requested and the thread opened before recreate, so the answer reaches an
        // activity rebuilt after the request; the test passes only if the toast still shows.
        main.recreate();
        String done = app.getString(R.string.complete_backup);
        AppTest.idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
    }
}
