/*
 * Runs a chat with one user. Each outgoing message is first stored in StorageHelper as sending
 * (millis 0) and shown. send then uploads an image or voice file when needed, and push delivers a
 * BaasBox push carrying the file id or the text; sent stamps the time or -1 and saves. Incoming
 * pushes arrive as a local "pushreceiver" broadcast, which showThread rebinds from storage. The
 * static openedUser and the receiver are live only between onResume and onPause, and the host
 * activity handles pager locking, list refresh and relogin.
 */
package velrotra.bigdream.com.velrotra.Messages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.baasbox.android.BaasACL;
import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasException;
import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasInvalidSessionException;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.baasbox.android.json.JsonObject;
import com.squareup.picasso.Picasso;

import velrotra.bigdream.com.velrotra.Audio.AudioRecord;
import velrotra.bigdream.com.velrotra.Constants;
import velrotra.bigdream.com.velrotra.MainActivity;
import velrotra.bigdream.com.velrotra.Messages.Adapter.Conversation;
import velrotra.bigdream.com.velrotra.Messages.Adapter.ConversationAdapter;
import velrotra.bigdream.com.velrotra.Messages.Adapter.ConversationViewHolder;
import velrotra.bigdream.com.velrotra.Messages.Adapter.Message;
import velrotra.bigdream.com.velrotra.PhotoPager.PhotoSlideActivity;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.SingleMessage.SingleMessageActivity;
import velrotra.bigdream.com.velrotra.StorageHelper.BUser;
import velrotra.bigdream.com.velrotra.StorageHelper.StorageHelper;
import velrotra.bigdream.com.velrotra.UploadPhotoHelper;
import velrotra.bigdream.com.velrotra.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The thread with one user, newest last: sends text, images and voice clips to that user and
 * redraws when a push from that user is stored. Hosted as page 1 of MainActivity's messages
 * section (type 0) or alone in SingleMessageActivity (type 3).
 */
public class ConversationFragment extends Fragment implements ConversationViewHolder.OnImageClickListener, ConversationViewHolder.OnResendRequest {

    private static final String ARG_USER = "user";
    private static final String ARG_TYPE = "type";
    /**
     * Only this value of type means MainActivity is the host; relogin treats any other value as
     * SingleMessageActivity.
     */
    private static final int TYPE_MAIN = 0;
    /**
     * Request code matched in onActivityResult for the gallery pick.
     */
    private static final int CODE_IMAGE = 21;
    /**
     * An UploadPhotoHelper type that uploads the picture without making it a profile or album
     * photo.
     */
    private static final int TYPE_CHAT = 3;

    /**
     * The user whose thread is on screen: set on resume, cleared on pause. StorageHelper shows no
     * notification for this user's pushes.
     */
    public static BUser openedUser;

    private BUser user;
    private int type;
    private Context appContext;
    private List<Conversation> conversations;
    private ConversationAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private EditText text;
    private ImageButton voice;
    private ImageView expandedImage;
    private AudioRecord audioRecord;
    private BroadcastReceiver receiver;

    /**
     * Packs the user parcel and the host type as arguments, so they survive the fragment being
     * recreated.
     */
    public static ConversationFragment newInstance(BUser user, int type) {
        ConversationFragment fragment = new ConversationFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER, user);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    public ConversationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // user is replaced by the stored thread's copy whenever showThread finds one.
        user = getArguments().getParcelable(ARG_USER);
        type = getArguments().getInt(ARG_TYPE);
        // The application context is used for storage, broadcasts and uploads, so callbacks that
        // land after detach still have a context.
        appContext = getContext().getApplicationContext();

        // StorageHelper names the sender under "user"; only this thread's pushes redraw it.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (user.getId().equals(intent.getStringExtra("user"))) showThread();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_conversation, container, false);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.conversation_rv);
        LinearLayoutManager ll = new LinearLayoutManager(getActivity());
        // Rows stack from the bottom, keeping a short thread next to the input.
        ll.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(ll);

        text = (EditText) v.findViewById(R.id.conversation_text);
        voice = (ImageButton) v.findViewById(R.id.conversation_send_voice);
        expandedImage = (ImageView) v.findViewById(R.id.expanded_image);

        v.findViewById(R.id.conversation_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendText();
            }
        });
        v.findViewById(R.id.conversation_send_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
            }
        });
        voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleRecording();
            }
        });
        // A tap on the expanded image (also performed by the hosts' back press) hides it.
        expandedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandedImage.setVisibility(View.GONE);
                // Swiping was turned off when the image was expanded, and this turns it back on.
                if (type == TYPE_MAIN) ((MainActivity) getActivity()).setViewPagerEnabled(true);
            }
        });

        // The fetch runs once per view creation, and its answer only refreshes storage and the
        // list.
        refreshUser();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        openedUser = user;
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, new IntentFilter("pushreceiver"));
        // The thread is redrawn on each resume, since pushes stored while paused did not reach the
        // unregistered receiver.
        showThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        openedUser = null;
        // Paired with the registration in onResume, so the receiver is attached only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
        // A clip still recording is dropped.
        if (audioRecord != null && audioRecord.isRecording()) {
            audioRecord.onPause();
            audioRecord = null;
            voice.setImageResource(android.R.drawable.ic_btn_speak_now);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_conversation, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The media viewer opens only when a stored thread exists and StorageHelper reports media
        // in it. Otherwise the tap is consumed with no effect.
        if (item.getItemId() == R.id.action_media) {
            StorageHelper sh = StorageHelper.getInstance(appContext);
            Message mes = sh.findMessageByUser(user.getId());
            if (mes != null && sh.hasMedia(mes)) {
                Intent i = new Intent(getActivity(), PhotoSlideActivity.class);
                i.putExtra(PhotoSlideActivity.BUNDLE_USER, user);
                startActivity(i);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked image is stored with its content uri as the message (subtipo 4), and send
        // uploads it.
        if (requestCode == CODE_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            send(store(data.getData().toString(), 4, 0));
        }
    }

    /**
     * Binds the stored thread (an empty one before the first message), clears its unread count
     * and scrolls to the newest message.
     */
    private void showThread() {
        StorageHelper sh = StorageHelper.getInstance(appContext);
        Message mes = sh.findMessageByUser(user.getId());
        // With no stored thread, a fresh empty list is bound so the screen renders before the
        // first message.
        List<Conversation> list = new ArrayList<>();
        if (mes != null) {
            user = mes.getUser();
            list = mes.getConversations();
            sh.resetNewMessages(mes);
        }
        // A new adapter is built only when the bound list object changed, such as on the first
        // call or when store has just created the thread. Otherwise the same list was changed in
        // place and a notify is enough.
        if (mAdapter == null || list != conversations) {
            conversations = list;
            mAdapter = new ConversationAdapter(conversations, user, this, this);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
        if (conversations.size() > 0) mRecyclerView.scrollToPosition(conversations.size() - 1);
        // Only an existing thread triggers the refresh of the neighbouring list.
        if (mes != null) updateList();
    }

    /**
     * Refreshes the stored picture and sex of the other user.
     */
    private void refreshUser() {
        BaasUser.fetch(user.getId(), new BaasHandler<BaasUser>() {
            @Override
            public void handle(BaasResult<BaasUser> result) {
                if (result.isSuccess()) {
                    StorageHelper sh = StorageHelper.getInstance(appContext);
                    Message mes = sh.findMessageByUser(user.getId());
                    if (mes != null) {
                        // Updates the stored copy of the other user. The views are refreshed only
                        // if this fragment is still attached and already has an adapter.
                        sh.updateUser(result.value(), mes);
                        if (mAdapter != null && isAdded()) {
                            mAdapter.notifyDataSetChanged();
                            updateList();
                        }
                    }
                } else if (result.error() instanceof BaasInvalidSessionException) {
                    // An expired session sends the user through the host's relogin.
                    relogin();
                }
            }
        });
    }

    private void sendText() {
        // Blank or whitespace-only input sends nothing. Trimmed text is stored as subtipo 3.
        String message = text.getText().toString().trim();
        if (message.isEmpty()) return;
        text.setText("");
        send(store(message, 3, 0));
    }

    private void pickImage() {
        // The gallery opens only when Utils.checkPermission returns true.
        if (Utils.checkPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            i.setType("image/*");
            startActivityForResult(i, CODE_IMAGE);
        }
    }

    /**
     * The first tap starts a clip, the second (or the 4 minute limit) stops and sends it.
     */
    private void toggleRecording() {
        // A tap while recording stops the clip. Otherwise a new recorder is built for each clip,
        // once permission is granted.
        if (audioRecord != null && audioRecord.isRecording()) {
            stopRecording();
        } else if (Utils.checkPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO)) {
            audioRecord = new AudioRecord(getContext());
            try {
                audioRecord.startRecording(new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                        // Reaching the recorder's maximum duration stops and sends the clip, just
                        // as a second tap would.
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stopRecording();
                    }
                });
                // The pause icon marks a running recording, and stopRecording restores the
                // microphone icon.
                voice.setImageResource(android.R.drawable.ic_media_pause);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                // A failed start releases the recorder and clears the field, so the next tap
                // starts from scratch.
                audioRecord.onPause();
                audioRecord = null;
            }
        }
    }

    /**
     * A clip of 500 ms or less gives an empty path and is not sent.
     */
    private void stopRecording() {
        String path = audioRecord.stopRecording();
        // The icon is reset even when the clip is discarded.
        voice.setImageResource(android.R.drawable.ic_btn_speak_now);
        // The stored message is the clip's local path, and the duration is read from the recorder
        // after it stops.
        if (!path.isEmpty()) send(store(path, 5, audioRecord.getDuration()));
    }

    /**
     * Stores a message of mine as sending (millis 0): in the existing thread, or in a new one for a
     * new user.
     */
    private Conversation store(String message, int subtipo, long duration) {
        // tipo 1 marks the message as mine. The name and id are the other user's and identify the
        // thread.
        Conversation conv = new Conversation(message, user.getNick(), user.getId(), 0, 1, subtipo);
        conv.setDuration(duration);
        StorageHelper sh = StorageHelper.getInstance(appContext);
        Message mes = sh.findMessageByUser(user.getId());
        if (mes == null) {
            // A new thread gets a copy-on-write list whose first element is this message.
            List<Conversation> list = new CopyOnWriteArrayList<>();
            list.add(conv);
            sh.addConversation(new Message(user, list), conv, true, false);
        } else {
            sh.addConversation(mes, conv, false, false);
        }
        // Redraws right away so the message shows as sending before any upload or push starts.
        showThread();
        return conv;
    }

    /**
     * An image still holding its local uri and every voice clip (its message is the local file)
     * are uploaded first; the push then carries the file id.
     */
    private void send(final Conversation conv) {
        // An image whose message parses with a uri scheme is still local. One whose message has no
        // scheme, such as a file id kept from an earlier upload, goes straight to push.
        if (conv.getSubtipo() == 4 && Uri.parse(conv.getMessage()).getScheme() != null) {
            new UploadPhotoHelper(appContext).upload(Uri.parse(conv.getMessage()), TYPE_CHAT, new UploadPhotoHelper.onUploadPicture() {
                @Override
                public void onPictureUploaded(boolean success, String id) {
                    if (success) {
                        // The message is replaced by the file id before pushing, so a later resend
                        // skips the upload.
                        conv.setMessage(id);
                        push(conv, id);
                    } else {
                        sent(conv, false, null);
                    }
                }
            });
        } else if (conv.getSubtipo() == 5) {
            JsonObject attachedData = new JsonObject();
            // The file is tagged with my username and granted read access for the anonymous role.
            attachedData.put("user", BaasUser.current().getName());
            BaasACL acl = BaasACL.builder().roles(Grant.READ, "anonymous").build();
            try {
                // The result goes to push with the new file id, or to sent as a failure together
                // with the server error.
                new BaasFile(attachedData).upload(acl, new FileInputStream(new File(conv.getMessage())), new BaasHandler<BaasFile>() {
                    @Override
                    public void handle(BaasResult<BaasFile> res) {
                        if (res.isSuccess()) push(conv, res.value().getId());
                        else sent(conv, false, res.error());
                    }
                });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A missing local clip fails the send in the same way as a rejected upload.
                sent(conv, false, null);
            }
        } else {
            push(conv, conv.getMessage());
        }
    }

    /**
     * The extra carries what MyGcmListenerService reads back: my nick (URL-encoded), my name, the
     * subtipo and the clip's seconds.
     */
    private void push(final Conversation conv, String message) {
        BaasUser me = BaasUser.current();
        String nick = me.getName();
        try {
            String myNick = Utils.anonymousUsers(me).getNick();
            // My stored nick replaces the username when present, and the result is then
            // URL-encoded as UTF-8.
            if (myNick != null) nick = myNick;
            nick = URLEncoder.encode(nick, "UTF-8");
        } catch (BaasException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        JsonObject extra = new JsonObject()
                .put(Constants.push_user, nick)
                .put(Constants.push_userID, me.getName())
                .put(Constants.push_type, (long) conv.getSubtipo())
                .put(Constants.push_duration, conv.getDuration());
        // Sent to the other user's username with profile 1. The push text is the file id or the
        // text itself.
        BaasBox.messagingService()
                .newMessage()
                .profiles(1)
                .extra(extra)
                .text(message)
                .to(BaasUser.withUserName(user.getId()))
                .send(new BaasHandler<Void>() {
                    @Override
                    public void handle(BaasResult<Void> result) {
                        // sent runs on either outcome and receives the error, if there is one.
                        sent(conv, result.isSuccess(), result.error());
                    }
                });
    }

    /**
     * Stamps the send time, or -1 for a failed send, which a tap resends.
     */
    private void sent(Conversation conv, boolean success, BaasException error) {
        conv.setMillis(success ? System.currentTimeMillis() : -1);
        StorageHelper sh = StorageHelper.getInstance(appContext);
        // Storage is sorted and saved before the attach check, so the new stamp persists even when
        // the view is gone.
        sh.sort();
        sh.save();
        if (!isAdded()) return;
        // An invalid session skips the redraw and goes to relogin instead.
        if (error instanceof BaasInvalidSessionException) {
            relogin();
        } else {
            mAdapter.notifyDataSetChanged();
            updateList();
        }
    }

    @Override
    public void requestResend(int position) {
        Conversation conv = conversations.get(position);
        // The failed message goes back to sending (millis 0) and is saved. Only its row is redrawn
        // before send runs again.
        conv.setMillis(0);
        StorageHelper.getInstance(appContext).save();
        mAdapter.notifyItemChanged(position);
        send(conv);
    }

    @Override
    public void onImageClick(ImageView img, String url) {
        Uri uri = Uri.parse(url);
        // While sending, the message is still the picked image's local uri.
        if (uri.getScheme() != null && !url.contains("http")) Picasso.with(getContext()).load(uri).into(expandedImage);
        else new UploadPhotoHelper(getContext()).setPicture(url, expandedImage);
        expandedImage.setVisibility(View.VISIBLE);
        // Pager swiping stays off until a tap hides the image again.
        if (type == TYPE_MAIN) ((MainActivity) getActivity()).setViewPagerEnabled(false);
    }

    /**
     * Inside MainActivity the thread list beside this page is redrawn too.
     */
    private void updateList() {
        if (type == TYPE_MAIN && isAdded()) ((MainActivity) getActivity()).updateConversations();
    }

    private void relogin() {
        // A detached fragment has no activity to cast, so it stops here.
        if (!isAdded()) return;
        if (type == TYPE_MAIN) ((MainActivity) getActivity()).relogin();
        else ((SingleMessageActivity) getActivity()).relogin();
    }
}
