/*
 * Shows the sleep-mode picker: a custom layout with start and end hour spinners, each preselected
 * by matching the given start and end strings against the a_push_hours array. Confirm passes the
 * click to the listener given at construction, and cancel only closes the dialog.
 */
package jp.elbeza.ccnmsg.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;

import jp.elbeza.ccnmsg.R;

public class SleepModeDialog extends DialogFragment {
    private DialogInterface.OnClickListener listener;
    private String start;
    private String end;

    public SleepModeDialog() {
    }

    public SleepModeDialog(String start, String end, DialogInterface.OnClickListener listener) {
        this.start = start;
        this.end = end;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.l_push_sleep_mode);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_n_sleep_mode, null);
        builder.setView(view);

        // Selection works by index into this array, so matching assumes the spinners list the same
        // entries in the same order.
        String[] entries = getResources().getStringArray(R.array.a_push_hours);

        Spinner i_spi_start_time = null;
        Spinner i_spi_end_time = null;

        int i;
        // A null start leaves the start spinner at its default position; the end spinner follows
        // the same rule below.
        if (null != start)
        {
            i_spi_start_time = (Spinner)view.findViewById(R.id.i_spi_start_time);
            for (i = 0; i < entries.length; ++i) {
                // Strings must match exactly, the first match wins, and no match leaves the
                // spinner where it was. For example, if start equals entries[3], setSelection(3)
                // is called.
                if (entries[i].equals(start)) {
                    i_spi_start_time.setSelection(i);
                    break;
                }
            }
        }

        if (null != end)
        {
            i_spi_end_time = (Spinner)view.findViewById(R.id.i_spi_end_time);
            for (i = 0; i < entries.length; ++i) {
                if (entries[i].equals(end)) {
                    i_spi_end_time.setSelection(i);
                    break;
                }
            }
        }

        builder.setPositiveButton(R.string.l_common_confirm, listener);
        builder.setNegativeButton(R.string.l_common_cancel, null);

        return builder.create();
    }

}
