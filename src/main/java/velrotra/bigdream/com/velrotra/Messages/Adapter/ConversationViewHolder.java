/*
 * Binds one chat entry to a row of a RecyclerView and wires up its taps. setItem sets the text,
 * bubble colour, timestamp and avatar from the entry's tipo and millis, then checkSubType shows
 * either the text, an image or an audio player depending on subtipo. Audio from other users is
 * fetched from BaasBox into the cache directory on first play and reused after that. The
 * downloading flag and the audioRecord field carry playback state between taps on the same holder.
 * Taps on the row toggle the timestamp or ask the delegate to resend a failed entry, and taps on
 * another user's avatar open that user's profile.
 */
package velrotra.bigdream.com.velrotra.Messages.Adapter;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baasbox.android.BaasException;
import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.squareup.picasso.Picasso;

import velrotra.bigdream.com.velrotra.Audio.AudioRecord;
import velrotra.bigdream.com.velrotra.LoadingFragment;
import velrotra.bigdream.com.velrotra.Profile.UserProfileActivity;
import velrotra.bigdream.com.velrotra.R;
import velrotra.bigdream.com.velrotra.StorageHelper.BUser;
import velrotra.bigdream.com.velrotra.UploadPhotoHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ConversationViewHolder extends RecyclerView.ViewHolder {

    private final Context context;
    private TextView date;
    private TextView message;
    private RelativeLayout container;
    private CircleImageView profile_photo;
    private ProgressBar progressBar;
    private ImageView imageView, playImage, stopImage;
    private RelativeLayout audiorl;
    private TextView dur;

    /**
     * Set while a fetch and download for this row's audio is in flight, so extra taps on play
     * don't start a second download; cleared when the download finishes or the fetch fails.
     */
    private boolean downloading = false;

    /**
     * The player started by the most recent play tap; the stop button acts only on this instance.
     */
    AudioRecord audioRecord;

    ConversationViewHolder(View itemView) {
        super(itemView);
        date = (TextView) itemView.findViewById(R.id.state_time);
        message = (TextView) itemView.findViewById(R.id.conversation_message);
        container = (RelativeLayout) itemView.findViewById(R.id.container_recycler);
        profile_photo = (CircleImageView) itemView.findViewById(R.id.profile_picture);
        progressBar = (ProgressBar) itemView.findViewById(R.id.conversation_pb);
        imageView = (ImageView) itemView.findViewById(R.id.conversation_image);
        playImage = (ImageView) itemView.findViewById(R.id.conversation_play);
        stopImage = (ImageView) itemView.findViewById(R.id.conversation_stop);
        audiorl = (RelativeLayout) itemView.findViewById(R.id.conversation_rl_audio);
        dur = (TextView) itemView.findViewById(R.id.state_duration);
        context = itemView.getContext();

    }

    /**
     * nextmsg is the entry after msg in the list, or null for the last one, and decides whether
     * this row repeats the date and avatar. millis also works as a state: above zero it is the
     * send time, zero shows the sending label, and minus one shows the error label with a red
     * bubble.
     */
    void setItem(final Conversation msg, final BUser user, final Conversation nextmsg, final OnImageClickListener delegate, final OnResendRequest request, final int position) {
        try {
            message.setText(msg.getMessage());

            if (msg.getTipo() == 2) message.setBackgroundResource(R.drawable.background_solid_bluerounded);
            else message.setBackgroundResource(R.drawable.background_solid_greyrounded);

            int p = 0;
            int padding_in_dp = 10;
            final float scale = context.getResources().getDisplayMetrics().density;
            // Converts 10 dp to pixels, rounding to the nearest pixel: with a density of 2.0, 10 *
            // 2.0 + 0.5 = 20.5 truncates to 20 px.
            p = (int) (padding_in_dp * scale + 0.5f);

            if (msg.getMillis() > 0) {
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                SimpleDateFormat formatter_short = new SimpleDateFormat("HH:mm", Locale.getDefault());
                SimpleDateFormat formatter_date = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(msg.getMillis());

                String date1 = formatter_date.format(calendar.getTime());
                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTimeInMillis(System.currentTimeMillis());
                String date2 = formatter_date.format(calendar2.getTime());

                // The day is compared as formatted dd/MM/yyyy strings, so a message from today
                // shows only HH:mm, e.g. 14:05, and an older one shows the full date and time.
                if (date1.equals(date2)) date.setText(formatter_short.format(calendar.getTime()));
                else date.setText(formatter.format(calendar.getTime()));

                // Tipo 1 shows the signed-in user's picture with no tap action; tipo 2 shows the
                // given user's picture, and tapping it opens their profile.
                if (msg.getTipo() == 1) {
                    new UploadPhotoHelper(context).setProfilePicture(BaasUser.current(), profile_photo);
                    profile_photo.setClickable(false);
                } else if (msg.getTipo() == 2) {
                    new UploadPhotoHelper(context).setProfilePicture(user, profile_photo);
                    profile_photo.setOnClickListener(containerClick(user, msg, request, position));
                    profile_photo.setClickable(true);
                }

                // Consecutive entries with the same tipo are grouped, so only the last entry of a
                // run keeps its date and avatar. INVISIBLE keeps the avatar's space in the layout,
                // while GONE drops the date's space.
                if (nextmsg != null && nextmsg.getTipo() == msg.getTipo()) {
                    date.setVisibility(View.GONE);
                    profile_photo.setVisibility(View.INVISIBLE);
                } else {
                    date.setVisibility(View.VISIBLE);
                    profile_photo.setVisibility(View.VISIBLE);
                }
            } else if (msg.getMillis() == 0) {
                date.setText(context.getString(R.string.sending));
                date.setVisibility(View.VISIBLE);
            } else if (msg.getMillis() == -1) {
                date.setText(context.getString(R.string.error));
                date.setVisibility(View.VISIBLE);
                message.setBackgroundResource(R.drawable.background_solid_redrounded);
            }

            checkSubType(msg, delegate, request);

            // Passing a null user makes a tap toggle the date, or request a resend when the entry
            // failed.
            container.setOnClickListener(containerClick(null, msg, request, position));
            container.setClickable(true);

            message.setOnClickListener(containerClick(null, msg, request, position));

            // Padding of p on every side is applied only when the bottom padding reads zero; a
            // bubble that already has bottom padding keeps all four of its current values.
            if (message.getPaddingBottom() == 0) {
                message.setPadding(p, p, p, p);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subtipo 3 shows text, 4 shows an image loaded from the message string, and 5 shows an audio
     * clip whose message is a local path or a BaasBox file id. Any other value leaves the views as
     * they were.
     */
    private void checkSubType(final Conversation msg, final OnImageClickListener delegate, OnResendRequest request) {
        if (msg.getSubtipo() == 3) {
            message.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            audiorl.setVisibility(View.GONE);
        } else if (msg.getSubtipo() == 4) {
            message.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            audiorl.setVisibility(View.GONE);
            progressBar.setVisibility((msg.getMillis() == 0) ? View.VISIBLE : View.GONE);
            // While sending, the message holds a local URI loaded through Picasso with a
            // placeholder; once sent it goes through UploadPhotoHelper instead, and a failed entry
            // loads no image.
            if (msg.getMillis() == 0)
                Picasso.with(context).load(Uri.parse(msg.getMessage())).placeholder(R.drawable.placeholder_image).into(imageView);
            else if (msg.getMillis() == -1) {
                date.setText(context.getString(R.string.error));
                date.setVisibility(View.VISIBLE);
            } else
                new UploadPhotoHelper(context).setPicture(msg.getMessage(), imageView);

            // Hands the ImageView and the message string to the delegate, which must not be null
            // for image rows.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delegate.onImageClick(imageView, msg.getMessage());
                }
            });
        } else if (msg.getSubtipo() == 5) {
            progressBar.setVisibility((msg.getMillis() == 0) ? View.VISIBLE : View.GONE);
            if (msg.getMillis() == -1) {
                date.setText(context.getString(R.string.error));
                date.setVisibility(View.VISIBLE);
            }
            message.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            playImage.setVisibility(View.VISIBLE);
            stopImage.setVisibility(View.GONE);
            audiorl.setVisibility(View.VISIBLE);
            dur.setVisibility(View.VISIBLE);
            // The duration gets an s suffix, e.g. 12 becomes 12s.
            dur.setText(String.format("%ss", msg.getDuration()));

            container.setClickable(false);

            playImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    progressBar.setVisibility(View.VISIBLE);
                    // Incoming clips are cached in the cache directory under the message as file
                    // name, e.g. cache/abc for message abc, while tipo 1 entries point straight at
                    // a local file path.
                    final String path = context.getCacheDir().toString() + "/" + msg.getMessage();
                    final File file = (msg.getTipo() == 1) ? new File(msg.getMessage()) : new File(path);
                    // A cache path whose canonical form leaves the cache directory, e.g. from a
                    // message of ../x, is rejected and nothing plays.
                    if (msg.getTipo() != 1 && !isInsideDirectory(context.getCacheDir(), file)) {
                        progressBar.setVisibility(View.GONE);
                        return;
                    }
                    // A file already on disk plays at once; otherwise the first tap starts a
                    // fetch, and later taps are ignored until it ends.
                    if (file.exists()) {
                        stopImage.setVisibility(View.VISIBLE);
                        playImage.setVisibility(View.INVISIBLE);
                        audioRecord = new AudioRecord(context);
                        audioRecord.startPlaying(file.getPath(), onCompletionListener);
                        progressBar.setVisibility(View.GONE);
                    } else if (!downloading) {
                        downloading = true;
                        // Works in two steps: it fetches the file record by id, then downloads the
                        // content to path and plays it if the download succeeds.
                        BaasFile.fetch(msg.getMessage(), new BaasHandler<BaasFile>() {
                            @Override
                            public void handle(BaasResult<BaasFile> r) {
                                if (r.isSuccess()) {
                                    try {
                                        BaasFile file = r.get();
                                        file.download(path, new BaasHandler<Pair<BaasFile, String>>() {
                                            @Override
                                            public void handle(BaasResult<Pair<BaasFile, String>> r) {
                                                // Cleared on both outcomes, so a failed download can
                                                // be retried by tapping again.
                                                downloading = false;
                                                progressBar.setVisibility(View.GONE);
                                                if (r.isSuccess()) {
                                                    stopImage.setVisibility(View.VISIBLE);
                                                    playImage.setVisibility(View.INVISIBLE);
                                                    audioRecord = new AudioRecord(context);
                                                    audioRecord.startPlaying(path, onCompletionListener);
                                                }
                                            }
                                        });
                                    } catch (BaasException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // A failed fetch lets a later tap try the download again.
                                    downloading = false;
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            });

            stopImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (audioRecord != null) {
                        audioRecord.stopPlaying();
                        stopImage.setVisibility(View.INVISIBLE);
                        playImage.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Appending the separator keeps out sibling names with the same prefix, e.g. base /a/cache
     * does not contain /a/cache2/f; the base itself also counts as outside. Any I/O error while
     * resolving the paths returns false.
     */
    private static boolean isInsideDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Restores the play button when playback reaches the end, as the stop button does.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            stopImage.setVisibility(View.INVISIBLE);
            playImage.setVisibility(View.VISIBLE);
        }
    };

    /**
     * With a null user, the listener acts on the entry itself; with a user, it fetches that user's
     * record from BaasBox behind a loading dialog and opens their profile with it. position is
     * passed back for a resend.
     */
    private View.OnClickListener containerClick(final BUser user, final Conversation msg, final OnResendRequest request, final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user == null) {
                    if (msg.getMillis() == -1) {
                        if (request != null) request.requestResend(position);
                    } else if (date.getVisibility() == View.VISIBLE) date.setVisibility(View.GONE);
                    else date.setVisibility(View.VISIBLE);
                } else {
                    // The row's context must be an AppCompatActivity for this cast to succeed.
                    final LoadingFragment loadingFragment = LoadingFragment.loadAndShow("", ((AppCompatActivity) context).getSupportFragmentManager());

                    BaasUser.fetch(user.getId(), new BaasHandler<BaasUser>() {
                        @Override
                        public void handle(BaasResult<BaasUser> state) {
                            // The dialog is dismissed before the result is checked, so a failed
                            // fetch just closes it without opening anything.
                            loadingFragment.dismiss();
                            if (state.isSuccess()) {
                                try {
                                    BaasUser us = state.get();

                                    Intent i = new Intent(context, UserProfileActivity.class);
                                    i.putExtra("user", us);
                                    context.startActivity(i);
                                } catch (BaasException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Implemented by the list's owner to display a tapped image, given the view and the image's
     * message string.
     */
    public interface OnImageClickListener {
        void onImageClick(ImageView img, String url);
    }

    /**
     * Called with the list position of a failed entry when it is tapped.
     */
    public interface OnResendRequest {
        void requestResend(int position);
    }
}
