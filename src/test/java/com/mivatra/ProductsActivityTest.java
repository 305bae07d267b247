/*
 * Exercises the store list, the product detail screen and the download, unpack and restore
 * services against a local FileServer set as the HTTP proxy, which serves files from a temporary
 * folder laid out by host name. setUp places the session zips under two host folders, a splash and
 * instructions under a third, and registers audio lengths for the two served sessions. Downloads
 * and unpacks finish on other threads, so tests poll with waitFor while pumping the main looper,
 * then read outcomes from the "_STATE*" preference keys, the sessions folder and the adapters.
 * stalledServer repoints the proxy at a socket that never replies to reach the failure paths, and
 * tearDown stops the server and clears the proxy properties.
 */
package com.mivatra;

import static com.mivatra.SessionFixtures.makeSession;
import static com.mivatra.SessionFixtures.png;
import static com.mivatra.SessionFixtures.sessionsFolder;
import static com.mivatra.SessionFixtures.waitFor;
import static com.mivatra.SessionFixtures.write;
import static com.mivatra.SessionFixtures.writeZip;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivatra.object.ProductObject;
import com.mivatra.services.AutoRestoreService;
import com.mivatra.services.DownloadSessionService;
import com.mivatra.ultilities.SharedPrefHelper;

import fileserver.FileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ProductsActivityTest {
	/**
	 * Top of the files the server hands out: first path segment the host, the rest the path on
	 * that host.
	 */
	@Rule
	public TemporaryFolder served = new TemporaryFolder();
	private FileServer server;
	private Application app;
	private SharedPreferences preferences;

	@Before
	public void setUp() throws Exception {
		SessionFixtures.fakeMedia();
		// 187000 ms is 3 min 7 s, shown as "3:07" once Deep Rest is unpacked; 765000 ms is 12 min
		// 45 s.
		SessionFixtures.measure("Deep Rest", 187000);
		SessionFixtures.measure("Ocean Calm", 765000);
		File root = served.getRoot();
		for (String name : new String[] { "Deep Rest", "Ocean Calm" }) {
			// The same zip sits under both hosts, so each download route in the app finds a file.
			writeZip(new File(root, "downloads.example/sessions/" + name + ".zip"), name);
			writeZip(new File(root, "sessions.example/sleepsoundly/" + name + ".zip"), name);
		}
		write(new File(root, "media.example/sleepsoundly/Deep Rest_splash.png"), png());
		write(new File(root, "media.example/sleepsoundly/Deep Rest_instructions.txt"), "Breathe out slowly.".getBytes(UTF_8));
		// Port 0 lets the system pick a free port.
		server = new FileServer(root, 0);
		server.useAsProxy();
		app = RuntimeEnvironment.getApplication();
		preferences = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@After
	public void tearDown() {
		server.stop();
		// Clearing both properties keeps one test's proxy, including a stalled one, from leaking
		// into the next test.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private ListView openStore() {
		ProductsActivity activity = Robolectric.buildActivity(ProductsActivity.class).setup().get();
		return activity.findViewById(R.id.lvProduct);
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the Yes handler posted before the test starts polling.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A server that takes connections and never answers; closed, it takes none. */
	private static ServerSocket stalledServer() throws IOException {
		// Listening with a backlog of 50 on loopback lets the system complete client connections
		// even though accept is never called, so requests connect and then wait for a reply that
		// never comes.
		ServerSocket stalled = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Overrides the proxy the FileServer set, sending requests to this socket instead.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stalled.getLocalPort()));
		return stalled;
	}

	private String state(String kind, String name) {
		// Keys look like "SESSION_DOWNLOAD_STATE*Deep Rest"; null means no outcome recorded yet.
		return preferences.getString(kind + "_STATE*" + name, null);
	}

	/** Runs AutoRestoreService until it stops itself; what it posted to the main looper has run. */
	private void restore(Intent started) throws InterruptedException {
		AutoRestoreService service = Robolectric.buildService(AutoRestoreService.class, started).create().startCommand(0, 1).get();
		// isStoppedBySelf turns true after the service calls stopSelf; waitFor keeps pumping the
		// main looper meanwhile.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	private static boolean unpacked(String name) {
		String[] files = new File(sessionsFolder(), name).list();
		// At least five entries, one more than the four files a zip holds, and the zip itself
		// removed after extraction.
		return files != null && files.length >= 5 && !new File(sessionsFolder(), name + ".zip").exists();
	}

	@Test
	public void listsTheSessionsForSaleWithPricesAndPurchasedState() {
		// "freesession" holds the purchased names, so Deep Rest's row shows the accept icon rather
		// than the purchase one.
		preferences.edit().putString("freesession", "Deep Rest").commit();
		ListView list = openStore();

		// Quiet Mind is listed though no server folder holds its zip.
		assertEquals(3, list.getAdapter().getCount());
		String[] expected = { "Deep Rest Free", "Ocean Calm $1.99", "Quiet Mind $2.99" };
		int[] buttons = { R.drawable.accept, R.drawable.purchase, R.drawable.purchase };
		for (int i = 0; i < 3; i++) {
			View row = row(list, i);
			assertEquals(expected[i], ((TextView) row.findViewById(R.id.txtNameProduct)).getText() + " "
					+ ((TextView) row.findViewById(R.id.txtPrice)).getText());
			// getCreatedFromResId tells which drawable resource the buy button was given.
			assertEquals(buttons[i], shadowOf(((ImageView) row.findViewById(R.id.btnBuy)).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void yesOnAFreeSessionDownloadsAndUnpacksItAndMySessionsShowsIt() throws Exception {
		ListView list = openStore();
		row(list, 0).findViewById(R.id.btnBuy).performClick();
		confirm();
		// Download and unpack finish on other threads; waitFor polls for up to 20 seconds.
		waitFor(() -> unpacked("Deep Rest"));

		assertTrue(((ProductObject) list.getAdapter().getItem(0)).isPurchased());
		assertEquals("Deep Rest", preferences.getString("freesession", ""));
		ListView sessions = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.lvAudio);
		// Sleep Soundly plus the newly unpacked Deep Rest.
		assertEquals(2, sessions.getAdapter().getCount());
		assertEquals("Deep Rest", MainActivityTest.rowText(sessions, 1, R.id.txtAudioName));
		assertEquals("3:07", MainActivityTest.rowText(sessions, 1, R.id.txtAudioTime));
	}

	@Test
	public void aFreeDownloadThatStallsOrCannotConnectIsRecordedAsFailedAndNotUnpacked() throws Exception {
		ListView list = openStore();
		// Closing the socket when the block ends means the second attempt finds nothing listening
		// on the proxy port and its connection is refused.
		try (ServerSocket stalled = stalledServer()) {
			row(list, 0).findViewById(R.id.btnBuy).performClick();
			confirm();
			// The state only appears once the app gives up on the silent connection, which must
			// happen within waitFor's 20 seconds.
			waitFor(() -> state("SESSION_DOWNLOAD", "Deep Rest") != null);
		}
		assertEquals("DOWNLOAD_FAILED", state("SESSION_DOWNLOAD", "Deep Rest"));

		// Downloaded again with the server gone
		preferences.edit().remove("SESSION_DOWNLOAD_STATE*Deep Rest").commit();
		row(list, 0).findViewById(R.id.btnBuy).performClick();
		confirm();
		waitFor(() -> state("SESSION_DOWNLOAD", "Deep Rest") != null);
		assertEquals("DOWNLOAD_FAILED", state("SESSION_DOWNLOAD", "Deep Rest"));
		// No unzip state means unpacking never began after the failed download.
		assertNull(state("SESSION_UNZIP", "Deep Rest"));
	}

	@Test
	public void aPaidSessionEndsUnpaidAndNothingDownloads() throws Exception {
		ListView list = openStore();
		row(list, 1).findViewById(R.id.btnBuy).performClick();
		// Runs whatever the buy click posted; the session must end unpurchased with no dialog
		// shown.
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(((ProductObject) list.getAdapter().getItem(1)).isPurchased());
		assertFalse(new File(sessionsFolder(), "Ocean Calm").exists());
	}

	@Test
	public void aPurchasedSessionOffersToDownloadAgainAndWithoutANetworkSaysSo() throws Exception {
		preferences.edit().putString("freesession", "Deep Rest").commit();
		ListView list = openStore();
		// A null active network reads as offline to the app.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		row(list, 0).findViewById(R.id.btnBuy).performClick();
		// An already purchased row asks to download again instead of offering to buy.
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("Download it again"));
		confirm();

		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(sessionsFolder(), "Deep Rest").exists());
	}

	@Test
	public void restoreKeepsOnlyThePurchasedDownloadsThatUnpackedAndSavesThePurchasedSet() throws Exception {
		// Several purchased names are joined with ";".
		preferences.edit().putString("freesession", "Deep Rest;Quiet Mind").commit();
		File deepRest = makeSession("Deep Rest", "3_7");
		File oceanCalm = makeSession("Ocean Calm", "12_45");
		// Quiet Mind downloaded, but its unpack failed
		File quietMind = makeSession("Quiet Mind", "1_0");
		// Quiet Mind is marked downloaded but its unpack failed, so restore treats its folder as
		// unusable.
		SharedPrefHelper.saveSessionDownloadState(app, "Quiet Mind", "DOWNLOAD_SUCCESS");
		SharedPrefHelper.saveSessionUnzipState(app, "Quiet Mind", "UNZIP_FAILED");
		ProductsActivity activity = Robolectric.buildActivity(ProductsActivity.class).setup().get();
		// Checked right after the click with no waiting, so restore's deletions finish before
		// performClick returns. Deep Rest stays, Ocean Calm (not purchased) and Quiet Mind (unzip
		// failed) go, and Quiet Mind still counts as purchased.
		activity.findViewById(R.id.btnRestore).performClick();

		assertTrue(deepRest.exists());
		assertFalse(oceanCalm.exists());
		assertFalse(quietMind.exists());
		assertEquals(new HashSet<>(Arrays.asList("Deep Rest", "Quiet Mind")), SharedPrefHelper.getPurchasedSessionsSet(app));

		// With its zip still on the device, the unpack is retried and the session kept.
		makeSession("Quiet Mind", "1_0");
		// Leaves a zip beside the folder so the second restore retries the unpack instead of
		// deleting it.
		writeZip(new File(sessionsFolder(), "Quiet Mind.zip"), "Quiet Mind");
		activity.findViewById(R.id.btnRestore).performClick();
		assertTrue(unpacked("Quiet Mind"));
	}

	@Test
	public void tappingARowOpensTheDetailWithTheServedSplashAndInstructions() throws Exception {
		ListView list = openStore();
		// Tapping the row area, not the buy button, starts the detail activity through the
		// application.
		row(list, 0).findViewById(R.id.ll_detail).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
		TextView content = detail.findViewById(R.id.audio_content);
		ImageView splash = detail.findViewById(R.id.audio_image);
		// Splash and instructions are fetched from the media host in the background, so both are
		// polled for.
		waitFor(() -> content.getText().length() > 0 && splash.getDrawable() != null);

		assertEquals("Deep Rest", ((TextView) detail.findViewById(R.id.header_text)).getText().toString());
		assertEquals("Breathe out slowly.", content.getText().toString());
	}

	@Test
	public void autoRestoreStartedByMainActivityDownloadsAPurchasedSessionThatIsMissing() throws Exception {
		SharedPrefHelper.savePurchasedSessionsSet(app, Collections.singleton("Ocean Calm"), false, null);
		Robolectric.buildActivity(MainActivity.class).setup();
		// MainActivity starts AutoRestoreService on launch; its intent is taken and run by
		// restore.
		Intent started = shadowOf(app).getNextStartedService();
		restore(started);

		// Ocean Calm was purchased but absent from the device, so restore downloads and unpacks
		// it.
		assertTrue(unpacked("Ocean Calm"));
	}

	@Test
	public void autoRestoreOfASessionTheServerLacksOrWithoutANetworkEndsAndStops() throws Exception {
		SharedPrefHelper.savePurchasedSessionsSet(app, Collections.singleton("Quiet Mind"), false, null);
		restore(new Intent(app, AutoRestoreService.class));
		// Quiet Mind is on neither server, so its download fails, yet the service still stops
		// itself.
		assertEquals("DOWNLOAD_FAILED", state("SESSION_DOWNLOAD", "Quiet Mind"));

		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		restore(new Intent(app, AutoRestoreService.class));
		// Offline, the service shows this toast and stops without downloading.
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoRestoreUnpacksTheZipLeftOnTheDeviceWithoutDownloadingItAgain() throws Exception {
		// The download ended, the unpack never ran, and now the device is offline.
		SharedPrefHelper.savePurchasedSessionsSet(app, Collections.singleton("Quiet Mind"), false, null);
		// With the download already recorded as done and its zip present, restore unpacks the
		// local zip.
		SharedPrefHelper.saveSessionDownloadState(app, "Quiet Mind", "DOWNLOAD_SUCCESS");
		// Registers Quiet Mind's 60000 ms length, which no other setup provides.
		SessionFixtures.measure("Quiet Mind", 60000);
		writeZip(new File(sessionsFolder(), "Quiet Mind.zip"), "Quiet Mind");
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		restore(new Intent(app, AutoRestoreService.class));

		assertTrue(unpacked("Quiet Mind"));
		// No toast means the offline check was never reached on this route.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	private void download(String name) {
		Intent intent = new Intent(app, DownloadSessionService.class).putExtra("SessionName", name);
		// startCommand runs onStartCommand; the download continues on other threads.
		Robolectric.buildService(DownloadSessionService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void downloadSessionServiceDownloadsAndUnpacksTheNamedSession() throws Exception {
		download("Ocean Calm");
		waitFor(() -> unpacked("Ocean Calm"));
	}

	@Test
	public void downloadSessionServiceRecordsADownloadThatStallsOrCannotConnectAsFailedAndUnpacksNothing() throws Exception {
		try (ServerSocket stalled = stalledServer()) {
			download("Ocean Calm");
			waitFor(() -> state("SESSION_DOWNLOAD", "Ocean Calm") != null);
		}
		// The proxy still points at the closed socket's port, so this download cannot connect at
		// all.
		download("Deep Rest");
		waitFor(() -> state("SESSION_DOWNLOAD", "Deep Rest") != null);

		for (String name : new String[] { "Ocean Calm", "Deep Rest" }) {
			assertEquals("DOWNLOAD_FAILED", state("SESSION_DOWNLOAD", name));
			assertNull(state("SESSION_UNZIP", name));
		}
	}

	@Test
	public void downloadSessionReceiverGetsTheDownloadManagersCompletion() {
		// setPackage makes the broadcast explicit to the app, so the receiver registered for this
		// action gets it.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver logs "action:" plus the action under its tag, and that first log line is
		// the evidence it ran.
		assertEquals("action:" + DownloadManager.ACTION_DOWNLOAD_COMPLETE,
				ShadowLog.getLogsForTag("DownloadSessionReceiver").get(0).msg);
	}
}
