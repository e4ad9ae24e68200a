/*
 * Shows a one-button alert dialog whose message is a string resource id kept in the fragment
 * arguments. showMe first uses findMe and hideMe to dismiss any fragment registered under
 * DIALOG_TAG, then builds a new one with newInstance and shows it under that same tag, so each
 * call replaces the dialog it finds. onCreateDialog reads the id back from the arguments, and the
 * confirm button only dismisses.
 */
package jp.elbeza.ccnmsg.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import jp.elbeza.ccnmsg.R;

public class NotificationDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG = NotificationDialogFragment.class.getSimpleName();

    public static final String DIALOG_TAG = NotificationDialogFragment.class.getSimpleName();

    private static final String PARAM_MESSAGE_STRING_RESOURCE_ID = "param_message_string_resource_id";

    /**
     * The id goes into the arguments bundle rather than a field because the framework recreates
     * fragments through the no-argument constructor and restores only their arguments.
     */
    public static NotificationDialogFragment newInstance(int messageStringResouceId){

        Bundle arguments = new Bundle();
        arguments.putInt(PARAM_MESSAGE_STRING_RESOURCE_ID, messageStringResouceId);
        NotificationDialogFragment dialog = new NotificationDialogFragment();
        dialog.setArguments(arguments);

        return dialog;
    }

    public static NotificationDialogFragment findMe(FragmentManager fragmentManager){
        Fragment fragment = fragmentManager.findFragmentByTag(DIALOG_TAG);
        // Returns null when the tag is free or held by another fragment type, so the cast below
        // cannot fail.
        fragment = (fragment != null && fragment instanceof NotificationDialogFragment) ? fragment : null;
        return (NotificationDialogFragment) fragment;
    }

    public static void hideMe(FragmentManager fragmentManager){

        NotificationDialogFragment dialog = findMe(fragmentManager);
        if(dialog != null){
            // dismissAllowingStateLoss also works after the activity has saved its state, where a
            // plain dismiss would throw.
            dialog.dismissAllowingStateLoss();
        }
    }

    public static void showMe(FragmentManager fragmentManager, int messageStringResouceId){
        hideMe(fragmentManager);
        NotificationDialogFragment dialog = NotificationDialogFragment.newInstance(messageStringResouceId);
        dialog.show(fragmentManager, DIALOG_TAG);
    }

    /**
     * The framework uses this public no-argument constructor when it restores the fragment.
     */
    public NotificationDialogFragment(){
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = getActivity();
        Bundle arguments = getArguments();
        // If the key is absent, getInt yields 0.
        int messageStringResouseId = arguments.getInt(PARAM_MESSAGE_STRING_RESOURCE_ID);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setMessage(messageStringResouseId);
        dialogBuilder.setPositiveButton(R.string.l_common_confirm, this);

        return dialogBuilder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog has only one button, so which is ignored.
        dismissAllowingStateLoss();
    }
}
