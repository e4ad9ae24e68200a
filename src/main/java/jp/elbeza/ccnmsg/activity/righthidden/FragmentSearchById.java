/*
 * Lets the user type an ID of at most 15 characters, with a live "n/15" counter, and look it up on
 * the server. A tap on search trims the input, hides the keyboard, shows a waiting dialog, records
 * events, then starts a FriendThread on "/rpc/friends/searchfriend" with the searchId parameter.
 * The completion listener dismisses the waiting dialog by its tag. It shows a not-found
 * notification when the call fails, returns no object, or reports relation -1; otherwise it
 * replaces i_lay_content with FragmentSearchResult on the back stack. If the fragment has lost its
 * manager or activity by then, the listener does nothing.
 */
package jp.elbeza.ccnmsg.activity.righthidden;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.dialog.NotificationDialogFragment;
import jp.elbeza.ccnmsg.activity.dialog.WaitingDialog;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.friends.FriendThread;
import jp.elbeza.ccnmsg.utility.Flurry;

/**
 * The fragment which handles searching a user by id
 */
public class FragmentSearchById extends Fragment implements View.OnClickListener, TextWatcher {
    //========
    // Constants
    //========

	@SuppressWarnings("unused")
    private static final String TAG = FragmentSearchById.class.getSimpleName();
    /**
     * Back-stack name used when the result screen is pushed.
     */
    public static final String FRAGMENT_TAG = FragmentSearchById.class.getSimpleName();

    //========
    // Variables
    //========

    private EditText mIdEditText;
    private TextView mTextCountTextView;

    //========
    // Get Instance
    //========

    public static FragmentSearchById newInstance(){
        return new FragmentSearchById();
    }

    //========
    // Methods
    //========

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.scr_n_sec_search_by_id, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Caps input at 15 characters. The same 15 is hard-coded in afterTextChanged, so both must
        // change together.
        InputFilter[] fileters = { new InputFilter.LengthFilter(15) };
        mIdEditText = (EditText)view.findViewById(R.id.id_edit_text);
        mIdEditText.setFilters(fileters);
        // This fragment is the watcher, so the counter updates on every edit.
        mIdEditText.addTextChangedListener(this);
        mTextCountTextView = (TextView)view.findViewById(R.id.text_count_text_view);
        view.findViewById(R.id.search_button).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called directly to set the counter for text already present at start, because no change
        // event fires for it; empty text shows "0/15".
        afterTextChanged(mIdEditText.getText());
    }

    //========
    // Events
    //========

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        int currentLen = s.length();
        int len = 15;
        // For example, 7 typed characters show "7/15".
        mTextCountTextView.setText(new StringBuilder(String.valueOf(currentLen)).append("/").append(len).toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_button:
                this.onSearchButtonClick();
                break;
            default:
                break;
        }
    }

    /**
     * Called when the search button is clicked
     */
    private void onSearchButtonClick() {
        // Trimming makes input of only spaces count as empty, so it gets the toast instead of a
        // request.
        String inputId = mIdEditText.getText().toString().trim();
        if (TextUtils.isEmpty(inputId) == false) {
            // hide keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder token = mIdEditText.getWindowToken();
            // HIDE_NOT_ALWAYS hides the keyboard unless the user opened it explicitly.
            imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
            // search
            search(inputId);
        } else {
            Toast.makeText(getActivity(), R.string.e_search_id_no_input, Toast.LENGTH_LONG).show();
        }
    }

    //========
    // Helper Methods
    //========

    /**
     * Send the search query and navigate to the search result screen (if found)
     */
    private void search(String id) {
        // Used only to show the waiting dialog. The listener fetches the manager again, because
        // the fragment may be detached by the time the reply arrives.
        final FragmentManager fragmentManager = getFragmentManager();

        String searchingDialogMessage = getString(R.string.m_search_id_wait_for_search);
        WaitingDialog waitingDialog = WaitingDialog.newInstance(searchingDialogMessage);
        // Shown under DIALOG_TAG so the listener can find and dismiss it by tag without holding a
        // reference.
        waitingDialog.show(fragmentManager, WaitingDialog.DIALOG_TAG);

        // Recorded before the request is sent, so the events count attempts whatever the outcome.
        recordFlurry();

        FriendThread thread = new FriendThread("/rpc/friends/searchfriend");
        thread.addParam("searchId", id);
        // Only the navigation below is posted through runOnUiThread. The dismissal and
        // notification transactions run on whichever thread calls onComplete.
        thread.setCompleteListener(new CocoCompleteListener() {
            @Override
            public void onComplete(CocoResultModel result, Object obj) {
            	FragmentManager fragmentManager = FragmentSearchById.this.getFragmentManager();
                // A null manager means the fragment is no longer attached, so no dialog or
                // navigation follows.
                if (fragmentManager == null) {
                    return;
                }
                Fragment waitingDialog = fragmentManager.findFragmentByTag(WaitingDialog.DIALOG_TAG);
                // The state-loss variants avoid the exception thrown for transactions after the
                // host has saved its state, which can happen when the reply is late.
                if (waitingDialog != null && waitingDialog instanceof DialogFragment) {
                    ((DialogFragment) waitingDialog).dismissAllowingStateLoss();
                }
                if (result.isSuccess() && obj != null) {
                    FriendModel fm = (FriendModel)obj;
                    // Relation -1 is treated as "not found" and gets the same message as a failed
                    // call.
                    if (fm.relation == -1) {
                        NotificationDialogFragment dialog = NotificationDialogFragment.newInstance(R.string.e_search_result_cannot_find_user);
                        fragmentManager.beginTransaction().add(dialog, NotificationDialogFragment.DIALOG_TAG).commitAllowingStateLoss();
                    } else {
                        final FriendModel searched = fm;
                        // A null activity means the fragment has been detached, so the navigation
                        // is skipped.
                        Activity a = FragmentSearchById.this.getActivity();
                        if (a != null) {
                            a.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    Fragment screen = FragmentSearchResult.newInstance(searched);
                                    transaction.replace(R.id.i_lay_content, screen);
                                    // The transaction goes on the back stack, so Back returns to
                                    // this search screen.
                                    transaction.addToBackStack(FRAGMENT_TAG);
                                    transaction.commitAllowingStateLoss();
                                }
                            });
                        }
                    }

                }
                else {
                    // Reached when the call failed or returned no object.
                    NotificationDialogFragment dialog = NotificationDialogFragment.newInstance(R.string.e_search_result_cannot_find_user);
                    fragmentManager.beginTransaction().add(dialog, NotificationDialogFragment.DIALOG_TAG).commitAllowingStateLoss();
                }
            }
        });
        thread.start();
    }

    /**
     * Record the SEARCH_ID event and, on the first search, the SEARCH_ID_FIRSTTIME event
     */
    private void recordFlurry(){
        // SEARCH_ID is recorded on every search.
        Flurry.rec(Flurry.Event.SEARCH_ID);
        final SharedPreferences preferences = this.getActivity().getPreferences(Context.MODE_PRIVATE);
        // A missing key defaults to true, so the first search counts as first time. getPreferences
        // is scoped to the hosting activity.
        final boolean isFirstTime = preferences.getBoolean("jp.elbeza.ccnmsg.pref.is_first_search_id", Boolean.TRUE);
        if (isFirstTime) {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("jp.elbeza.ccnmsg.pref.is_first_search_id", Boolean.FALSE);
            // The flag is written false before the first-time event is recorded, so that event
            // fires once per these preferences; commit writes synchronously.
            editor.commit();
            Flurry.rec(Flurry.Event.SEARCH_ID_FIRSTTIME);
        }
    }
}
