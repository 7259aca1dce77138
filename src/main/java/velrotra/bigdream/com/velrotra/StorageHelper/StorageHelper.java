/*
 * Keeps the app's message threads in one shared helper. The Storage object is loaded from a JSON
 * string in default SharedPreferences, sorted, changed by the add, reset and update methods, and
 * written back by save() after each change. Pushes enter through addConversationPush, which
 * appends to the sender's thread or, for an unknown sender, fetches the user from BaasBox in a
 * callback and starts a thread. Either path bumps the unread count, saves, posts a system
 * notification and sends a local "pushreceiver" broadcast. Notification ids come from the user id,
 * so resetNewMessages and removeNotifications cancel what sendNotification posted.
 */
package velrotra.bigdream.com.velrotra.StorageHelper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.baasbox.android.BaasException;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;

import velrotra.bigdream.com.velrotra.MainActivity;
import velrotra.bigdream.com.velrotra.Messages.Adapter.Conversation;
import velrotra.bigdream.com.velrotra.Messages.Adapter.Message;
import velrotra.bigdream.com.velrotra.Messages.ConversationFragment;
import velrotra.bigdream.com.velrotra.Messages.MessageFragment;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.UploadPhotoHelper;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByAnonymousUsers;
import velrotra.bigdream.com.velrotra.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;

public class StorageHelper {

    /**
     * Preference key under which the whole Storage is kept as a single JSON string; the
     * constructor reads it and save() overwrites it.
     */
    private static final String  CONV_MESSA  = "conversationskeys";
    /**
     * The most recently constructed helper; getInstance returns it instead of building another, so
     * callers share one Storage.
     */
    public static StorageHelper sStorageHelper;
    /**
     * In-memory copy of all threads; it is public, so other code can read or replace it, and
     * setsStorage also writes the replacement through to preferences.
     */
    public Storage sStorage;
    private Context mContext;
    /**
     * Default shared preferences of the context given to the constructor; every save() writes
     * here.
     */
    SharedPreferences prefs;

    public StorageHelper(Context c) {
        // The application context: the helper is kept statically and outlives any activity.
        mContext = c.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // sStorage is an instance field that is still null in a fresh object, so this branch runs
        // on every construction.
        if (sStorage == null) {
            // A missing key reads as "{}", which Gson turns into a Storage whose list stays null
            // until getMessages creates it.
            try {String json = prefs.getString(CONV_MESSA, "{}");
                Gson gson = new Gson();
                sStorage = gson.fromJson(json, Storage.class);
            } catch (Exception e) {
                // JSON that fails to parse is overwritten with "{}", so the next load does not
                // fail the same way, and the helper starts with an empty Storage.
                prefs.edit().putString(CONV_MESSA, "{}").commit();
                Gson gson = new Gson();
                sStorage = gson.fromJson("{}", Storage.class);
            }
        }
        // The helper registers itself as the shared instance even when it is built directly rather
        // than through getInstance.
        sStorageHelper = this;
        sort();
    }

    /**
     * Returns the shared helper if one exists, otherwise builds one, and the constructor registers
     * it.
     */
    public static StorageHelper getInstance(Context context) {

        StorageHelper storage = null;
        if (sStorageHelper != null) {
            // The caller's application context replaces the previous one, and later notifications
            // and broadcasts use it.
            sStorageHelper.mContext = context.getApplicationContext();
            storage = sStorageHelper;
        } else {
            storage = new StorageHelper(context);
        }

        return storage;
    }

    public Message findMessageByUser(String userID) {

        if (sStorage.getMessages() == null || sStorage.getMessages().size() == 0) {
            return null;
        }

        // Linear scan that returns the first thread whose user id equals userID; an empty list or
        // an id with no match gives null.
        for (Message message : sStorage.getMessages()) {
            if (message.getUser().getId().equals(userID)) {
                return message;
            }
        }

        return null;

    }

    public void sort() {

        if (sStorage.getMessages() != null && sStorage.getMessages().size() > 0) {
            // Any exception thrown while sorting is printed and swallowed, so construction and
            // other callers carry on with whatever order the list then has.
            try {
                // Orders messages by the time of their last conversation; -1 millis sorts last
                Collections.sort(sStorage.getMessages(), new Comparator<Message>() {
                    @Override
                    public int compare(Message lhs, Message rhs) {
                        int result = 0;

                        // A thread with no conversations compares equal to every other thread, so
                        // it has no fixed place in the order.
                        if (lhs.getConversations().size() > 0 && rhs.getConversations().size() > 0) {
                            long millis_one = lhs.getConversations().get(lhs.getConversations().size() - 1).getMillis();
                            long millis_two = rhs.getConversations().get(rhs.getConversations().size() - 1).getMillis();

                            if (millis_one == -1) {
                                result = (millis_two == -1) ? 0 : 1;
                            } else if (millis_two == -1) {
                                result = -1;
                            } else if (millis_one > millis_two) {
                                result = 1;
                            } else if (millis_one == millis_two) {
                                result = 0;
                            } else {
                                result = -1;
                            }
                        }
                        return result;
                    }

                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Three cases. With newMessage, mes itself is appended as a new thread and conv is not used.
     * Otherwise, with nuevo, the thread is looked up by conv's user id, and one must already exist
     * because the lookup result is dereferenced. In the remaining case conv goes straight onto
     * mes. Each path bumps the unread count first.
     */
    public void addConversation(Message mes, Conversation conv, boolean newMessage, boolean nuevo) {

        if (newMessage) {
            increaseMessage(mes);
            sStorage.getMessages().add(mes);
        } else {
            if (nuevo) {
                Message existing_message = findMessageByUser(conv.getUserID());
                increaseMessage(existing_message);
                existing_message.getConversations().add(conv);
            } else {
                increaseMessage(mes);
                mes.getConversations().add(conv);
            }
        }
        // increaseMessage has already saved, but before the list changed; this second save
        // persists the added thread or conversation.
        save();
    }

    /**
     * Adds one to the unread count and saves at once. A null message is ignored, and a
     * NullPointerException during the update is reported to Firebase Crash instead of being
     * thrown.
     */
    private void increaseMessage(Message mes) {
        if (mes != null) {
            try {
                int i = mes.getNewMessages();
                mes.setNewMessages(i + 1);
                save();
            } catch (NullPointerException e) {
                FirebaseCrash.report(e);
            }
        }
    }

    /**
     * Marks a thread as read: the unread count goes to zero, the change is saved, and the
     * notification for its user is cancelled by the same hashed id.
     */
    public void resetNewMessages(Message mes) {
        if (mes != null) {
            mes.setNewMessages(0);
            save();
            removeNotifications(mes.getUser().getId());
        }
    }

    /**
     * For a known sender everything happens synchronously. The conversation is added before
     * increaseMessage, so that method's save already includes it. For an unknown sender the work
     * continues asynchronously in createNewMessage.
     */
    public void addConversationPush(final Conversation conv) {

        Message mes = findMessageByUser(conv.getUserID());
        if (mes != null) {
            mes.getConversations().add(conv);
            increaseMessage(mes);
            save();
            sendNotification(conv.getName(), conv.getMessage(), mes.getUser(), conv.getSubtipo(), conv.getDuration());
            sendBroadcast(conv.getUserID());
        } else {
            createNewMessage(conv);
        }

    }

    /**
     * The list change, the save, the notification and the broadcast all run inside the
     * BaasUser.fetch callback, so they happen only after the fetch completes.
     */
    private void createNewMessage(final Conversation conv) {

        BaasUser.fetch(conv.getUserID(), new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> result) {
                // In both branches the new thread starts with the pushed conversation as its only
                // entry.
                final List<Conversation> listC = new ArrayList<>();
                listC.add(conv);
                if (result.isSuccess()) {


                    try {
                        BaasUser user = result.get();

                        // If either BaasException occurs (reading the result or the anonymous
                        // fields), it is printed and the push is dropped: no thread, notification
                        // or broadcast is created.
                        try {
                            VisibleByAnonymousUsers vba = Utils.anonymousUsers(user);

                            BUser buser = new BUser(vba.getNick(), user.getName(), vba.getProfileimage(), vba.isFemale());
                            Message newMessage = new Message(buser, listC);
                            increaseMessage(newMessage);
                            sStorage.getMessages().add(newMessage);
                            save();
                            sendNotification(conv.getName(), conv.getMessage(), buser, conv.getSubtipo(), conv.getDuration());
                            sendBroadcast(buser.getId());
                        } catch (BaasException e) {
                            e.printStackTrace();
                        }

                    } catch (BaasException e) {
                        e.printStackTrace();
                    }


                } else {

                    // When the fetch fails, a placeholder user is built from the push itself: the
                    // sender name as nick, the push user id, an empty photo and the female flag
                    // set to true. Because the photo is empty, the notification below has no large
                    // icon.
                    BUser buser = new BUser(conv.getName(), conv.getUserID(), "", true);
                    Message newMessage = new Message(buser, listC);
                    increaseMessage(newMessage);
                    sStorage.getMessages().add(newMessage);
                    save();

                    sendNotification(conv.getName(), conv.getMessage(), buser, conv.getSubtipo(), conv.getDuration());
                    sendBroadcast(buser.getId());
                }
            }
        });

    }

    /**
     * A local broadcast with action "pushreceiver" and the sender id under "user"; only receivers
     * registered with LocalBroadcastManager in this process receive it.
     */
    private void sendBroadcast(String userId) {
        Intent i = new Intent("pushreceiver");
        i.putExtra("user", userId);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    /**
     * Posts the notification unless the message list is active, this user's conversation is open,
     * or pref_notifications is off. The whole body is wrapped so that any exception is reported
     * rather than thrown.
     */
    private void sendNotification(final String nick, final String message, final BUser user, final int subtype, long duration) {
        if (mContext != null) {
            try {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                Boolean openedUser = false;
                try {

                    // These static flags from the fragments decide whether the user is already
                    // looking at messages. A NullPointerException while reading them counts as not
                    // opened, so the notification still shows.
                    boolean messageActive = MessageFragment.active;
                    boolean notOpened = true;
                    // notOpened is false only when the open conversation belongs to this same user
                    // id.
                    if (ConversationFragment.openedUser == null || !ConversationFragment.openedUser.getId().equals(user.getId())) {
                        notOpened = true;
                    } else {
                        notOpened = false;
                    }

                    openedUser = messageActive || !notOpened;

                } catch (NullPointerException e) {
                    openedUser = false;
                    FirebaseCrash.report(e);
                }

                if (prefs.getBoolean("pref_notifications", true) && !openedUser) {

                    Intent intent;
                    if (MainActivity.running || ConversationFragment.openedUser != null) {
                        intent = new Intent(mContext, MainActivity.class);
                    } else {
                        intent = new Intent(mContext, MainActivity.class);
                    }

                    // With CLEAR_TOP and SINGLE_TOP together, a MainActivity already on top
                    // receives the intent through onNewIntent instead of a new instance being
                    // created.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    // The "user" key is the same one SingleMessageActivity reads as ARG_USER.
                    intent.putExtra("user", user);
                    intent.putExtra("login", MainActivity.TYPE_MESSAGE);

                    // The per-user id serves as both the PendingIntent request code and the
                    // notification id. Each sender therefore gets its own intent, and a newer
                    // message from the same sender replaces the one already shown.
                    final int id = getIntUser(user.getId());

                    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, id, intent, PendingIntent.FLAG_ONE_SHOT);

                    String nick_message = message;
                    // Subtype 4 shows the image string instead of the text, and subtype 5 shows
                    // the audio string plus the duration: a duration of 12 gives "<audio> 12s".
                    // Locale.ENGLISH keeps the digits ASCII.
                    if (subtype == 4) {
                        nick_message = mContext.getString(R.string.image);
                    } else if (subtype == 5) {
                        nick_message = String.format(Locale.ENGLISH, "%s %ss", mContext.getString(R.string.audio), duration);
                    }

                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(nick)
                            .setContentText(nick_message)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

                    // With sound turned off, only the default lights remain and the sound set
                    // above is cleared.
                    if (!prefs.getBoolean("pref_notifications_sound", true)) {
                        notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                        notificationBuilder.setSound(null);
                    }

                    final NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    // With a photo URL, notify waits for the download callback. If cropping throws
                    // a NullPointerException, for example on a null bitmap, the notification goes
                    // out without a large icon.
                    if (user.getPhoto_url() != null && !user.getPhoto_url().isEmpty()) {

                        try {
                            new UploadPhotoHelper(mContext).getPicture(user.getPhoto_url(), new UploadPhotoHelper.onGettingPicture() {
                                @Override
                                public void onPictureDownloaded(Bitmap bitmap) {
                                    try {
                                        bitmap = getCroppedBitmap(bitmap, user);
                                        notificationBuilder.setLargeIcon(bitmap);
                                    } catch (NullPointerException ignored) {

                                    }

                                    notificationManager.notify(id, notificationBuilder.build());
                                }
                            });
                        } catch (Exception e) {
                            FirebaseCrash.report(e);
                            e.printStackTrace();
                            notificationManager.notify(id, notificationBuilder.build());
                        }
                    } else {
                        notificationManager.notify(id, notificationBuilder.build());
                    }
                }
            } catch (Exception e) {
                FirebaseCrash.report(e);
            }
        }

    }

    /**
     * Works in two passes: it clips the picture to a circle, then draws a 2px ring around it, in
     * the accent colour for female users and the primary colour otherwise.
     */
    private Bitmap getCroppedBitmap(Bitmap bitmap, BUser user) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);

        // Clears the new bitmap to fully transparent so that everything outside the circle stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(0xff424242);

        // The radius is half the width: a 100x100 picture gets a circle centred at (50,50) with
        // radius 50 that touches all four edges.
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);

        // SRC_IN keeps the picture's pixels only where the circle was painted. Only the circle's
        // alpha matters, so the grey colour itself never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, rect, rect, paint);

        Bitmap bmOverlay = Bitmap.createBitmap(output.getWidth(), output.getHeight(), output.getConfig());
        Canvas canvasOverlay = new Canvas(bmOverlay);
        Paint paintOverlay = new Paint();

        if (user.isFemale()) {
            paintOverlay.setColor(ContextCompat.getColor(mContext, R.color.colorAccent));
        } else {
            paintOverlay.setColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        }

        paintOverlay.setAntiAlias(true);
        // Copies the circular picture unchanged onto the overlay before the ring is drawn over it.
        canvasOverlay.drawBitmap(output, new Matrix(), null);
        paintOverlay.setStrokeWidth(2);
        paintOverlay.setStyle(Paint.Style.STROKE);
        // The stroke is centred on a radius of half the height, so on a square picture only the
        // inner half of the 2px ring falls inside the bitmap.
        canvasOverlay.drawCircle(output.getWidth() / 2, output.getHeight() / 2, output.getHeight() / 2, paintOverlay);

        return bmOverlay;


    }

    // Derives a notification id from the whole user id
    private int getIntUser(String userId) {
        int notificationId = 0;

        if (userId != null) {
            // Every character counts, so two users rarely share an id; null gives 10.
            notificationId = userId.hashCode();
        } else {
            notificationId = 10;
        }

        return notificationId;
    }

    /**
     * Cancels the notification that sendNotification posted for this user by recomputing the same
     * hashed id; a null id or a missing context does nothing.
     */
    public void removeNotifications(String userID) {
        if (userID != null && mContext != null) {

            try {
                NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                final int id = getIntUser(userID);
                notificationManager.cancel(id);
            } catch (NullPointerException e) {
                FirebaseCrash.report(e);
            }
        }
    }

    /**
     * Refreshes the stored user's gender and photo from the fetched user's anonymous-visible
     * fields and saves, leaving the nick unchanged. A BaasException is thrown before any change,
     * so msg stays untouched and unsaved.
     */
    public void updateUser(BaasUser user, Message msg) {

        try {
            VisibleByAnonymousUsers vba = Utils.anonymousUsers(user);

            msg.getUser().setFemale(vba.isFemale());
            msg.getUser().setPhoto_url(vba.getProfileimage());

            save();

        } catch (BaasException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the whole Storage and writes it synchronously with commit(). A
     * ConcurrentModificationException during serialization is reported and this save is skipped,
     * so the previous JSON stays in place.
     */
    public void save() {
        try {
            String json = new Gson().toJson(sStorage);
            prefs.edit().putString(CONV_MESSA, json).commit();
        } catch (ConcurrentModificationException e) {
            FirebaseCrash.report(e);
        }
    }

    public void resetStorage() {
        // Empties only the in-memory copy; the saved JSON stays in preferences.
        sStorage = new Storage();
    }

    /**
     * Assigns the new Storage through the static shared helper, then save() serializes this
     * instance's sStorage, which is the same object when this instance is the shared helper.
     */
    public void setsStorage(Storage sStorage) {
        this.sStorageHelper.sStorage = sStorage;
        save();
    }

    /**
     * Stops at the first conversation with subtipo 4, the subtype the notification shows as an
     * image, whose message text is not blank; getMedia applies the same test but collects every
     * match in list order.
     */
    public boolean hasMedia(Message message) {
        List<Conversation> conversations = message.getConversations();
        boolean found = false;
        for (Conversation conv : conversations) {
            if (conv.getSubtipo() == 4 &&
                    !conv.getMessage().trim().isEmpty()) {
                found = true;
                break;
            }
        }
        return found;
    }

    public List<Conversation> getMedia(Message message) {
        List<Conversation> conv_media = new ArrayList<>();
        List<Conversation> conversations = message.getConversations();
        for (Conversation conv : conversations) {
            if (conv.getSubtipo() == 4 &&
                    !conv.getMessage().trim().isEmpty()) {
                conv_media.add(conv);
            }
        }
        return conv_media;
    }
}
