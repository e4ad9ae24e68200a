/*
 * Base class for the main screen's fragments: it wires an optional search box and provides no-op
 * hooks that subclasses override. A subclass passes its EditText and cancel button to
 * registerSearchField; from then on, each text edit is forwarded to onSearchTextChanged. Focus on
 * the box shows the cancel button, and losing focus hides it and the soft keyboard. A cancel click
 * clears the text and then calls onCancelSearch.
 */
package jp.elbeza.ccnmsg.activity.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import jp.elbeza.ccnmsg.R;

public abstract class MainBaseFragment extends Fragment implements IMainBase {

	protected View myView;

	private EditText searchField = null;
	/**
	 * Looks up the root view before touching the button, so a focus change after the fragment's
	 * view is destroyed does nothing.
	 */
	private View.OnFocusChangeListener inputChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			View view = getView();
			if (view != null) {
				View cancel_button = getView().findViewById(
						R.id.i_btn_cancel_search);
				if (hasFocus) {
					cancel_button.setVisibility(View.VISIBLE);
				} else {
					cancel_button.setVisibility(View.INVISIBLE);
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}

		}
	};

	private View.OnClickListener cancelButton = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Moving focus to the root view makes the editor lose focus, which runs
			// inputChangeListener to hide the button and the keyboard.
			getView().requestFocus();
			clearSearchField();
			onCancelSearch();
		}
	};

	/**
	 * Only one editor is remembered, so a second call replaces the field that clearSearchField
	 * empties.
	 */
	protected void registerSearchField(EditText editor, View cancel_button) {
		cancel_button.setOnClickListener(cancelButton);
		searchField = editor;
		editor.setOnFocusChangeListener(inputChangeListener);
		editor.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Clearing the field also arrives here, e.g. emptying "abc" gives start 0, before
				// 3, count 0.
				MainBaseFragment.this.onSearchTextChanged(s, start, before,
						count);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	protected void onSearchTextChanged(CharSequence s, int start, int before,
			int count) {
	}

	protected void onCancelSearch() {
	}

	protected void clearSearchField() {
		Activity activity = getActivity();
		if (activity != null) {
			// Called from the UI thread, runOnUiThread runs the runnable at once, so the text is
			// already empty when onCancelSearch follows.
			activity.runOnUiThread(clearSearchFieldRunnable);
		}
	}

	private Runnable clearSearchFieldRunnable = new Runnable() {

		@Override
		public void run() {
			if (searchField != null) {
				searchField.setText("");
			}
		}
	};

	protected void showSearchField(boolean show) {
		int visibility = View.GONE;
		if (show) {
			visibility = View.VISIBLE;
		}

		// Both views go through the null-safe findViewById below, so calling this before the
		// fragment's view exists changes nothing.
		View searchView = findViewById(R.id.i_lay_search);

		if (searchView != null) {
			searchView.setVisibility(visibility);
			searchView.invalidate();
		}

		View separatorView = findViewById(R.id.i_lay_search_separator);
		if (separatorView != null) {
			separatorView.setVisibility(visibility);
			separatorView.invalidate();
		}
	}

	protected View findViewById(int id) {
		View mainView = getView();
		return mainView == null ? null : mainView.findViewById(id);
	}
	
	@Override
	public void onBroadcaseEvent(Intent intent) {
		// default do nothing
	}

	public boolean onBackPressed() {
		// default return false (no catching onBackPressed)
		return false;
	}
	
	public void onUpdateFragment() {
		// default do nothing
	}
}
