/*
 * Shows a single-choice list with confirm and cancel buttons; the title, items, initially checked
 * index and both listeners come only from the constructor and are not saved in instance state.
 * choice_listener receives each tap on a row, and listener receives the confirm press.
 */
package jp.elbeza.ccnmsg.activity.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.elbeza.ccnmsg.R;

public class SimpleCheckListDialog extends DialogFragment {
    private DialogInterface.OnClickListener listener;
    private DialogInterface.OnClickListener choice_listener;

    private String title;
    private CharSequence[] items;
    private int selected_index;

    public SimpleCheckListDialog() {
    }

    public SimpleCheckListDialog(String title, CharSequence[] items, int selected_index,
                                 DialogInterface.OnClickListener listener, DialogInterface.OnClickListener clistner) {
        this.title = title;
        this.items = items;
        this.listener = listener;
        this.choice_listener = clistner;
        this.selected_index = selected_index;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // A null title builds a dialog without a title bar, and null items leave out the list
        // entirely.
        if (title != null) {
            builder.setTitle(title);
        }

        if (items != null) {
            // selected_index is the row checked when the dialog opens; -1 checks no row.
            builder.setSingleChoiceItems(items, selected_index, choice_listener);
        }

        builder.setPositiveButton(R.string.l_common_confirm, listener);
        // A null listener means cancel just dismisses the dialog.
        builder.setNegativeButton(R.string.l_common_cancel, null);

        return builder.create();
    }

}
