/*
 * Shows the user's friends, group talks and the navigator talk as a grid of round icons, ordered
 * by most recent update and sized by how many messages each holds. A background loader reads the
 * friend and talk databases and builds one FriendListItemModel per tile. It scores and sorts those
 * tiles, then hands the list through the LoaderCallbacks to FriendListAdapter. Four update
 * broadcasts restart that loader. A tap opens or creates a talk room or the invite screen, and a
 * long press shows group members or a profile dialog that can lead to a nickname editor. Each view
 * creation also advances a counter that decides when the more-friends dialog appears, and resends
 * missed events saved in preferences.
 */
package jp.elbeza.ccnmsg.activity.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.dialog.MoreFriendsDialogFragment;
import jp.elbeza.ccnmsg.activity.dialog.ProfileDialogFragment;
import jp.elbeza.ccnmsg.activity.etc.SimpleViewActivity;
import jp.elbeza.ccnmsg.activity.simplelist.SimpleListActivity;
import jp.elbeza.ccnmsg.activity.talk.TalkActivity;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.common.MrConnect;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.ResultMessage;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.event.EventThread;
import jp.elbeza.ccnmsg.service.friends.FriendListItemModel;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.friends.FriendsDbManager;
import jp.elbeza.ccnmsg.service.talk.TalkListDbManager;
import jp.elbeza.ccnmsg.service.talk.TalkModels;
import jp.elbeza.ccnmsg.service.talk.TalkMsgDbManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The fragment serves as the loader callback target and the grid's click and long-click listener,
 * so every user action and every reload result passes through these overrides.
 */
public class FriendListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<FriendListItemModel>>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final String TAG = FriendListFragment.class.getSimpleName();

    /**
     * Request code passed to ProfileDialogFragment. onActivityResult matches it to open the
     * nickname editor for the friend the dialog returns.
     */
    private static final int REQUEST_CODE_DIALOG = 100;

    public static final String FRAGMENT_TAG = FriendListFragment.class.getSimpleName();

    /**
     * Restarts the friend list loader on any of the four update actions registered in onCreate, so
     * the grid is rebuilt from the databases after friend, group, thread or message changes.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoaderManager loaderManager = getLoaderManager();
            // restartLoader discards the current loader and starts a fresh load, whereas
            // initLoader would only reuse the running one and show stale data.
            loaderManager.restartLoader(FriendListLoader.ID, null, FriendListFragment.this);
        }
    };

    private FriendListAdapter mAdapter;

    private GridView mGridView;

    private TextView mEmptyTextView;

    private ProgressBar mProgressBar;

    /**
     * Set only when the host activity implements IFragmentLoadListener; otherwise it stays null
     * and onActivityCreated skips the notification.
     */
    private IFragmentLoadListener mFragmentLoadListener;

    /**
     * Creates the fragment with an empty arguments bundle; no arguments are read anywhere in this
     * class.
     */
    public static FriendListFragment newInstance() {
        Bundle args = new Bundle();
        FriendListFragment fragment = new FriendListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IFragmentLoadListener) {
            mFragmentLoadListener = (IFragmentLoadListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.elbeza.ccnmsg.broadcast.friends_updated");
        intentFilter.addAction("jp.elbeza.ccnmsg.broadcast.group_updated");
        intentFilter.addAction("jp.elbeza.ccnmsg.broadcast.thread_updated");
        intentFilter.addAction("jp.elbeza.ccnmsg.broadcast.message_updated");
        // Registered on the activity context here and paired with unregisterReceiver in onDestroy,
        // so the grid refreshes for the whole fragment lifetime, even while its view is gone.
        context.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Activity activity = getActivity();
        if (activity != null && mBroadcastReceiver != null) {
            activity.unregisterReceiver(mBroadcastReceiver);
            // Nulling the receiver makes the null check above skip a second unregister if
            // onDestroy runs again with an activity attached.
            mBroadcastReceiver = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = getActivity();

        mEmptyTextView = (TextView) view.findViewById(android.R.id.empty);

        // The adapter starts empty; onLoadFinished fills it once the loader returns, and the
        // progress bar stays visible until then.
        mAdapter = new FriendListAdapter(context, new ArrayList<FriendListItemModel>());

        mGridView = (GridView) view.findViewById(android.R.id.list);
        // With no items the grid shows the empty TextView instead. After a load this cannot
        // happen, because the list always ends with the add-friend tile.
        mGridView.setEmptyView(mEmptyTextView);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored count records how many times this view has been created. Its value before the
        // increment below picks the dialog case, so the first creation (count 0) shows the dialog,
        // and so do the 16th, 36th, 46th and 56th.
        int startingCount = sharedPreferences.getInt("jp.elbeza.ccnmsg.pref.starting_count_for_more_friend", 0);
        switch (startingCount) {
        case 0:
        case 15:
        case 35:
        case 45:
        case 55:
        {
            FragmentManager fragmentManager = getFragmentManager();
            MoreFriendsDialogFragment dialog = MoreFriendsDialogFragment.newInstance();
            dialog.show(fragmentManager, MoreFriendsDialogFragment.DIALOG_TAG);
        }
        break;

        default:
            break;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The count is written back on every view creation, whether or not the dialog was shown,
        // so each threshold is hit exactly once.
        startingCount++;
        editor.putInt("jp.elbeza.ccnmsg.pref.starting_count_for_more_friend", startingCount);
        editor.commit();

        // Runs on the main thread, so the Handler created inside sendMissedEvent binds to the main
        // looper and its result callback arrives there.
        sendMissedEvent();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mFragmentLoadListener != null) {
            // Tells the host activity the fragment is ready before the first load starts.
            mFragmentLoadListener.onFragmentLoad(this);
        }

        Context context = getActivity();

        MrConnect.createNewMrConnectThread(context);

        LoaderManager loaderManager = getLoaderManager();
        // initLoader reuses an existing loader with this ID, for example after a configuration
        // change, and otherwise calls onCreateLoader. In both cases onStartLoading forces a fresh
        // query.
        loaderManager.initLoader(FriendListLoader.ID, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result from ProfileDialogFragment: the friend extra drives an editor screen whose hint
        // is the local nickname, or the server nickname when no local one is set, limited to 20
        // characters.
        if (requestCode == REQUEST_CODE_DIALOG) {
            FriendListItemModel friend = (FriendListItemModel) data.getSerializableExtra("arg_param_friend_model");
            String title = getString(R.string.l_profile_edit_nickname);
            String editMessage = getString(R.string.l_profile_edit_nickname);
            String hint     = TextUtils.isEmpty(friend.local_nickname) ? friend.nickname : friend.local_nickname;
            String defaultText = friend.local_nickname;
            String moreMessage = getString(R.string.m_profile_about_modify_nickname);
            int coutLimit   = 20;

            Intent intent = new Intent(getActivity(), SimpleViewActivity.class);
            intent.putExtra("viewer_type", SimpleViewActivity.ViewType.EDITOR);
            intent.putExtra("ba_title", title);
            intent.putExtra("ba_edit_msg", editMessage);
            intent.putExtra("ba_edit_hint", hint);
            intent.putExtra("ba_edit_default", defaultText);
            intent.putExtra("ba_edit_more_msg", moreMessage);
            intent.putExtra("ba_count", coutLimit);
            // The friend's userkey goes out as extra data and comes back unchanged in the result,
            // so the next branch knows whose nickname to change.
            intent.putExtra("ba_extra_data", friend.userkey);
            // Uses the same request code the branch below matches to apply the edited nickname.
            startActivityForResult(intent, 37694);
        } else if (requestCode == 37694) {
            if (resultCode == Activity.RESULT_OK) {
                String resultString = data.getStringExtra("ba_edit_msg");
                String userkey      = data.getStringExtra("ba_extra_data");
                // An empty or missing edit result is ignored, so clearing the field never changes
                // the nickname.
                if (resultString != null && resultString.length() > 0) {
                    CocoDirector cocoDirector = CocoDirector.getInstance();
                    boolean isSuccess = cocoDirector.changeFriendNickname(userkey, resultString);
                    if (isSuccess) {
                        // After a successful change, the cached friend list is cleared and
                        // friends_updated is broadcast. That broadcast reaches this fragment's own
                        // receiver, which restarts the loader and shows the new name.
                        cocoDirector.clearFriendsList(true);
                        Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.friends_updated");
                        getActivity().sendBroadcast(intent);
                    }
                }
            }
        }
    }

    @Override
    public Loader<List<FriendListItemModel>> onCreateLoader(int id, Bundle args) {
        // A new FriendListLoader is created for every init or restart call; the id and args are
        // not used.
        Loader<List<FriendListItemModel>> loader = new FriendListLoader(getActivity());

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<FriendListItemModel>> loader, List<FriendListItemModel> list) {
        // Replaces the whole adapter contents with the loaded list rather than merging, so removed
        // friends or rooms disappear from the grid.
        mAdapter.clear();

        for (FriendListItemModel friend : list) {
            mAdapter.add(friend);
        }

        mAdapter.notifyDataSetChanged();

        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<List<FriendListItemModel>> loader) {
        // Drops all tiles when the loader is reset, so the adapter never keeps items from a load
        // that no longer exists.
        mAdapter.clear();

        mAdapter.notifyDataSetChanged();

        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final FriendListItemModel friendModel = mAdapter.getItem(position);

        // The tile kinds are checked in order: the add button opens the invite screen, the
        // navigator tile opens its fixed talk room, and any other tile is a group or a one-to-one
        // friend.
        if (friendModel instanceof AddButtonFriendModel) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = InviteFriendFragment.newInstance();
            // Adding to the back stack lets Back return from the invite screen to this list, with
            // the paired slide animations reversed.
            transaction.addToBackStack(FRAGMENT_TAG);
            transaction.setCustomAnimations(R.anim.enter_from_right, 0, R.anim.enter_from_left, 0);
            transaction.replace(R.id.i_lay_content, fragment);
            transaction.commit();
        } else if (friendModel instanceof NavigatorFriendModel) {
            Intent intent = TalkActivity.newIntent(getActivity(), "MrConnect");
            startActivity(intent);
        } else {
            // A type "Y" tile is a group built from an existing room, so its tid opens that room
            // directly. Other tiles are friends whose room may not exist yet.
            if (TextUtils.equals(friendModel.getType(), "Y")) {
                // 既存のトークルームを開く
                Intent intent = TalkActivity.newIntent(getActivity(), friendModel.getTid());
                startActivity(intent);
            } else {
                // トークルームを作成して開く
                List<FriendModel> participants = friendModel.getParticipants();
                // The loader builds participants as an ArrayList, which this cast relies on.
                ArrayList<FriendModel> friends = (ArrayList<FriendModel>) participants;
                CocoDirector cocoDirector = CocoDirector.getInstance();
                // The room is reached in one of two ways: the call may return a room at once, or
                // deliver one later through the listener. Both paths end in moveToTalkRoom.
                TalkModels.TalkRoomModel talkRoomModel = cocoDirector.startNormalTalkThread(friends, new CocoCompleteListener() {
                    @Override
                    public void onComplete(CocoResultModel result, Object extra) {
                        if (result.isSuccess() && extra != null) {
                            final TalkModels.TalkRoomModel talkRoomModel = (TalkModels.TalkRoomModel) extra;
                            Activity activity = getActivity();
                            if (activity != null) {
                                // The result is posted to the UI thread before startActivity, and
                                // dropped if the fragment has already lost its activity.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        moveToTalkRoom(talkRoomModel, friendModel);
                                    }
                                });
                            }
                        }
                    }
                });
                if (talkRoomModel != null) {
                    moveToTalkRoom(talkRoomModel, friendModel);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        FriendListItemModel friend = mAdapter.getItem(position);
        boolean isAddButtonFriendModel = friend instanceof AddButtonFriendModel;

        // Returning false for the add-button tile lets the click go on to onItemClick. A group row
        // returns true, which consumes the long press and shows the members list; a friend row
        // returns true and shows the profile dialog.
        if (friend == null  || isAddButtonFriendModel) {
            return false;
        } else if (TextUtils.equals(friend.getType(), "Y")) {
            List<FriendModel> participants = friend.getParticipants();
            String myUserkey = CocoDirector.getInstance().getMyUserkey();
            // The member list leaves out the current user, so a group of three shows only the two
            // other members.
            ArrayList<FriendModel> membersWithoutMe = new ArrayList<FriendModel>();
            for (FriendModel friendModel : participants) {
                String userKey = friendModel.userkey;
                if (!TextUtils.equals(userKey, myUserkey)) {
                    membersWithoutMe.add(friendModel);
                }
            }
            Intent intent = new Intent(getActivity(), SimpleListActivity.class);
            intent.putExtra("ba_title", getString(R.string.l_talk_title_members));
            intent.putExtra("ba_type", SimpleListActivity.ListType.SHOW_MEMBER_LIST);
            intent.putExtra("ba_opt_list", membersWithoutMe);
            intent.putExtra("ba_anim", new int[] {
                    R.anim.enter_from_bottom,
                    R.anim.exit_to_back,
                    R.anim.enter_from_back,
                    R.anim.exit_to_bottom
            });
            startActivity(intent);
            return true;
        } else {
            FragmentManager fragmentManager = getChildFragmentManager();
            // Passing this fragment and REQUEST_CODE_DIALOG lets the dialog deliver its result to
            // onActivityResult above. The child fragment manager ties the dialog to this
            // fragment's lifecycle.
            ProfileDialogFragment dialog = ProfileDialogFragment.newInstance(this, REQUEST_CODE_DIALOG, friend);
            dialog.show(fragmentManager, ProfileDialogFragment.DIALOG_TAG);
            return true;
        }
    }

    /**
     * Opens the talk screen for the room's tid; friendModel is not used.
     */
    private void moveToTalkRoom(TalkModels.TalkRoomModel talkRoomModel, FriendModel friendModel) {
        Activity activity = getActivity();
        Intent intent = TalkActivity.newIntent(activity, talkRoomModel.tid);
        startActivity(intent);
    }

    /**
     * Resends events that were saved as a JSON array string in preferences. The stored string is
     * cleared only when the event thread reports success, so a failed send keeps the items for the
     * next view creation.
     */
    private void sendMissedEvent() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String PREF_EVENT_MISSED_ITEMS = "jp.elbeza.ccnmsg.pref.event_missed_items";
        String itemsAsString = sharedPreferences.getString(PREF_EVENT_MISSED_ITEMS, "");
        // An empty or missing preference means there is nothing to resend, and no thread is
        // started.
        if (!TextUtils.isEmpty(itemsAsString)) {
            try {
                final JSONArray jsonArray = new JSONArray(itemsAsString);

                EventThread eventThread = new EventThread(EventThread.Module.REGISTRATION, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        ResultMessage resultMessage = (ResultMessage) msg.obj;
                        // The stored string is cleared only on a success result; otherwise it is
                        // left for the next attempt.
                        if (resultMessage.result.isSuccess()) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(PREF_EVENT_MISSED_ITEMS, "");
                            editor.commit();
                        }
                    }
                });
                eventThread.addParam(EventThread.Param.EVENT_LIST.getKey(), jsonArray);
                eventThread.start();
            } catch (JSONException e) {
                // If the stored text is not a valid JSON array, the error is only printed. The
                // preference keeps the same text, so every later attempt fails the same way.
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the full tile list off the main thread from the friends database and the talk list,
     * in this order: friends, group rooms, the navigator room, scoring, sorting, and the add
     * button last.
     */
    private static class FriendListLoader extends AsyncTaskLoader<List<FriendListItemModel>> {
        private static final String TAG = FriendListLoader.class.getSimpleName();

        public static final int ID = 1001;

        private MessageCountComparator mMessageCountComparator = new MessageCountComparator();

        private UpdatedComparator mUpdatedComparator = new UpdatedComparator();

        public FriendListLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Forces a query every time loading starts, because this loader keeps no cached result
            // to deliver.
            forceLoad();
        }

        @Override
        public List<FriendListItemModel> loadInBackground() {
            Context context = getContext();

            // The friends database is read once and closed at once; the talk list manager opened
            // below stays open until the end of the method.
            FriendsDbManager friendsDbManager = new FriendsDbManager(context);
            List<FriendModel> friendsInDb = friendsDbManager.checkFriendsList();
            friendsDbManager.close();

            List<FriendModel> actualFriends = new ArrayList<FriendModel>();

            if (friendsInDb != null) {
                for (FriendModel friendInDb : friendsInDb) {
                    // Only friends whose relation is 10, 20 or 100 go on. Every other relation
                    // value is dropped before any talk lookup.
                    switch (friendInDb.relation) {
                        case 10:
                        case 20:
                        case 100:
                            actualFriends.add(friendInDb);
                            break;
                        default:
                            break;
                    }
                }
            }

            TalkListDbManager talkListDbManager = new TalkListDbManager(context);

            List<FriendListItemModel> friends = new ArrayList<FriendListItemModel>();

            if (actualFriends != null) {
                for (FriendModel actualFriend : actualFriends) {
                    TalkModels.TalkRoomModel talkRoomModel = talkListDbManager.findSingleTalkDataWithTarget(actualFriend.userkey);

                    FriendListItemModel friend = FriendListItemModel.createFrom(actualFriend);

                    // A friend with a one-to-one room of type "N" gets that room's unread count,
                    // message total, update value, tid and type, and the room is shown as this
                    // friend's tile.
                    if (talkRoomModel != null && TextUtils.equals(talkRoomModel.type, "N")) {
                        List<TalkModels.TalkMsgReadInfo> messageReadInfos = talkRoomModel.rz;
                        if (messageReadInfos != null) {
                            String myUserkey = CocoDirector.getInstance().getMyUserkey();
                            for (TalkModels.TalkMsgReadInfo readInfo : messageReadInfos) {
                                // Only the read-info entry for the current user supplies the
                                // unread count; the first match ends the loop.
                                if (TextUtils.equals(readInfo.uidenc, myUserkey)) {
                                    friend.setUnreadMeaageCount(readInfo.ucnt);
                                    break;
                                }
                            }
                        }
                        // This TalkMsgDbManager is closed right after counting, like the one used
                        // for the navigator room below.
                        TalkMsgDbManager talkMsgDbManager = new TalkMsgDbManager(context, talkRoomModel.tid);
                        int count = talkMsgDbManager.countMessages();
                        talkMsgDbManager.close();
                        friend.setUpdated(talkRoomModel.rmd);
                        friend.setTotalMessageCount(count);
                        friend.setTid(talkRoomModel.tid);
                        friend.setType(talkRoomModel.type);

                        List<FriendModel> participants = new ArrayList<FriendModel>();
                        participants.add(actualFriend);
                        friend.setParticipants(participants);

                        friends.add(friend);
                    } else {
                        // A friend with no one-to-one room is still listed, with no counts or tid,
                        // unless the item's relation is 100. Those friends appear only when a room
                        // exists.
                        if (friend.relation != 100) {
                            List<FriendModel> participants = new ArrayList<FriendModel>();
                            participants.add(actualFriend);
                            friend.setParticipants(participants);

                            friends.add(friend);
                        }
                    }
                }
            }

            List<TalkModels.TalkRoomModel> allTalkRooms = talkListDbManager.getTalkList();
            if (allTalkRooms != null) {
                CocoDirector cocoDirector = CocoDirector.getInstance();
                for (TalkModels.TalkRoomModel talkRoomModel : allTalkRooms) {
                    // The navigator room is skipped here and added once, separately, after this
                    // loop.
                    if (TextUtils.equals(talkRoomModel.tid, "MrConnect")) {
                        continue;
                    }

                    String sndenc = talkRoomModel.sndenc;
                    // Rooms of type "N" were already covered through the friends loop above, so
                    // only other room types become group tiles here.
                    if (TextUtils.equals(talkRoomModel.type, "N")) {
                        // 個人チャットは除外
                    } else {
                        FriendListItemModel friendListItemModel = new FriendListItemModel();

                        List<FriendModel> participants = new ArrayList<FriendModel>();
                        if (talkRoomModel.szdetail != null && talkRoomModel.szdetail.size() > 0) {
                            String myUserKey = cocoDirector.getMyUserkey();
                            // The first entry in szdetail supplies the tile's icon and name. When
                            // that entry is the current user, the local profile.jpg and the user's
                            // own profile nickname are used in place of the entry's data.
                            TalkModels.TalkRoomModel.ParticipantDetail leader = talkRoomModel.szdetail.get(0);
                            if (TextUtils.equals(myUserKey, leader.uidenc)) {
                                File myProfileIconFile = new File(getContext().getFilesDir(), "profile.jpg");
                                String photothumburl = "file:///" + myProfileIconFile.getAbsolutePath();
                                String nickname = cocoDirector.getProfileData().nickname;
                                friendListItemModel.photothumburl = photothumburl;
                                friendListItemModel.local_nickname    = nickname;
                                friendListItemModel.nickname = nickname;
                            } else {
                                friendListItemModel.photothumburl = leader.photoThumbPath;
                                friendListItemModel.local_nickname    = leader.local_nickname;
                                friendListItemModel.nickname = leader.nickname;
                            }

                            // Each participant detail is copied into a FriendModel, so group tiles
                            // carry the same participant type that onItemClick and onItemLongClick
                            // read.
                            for (TalkModels.TalkRoomModel.ParticipantDetail participantDetail : talkRoomModel.szdetail) {
                                FriendModel friendModel = new FriendModel();
                                friendModel.comment = participantDetail.comment;
                                friendModel.local_nickname    = participantDetail.local_nickname;
                                friendModel.nickname    = participantDetail.nickname;
                                friendModel.photourl = participantDetail.photoPath;
                                friendModel.photothumburl = participantDetail.photoThumbPath;
                                friendModel.userkey = participantDetail.uidenc;
                                participants.add(friendModel);
                            }
                        }

                        List<TalkModels.TalkMsgReadInfo> messageReadInfos = talkRoomModel.rz;
                        if (messageReadInfos != null) {
                            String myUserkey = CocoDirector.getInstance().getMyUserkey();
                            for (TalkModels.TalkMsgReadInfo readInfo : messageReadInfos) {
                                if (TextUtils.equals(readInfo.uidenc, myUserkey)) {
                                    friendListItemModel.setUnreadMeaageCount(readInfo.ucnt);
                                    break;
                                }
                            }
                        }
                        TalkMsgDbManager talkMsgDbManager = new TalkMsgDbManager(context, talkRoomModel.tid);
                        int count = talkMsgDbManager.countMessages();
                        talkMsgDbManager.close();
                        friendListItemModel.setUpdated(talkRoomModel.rmd);
                        friendListItemModel.setTotalMessageCount(count);
                        friendListItemModel.setTid(talkRoomModel.tid);
                        friendListItemModel.setType(talkRoomModel.type);
                        friendListItemModel.setParticipants(participants);
                        // 参加者が1人以下のものは排除する
                        if (participants.size() > 1) {
                            friends.add(friendListItemModel);
                        }
                    }
                }
            }

            // Mr.Connect とのトークを追加
            NavigatorFriendModel navigationFriendModel = new NavigatorFriendModel(context);
            // The navigator's userkey serves as the talk target, and a tile appears only if such a
            // room already exists.
            TalkModels.TalkRoomModel talkRoomModel = talkListDbManager.findSingleTalkDataWithTarget(navigationFriendModel.userkey);
            // Mr.Connect とのトークルームがある
            if (talkRoomModel != null) {
                List<TalkModels.TalkMsgReadInfo> messageReadInfos = talkRoomModel.rz;
                if (messageReadInfos != null) {
                    String myUserkey = CocoDirector.getInstance().getMyUserkey();
                    for (TalkModels.TalkMsgReadInfo readInfo : messageReadInfos) {
                        // Entries for the current user are skipped. Each other entry overwrites
                        // the unread count, so the last non-self entry's count is the one kept.
                        if (TextUtils.equals(readInfo.uidenc, myUserkey)) {
                            // 自分の分のカウントは入れない
                        } else {
                            navigationFriendModel.setUnreadMeaageCount(readInfo.ucnt);
                        }
                    }
                }
                TalkMsgDbManager talkMsgDbManager = new TalkMsgDbManager(context, talkRoomModel.tid);
                int count = talkMsgDbManager.countMessages();
                talkMsgDbManager.close();
                navigationFriendModel.setUpdated(talkRoomModel.rmd);
                navigationFriendModel.setTotalMessageCount(count);
                // The tid is set to the fixed navigator id, so onItemClick can open the room by
                // that id.
                navigationFriendModel.setTid("MrConnect");
                navigationFriendModel.setType(talkRoomModel.type);
                friends.add(navigationFriendModel);
            }

            // 並び替え
            Collections.sort(friends, Collections.reverseOrder(mMessageCountComparator));

            // サイズ決定
            int length = friends.size();
            // Integer division sets the quotas. For 10 tiles that gives high=2, middle=3 and
            // low=3. The 2 tiles with the most messages get HIGHT, the next 3 MIDDLE, the next 3
            // LOW, and the 2 left over fall to the else branch and get HIGHT. With fewer than 3
            // tiles every quota is 0, so all tiles get HIGHT.
            int hightScoreCount = length / 4;
            int middleScoreCount = length / 3;
            int lowScoreCount = length / 3;

            for (FriendListItemModel friend : friends) {
                if (hightScoreCount > 0) {
                    friend.setScore(FriendListItemModel.Score.HIGHT);
                    hightScoreCount--;
                } else if (middleScoreCount > 0) {
                    friend.setScore(FriendListItemModel.Score.MIDDLE);
                    middleScoreCount--;
                } else if (lowScoreCount > 0) {
                    friend.setScore(FriendListItemModel.Score.LOW);
                    lowScoreCount--;
                } else {
                    friend.setScore(FriendListItemModel.Score.HIGHT);
                }
            }

            // Re-sorts by the updated value, largest first. The scores set above stay with their
            // tiles, so size reflects message count while position reflects update order.
            Collections.sort(friends, Collections.reverseOrder(mUpdatedComparator));

            // 最後に友だち追加ボタンを追加
            AddButtonFriendModel addFriendButton = new AddButtonFriendModel();
            // Appended after both sorts and after scoring, so the add button is always the last
            // tile and setScore is never called for it.
            friends.add(addFriendButton);

            // The talk list manager is closed only after every lookup, including the navigator
            // room search above, has used it.
            talkListDbManager.close();

            return friends;
        }
    }

    /**
     * Marker type: the adapter and the click handlers tell the add-friend tile apart by
     * instanceof, not by any field.
     */
    private static class AddButtonFriendModel extends FriendListItemModel {
        private static final long serialVersionUID = 1127459902362060885L;

        public AddButtonFriendModel() {

        }
    }

    public static class NavigatorFriendModel extends FriendListItemModel {
        private static final long serialVersionUID = 6316162663334077521L;

        /**
         * Sets the userkey that the loader uses to find the navigator room, plus the name and
         * comment taken from string resources.
         */
        public NavigatorFriendModel(Context context) {
            this.userkey = "MrConnect";
            this.nickname = context.getString(R.string.l_mr_connect_nickname);
            this.comment  = context.getString(R.string.l_mr_connect_comment);
        }
    }

    /**
     * Ascending by total message count. The loader wraps it in reverseOrder to put the largest
     * count first; for counts 5 and 12 this compare returns -1.
     */
    private static class MessageCountComparator implements Comparator<FriendListItemModel> {
        @Override
        public int compare(FriendListItemModel lhs, FriendListItemModel rhs) {
            return lhs.getTotalMessageCount() > rhs.getTotalMessageCount() ? 1 : lhs.getTotalMessageCount() < rhs.getTotalMessageCount() ? -1 : 0;
        }
    }

    /**
     * Ascending by the updated value. reverseOrder in the loader places tiles with the larger
     * value first.
     */
    private static class UpdatedComparator implements Comparator<FriendListItemModel> {
        @Override
        public int compare(FriendListItemModel lhs, FriendListItemModel rhs) {
            return lhs.getUpdated() > rhs.getUpdated() ? 1 : lhs.getUpdated() < rhs.getUpdated() ? -1 : 0;
        }
    }

    static class FriendListAdapter extends ArrayAdapter<FriendListItemModel> {
        private static final String TAG = FriendListAdapter.class.getSimpleName();

        private LayoutInflater mLayoutInflater;

        private Resources mResources;

        /**
         * One builder is kept and changed in getView. Each build call captures the displayer set
         * just before it, so each row gets rounding matched to its own icon size.
         */
        private DisplayImageOptions.Builder mDefaultImageOptionsBuilder;

        private ImageLoader mImageLoader;

        public FriendListAdapter(Context context, List<FriendListItemModel> friends) {
            super(context, 0, friends);
            mLayoutInflater = LayoutInflater.from(context);
            mResources = context.getResources();
            mDefaultImageOptionsBuilder = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .displayer(new SimpleBitmapDisplayer())
            .showImageForEmptyUri(R.drawable.shape_no_image_background_fill)
            .showImageOnFail(R.drawable.shape_no_image_background_fill)
            .showStubImage(R.drawable.shape_no_image_background_fill)
            ;

            mImageLoader = ImageLoader.getInstance();
        }

        /**
         * Rows are recycled, so each branch below must set the visibility of every view it uses.
         * Otherwise a reused row would keep the state of the tile it showed before.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = mLayoutInflater.inflate(ViewHolder.getLayoutResourceId(), null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            FriendListItemModel friend = getItem(position);


            // Icon size comes from the tile's score. The four square views are all resized to that
            // pixel size so the layouts stay aligned.
            int imagePixelSize = decideIconSize(friend);

            setViewSize(holder.thumbnailImageView, imagePixelSize);
            setViewSize(holder.thumbnailTextView, imagePixelSize);
            setViewSize(holder.groupLayout0ImageView, imagePixelSize);
            setViewSize(holder.groupLayout1ImageView, imagePixelSize);

            // 表示大きさによってフォントサイズを変更する
            int textPixelSize = decideTextSize(friend);
            holder.thumbnailTextView.setTextSize(textPixelSize);

            // Group tiles of type "Y" show the two extra group images; every other tile hides
            // them.
            if (TextUtils.equals(friend.getType(), "Y")) {
                holder.groupLayout0ImageView.setVisibility(View.VISIBLE);
                holder.groupLayout1ImageView.setVisibility(View.VISIBLE);
            } else {
                holder.groupLayout0ImageView.setVisibility(View.GONE);
                holder.groupLayout1ImageView.setVisibility(View.GONE);
            }

            int unreadCount = friend.getUnreadMeaageCount();
            String unreadCountAsString = "";
            // Zero or negative unread counts hide the badge and leave it with empty text.
            if (unreadCount <= 0) {
                // 隠す
                holder.badgeTextView.setVisibility(View.GONE);
            } else {
                holder.badgeTextView.setVisibility(View.VISIBLE);
                unreadCountAsString = String.valueOf(unreadCount);
            }
            holder.badgeTextView.setText(unreadCountAsString);

            if (friend instanceof AddButtonFriendModel) {
                // 友だち追加ボタン
                mImageLoader.cancelDisplayTask(holder.thumbnailImageView);
                holder.thumbnailImageView.setVisibility(View.GONE);

                holder.navigationFriendImageView.setVisibility(View.GONE);

                holder.addFriendButton.setVisibility(View.VISIBLE);

                // The badge is hidden for the add button even though the generic badge code above
                // may have shown it.
                holder.badgeTextView.setVisibility(View.GONE);

                holder.addFriendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((AbsListView) parent).performItemClick(v, position, v.getId());
                    }
                });
            } else if (friend instanceof NavigatorFriendModel) {
                // Mr.Connect
                mImageLoader.cancelDisplayTask(holder.thumbnailImageView);
                holder.thumbnailImageView.setVisibility(View.GONE);

                holder.addFriendButton.setVisibility(View.GONE);

                holder.navigationFriendImageView.setVisibility(View.VISIBLE);
            } else {
                // 普通の人
                holder.thumbnailImageView.setVisibility(View.VISIBLE);

                holder.navigationFriendImageView.setVisibility(View.GONE);

                holder.addFriendButton.setVisibility(View.GONE);

                // The icon's pixel size is passed as the rounding value, and the image is loaded
                // with the options built from it.
                mDefaultImageOptionsBuilder.displayer(new RoundedBitmapDisplayer(imagePixelSize));
                String imageUrl = friend.photothumburl;
                DisplayImageOptions displayImageOptions = mDefaultImageOptionsBuilder.build();
                mImageLoader.displayImage(imageUrl, holder.thumbnailImageView, displayImageOptions);

                // The local nickname is used when set, otherwise the server nickname. Its first
                // letter shows only when there is no usable image; for a null URL and the name
                // "taro" the text becomes "T".
                String firstLetter = getFirstLetterIfImageIsEmpty(TextUtils.isEmpty(friend.local_nickname) ? friend.nickname : friend.local_nickname, imageUrl);
                holder.thumbnailTextView.setText(firstLetter.toUpperCase(Locale.getDefault()));
            }

            return convertView;
        }

        /**
         * Returns an empty string when an image is expected, otherwise the first character of the
         * name. A null or empty name also gives an empty string.
         */
        private String getFirstLetterIfImageIsEmpty(String name, String imageUrl) {
            String firstLetter = "";

            if (name == null) {
                name = "";
            }

            boolean exists = profileImageExists(imageUrl);
            if (exists) {
                // 画像が存在しているのでそのまま
            } else {
                // 画像が存在していないので１文字目を表示
                if (!TextUtils.isEmpty(name)) {
                    firstLetter = TextUtils.substring(name, 0, 1);
                }
            }

            return firstLetter;
        }

        private boolean profileImageExists(String imageUrl) {
            final String PREFIX = "file:///";
            if (TextUtils.isEmpty(imageUrl)) {
                return false;
            } else if (imageUrl.startsWith(PREFIX)) {
                String path = imageUrl.replace(PREFIX, "");
                File imageFile = new File(path);
                return imageFile.exists();
            } else {
                return true;
            }
        }

        private int decideIconSize(FriendListItemModel friend) {
            int iconSizeResourceId = R.dimen.friend_list_item_image_size_default;

            // Tiles that never received setScore, such as the add button, keep the default icon
            // dimension when getScore returns null.
            FriendListItemModel.Score score = friend.getScore();
            if (score != null) {
                iconSizeResourceId = score.getIconSizeDimenResourceId();
            }

            int imagePixelSize = mResources.getDimensionPixelSize(iconSizeResourceId);
            return imagePixelSize;
        }

        private int decideTextSize(FriendListItemModel friend) {
            int textSizeResourceId = R.dimen.friend_list_item_image_size_default_text;

            // Uses the same score-to-size rule as decideIconSize, so the fallback letter grows
            // with the icon.
            FriendListItemModel.Score score = friend.getScore();
            if (score != null) {
                textSizeResourceId = score.getTextSizeDimenResourceId();
            }

            int textPixelSize = mResources.getDimensionPixelSize(textSizeResourceId);
            return textPixelSize;
        }

        /**
         * Changes the view's existing layout params in place, so it requires the view to already
         * have params from its inflated layout.
         */
        private void setViewSize(View view, int size) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;
            view.setLayoutParams(layoutParams);
        }

        /**
         * Holds the row's child views so findViewById runs only once, when a row is first
         * inflated; recycled rows read the holder back from the view tag.
         */
        private static class ViewHolder {
            public ImageView thumbnailImageView;
            public TextView thumbnailTextView;
            public ImageButton addFriendButton;
            public ImageView navigationFriendImageView;
            public TextView badgeTextView;
            public ImageView groupLayout0ImageView;
            public ImageView groupLayout1ImageView;

            public static int getLayoutResourceId() {
                return R.layout.fragment_friend_list_item;
            }

            public ViewHolder(View root) {
                thumbnailImageView = (ImageView) root.findViewById(R.id.thumbnail_image_view);
                thumbnailTextView  = (TextView) root.findViewById(R.id.thumbnail_text_view);
                addFriendButton = (ImageButton) root.findViewById(R.id.add_friend_button);
                navigationFriendImageView = (ImageView) root.findViewById(R.id.navigation_friend_image_view);
                badgeTextView = (TextView) root.findViewById(R.id.badge_text_view);
                groupLayout0ImageView = (ImageView) root.findViewById(R.id.group_layout_0_image_view);
                groupLayout1ImageView = (ImageView) root.findViewById(R.id.group_layout_1_image_view);
            }
        }
    }
}
