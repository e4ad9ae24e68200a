/*
 * Shows one user found by a search, passed in as a serialized FriendModel argument, and lets the
 * viewer add them as a friend. onCreate reads the model, onViewCreated binds the views, and
 * onActivityCreated fills them. The add button is hidden when the user is the viewer or already a
 * friend. Pressing add shows a waiting dialog and calls addNewFriend. On success the back stack is
 * popped to the friend list; on failure the error is logged and a toast is shown.
 */
package jp.elbeza.ccnmsg.activity.righthidden;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import jp.elbeza.android.common.util.CommonServiceLocator;
import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.dialog.WaitingDialog;
import jp.elbeza.ccnmsg.activity.main.FriendListFragment;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.utility.EventManger;
import jp.elbeza.ccnmsg.utility.Flurry;

public class FragmentSearchResult extends Fragment implements View.OnClickListener {

    private static final String TAG = FragmentSearchResult.class.getSimpleName();

    public static final String FRAGMENT_TAG = FragmentSearchResult.class.getSimpleName();

    private static final String ARG_PARAM_FRIEND_MODEL = "arg_param_friend_model";
    /**
     * Null when the fragment was created without arguments; onActivityCreated then leaves every
     * view as laid out.
     */
    private FriendModel mSearchedFriendModel;

    private ImageView mProfileImageView;
    private TextView mProfileIconTextView;
    private TextView mNicknameTextView;
    private TextView mCommentTextView;
    private Button mAddButton;
    private TextView mItsYouTextView;
    
    private WaitingDialog waiting_dialog;

    /**
     * The model is stored in the arguments bundle as a Serializable, so it survives fragment
     * recreation and is read back in onCreate.
     */
    public static FragmentSearchResult newInstance(final FriendModel friendModel) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_PARAM_FRIEND_MODEL, friendModel);

        FragmentSearchResult fragment = new FragmentSearchResult();
        fragment.setArguments(bundle);
        return fragment;
    }

    public FragmentSearchResult() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mSearchedFriendModel = (FriendModel) bundle.getSerializable(ARG_PARAM_FRIEND_MODEL);
        }
    }

    /* ********************************************************************************* */
    // NOTE: Fragment
    /* ********************************************************************************* */
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //TODO: レイアウトを動的に(スクロールするしないとか)変更
        View content = inflater.inflate(R.layout.scr_n_sec_search_result, container, false);
        return content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Bound here because onActivityCreated, which fills these views, runs after onViewCreated.
        mProfileImageView = (ImageView) view.findViewById(R.id.i_img_portrait);
        mProfileIconTextView = (TextView) view.findViewById(R.id.profile_icon_text_view);
        mNicknameTextView = (TextView) view.findViewById(R.id.i_txt_nickname);
        mCommentTextView = (TextView) view.findViewById(R.id.i_txt_comment);
        mAddButton = (Button) view.findViewById(R.id.i_btn_add);
        mAddButton.setOnClickListener(this);
        mItsYouTextView = (TextView) view.findViewById(R.id.i_txt_its_you);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
        if (mSearchedFriendModel != null) {
            //Image
            final int roundPixels = this.getActivity().getResources().getDimensionPixelSize(R.dimen.profile_image_size_big);
            // The same placeholder shape shows while loading, on failure and for an empty URL. The
            // image is cached in memory and on disk, with corners rounded by the big profile image
            // size.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .displayer(new RoundedBitmapDisplayer(roundPixels))
                    .showImageForEmptyUri(R.drawable.shape_no_image_background)
                    .showImageOnFail(R.drawable.shape_no_image_background)
                    .showStubImage(R.drawable.shape_no_image_background)
                    .build();
            String imageUrl = mSearchedFriendModel.photothumburl;
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(imageUrl, mProfileImageView, options);

            //Nickname
            String nickname = null;
            // A non-empty local nickname wins: local "Ken" with nickname "kenji" shows "Ken".
            if (!TextUtils.isEmpty(mSearchedFriendModel.local_nickname)) {
                nickname = mSearchedFriendModel.local_nickname;
            } else {
                nickname = mSearchedFriendModel.nickname;
            }
            mNicknameTextView.setText(nickname);

            // With no photo URL, the first character of the nickname, upper-cased, fills the icon
            // text, so "alice" gives "A". An empty nickname leaves the icon text unchanged.
            if (TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(nickname)) {
                String s = nickname.substring(0, 1);
                mProfileIconTextView.setText(s.toUpperCase());
            }

            //Comment
            if (TextUtils.isEmpty(mSearchedFriendModel.comment)) {
                // An empty or null comment hides the comment line instead of showing blank text.
                mCommentTextView.setVisibility(View.GONE);
            } else {
                mCommentTextView.setText(mSearchedFriendModel.comment);
            }

            //自分または友達の場合はボタン表示を変える
            String myUserKey = CocoDirector.getInstance().getMyUserkey();
            FriendModel existsFriend = CocoDirector.getInstance().findAllFriend(mSearchedFriendModel.userkey);

            // Checked before the friend list, so finding yourself shows the its-you message. That
            // message is formatted with the plain nickname, not the local one.
            if (TextUtils.equals(mSearchedFriendModel.userkey, myUserKey)) {
                mAddButton.setVisibility(View.GONE);
                String itsYouMessage = getString(R.string.e_search_result_its_you, mSearchedFriendModel.nickname);
                mItsYouTextView.setText(itsYouMessage);
            } else if (existsFriend != null) {
                mAddButton.setVisibility(View.GONE);
                String alreadyFriendMessage = getString(R.string.e_search_result_already_friend);
                mItsYouTextView.setText(alreadyFriendMessage);
            } else {
                // A user who is neither you nor a friend keeps the add button, and the message
                // line is hidden.
                mItsYouTextView.setVisibility(View.GONE);
            }
        }
    }
    
    //MARK: Event

    @Override
    public void onClick(View v) {
        // Only the add button is registered with this listener; any other id does nothing.
        int id = v.getId();
        switch (id) {
            case R.id.i_btn_add:
                this.onAddButtonClick();
                break;
        }
    }

    /**
     * Shows the waiting dialog and the invite event dialog, then requests the add. The result
     * handling below needs a fragment manager to hide the dialog or change screens.
     */
    private void onAddButtonClick() {
        String message = this.getString(R.string.m_common_wait_for_add);
        FragmentManager fragment_manager = getFragmentManager();
        WaitingDialog.showMe(fragment_manager, message);

        EventManger.showInviteFriendEventDialog(this.getActivity(), fragment_manager);

        CocoDirector.getInstance().addNewFriend(mSearchedFriendModel, new CocoCompleteListener() {
            @Override
            public void onComplete(CocoResultModel result, Object obj) {
                // Fetched again inside the listener; null means the fragment is detached, and then
                // nothing is hidden or popped.
                FragmentManager fragment_manager = getFragmentManager();
                if (fragment_manager != null) {
                    WaitingDialog.hideMe(fragment_manager);
                }

                if (result.isSuccess()) {
                    if (fragment_manager != null) {
                        // Pops every entry above the friend list's back stack entry. Flag 0 keeps
                        // that entry itself, and nothing pops if the name is absent.
                        fragment_manager.popBackStack(FriendListFragment.FRAGMENT_TAG, 0);
                    }
                } else {
                    final String cust_code = CommonServiceLocator.getInstance().getUcid();
                    String userkey = "";
                    String nickName = "";
                    if (mSearchedFriendModel != null) {
                        userkey = mSearchedFriendModel.userkey;
                        nickName = mSearchedFriendModel.nickname;
                    }
                    // Joins the customer code, user key and nickname with "<>", using empty
                    // strings when there is no model.
                    Flurry.error(Flurry.ErrorEvent.ERROR_ADD_FRIEND_FAIL, cust_code + "<>" + userkey + "<>" + nickName);

                    final FragmentActivity activity = getActivity();
                    if (activity != null) {
                        // The toast is posted to the UI thread and skipped when the fragment has
                        // lost its activity.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.e_search_result_add_error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        });
    }

}
