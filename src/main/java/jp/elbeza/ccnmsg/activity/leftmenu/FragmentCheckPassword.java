/*
 * Asks for the current password and, if the server accepts it, replaces the content area with the
 * e-mail change screen or the password change screen. The boolean argument given to newInstance
 * decides which one. Input is checked locally first (at least 6 characters after trimming), then
 * sent with the saved e-mail on a SettingThread while a waiting dialog is shown. The
 * forgot-password button opens a confirm dialog targeted at this fragment. A RESULT_OK reply
 * arriving in onActivityResult starts reissuePassword, which asks the server to issue a new
 * password for the saved e-mail and reports the outcome in a toast.
 */
package jp.elbeza.ccnmsg.activity.leftmenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jp.elbeza.android.common.util.CommonServiceLocator;
import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.dialog.ConfirmDialogFragment;
import jp.elbeza.ccnmsg.activity.dialog.WaitingDialog;
import jp.elbeza.ccnmsg.activity.main.IFragmentLoadListener;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.registration.ProfileData;
import jp.elbeza.ccnmsg.service.registration.RegistrationThread;
import jp.elbeza.ccnmsg.service.setting.SettingThread;
import jp.elbeza.ccnmsg.utility.TextUtility;

/**
 * Asks for the current password before opening the e-mail or password change
 * screen. Use the {@link FragmentCheckPassword#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentCheckPassword extends Fragment implements View.OnClickListener {

	private static final String TAG = FragmentCheckPassword.class.getSimpleName();

	/**
	 * The bundle key for the boolean argument; true selects the e-mail change screen.
	 */
	private static final String ARG_PARAM_OPTION = "arg_param_option";

	private IFragmentLoadListener mIFragmentLoadListener;
	private TextView mPasswordTextView;
	private EditText mPasswordEditText;
	/**
	 * Read once in onCreate. It is shown on screen and sent with both requests.
	 */
	private String mSavedEmail;
	private boolean mModifyEmail;

	/**
	 * Links the confirm dialog's answer back to onActivityResult.
	 */
	private static final int REQUEST_CODE_CONFIRM = 2000;

	public static FragmentCheckPassword newInstance(boolean isEmail) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(ARG_PARAM_OPTION, isEmail);

		FragmentCheckPassword fragment = new FragmentCheckPassword();
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof IFragmentLoadListener) {
			mIFragmentLoadListener = (IFragmentLoadListener) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ProfileData profileData = CocoDirector.getInstance().getProfileData();
		mSavedEmail = profileData.email;
		Bundle argument = getArguments();
		// With no arguments, mModifyEmail stays false and the password change screen follows.
		if (argument != null)
			mModifyEmail = argument.getBoolean(ARG_PARAM_OPTION);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.scr_n_hid_check_password, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mPasswordTextView = (TextView) view.findViewById(R.id.i_txt_password);
		// Despite its name, this label shows the saved e-mail that the password is checked
		// against.
		mPasswordTextView.setText(mSavedEmail);
		mPasswordEditText = (EditText) view.findViewById(R.id.i_edt_password);
		// Together with the 6-character minimum below, this gives accepted lengths of 6 to 20.
		TextUtility.setInputLengthLimit(mPasswordEditText, 20);

		view.findViewById(R.id.i_btn_check).setOnClickListener(this);
		view.findViewById(R.id.i_btn_forgot_password).setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (mIFragmentLoadListener != null) {
			mIFragmentLoadListener.onFragmentLoad(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Clears the field on every resume, so a typed password does not remain after returning to
		// this screen.
		mPasswordEditText.setText("");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK answer triggers the reissue; a cancelled dialog does nothing.
		if (requestCode == REQUEST_CODE_CONFIRM && resultCode == Activity.RESULT_OK) {
			reissuePassword();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.i_btn_check:
			onCheckButtonClick();
			break;
		case R.id.i_btn_forgot_password:
			onForgetPasswordButtonClick();
			break;
		}
	}

	private void onCheckButtonClick() {
		final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The input is trimmed first, so "  abc  " has length 3 and is rejected as too short.
		String password = mPasswordEditText.getText().toString().trim();
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(getActivity(), R.string.e_register_email_no_password,
					Toast.LENGTH_LONG).show();
			mPasswordEditText.requestFocus();
			inputMethodManager.showSoftInput(mPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
		} else if (6 > password.length()) {
			Toast.makeText(getActivity(),
					R.string.e_register_email_password_too_short, Toast.LENGTH_LONG)
					.show();
			mPasswordEditText.requestFocus();
			inputMethodManager.showSoftInput(mPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
		} else {
			String message = getString(R.string.l_register_email_wait_for_change);
			showWaitingDialog(message);
			SettingThread settingThread = new SettingThread("/rpc/setting/account/checkmailpwd");
			settingThread.addParam("email", mSavedEmail);
			settingThread.addParam("pwd", password);
			settingThread.setCompleteListener(new CocoCompleteListener() {

				@Override
				public void onComplete(final CocoResultModel result, final Object obj) {
					// The waiting dialog is dismissed on every completion, whether the check
					// succeeded or failed.
					hideWaitingDialog();
					Activity activity = getActivity();
					// If the fragment has been detached, getActivity is null and the result is
					// dropped.
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// True means the server accepted the password. A failed request
								// shows the check-failed message instead.
								boolean isReady = (Boolean) obj;
								if (!result.isSuccess()) {
									Toast.makeText(getActivity(), R.string.e_register_email_check_password_failed, Toast.LENGTH_LONG).show();
								} else if (isReady) {
									Fragment tFragment;
									if (mModifyEmail)
										tFragment = ChangeEmailFragment.newInstance();
									else
										tFragment = ChangePasswordFragment.newInstance();

									FragmentManager manager = getFragmentManager();
									FragmentTransaction transaction = manager.beginTransaction();
									// There is no addToBackStack call, so Back does not return to
									// this screen after the replace.
									transaction.replace(R.id.content, tFragment);
									transaction.commit();
								} else {
									Toast.makeText(getActivity(), R.string.e_register_email_incorrect_password, Toast.LENGTH_LONG).show();
									// After a wrong password the field is cleared and focused for
									// another try.
									mPasswordEditText.setText("");
									mPasswordEditText.requestFocus();
									inputMethodManager.showSoftInput(mPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
								}
							}
						});
					}
				}
			});
			settingThread.start();
		}
	}

	private void onForgetPasswordButtonClick() {
		FragmentManager fm = getChildFragmentManager();

		String confirmMessage = getString(R.string.m_register_email_will_reset_password);

		// Passing this fragment and REQUEST_CODE_CONFIRM routes the dialog's answer back through
		// onActivityResult.
		ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(this,
				REQUEST_CODE_CONFIRM, confirmMessage);
		dialog.show(fm, ConfirmDialogFragment.DIALOG_TAG);
	}

	private void reissuePassword() {
		String message = getString(R.string.m_registration_waiting_for_verification);
		showWaitingDialog(message);

		// Sends the app UUID together with the saved e-mail address.
		RegistrationThread registrationThread = new RegistrationThread("/rpc/user/saveprivatepassword");
		registrationThread.addParam("uuid", CommonServiceLocator.getInstance().getAppUUID());
		registrationThread.addParam("email", mSavedEmail);
		registrationThread.setCompleteListener(new CocoCompleteListener() {

			@Override
			public void onComplete(final CocoResultModel result, final Object obj) {
				hideWaitingDialog();
				// As with the check request, the UI work is skipped if the fragment is detached.
				Activity activity = getActivity();
				if (activity == null)
					return;
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Starts from the failure message and replaces it only for a successful
						// request returning -1 or 100. Any other code shows the failure message.
						int messgaeStringResourseId = R.string.e_registration_new_password_sent_failed;
						if (result.isSuccess()) {
							int resetResult = (Integer) obj;
							switch (resetResult) {
							case -1://email no exist

								messgaeStringResourseId = R.string.e_registration_email_not_exist;
								break;
							case 100://success
								messgaeStringResourseId = R.string.m_registration_new_password_sent;
								break;
							default:
								break;
							}
						}
						Toast.makeText(getActivity(), messgaeStringResourseId, Toast.LENGTH_LONG).show();
					}
				});
			}
		});
		registrationThread.start();
	}

	private void showWaitingDialog(String message) {
		// Uses the child manager and a fixed tag so that hideWaitingDialog can find this dialog
		// again.
		FragmentManager fm = getChildFragmentManager();

		WaitingDialog progressDialog = WaitingDialog.newInstance(message);
		progressDialog.show(fm, WaitingDialog.DIALOG_TAG);
	}

	private void hideWaitingDialog() {
		FragmentManager fm = getChildFragmentManager();
		Fragment fragment = fm.findFragmentByTag(WaitingDialog.DIALOG_TAG);
		// dismissAllowingStateLoss avoids an exception if the completion arrives after the
		// fragment's state has been saved.
		if (fragment != null && fragment instanceof DialogFragment) {
			((DialogFragment) fragment).dismissAllowingStateLoss();
		}
	}
}
