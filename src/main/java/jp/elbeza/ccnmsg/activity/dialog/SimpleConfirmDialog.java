/*
 * Turns SimpleNotificationDialog into a confirm dialog: the superclass createBuilder supplies the
 * title, message and positive button, and this class adds a negative button and, when a neutral
 * label id is set, a neutral button. The constructor overloads choose between default and
 * resource-id labels and between optional negative and dismiss listeners. A label id of 0 means
 * the default yes or no label is used. onDismiss forwards to the optional dismiss listener after
 * DialogFragment's own handling.
 */
package jp.elbeza.ccnmsg.activity.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.elbeza.ccnmsg.R;

public class SimpleConfirmDialog extends SimpleNotificationDialog {
    private DialogInterface.OnClickListener   negative_listener  = null;
    private DialogInterface.OnDismissListener onDismissListener = null;
    /**
     * Resource id of the negative label; 0 selects R.string.l_common_no when the dialog is built.
     */
    private int                               negative_text     = 0;
    private int                               mNeutralButtonLabelResourceId;

    public SimpleConfirmDialog() {
    }

    public SimpleConfirmDialog(String title, String message, DialogInterface.OnClickListener positive_listener) {
        super(title, message, positive_listener);
    }

    public SimpleConfirmDialog(String title, String message, int positiveButtonLabelResourceId, int negativeButtonLabelResourceId, DialogInterface.OnClickListener positiveButtonOnClickListener) {
        super(title, message, positiveButtonLabelResourceId, positiveButtonOnClickListener);
        negative_text = negativeButtonLabelResourceId;
    }

    public SimpleConfirmDialog(String title, String message, DialogInterface.OnClickListener positive_listener, DialogInterface.OnClickListener negative_listener) {
        super(title, message, positive_listener);
        this.negative_listener = negative_listener;
    }

    /**
     * The argument named onCancelListener is stored as the dismiss listener, so it runs whenever
     * onDismiss runs, not only on cancel.
     */
    public SimpleConfirmDialog(String title, String message, DialogInterface.OnClickListener positive_listener, DialogInterface.OnClickListener negative_listener, DialogInterface.OnDismissListener onCancelListener) {
        super(title, message, positive_listener);
        this.negative_listener = negative_listener;
        this.onDismissListener = onCancelListener;
    }

    public SimpleConfirmDialog(String title, String message, int positive_text, DialogInterface.OnClickListener positive_listener, int negative_text, DialogInterface.OnClickListener negative_listener) {
        super(title, message, positive_text, positive_listener);
        this.negative_text = negative_text;
        this.negative_listener = negative_listener;
    }

    public SimpleConfirmDialog(String title, String message, int positive_text, DialogInterface.OnClickListener positive_listener, int negative_text, DialogInterface.OnClickListener negative_listener, DialogInterface.OnDismissListener onCancelListener) {
        super(title, message, positive_text, positive_listener);
        this.negative_text = negative_text;
        this.negative_listener = negative_listener;
        this.onDismissListener = onCancelListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();

        // Replacing 0 here swaps the superclass default (confirm) for yes; because the field
        // itself is updated, the superclass onSaveInstanceState then saves the resolved id. For
        // example, the three-argument constructor leaves positive_text at 0, so that dialog shows
        // yes and no.
        if (0 == positive_text) positive_text = R.string.l_common_yes;

        AlertDialog.Builder builder = createBuilder(activity, positive_text);
        if (0 == negative_text)
            builder.setNegativeButton(R.string.l_common_no, negative_listener);
        else
            builder.setNegativeButton(negative_text, negative_listener);

        // The neutral button gets a null listener, so pressing it only dismisses the dialog.
        if (0 != mNeutralButtonLabelResourceId) {
            builder.setNeutralButton(mNeutralButtonLabelResourceId, null);
        }

        Dialog dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super runs first so DialogFragment completes its own dismissal before the caller's
        // listener is notified.
        super.onDismiss(dialog);

        if (null != onDismissListener) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
