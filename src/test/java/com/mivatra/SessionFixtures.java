package com.mivatra;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.mivatra.ultilities.AESEncrypter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Session folders and zips for the tests, and what Robolectric's media player and metadata
 * retriever are told about them: Robolectric decodes no audio, so a test session's audio is the
 * text "audio of NAME", each file-descriptor source is named by the content of its file, and a
 * source plays for a minute.
 */
final class SessionFixtures {
	/**
	 * How long every media source plays, in milliseconds.
	 */
	static final int PLAY_MILLIS = 60000;

	static File sessionsFolder() {
		return new File(Environment.getExternalStorageDirectory(), "MivaTra");
	}

	static byte[] audio(String name) {
		return ("audio of " + name).getBytes(UTF_8);
	}

	static DataSource rawAudio() {
		Context context = RuntimeEnvironment.getApplication();
		return DataSource.toDataSource(context,
				Uri.parse("android.resource://" + context.getPackageName() + "/raw/sleep_soundly_audio"));
	}

	static void fakeMedia() {
		// Names a file-descriptor source by its file's content. A file holding "audio of NAME"
		// then equals DataSource.toDataSource("audio of NAME"). The offset is ignored.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				return new String(new FileInputStream(fd).readAllBytes(), UTF_8);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		// Every source lasts PLAY_MILLIS and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(PLAY_MILLIS, 0));
	}

	/** Tells the metadata retriever how long a session's audio lasts ("" for Sleep Soundly). */
	static void measure(String name, long millis) {
		String duration = String.valueOf(millis);
		if (name.equals("")) {
			ShadowMediaMetadataRetriever.addMetadata(rawAudio(), MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
		} else {
			// Keyed by the audio text, matching how the descriptor transform names the source.
			ShadowMediaMetadataRetriever.addMetadata(new String(audio(name), UTF_8),
					MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
		}
	}

	/** A session folder as the app unpacks one, with its duration marker ("3_7"). */
	static File makeSession(String name, String duration) throws Exception {
		File folder = new File(sessionsFolder(), name);
		folder.mkdirs();
		// The audio is stored encrypted, as the app stores it after unpacking.
		AESEncrypter.encryptToBinaryFile("", audio(name), new File(folder, "audio.mp3"));
		write(new File(folder, "icon.png"), png());
		write(new File(folder, "splash.png"), png());
		write(new File(folder, "instructions.txt"), ("Instructions of " + name).getBytes(UTF_8));
		// The marker's file name is a dot and the duration, e.g. ".3_7".
		new File(folder, "." + duration).createNewFile();
		return folder;
	}

	/** A session zip as the servers hold one, its files in a folder of the session's name. */
	static void writeZip(File zip, String name) throws IOException {
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			String[] files = { "audio.mp3", "icon.png", "splash.png", "instructions.txt" };
			byte[][] contents = { audio(name), png(), png(), ("Instructions of " + name).getBytes(UTF_8) };
			for (int i = 0; i < files.length; i++) {
				// Each entry sits under "NAME/", so unpacking yields a folder of the session's
				// name.
				out.putNextEntry(new ZipEntry(name + "/" + files[i]));
				out.write(contents[i]);
				out.closeEntry();
			}
		}
	}

	static byte[] png() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An 8 by 8 black image, enough to decode as a drawable.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	static void write(File file, byte[] content) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
	}

	/** Runs the main looper until done holds, for work that other threads finish. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// After 20 seconds the loop gives up, and the final assert fails instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// The pause lets worker threads make progress between turns of the looper.
			Thread.sleep(20);
		}
		// Runs anything posted just as done became true, before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}
}
