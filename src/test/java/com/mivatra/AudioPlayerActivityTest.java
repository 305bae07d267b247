/*
 * Drives AudioPlayerActivity under Robolectric with the fake media and session folders from
 * SessionFixtures. A test opens the activity with a PATH_FILE and title, taps play, takes the
 * service intent the tap queued and runs PlayerService on it by hand, then reads the service's
 * private player through reflection. Time moves only when idle advances the main looper, which
 * runs the service's 100 ms label updates, so each check follows an idle.
 */
package com.mivatra;

import static com.mivatra.SessionFixtures.makeSession;
import static com.mivatra.SessionFixtures.measure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivatra.ultilities.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
	private AudioPlayerActivity activity;
	private PlayerService service;

	@Before
	public void setUp() {
		SessionFixtures.fakeMedia();
	}

	private AudioPlayerActivity open(String path, String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioPlayerActivity.class);
		intent.putExtra("PATH_FILE", path);
		intent.putExtra("titletext", title);
		// setup runs create, start and resume, so the views and static labels exist before the
		// test reads them.
		activity = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();
		return activity;
	}

	/** Taps play and runs the service that the tap starts. */
	private MediaPlayer play() {
		activity.btnPlay.performClick();
		// A tap only records the start; the service is built from that intent here, and
		// startCommand runs onStartCommand on it.
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1).get();
		return player();
	}

	private MediaPlayer player() {
		// Read by reflection because PlayerService keeps its player in a private field.
		return ReflectionHelpers.getField(service, "mp");
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String currentTime() {
		return AudioPlayerActivity.songCurrentDurationLabel.getText().toString();
	}

	@Test
	public void showsTheSessionsSplashInstructionsAndTotalDuration() throws Exception {
		// The session folder's duration "3_7" shows in the total label as "3:07".
		open(makeSession("Deep Rest", "3_7").getAbsolutePath(), "Deep Rest");
		idle(0);

		assertEquals("Deep Rest", ((TextView) activity.findViewById(R.id.header_text)).getText().toString());
		assertEquals("Instructions of Deep Rest\n", ((TextView) activity.findViewById(R.id.audio_content)).getText().toString());
		assertEquals("3:07", AudioPlayerActivity.songTotalDurationLabel.getText().toString());
		assertNotNull(((ImageView) activity.findViewById(R.id.audio_image)).getDrawable());
	}

	@Test
	public void showsTheBuiltInSessionFromResources() {
		// With 125000 ms set for the empty path the total reads "2:05": 125 s is 2 minutes and 5
		// seconds.
		measure("", 125000);
		open("", "Sleep Soundly");
		idle(0);

		assertTrue(((TextView) activity.findViewById(R.id.audio_content)).getText().toString().startsWith("Sleep Soundly\n"));
		assertEquals("2:05", AudioPlayerActivity.songTotalDurationLabel.getText().toString());
		assertNotNull(((ImageView) activity.findViewById(R.id.audio_image)).getDrawable());
	}

	@Test
	public void playThenPauseThenResume() {
		open("", "Sleep Soundly");
		MediaPlayer mp = play();
		assertTrue(mp.isPlaying());

		// The same button pauses and, on the next tap, resumes; while paused it describes itself
		// as "resume".
		activity.btnPlay.performClick();
		idle(0);
		assertFalse(mp.isPlaying());
		assertEquals("resume", activity.btnPlay.getContentDescription());

		activity.btnPlay.performClick();
		idle(0);
		assertTrue(mp.isPlaying());
	}

	@Test
	public void playsTheBuiltInAudioAndTheDownloadedAudioUnmasked() throws Exception {
		open("", "Sleep Soundly");
		// The empty path plays the raw resource; a session path plays the unmasked bytes, compared
		// here with the text the fixture put in.
		assertEquals(SessionFixtures.rawAudio(), shadowOf(play()).getDataSource());

		open(makeSession("Deep Rest", "3_7").getAbsolutePath(), "Deep Rest");
		MediaPlayer mp = play();
		assertTrue(mp.isPlaying());
		assertEquals(DataSource.toDataSource("audio of Deep Rest"), shadowOf(mp).getDataSource());
	}

	@Test
	public void forwardBackwardSeekBarAndResetMovePlaybackAndTheLabelsFollow() {
		open("", "Sleep Soundly");
		MediaPlayer mp = play();
		// The numbers fit a 60 s audio: 10 s is 16.7 percent, shown as 16, and later progress 50
		// seeks to 30 s.
		idle(10000);
		assertEquals("0:10", currentTime());
		assertEquals(16, AudioPlayerActivity.songProgressBar.getProgress());

		// The player seeks asynchronously; the label shows the new position at its next update.
		activity.btnForward.performClick();
		// Forward adds SEEK_STEP, 5000 ms, so 10 s becomes 15 s; backward takes it back to 10 s.
		idle(100);
		assertEquals("0:15", currentTime());
		activity.btnBackward.performClick();
		idle(100);
		assertEquals("0:10", currentTime());

		AudioPlayerActivity.songProgressBar.setProgress(50);
		// setProgress alone does not call onStopTrackingTouch, so the test calls it on the
		// listener PlayerService installed, which seeks to the bar's position.
		shadowOf(AudioPlayerActivity.songProgressBar).getOnSeekBarChangeListener()
				.onStopTrackingTouch(AudioPlayerActivity.songProgressBar);
		idle(100);
		assertEquals("0:30", currentTime());

		// Reset seeks to 0 without pausing, so playback goes on.
		AudioPlayerActivity.btnReset.performClick();
		idle(100);
		assertEquals("0:00", currentTime());
		assertTrue(mp.isPlaying());
	}
}
