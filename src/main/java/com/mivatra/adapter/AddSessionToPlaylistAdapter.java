/*
 * Builds the add-to-playlist dialog's rows on top of AudioAdapter's session row, adding a visible
 * check box bound to each entry's selected flag. The check shows the flag when a row is drawn, and
 * ticking it writes the new state back into the same list object the adapter was given, so the
 * choices live in that list.
 */
package com.mivatra.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.mivatra.R;
import com.mivatra.object.AddSessionToPlaylist;

import java.util.ArrayList;

/**
 * The add-to-playlist dialog's rows: a session with a check that sets whether it is selected.
 */
public class AddSessionToPlaylistAdapter extends AudioAdapter {
	private ArrayList<AddSessionToPlaylist> sessions;

	public AddSessionToPlaylistAdapter(Context context, ArrayList<AddSessionToPlaylist> list) {
		super(context, list);
		sessions = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		final AddSessionToPlaylist session = sessions.get(position);
		CheckBox chkSession = (CheckBox) row.findViewById(R.id.chkSession);
		// The listener is cleared before setChecked because a recycled row still carries the
		// previous entry's listener; without this, setting the check would write its state into
		// the wrong session.
		chkSession.setOnCheckedChangeListener(null);
		chkSession.setChecked(session.isSelected());
		chkSession.setVisibility(View.VISIBLE);
		chkSession.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				session.setSelected(isChecked);
			}
		});
		return row;
	}
}
