/*
 * Records microphone audio to a timestamped AMR file in the app cache and plays audio back from a
 * given path or URL, holding one MediaRecorder and one MediaPlayer at a time. startRecording
 * creates the recorder, and stopRecording or resetRecording must follow it to release the
 * recorder. startPlaying creates the player that Pause, resume and stopPlaying then act on, so
 * those three need it to have run first. onPause releases whichever of the two is still held. The
 * time between start and stop is kept in duration and read back in whole seconds.
 */
package velrotra.bigdream.com.velrotra.Audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;

public class AudioRecord {
    private static final String LOG_TAG = "AsyncHttpClient";
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    private long startTime;
    private String mFileName = null;
    private boolean recording = false;
    long duration;
    private Context context;

    public AudioRecord(Context context) {
        this.context = context;
    }

    public void startRecording(MediaRecorder.OnInfoListener listener) throws IllegalStateException {
        recording = true;
        mFileName = context.getCacheDir().toString();
        // The file name is the current time in epoch milliseconds, so each recording gets a new
        // file of the form <cacheDir>/<millis>.3gp.
        mFileName = mFileName + "/" + Long.toString(System.currentTimeMillis()) +".3gp";

        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setMaxDuration(60000 * 4); // Set max duration 4 min.
        mRecorder.setOnInfoListener(listener);
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
        }
        // startTime is set just before start(), so duration measures from when capture begins. A
        // failed prepare() is only logged, and start() still runs afterwards.
        startTime = System.currentTimeMillis();
        mRecorder.start();
    }

    public String stopRecording() {
        duration = System.currentTimeMillis() - startTime;
        try {
            mRecorder.stop();
        } catch (Exception ex) {
            FirebaseCrash.report(ex);
        }
        mRecorder.release();
        mRecorder = null;
        recording = false;
        // A recording of 500 ms or less returns an empty string instead of the path. For example,
        // 480 ms gives "" and 1200 ms gives the file path.
        return duration > 500 ? mFileName : "";
    }

    public void resetRecording() {
        mRecorder.reset();
        mRecorder.release();
        startTime = 0;
        duration = 0;
        recording = false;
        mRecorder = null;
    }

    public void loadAudio() {
    }

    public void startPlaying(String url, MediaPlayer.OnCompletionListener listener) {
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(url);
            mPlayer.setOnCompletionListener(listener);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
        }
    }

    public void Pause() {
        mPlayer.pause();
    }

    public void resume() {
        mPlayer.start();
    }

    public void stopPlaying() {
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
    }

    public boolean isRecording() {
        return recording;
    }

    public long getDuration() {
        // Integer division truncates, so 1999 ms is reported as 1 second.
        return duration / 1000;
    }

    public void onPause() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
