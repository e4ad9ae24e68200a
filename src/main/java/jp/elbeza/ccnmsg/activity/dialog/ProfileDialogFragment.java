/*
 * Shows a friend's profile in a borderless, title-less dialog and turns each tap into an action on
 * that friend. The FriendModel travels in the arguments: onCreate reads it and prepares rounded
 * image options, onCreateDialog builds the layout, chooses the visible buttons and keeps the
 * views, and onActivityCreated fills them with image, nickname and comment. That last step depends
 * on the views created in onCreateDialog. onClick hands off to the block, hide, add, rename or
 * enlarge handler, then broadcasts a friends-updated intent while attached and dismisses itself.
 * Block, hide and add go through the CocoDirector singleton, rename is passed back to the target
 * fragment, and enlarge requests a URL on a SettingThread.
 */
package jp.elbeza.ccnmsg.activity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import jp.elbeza.android.common.util.CommonServiceLocator;
import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.etc.SimpleViewActivity;
import jp.elbeza.ccnmsg.activity.main.FriendListFragment;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.friends.FriendListItemModel;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.setting.SettingThread;
import jp.elbeza.ccnmsg.utility.EventManger;
import jp.elbeza.ccnmsg.utility.Flurry;

public class ProfileDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = ProfileDialogFragment.class.getSimpleName();

    public static final String DIALOG_TAG = ProfileDialogFragment.class.getSimpleName();

    /**
     * onEditNameButtonClick copies the whole arguments bundle into its result intent, so the
     * receiver reads the friend model under this same key.
     */
    public static final String ARG_PARAM_FRIEND_MODEL = "arg_param_friend_model";

    /**
     * The target fragment and request code are stored so that the rename tap can report back
     * through onActivityResult.
     */
    public static ProfileDialogFragment newInstance(Fragment fragment, int requestCode, FriendModel friendModel){

        ProfileDialogFragment dialog = new ProfileDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_PARAM_FRIEND_MODEL, friendModel);
        dialog.setArguments(arguments);
        dialog.setTargetFragment(fragment, requestCode);

        return dialog;
    }

    /**
     * Set only in onCreate from the arguments. The later lifecycle methods read it directly, so
     * the dialog must be created through newInstance.
     */
    private FriendModel mFriendModel;

    private ImageView mProfileImageView;
    private TextView mProfileTextView;
    private TextView mNicknameTextView;
    private TextView mCommentTextView;

    /**
     * Built once in onCreate and reused for each displayImage call.
     */
    private DisplayImageOptions mDisplayImageOptions;


    public ProfileDialogFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments != null){
            mFriendModel = (FriendListItemModel) arguments.getSerializable(ARG_PARAM_FRIEND_MODEL);
        }

        // The big profile size in pixels is passed as the corner radius of the rounded displayer.
        int iconSize = getResources().getDimensionPixelSize(R.dimen.profile_image_size_big);

        // The same background shape is shown while loading, for an empty URI and on failure, and
        // images are cached both in memory and on disk.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .displayer(new RoundedBitmapDisplayer(iconSize))
            .showImageForEmptyUri(R.drawable.shape_no_image_background)
            .showImageOnFail(R.drawable.shape_no_image_background)
            .showStubImage(R.drawable.shape_no_image_background)
            .build();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = getActivity();

        Dialog dialog = new Dialog(context);
        // requestFeature must come before setContentView, or the window throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // Colour 0 is fully transparent, so only the layout's own shapes are visible around the
        // content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_fragment_profile);
        dialog.setCanceledOnTouchOutside(true);

        // The views are kept in fields because onActivityCreated fills them after this method
        // returns.
        mProfileImageView = (ImageView) dialog.findViewById(R.id.prifile_image_view);
        mProfileImageView.setOnClickListener(this);

        mProfileTextView = (TextView) dialog.findViewById(R.id.profile_text_view);
        mNicknameTextView = (TextView) dialog.findViewById(R.id.nickname_text_view);
        mCommentTextView = (TextView) dialog.findViewById(R.id.comment_text_view);

        dialog.findViewById(R.id.block_button).setOnClickListener(this);
        dialog.findViewById(R.id.hide_button).setOnClickListener(this);

        Button editNameButton = (Button) dialog.findViewById(R.id.edit_name_button);
        editNameButton.setOnClickListener(this);

        Button addFriendButton = (Button) dialog.findViewById(R.id.add_friend_button);
        addFriendButton.setOnClickListener(this);

        // A relation of 100 swaps the rename button for the add-friend button; any other value
        // shows rename instead.
        if(mFriendModel.relation == 100){
            editNameButton.setVisibility(View.GONE);
            addFriendButton.setVisibility(View.VISIBLE);
        } else {
            editNameButton.setVisibility(View.VISIBLE);
            addFriendButton.setVisibility(View.GONE);
        }

        // A navigator entry hides the whole button container, which leaves the image tap as its
        // only action.
        if(mFriendModel instanceof FriendListFragment.NavigatorFriendModel){
            dialog.findViewById(R.id.button_container).setVisibility(View.GONE);
        } else {
            dialog.findViewById(R.id.button_container).setVisibility(View.VISIBLE);
        }

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String profileImageUrl;
        if (mFriendModel instanceof FriendListFragment.NavigatorFriendModel){
            profileImageUrl = "drawable://2130838064";
        } else {
            profileImageUrl = mFriendModel.photourl;
        }

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(profileImageUrl, mProfileImageView, mDisplayImageOptions);

        // A non-empty local nickname overrides the friend's own nickname; for example, a local
        // "Mom" wins over "hanako".
        String nickname = TextUtils.isEmpty(mFriendModel.local_nickname) ? mFriendModel.nickname : mFriendModel.local_nickname;

        // With no image URL, the first letter of the nickname is shown as a placeholder; a blank
        // nickname is shown as is, and a null one as an empty letter.
        if(TextUtils.isEmpty(profileImageUrl)){

            String firstLetter = nickname == null ? "" : nickname;
            if(TextUtils.getTrimmedLength(firstLetter) > 0) {
                // For example, "taro" becomes "t" here, and the next line shows "T".
                firstLetter = TextUtils.substring(nickname, 0, 1);
            }
            mProfileTextView.setText(firstLetter.toUpperCase());
        }

        // A null nickname leaves the TextView empty.
        mNicknameTextView.setText(nickname);
        mCommentTextView.setText(mFriendModel.comment);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.prifile_image_view:
                onProfileImageClick();
                break;
            case R.id.add_friend_button:
                onAddFriendButtonClick();
                break;
            case R.id.block_button:
                onBlockButtonClick();
                break;
            case R.id.hide_button:
                onHideButtonClick();
                break;
            case R.id.edit_name_button:
                onEditNameButtonClick();
                break;
            default:
                break;
        }
        // The broadcast follows every tap, including the image tap and unmatched views. It is
        // skipped once the fragment is detached.
        Activity activity = getActivity();
        if(activity != null){
            Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.friends_updated");
            activity.sendBroadcast(intent);
        }
        // Dismissal happens right after the handlers return, so the add and enlarge callbacks run
        // with references they captured beforehand.
        dismissAllowingStateLoss();
    }

    private void onBlockButtonClick(){

        CocoDirector director = CocoDirector.getInstance();
        // A null listener means no completion callback is requested.
        director.blockSingleFriend(mFriendModel, null);
    }

    private void onHideButtonClick(){
        CocoDirector director = CocoDirector.getInstance();
        director.hideFriend(mFriendModel);
    }

    private void onEditNameButtonClick() {

        // Without a target fragment, a rename tap only broadcasts and dismisses.
        Fragment fragment = getTargetFragment();
        if(fragment != null){
            int requestCode = getTargetRequestCode();
            Intent intent = new Intent();
            // The result intent carries the original arguments, so the friend model reaches the
            // receiver unchanged.
            intent.putExtras(getArguments());
            fragment.onActivityResult(requestCode, Activity.RESULT_OK, intent);
        }
    }

    /**
     * 友達追加の処理
     */
    private void onAddFriendButtonClick(){

        // The callback needs the manager to hide the waiting dialog after this fragment is gone.
        final FragmentManager fragmentManager = getFragmentManager();
        // The dialog is dismissed before the request completes, so keep the activity here
        final FragmentActivity activity = getActivity();

        EventManger.showInviteFriendEventDialog(activity, fragmentManager);

        String message = getString(R.string.m_common_wait_for_add);
        // The waiting dialog covers the time until the director's callback arrives.
        WaitingDialog.showMe(fragmentManager, message);

        CocoDirector director = CocoDirector.getInstance();
        director.addNewFriend(mFriendModel, new CocoCompleteListener() {
            @Override
            public void onComplete(CocoResultModel result, Object obj) {
                // The waiting dialog is hidden on both success and failure.
                WaitingDialog.hideMe(fragmentManager);

                if (!result.isSuccess())
                {
                    CommonServiceLocator locator = CommonServiceLocator.getInstance();
                    String cust_code = locator.getUcid();
                    String userkey = "";
                    String nickName = "";
                    if(mFriendModel != null)
                    {
                        userkey = mFriendModel.userkey;
                        nickName = mFriendModel.nickname;
                    }
                    // Joins the ucid, userkey and nickname with "<>". For example, "U1", "k9" and
                    // "Taro" give "U1<>k9<>Taro", and a null model leaves the last two empty.
                    Flurry.error(Flurry.ErrorEvent.ERROR_ADD_FRIEND_FAIL, cust_code + "<>" + userkey + "<>" + nickName);
                    if (activity != null) {
                        // The toast is posted through runOnUiThread, so it works whichever thread
                        // delivers the callback.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                Toast.makeText(activity, R.string.e_search_result_add_error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        });
    }

    private void onProfileImageClick() {

        // With no photourl there is nothing bigger to fetch, so the tap only broadcasts and
        // dismisses.
        if (!TextUtils.isEmpty(mFriendModel.photourl)) {
            // The activity is captured now because the result arrives after this dialog has been
            // dismissed.
            final FragmentActivity activity = getActivity();

            // Asks for the large version of the friend's photo, keyed by the friend's userkey.
            SettingThread settingThread = new SettingThread("/rpc/setting/profile/bigsizeimage");
            settingThread.addParam("targetUserkey", mFriendModel.userkey);
            settingThread.setCompleteListener(new CocoCompleteListener() {
                @Override
                public void onComplete(final CocoResultModel result, final Object obj) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A successful reply with a null payload means no large image, so a notice is
                    // shown. Otherwise obj is taken as the image URL and handed to the viewer.
                    if (result.isSuccess() && obj == null) {
                        FragmentManager fragentManager = activity.getSupportFragmentManager();
                        int messageStringResourceId = R.string.e_etc_image_viewer_no_image;
                        NotificationDialogFragment dialog = NotificationDialogFragment.newInstance(messageStringResourceId);
                        // Shown directly rather than through showMe, so an existing notice under
                        // the tag is not dismissed first.
                        dialog.show(fragentManager, NotificationDialogFragment.DIALOG_TAG);
                    } else {

                        Intent intent = new Intent(activity, SimpleViewActivity.class);
                        intent.putExtra("viewer_type", SimpleViewActivity.ViewType.IMAGE_VIEWER);
                        intent.putExtra("ba_url", (String) obj);
                        intent.putExtra("ba_title", activity.getString(R.string.l_profile_big_photo_title));
                        activity.startActivity(intent);
                    }
                }
            });
                }
        });
            // The parameter and listener are set before start begins the request.
            settingThread.start();
        }
    }
}
