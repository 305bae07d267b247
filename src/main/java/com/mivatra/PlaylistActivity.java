/*
 * Keeps a user playlist in default SharedPreferences and shows only the entries whose names are in
 * the purchased-session set. Entries live under the string keys "1" up to the value of
 * "PlaylistSessionsCount", each stored as a comma-joined name, folder, image path and duration.
 * playlistKeys runs parallel to audioObjectsList and holds the preference key of each listed
 * entry. Adding writes at key count+1. Deleting removes one key and shifts every later entry down
 * by one key, and playlistKeys is renumbered to match. Opening the add dialog stops
 * SessionPlaylistService, and the playing marker comes from PlaylistManager's playing session
 * number.
 */
package com.mivatra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.mivatra.adapter.AddSessionToPlaylistAdapter;
import com.mivatra.adapter.PlaylistAdapter;
import com.mivatra.constantvariable.ConstantVariable;
import com.mivatra.object.AddSessionToPlaylist;
import com.mivatra.object.AudioObject;
import com.mivatra.ultilities.PlaylistManager;
import com.mivatra.ultilities.SessionPlaylistService;
import com.mivatra.ultilities.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PlaylistActivity extends BaseActivity implements View.OnClickListener {
    private final String LOG_TAG = "PlaylistActivity"; // name of activity
    private ArrayList<AudioObject> audioObjectsList; // store playlist sessions
    private ArrayList<Integer> playlistKeys = new ArrayList<>(); // preference key of each listed session
    private ArrayList<AddSessionToPlaylist> addSessionToPlaylists; // store downloaded sessions for adding to playlist
    private PlaylistAdapter playlistAdapter; // adapter for playlist listview
    private SharedPreferences sharedPreferences; // used to store playlist as key-value pairs
    private PlaylistManager playlistManager; // used to get/set flags and values for accessing across the app
    private ImageView createPlaylistImageView; // for showing add sessions to playlist dialog
    private ListView listViewPlaylist; // Listview for playlist sessions
    private ListView availableSessionsListView; // For purchased/downloaded listview sessions for adding to playlist

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        settingCommon();

        audioObjectsList = new ArrayList<>();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PlaylistActivity.this);
        playlistManager= PlaylistManager.getInstance(PlaylistActivity.this);

        // initUI must run before getPlaylistFromSharedPrefs, which calls notifyDataSetChanged on
        // the adapter that initUI creates. audioObjectsList must already exist when initUI hands
        // it to that adapter.
        initUI();
        getPlaylistFromSharedPrefs();
        setAdd();
    }

    /**
     * Reads keys "1" through the stored count in ascending order and appends each purchased entry
     * to both audioObjectsList and playlistKeys. With no count stored, nothing is read and the
     * adapter is not notified.
     */
    private void getPlaylistFromSharedPrefs() {
        int playingSessionNumber = playlistManager.getPlayingSessionNumber();
        int playlistSessionsCount=-1;
        // Null when no set has been saved. In that case no entry passes the purchased check below
        // and the list stays empty.
        Set<String> setOfPurchasedSessions = sharedPreferences.getStringSet("SetOfPurchasedSessions", null);
        // Inside if to check if playlist is empty
        if(sharedPreferences.contains("PlaylistSessionsCount")) {
            playlistSessionsCount = sharedPreferences.getInt("PlaylistSessionsCount", -1);
            Log.v(LOG_TAG, "Inside if of playlistSessionsCount: " +playlistSessionsCount);
            for (int i =1;i<=playlistSessionsCount;i++) {
                AudioObject item = new AudioObject();
                // A missing key yields null and is skipped, so a gap in the numbering does not end
                // the loop.
                String audioDetails = sharedPreferences.getString(String.valueOf(i), null);
                Log.v(LOG_TAG, "i:" +i+ " audioDetails:" +audioDetails);

                if (audioDetails!=null) {
                    // addSessionsToPlaylist joins name, folder, image path and duration with
                    // commas, which gives four fields. An entry with a single field is taken as a
                    // name only.
                    String[] audioDetailStringArray = audioDetails.split(",");
                    Log.v(LOG_TAG, "After splitting--audio name:"+audioDetailStringArray[0]+" length:"+audioDetailStringArray.length);
                    //If session belongs to SleepSoundly
                    if (audioDetailStringArray.length == 1) {
                        Log.v(LOG_TAG, "IF");
                        item.setAudioName(audioDetailStringArray[0]);

                        // Only the name is stored, so folder and image are left blank and the
                        // duration is looked up with the empty path, the same way the home list
                        // does for its default entry.
                        item.setFolderPath("");
                        item.setImagePath("");
                        item.setAudioTime(Utilities.getAudioDuration(PlaylistActivity.this, "", false));

                        //selecting the playing session
                        Log.v(LOG_TAG, "i::"+i+"playingSessionNumber:"+playingSessionNumber);

                        // The playing number is the position in the list, which this entry takes
                        // if it is listed.
                        if(audioObjectsList.size() == playingSessionNumber) {
                            item.setPlaying(true);
                        } else {
                            item.setPlaying(false);
                        }
                        // else if session does not belong to SleepSoundly
                    } else if (audioDetailStringArray.length == 4) {
                        Log.v(LOG_TAG, "ESLE--imagepath:"+audioDetailStringArray[2]+" audio time:"+audioDetailStringArray[3]);

                        item.setAudioName(audioDetailStringArray[0]);
                        item.setFolderPath(audioDetailStringArray[1]);
                        item.setImagePath(audioDetailStringArray[2]);
                        // The stored duration string is used as is; it is not measured again.
                        item.setAudioTime(audioDetailStringArray[3]);

                        //selecting the playing session
                        Log.v(LOG_TAG, "i::"+i+"playingSessionNumber:"+playingSessionNumber);
                        if(audioObjectsList.size() == playingSessionNumber) {
                            item.setPlaying(true);
                        } else {
                            item.setPlaying(false);
                        }
                    }
                    // The item is built before this check so that its name can be tested. Only
                    // listed items take a list position, so the playing check above counts listed
                    // entries only.
                    if(setOfPurchasedSessions!=null && setOfPurchasedSessions.size()>0) {
                        Log.v(LOG_TAG, "setOfPurchasedSessions::"+setOfPurchasedSessions.toString());
                        // Sessions no longer in the purchased set are hidden but remain in
                        // preferences, so each listed session keeps its key.
                        if (setOfPurchasedSessions.contains(item.getAudioName())) {
                            audioObjectsList.add(item);
                            // Records the preference key for this position. If keys 1 and 3 are
                            // listed and key 2 is hidden, playlistKeys holds [1, 3] and the entry
                            // stored at key 3 sits at position 1.
                            playlistKeys.add(i);
                        } else {
                            Log.v(LOG_TAG,"Session is not purchased--audio name:"+item.getAudioName());
                        }
                    }
                }
            }

            playlistAdapter.notifyDataSetChanged();
        }
    }

    private void initUI() {
        createPlaylistImageView = (ImageView)findViewById(R.id.btnAddPlaylist);
        listViewPlaylist = (ListView)findViewById(R.id.listview_playlist);

        playlistAdapter = new PlaylistAdapter(PlaylistActivity.this, audioObjectsList);
        listViewPlaylist.setAdapter(playlistAdapter);
        listViewPlaylist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The session's key: hidden sessions before it make it differ from position+1
                int sessionToBeDeleted=playlistKeys.get(position);
                // Any playing marker is cleared before the prompt appears, whichever answer the
                // user then gives.
                for (AudioObject audioObject:audioObjectsList) {
                    if(audioObject.isPlaying()) {
                        audioObject.setPlaying(false);
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
                showDeletionAlert(sessionToBeDeleted);
                return true;
            }
        });

    }

    /**
     * The dialog cannot be cancelled by back or by a tap outside, so the user must press one of
     * the two buttons. Only Yes changes preferences or the list.
     */
    private void showDeletionAlert(final int sessionToBeDeleted) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PlaylistActivity.this);
        builder.setTitle("Alert");
        builder.setMessage("Are you sure you want to remove this session from playlist?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //deleting the session from shared preferences
                        deleteSessionFromPlaylist(sessionToBeDeleted);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Rewrites the numbered keys so they stay contiguous from 1. With a count of 4 and key 2
     * deleted, key 2 is removed, the value from key 3 is written to key 2 and the value from key 4
     * to key 3, and the count becomes 3. Key 4 keeps its old value but lies past the count, so it
     * is not read, and the next add writes over it.
     */
    private void deleteSessionFromPlaylist(int sessionToBeDeleted) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String audioDetails = "";
        int playlistSessionsCount = sharedPreferences.getInt("PlaylistSessionsCount", -1);
        Log.v(LOG_TAG, "deleteSessionFromPlaylist--playlistSessionsCount: "+playlistSessionsCount+" sessionToBeDeleted:"+sessionToBeDeleted);

        int updatedSessionNumberKey=0;

        for (int i=1;i<=playlistSessionsCount;i++) {

            if (i == sessionToBeDeleted) {
                Log.v(LOG_TAG, "Delete--Inside IF--remove key:"+String.valueOf(sessionToBeDeleted));
                editor.remove(String.valueOf(sessionToBeDeleted));
                editor.commit();
            }
            else if (i>sessionToBeDeleted) {
                Log.v(LOG_TAG, "Delete--Inside ELSE!");

                // Key i still holds its original value here, because every write so far in this
                // loop went to a key lower than i.
                audioDetails = sharedPreferences.getString(String.valueOf(i), null);
                    Log.v(LOG_TAG, "deleteSessionFromPlaylist--i:" +i+ " audioDetails:" +audioDetails);
                    Log.v(LOG_TAG, "For shifting up keys--sessionToBeDeleted+keyCounter:"+String.valueOf(sessionToBeDeleted + updatedSessionNumberKey));
                    // updatedSessionNumberKey counts the entries moved so far, so each one lands
                    // exactly one key below where it was.
                    editor.putString(String.valueOf(sessionToBeDeleted+updatedSessionNumberKey), audioDetails);
                    editor.commit();
                    updatedSessionNumberKey++;


            }

        }
        //Setting the updated session count
        editor.putInt("PlaylistSessionsCount", playlistSessionsCount - 1);

        // Commits the count one lower; getPlaylistFromSharedPrefs loops only up to this value.
        editor.commit();
        //Deleting the session from array list; the keys after it moved down by one
        int position = playlistKeys.indexOf(sessionToBeDeleted);
        // Later entries move up one position in both lists. With playlistKeys [1, 3, 4] and key 3
        // deleted, it becomes [1, 4] and then [1, 3], because the entry that was at key 4 now
        // lives at key 3.
        audioObjectsList.remove(position);
        playlistKeys.remove(position);
        for (int k = position; k < playlistKeys.size(); k++) playlistKeys.set(k, playlistKeys.get(k) - 1);
        playlistAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // BaseActivity's handler runs first for every click. Only the add-playlist image opens the
        // dialog.
        if(id==R.id.btnAddPlaylist) {
            showAddSessionsToPlaylistDialog();
        }
    }

    private void showAddSessionsToPlaylistDialog() {
       Log.v(LOG_TAG, "showAddSessionsToPlaylistDialog called!!");
        stopService(new Intent(this, SessionPlaylistService.class));

        // Remove the current playing marker since playback is stopped
        for(AudioObject audioObject : audioObjectsList) {
            if(audioObject.isPlaying()) {
                audioObject.setPlaying(false);
                playlistAdapter.notifyDataSetChanged();
            }
        }
        // Custom Android Dialog
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.add_session_to_playlist_dialog);
        // The dialog closes only through Done or Cancel. Cancel dismisses it without reading any
        // selection.
        dialog.setCancelable(false);
        final Button doneButton = (Button) dialog.findViewById(R.id.btn_addSession_done);
        final Button cancelButton = (Button) dialog.findViewById(R.id.btn_addSession_cancel);
        availableSessionsListView = (ListView) dialog.findViewById(R.id.listView_addSessionList);
        // The candidate list is rebuilt each time the dialog opens. Nothing here excludes sessions
        // already in the playlist, so choosing one again stores it under a new key.
        addSessionToPlaylists = getDownloadedSessions();
        Log.v(LOG_TAG, "addSessionToPlaylists size::"+ addSessionToPlaylists.size());
        AddSessionToPlaylistAdapter addSessionToPlaylistAdapter = new AddSessionToPlaylistAdapter(PlaylistActivity.this, addSessionToPlaylists);
        availableSessionsListView.setAdapter(addSessionToPlaylistAdapter);
        Log.v(LOG_TAG, "count from adapter"+addSessionToPlaylistAdapter.getCount());

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addSessionsToPlaylist reads isSelected from the same objects that were handed to
                // the adapter, and it saves them before the dialog closes.
                addSessionsToPlaylist();
                dialog.dismiss();
                Log.v(LOG_TAG, "Sessions added to playlist!!");
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void setPlaylist() {
    }

    /**
     * Builds the choices the same way the home list is built. The default session comes first with
     * a blank folder and image, then one entry per downloaded folder, named by its last path
     * segment, with the icon path formed by appending the icon suffix to the folder.
     */
    private ArrayList<AddSessionToPlaylist> getDownloadedSessions() {
        ArrayList<AddSessionToPlaylist> addSessionToPlaylists = new ArrayList<AddSessionToPlaylist>();
        List<String> productDownloaded = Utilities.getDownloadedSession(Environment.getExternalStorageDirectory() + "//MivaTra/");

        AddSessionToPlaylist addSessionToPlaylist = new AddSessionToPlaylist();
        addSessionToPlaylist.setAudioName(ConstantVariable.DEFAULT_AUDIO);
        addSessionToPlaylist.setAudioTime(Utilities.getAudioDuration(PlaylistActivity.this, "", false));
        addSessionToPlaylist.setImagePath("");
        addSessionToPlaylist.setFolderPath("");
        addSessionToPlaylists.add(addSessionToPlaylist);

        for (String sessionFolder : productDownloaded) {
            String []fileNameTemp = sessionFolder.split("/");
            if (fileNameTemp.length > 0) {
                AddSessionToPlaylist addSessionToPlaylistCurrent = new AddSessionToPlaylist();
                addSessionToPlaylistCurrent.setAudioName(fileNameTemp[fileNameTemp.length - 1]);
                Log.v(LOG_TAG, "ImageFile Path::"+ sessionFolder+ConstantVariable.EXTEND_FILE_ICON);
                addSessionToPlaylistCurrent.setImagePath(sessionFolder+ConstantVariable.EXTEND_FILE_ICON);
                addSessionToPlaylistCurrent.setFolderPath(sessionFolder);
                addSessionToPlaylistCurrent.setAudioTime(Utilities.getAudioDuration(PlaylistActivity.this, sessionFolder, false));
                Log.v(LOG_TAG, "setAudioTime::"+ Utilities.getAudioDuration(PlaylistActivity.this, sessionFolder, false));
                addSessionToPlaylistCurrent.setSelected(false);
                addSessionToPlaylists.add(addSessionToPlaylistCurrent);
            }
        }

        return addSessionToPlaylists;
    }

    /**
     * Each selected session is written at key count+1 and committed before the next one is
     * handled, so the count read on the next pass already includes it. Choosing two sessions when
     * the count is 3 writes keys 4 and 5 and leaves the count at 5. New entries are not marked as
     * playing and are not checked against the purchased set.
     */
    private void addSessionsToPlaylist() {
        SharedPreferences.Editor editor;

        // Setting selected sessions to playlist arraylist for listview
        for (AddSessionToPlaylist addSessionToPlaylist : addSessionToPlaylists) {
        if (addSessionToPlaylist.isSelected()) {

                // getPlaylistFromSharedPrefs reads this back and expects exactly four
                // comma-separated fields, so a comma inside any value would change that count.
                String audioDetails = addSessionToPlaylist.getAudioName().concat(",")
                        .concat(addSessionToPlaylist.getFolderPath()).concat(",")
                        .concat(addSessionToPlaylist.getImagePath()).concat(",")
                        .concat(addSessionToPlaylist.getAudioTime());
                Log.v(LOG_TAG, "imagePath::"+addSessionToPlaylist.getImagePath()+" AudioTime:"+ addSessionToPlaylist.getAudioTime());

                editor = sharedPreferences.edit();
                int playlistSessionsCount=0;

                // Without a stored count the playlist is treated as empty, so the first added
                // session gets key 1.
                if (sharedPreferences.contains("PlaylistSessionsCount")) {
                    playlistSessionsCount = sharedPreferences.getInt("PlaylistSessionsCount", -1);

                } else {

                }
                Log.v(LOG_TAG, "Before increment--playlistSessionsCount:"+playlistSessionsCount);
                Log.v(LOG_TAG, "Session no key:"+String.valueOf(playlistSessionsCount));
                playlistSessionsCount++;
                Log.v(LOG_TAG, "Before adding audioDetails:"+audioDetails);
                editor.putInt("PlaylistSessionsCount", playlistSessionsCount);
                editor.putString(String.valueOf(playlistSessionsCount), audioDetails);
                editor.commit();
                AudioObject audioObject = new AudioObject();
                audioObject.setAudioName(addSessionToPlaylist.getAudioName());
                audioObject.setAudioTime(addSessionToPlaylist.getAudioTime());
                audioObject.setFolderPath(addSessionToPlaylist.getFolderPath());
                audioObject.setImagePath(addSessionToPlaylist.getImagePath());

                audioObjectsList.add(audioObject);
                // Keeps playlistKeys aligned with audioObjectsList, so a later long-press on this
                // row deletes the key it was just written to.
                playlistKeys.add(playlistSessionsCount);
            }
        }
        // Update the listview
        playlistAdapter.notifyDataSetChanged();
        Log.v(LOG_TAG, "AddSessionsToPlaylist--PlaylistSessionsCount::" +sharedPreferences.getInt("PlaylistSessionsCount", -1));
    }
}
