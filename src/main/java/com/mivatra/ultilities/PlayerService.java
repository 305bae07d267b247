package com.mivatra.ultilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.SeekBar;

import androidx.core.app.NotificationCompat;

import com.mivatra.AudioPlayerActivity;
import com.mivatra.R;
import com.mivatra.constantvariable.ConstantVariable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Foreground service that plays the session of AudioPlayerActivity: the bundled Sleep Soundly audio
 * for an empty PATH_FILE, else the folder's audio.mp3 with its mask removed. It answers the
 * activity's pause, forward and backward broadcasts, keeps the activity's seek bar and current-time
 * label up to date, and seeks where the seek bar is moved; the reset button goes back to the start.
 */
public class PlayerService extends Service implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private static final String CHANNEL_ID = "mivaTraAudioPlayer";
    /** How far forward and backward move playback, in milliseconds. */
    private static final int SEEK_STEP = 5000;
    private MediaPlayer mp;
    private final Handler handler = new Handler();
    private final Utilities utils = new Utilities();

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filterNoti = new IntentFilter();
        filterNoti.addAction("pauseAudio");
        filterNoti.addAction("forwardAudio");
        filterNoti.addAction("backwardAudio");
        // Registered here and unregistered in onDestroy, so it is registered once for the
        // service's whole life.
        registerReceiver(receiver, filterNoti);

        // Notification channels exist only from Android O. Creating one that already exists
        // changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Audio player", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.noti_audio))
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();

        // Goes to the foreground as soon as the service is created, before any audio is loaded.
        startForeground(ConstantVariable.AUDIO_NOTI_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // PATH_FILE must be present, since equals on null throws.
        String pathFile = intent.getStringExtra(ConstantVariable.PATH_FILE);
        // A new start replaces whatever plays.
        if (mp != null) {
            // reset returns the player to idle so setDataSource can be called again. A second
            // start replaces the playing audio.
            mp.reset();
        } else {
            mp = new MediaPlayer();
        }
        try {
            if (pathFile.equals("")) {
                mp.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/raw/sleep_soundly_audio"));
            } else {
                // The whole audio is read into memory.
                byte[] audio = AESEncrypter.decryptFromBinaryFile(ConstantVariable.ENCRYPT_PASS,
                        new File(pathFile + ConstantVariable.EXTEND_FILE_AUDIO));
                // The unmasked copy lives only until the player has opened it.
                File tempMp3File = File.createTempFile("playeraudio", "mp3", getCacheDir());
                FileOutputStream fos = new FileOutputStream(tempMp3File);
                fos.write(audio);
                fos.close();
                FileInputStream fis = new FileInputStream(tempMp3File);
                mp.setDataSource(fis.getFD());
                // MediaPlayer allows the descriptor to be closed once setDataSource returns, so
                // the copy can be removed here.
                fis.close();
                tempMp3File.delete();
            }
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The activity's static views must already exist when a start arrives, as they are wired
        // again on every start.
        AudioPlayerActivity.songProgressBar.setOnSeekBarChangeListener(this);
        AudioPlayerActivity.btnReset.setOnClickListener(this);
        showProgress();
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Updates stop before release, so the updater never reads a released player.
        handler.removeCallbacks(updateProgress);
        unregisterReceiver(receiver);
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Moves playback to position, kept inside the audio, and shows it at once. */
    private void seekTo(int position) {
        // Kept inside the audio: at 3000 ms backward gives 0, not -2000. At 10000 ms forward gives
        // 15000.
        mp.seekTo(Math.max(0, Math.min(position, mp.getDuration())));
        showProgress();
    }

    /** Shows the position now, then every 100 ms. */
    private void showProgress() {
        // Removing first keeps the update loop single. Otherwise every call would add another loop
        // posting every 100 ms.
        handler.removeCallbacks(updateProgress);
        updateProgress.run();
    }

    private final Runnable updateProgress = new Runnable() {

        @Override
        public void run() {
            long currentDuration = mp.getCurrentPosition();
            AudioPlayerActivity.songCurrentDurationLabel.setText(utils.milliSecondsToTimer(currentDuration));
            AudioPlayerActivity.songProgressBar.setProgress(utils.getProgressPercentage(currentDuration, mp.getDuration()));
            // This runs on the main thread, where the handler was created, until onDestroy or a
            // touch on the seek bar.
            handler.postDelayed(this, 100);
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // The activity sends "pauseAudio" both to pause and to resume.
                case "pauseAudio":
                    if (mp.isPlaying()) {
                        mp.pause();
                    } else {
                        mp.start();
                    }
                    break;
                case "forwardAudio":
                    // Moves SEEK_STEP, 5000 ms, forward.
                    seekTo(mp.getCurrentPosition() + SEEK_STEP);
                    break;
                case "backwardAudio":
                    seekTo(mp.getCurrentPosition() - SEEK_STEP);
                    break;
            }
        }
    };

    /** The reset button: back to the start. */
    @Override
    public void onClick(View v) {
        // Seeks only, so playing or paused stays as it was.
        seekTo(0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Updates pause while the thumb is dragged, so they do not move it under the finger.
        handler.removeCallbacks(updateProgress);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek happens only on release. seekTo then restarts the updates.
        seekTo(utils.progressToTimer(seekBar.getProgress(), mp.getDuration()));
    }
}
