/*
 * Exercises the incoming-message path. A message one user sends is fetched from the recipient's
 * push queue with PushQueue.pending and delivered to MyGcmListenerService, which stores it through
 * StorageHelper, posts a notification and sends a local "pushreceiver" broadcast. The first test
 * follows this through to the notification tap opening MainActivity and then
 * SingleMessageActivity. The second test feeds hand-built bundles to check how the nested "custom"
 * JSON fields, their defaults and the blocked list are applied. freshPhone resets static state
 * shared across tests before each one: the StorageHelper singleton, the opened conversation user
 * and the message-screen flag.
 */
package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.baasbox.android.BaasUser;
import com.baasbox.android.json.JsonArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import velrotra.bigdream.com.velrotra.Messages.Adapter.Conversation;
import velrotra.bigdream.com.velrotra.Messages.Adapter.Message;
import velrotra.bigdream.com.velrotra.Messages.ConversationFragment;
import velrotra.bigdream.com.velrotra.Messages.MessageFragment;
import velrotra.bigdream.com.velrotra.SingleMessage.SingleMessageActivity;
import velrotra.bigdream.com.velrotra.StorageHelper.BUser;
import velrotra.bigdream.com.velrotra.StorageHelper.StorageHelper;

/** A message pushed by the server is stored, notified, redraws the list and opens its thread. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {

    private Application app;

    /**
     * Statics outlive a single test in the same JVM, so a stored thread or a screen marked open by
     * an earlier test could otherwise affect this one.
     */
    @Before
    public void freshPhone() {
        app = RuntimeEnvironment.getApplication();
        StorageHelper.sStorageHelper = null;
        ConversationFragment.openedUser = null;
        MessageFragment.active = false;
    }

    /** Runs the push registration the signup starts; each user gets its own install's token. */
    private String pushToken() {
        // Clearing the instance-id preferences and the stored token makes registerDevice obtain a
        // new token, so Bea and Anna each get a separate queue.
        app.getSharedPreferences("gms_instance_id", Context.MODE_PRIVATE).edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("GcmToken").commit();
        return PushQueue.registerDevice();
    }

    private static Bundle push(String message, String custom) {
        Bundle b = new Bundle();
        b.putString("message", message);
        b.putString("custom", custom);
        return b;
    }

    @Test
    public void pushedMessageIsStoredNotifiedRedrawnAndOpensItsThread() throws Exception {
        BaasUser bea = AppTest.register(AppTest.uniqueEmail("recv-b"), "Bea", true);
        String beaToken = pushToken();
        BaasUser anna = AppTest.register(AppTest.uniqueEmail("recv-a"), "Anna M", true);
        pushToken();

        // Anna writes to Bea from the conversation screen.
        Intent toBea = new Intent(app, SingleMessageActivity.class).putExtra("user", new BUser("Bea", bea.getName(), "", true));
        ActivityController<SingleMessageActivity> chat = Robolectric.buildActivity(SingleMessageActivity.class, toBea).setup();
        ((EditText) chat.get().findViewById(R.id.conversation_text)).setText("Hello Bea");
        chat.get().findViewById(R.id.conversation_send).performClick();
        // The send stores the conversation locally right away; the wait ends once its millis is
        // set.
        Conversation sent = StorageHelper.getInstance(app).findMessageByUser(bea.getName()).getConversations().get(0);
        AppTest.idleUntil(() -> sent.getMillis() > 0);
        chat.pause().stop().destroy();

        // Bea's phone: her session, her token's queue, no stored threads.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // Dropping the singleton and logging in as Bea with the password "secret1" used at signup
        // makes storage start empty for her.
        StorageHelper.sStorageHelper = null;
        BaasUser.withUserName(bea.getName()).setPassword("secret1").login(r -> { });
        AppTest.idleUntil(() -> BaasUser.current() != null && bea.getName().equals(BaasUser.current().getName()));
        List<Bundle> pushes = PushQueue.pending(beaToken);
        // pending empties Bea's queue while reading it, and exactly one push, Anna's message, must
        // be there.
        assertEquals(1, pushes.size());

        List<String> redrawn = new ArrayList<>();
        // The local "pushreceiver" broadcast carries the sender's user name in the "user" extra;
        // each one is recorded here.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                redrawn.add(intent.getStringExtra("user"));
            }
        }, new IntentFilter("pushreceiver"));
        PushQueue.deliver(pushes.get(0));
        AppTest.idleUntil(() -> !redrawn.isEmpty());
        // The redraw names Anna's user name, not her display name "Anna M".
        assertEquals(anna.getName(), redrawn.get(0));

        Message thread = StorageHelper.getInstance(app).findMessageByUser(anna.getName());
        Conversation got = thread.getConversations().get(0);
        assertEquals("Hello Bea", got.getMessage());
        assertEquals("Anna M", got.getName());
        assertEquals(2, got.getTipo());
        // The received message counts as one new message in Anna's thread.
        assertEquals(1, thread.getNewMessages());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, titled with the sender's display name and showing
        // the message body.
        AppTest.idleUntil(() -> shadowOf(nm).size() == 1);
        Notification note = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Anna M", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello Bea", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The notification opens the main screen, which opens the thread.
        Intent tapped = shadowOf(note.contentIntent).getSavedIntent();
        // The notification's saved intent starts MainActivity, which must start
        // SingleMessageActivity in turn; the loop skips any other activity started on the way.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        while (next != null && !SingleMessageActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(next);
        SingleMessageActivity single = Robolectric.buildActivity(SingleMessageActivity.class, next).setup().get();
        assertEquals("Anna M", single.getTitle().toString());
        RecyclerView rv = (RecyclerView) single.findViewById(R.id.conversation_rv);
        // Opening the thread shows its single row and must reset the thread's new-message count to
        // 0.
        AppTest.idleUntil(() -> rv.getChildCount() == 1);
        assertTrue(hasText(rv, "Hello Bea"));
        assertEquals(0, StorageHelper.getInstance(app).findMessageByUser(anna.getName()).getNewMessages());

        // Started without a user, it opens empty and back leaves it.
        SingleMessageActivity empty = Robolectric.buildActivity(SingleMessageActivity.class).setup().get();
        // With no "user" extra the activity still builds, and back must finish it.
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
    }

    /**
     * Depth-first search of the view tree; contentEquals compares the CharSequence text directly,
     * so a styled text still matches.
     */
    private static boolean hasText(android.view.View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (hasText(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void bundleFieldsDefaultsAndBlockedSenders() throws Exception {
        BaasUser me = AppTest.register(AppTest.uniqueEmail("recv-rules"), "Rita", true);
        StorageHelper sh = StorageHelper.getInstance(app);
        // A thread for user id "known" is put straight into storage, so pushes naming that userID
        // are appended to it.
        Message known = new Message(new BUser("Ann", "known", "", true), new CopyOnWriteArrayList<Conversation>());
        sh.sStorage.getMessages().add(known);

        // The bundle's custom JSON nests a second "custom" object: the URL-encoded name "Anna%20M"
        // is stored as "Anna M", pushreceiver 5 becomes the subtipo, and the duration 12 is kept.
        PushQueue.deliver(push("clip1", "{\"custom\":{\"custom\":\"Anna%20M\",\"userID\":\"known\",\"pushreceiver\":5,\"duration\":12}}"));
        Conversation clip = known.getConversations().get(0);
        assertEquals("Anna M", clip.getName());
        assertEquals("clip1", clip.getMessage());
        assertEquals(5, clip.getSubtipo());
        assertEquals(12, clip.getDuration());

        // The duration is kept for clips only; a missing name is "Someone".
        PushQueue.deliver(push("img1", "{\"custom\":{\"userID\":\"known\",\"pushreceiver\":4,\"duration\":7}}"));
        Conversation image = known.getConversations().get(1);
        assertEquals("Someone", image.getName());
        assertEquals(4, image.getSubtipo());
        assertEquals(0, image.getDuration());

        // Unreadable extras: a text from "Someone" without a user id, kept in a thread of its own.
        PushQueue.deliver(push("plain", "not json"));
        // Unparseable extras carry no user id, so the message goes to a thread keyed by the empty
        // string.
        AppTest.idleUntil(() -> sh.findMessageByUser("") != null);
        Conversation plain = sh.findMessageByUser("").getConversations().get(0);
        assertEquals("Someone", plain.getName());
        // Without readable extras, the subtipo defaults to 3.
        assertEquals(3, plain.getSubtipo());
        // No extras at all: the same defaults.
        PushQueue.deliver(push("bare", null));
        // A null "custom" appends to the same empty-key thread as the second conversation.
        assertEquals("bare", sh.findMessageByUser("").getConversations().get(1).getMessage());

        // Adding "known" to the private blockedList makes the next push from that id be dropped,
        // so the thread keeps 2 conversations.
        me.getScope(BaasUser.Scope.PRIVATE).put("blockedList", JsonArray.of("known"));
        PushQueue.deliver(push("blocked", "{\"custom\":{\"userID\":\"known\"}}"));
        assertEquals(2, known.getConversations().size());
    }
}
