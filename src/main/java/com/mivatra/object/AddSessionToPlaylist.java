package com.mivatra.object;

/**
 * A row of the add-to-playlist dialog: a session and whether its check is set.
 */
public class AddSessionToPlaylist extends AudioObject {
	private static final long serialVersionUID = 1L;
	/**
	 * selected starts false, so every row starts unchecked.
	 */
	boolean selected;
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
