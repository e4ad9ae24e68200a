/*
 * Base for fragments shown by CommonFragmentActivity. It inflates the subclass layout, sends
 * clicks from every button-like view to one abstract handler, and forwards navigation calls to the
 * hosting activity. A fragment started for a result keeps the listener it was given and returns
 * data through setFragementResult. Navigation helpers do nothing when the fragment has no
 * activity.
 */
package jp.elbeza.ccnmsg.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;

public abstract class CommonBaseFragment extends Fragment {

	public interface OnFragmentResultListener {

		public abstract void onFragmentResult(int requestCode, Bundle resultData);

	}

	protected OnFragmentResultListener mOnFragmentResultListener;

	/**
	 * Receives every click wired by registerButtons, with the clicked view's id ready for a
	 * switch.
	 */
	protected abstract void handleButtons(View v, int viewId);

	protected abstract int getLayoutResourceId();

	protected View.OnClickListener buttonHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			handleButtons(v, v.getId());
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout root must be a ViewGroup or the cast throws; inflating with a null parent
		// leaves the root's layout params unresolved against container.
		View v = inflater.inflate(getLayoutResourceId(), null);
		registerButtons((ViewGroup) v);
		return v;
	}

	/**
	 * Walks the tree depth-first. Button, ImageButton and RadioButton get the shared handler, and
	 * so does a FrameLayout that has an id other than -1. Every ViewGroup, including such a
	 * FrameLayout, is also searched.
	 */
	protected void registerButtons(ViewGroup ll) {
		int size = ll.getChildCount();
		for (int i = 0; i < size; i++) {
			View v = ll.getChildAt(i);
			if (v instanceof Button || v instanceof ImageButton || v instanceof RadioButton) {
				v.setOnClickListener(buttonHandler);
			} else if (v instanceof ViewGroup) {
				if (v instanceof FrameLayout) {
					if (v.getId() != -1)
						v.setOnClickListener(buttonHandler);
				}
				registerButtons((ViewGroup) v);
			}
		}
	}

	protected void startFragment(CommonBaseFragment fragment) {
		Activity activity = CommonBaseFragment.this.getActivity();
		if (activity != null) {
			// Any host other than CommonFragmentActivity causes a ClassCastException here.
			CommonFragmentActivity a = (CommonFragmentActivity) activity;
			a.startFragment(fragment, null);
		}
	}

	protected void startFragment(CommonBaseFragment fragment, Bundle args) {
		Activity activity = CommonBaseFragment.this.getActivity();
		if (activity != null) {
			CommonFragmentActivity a = (CommonFragmentActivity) activity;
			a.startFragment(fragment, args);
		}
	}

	protected void startFragmentForResult(CommonBaseFragment fragment, Bundle args, OnFragmentResultListener listener) {
		Activity activity = CommonBaseFragment.this.getActivity();
		if (activity != null) {
			// Set before the fragment is shown, so its setFragementResult reaches this caller.
			fragment.setOnFragmentResultListener(listener);
			CommonFragmentActivity a = (CommonFragmentActivity) activity;
			a.startFragment(fragment, args);
		}
	}

	protected void finishFragment() {
		Activity activity = CommonBaseFragment.this.getActivity();
		if (activity != null) {
			CommonFragmentActivity a = (CommonFragmentActivity) activity;
			a.finishFragment();
		}
	}

	/**
	 * Returns null before onCreateView has produced a view and after it is destroyed.
	 */
	protected View findViewById(int viewId) {
		View v = CommonBaseFragment.this.getView();
		if (v == null) {
			return null;
		}
		return v.findViewById(viewId);
	}

	protected void finish() {
		Activity activity = CommonBaseFragment.this.getActivity();
		if (activity != null) {
			activity.finish();
		}
	}

	/**
	 * Returning true tells CommonFragmentActivity the press was handled and skips its default pop.
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Does nothing when no listener was set; requestCode is passed on unchanged.
	 */
	protected void setFragementResult(int requestCode, Bundle result) {
		if (mOnFragmentResultListener != null) {
			mOnFragmentResultListener.onFragmentResult(requestCode, result);
		}
	}

	public void setOnFragmentResultListener(OnFragmentResultListener l) {
		mOnFragmentResultListener = l;
	}

}
