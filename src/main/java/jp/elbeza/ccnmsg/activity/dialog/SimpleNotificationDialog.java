/*
 * Shows a message dialog with one positive button and offers createBuilder so subclasses can add
 * more buttons. The title, message and positive label id are written in onSaveInstanceState and
 * read back in onCreateDialog, so they survive recreation, but the positive listener lives only in
 * a field and is not saved. A positive label id of 0 selects the default confirm label.
 */
package jp.elbeza.ccnmsg.activity.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.elbeza.ccnmsg.R;

public class SimpleNotificationDialog extends DialogFragment {
    /**
     * Protected so SimpleConfirmDialog can replace 0 with its own default before the builder is
     * created.
     */
    protected int positive_text;
    private DialogInterface.OnClickListener positive_listener;
    private String title;
    private String message;

    public SimpleNotificationDialog() {
    }

    public SimpleNotificationDialog(String title, String message, DialogInterface.OnClickListener positive_listener) {
        this.title = title;
        this.message = message;
        this.positive_listener = positive_listener;
        this.positive_text = 0;
    }

    public SimpleNotificationDialog(String title, String message, int positive_text, DialogInterface.OnClickListener positive_listener) {
        this.title = title;
        this.message = message;
        this.positive_text = positive_text;
        this.positive_listener = positive_listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putInt("positive_text", positive_text);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        // After recreation the no-argument constructor leaves the fields null or 0, so the saved
        // bundle supplies them here.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            positive_text = savedInstanceState.getInt("positive_text");
        }

        AlertDialog.Builder builder = createBuilder(activity, positive_text);

        return builder.create();
    }

    /**
     * A null title leaves the title off, while the message is set in every case. p_text_id 0 picks
     * R.string.l_common_confirm; any other value is used as the label's resource id.
     */
    public AlertDialog.Builder createBuilder(Activity activity, int p_text_id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        if (p_text_id == 0)
            builder.setPositiveButton(R.string.l_common_confirm, positive_listener);
        else
            builder.setPositiveButton(p_text_id, positive_listener);

        return builder;
    }
}
