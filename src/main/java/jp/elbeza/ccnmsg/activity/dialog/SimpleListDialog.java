/*
 * Shows a plain item list that can't be cancelled and reports the tapped item either to a target
 * fragment through onActivityResult or to the host activity through OnListItemClickListener. The
 * static showMe helpers dismiss any instance found under DIALOG_TAG before showing a new one, so
 * each call replaces the previous dialog. newInstance stores the title, the items or an array
 * resource id, and the request code in the arguments bundle, which onCreate reads back; a positive
 * resource id takes precedence over the stored items. When a target fragment is set, it is
 * notified instead of the activity.
 */
package jp.elbeza.ccnmsg.activity.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

public class SimpleListDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Extra keys on the Intent handed to the target fragment's onActivityResult.
     */
    public static final String EXTRA_PARAM_WHICH = "bundle_param_which";
    public static final String EXTRA_PARAM_SELECTED_LABEL = "bundle_param_selected_label";
    private static final String TAG = SimpleListDialog.class.getSimpleName();
    private static final String DIALOG_TAG = SimpleListDialog.class.getSimpleName();
    private static final String ARG_PARAM_TITLE = "arg_param_title";
    private static final String ARG_PARAM_ITEMS = "arg_param_items";
    private static final String ARG_PARAM_ITEM_RESOURCE_ID = "arg_param_item_resource_id";
    private static final String ARG_PARAM_REQUEST_CODE = "arg_param_request_code";

    private OnListItemClickListener mOnListItemClickListener;

    private CharSequence[] mItems;
    private int mRequestCode;
    private String mTitle;

    /**
     * Returns the fragment registered under DIALOG_TAG only when it is a SimpleListDialog; any
     * other fragment under that tag yields null.
     */
    public static SimpleListDialog findMe(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(DIALOG_TAG);
        if (fragment != null) {
            if (fragment instanceof SimpleListDialog) {
                fragment = (SimpleListDialog) fragment;
            } else {
                fragment = null;
            }
        }
        return (SimpleListDialog) fragment;
    }

    public static void hideMe(FragmentManager fragmentManager) {
        SimpleListDialog dialog = findMe(fragmentManager);
        if (dialog != null) {
            // dismissAllowingStateLoss lets this work even after the host has saved its state,
            // where a plain dismiss would throw.
            dialog.dismissAllowingStateLoss();
        }
    }

    public static void showMe(FragmentManager fragmentManager, Fragment targetFragment, int requestCode, String title, int itemResourceId) {
        // Dismissing first keeps a second call from stacking another dialog under the same tag.
        hideMe(fragmentManager);

        SimpleListDialog dialog = newInstance(targetFragment, requestCode, title, itemResourceId);
        dialog.show(fragmentManager, DIALOG_TAG);
    }

    public static void showMe(FragmentManager fragmentManager, Fragment targetFragment, int requestCode, String title, CharSequence[] items) {
        hideMe(fragmentManager);

        SimpleListDialog dialog = newInstance(targetFragment, requestCode, title, items);
        dialog.show(fragmentManager, DIALOG_TAG);
    }

    public static void showMe(FragmentManager fragmentManager, int requestCode, String title, int itemResourceId) {
        hideMe(fragmentManager);

        SimpleListDialog dialog = newInstance(requestCode, title, itemResourceId);
        dialog.show(fragmentManager, DIALOG_TAG);
    }

    public static void showMe(FragmentManager fragmentManager, int requestCode, String title, CharSequence[] items) {
        hideMe(fragmentManager);

        SimpleListDialog dialog = newInstance(requestCode, title, items);
        dialog.show(fragmentManager, DIALOG_TAG);
    }

    /**
     * Both the resource id and the items are stored; the shorter overloads pass -1 for the id when
     * giving items and null for items when giving an id. The request code goes into the arguments
     * and, when there is a target, into setTargetFragment as well.
     */
    public static SimpleListDialog newInstance(Fragment targetFragment, int requestCode, String title, int itemResourceId, CharSequence[] items) {
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_TITLE, title);
        args.putInt(ARG_PARAM_ITEM_RESOURCE_ID, itemResourceId);
        args.putCharSequenceArray(ARG_PARAM_ITEMS, items);
        args.putInt(ARG_PARAM_REQUEST_CODE, requestCode);

        SimpleListDialog dialog = new SimpleListDialog();
        dialog.setArguments(args);
        if (targetFragment != null) {
            dialog.setTargetFragment(targetFragment, requestCode);
        }
        return dialog;
    }

    public static SimpleListDialog newInstance(Fragment targetFragment, int requestCode, String title, int itemResourceId) {
        return newInstance(targetFragment, requestCode, title, itemResourceId, null);
    }

    public static SimpleListDialog newInstance(Fragment targetFragment, int requestCode, String title, CharSequence[] items) {
        return newInstance(targetFragment, requestCode, title, -1, items);
    }

    public static SimpleListDialog newInstance(int requestCode, String title, int itemResourceId) {
        return newInstance(null, requestCode, title, itemResourceId, null);
    }

    public static SimpleListDialog newInstance(int requestCode, String title, CharSequence[] items) {
        return newInstance(null, requestCode, title, -1, items);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is kept only if it implements the interface; otherwise the field stays
        // null, and clicks with no target fragment notify no one.
        if (activity instanceof OnListItemClickListener) {
            mOnListItemClickListener = (OnListItemClickListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mTitle = args.getString(ARG_PARAM_TITLE);
            mItems = args.getCharSequenceArray(ARG_PARAM_ITEMS);
            mRequestCode = args.getInt(ARG_PARAM_REQUEST_CODE);

            // ARG_PARAM_ITEM_RESOURCE_ID 가 있으면 그 리소스로 부터 items 를 다시 빌드 한다.
            int itemResourceId = args.getInt(ARG_PARAM_ITEM_RESOURCE_ID, 0);
            if (itemResourceId > 0) {
                Resources resources = getResources();
                try {
                    mItems = resources.getTextArray(itemResourceId);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (!TextUtils.isEmpty(mTitle)) {
            builder.setTitle(mTitle);
        }
        if (mItems != null) {
            builder.setItems(mItems, this);
        }

        Dialog dialog = builder.create();
        // Back presses and outside touches are both disabled, so the dialog closes only by tapping
        // an item or through hideMe.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final Fragment targetFragment = getTargetFragment();
        final int requestCode = getTargetRequestCode();
        // which is the row index into mItems, the same array given to setItems.
        final CharSequence selectedLebel = mItems[which];

        if (targetFragment != null) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_PARAM_WHICH, which);
            intent.putExtra(EXTRA_PARAM_SELECTED_LABEL, selectedLebel);
            // The result code is always RESULT_OK, and the row index and its label travel as
            // extras.
            targetFragment.onActivityResult(requestCode, Activity.RESULT_OK, intent);
        } else if (mOnListItemClickListener != null) {
            mOnListItemClickListener.onListItemClick(mRequestCode, which, selectedLebel);
        }
    }

    public interface OnListItemClickListener {
        public void onListItemClick(int requestCode, int which, CharSequence selectedLabel);
    }
}
