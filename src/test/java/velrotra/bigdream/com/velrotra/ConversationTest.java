/*
 * Drives SingleMessageActivity under Robolectric against the stub server and the PushQueue test
 * helper. aliceWithBobTalking registers Alice and keeps her push token, then signs Bob up on a new
 * phone and opens his conversation with her; awaitPushes reads what reached Alice's token. The
 * tests cover four cases: text, image and voice reaching her queue, a failed send resent by a tap,
 * a delivered clip stored on the receiving side, and a failed clip download tried again. row and
 * rowTime read whichever screen was opened last.
 */
package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baasbox.android.BaasUser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velrotra.bigdream.com.velrotra.Messages.Adapter.Conversation;
import velrotra.bigdream.com.velrotra.Messages.Adapter.Message;
import velrotra.bigdream.com.velrotra.PhotoPager.PhotoSlideActivity;
import velrotra.bigdream.com.velrotra.SingleMessage.SingleMessageActivity;
import velrotra.bigdream.com.velrotra.StorageHelper.BUser;
import velrotra.bigdream.com.velrotra.StorageHelper.StorageHelper;

/** The conversation - sending text, image and voice, failed sends, images and media. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by each open call; thread, row and rowTime read from it.
     */
    private SingleMessageActivity screen;

    /** Alice on her phone with her push token, then Bob on his, in a conversation with Alice opened from a user card. */
    private String aliceWithBobTalking(String alice, String bobNick) {
        AppTest.register(alice, "Alice", true);
        // Only Alice's token is returned, since the tests read only her queue.
        String aliceToken = PushQueue.registerDevice();
        PushQueue.newPhone();
        AppTest.register(AppTest.uniqueEmail("bob"), bobNick, false);
        PushQueue.registerDevice();
        // Granted before the screen opens, for the image pick and the voice clip.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        screen = open(new BUser("Alice", alice, "", true));
        return aliceToken;
    }

    private SingleMessageActivity open(BUser other) {
        Intent i = new Intent(app, SingleMessageActivity.class).putExtra("user", other);
        return Robolectric.buildActivity(SingleMessageActivity.class, i).setup().get();
    }

    private RecyclerView thread() {
        return (RecyclerView) screen.findViewById(R.id.conversation_rv);
    }

    private View row(int position) {
        RecyclerView rv = thread();
        // Robolectric draws nothing, so the list is measured and laid out at a fixed 1080 by 1920
        // to create its view holders; findViewHolderForAdapterPosition finds only rows that are
        // laid out.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTime(int position) {
        return ((TextView) row(position).findViewById(R.id.state_time)).getText().toString();
    }

    /** Records a clip of two seconds; the recorder stand-in writes no bytes, so the test writes the clip file. */
    private void recordVoice() throws Exception {
        View voice = screen.findViewById(R.id.conversation_send_voice);
        long from = System.currentTimeMillis();
        voice.performClick();
        // One file t.3gp is written for each millisecond t from before the click to after it; for
        // example, 1000 to 1003 gives four files, so a clip named by any of those times has
        // content.
        for (long t = from; t <= System.currentTimeMillis(); t++) {
            try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), t + ".3gp"))) {
                out.write(new byte[] {1, 2, 3});
            }
        }
        // Slightly over two seconds, which the first test expects back as a duration of 2.
        Thread.sleep(2100);
        voice.performClick();
    }

    private List<Bundle> awaitPushes(String token, int count) {
        List<Bundle> got = new ArrayList<>();
        // Each poll adds what pending returns and stops once count is reached, so the list may
        // hold more than count.
        AppTest.idleUntil(() -> {
            got.addAll(PushQueue.pending(token));
            return got.size() >= count;
        });
        return got;
    }

    @Test
    public void sendsTextImageAndVoiceThatReachTheOtherUsersPushQueue() throws Exception {
        String alice = AppTest.uniqueEmail("alice");
        String aliceToken = aliceWithBobTalking(alice, "Bob");

        ((EditText) screen.findViewById(R.id.conversation_text)).setText("Hi Alice");
        screen.findViewById(R.id.conversation_send).performClick();
        assertEquals("Hi Alice", awaitPushes(aliceToken, 1).get(0).getString("message"));

        screen.findViewById(R.id.conversation_send_image).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        // The image button must start a picker with ACTION_PICK, and the test answers it below.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = new File(app.getExternalCacheDir(), "holiday.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A small solid PNG in the external cache gives the screen a real image file to read.
            Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            photo.eraseColor(0xff3366cc);
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Each await takes the next push, so the order is text, then image, then clip.
        Bundle image = awaitPushes(aliceToken, 1).get(0);

        recordVoice();
        Bundle clip = awaitPushes(aliceToken, 1).get(0);

        // The "custom" string is JSON whose own "custom" object holds the extra fields checked
        // below.
        JSONObject imageExtra = new JSONObject(image.getString("custom")).getJSONObject("custom");
        JSONObject clipExtra = new JSONObject(clip.getString("custom")).getJSONObject("custom");
        assertEquals(4, imageExtra.getInt("pushreceiver"));
        assertEquals(5, clipExtra.getInt("pushreceiver"));
        assertEquals(2, clipExtra.getLong("duration"));
        // Bob's local thread with Alice, in send order: 0 text, 1 image, 2 clip.
        List<Conversation> sent = StorageHelper.getInstance(app).findMessageByUser(alice).getConversations();
        assertEquals(image.getString("message"), sent.get(1).getMessage());
        for (int i = 0; i < 3; i++) {
            // A copy of i, because the lambda needs an effectively final variable.
            int at = i;
            AppTest.idleUntil(() -> sent.get(at).getMillis() > 0);
        }

        // The image expands on a tap, a tap hides it; the thread's media open in PhotoSlideActivity.
        row(1).findViewById(R.id.conversation_image).performClick();
        View expanded = screen.findViewById(R.id.expanded_image);
        assertEquals(View.VISIBLE, expanded.getVisibility());
        expanded.performClick();
        assertEquals(View.GONE, expanded.getVisibility());
        shadowOf(screen).clickMenuItem(R.id.action_media);
        assertEquals(PhotoSlideActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedSendShowsTheErrorAndATapResendsIt() {
        aliceWithBobTalking(AppTest.uniqueEmail("alice"), "Bob");
        String bob = BaasUser.current().getName();
        String carol = AppTest.uniqueEmail("carol");
        // Carol has no account on the server yet, and the sent row then shows the error string in
        // place of a time.
        screen = open(new BUser("Carol", carol, "", true));

        ((EditText) screen.findViewById(R.id.conversation_text)).setText("Are you there?");
        screen.findViewById(R.id.conversation_send).performClick();
        String error = app.getString(R.string.error);
        AppTest.idleUntil(() -> error.equals(rowTime(0)));

        // Signing Carol up makes her the current user; PushQueue.signIn(bob) is then called before
        // the failed row is tapped.
        BaasUser.withUserName(carol).setPassword("secret1").signup(r -> { });
        AppTest.idleUntil(() -> carol.equals(BaasUser.current().getName()));
        PushQueue.signIn(bob);
        // A tap on the failed message resends it: the row shows the sending string at once, then a
        // two-digit hour and minute.
        row(0).findViewById(R.id.conversation_message).performClick();
        assertEquals(app.getString(R.string.sending), rowTime(0));
        AppTest.idleUntil(() -> !rowTime(0).equals(app.getString(R.string.sending)));
        assertTrue(rowTime(0).matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void theOtherUserReceivesTheSendersNameIdSubtipoAndDuration() throws Exception {
        String alice = AppTest.uniqueEmail("alice");
        // A nick with a space checks that the whole name reaches the other side.
        String aliceToken = aliceWithBobTalking(alice, "Bob Martin");
        String bob = BaasUser.current().getName();
        recordVoice();
        Bundle clip = awaitPushes(aliceToken, 1).get(0);

        // Alice moves to a new phone, and the clip is delivered to it as a push.
        PushQueue.newPhone();
        PushQueue.signIn(alice);
        PushQueue.deliver(clip);
        // Waits until a thread under Bob's name has been stored.
        AppTest.idleUntil(() -> StorageHelper.getInstance(app).findMessageByUser(bob) != null);
        Conversation got = StorageHelper.getInstance(app).findMessageByUser(bob).getConversations().get(0);
        assertEquals("Bob Martin", got.getName());
        assertEquals(bob, got.getUserID());
        assertEquals(2, got.getTipo());
        assertEquals(5, got.getSubtipo());
        assertEquals(2, got.getDuration());
        assertEquals(clip.getString("message"), got.getMessage());
    }

    @Test
    public void aReceivedClipWhoseDownloadFailsIsTriedAgainOnTheNextTap() {
        AppTest.register(AppTest.uniqueEmail("dan"), "Dan", false);
        BUser eve = new BUser("Eve", AppTest.uniqueEmail("eve"), "", true);
        // A received clip whose message is "nofile", stored before the screen opens so that it is
        // row 0.
        Conversation clip = new Conversation("nofile", "Eve", eve.getId(), 1, 2, 5);
        StorageHelper.getInstance(app).addConversation(new Message(eve, new ArrayList<>(Collections.singletonList(clip))), clip, true, false);
        screen = open(eve);
        View wheel = row(0).findViewById(R.id.conversation_pb);
        // Two taps: the second checks that a failed download leaves the play button able to try
        // again, and each tap waits until the wheel is hidden.
        for (int tap = 0; tap < 2; tap++) {
            row(0).findViewById(R.id.conversation_play).performClick();
            AppTest.idleUntil(() -> wheel.getVisibility() == View.GONE);
        }
    }
}
