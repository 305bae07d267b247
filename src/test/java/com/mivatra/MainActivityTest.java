/*
 * Checks MainActivity's session list, its removal of incomplete folders, row taps and the shared
 * side menu, and the about screen, under Robolectric with fake media and session folders from
 * SessionFixtures. Started activities are not launched; each test reads the intent a click queued
 * and compares its target class, its action and data, or for a chooser the wrapped intent.
 */
package com.mivatra;

import static com.mivatra.SessionFixtures.makeSession;
import static com.mivatra.SessionFixtures.measure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		SessionFixtures.fakeMedia();
	}

	static String rowText(ListView list, int position, int textId) {
		// The row is built straight from the adapter with no recycled view, so the check does not
		// depend on which rows the list has laid out.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(textId)).getText().toString();
	}

	@Test
	public void listsSleepSoundlyFirstThenEachSessionWithItsDuration() throws Exception {
		measure("", 125000);
		// Durations "3_7" and "12_45" show as "3:07" and "12:45"; the built-in row's 125000 ms
		// shows as "2:05".
		makeSession("Deep Rest", "3_7");
		makeSession("Ocean Calm", "12_45");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("My Sessions", ((TextView) activity.findViewById(R.id.header_text)).getText().toString());
		ListView list = activity.findViewById(R.id.lvAudio);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Sleep Soundly", rowText(list, 0, R.id.txtAudioName));
		assertEquals("2:05", rowText(list, 0, R.id.txtAudioTime));
		// Session rows are compared as a set, since only Sleep Soundly's place at row 0 is
		// asserted; the order of the others is left open.
		HashSet<String> rows = new HashSet<String>();
		for (int i = 1; i < 3; i++) {
			rows.add(rowText(list, i, R.id.txtAudioName) + " " + rowText(list, i, R.id.txtAudioTime));
		}
		assertEquals(new HashSet<String>(Arrays.asList("Deep Rest 3:07", "Ocean Calm 12:45")), rows);
	}

	@Test
	public void deletesAFolderWithFewerThanFourFilesAndNamesItInAToast() throws Exception {
		File broken = makeSession("Broken", "1_0");
		// With two of its files removed the folder counts as incomplete: MainActivity deletes it,
		// names it in a toast and lists only the built-in row.
		new File(broken, "splash.png").delete();
		new File(broken, "icon.png").delete();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertFalse(broken.exists());
		assertEquals(1, ((ListView) activity.findViewById(R.id.lvAudio)).getAdapter().getCount());
		assertTrue(ShadowToast.showedToast("Session Broken was not extracted successfully. Please download again"));
	}

	@Test
	public void tappingARowOpensThePlayerWithItsPathAndTitle() throws Exception {
		File folder = makeSession("Deep Rest", "3_7");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.lvAudio);
		// Position 1 is the first session after Sleep Soundly; its intent carries the folder's
		// absolute path as PATH_FILE and its name as titletext.
		list.performItemClick(null, 1, 1);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AudioPlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(folder.getAbsolutePath(), intent.getStringExtra("PATH_FILE"));
		assertEquals("Deep Rest", intent.getStringExtra("titletext"));
	}

	/** Clicks a side menu entry as a tap on it does. */
	static void clickMenu(BaseActivity activity, int group, int child) {
		ExpandableListView menuList = activity.findViewById(R.id.list_menu);
		// A child's flat position depends on which groups are expanded, so it is computed from the
		// packed group and child positions rather than assumed.
		menuList.performItemClick(null,
				menuList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
	}

	@Test
	public void btnMenuShowsTheGroupedMenu() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ExpandableListView menuList = activity.findViewById(R.id.list_menu);
		// The menu list starts hidden and btnMenu shows it: three groups, the first "Home" with
		// four entries.
		assertFalse(menuList.isShown());

		activity.findViewById(R.id.btnMenu).performClick();

		assertTrue(menuList.isShown());
		assertEquals(3, menuList.getExpandableListAdapter().getGroupCount());
		assertEquals("Home", menuList.getExpandableListAdapter().getGroup(0));
		assertEquals(4, menuList.getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void eachMenuEntryLeadsWhereMenuClickSendsIt() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each pair is a group and child index, matched by order to expected: a class name for an
		// internal screen, action and data for the store link, and action and type for intents
		// sent through a chooser.
		int[][] entries = { { 0, 0 }, { 0, 2 }, { 0, 3 }, { 1, 0 }, { 1, 1 }, { 2, 0 } };
		String[] expected = { MainActivity.class.getName(), ProductsActivity.class.getName(),
				"android.intent.action.VIEW market://search?q=SampleStudio&c=apps&hl=en", AboutActivity.class.getName(),
				"android.intent.action.SEND message/rfc822", "android.intent.action.SEND text/plain" };
		for (int i = 0; i < entries.length; i++) {
			clickMenu(activity, entries[i][0], entries[i][1]);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			// A chooser wraps the real intent in EXTRA_INTENT; an intent without a component is
			// the store link, checked by action and URI.
			if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
				Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(expected[i], target.getAction() + " " + target.getType());
			} else if (intent.getComponent() == null) {
				assertEquals(expected[i], intent.getAction() + " " + intent.getData());
			} else {
				assertEquals(expected[i], intent.getComponent().getClassName());
			}
		}
	}

	@Test
	public void theStoreSearchOnADeviceWithoutAStoreAppOpensNothingAndGoesOn() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// checkActivities(true) makes starting an activity that nothing resolves throw, as on a
		// device without a store app; the test passes when the main list is still shown after the
		// tap.
		shadowOf(activity.getApplication()).checkActivities(true);
		clickMenu(activity, 0, 3);
		assertTrue(activity.findViewById(R.id.lvAudio).isShown());
	}

	@Test
	public void aboutScreenShowsItsTextUnderTheHeaderWithTheMenu() {
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("About", ((TextView) activity.findViewById(R.id.header_text)).getText().toString());
		// AboutActivity runs the same settingCommon setup, so its header text and menu button
		// behave as on the main screen.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnMenu).getVisibility());
		activity.findViewById(R.id.btnMenu).performClick();
		assertTrue(activity.findViewById(R.id.list_menu).isShown());
	}
}
