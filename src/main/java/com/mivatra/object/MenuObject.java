/*
 * Plain holder for a menu entry's label and drawable id, with a toString that prints both fields.
 */
package com.mivatra.object;

public class MenuObject {
	String displayText;
	int drawId;
	public String getDisplayText() {
		return displayText;
	}
	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}
	public int getDrawId() {
		return drawId;
	}
	public void setDrawId(int drawId) {
		this.drawId = drawId;
	}
	@Override
	public String toString() {
		return "MenuObject [displayText=" + displayText + ", drawId=" + drawId
				+ "]";
	}
	
	

}
