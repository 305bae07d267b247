/*
 * Drives PlaylistActivity and MainActivity under Robolectric to check how a playlist is created,
 * filled, trimmed and played. Before each test, setUp routes media playback through
 * SessionFixtures, writes two unpacked session folders and builds MainActivity once. Playlists are
 * seeded straight into the default shared preferences in the shape the activity reads: a count
 * under "PlaylistSessionsCount" and one comma-separated entry per numbered key, starting at "1".
 * Tests act through the visible buttons, list listeners and dialogs, then check both the list
 * adapter and what the activity wrote back to the preferences.
 */
package com.mivatra;

import static com.mivatra.SessionFixtures.makeSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivatra.object.AudioObject;
import com.mivatra.object.MenuObject;
import com.mivatra.ultilities.PlaylistManager;
import com.mivatra.ultilities.SessionPlaylistService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {
	private SharedPreferences preferences;
	/**
	 * Absolute folder paths of the two sessions made in setUp; seeded entries embed them as the
	 * session path and, with "/icon.png" appended, the icon path.
	 */
	private String deepRest;
	private String oceanCalm;

	@Before
	public void setUp() throws Exception {
		// Must run before any player or service is built, so file-descriptor sources resolve to
		// the text in their file and every source plays for PLAY_MILLIS.
		SessionFixtures.fakeMedia();
		preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// "3_7" is the duration marker file name; a marker such as "12_45" is shown as "12:45" in
		// the time column, as checked near the end of the add-dialog test.
		deepRest = makeSession("Deep Rest", "3_7").getAbsolutePath();
		oceanCalm = makeSession("Ocean Calm", "12_45").getAbsolutePath();
		// MainActivity writes the set of sessions on the device that the playlist may show.
		Robolectric.buildActivity(MainActivity.class).setup();
		// Drops any service MainActivity started, so getNextStartedService in a test returns only
		// the one that test triggers.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
	}

	/** A playlist of Sleep Soundly, Deep Rest and Ocean Calm, stored as PlaylistActivity stores it. */
	private PlaylistActivity openPlaylistOfThree() {
		// Each entry is name, folder, icon path, duration marker. Sleep Soundly has empty fields;
		// in the play test its audio comes from the app's raw resource. commit writes
		// synchronously, so the values are stored before the activity is built.
		preferences.edit().putBoolean("HasPlaylist", true).putString("PlaylistName", "Night")
				.putInt("PlaylistSessionsCount", 3).putString("1", "Sleep Soundly,,,")
				.putString("2", "Deep Rest," + deepRest + "," + deepRest + "/icon.png,3_7")
				.putString("3", "Ocean Calm," + oceanCalm + "," + oceanCalm + "/icon.png,12_45").commit();
		// setup() runs create, start and resume, so the list is already filled from the
		// preferences when the activity is returned.
		return Robolectric.buildActivity(PlaylistActivity.class).setup().get();
	}

	/**
	 * Reads a position's name from the adapter's AudioObject without inflating a row.
	 */
	private static String name(ListView list, int position) {
		return ((AudioObject) list.getAdapter().getItem(position)).getAudioName();
	}

	private static void longPressAndYes(ListView playlist, int position) {
		// Calls the listener directly, passing null as the row view and the position as the id.
		playlist.getOnItemLongClickListener().onItemLongClick(playlist, null, position, position);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the Yes handler posted to the main looper before the caller checks the list or
		// preferences.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void createPlaylistFromTheMenuSavesTheNameAndTheMenuThenOpensIt() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clicks child 1 of menu group 0; with no playlist saved it opens the create dialog, and
		// once one exists the same item starts PlaylistActivity instead.
		MainActivityTest.clickMenu(activity, 0, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A blank title is refused with a toast, the dialog stays open and HasPlaylist stays
		// unset.
		dialog.findViewById(R.id.createPlaylist_OkButton).performClick();
		assertTrue(ShadowToast.showedToast("Playlist Title can not be blank. "));
		assertTrue(dialog.isShowing());
		assertFalse(preferences.getBoolean("HasPlaylist", false));

		((EditText) dialog.findViewById(R.id.editText_playlist_name)).setText("Night");
		dialog.findViewById(R.id.createPlaylist_OkButton).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Night", preferences.getString("PlaylistName", ""));
		ExpandableListView menuList = activity.findViewById(R.id.list_menu);
		// The menu child takes the playlist's title as soon as it is saved, without restarting the
		// activity.
		assertEquals("Night", ((MenuObject) menuList.getExpandableListAdapter().getChild(0, 1)).getDisplayText());

		MainActivityTest.clickMenu(activity, 0, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		PlaylistActivity playlist = Robolectric.buildActivity(PlaylistActivity.class, intent).setup().get();
		assertEquals("Night", ((TextView) playlist.findViewById(R.id.header_text)).getText().toString());
	}

	@Test
	public void addDialogListsTheSessionsAndDoneAddsOnlyTheCheckedOnes() {
		// HasPlaylist with no count stored, so the activity opens with an empty list.
		preferences.edit().putBoolean("HasPlaylist", true).putString("PlaylistName", "Night").commit();
		PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
		ListView playlist = activity.findViewById(R.id.listview_playlist);

		activity.findViewById(R.id.btnAddPlaylist).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Done with no box checked leaves the playlist empty.
		dialog.findViewById(R.id.btn_addSession_done).performClick();
		assertEquals(0, playlist.getAdapter().getCount());

		activity.findViewById(R.id.btnAddPlaylist).performClick();
		dialog = ShadowDialog.getLatestDialog();
		ListView sessions = dialog.findViewById(R.id.listView_addSessionList);
		// Sleep Soundly plus the two session folders written in setUp.
		assertEquals(3, sessions.getAdapter().getCount());
		assertEquals("Sleep Soundly", name(sessions, 0));
		// The two folder sessions may come in either order, so Ocean Calm's position is looked up:
		// 1 if it is listed second, otherwise 2.
		int checked = name(sessions, 1).equals("Ocean Calm") ? 1 : 2;
		for (int position : new int[] { 0, checked }) {
			((CheckBox) sessions.getAdapter().getView(position, null, sessions).findViewById(R.id.chkSession)).performClick();
		}
		dialog.findViewById(R.id.btn_addSession_done).performClick();

		assertEquals(2, playlist.getAdapter().getCount());
		assertEquals("Sleep Soundly", name(playlist, 0));
		assertEquals("Ocean Calm", name(playlist, 1));
		assertEquals(2, preferences.getInt("PlaylistSessionsCount", -1));
		// Opened again, the playlist is read back from the preferences.
		ListView reopened = Robolectric.buildActivity(PlaylistActivity.class).setup().get().findViewById(R.id.listview_playlist);
		assertEquals("Ocean Calm", name(reopened, 1));
		assertEquals("12:45", MainActivityTest.rowText(reopened, 1, R.id.txtAudioTime));
	}

	@Test
	public void longPressAndYesRemovesAnEntryAndTheRestShiftUp() {
		PlaylistActivity activity = openPlaylistOfThree();
		ListView playlist = activity.findViewById(R.id.listview_playlist);
		longPressAndYes(playlist, 1);

		assertEquals(2, playlist.getAdapter().getCount());
		assertEquals("Ocean Calm", name(playlist, 1));
		assertEquals(2, preferences.getInt("PlaylistSessionsCount", -1));
		assertTrue(preferences.getString("2", "").startsWith("Ocean Calm,"));
	}

	@Test
	public void aHiddenEntryShiftsNeitherThePlayingMarkNorWhatALongPressRemoves() {
		// Key 2, a session no longer on the device, is kept but not listed.
		preferences.edit().putInt("PlaylistSessionsCount", 4).putString("1", "Sleep Soundly,,,")
				.putString("2", "Quiet Mind,/gone,/gone/icon.png,1_0")
				.putString("3", "Deep Rest," + deepRest + "," + deepRest + "/icon.png,3_7")
				.putString("4", "Ocean Calm," + oceanCalm + "," + oceanCalm + "/icon.png,12_45").commit();
		// Playing number 2 is expected on list position 2, Ocean Calm, though the hidden entry
		// sits before it in the stored keys.
		PlaylistManager.getInstance(RuntimeEnvironment.getApplication()).setPlayingSessionNumber(2);
		PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
		ListView playlist = activity.findViewById(R.id.listview_playlist);
		assertEquals(3, playlist.getAdapter().getCount());
		assertTrue(((AudioObject) playlist.getAdapter().getItem(2)).isPlaying());

		// Removing list position 1 (Deep Rest, key 3) leaves key 2 as Quiet Mind and moves Ocean
		// Calm from key 4 to key 3.
		longPressAndYes(playlist, 1);
		assertTrue(preferences.getString("2", "").startsWith("Quiet Mind,"));
		assertTrue(preferences.getString("3", "").startsWith("Ocean Calm,"));
		// The second removal takes Ocean Calm, now at position 1: the count goes 4, 3, 2 while
		// Quiet Mind stays stored and only Sleep Soundly is listed.
		longPressAndYes(playlist, 1);
		assertEquals(2, preferences.getInt("PlaylistSessionsCount", -1));
		assertEquals(1, playlist.getAdapter().getCount());
	}

	@Test
	public void playFromTheSecondEntryPlaysEachInTurnAndMarksIt() {
		PlaylistActivity activity = openPlaylistOfThree();
		ListView playlist = activity.findViewById(R.id.listview_playlist);
		// Play on row 1 starts the service; Robolectric only records started services, so the test
		// takes that intent and builds and starts the service itself.
		playlist.getAdapter().getView(1, null, playlist).findViewById(R.id.btnPlaySession).performClick();
		Intent started = shadowOf(activity).getNextStartedService();
		SessionPlaylistService service = Robolectric.buildService(SessionPlaylistService.class, started).create()
				.startCommand(0, 1).get();

		DataSource[] expected = { DataSource.toDataSource("audio of Deep Rest"),
				DataSource.toDataSource("audio of Ocean Calm"), SessionFixtures.rawAudio() };
		// List position expected to be marked on each turn: Deep Rest, then Ocean Calm, then Sleep
		// Soundly at position 0, whose source is the raw resource.
		int[] marked = { 1, 2, 0 };
		for (int turn = 0; turn < 3; turn++) {
			MediaPlayer mp = ReflectionHelpers.getField(service, "mp");
			assertTrue(mp.isPlaying());
			// Sources compare equal to the text "audio of NAME" because fakeMedia names each
			// file-descriptor source by its file's content.
			assertEquals(expected[turn], shadowOf(mp).getDataSource());
			for (int position = 0; position < 3; position++) {
				assertEquals(position == marked[turn], ((AudioObject) playlist.getAdapter().getItem(position)).isPlaying());
			}
			// Advancing the looper clock by PLAY_MILLIS, the length every source is given,
			// finishes the current session so the next turn can check its successor.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SessionFixtures.PLAY_MILLIS));
		}
	}
}
