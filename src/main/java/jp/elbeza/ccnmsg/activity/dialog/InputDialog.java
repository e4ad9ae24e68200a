/*
 * Shows a text-input dialog: an AlertDialog with an optional title and message, an EditText inside
 * a padded frame, and two buttons whose labels default to the common confirm and cancel strings.
 * The positive button passes the entered text to OnConfirmListener, and the negative button just
 * closes. Title, message and labels survive recreation through the saved state, while the listener
 * is held only in its field.
 */
package jp.elbeza.ccnmsg.activity.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.FrameLayout;

import jp.elbeza.ccnmsg.R;

/**
 * Dialog for text input.
 */
public class InputDialog extends DialogFragment {

	/**
	 * Set by the constructors and overwritten from savedInstanceState when the dialog is
	 * recreated.
	 */
	private String message;
	private String title;
	private int mPositiveButtonLabelResourceId;
	private int mNegativeButtonLabelResourceId;
	private OnConfirmListener listener;

	/**
	 * Used by the framework when the fragment is recreated.
	 */
	public InputDialog() {
	}

	/**
	 * @param title The title of this Dialog.
	 * @param message The message of this Dialog.
	 * @param listener This listener is called when user tap [OK]-button.
	 */
	public InputDialog(final String title, final String message, final OnConfirmListener listener) {
		// Passing 0 for both label ids selects the default labels.
		this(title, message, 0, 0, listener);
	}

	/**
	 * @param title The title of this Dialog.
	 * @param message The message of this Dialog.
	 * @param positiveButtonLabelResourceId The ResourceId for the label of positive button.
	 * @param negativeButtonLabelResourceId The ResourceId for the label of negative button.
	 * @param listener This listener is called when user tap [OK]-button.
	 */
	public InputDialog(final String title, final String message,
			final int positiveButtonLabelResourceId, final int negativeButtonLabelResourceId,
			final OnConfirmListener listener) {
		this.title = title;
		this.message = message;
		// 0 means no custom label, so the common confirm and cancel strings are used.
		if (positiveButtonLabelResourceId != 0) {
			mPositiveButtonLabelResourceId = positiveButtonLabelResourceId;
		}
		else {
			mPositiveButtonLabelResourceId = R.string.l_common_confirm;
		}
		if (negativeButtonLabelResourceId != 0) {
			mNegativeButtonLabelResourceId = negativeButtonLabelResourceId;
		}
		else {
			mNegativeButtonLabelResourceId = R.string.l_common_cancel;
		}
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Activity activity = getActivity();
		// After recreation the framework uses the empty constructor, so these values come from the
		// bundle written by onSaveInstanceState; missing label ids fall back to the defaults.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("title");
			message = savedInstanceState.getString("message");
			mPositiveButtonLabelResourceId = savedInstanceState.getInt("positiveButtonLabelResourceId", R.string.l_common_confirm);
			mNegativeButtonLabelResourceId = savedInstanceState.getInt("negativeButtonLabelResourceId", R.string.l_common_cancel);
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		if (title != null) {
			builder.setTitle(title);
		}
		if (message != null) {
			builder.setMessage(message);
		}

		// The same cv_dp_10 padding is applied on all four sides of the frame around the input
		// field.
		final int padding = getResources().getDimensionPixelSize(R.dimen.cv_dp_10);
		final FrameLayout frame = new FrameLayout(activity);
		frame.setPadding(padding, padding, padding, padding);

		final EditText input = new EditText(activity);
		frame.addView(input);
		builder.setView(frame);
		// The text is read when the button is clicked and may be empty. The listener is not part
		// of the saved state, so after recreation it is null and the positive button only closes
		// the dialog.
		builder.setPositiveButton(mPositiveButtonLabelResourceId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (InputDialog.this.listener != null) {
					String input_text = input.getText().toString();
					listener.onConfirm(input_text);
				}
			}
		});
		builder.setNegativeButton(mNegativeButtonLabelResourceId, null);

		return builder.create();
	}

	/**
	 * These keys must match the ones read back in onCreateDialog.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
		outState.putString("message", message);
		outState.putInt("positiveButtonLabelResourceId", mPositiveButtonLabelResourceId);
		outState.putInt("negativeButtonLabelResourceId", mNegativeButtonLabelResourceId);
	}

	/**
	 * onConfirm receives the field's text exactly as typed, possibly empty.
	 */
	public interface OnConfirmListener {
		// This is called when user tap [OK]-button.
		void onConfirm(String text);
	}
}
