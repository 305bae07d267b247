package com.mivatra;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Starts the app in its host, Robolectric, as Android starts it from the launcher, and prints what
 * the main screen shows. Not one of the tests: run it by name, mvn -q test -Dtest=ShowMainScreen,
 * with -Dsessions=DIR to put DIR's session folders on the device first.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowMainScreen {

	@Test
	public void show() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric decodes no audio; its retriever is told how long the bundled clip lasts.
		AudioInputStream clip = AudioSystem.getAudioInputStream(new File("src/main/res/raw/sleep_soundly_audio.wav"));
		// Multiplying before dividing keeps the milliseconds: 441000 frames at 44100 frames per
		// second give 10000.
		long millis = clip.getFrameLength() * 1000 / (long) clip.getFormat().getFrameRate();
		ShadowMediaMetadataRetriever.addMetadata(SessionFixtures.rawAudio(), MediaMetadataRetriever.METADATA_KEY_DURATION,
				String.valueOf(millis));
		if (System.getProperty("sessions") != null) {
			// DIR must name an existing folder. Only its subfolders are copied, each as one
			// session; loose files in DIR are skipped.
			for (File session : new File(System.getProperty("sessions")).listFiles(File::isDirectory)) {
				File folder = new File(Environment.getExternalStorageDirectory(), "MivaTra/" + session.getName());
				folder.mkdirs();
				for (File file : session.listFiles()) {
					// Copies one level deep, so a nested folder arrives empty. A file already at
					// the target makes the copy throw.
					Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
				}
			}
		}

		// The launcher intent names whatever activity the manifest offers the launcher, not a
		// fixed class.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		StringBuilder screen = new StringBuilder("\n== " + ((TextView) activity.findViewById(R.id.header_text)).getText() + " ==\n");
		ListView list = activity.findViewById(R.id.lvAudio);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			screen.append(MainActivityTest.rowText(list, i, R.id.txtAudioName)).append("  ")
					.append(MainActivityTest.rowText(list, i, R.id.txtAudioTime)).append('\n');
		}
		System.out.println(screen);
	}
}
