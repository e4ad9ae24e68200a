/*
 * Shows a progress dialog with a message that the user can't dismiss, managed through static
 * helpers keyed by DIALOG_TAG. showMe dismisses any existing instance before showing a new one,
 * and hideMe dismisses it allowing state loss. The message travels in the arguments bundle, so it
 * is available again when the fragment is recreated.
 */
package jp.elbeza.ccnmsg.activity.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class WaitingDialog extends DialogFragment {
    private static final String TAG = WaitingDialog.class.getSimpleName();
    public static final String DIALOG_TAG = WaitingDialog.class.getSimpleName();
    private static final String ARG_PARAM_MESSAGE = "param_message";

    private String mMessage;

    public static WaitingDialog newInstance(String message) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_PARAM_MESSAGE, message);

        WaitingDialog dialog = new WaitingDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    public WaitingDialog() {
    }

    /**
     * Returns null when nothing is registered under the tag or the fragment there is of another
     * type.
     */
    public static WaitingDialog findMe(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(DIALOG_TAG);
        if (fragment != null) {
            if (fragment instanceof WaitingDialog) {
                fragment = (WaitingDialog) fragment;
            } else {
                fragment = null;
            }
        }
        return (WaitingDialog) fragment;
    }

    public static void hideMe(FragmentManager fragmentManager) {
        WaitingDialog dialog = findMe(fragmentManager);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    public static void showMe(FragmentManager fragmentManager, String message) {
        hideMe(fragmentManager);

        WaitingDialog dialog = newInstance(message);
        // setCancelable on the fragment blocks back-press dismissal, and the ProgressDialog
        // settings below also block outside touches.
        dialog.setCancelable(false);
        dialog.show(fragmentManager, DIALOG_TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Instances must come from newInstance; with only the no-argument constructor,
        // getArguments returns null here.
        mMessage = arguments.getString(ARG_PARAM_MESSAGE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(mMessage);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }
}
