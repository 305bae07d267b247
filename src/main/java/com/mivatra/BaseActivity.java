/*
 * Common base for the app's screens: it builds a left sliding menu, a banner ad and a header bar
 * whose buttons change with the concrete activity type. onCreate installs the base layout and
 * menu, fills the menu from string arrays and the stored playlist preference, binds it through
 * MenuAdapter and loads the ad. Subclasses then set their own layout and call settingCommon, and
 * setAdd again, for their header. Menu child clicks go to menuClick, which starts other screens, a
 * store search, an email or share chooser, or the create-playlist dialog. The "HasPlaylist" and
 * "PlaylistName" default preferences are state shared by the menu builder, the dialog and the
 * playlist header.
 */
package com.mivatra;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.mivatra.adapter.MenuAdapter;
import com.mivatra.constantvariable.ConstantVariable;
import com.mivatra.inapp.util.IabHelper;
import com.mivatra.object.MenuObject;
import com.mivatra.object.ProductObject;
import com.mivatra.ultilities.ImageThreadLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseActivity extends SlidingFragmentActivity implements
		View.OnClickListener {

	SlidingMenu menu;
	ExpandableListView menuList;
	List<String> menuHeaders;
	Map<String, List<MenuObject>> menuItems;
	TextView txtHeaderText;
	ImageView btnMenu, btnRestore, btnBack, btnReset;
	Context mContext;
	/**
	 * Static: it is created once by whichever activity gets here first and reused by every later
	 * one.
	 */
	static ImageThreadLoader imageThreadLoader;

	static List<ProductObject> availableSession;
	static List<ProductObject> purchasedSessions;
	private AdView mAdView;
	private MenuAdapter menuAdapter;
	private ImageView btnAddPlaylist;
	/**
	 * Copy of the "HasPlaylist" preference, read again before each use.
	 */
	private boolean hasPlaylist;
	/**
	 * Saved playlist name; null until initRightMenu finds a playlist or createPlaylist sets it.
	 */
	private String playListNameForMenu;
	IabHelper mHelper;
	private final String TAG = BaseActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_base);
		setBehindContentView(R.layout.layout_leftmenu);
		mContext = this;

		if (imageThreadLoader == null) {
			imageThreadLoader = new ImageThreadLoader(BaseActivity.this);
		}

		menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// The menu width comes from the shorter display side. Example: 1080x1920 gives 0.75 * 1080
		// = 810 px, whatever the orientation.
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth() < getWindowManager().getDefaultDisplay().getHeight() ? getWindowManager().getDefaultDisplay().getWidth()
				: getWindowManager().getDefaultDisplay().getHeight();

		menu.setBehindWidth((int) (0.75 * screenWidth));

		menuList = (ExpandableListView) menu.findViewById(R.id.list_menu);

		// Builds menuHeaders and menuItems, which setAdapter then reads, so this call must come
		// first.
		initRightMenu(false);

		setAdapter();

		setListners();

		setAdd();

	}

	public void setAdd() {
		// Looks the ad view up in the current content view, so it has to be called again after a
		// subclass replaces the layout.
		mAdView = (AdView) findViewById(R.id.adView);

		Bundle extras = new Bundle();
		extras.putBoolean("is_designed_for_families", false);

		AdRequest request = new AdRequest.Builder()
				.addNetworkExtrasBundle(AdMobAdapter.class, extras)
				.tagForChildDirectedTreatment(false).build();
		mAdView.loadAd(request);
	}

	private void setListners() {
		menuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				// Returning true consumes group clicks, so the groups expanded in setAdapter stay
				// expanded.
				return true;
			}
		});

		menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Returning false afterwards lets the list's default child-click handling
				// continue.
				menuClick(groupPosition, childPosition);

				return false;
			}
		});
	}

	private void setAdapter() {
		// Wraps the current lists in a new adapter, which is needed after initRightMenu has
		// replaced them.
		menuAdapter = new MenuAdapter(this, menuHeaders, menuItems);
		menuList.setAdapter(menuAdapter);
		for (int i = 0; i < menuAdapter.getGroupCount(); i++)
			menuList.expandGroup(i);

	}

	private void initRightMenu(boolean hasPlaylistChanged) {
		menuHeaders = new ArrayList<String>();
		menuItems = new HashMap<String, List<MenuObject>>();
		List<MenuObject> items = new ArrayList<MenuObject>();
		List<MenuObject> itemAbout = new ArrayList<MenuObject>();
		List<MenuObject> itemShare = new ArrayList<MenuObject>();

		String[] menuHeaderArray = getResources().getStringArray(
				R.array.menu_header);

		for (String header : menuHeaderArray) {
			menuHeaders.add(header);
		}

		// Fixed at four slots, so the playlist branch assumes menu_home holds four entries; an
		// unfilled slot would leave a null display text.
		String[] homeMenuItems = new String[4];
		String[] menuHomeArray = getResources().getStringArray(
				R.array.menu_home);

		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(this);

		hasPlaylist = preference.getBoolean(
				"HasPlaylist", false);
		Log.v(TAG, "initRightMenu--hasPlaylist::" + hasPlaylist);
		if (hasPlaylist) {

			playListNameForMenu = preference.getString(
					"PlaylistName", "");
			Log.v(TAG, "initRightMenu--playListName::" + playListNameForMenu);
		}
		if (hasPlaylist) {
			// The "Create Playlist" entry is replaced by the saved playlist name
			for (int i = 0; i < menuHomeArray.length; i++) {
				// The match ignores case, so for example "create playlist" is replaced too.
				if (menuHomeArray[i]
						.equalsIgnoreCase("Create Playlist")) {
					homeMenuItems[i] = playListNameForMenu;
				} else {
					homeMenuItems[i] = menuHomeArray[i];
				}
			}

			Log.v(TAG, "initRightMenu--newHomeMenuItems::" + homeMenuItems[1]);

			for (String headerHome : homeMenuItems) {
				MenuObject objTitle = new MenuObject();
				objTitle.setDisplayText(headerHome);
				items.add(objTitle);
			}
		} else {
			for (String headerHome : menuHomeArray) {
				MenuObject objTitle = new MenuObject();
				objTitle.setDisplayText(headerHome);
				items.add(objTitle);
			}
		}
		String[] menuAboutArray = getResources().getStringArray(
				R.array.menu_about);

		for (String aboutText : menuAboutArray) {
			MenuObject objTitle = new MenuObject();
			objTitle.setDisplayText(aboutText);
			itemAbout.add(objTitle);
		}

		String[] menuShareArray = getResources().getStringArray(
				R.array.menu_share);

		for (String infoText : menuShareArray) {
			MenuObject objTitle = new MenuObject();
			objTitle.setDisplayText(infoText);
			itemShare.add(objTitle);
		}

		// Children are keyed by the header text at the fixed ConstantVariable indices, so two
		// equal header strings would share one map entry and the later list would replace the
		// earlier.
		menuItems.put(menuHeaders.get(ConstantVariable.MENUHEADER_HOME), items);
		menuItems.put(menuHeaders.get(ConstantVariable.MENUHEADER_ABOUT), itemAbout);
		menuItems.put(menuHeaders.get(ConstantVariable.MENUHEADER_SHARE), itemShare);

		// Rebinds only on request, because onCreate calls setAdapter itself right after this.
		if (hasPlaylistChanged) {
			setAdapter();
		}
	}

	/**
	 * Must be called by a subclass after its own setContentView. The instanceof chain picks a
	 * button set for each screen type; any other type keeps the layout's defaults.
	 */
	public void settingCommon() {
		txtHeaderText = (TextView) findViewById(R.id.header_text);
		btnMenu = (ImageView) findViewById(R.id.btnMenu);
		btnMenu.setOnClickListener(this);

		btnRestore = (ImageView) findViewById(R.id.btnRestore);
		btnRestore.setOnClickListener(this);

		btnBack = (ImageView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		btnReset = (ImageView) findViewById(R.id.btnReset);
		btnReset.setOnClickListener(this);

		btnAddPlaylist = (ImageView) findViewById(R.id.btnAddPlaylist);
		btnAddPlaylist.setOnClickListener(this);

		if (mContext instanceof ProductsActivity) {
			btnMenu.setVisibility(View.VISIBLE);
			btnRestore.setVisibility(View.VISIBLE);
			btnBack.setVisibility(View.GONE);
			btnReset.setVisibility(View.GONE);
			btnAddPlaylist.setVisibility(View.GONE);
		} else if (mContext instanceof MainActivity
				|| mContext instanceof AboutActivity) {

			btnMenu.setVisibility(View.VISIBLE);
			btnRestore.setVisibility(View.INVISIBLE);
			btnBack.setVisibility(View.GONE);
			btnReset.setVisibility(View.GONE);
			btnAddPlaylist.setVisibility(View.GONE);
		} else if (mContext instanceof AudioPlayerActivity) {

			btnMenu.setVisibility(View.GONE);
			btnRestore.setVisibility(View.GONE);
			btnBack.setVisibility(View.VISIBLE);
			btnReset.setVisibility(View.VISIBLE);
			btnAddPlaylist.setVisibility(View.GONE);
		} else if (mContext instanceof ProductDetailActivity) {

			// This branch leaves btnAddPlaylist as the layout sets it.
			btnMenu.setVisibility(View.GONE);
			btnRestore.setVisibility(View.GONE);
			btnBack.setVisibility(View.VISIBLE);
			btnReset.setVisibility(View.INVISIBLE);
		} else if (mContext instanceof PlaylistActivity) {
			btnMenu.setVisibility(View.VISIBLE);
			btnRestore.setVisibility(View.GONE);
			btnBack.setVisibility(View.GONE);
			btnReset.setVisibility(View.INVISIBLE);
			btnAddPlaylist.setVisibility(View.VISIBLE);

			// Shows the name loaded in initRightMenu; it stays null when no playlist was saved.
			txtHeaderText.setText(playListNameForMenu);
		}
	}

	@Override
	public void onClick(View view) {
		// Only back and menu are handled here; the restore, reset and add-playlist buttons
		// registered in settingCommon do nothing at this level.
		switch (view.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnMenu:
			menu.showMenu();
			break;
		}
	}

	/**
	 * Group and child positions are compared with the ConstantVariable indices, so they must
	 * follow the order of menu_header and of each child array.
	 */
	private void menuClick(int groupPosition, int position) {
		switch (groupPosition) {
		case ConstantVariable.MENUHEADER_HOME:
			switch (position) {
			case ConstantVariable.MENUITEM_HOME:
				Intent intent = new Intent(this, MainActivity.class);
				// With CLEAR_TOP, if MainActivity is already in the task, the activities above it
				// are finished instead of another copy being stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;

			case ConstantVariable.MENUITEM_CREATE_PLAYLIST:
				// Read again here because the preference can change after the menu was built, for
				// example through the dialog.
				hasPlaylist = PreferenceManager.getDefaultSharedPreferences(
						this).getBoolean(
						"HasPlaylist", false);
				Log.v(TAG, "menuClick--hasPlaylist::" + hasPlaylist);
				if (hasPlaylist) {
					launchPlaylistActivity();
				} else {
					Log.v(TAG,
							"instanceof::"
									+ String.valueOf(mContext instanceof MainActivity));
					showCreatePlaylistDialog();
				}
				break;
			case ConstantVariable.MENUITEM_IN_APP_SESSION:
				Intent purchaseIntent = new Intent(this, ProductsActivity.class);
				purchaseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(purchaseIntent);
				break;
			// Any other home item opens a store search URI; if no app handles it, the
			// ActivityNotFoundException is swallowed and nothing happens.
			default:
				String marketUri = null;

				try {
					marketUri = "market://search?q=SampleStudio&c=apps&hl=en";

					Intent marketIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(marketUri));
					startActivity(marketIntent);
				} catch (ActivityNotFoundException anfe) {
				}
				break;
			}
			break;

		case ConstantVariable.MENUHEADER_ABOUT:
			switch (position) {
			case ConstantVariable.MENUITEM_ABOUT:
				Intent intentAbout = new Intent(this, AboutActivity.class);
				intentAbout.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentAbout);
				break;

			// Any other about item opens an email chooser addressed to R.string.email, with an
			// empty subject and body.
			default:
				Intent intentEmail = new Intent(Intent.ACTION_SEND);
				intentEmail.setType("message/rfc822");
				intentEmail.putExtra(Intent.EXTRA_EMAIL,
						new String[] { getString(R.string.email) });
				intentEmail.putExtra(Intent.EXTRA_SUBJECT,
						"");
				intentEmail.putExtra(Intent.EXTRA_TEXT, "");

				startActivity(Intent.createChooser(intentEmail, getResources()
						.getString(R.string.contact_us)));

				break;
			}
			break;

		case ConstantVariable.MENUHEADER_SHARE:
			if (groupPosition == ConstantVariable.MENUHEADER_SHARE) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				// The shared text is the app title and the app name joined by one space.
				share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name_title)+ " "+getResources().getString(R.string.app_name));
				startActivity(Intent.createChooser(share, getResources()
						.getString(R.string.share_via)));
			}
		}
	}

	private void launchPlaylistActivity() {
		Intent intent = new Intent(this, PlaylistActivity.class);
		startActivity(intent);
	}

	private void showCreatePlaylistDialog() {
		Log.v(TAG, "ShowCreatePlaylistDialog called!!");
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.create_playlist_dialog);
		// Not cancelable, so the back key and outside taps leave it open; only its two buttons
		// close it.
		dialog.setCancelable(false);

		final TextView okButton = (TextView) dialog
				.findViewById(R.id.createPlaylist_OkButton);
		TextView cancelButton = (TextView) dialog
				.findViewById(R.id.createPlaylist_cancelButton);
		final EditText editTextPlaylistName = (EditText) dialog
				.findViewById(R.id.editText_playlist_name);

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// An empty name keeps the dialog open and shows a toast instead.
				if (!TextUtils.isEmpty(editTextPlaylistName.getText())) {
					createPlaylist(editTextPlaylistName.getText().toString());
					dialog.dismiss();
				} else {
					Toast.makeText(mContext,
							"Playlist Title can not be blank. ",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		// if button is clicked, close the custom dialog
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private void createPlaylist(String playlistName) {
		Log.v(TAG, "ShowPlaylistActivity called!!");
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("HasPlaylist", true);
		Log.v(TAG, "createPlaylist--playlistName::" + playlistName);
		editor.putString("PlaylistName",
				playlistName);
		// commit writes synchronously, so the next read in menuClick already sees the new flag.
		editor.commit();
		playListNameForMenu = playlistName;
		// Rebuilds the lists and rebinds the adapter so the home group shows the new name;
		// PlaylistActivity is not opened here.
		initRightMenu(true);
	}

	@Override
	public void onPause() {
		// The null check is needed because only setAdd assigns mAdView.
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The ad resumes after super.onResume, mirroring onPause, which pauses it before
		// super.onPause.
		if (mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	public void onDestroy() {
		// The ad view is destroyed before the activity's own teardown runs.
		if (mAdView != null) {
			mAdView.destroy();
		}

		super.onDestroy();
	}

}
