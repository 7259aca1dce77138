/*
 * Checks the stored message threads kept by the StorageHelper singleton: sorting, the three paths
 * of addConversation, reloading from default preferences, media filtering, and push notifications
 * with their ids, texts and suppression. freshStorage gives each test a fresh singleton and
 * cleared static UI flags. Tests build threads with thread and conv and read notifications through
 * the Robolectric shadow of NotificationManager.
 */
package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import velrotra.bigdream.com.velrotra.Messages.Adapter.Conversation;
import velrotra.bigdream.com.velrotra.Messages.Adapter.Message;
import velrotra.bigdream.com.velrotra.Messages.ConversationFragment;
import velrotra.bigdream.com.velrotra.Messages.MessageFragment;
import velrotra.bigdream.com.velrotra.StorageHelper.BUser;
import velrotra.bigdream.com.velrotra.StorageHelper.StorageHelper;

/** The rules of the stored threads: order, the three ways in, unread counts, media, notifications. */
@RunWith(RobolectricTestRunner.class)
public class StorageHelperTest {

    private Application app;
    private SharedPreferences prefs;
    private StorageHelper sh;
    private NotificationManager nm;
    /**
     * The notification id expected for user abcd: the String hash of the whole id.
     */
    private static final int ABCD = "abcd".hashCode();
    private ShadowNotificationManager notes;

    @Before
    public void freshStorage() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The singleton and these static flags outlive a test, so they are cleared. A null
        // singleton makes getInstance load again from preferences, and with no open thread or
        // active list nothing hides notifications.
        StorageHelper.sStorageHelper = null;
        ConversationFragment.openedUser = null;
        MessageFragment.active = false;
        sh = StorageHelper.getInstance(app);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notes = shadowOf(nm);
    }

    /**
     * In these tests subtipo 3 is plain text, 4 an image and 5 audio, as the notification texts
     * below show; every conversation is from Ann.
     */
    private static Conversation conv(String user, long millis, int subtipo, String text) {
        return new Conversation(text, "Ann", user, millis, 2, subtipo);
    }

    /**
     * Puts the thread straight into the in-memory list, bypassing addConversation, so no unread
     * count changes here.
     */
    private Message thread(String user, long... millis) {
        Message mes = new Message(new BUser("Ann", user, "", true), new CopyOnWriteArrayList<Conversation>());
        for (long m : millis) {
            mes.getConversations().add(conv(user, m, 3, "hi"));
        }
        sh.sStorage.getMessages().add(mes);
        return mes;
    }

    private String text(int id) {
        // Throws NullPointerException if nothing is posted under the id.
        return notes.getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void threadsSortByLastMessageWithFailedSendsLast() {
        // Expected order: o (4000 then 1000) before n (3000), and f last although it holds 5000,
        // since its last entry is -1.
        Message failed = thread("f", 5000, -1);
        Message newer = thread("n", 3000);
        Message older = thread("o", 4000, 1000);
        sh.sort();
        assertEquals(Arrays.asList(older, newer, failed), sh.sStorage.getMessages());
    }

    @Test
    public void addConversationTakesThreeWaysEachCountingOneUnreadAndSaving() {
        Conversation first = conv("ann", 1, 3, "one");
        Message ann = new Message(new BUser("Ann", "ann", "", true), new CopyOnWriteArrayList<>(Collections.singletonList(first)));
        // A thread not yet stored is added with the conversation already inside it, and its unread
        // count goes to 1.
        sh.addConversation(ann, first, true, false);
        assertSame(ann, sh.findMessageByUser("ann"));
        assertEquals(1, ann.getNewMessages());

        // nuevo: the thread is the one stored for the conversation's user, whatever is passed.
        sh.addConversation(null, conv("ann", 2, 3, "two"), false, true);
        assertEquals(2, ann.getConversations().size());
        assertEquals(2, ann.getNewMessages());

        // Otherwise the conversation goes into the given thread.
        Message bob = thread("bob");
        // The conversation names ann but lands in bob, and ann's thread is untouched.
        sh.addConversation(bob, conv("ann", 3, 3, "three"), false, false);
        assertEquals(1, bob.getConversations().size());
        assertEquals(2, ann.getConversations().size());

        // Dropping the singleton forces a reload from preferences. These asserts therefore prove
        // that addConversation saved both the text and the unread count.
        StorageHelper.sStorageHelper = null;
        StorageHelper again = StorageHelper.getInstance(app);
        Message saved = again.findMessageByUser("ann");
        assertEquals("two", saved.getConversations().get(1).getMessage());
        assertEquals(2, saved.getNewMessages());
        again.resetNewMessages(saved);
        // resetNewMessages saves too: a fresh reload reads 0.
        StorageHelper.sStorageHelper = null;
        assertEquals(0, StorageHelper.getInstance(app).findMessageByUser("ann").getNewMessages());
        assertNull(StorageHelper.getInstance(app).findMessageByUser("carl"));
    }

    @Test
    public void unreadableStorageStartsEmpty() {
        // Text that is not valid JSON is discarded: storage starts empty and the key is rewritten
        // as an empty object.
        prefs.edit().putString("conversationskeys", "[broken").commit();
        StorageHelper.sStorageHelper = null;
        assertTrue(StorageHelper.getInstance(app).sStorage.getMessages().isEmpty());
        assertEquals("{}", prefs.getString("conversationskeys", null));
    }

    @Test
    public void mediaAreTheImagesWithAFile() {
        Message m = thread("m", 1);
        // Audio and an image whose text is only spaces do not count. The image naming file1 does,
        // and getMedia returns just that one.
        m.getConversations().add(conv("m", 2, 5, "clip"));
        m.getConversations().add(conv("m", 3, 4, "  "));
        assertFalse(sh.hasMedia(m));
        Conversation image = conv("m", 4, 4, "file1");
        m.getConversations().add(image);
        assertTrue(sh.hasMedia(m));
        assertEquals(Collections.singletonList(image), sh.getMedia(m));
    }

    @Test
    public void pushNotifiesUnderAnIdFromTheUserIdWithItsLabel() {
        Message m = thread("abcd", 1);
        // The push is appended to the stored thread of its user, which gains one unread message.
        sh.addConversationPush(conv("abcd", 2, 4, "file9"));
        assertEquals(2, m.getConversations().size());
        assertEquals(1, m.getNewMessages());
        // The id comes from the whole user id.
        Notification n = notes.getNotification(ABCD);
        assertEquals("Ann", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Image", text(ABCD));
        assertNotNull(n.sound);

        // For the same user and id, the audio note replaces the image one and shows the duration
        // in seconds; only one notification stays.
        Conversation clip = conv("abcd", 3, 5, "file10");
        clip.setDuration(12);
        sh.addConversationPush(clip);
        assertEquals("Audio 12s", text(ABCD));
        assertEquals(1, notes.size());

        // Clearing the unread count also cancels the user's notification.
        sh.resetNewMessages(m);
        assertEquals(0, notes.size());

        thread("ab", 1);
        sh.addConversationPush(conv("ab", 2, 3, "hello"));
        assertEquals("hello", text("ab".hashCode()));

        // Another user with the same fourth character keeps a notification of his own.
        thread("xyzd", 1);
        sh.addConversationPush(conv("abcd", 4, 3, "back"));
        sh.addConversationPush(conv("xyzd", 2, 3, "hey"));
        assertEquals("back", text(ABCD));
    }

    @Test
    public void afterAResetTheThreadsAreEmptyAndPushesAreKept() {
        thread("ann", 1);
        // After resetStorage the list is empty but usable: a new thread still takes pushes.
        sh.resetStorage();
        assertNull(sh.findMessageByUser("ann"));
        thread("bo", 1);
        sh.addConversationPush(conv("bo", 2, 3, "again"));
        assertEquals(2, sh.findMessageByUser("bo").getConversations().size());
    }

    @Test
    public void settingsAndAnOpenThreadDecideTheNotification() {
        Message m = thread("abcd", 1);
        // With sound off, a notification still appears, just silent.
        prefs.edit().putBoolean("pref_notifications_sound", false).commit();
        sh.addConversationPush(conv("abcd", 2, 3, "quiet"));
        assertEquals("quiet", text(ABCD));
        assertNull(notes.getNotification(ABCD).sound);

        // An open conversation with a different user does not stop the notification.
        ConversationFragment.openedUser = new BUser("Bob", "bob", "", false);
        sh.addConversationPush(conv("abcd", 3, 3, "other open"));
        assertEquals("other open", text(ABCD));

        // After cancelAll, each of three cases posts nothing: this user's thread open, the message
        // list active, or notifications off. All six conversations are stored anyway.
        nm.cancelAll();
        ConversationFragment.openedUser = m.getUser();
        sh.addConversationPush(conv("abcd", 4, 3, "this open"));
        ConversationFragment.openedUser = null;
        MessageFragment.active = true;
        sh.addConversationPush(conv("abcd", 5, 3, "list open"));
        MessageFragment.active = false;
        prefs.edit().putBoolean("pref_notifications", false).commit();
        sh.addConversationPush(conv("abcd", 6, 3, "off"));
        assertEquals(0, notes.size());
        assertEquals(6, m.getConversations().size());
    }
}
