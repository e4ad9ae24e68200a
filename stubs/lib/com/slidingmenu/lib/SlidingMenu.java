// Stand-in (working) for the SlidingMenu library class com.slidingmenu.lib.SlidingMenu.
// A small menu view: it takes over the activity's content view, holds a menu panel behind it and
// shows or hides that panel (no dragging, no animation). Only the members the app calls.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Holds the menu panel and, above it, the activity's content. Showing the menu makes the panel
 * visible and moves the content right by the panel's width.
 */
public class SlidingMenu extends RelativeLayout {

	public static final int SLIDING_CONTENT = 1;

	public static final int TOUCHMODE_FULLSCREEN = 1;

	public static final int LEFT = 0;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private final FrameLayout mMenuPanel;
	private View mContent;
	private int mBehindWidth = LayoutParams.MATCH_PARENT;
	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
	private int mShadowWidth;
	private float mFadeDegree;
	private OnOpenListener mOpenListener;
	private OnCloseListener mCloseListener;

	public SlidingMenu(Context context) {
		super(context);
		mMenuPanel = new FrameLayout(context);
		mMenuPanel.setVisibility(View.GONE);
		LayoutParams params = new LayoutParams(mBehindWidth, LayoutParams.MATCH_PARENT);
		params.addRule(ALIGN_PARENT_LEFT);
		addView(mMenuPanel, params);
	}

	public void setMode(int mode) {
		// Only stored; the panel always sits at the left, unlike SlidingMenu, which also honours
		// right-side modes.
		mMode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public void setShadowWidthRes(int resId) {
		// Only stored; no shadow is drawn here, unlike SlidingMenu.
		mShadowWidth = getResources().getDimensionPixelSize(resId);
	}

	/**
	 * Sets the width of the menu panel.
	 */
	public void setBehindWidthRes(int resId) {
		mBehindWidth = getResources().getDimensionPixelSize(resId);
		mMenuPanel.getLayoutParams().width = mBehindWidth;
		mMenuPanel.requestLayout();
	}

	public void setFadeDegree(float degree) {
		// Only stored; the content does not fade here, unlike SlidingMenu.
		mFadeDegree = degree;
	}

	/**
	 * Moves the activity's content view (the child of android.R.id.content) into this view, above
	 * the menu panel, and puts this view in its place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored: only the content view is moved, as with SLIDING_CONTENT in
		// SlidingMenu.
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		mContent = contentParent.getChildAt(0);
		contentParent.removeView(mContent);
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Inflates the layout into the menu panel.
	 */
	public void setMenu(int layoutResId) {
		mMenuPanel.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mMenuPanel);
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOpenListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mCloseListener = listener;
	}

	public boolean isMenuShowing() {
		return mMenuPanel.getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		if (isMenuShowing())
			return;
		mMenuPanel.setVisibility(View.VISIBLE);
		if (mContent != null)
			mContent.setTranslationX(mBehindWidth >= 0 ? mBehindWidth : getWidth());
		if (mOpenListener != null)
			mOpenListener.onOpen();
	}

	public void showContent() {
		if (!isMenuShowing())
			return;
		mMenuPanel.setVisibility(View.GONE);
		if (mContent != null)
			mContent.setTranslationX(0);
		if (mCloseListener != null)
			mCloseListener.onClose();
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}
}
