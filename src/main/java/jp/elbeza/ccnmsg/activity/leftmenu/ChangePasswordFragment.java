/*
 * Lets the user set a new account password. The save button calls onClick, which trims both fields
 * and checks them in order: the password is present, it is at least six characters, and the
 * confirmation matches. Each failure shows a toast and refocuses the password field. On success it
 * shows a WaitingDialog and starts a SettingThread on the endpoint that ChangeEmailFragment also
 * uses, here sending only the password. The completion listener dismisses the dialog by tag and
 * then, on the UI thread, either toasts success and finishes the activity or toasts the mapped
 * error. The host is told about the fragment in onActivityCreated if it implements
 * IFragmentLoadListener.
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

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.dialog.WaitingDialog;
import jp.elbeza.ccnmsg.activity.main.IFragmentLoadListener;
import jp.elbeza.ccnmsg.common.CocoError;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.setting.SettingThread;

public class ChangePasswordFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = ChangePasswordFragment.class.getSimpleName();

    private IFragmentLoadListener mIFragmentLoadListener;

    /**
     * Both fields are bound in onViewCreated and read only in onClick.
     */
    private EditText mPasswordEditText;
    private EditText mPasswordConfirmEditText;

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    public ChangePasswordFragment() {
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
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPasswordEditText = (EditText) view.findViewById(R.id.password_edit_text);
        mPasswordConfirmEditText = (EditText) view.findViewById(R.id.password_confirm_edit_Text);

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
        final InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard is hidden before validation; each failure branch shows it again on the
        // field it focuses.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        // パスワード
        String password = mPasswordEditText.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(getActivity(),
                    R.string.e_register_email_no_password, Toast.LENGTH_LONG).show();
            mPasswordEditText.requestFocus();
            imm.showSoftInput(mPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
            return;
        }

        // The length is checked after trimming: "abc12" (5 characters) is rejected, while "abc123"
        // or " abc123 " (6 after trimming) passes.
        if (password.length() < 6) {
            Toast.makeText(getActivity(),
                    R.string.e_register_email_password_too_short, Toast.LENGTH_LONG).show();
            mPasswordEditText.requestFocus();
            imm.showSoftInput(mPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
            return;
        }

        // パスワード(確認)
        String passwordConfirm = mPasswordConfirmEditText.getText().toString().trim();
        // The confirmation is trimmed the same way, so "abc123 " matches "abc123". On a mismatch
        // both fields are cleared and the user starts again from the first field.
        if (!TextUtils.equals(password, passwordConfirm)) {
            Toast.makeText(getActivity(),
                    R.string.e_register_email_password_not_same, Toast.LENGTH_LONG).show();
            mPasswordConfirmEditText.setText("");
            mPasswordEditText.setText("");
            mPasswordEditText.requestFocus();
            imm.showSoftInput(mPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
            return;
        }

        // パスワード変更中ダイアログ
        final FragmentManager fragmentManager = getFragmentManager();
        final String message = getString(R.string.l_register_email_wait_for_change);
        WaitingDialog waitingDialog = WaitingDialog.newInstance(message);
        // The dialog is shown before the thread starts so that onComplete can find it under
        // DIALOG_TAG.
        waitingDialog.show(fragmentManager, WaitingDialog.DIALOG_TAG);

        SettingThread t = new SettingThread("/rpc/setting/account/changemailpwd");
        // Email is sent as null so the shared endpoint changes only the password.
        t.addParam("email", null);
        t.addParam("pwd", password);
        t.setCompleteListener(new CocoCompleteListener() {

            @Override
            public void onComplete(final CocoResultModel result, Object result2) {

                // ダイアログを閉じる
                final FragmentManager fragmentManager = getFragmentManager();
                // getFragmentManager is null after detach, so the lookup is skipped;
                // dismissAllowingStateLoss tolerates state that has already been saved.
                Fragment fragment = null != fragmentManager
                        ? fragmentManager.findFragmentByTag(WaitingDialog.DIALOG_TAG) : null;
                if (null != fragment && fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).dismissAllowingStateLoss();
                }

                final Activity activity = getActivity();
                // If the fragment is detached by the time the result arrives, the user sees no
                // outcome toast.
                if (null != activity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 正常にパスワードが変更された場合は、画面を閉じる。
                            // エラー時はトーストを表示
                            if (result.isSuccess()) {
                                // The toast is built from the activity context before finish(), so
                                // it stays visible as the screen closes.
                                Toast.makeText(activity,
                                        R.string.e_register_email_set_password_success,
                                        Toast.LENGTH_LONG).show();

                                activity.finish();
                            } else {
                                int messageId = R.string.e_register_email_set_password_failed;
                                // An ecode of 0 keeps the generic failure text; any other code is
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
        // The request runs on its own thread and onClick returns straight away.
        t.start();

    }

}
