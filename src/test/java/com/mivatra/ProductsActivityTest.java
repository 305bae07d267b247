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
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ProductsActivityTest {
	@Rule
	public TemporaryFolder served = new TemporaryFolder();
	private FileServer server;
	private Application app;
	private SharedPreferences preferences;

	@Before
	public void setUp() throws Exception {
		SessionFixtures.fakeMedia();
		SessionFixtures.measure("Deep Rest", 187000);
		SessionFixtures.measure("Ocean Calm", 765000);
		File root = served.getRoot();
		for (String name : new String[] { "Deep Rest", "Ocean Calm" }) {
			writeZip(new File(root, "downloads.example/sessions/" + name + ".zip"), name);
			writeZip(new File(root, "sessions.example/sleepsoundly/" + name + ".zip"), name);
		}
		write(new File(root, "media.example/sleepsoundly/Deep Rest_splash.png"), png());
		write(new File(root, "media.example/sleepsoundly/Deep Rest_instructions.txt"), "Breathe out slowly.".getBytes(UTF_8));
		server = new FileServer(root, 0);
		server.useAsProxy();
		app = RuntimeEnvironment.getApplication();
		preferences = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@After
	public void tearDown() {
		server.stop();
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
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean unpacked(String name) {
		String[] files = new File(sessionsFolder(), name).list();
		return files != null && files.length >= 5 && !new File(sessionsFolder(), name + ".zip").exists();
	}

	@Test
	public void listsTheSessionsForSaleWithPricesAndPurchasedState() {
		preferences.edit().putString("freesession", "Deep Rest").commit();
		ListView list = openStore();

		assertEquals(3, list.getAdapter().getCount());
		String[] expected = { "Deep Rest Free", "Ocean Calm $1.99", "Quiet Mind $2.99" };
		int[] buttons = { R.drawable.accept, R.drawable.purchase, R.drawable.purchase };
		for (int i = 0; i < 3; i++) {
			View row = row(list, i);
			assertEquals(expected[i], ((TextView) row.findViewById(R.id.txtNameProduct)).getText() + " "
					+ ((TextView) row.findViewById(R.id.txtPrice)).getText());
			assertEquals(buttons[i], shadowOf(((ImageView) row.findViewById(R.id.btnBuy)).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void yesOnAFreeSessionDownloadsAndUnpacksItAndMySessionsShowsIt() throws Exception {
		ListView list = openStore();
		row(list, 0).findViewById(R.id.btnBuy).performClick();
		confirm();
		waitFor(() -> unpacked("Deep Rest"));

		assertTrue(((ProductObject) list.getAdapter().getItem(0)).isPurchased());
		assertEquals("Deep Rest", preferences.getString("freesession", ""));
		ListView sessions = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.lvAudio);
		assertEquals(2, sessions.getAdapter().getCount());
		assertEquals("Deep Rest", MainActivityTest.rowText(sessions, 1, R.id.txtAudioName));
		assertEquals("3:07", MainActivityTest.rowText(sessions, 1, R.id.txtAudioTime));
	}

	@Test
	public void aPaidSessionEndsUnpaidAndNothingDownloads() throws Exception {
		ListView list = openStore();
		row(list, 1).findViewById(R.id.btnBuy).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(((ProductObject) list.getAdapter().getItem(1)).isPurchased());
		assertFalse(new File(sessionsFolder(), "Ocean Calm").exists());
	}

	@Test
	public void aPurchasedSessionOffersToDownloadAgainAndWithoutANetworkSaysSo() throws Exception {
		preferences.edit().putString("freesession", "Deep Rest").commit();
		ListView list = openStore();
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		row(list, 0).findViewById(R.id.btnBuy).performClick();
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("Download it again"));
		confirm();

		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(sessionsFolder(), "Deep Rest").exists());
	}

	@Test
	public void restoreKeepsOnlyThePurchasedDownloadsAndSavesThePurchasedSet() throws Exception {
		preferences.edit().putString("freesession", "Deep Rest").commit();
		File deepRest = makeSession("Deep Rest", "3_7");
		File oceanCalm = makeSession("Ocean Calm", "12_45");
		ProductsActivity activity = Robolectric.buildActivity(ProductsActivity.class).setup().get();
		activity.findViewById(R.id.btnRestore).performClick();

		assertTrue(deepRest.exists());
		assertFalse(oceanCalm.exists());
		assertEquals(Collections.singleton("Deep Rest"), SharedPrefHelper.getPurchasedSessionsSet(app));
	}

	@Test
	public void tappingARowOpensTheDetailWithTheServedSplashAndInstructions() throws Exception {
		ListView list = openStore();
		row(list, 0).findViewById(R.id.ll_detail).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
		TextView content = detail.findViewById(R.id.audio_content);
		ImageView splash = detail.findViewById(R.id.audio_image);
		waitFor(() -> content.getText().length() > 0 && splash.getDrawable() != null);

		assertEquals("Deep Rest", ((TextView) detail.findViewById(R.id.header_text)).getText().toString());
		assertEquals("Breathe out slowly.", content.getText().toString());
	}

	@Test
	public void autoRestoreStartedByMainActivityDownloadsAPurchasedSessionThatIsMissing() throws Exception {
		SharedPrefHelper.savePurchasedSessionsSet(app, Collections.singleton("Ocean Calm"), false, null);
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(com.mivatra.services.AutoRestoreService.class, started).create().startCommand(0, 1);

		assertTrue(unpacked("Ocean Calm"));
	}

	@Test
	public void downloadSessionServiceDownloadsAndUnpacksTheNamedSession() throws Exception {
		Intent intent = new Intent(app, DownloadSessionService.class).putExtra("SessionName", "Ocean Calm");
		Robolectric.buildService(DownloadSessionService.class, intent).create().startCommand(0, 1);
		waitFor(() -> unpacked("Ocean Calm"));
	}

	@Test
	public void downloadSessionReceiverGetsTheDownloadManagersCompletion() {
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("action:" + DownloadManager.ACTION_DOWNLOAD_COMPLETE,
				ShadowLog.getLogsForTag("DownloadSessionReceiver").get(0).msg);
	}
}
