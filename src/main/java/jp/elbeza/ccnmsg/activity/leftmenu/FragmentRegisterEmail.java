/*
 * Lets the user register an email address and password for the account, or go on to change ones
 * already set. If the cached profile has no email, it shows a form; on save it runs the checks in
 * order, shows a waiting dialog and sends the email and password on a SettingThread. If the
 * profile already has an email, it shows it with buttons that swap FragmentCheckPassword into the
 * same container. A host that implements IFragmentLoadListener is notified once its activity has
 * been created.
 */
package jp.elbeza.ccnmsg.activity.leftmenu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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

public class FragmentRegisterEmail extends Fragment implements View.OnClickListener {

    private static final String TAG = FragmentRegisterEmail.class.getSimpleName();

    /**
     * Set in onAttach only when the host implements IFragmentLoadListener, so it can stay null and
     * every use checks for null first.
     */
    private IFragmentLoadListener mIFragmentLoadListener;
    /**
     * The three edit texts are looked up only in the no-email layout and stay null otherwise; only
     * onSaveButtonClick reads them, and it is reached only through save_button, which is wired in
     * that same layout.
     */
    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private EditText mPasswordConfirmEditText;
    /**
     * These three buttons are looked up and wired only when the profile already holds an email.
     */
    private Button mChangeEmailButton;
    private Button mChangePasswordButton;
    private Button mSavedEmailButton;

    public static FragmentRegisterEmail newInstance() {
        return new FragmentRegisterEmail();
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
        // Keep the soft keyboard hidden when the screen opens
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_email, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cached profile's email picks the layout: null or empty shows the registration form,
        // anything else shows the registered email with the change buttons.
        ProfileData profileData = CocoDirector.getInstance().getProfileData();
        View modifiedContainer = view.findViewById(R.id.modified_container);
        View registerdContainer = view.findViewById(R.id.registered_container);
        if (TextUtils.isEmpty(profileData.email)) {
            modifiedContainer.setVisibility(View.GONE);
            registerdContainer.setVisibility(View.VISIBLE);
            mEmailEditText = (EditText) view.findViewById(R.id.email_edit_text);
            mPasswordEditText = (EditText) view.findViewById(R.id.password_edit_text);
            mPasswordConfirmEditText = (EditText) view.findViewById(R.id.password_confirm_edit_Text);
            view.findViewById(R.id.save_button).setOnClickListener(this);

        } else {
            modifiedContainer.setVisibility(View.VISIBLE);
            registerdContainer.setVisibility(View.GONE);
            mChangeEmailButton = (Button) view.findViewById(R.id.change_email_button);
            mChangeEmailButton.setOnClickListener(this);
            mSavedEmailButton = (Button) view.findViewById(R.id.saved_email_button);
            // The stored email becomes the button label, and tapping it takes the same path as
            // change_email_button.
            mSavedEmailButton.setText(profileData.email);
            mSavedEmailButton.setOnClickListener(this);
            mChangePasswordButton = (Button) view.findViewById(R.id.change_password_button);
            mChangePasswordButton.setOnClickListener(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mIFragmentLoadListener != null) {
            // Runs after the host activity's onCreate, so LeftHiddenMenuActivity can set its
            // header title for this fragment.
            mIFragmentLoadListener.onFragmentLoad(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
        case R.id.save_button:
            onSaveButtonClick();
            break;
        case R.id.change_email_button:
        case R.id.saved_email_button:
            // Both email buttons pass true and the password button passes false;
            // FragmentCheckPassword receives that flag unchanged.
            moveTpCheckPasswordFragment(true);
            break;
        case R.id.change_password_button:
            moveTpCheckPasswordFragment(false);
            break;
        }
    }

    /**
     * Replaces everything in R.id.content with FragmentCheckPassword; the transaction is committed
     * without addToBackStack, so it records no back-stack entry.
     */
    private void moveTpCheckPasswordFragment(boolean option) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = FragmentCheckPassword.newInstance(option);
        transaction.replace(R.id.content, fragment);
        transaction.commit();
    }

    private void onSaveButtonClick() {
        Context context = getActivity();

        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before any check, and each failing check below reopens it on the
        // field that needs correcting.
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        final String email = mEmailEditText.getText().toString().trim();
        // Trimming first means an input of only spaces counts as no email.
        if(TextUtils.isEmpty(email)){
            Toast.makeText(context, R.string.e_register_email_no_email, Toast.LENGTH_LONG).show();
            mEmailEditText.requestFocus();
            inputMethodManager.showSoftInput(mEmailEditText, InputMethodManager.SHOW_IMPLICIT);
            return;
        }

        final ProfileData profileData = CocoDirector.getInstance().getProfileData();
        // Submitting the email already in the cached profile is rejected before any request is
        // sent.
        if(TextUtils.equals(email, profileData.email)){
            Toast.makeText(context, R.string.e_register_email_same_email, Toast.LENGTH_LONG).show();
            mEmailEditText.requestFocus();
            inputMethodManager.showSoftInput(mEmailEditText, InputMethodManager.SHOW_IMPLICIT);
            return;
        }

        String emailRegex = "^[a-zA-Z0-9.!#$%&'*+-/=?^_`{|}~-]+@[0-9A-Za-z.-]+[.]+[0-9A-Za-z.-]+$";
        Pattern pattern = Pattern.compile(emailRegex);
        Matcher matcher = pattern.matcher(email);
        // Because the pattern is anchored with ^ and $, find() succeeds only when the whole
        // trimmed string matches.
        if (matcher.find() == false) {
            Toast.makeText(context, R.string.e_E_wrong_email, Toast.LENGTH_LONG).show();
            mEmailEditText.requestFocus();
            inputMethodManager.showSoftInput(mEmailEditText, InputMethodManager.SHOW_IMPLICIT);
            return;
        }

        String password = mPasswordEditText.getText().toString().trim();
        if(TextUtils.isEmpty(password)){
            Toast.makeText(getActivity(), R.string.e_register_email_no_password, Toast.LENGTH_LONG).show();
            mPasswordEditText.requestFocus();
            inputMethodManager.showSoftInput(mPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
            return;
        }
        else if (password.length() < 6) {
            Toast.makeText(getActivity(), R.string.e_register_email_password_too_short, Toast.LENGTH_LONG).show();
            mPasswordEditText.requestFocus();
            inputMethodManager.showSoftInput(mPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
            return;
        }

        String confirmPassword = mPasswordConfirmEditText.getText().toString().trim();
        // Both values are trimmed before comparing, and on mismatch focus goes back to the first
        // password field.
        if(!TextUtils.equals(password, confirmPassword)){
            Toast.makeText(getActivity(), R.string.e_register_email_password_not_same, Toast.LENGTH_LONG).show();
            mPasswordEditText.requestFocus();
            inputMethodManager.showSoftInput(mPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        String message = getString(R.string.l_register_email_wait_for_change);
        WaitingDialog dialog = WaitingDialog.newInstance(message);
        // The dialog is shown under DIALOG_TAG so the completion callback can look it up and
        // dismiss it by tag.
        dialog.show(fragmentManager, WaitingDialog.DIALOG_TAG);

        // The endpoint receives the trimmed email under "email" and the checked password under
        // "pwd".
        SettingThread settingThread = new SettingThread("/rpc/setting/account/changemailpwd");
        settingThread.addParam("email", email);
        settingThread.addParam("pwd", password);
        settingThread.setCompleteListener(new CocoCompleteListener() {
            @Override
            public void onComplete(final CocoResultModel result, Object obj) {
                FragmentManager fragmentManager = getFragmentManager();
                // The fragment may have been detached while the request was running
                if(fragmentManager != null){
                    Fragment fragment = fragmentManager.findFragmentByTag(WaitingDialog.DIALOG_TAG);
                    if(fragment != null && fragment instanceof DialogFragment){
                        ((DialogFragment)fragment).dismissAllowingStateLoss();
                    }
                }
                // getActivity() returns null once the fragment is detached, and in that case no
                // result is shown.
                final Activity activity = getActivity();
                if(activity != null){
                    // The toast, the profile update and finish() all happen inside this Runnable,
                    // which runOnUiThread runs on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(result.isSuccess()){
                                ProfileData profileData = CocoDirector.getInstance().getProfileData();
                                // Updating and saving the cached profile means the next time this
                                // screen opens, it shows the registered-email layout.
                                profileData.email = email;
                                CocoDirector.getInstance().saveProfileData(profileData);
                                activity.finish();
                            }
                            else{
                                int errorMessageResourceId = R.string.e_register_email_set_password_failed;
                                // An error code of 0 keeps the generic failure message; any other
                                // code is mapped to its own message through CocoError.
                                if(result.getEcode() != 0){
                                    errorMessageResourceId = CocoError.getErrorResourceId(result.getEcode());
                                }
                                Toast.makeText(activity, errorMessageResourceId, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });
        // The thread is started only after the listener is set, so the listener is in place before
        // the request begins.
        settingThread.start();
    }


}
