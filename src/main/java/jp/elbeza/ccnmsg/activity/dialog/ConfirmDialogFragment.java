/*
 * Shows a yes/no confirmation with a caller-supplied message in a custom layout with a transparent
 * background. It reports the answer to the target fragment through onActivityResult, using the
 * request code given to newInstance. Any button click also closes the dialog.
 */
package jp.elbeza.ccnmsg.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import jp.elbeza.ccnmsg.R;

public class ConfirmDialogFragment extends DialogFragment implements View.OnClickListener {

	private static final String TAG = ConfirmDialogFragment.class.getSimpleName();

	public static final String DIALOG_TAG = ConfirmDialogFragment.class.getSimpleName();
	private static final String PARAM_MESSAGE = "param_message";


	/**
	 * The target and request code are kept by the fragment framework, and the message goes in the
	 * arguments so that recreation keeps it.
	 */
	public static ConfirmDialogFragment newInstance(final Fragment targetFragment, final int requestCode, final String message) {
		final Bundle arguments = new Bundle();
		arguments.putString(PARAM_MESSAGE, message);

		final ConfirmDialogFragment dialog = new ConfirmDialogFragment();
		dialog.setTargetFragment(targetFragment, requestCode);
		dialog.setArguments(arguments);
		return dialog;
	}

	public ConfirmDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Context context = getActivity();
		final String message = getArguments().getString(PARAM_MESSAGE);

		final Dialog dialog = new Dialog(context);
		// requestFeature has to come before setContentView, because the framework rejects it once
		// content has been added.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
		);
		// The transparent window background lets the layout's own shape show instead of the
		// default dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_fragment_confirm);

		final TextView messageTextView = (TextView) dialog.findViewById(R.id.message_text_view);
		messageTextView.setText(message);

		dialog.findViewById(R.id.negative_button).setOnClickListener(this);
		dialog.findViewById(R.id.positive_button).setOnClickListener(this);
		return dialog;
	}

	/**
	 * Maps the clicked view to a DialogInterface button constant: negative_button gives
	 * BUTTON_NEGATIVE, positive_button gives BUTTON_POSITIVE, and any other view gives
	 * BUTTON_NEUTRAL. The result data passed back is always null.
	 */
	@Override
	public void onClick(View v) {
		final Fragment targetFragment = getTargetFragment();
		final int requestCode = getTargetRequestCode();

		final int id = v.getId();
		final int resultCode;
		switch (id) {
			case R.id.negative_button:
				resultCode = DialogInterface.BUTTON_NEGATIVE;
				break;
			case R.id.positive_button:
				resultCode = DialogInterface.BUTTON_POSITIVE;
				break;

			default:
				resultCode = DialogInterface.BUTTON_NEUTRAL;
				break;
		}
		// Without a target fragment, the click only dismisses the dialog.
		if (targetFragment != null) {
			targetFragment.onActivityResult(requestCode, resultCode, null);
		}
		dismissAllowingStateLoss();
	}

}
