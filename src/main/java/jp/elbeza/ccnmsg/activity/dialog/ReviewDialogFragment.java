/*
 * Shows a three-button review prompt whose title includes the installed version name, and records
 * the user's choice in the default shared preferences. onCreateDialog builds the alert with this
 * fragment as the listener for all three buttons, and onClick routes each button to a handler. The
 * positive button stores the has_review_popup_shown flag and opens the URI from
 * R.string.review_market_uri. The negative button stores the same flag and opens nothing, and the
 * neutral button resets the starting_count preference to zero. Each preference write happens only
 * while the fragment is attached to an activity.
 */
package jp.elbeza.ccnmsg.activity.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import jp.elbeza.ccnmsg.R;

public class ReviewDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String DIALOG_TAG = ReviewDialogFragment.class.getSimpleName();
    private static final String TAG = ReviewDialogFragment.class.getSimpleName();

    /**
     * Creates the fragment with no arguments; all dialog text is read from resources when the
     * dialog is built.
     */
    public static ReviewDialogFragment newInstance() {
        ReviewDialogFragment fragment = new ReviewDialogFragment();
        return fragment;
    }

    public ReviewDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String versionName = getVersionName();
        // The version name fills the placeholder in the title string; when it can't be read,
        // getVersionName returns an empty string, so formatting still succeeds.
        String title = getString(R.string.review_popup_title, versionName);
        builder.setTitle(title);
        builder.setMessage(R.string.review_popup_message);
        // Passing this as the listener for all three buttons sends every click to onClick, which
        // tells them apart by the which value.
        builder.setPositiveButton(R.string.review_popup_positive_button_label, this);
        builder.setNeutralButton(R.string.review_popup_neutral_button_label, this);
        builder.setNegativeButton(R.string.review_popup_negative_button_label, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any which value other than the three button constants matches no case and does nothing.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                onPositiveButtonClick(dialog);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                onNeutralButtonClick(dialog);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                onNegativeButtonClick(dialog);
                break;
        }
    }

    private void onPositiveButtonClick(DialogInterface dialog) {
        String marketUri = getString(R.string.review_market_uri);
        Uri uri = Uri.parse(marketUri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Activity activity = getActivity();
        if (activity != null) {
            // The flag is written before launching, so it is stored even when no activity can
            // handle the URI and startActivity throws.
            markAsReviewPopUpShown();
            try {
                // ActivityNotFoundException is caught and logged, so a device with no handler for
                // the URI does not crash.
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void onNeutralButtonClick(DialogInterface dialog) {
        Activity activity = getActivity();
        if (activity != null) {
            // Setting starting_count to 0 leaves has_review_popup_shown untouched, so this choice
            // does not stop the prompt from being shown again.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("jp.elbeza.ccnmsg.pref.starting_count", 0);
            editor.commit();
        }
    }

    private void onNegativeButtonClick(DialogInterface dialog) {
        markAsReviewPopUpShown();
    }

    /**
     * Records that the review popup should no longer be shown.
     * Called when the user clicks either the positive or the negative button.
     */
    private void markAsReviewPopUpShown() {
        Activity activity = getActivity();
        if (activity != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("jp.elbeza.ccnmsg.pref.has_review_popup_shown", true);
            editor.commit();
        }
    }

    /**
     * Returns the versionName of the installed package, or an empty string if it cannot be read.
     */
    private String getVersionName() {
        // getActivity returns null when the fragment is detached; the NullPointerException that
        // follows is caught below, and the method falls back to an empty string.
        Context context = getActivity();
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            // Flags 0 request only the basic package info, which already includes versionName.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return "";
    }
}
