/*
 * Turns a list of AudioObject, or of any subtype, into rows inflated from adapter_audio, each
 * showing an icon, the name and a formatted duration. Subclasses such as the playlist and
 * add-to-playlist adapters call getView here first and then decorate the returned row. A row's
 * position serves as its id.
 */
package com.mivatra.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivatra.R;
import com.mivatra.object.AudioObject;

import java.util.List;

/**
 * One row a session: its icon (the Sleep Soundly image where the image path is empty), its name and
 * its duration.
 */
public class AudioAdapter extends BaseAdapter {
	Context mContext;
	private List<? extends AudioObject> lsAudio;
	private LayoutInflater mInflater;

	public AudioAdapter(Context context, List<? extends AudioObject> list) {
		this.mContext = context;
		this.lsAudio = list;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return lsAudio.size();
	}

	@Override
	public Object getItem(int position) {
		return lsAudio.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are reused: a recycled view is refilled rather than inflated again, so every field
		// of the row must be set on each call.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_audio, parent, false);
		}
		AudioObject object = lsAudio.get(position);
		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
		// The image path must not be null, since equals is called on it; an empty path picks the
		// bundled image, and any other path is decoded from its file each time the row is drawn.
		if (object.getImagePath().equals("")) {
			imgIcon.setImageResource(R.drawable.sleep_soundly_image);
		} else {
			imgIcon.setImageBitmap(BitmapFactory.decodeFile(object.getImagePath()));
		}
		((TextView) convertView.findViewById(R.id.txtAudioName)).setText(object.getAudioName());
		((TextView) convertView.findViewById(R.id.txtAudioTime)).setText(durationText(object.getAudioTime()));
		return convertView;
	}

	/**
	 * Shows a "minutes_seconds" duration as AudioPlayerActivity does: "3_7" as "3:07", "_45" as
	 * "0:45", and nothing without an underscore.
	 */
	static String durationText(String duration) {
		// "12_45" splits to "12" and "45" and gives "12:45"; "3_7" pads the seconds to "07"; "_45"
		// leaves an empty minutes part that becomes "0". A string with no underscore, or one like
		// "3_" whose trailing empty part split drops, has fewer than two parts and yields "".
		String[] tempString = duration.split("_");
		if (tempString.length < 2) {
			return "";
		}
		String seconds = tempString[1].length() < 2 ? "0" + tempString[1] : tempString[1];
		return (tempString[0].trim().equals("") ? "0" : tempString[0]) + ":" + seconds;
	}
}
