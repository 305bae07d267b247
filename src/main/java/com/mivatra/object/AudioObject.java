/*
 * Holds one session's name, duration text, image path, folder path and playing flag, with plain
 * accessors.
 */
package com.mivatra.object;

import java.io.Serializable;

/**
 * One session as the lists show it. Serializable, because SessionPlaylistService reads a list of
 * them back from its Intent.
 */
public class AudioObject implements Serializable {
	/**
	 * Kept fixed so objects serialized into an Intent read back with this class;
	 * AddSessionToPlaylist adds its selected flag on top.
	 */
	private static final long serialVersionUID = 1L;
	String audioName;
	/**
	 * Stored as "minutes_seconds", the form AudioAdapter.durationText reads.
	 */
	String audioTime;
	/**
	 * An empty string stands for the bundled image; it must be set before a row is drawn.
	 */
	String imagePath;
	String folderPath;
	boolean playing;
	public String getAudioName() {
		return audioName;
	}
	public void setAudioName(String audioName) {
		this.audioName = audioName;
	}
	public String getAudioTime() {
		return audioTime;
	}
	public void setAudioTime(String audioTime) {
		this.audioTime = audioTime;
	}
	public String getImagePath() {
		return imagePath;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	public String getFolderPath() {
		return folderPath;
	}
	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}
	public boolean isPlaying() {
		return playing;
	}
	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

}
