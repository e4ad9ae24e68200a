/*
 * Main activity: it hosts the content fragments in i_lay_content under a title bar, plus a left
 * sliding menu with profile and settings entries. onCreate builds the menu, puts
 * FriendListFragment in place on a fresh start, and may open a talk room or an open-talk
 * confirmation dialog from the intent and preferences. onResume registers a receiver for profile
 * and open-talk broadcasts and refreshes the profile and the news badges; onPause unregisters it.
 * Clicks from the title bar and the menu all arrive at onClick, which dispatches on view id.
 * Content fragments report through onFragmentLoad, which sets the title and the "more" button.
 */
package jp.elbeza.ccnmsg.activity.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CoverActivity;
import jp.elbeza.ccnmsg.activity.CocoBaseActivities;
import jp.elbeza.ccnmsg.activity.dialog.ConfirmCreateOpenTalkRoomDialogFragment;
import jp.elbeza.ccnmsg.activity.dialog.InviteViaOtherServiceDialogFragment;
import jp.elbeza.ccnmsg.activity.dialog.NewsPopup;
import jp.elbeza.ccnmsg.activity.dialog.NotificationDialogFragment;
import jp.elbeza.ccnmsg.activity.dialog.ReviewDialogFragment;
import jp.elbeza.ccnmsg.activity.dialog.WaitingDialog;
import jp.elbeza.ccnmsg.activity.leftmenu.EditProfileActivity;
import jp.elbeza.ccnmsg.activity.leftmenu.LeftHiddenMenuActivity;
import jp.elbeza.ccnmsg.activity.righthidden.FragmentSearchByQr;
import jp.elbeza.ccnmsg.activity.talk.TalkActivity;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.registration.ProfileData;
import jp.elbeza.ccnmsg.service.setting.NewsData;
import jp.elbeza.ccnmsg.utility.Font;

/**
 * 複数のFragmentをRoot下に生成したばあいに使うActivity
 */
public class MainScreenWithPager extends CocoBaseActivities.CocoBaseFragmentActivity implements
		View.OnClickListener, IFragmentLoadListener, SlidingMenu.OnCloseListener, SlidingMenu.OnOpenListener,
		InviteViaOtherServiceDialogFragment.OnInviteViaQrClickListener {
	/********************
	 * Constants Value
	 ********************/
	private static final String TAG = MainScreenWithPager.class.getSimpleName();

	/********************
	 * 静的フィールド
	 ********************/
	private static boolean sIsLeftMenuOpen = false;

	/********************
	 * フィールド
	 ********************/
	private DisplayImageOptions mDisplayImageOptions;
	private TextView mTitleTextView;
	private ImageButton mMoreButton;
	private TextView mHeaderNewNitificationTextView;
	private TextView mLeftMenuNewNitificationTextView;
	/**
	 * Holds the latest news list from CocoDirector; checkNewsTag reads it to decide whether the
	 * "new" badges show.
	 */
	private ArrayList<NewsData> newsList = null;

	private SlidingMenu mLeftMenu;
	private ImageView mProfileIconImageView;
	private TextView mProfileIconTextView;
	private TextView mNicknaemTextView;
	private TextView mIdTextView;

	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
	 * activity is in the foreground.
	 */
	private BroadcastReceiver memberUpdatedListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("jp.elbeza.ccnmsg.broadcast.profile_changed")) {
					ImageLoader imageLoader = ImageLoader.getInstance();
					// The profile icon is always loaded from the same file URI, and the display
					// options cache in memory and on disk, so both caches are cleared first;
					// otherwise the old picture would come back.
					imageLoader.clearDiscCache();
					imageLoader.clearMemoryCache();
					displayProfile();
				} else if (TextUtils.equals(action,
						"jp.elbeza.ccnmsg.broadcast_create_open_talk_room")) {
					FragmentManager fragmentManager = getSupportFragmentManager();
					int messageStringResouceId = R.string.talk_opentalk_created_title;
					NotificationDialogFragment.showMe(fragmentManager,
							messageStringResouceId);
				}
			}
		}
	};

	/**
	 * Touches views, so it must run on the UI thread. Any item with ui_new set shows both badges,
	 * in the menu and in the header; a null or empty list hides both.
	 */
	private Runnable checkNewsTag = new Runnable() {

		@Override
		public void run() {
			boolean hasNewNews = false;
			if (newsList != null) {
				for (NewsData newsData : newsList) {
					if (newsData.ui_new) {
						hasNewNews = true;
						break;
					}
				}
			}
			if (hasNewNews) {
				mLeftMenuNewNitificationTextView.setVisibility(View.VISIBLE);
				mHeaderNewNitificationTextView.setVisibility(View.VISIBLE);
			} else {
				mLeftMenuNewNitificationTextView.setVisibility(View.GONE);
				mHeaderNewNitificationTextView.setVisibility(View.GONE);
			}
		}
	};

	/********************
	 * ActivityEvent
	 ********************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_n_main_pager_screen);

		createLeftSlidingMenu();

		mTitleTextView = (TextView) findViewById(R.id.i_txt_title);
		mMoreButton = (ImageButton) findViewById(R.id.more_button);
		mMoreButton.setOnClickListener(this);
		mHeaderNewNitificationTextView = (TextView) findViewById(R.id.i_img_new_news);
		mHeaderNewNitificationTextView.setVisibility(View.GONE);
		findViewById(R.id.i_btn_hidden_menu).setOnClickListener(this);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// After a recreation, the fragment manager restores the existing fragment itself, so
		// adding FriendListFragment again would stack a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction faragmetnTransaction = fragmentManager
					.beginTransaction();
			Fragment fragment = null;

			fragment = FriendListFragment.newInstance();

			faragmetnTransaction.replace(R.id.i_lay_content, fragment);
			faragmetnTransaction.commit();
		}

		int iconSize = getResources().getDimensionPixelSize(
				R.dimen.profile_image_size_big);
		// The same options serve every displayProfile call. The placeholder shape shows while
		// loading, for an empty URI and on failure, so the text letter drawn over it stays
		// readable.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(iconSize))
				.showImageForEmptyUri(R.drawable.shape_no_image_background)
				.showImageOnFail(R.drawable.shape_no_image_background)
				.showStubImage(R.drawable.shape_no_image_background).build();

		CoverActivity.StartMode mode = (CoverActivity.StartMode) getIntent().getSerializableExtra(
				"ba_start_mode");
		// Started for a chat room, the talk screen opens on top of this one, so going back returns
		// to the main screen.
		if (mode != null && mode == CoverActivity.StartMode.CHATROOM) {

			String tid = getIntent().getStringExtra(
					"ba_tid");
			if (tid != null) {
				startActivity(TalkActivity.newIntent(getBaseContext(), tid));
			}
		}

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String openTalkId = sharedPreferences.getString(
				"jp.elbeza.ccnmsg.pref.open_talk_id", "");
		boolean isOpentalkConfirmFirstTime = sharedPreferences.getBoolean(
				"jp.elbeza.ccnmsg.pref.confirm_first_time", true);
		// The confirmation appears only when an open-talk id is stored and the first-time flag is
		// still true; an unset flag counts as true.
		if (!TextUtils.isEmpty(openTalkId) && isOpentalkConfirmFirstTime) {
			ConfirmCreateOpenTalkRoomDialogFragment.showMe(fragmentManager,
					R.string.talk_opentalk_confirm_title);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.elbeza.ccnmsg.broadcast.profile_changed");
		filter.addAction("jp.elbeza.ccnmsg.broadcast_create_open_talk_room");
		registerReceiver(memberUpdatedListener, filter);

		displayProfile();
		checkNewNews();
	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(memberUpdatedListener);

		// ReviewDialogFragment on top and need dismiss when we switching to
		// other
		// app
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment reviewDialogFragment = fragmentManager
				.findFragmentByTag(ReviewDialogFragment.DIALOG_TAG);
		if (reviewDialogFragment != null
				&& reviewDialogFragment instanceof DialogFragment) {
			((DialogFragment) reviewDialogFragment).dismissAllowingStateLoss();
		}
	}

	@Override
	public void onFragmentLoad(Fragment fragment) {
		String title;
		// INVISIBLE rather than GONE keeps the button's space, so the title does not shift between
		// fragments.
		if (fragment instanceof InviteFriendFragment) {
			title = getString(R.string.l_recommend_list_title);
			mTitleTextView.setTypeface(Typeface.SANS_SERIF);
			mMoreButton.setVisibility(View.VISIBLE);
		} else {
			title = getString(R.string.app_name);
			mTitleTextView.setTypeface(Font.createRobotoLightFromAsset(this));
			mMoreButton.setVisibility(View.INVISIBLE);
		}
		mTitleTextView.setText(title);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open left menu first, and only leaves the screen when the menu is closed.
		if (sIsLeftMenuOpen) {
			mLeftMenu.toggle();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onOpen() {
		sIsLeftMenuOpen = true;
	}

	@Override
	public void onClose() {
		sIsLeftMenuOpen = false;
	}

	/********************
	 * private method
	 ********************/
	private void createLeftSlidingMenu() {
		mLeftMenu = new SlidingMenu(this);
		mLeftMenu.setMode(SlidingMenu.LEFT);
		mLeftMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mLeftMenu
				.setShadowWidthRes(R.dimen.cv_hidden_menu_shadow_length);
		mLeftMenu.setBehindWidthRes(R.dimen.sliding_menu_behind_width);
		mLeftMenu.setFadeDegree(0.35f);
		// SLIDING_CONTENT attaches the menu around the content set by setContentView, so this must
		// run after it, as it does in onCreate.
		mLeftMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

		mLeftMenu.setMenu(R.layout.main_left_menu);
		mLeftMenu.setOnCloseListener(this);
		mLeftMenu.setOnOpenListener(this);

		Typeface robotoLight = Font.createRobotoLightFromAsset(this);

		// These lookups work only after setMenu has inflated main_left_menu into mLeftMenu.
		Button editButton = (Button) mLeftMenu.findViewById(R.id.edit_button);
		editButton.setOnClickListener(this);

		TextView newsTextView = (TextView) mLeftMenu
				.findViewById(R.id.news_text_view);
		newsTextView.setOnClickListener(this);

		TextView registerEmailTextView = (TextView) mLeftMenu
				.findViewById(R.id.register_email_text_view);
		registerEmailTextView.setOnClickListener(this);

		TextView notificationSettingTextView = (TextView) mLeftMenu
				.findViewById(R.id.notification_setting_text_view);
		notificationSettingTextView.setOnClickListener(this);

		TextView mangageFriendTextView = (TextView) mLeftMenu
				.findViewById(R.id.manage_friend_text_view);
		mangageFriendTextView.setOnClickListener(this);

		TextView privacySettingTextView = (TextView) mLeftMenu
				.findViewById(R.id.privacy_setting_text_view);
		privacySettingTextView.setOnClickListener(this);

		TextView helpTextView = (TextView) mLeftMenu
				.findViewById(R.id.help_text_view);
		helpTextView.setOnClickListener(this);

		TextView aboutTextView = (TextView) mLeftMenu
				.findViewById(R.id.about_text_view);
		aboutTextView.setOnClickListener(this);

		mProfileIconImageView = (ImageView) mLeftMenu
				.findViewById(R.id.profile_icon_iamge_view);

		mProfileIconTextView = (TextView) mLeftMenu
				.findViewById(R.id.profile_icon_text_view);
		mNicknaemTextView = (TextView) mLeftMenu
				.findViewById(R.id.nickname_text_view);
		mIdTextView = (TextView) mLeftMenu.findViewById(R.id.id_text_view);

		mLeftMenuNewNitificationTextView = (TextView) mLeftMenu
				.findViewById(R.id.news_badge_text_view);
		mLeftMenuNewNitificationTextView.setTypeface(robotoLight);

	}

	/**
	 * The getNewsList return value is used at once to set the badges from data that is already at
	 * hand; the listener replaces newsList later and sets the badges again. A null return skips
	 * the immediate update.
	 */
	public void checkNewNews() {
		newsList = CocoDirector.getInstance().getNewsList(
				new CocoCompleteListener() {

					@Override
					public void onComplete(CocoResultModel result,
							Object value) {
						newsList = (ArrayList<NewsData>) value;

						for (NewsData news : newsList) {
							// only the first news of action type 2 is considered for the popup
							if (news.action == 2) {

								final SharedPreferences pref = PreferenceManager
										.getDefaultSharedPreferences(getBaseContext());
								// The stored value is the seq of the last popup shown, default 0.
								// With 5 stored and a news item of seq 7, the popup shows and 7 is
								// saved; the next check finds 7 not greater than 7 and skips it.
								if (news.seq > pref
										.getInt("jp.elbeza.ccnmsg.pref.last_news_popup",
												0)) {
									final NewsPopup newsPopup = new NewsPopup();
									Bundle args = new Bundle();
									args.putSerializable(
											"ba_news_meta", news);
									newsPopup.setArguments(args);
									// Shown from the UI thread: a commit from this thread while a
									// loader delivers its result there throws, and the popup is lost.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											newsPopup.show(getSupportFragmentManager(),
													null);
										}
									});
									// Saved with a blocking commit right away, so a second check
									// does not show the same popup again.
									pref.edit()
											.putInt("jp.elbeza.ccnmsg.pref.last_news_popup",
													news.seq).commit();
								}

								break;
							}
						}
						runOnUiThread(checkNewsTag);

					}

				});
		if (newsList != null) {
			// Handler posts to the looper of the calling thread; from onResume that is the UI
			// thread, so the badge update runs after the current lifecycle call finishes.
			new Handler().post(checkNewsTag);
		}
	}

	/**
	 * Shown under WaitingDialog.DIALOG_TAG, the tag hideWaiting looks up; calling hideWaiting with
	 * no dialog showing does nothing.
	 */
	public void showWaiting(int messageResId) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		String message = getString(messageResId);
		WaitingDialog dialog = WaitingDialog.newInstance(message);
		dialog.show(fragmentManager, WaitingDialog.DIALOG_TAG);

	}

	public void hideWaiting() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment dialog = fragmentManager
				.findFragmentByTag(WaitingDialog.DIALOG_TAG);
		if (dialog != null && dialog instanceof DialogFragment) {
			((DialogFragment) dialog).dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.edit_button:
			onEditButtonClick();
			break;
		case R.id.news_text_view:
			onNewsTextClick();
			break;
		case R.id.register_email_text_view:
			onRegisterEmailTextClick();
			break;
		case R.id.notification_setting_text_view:
			onNotificationSettingTextClick();
			break;
		case R.id.manage_friend_text_view:
			onManageFriendTextClick();
			break;
		case R.id.privacy_setting_text_view:
			onPrivacySettingTextClick();
			break;
		case R.id.help_text_view:
			onHelpTextClick();
			break;
		case R.id.about_text_view:
			onAboutTextClick();
			break;
		case R.id.i_btn_hidden_menu:
			mLeftMenu.toggle();
			break;
		case R.id.more_button:
			onMoreButtonClick();
			break;
		default:
			break;
		}

	}

	/**
	 * 他サービスで招待(QRコード)のInterface
	 */
	@Override
	public void onInviteViaQrClick() {
		Fragment fragment = FragmentSearchByQr.newInstance();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Added to the back stack, so Back brings back the replaced fragment; the custom
		// animations slide the new fragment in from the right and the old one in from the left on
		// pop, with no exit animation.
		transaction.addToBackStack("");
		transaction.setCustomAnimations(R.anim.enter_from_right, 0,
				R.anim.enter_from_left, 0);
		transaction.replace(R.id.i_lay_content, fragment);
		transaction.commit();
	}

	/**********************************
	 * Left menu button click method
	 **********************************/
	private void onEditButtonClick() {
		Intent intent = new Intent(MainScreenWithPager.this,
				EditProfileActivity.class);
		// CLEAR_TOP together with SINGLE_TOP reuses an EditProfileActivity already in the task,
		// removing the activities above it, instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	private void onNewsTextClick() {
		Intent intent = LeftHiddenMenuActivity.newNewsIntent(MainScreenWithPager.this);
		startActivity(intent);
	}

	private void onRegisterEmailTextClick() {
		Intent intent = LeftHiddenMenuActivity
				.newRegisterEmailIntent(MainScreenWithPager.this);
		startActivity(intent);
	}

	private void onNotificationSettingTextClick() {
		Intent intent = LeftHiddenMenuActivity
				.newNotificationSettingIntent(MainScreenWithPager.this);
		startActivity(intent);
	}

	private void onManageFriendTextClick() {
		Intent intent = LeftHiddenMenuActivity
				.newManageFriendIntent(MainScreenWithPager.this);
		startActivity(intent);
	}

	private void onPrivacySettingTextClick() {
		Intent intent = LeftHiddenMenuActivity
				.newPrivacySettingIntent(MainScreenWithPager.this);
		startActivity(intent);
	}

	private void onHelpTextClick() {
		Intent intent = LeftHiddenMenuActivity.newHelpIntent(MainScreenWithPager.this);
		startActivity(intent);
	}

	private void onAboutTextClick() {
		Intent intent = LeftHiddenMenuActivity.newAboutIntent(MainScreenWithPager.this);
		startActivity(intent);
	}

	private void onMoreButtonClick() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		InviteViaOtherServiceDialogFragment.showMe(fragmentManager);
	}

	private void displayProfile() {
		ProfileData profile = CocoDirector.getInstance().getProfileData();
		if (profile != null) {
			File myProfileIconFile = new File(getFilesDir(),
					"profile.jpg");
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(
					"file:///" + myProfileIconFile.getAbsolutePath(),
					mProfileIconImageView, mDisplayImageOptions);
			// With no icon file, the upper-cased first letter of the nickname stands in, e.g.
			// "taro" shows "T"; with a file, the letter is cleared so it does not cover the
			// picture.
			if (!myProfileIconFile.exists()) {
				String firstLetter = profile.nickname.substring(0, 1);
				mProfileIconTextView.setText(firstLetter.toUpperCase(Locale
						.getDefault()));
			} else {
				mProfileIconTextView.setText("");
			}
			mIdTextView.setText(profile.searchId);
			mNicknaemTextView.setText(profile.nickname);

		}
	}

}
