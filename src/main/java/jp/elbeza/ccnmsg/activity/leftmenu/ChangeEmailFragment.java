/*
 * Lets the user replace the account email address. The save button calls onClick, which trims the
 * input and rejects it when it is empty, equals the stored profile email, or fails an address
 * pattern; each rejection shows a toast and refocuses the field. Valid input shows a WaitingDialog
 * and starts a SettingThread. Its completion listener finds the dialog by tag and dismisses it,
 * then on the UI thread either writes the new email into the shared ProfileData and saves it
 * before finishing the activity, or shows an error toast. The host activity is told about the
 * fragment in onActivityCreated if it implements IFragmentLoadListener.
 */
package jp.elbeza.ccnmsg.activity.leftmenu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.dialog.WaitingDialog;
import jp.elbeza.ccnmsg.activity.main.IFragmentLoadListener;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.common.CocoError;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.registration.ProfileData;
import jp.elbeza.ccnmsg.service.setting.SettingThread;

public class ChangeEmailFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = ChangeEmailFragment.class.getSimpleName();

    /**
     * Stays null when the host does not implement the interface, which is why onActivityCreated
     * checks it before calling.
     */
    private IFragmentLoadListener mIFragmentLoadListener;

    /**
     * Bound in onViewCreated, and onClick reads it, so the save listener only exists once this
     * field is set.
     */
    private EditText mEmailEditText;

    public static ChangeEmailFragment newInstance() {
        return new ChangeEmailFragment();
    }

    public ChangeEmailFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IFragmentLoadListener) {
            mIFragmentLoadListener = (IFragmentLoadListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_change_email, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEmailEditText = (EditText) view.findViewById(R.id.email_edit_Text);

        // onClick never checks the view id, so every view registered with this listener triggers
        // the save flow.
        view.findViewById(R.id.save_button).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (null != mIFragmentLoadListener) {
            mIFragmentLoadListener.onFragmentLoad(this);
        }
    }

    @Override
    public void onClick(View v) {
        final Context context = getActivity();
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard is hidden first so the toast is not covered; each failure branch below
        // shows it again on the field.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        final String email = mEmailEditText.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(context, R.string.e_register_email_no_email, Toast.LENGTH_LONG).show();
            mEmailEditText.requestFocus();
            imm.showSoftInput(mEmailEditText, InputMethodManager.SHOW_IMPLICIT);
            return;
        }

        final ProfileData profileData = CocoDirector.getInstance()
                .getProfileData();
        final String currentEmail = profileData.email;
        // TextUtils.equals accepts null, so a profile with no stored email never matches and
        // passes this check.
        if (TextUtils.equals(email, currentEmail)) {
            Toast.makeText(context, R.string.e_register_email_same_email, Toast.LENGTH_LONG).show();
            mEmailEditText.requestFocus();
            imm.showSoftInput(mEmailEditText, InputMethodManager.SHOW_IMPLICIT);
            return;
        }

        final String emailRegex = "^[a-zA-Z0-9.!#$%&'*+-/=?^_`{|}~-]+@[0-9A-Za-z.-]+[.]+[0-9A-Za-z.-]+$";
        Pattern pattern = Pattern.compile(emailRegex);
        Matcher matcher = pattern.matcher(email);
        if (!matcher.find()) {
            Toast.makeText(context, R.string.e_E_wrong_email, Toast.LENGTH_LONG).show();
            mEmailEditText.requestFocus();
            imm.showSoftInput(mEmailEditText, InputMethodManager.SHOW_IMPLICIT);
            return;
        }

        // メール更新中ダイアログ
        final FragmentManager fragmentManager = getFragmentManager();
        final String message = getString(R.string.l_register_email_wait_for_change);
        WaitingDialog waitingDialog = WaitingDialog.newInstance(message);
        // The dialog is registered under DIALOG_TAG before the thread starts, so the completion
        // listener can find it by that tag.
        waitingDialog.show(fragmentManager, WaitingDialog.DIALOG_TAG);

        // メール更新
        SettingThread t = new SettingThread("/rpc/setting/account/changemailpwd");
        t.addParam("email", email);
        // The same endpoint serves password changes, so the unused field is sent as null;
        // ChangePasswordFragment does the reverse.
        t.addParam("pwd", null);
        t.setCompleteListener(new CocoCompleteListener() {
            @Override
            public void onComplete(final CocoResultModel result, Object arg) {

                // ダイアログを閉じる
                final FragmentManager fragmentManager = getFragmentManager();
                // getFragmentManager returns null once the fragment is detached.
                // dismissAllowingStateLoss avoids an exception if the activity has already saved
                // its state.
                Fragment fragment = null != fragmentManager
                        ? fragmentManager.findFragmentByTag(WaitingDialog.DIALOG_TAG) : null;
                if (null != fragment && fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).dismissAllowingStateLoss();
                }

                final Activity activity = getActivity();
                // When the fragment is detached, nothing below runs, and even a successful result
                // leaves the stored profile email unchanged.
                if (null != activity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // All UI and profile work is posted with runOnUiThread, so it runs on
                            // the main thread whatever thread calls onComplete.
                            if (result.isSuccess()) {
                                ProfileData profileData = CocoDirector.getInstance()
                                        .getProfileData();
                                // profileの変更
                                profileData.email = email;
                                // profileを保存
                                CocoDirector.getInstance().saveProfileData(profileData);

                                activity.finish();
                            } else {
                                int messageId = R.string.e_register_email_set_password_failed;
                                // An ecode of 0 keeps the generic failure text. Any other code is
                                // mapped to its own message through CocoError.
                                if (0 != result.getEcode()) {
                                    messageId = CocoError.getErrorResourceId(result.getEcode());
                                }

                                Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });
        // start() returns at once, so onClick ends while the request is still running; the waiting
        // dialog is what blocks further input.
        t.start();
    }

}
