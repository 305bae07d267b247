/*
 * Shows the home list of sessions, which is one default entry followed by one entry per session
 * folder found on external storage, and opens the player for the tapped entry. onCreate fills the
 * list through getLocalSession before the adapter is attached. It then warns about sessions whose
 * extraction failed and starts the restore service. getLocalSession also rewrites the
 * purchased-session name set in default preferences, and PlaylistActivity reads that set to decide
 * which stored playlist entries to show.
 */
package com.mivatra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.mivatra.adapter.AudioAdapter;
import com.mivatra.constantvariable.ConstantVariable;
import com.mivatra.object.AudioObject;
import com.mivatra.services.AutoRestoreService;
import com.mivatra.ultilities.Utilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends BaseActivity {
	private final String TAG = "MainActivity";
	ListView lvAudio;
	private List<AudioObject> lsAudio;
	AudioAdapter adapter;
	Context mContext;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = this;
		settingCommon();

		lvAudio = (ListView) findViewById(R.id.lvAudio);
		lsAudio = new ArrayList<AudioObject>();
		txtHeaderText.setText(getString(R.string.mysession));
		// The player receives the tapped position, that entry's folder path and its name. For the
		// default entry at position 0 the folder path is the empty string.
		lvAudio.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Intent intent = new Intent(MainActivity.this, AudioPlayerActivity.class);
                intent.putExtra(ConstantVariable.PLAYING_ITEM, position);
                Log.v(TAG, "onItemClick::"+lsAudio.get(position).getFolderPath().concat(ConstantVariable.EXTEND_FILE_SPLASH));

                Log.v(TAG, "Folder path:"+lsAudio.get(position).getFolderPath());
                intent.putExtra(ConstantVariable.PATH_FILE, lsAudio.get(position).getFolderPath());
                intent.putExtra(ConstantVariable.TITLE_HEADER, lsAudio.get(position).getAudioName());
    			startActivity(intent);
			}
		});
		// Must run before the adapter is created below, because the adapter is handed the already
		// filled list and this activity never calls notifyDataSetChanged.
		getLocalSession();
		adapter = new AudioAdapter(mContext, lsAudio);
		lvAudio.setAdapter(adapter);
		// A null result means there is nothing to report. Otherwise each returned session name
		// gets its own centered short toast, so three names produce three toasts.
		List<String> sessionNamesWithCorruptedFiles = Utilities.notifyUser();
		if(sessionNamesWithCorruptedFiles != null) {
			for (int i = 0; i < sessionNamesWithCorruptedFiles.size(); i++) {
				String message = "Session "+sessionNamesWithCorruptedFiles.get(i)+" was not extracted successfully. Please download again";
				Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);

                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
			}
		}
		startAutoRestoreService();
		setAdd();
	}

	private void startAutoRestoreService() {
	    Intent execute = new Intent(MainActivity.this, AutoRestoreService.class);
	    execute.setAction("start");
	    // ContextCompat picks startForegroundService or startService according to the platform
	    // level, and the service receives the "start" action.
	    ContextCompat.startForegroundService(this, execute);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Appends to lsAudio, which onCreate creates empty just before calling this. The default entry
	 * always comes first, then the downloaded folders in the order Utilities returns them, and
	 * every listed name is also recorded in the purchased set.
	 */
	private void getLocalSession() {
		List<String> productDownloaded = Utilities.getDownloadedSession(Environment.getExternalStorageDirectory() + "//MivaTra/");
		Log.v(TAG, "productDownloaded::"+productDownloaded.toString());
		
		AudioObject item = null;
		final String SET_OF_PURCHASED_SESSIONS = "SetOfPurchasedSessions";
		SharedPreferences sharedPreferences =
	            PreferenceManager.getDefaultSharedPreferences(this);
	    Set<String> setOfPurchasedSessions = new HashSet<String>();
	    SharedPreferences.Editor editor = sharedPreferences.edit();
	    item = new AudioObject();
		item.setAudioName(ConstantVariable.DEFAULT_AUDIO);
		item.setAudioTime(Utilities.getAudioDuration(mContext, "", false));
		item.setImagePath("");
		item.setFolderPath("");
		lsAudio.add(item);
		setOfPurchasedSessions.add(ConstantVariable.DEFAULT_AUDIO);

		for (String sessionFolder : productDownloaded) {
			// The session name is the last path segment, so "/x/MivaTra/Deep Rest" becomes
			// "Deep Rest".
			String []fileNameTemp = sessionFolder.split("/");
			// A folder string made only of slashes splits into an empty array and is skipped.
			// Trailing empty segments are dropped by split, so "/a/Deep Rest/" still yields "Deep
			// Rest".
			if (fileNameTemp.length > 0) {
				item = new AudioObject();
				item.setAudioName(fileNameTemp[fileNameTemp.length - 1]);
				setOfPurchasedSessions.add(item.getAudioName());
				item.setAudioTime(Utilities.getAudioDuration(mContext, sessionFolder, false));
				Log.v(TAG, "ImageFile Path::"+ sessionFolder+ConstantVariable.EXTEND_FILE_ICON);
				item.setImagePath(sessionFolder+ConstantVariable.EXTEND_FILE_ICON);
				item.setFolderPath(sessionFolder);
				lsAudio.add(item);
			}
		}
		// The stored set is replaced, not merged, so names of sessions whose folders are gone drop
		// out of it. Duplicate names collapse into one because it is a HashSet.
		editor.putStringSet(SET_OF_PURCHASED_SESSIONS, setOfPurchasedSessions);
		editor.commit();
	}


}
