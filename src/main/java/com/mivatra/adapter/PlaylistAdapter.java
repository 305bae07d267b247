/*
 * Shows the playlist rows with a highlight on the entry flagged as playing and a visible play
 * control on each. Tapping a control clears every playing flag, records the position in
 * PlaylistManager, registers this adapter as the service's static callback, marks the tapped row
 * and starts SessionPlaylistService in the foreground with the position, the folder paths and the
 * entries. The service then reports changes through sessionPlayComplete, which sets one flag and
 * redraws.
 */
package com.mivatra.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.mivatra.R;
import com.mivatra.constantvariable.ConstantVariable;
import com.mivatra.object.AudioObject;
import com.mivatra.ultilities.PlaylistManager;
import com.mivatra.ultilities.SessionPlayCallback;
import com.mivatra.ultilities.SessionPlaylistService;

import java.util.ArrayList;

/**
 * The playlist's rows, the playing one marked. Each row's play control plays the playlist from
 * that row through SessionPlaylistService, which reports back here when a session ends.
 */
public class PlaylistAdapter extends AudioAdapter implements SessionPlayCallback {
	private ArrayList<AudioObject> playlist;

	public PlaylistAdapter(Context context, ArrayList<AudioObject> list) {
		super(context, list);
		playlist = list;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		// The background is set on both branches because a recycled row may still carry the
		// highlight of the entry it showed before.
		row.setBackgroundColor(playlist.get(position).isPlaying() ? ContextCompat.getColor(mContext, R.color.playing)
				: Color.TRANSPARENT);
		ImageView btnPlaySession = (ImageView) row.findViewById(R.id.btnPlaySession);
		btnPlaySession.setVisibility(View.VISIBLE);
		btnPlaySession.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playFrom(position);
			}
		});
		return row;
	}

	private void playFrom(int position) {
		ArrayList<String> playlistPathList = new ArrayList<String>();
		for (AudioObject audioObject : playlist) {
			audioObject.setPlaying(false);
			// Paths are collected in playlist order, so the position sent below indexes both this
			// path list and the entries.
			playlistPathList.add(audioObject.getFolderPath());
		}
		Intent intent = new Intent(mContext, SessionPlaylistService.class);
		intent.putExtra(ConstantVariable.PLAYLIST_PLAYING_SESSION, position);
		intent.putStringArrayListExtra(ConstantVariable.PLAYLIST_SESSIONS_PATH_LIST, playlistPathList);
		intent.putExtra("SessionsList", playlist);
		SessionPlaylistService.sessionPlayCallbackObject = this;
		PlaylistManager.getInstance(mContext).setPlayingSessionNumber(position);
		// The tapped row is marked before the service starts, so the highlight appears at once
		// rather than after a callback.
		sessionPlayComplete(position, true, false);
		ContextCompat.startForegroundService(mContext, intent);
	}

	@Override
	public void sessionPlayComplete(int sessionNumber, boolean isPlaying, boolean isStopped) {
		// sessionNumber indexes the list this adapter holds; a number outside it throws.
		playlist.get(sessionNumber).setPlaying(isPlaying);
		notifyDataSetChanged();
	}
}
