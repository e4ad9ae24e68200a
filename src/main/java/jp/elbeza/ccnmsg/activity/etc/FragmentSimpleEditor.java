/*
 * Single-field text editor set up entirely from its arguments: title, prompt, hint, default text,
 * line count, optional length limit and extra data. The modify button returns the trimmed text
 * together with the unchanged extra data as RESULT_OK and finishes the activity. It refuses to do
 * so when the trimmed text equals the trimmed default.
 */
package jp.elbeza.ccnmsg.activity.etc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CommonBaseFragment;
import jp.elbeza.ccnmsg.utility.TextUtility;

public class FragmentSimpleEditor extends CommonBaseFragment implements View.OnClickListener {

	private TextView mTitleTextView;
	private TextView mEditWhatTextView;
	private EditText mEditorEditText;
	private TextView mAddtionalTextView;
	private TextView mCounterTextView;

	private String editDefault;
	/**
	 * A value of 0 or less means no length limit, and the counter text is then never set.
	 */
	private int text_count_limit = 0;
	private String extra_data;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.scr_n_etc_simple_editor, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mTitleTextView = (TextView) view.findViewById(R.id.i_txt_title);
		mEditWhatTextView = (TextView) view.findViewById(R.id.i_txt_edit_what);
		mEditorEditText = (EditText) view.findViewById(R.id.i_edt_editor);
		mAddtionalTextView = (TextView) view.findViewById(R.id.i_txt_additional_msg);

		view.findViewById(R.id.i_btn_modify).setOnClickListener(this);
		mCounterTextView = (TextView) view.findViewById(R.id.i_txt_text_count);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Bundle arguments = getArguments();
		if (arguments != null) {
			final String title = arguments.getString("ba_title");
			final String editMsg = arguments.getString("ba_edit_msg");
			final String editHint = arguments.getString("ba_edit_hint");
			editDefault = arguments.getString("ba_edit_default");
			final String moreEditMsg = arguments.getString("ba_edit_more_msg");
			// getInt returns 0 when the key is missing, which switches the limit and the counter
			// off.
			text_count_limit = arguments.getInt("ba_count");
			extra_data = arguments.getString("ba_extra_data");
			final int lines = arguments.getInt("ba_lines");
			mTitleTextView.setText(title);
			mEditWhatTextView.setText(editMsg);
			mEditorEditText.setHint(editHint);
			mEditorEditText.setText(editDefault);
			// More than one line fixes the field at exactly that many lines. Otherwise it becomes
			// a single line whose keyboard action is Done.
			if (lines > 1) {
				mEditorEditText.setMinLines(lines);
				mEditorEditText.setMaxLines(lines);
			} else {
				mEditorEditText.setSingleLine();
				mEditorEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			}
			// Keeps the counter current after every edit, including changes cut short by the
			// length limit.
			mEditorEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable text) {
					changeTextCounter();
				}
			});
			if (text_count_limit > 0) {
				TextUtility.setInputLengthLimit(mEditorEditText, text_count_limit);
			}
			// Shows the count for the default text right away; for example, 5 characters with a
			// limit of 20 shows "5/20".
			changeTextCounter();
			mAddtionalTextView.setText(moreEditMsg);
		}
	}

	/**
	 * Counts the characters of the current text, spaces included, against the limit.
	 */
	private void changeTextCounter() {
		final int length = mEditorEditText.getText().length();
		if (text_count_limit > 0) {
			mCounterTextView.setText(length + "/" + text_count_limit);
		}
	}

	@Override
	protected int getLayoutResourceId() {
		return 0;
	}

	@Override
	protected void handleButtons(View button, int id) {
		// no implements
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
		case R.id.i_btn_modify:
			final String editString = mEditorEditText.getText().toString();
			// The comparison uses trimmed text, so a default of "abc" and an input of " abc "
			// count as no change: a toast is shown and the screen stays open. With no default, any
			// text, even empty, is accepted.
			if (editDefault != null && editDefault.trim().equals(editString.trim())) {
				Toast.makeText(getActivity(), R.string.e_etc_editor_no_change, Toast.LENGTH_LONG).show();
				break;
			}
			final Intent data = new Intent();
			data.putExtra("ba_edit_msg", editString.trim());
			data.putExtra("ba_extra_data", extra_data);
			getActivity().setResult(Activity.RESULT_OK, data);
			// Hides the soft keyboard before the activity finishes.
			InputMethodManager input_manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			input_manager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			getActivity().finish();
			break;
		}
	}
}
