/*
 * Screen for finding and inviting friends. Buttons open search screens in place of this one, share
 * an invite message by email, LINE or Twitter, or open a dialog, and a list shows recommended
 * friends fetched from the server. Recommendations are fetched at start, after a friend is
 * accepted, and on each friends-updated broadcast. A banner offering to join an open talk is shown
 * or hidden from three shared preferences. The receiver that handles both broadcasts is registered
 * in onViewCreated and unregistered in onDestroy.
 */
package jp.elbeza.ccnmsg.activity.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.dialog.InviteFriendDialogFramgment;
import jp.elbeza.ccnmsg.activity.dialog.MoreFriendsDialogFragment;
import jp.elbeza.ccnmsg.activity.main.adapter.ContactFriendListAdapter;
import jp.elbeza.ccnmsg.activity.main.adapter.RecommendFriendListAdapter;
import jp.elbeza.ccnmsg.activity.righthidden.FragmentSearchById;
import jp.elbeza.ccnmsg.activity.righthidden.FragmentSearchByQr;
import jp.elbeza.ccnmsg.activity.righthidden.FragmentSearchShake;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.registration.ProfileData;
import jp.elbeza.ccnmsg.service.talk.TalkThread;
import jp.elbeza.ccnmsg.utility.EventManger;
import jp.elbeza.sharelib.ShareUtility;

import org.json.JSONArray;

public class InviteFriendFragment extends Fragment
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        ContactFriendListAdapter.OnInviteButtonClickListener,
        RecommendFriendListAdapter.OnAcceptButtonClickListener {

    private static final String TAG = InviteFriendFragment.class.getSimpleName();
    private static final String FRAGMENT_TAG = InviteFriendFragment.class.getSimpleName();
    private static final int CONTACT_LIST_LOADER_ID = 9001;
    /**
     * Set only when the host activity implements the interface; otherwise it stays null, which is
     * why onActivityCreated checks it before use.
     */
    private IFragmentLoadListener mFragmentLoadListener;
    private ListView mRecommendListView;
    private Button mContactListEmptyView;
    private RecommendFriendListAdapter mRecommendFriendListAdapter;
    /**
     * Holds the open-talk banner with its NG and OK buttons; onViewCreated, the two button
     * handlers and the broadcast receiver all toggle its visibility.
     */
    private ViewGroup mOpentalkButtonVontainer;

    public static InviteFriendFragment newInstance() {
        InviteFriendFragment fragment = new InviteFriendFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public InviteFriendFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IFragmentLoadListener) {
            mFragmentLoadListener = (IFragmentLoadListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invite_friend, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getActivity();

        view.findViewById(R.id.search_by_id_button).setOnClickListener(this);
        view.findViewById(R.id.search_by_email_button).setOnClickListener(this);
        view.findViewById(R.id.search_by_huruhuru_button).setOnClickListener(this);
        view.findViewById(R.id.invite_via_line_button).setOnClickListener(this);
        view.findViewById(R.id.invite_via_twitter_button).setOnClickListener(this);
        // This button is the recommend list's empty state and opens the more-friends dialog when
        // clicked. It stays hidden until fetchRecommendFriends decides which of the two views to
        // show.
        mContactListEmptyView = (Button) view.findViewById(R.id.contact_list_empty_view);
        mContactListEmptyView.setOnClickListener(this);
        mContactListEmptyView.setVisibility(View.GONE);

        mRecommendListView = (ListView) view.findViewById(R.id.recommend_list);
        // The adapter starts on an empty list, which fetchRecommendFriends clears and refills.
        List<FriendModel> dummyRecommendList = new ArrayList<>();
        mRecommendFriendListAdapter = new RecommendFriendListAdapter(context, dummyRecommendList, this);
        mRecommendListView.setAdapter(mRecommendFriendListAdapter);
        // A single receiver handles both actions. It is registered on the activity context, and
        // onDestroy unregisters it from that same context.
        IntentFilter intentFilter = new IntentFilter("jp.elbeza.ccnmsg.broadcast.friends_updated");
        intentFilter.addAction("jp.elbeza.ccnmsg.broadcast_create_open_talk_room");
        context.registerReceiver(mBroadcastReceiver, intentFilter);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read with defaults of shown (true), not yet joined (false) and no talk id (empty).
        boolean visivility = sharedPreferences.getBoolean("jp.elbeza.ccnmsg.pref.button_container_visibility", true);
        boolean created = sharedPreferences.getBoolean("jp.elbeza.ccnmsg.pref.open_talk_created", false);
        String openTalkTid = sharedPreferences.getString("jp.elbeza.ccnmsg.pref.open_talk_id", "");

        mOpentalkButtonVontainer = (ViewGroup) view.findViewById(R.id.opentalk_button_container);
        mOpentalkButtonVontainer.setVisibility(View.GONE);
        // The banner needs all three conditions. For example, a stored id with created already
        // true keeps it hidden, and so does a missing id even when visibility is true.
        if (visivility && !created && !TextUtils.isEmpty(openTalkTid)) {
            mOpentalkButtonVontainer.setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.ng_button).setOnClickListener(this);
        view.findViewById(R.id.ok_button).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs once the activity exists, so the host can work with this fragment's view and state.
        if (null != mFragmentLoadListener) {
            mFragmentLoadListener.onFragmentLoad(this);
        }

        fetchRecommendFriends();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Context context = getActivity();
        context.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * onComplete may run off the main thread, so every view change is posted with runOnUiThread.
     * If the fragment is detached when the result arrives, getActivity returns null and nothing is
     * updated.
     */
    private void fetchRecommendFriends() {
        CocoDirector.getInstance().getRecommendedList(
                new CocoCompleteListener() {
                    @Override
                    public void onComplete(CocoResultModel result, Object obj) {
                        final Activity activity = getActivity();
                        if (result.isSuccess() && obj != null) {
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The result object must be an ArrayList of FriendModel;
                                        // any other type throws ClassCastException at this cast.
                                        ArrayList<FriendModel> recommendList = (ArrayList<FriendModel>) obj;
                                        mRecommendFriendListAdapter.clear();
                                        if (recommendList != null && !recommendList.isEmpty()) {
                                            for (FriendModel friend : recommendList) {
                                                // Only relation values 10, 20 and 100 are added, and
                                                // any other value is skipped. A non-empty server
                                                // list can therefore still leave the adapter empty
                                                // and show the empty button.
                                                switch (friend.relation) {
                                                    case 10:
                                                    case 20:
                                                    case 100:
                                                        mRecommendFriendListAdapter.add(friend);
                                                        break;
                                                }
                                            }
                                        }
                                        // After filtering, exactly one of the list and the empty
                                        // button is visible.
                                        if (!mRecommendFriendListAdapter.isEmpty()) {
                                            mRecommendListView.setVisibility(View.VISIBLE);
                                            mContactListEmptyView.setVisibility(View.GONE);
                                        } else {
                                            mRecommendListView.setVisibility(View.GONE);
                                            mContactListEmptyView.setVisibility(View.VISIBLE);
                                        }
                                        mRecommendFriendListAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        } else if (activity != null) {
                            // On failure or a null result, the list is hidden and the empty button
                            // shown; the adapter keeps whatever rows it last held.
                            activity.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    mRecommendListView.setVisibility(View.GONE);
                                    mContactListEmptyView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                }
        );
    }

    @Override
    public void onClick(View v) {
        // Dispatches every button registered in onViewCreated by its view id; any other id is
        // ignored.
        int id = v.getId();
        switch (id) {
            case R.id.search_by_id_button:
                onSearchByIdButtonClick();
                break;
            case R.id.search_by_email_button:
                onSearchByEmailButtonClick();
                break;
            case R.id.search_by_huruhuru_button:
                onSearchByHuruhuruButtonClick();
                break;
            case R.id.invite_via_line_button:
                onInviteViaLineButtonClick();
                break;
            case R.id.invite_via_twitter_button:
                onInviteViaTwitterButtonCllick();
                break;
            case R.id.contact_list_empty_view:
                onContactListEmptyViewClick();
                break;
            case R.id.ng_button:
                onNgButtonClick();
                break;
            case R.id.ok_button:
                onOkButtonClick();
                break;
        }
    }

    /**
     * Saves the dismissal so onViewCreated keeps the banner hidden on later visits; commit writes
     * the preference synchronously before the banner is hidden.
     */
    private void onNgButtonClick() {
        Context context = getActivity();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("jp.elbeza.ccnmsg.pref.button_container_visibility", false);
        editor.commit();
        mOpentalkButtonVontainer.setVisibility(View.GONE);
    }

    private void onOkButtonClick() {
        final Context context = getActivity();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty or missing id means there is no talk to join, so the click does nothing.
        final String tid = sharedPreferences.getString("jp.elbeza.ccnmsg.pref.open_talk_id", "");
        if (!TextUtils.isEmpty(tid)) {
            String myUserKey = CocoDirector.getInstance().getMyUserkey();
            List<String> senders = new ArrayList<String>();
            // The current user's key is sent as the only entry of the senders array.
            senders.add(myUserKey);
            JSONArray jsonArray = new JSONArray(senders);

            // The request runs on a thread started below. Its listener touches no views, only
            // preferences and a broadcast, so it does not need the main thread.
            TalkThread talkThread = new TalkThread("/rpc/talk/thread/invite");
            talkThread.addParam("tid", tid);
            talkThread.addParam("senders", jsonArray);
            talkThread.setCompleteListener(new CocoCompleteListener() {
                @Override
                public void onComplete(CocoResultModel result, Object obj) {
                    if (result.isSuccess()) {
                        // On success, the talk is pulled from the server and open_talk_created is
                        // stored, which keeps the banner hidden on later visits. The broadcast
                        // then reaches mBroadcastReceiver, which hides the banner now. On failure
                        // nothing changes and the banner stays visible.
                        CocoDirector.checkThreadFromServer(context, null, null, tid);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("jp.elbeza.ccnmsg.pref.open_talk_created", true);
                        editor.commit();
                        Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast_create_open_talk_room");
                        context.sendBroadcast(intent);
                    }
                }
            });
            talkThread.start();
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns a loader over every contact that has a display name, with all columns, sorted by
        // name.
        return createContactListCursorLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onInviteButtonClick(String title, long id) {
        FragmentManager fragmentManager = getFragmentManager();
        InviteFriendDialogFramgment dialog = InviteFriendDialogFramgment.newInstance(title, id);
        dialog.show(fragmentManager, InviteFriendDialogFramgment.DIALOG_TAG);
    }

    @Override
    public void onAcceptButtonClick(FriendModel friendModel) {
        // The child fragment manager makes this fragment the owner of the dialog.
        FragmentManager fragmentManager = getChildFragmentManager();
        EventManger.showInviteFriendEventDialog(getActivity(), fragmentManager);
        // addNewFriend gets no listener, so nothing here waits for it, and the refetch below
        // starts right away.
        CocoDirector.getInstance().addNewFriend(friendModel, null);
        fetchRecommendFriends();
    }

    /**
     * This and the other search buttons open their screen through replaceFragment, so Back returns
     * to this screen.
     */
    private void onSearchByIdButtonClick() {
        Fragment fragment = FragmentSearchById.newInstance();
        replaceFragment(fragment);
    }

    private void onSearchByQrButtonClick() {
        Fragment fragment = FragmentSearchByQr.newInstance();
        replaceFragment(fragment);

    }

    private void onSearchByEmailButtonClick() {
        Context context = getActivity();
        CocoDirector cococDirector = CocoDirector.getInstance();
        String url = cococDirector.getInviteUrl();
        ProfileData profile = cococDirector.getProfileData();
        String searchId = profile.searchId;
        // The email template takes the invite URL and then the search id. The LINE and Twitter
        // template takes them in the reverse order.
        String body = context.getString(R.string.m_invitation_message_for_email, url, searchId);
        ShareUtility.inviteViaEmal(context, body);
    }

    private void onSearchByHuruhuruButtonClick() {
        Fragment fragment = FragmentSearchShake.newInstance();
        replaceFragment(fragment);
    }

    private void onInviteViaLineButtonClick() {
        Context context = getActivity();
        // When ShareUtility.hasLine reports false, a long toast is shown instead of sharing.
        if (ShareUtility.hasLine(context)) {
            CocoDirector cocoDirector = CocoDirector.getInstance();
            ProfileData profile = cocoDirector.getProfileData();
            String inviteUrl = cocoDirector.getInviteUrl();
            String message = context.getString(R.string.m_invitation_message_for_other_app, profile.searchId, inviteUrl);
            ShareUtility.inviteViaLine(context, message);
        } else {
            Toast.makeText(context, R.string.e_invitation_line_not_supported, Toast.LENGTH_LONG).show();
        }

    }

    private void onInviteViaTwitterButtonCllick() {
        Context context = getActivity();
        CocoDirector cocoDirector = CocoDirector.getInstance();
        ProfileData profile = cocoDirector.getProfileData();
        String inviteUrl = cocoDirector.getInviteUrl();
        String message = context.getString(R.string.m_invitation_message_for_other_app, profile.searchId, inviteUrl);
        ShareUtility.inviteViaTwitter(context, message);
    }

    private void onContactListEmptyViewClick() {
        FragmentManager fragmentManager = getChildFragmentManager();
        MoreFriendsDialogFragment dialog = MoreFriendsDialogFragment.newInstance();
        dialog.show(fragmentManager, MoreFriendsDialogFragment.DIALOG_TAG);
    }

    /**
     * Replaces whatever fills i_lay_content and records the change on the back stack under
     * FRAGMENT_TAG. The custom animations are set before replace because they apply only to
     * operations added after them. New screens enter from the right, the returning screen enters
     * from the left on Back, and both exit animations are 0, meaning none.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack(FRAGMENT_TAG);
        transaction.setCustomAnimations(
                R.anim.enter_from_right,
                0,
                R.anim.enter_from_left,
                0);
        transaction.replace(R.id.i_lay_content, fragment);
        transaction.commit();
    }

    /**
     * Selects all columns of every contact that has a display name, sorted by that name.
     */
    private CursorLoader createContactListCursorLoader() {
        Context context = getActivity();
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = null;
        String selection = ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL";
        String[] selectionArgs = null;
        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME;
        CursorLoader cursorLoader = new CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder);
        return cursorLoader;
    }

    /**
     * Registered receivers run onReceive on the main thread, so this can refetch and change views
     * directly. The open-talk action hides the banner, including when the broadcast comes from
     * onOkButtonClick.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "jp.elbeza.ccnmsg.broadcast.friends_updated")) {
                fetchRecommendFriends();
            } else if (TextUtils.equals(action, "jp.elbeza.ccnmsg.broadcast_create_open_talk_room")) {
                mOpentalkButtonVontainer.setVisibility(View.GONE);
            }
        }
    };
}
