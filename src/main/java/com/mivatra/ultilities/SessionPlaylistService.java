/*
 * Plays a list of session audio files in a foreground service and loops back to the first session
 * after the last one ends. onStartCommand takes the starting index and the path list from the
 * intent, and playSession turns that path into playable audio. For a non-empty path it decrypts
 * the file into a temporary cache copy; for an empty path it uses a bundled raw resource. Either
 * way the source goes to the one reused MediaPlayer, which then starts. onCompletion reports to a
 * static callback, advances the static index and plays the next session. A receiver registered in
 * onCreate and unregistered in onDestroy acts on pause and stop broadcasts.
 */
package com.mivatra.ultilities;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.mivatra.PlaylistActivity;
import com.mivatra.R;
import com.mivatra.constantvariable.ConstantVariable;
import com.mivatra.object.AudioObject;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class SessionPlaylistService extends Service implements MediaPlayer.OnCompletionListener {

    /**
     * Reused by initMediaPlayer across sessions; stopMediaPlayer nulls it after release, so a
     * later initMediaPlayer builds a new one.
     */
    private MediaPlayer mp;
    /**
     * Must be assigned before any session finishes, because onCompletion calls it directly.
     */
    public static SessionPlayCallback sessionPlayCallbackObject;
    /**
     * Static, so the index is shared by every instance; onStartCommand sets it to the started
     * session and completion advances from there.
     */
    private static int currentSessionIndex;
    private PlaylistManager playlistManager;
    private ArrayList<AudioObject> audioObjectsList;
    private ArrayList<String> playlistSessionsList;

    @Override
    public void onCreate() {
        super.onCreate();
        playlistManager = PlaylistManager.getInstance(this);
        IntentFilter filterNoti = new IntentFilter();
        filterNoti.addAction("pauseAudio");
        filterNoti.addAction("forwardAudio");
        filterNoti.addAction("backwardAudio");
        filterNoti.addAction("stopAudio");
        registerReceiver(receiver, filterNoti);
        Intent notificationIntent = new Intent(this, PlaylistActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, "mivaTraAudioPlayer")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.noti_audio))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();

        // The notification built above keeps the service in the foreground; tapping it opens
        // PlaylistActivity.
        startForeground(ConstantVariable.AUDIO_NOTI_ID, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopMediaPlayer();
        // stopMediaPlayer releases only a playing player
        if (mp != null) mp.release();
        // Both indexes go back to -1, the same value onStartCommand falls back to when no index is
        // passed.
        playlistManager.setPreviousplayingSession(-1);
        playlistManager.setPlayingSessionNumber(-1);
        unregisterReceiver(receiver);
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        int playingSession = intent.getIntExtra(ConstantVariable.PLAYLIST_PLAYING_SESSION, -1);
        playlistSessionsList = intent.getStringArrayListExtra(ConstantVariable.PLAYLIST_SESSIONS_PATH_LIST);//Playlist session path list

        audioObjectsList = (ArrayList<AudioObject>) intent.getSerializableExtra("SessionsList");
        currentSessionIndex = playingSession;
        playSession(playingSession);
        // START_NOT_STICKY stops the system from recreating the service with a null intent, which
        // this method would dereference.
        return START_NOT_STICKY;
    }


    /**
     * Loads the session at this index of the path list and plays it.
     */
    private void playSession(int playingSession) {
        String sessionPath = playlistSessionsList.get(playingSession);
        String audioSessionPath;
        // An empty path selects the bundled raw audio; otherwise the audio extension constant is
        // appended, so "/dir/s1" becomes "/dir/s1" plus EXTEND_FILE_AUDIO.
        if (sessionPath.equals("")) {
            audioSessionPath = "";
        } else {
            audioSessionPath = sessionPath + ConstantVariable.EXTEND_FILE_AUDIO;
        }

        // Must run before any data source is set: reset returns an existing player to the idle
        // state, where setDataSource is allowed.
        initMediaPlayer();
        if (audioSessionPath.equals("")) {
            setAudioToMediaPlayer("android.resource://" + getPackageName() + "/raw/sleep_soundly_audio");
        } else {
            try {
                File binaryFile = new File(audioSessionPath);
                byte[] dec = null;
                try {
                    // The whole file is decrypted into memory before being written out to the
                    // temporary copy.
                    dec = AESEncrypter.decryptFromBinaryFile("YOUR_ENCRYPTION_PASSWORD", binaryFile);
                } catch (EncrypterException e) {
                    e.printStackTrace();
                }

                //write the bytes in file
                File tempExternalMp3File = File.createTempFile("sessionaudio", "mp3", getCacheDir());
                // Fallback cleanup in case an exception skips the delete below.
                tempExternalMp3File.deleteOnExit();
                FileOutputStream fos = new FileOutputStream(tempExternalMp3File);
                fos.write(dec);
                fos.close();

                // Once the source is set the player keeps its own hold on the data, so the stream
                // is closed and the decrypted copy removed.
                FileInputStream mediaPlayerInputStream = new FileInputStream(tempExternalMp3File);
                FileDescriptor fd = mediaPlayerInputStream.getFD();
                setAudioToMediaPlayer(fd);
                mediaPlayerInputStream.close();
                tempExternalMp3File.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs even if loading failed, because every exception above is only printed.
        startMediaPlayer();
    }


    /**
     * Initializes media player
     */
    private void initMediaPlayer() {
        if (mp != null) {
            mp.reset();
        } else {
            mp = new MediaPlayer();
        }
        // Set on every init, so each finished session triggers onCompletion and the next session.
        mp.setOnCompletionListener(this);
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }


    /**
     * Sets audio path to MP from a file descriptor
     *
     * @param fd - Audio file descriptor
     */
    private void setAudioToMediaPlayer(FileDescriptor fd) {
        try {
            mp.setDataSource(fd);
            // prepare is synchronous, so the calling thread blocks until the source is ready.
            mp.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets audio path to MP from audio file path
     *
     * @param audioPath - Audio file path
     */
    private void setAudioToMediaPlayer(String audioPath) {
        try {
            mp.setDataSource(this, Uri.parse(audioPath));
            mp.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reports the finished index with false; after the next session starts, the new index is
        // reported with true.
        sessionPlayCallbackObject.sessionPlayComplete(currentSessionIndex, false, false);
        // Wraps around: with three paths, finishing index 2 moves to index 0, and finishing index
        // 1 moves to index 2.
        if (currentSessionIndex == playlistSessionsList.size() - 1) {
            currentSessionIndex = 0;
        } else {
            currentSessionIndex = currentSessionIndex + 1;
        }
        playSession(currentSessionIndex);

        sessionPlayCallbackObject.sessionPlayComplete(currentSessionIndex, true, false);
        playlistManager.setPreviousplayingSession(currentSessionIndex);
        playlistManager.setPlayingSessionNumber(currentSessionIndex);
    }

    public void startMediaPlayer() {
        if (mp != null)
            mp.start();
    }


    /**
     * Pause MP
     */
    public void pauseMediaPlayer() {
        try {
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.pause();
                } else resumeMediaPlayer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Resume MP from paused state
     */
    public void resumeMediaPlayer() {
        try {
            if (mp != null) {
                Log.e("current - onResume", String.valueOf(mp.getCurrentPosition()));
                // Seeks to the position where playback paused, then starts again from there.
                mp.seekTo(mp.getCurrentPosition());
                mp.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopMediaPlayer();
        }
    }


    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                // Acts on pauseAudio and stopAudio; the other registered actions reach no case
                // here.
                switch (action) {
                    case "pauseAudio":
                        pauseMediaPlayer();
                        break;
                    case "stopAudio":
                        stopMediaPlayer();
                        break;
                }
            }
        }
    };


    /**
     * Stops mp and destroy if it is playing
     */
    public void stopMediaPlayer() {
        try {
            if (mp != null)
                if (mp.isPlaying()) {
                    mp.stop();
                    mp.release();
                    // Nulling the field turns startMediaPlayer, pauseMediaPlayer and
                    // resumeMediaPlayer into no-ops until initMediaPlayer creates a new player.
                    mp = null;
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
