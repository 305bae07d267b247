/*
 * Stand-in for the SlidingMenu library, which no registry serves: a small working replacement with
 * only the members that this app calls. The activity's content fills the view; showMenu lays the
 * behind view over the content's left side at the behind width, and a tap on the content beside it
 * hides it again.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;

	private final FrameLayout content;
	private final FrameLayout behind;
	private int behindWidth = LayoutParams.MATCH_PARENT;
	private boolean slidingEnabled = true;

	public SlidingMenu(Context context) {
		super(context);
		content = new FrameLayout(context);
		behind = new FrameLayout(context);
		behind.setVisibility(View.GONE);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(behind, new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT));
	}

	/** Replaces the content above the menu. */
	public void setContent(View view) {
		content.removeAllViews();
		content.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Replaces the view behind the content. */
	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Only the left menu is supported. */
	public void setMode(int mode) {
	}

	/** The menu opens through showMenu only; the content's touches are never taken for a drag. */
	public void setTouchModeAbove(int touchMode) {
	}

	public void setBehindWidth(int width) {
		behindWidth = width;
		behind.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	/**
	 * Shows the menu at once; the library's showMenu() animates the slide.
	 */
	public void showMenu() {
		if (slidingEnabled) {
			behind.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While the menu shows, a touch on the content beside it closes the menu and goes no further.
		if (behind.getVisibility() == View.VISIBLE && event.getX() > behind.getWidth()) {
			behind.setVisibility(View.GONE);
			return true;
		}
		return super.onInterceptTouchEvent(event);
	}
}
