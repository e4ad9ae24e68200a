/*
 * Shows the signed-in user's profile (photo, nickname, comment, email, search ID and ID-search
 * flag) read from the ProfileData held by CocoDirector, and lets each part be edited. Nickname,
 * comment and ID go through an editor screen, the photo goes through camera or gallery and then a
 * crop screen, and the flag is changed directly from its checkbox. Each change is sent to the
 * server on a SettingThread. On success, the handler saves the new value to ProfileData, and most
 * handlers then send the profile_changed broadcast. This activity's own receiver, registered only
 * between onResume and onPause, answers that broadcast by clearing the image caches and reloading
 * every view. Unregistering sends a retire request and, on success, clears local state and closes
 * the app.
 */
package jp.elbeza.ccnmsg.activity.leftmenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.elbeza.android.common.util.CommonServiceLocator;
import jp.elbeza.ccnmsg.CocoNextApplication;
import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CocoBaseActivities;
import jp.elbeza.ccnmsg.activity.ImageCropActivity;
import jp.elbeza.ccnmsg.activity.dialog.ProfileImageEditorSelectDialogFragment;
import jp.elbeza.ccnmsg.activity.dialog.SimpleConfirmDialog;
import jp.elbeza.ccnmsg.activity.dialog.SimpleNotificationDialog;
import jp.elbeza.ccnmsg.activity.dialog.WaitingDialog;
import jp.elbeza.ccnmsg.activity.etc.SimpleViewActivity;
import jp.elbeza.ccnmsg.common.COCO_Variables;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.common.CocoError;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.registration.ProfileData;
import jp.elbeza.ccnmsg.service.registration.RegistrationThread;
import jp.elbeza.ccnmsg.service.setting.SettingThread;
import jp.elbeza.ccnmsg.service.talk.TalkListDbManager;
import jp.elbeza.ccnmsg.service.talk.TalkModels;
import jp.elbeza.ccnmsg.utility.Flurry;

/**
 * Handles clicks for the row containers and the unregister button, check changes for the ID-search
 * box, and the camera, gallery or delete choice made in the photo dialog.
 */
public class EditProfileActivity extends CocoBaseActivities.CocoBaseFragmentActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ProfileImageEditorSelectDialogFragment.OnDialogItemSelectListener {

	private static final String TAG = EditProfileActivity.class.getSimpleName(); // ~ EditProfileActivity

	private ImageView mProfileImageView;
	private TextView mProfileTextView;

	private TextView mNicknameTextView;
	private TextView mCommentTextView;
	private TextView mEmailTextView;
	private TextView mIdTextView;
	private CheckBox mIdSearchCheckBox;

	/**
	 * Built once in onCreate and used by every loadProfile call to draw the photo.
	 */
	private DisplayImageOptions mDisplayImageOptions;

	private ProfileData profile;
	/**
	 * onDestroy recycles each of these when it is non-null and not yet recycled.
	 */
	private Bitmap photo = null, new_photo=null, newProfileImageAsBitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_profile);

		// The big profile size is passed as the corner radius of the rounded displayer.
		final int iconSize = getResources().getDimensionPixelSize(R.dimen.profile_image_size_big);
		// The same placeholder is used for an empty URI, a failed load and while loading, so a
		// missing file still shows a background.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(iconSize))
				.showImageForEmptyUri(R.drawable.shape_no_image_background)
				.showImageOnFail(R.drawable.shape_no_image_background)
				.showStubImage(R.drawable.shape_no_image_background)
				.build();

		mProfileImageView = (ImageView) findViewById(R.id.profile_image_view);
		mProfileTextView = (TextView) findViewById(R.id.profile_text_view);
		findViewById(R.id.profile_image_container).setOnClickListener(this);

		TextView editTextView = (TextView) findViewById(R.id.edit_text_view);
		// The cast assumes the layout gives this view a ClipDrawable background. Its level runs
		// from 0 to 10000, so adding 2200 widens the visible part of the clip.
		ClipDrawable clipBackground = (ClipDrawable) editTextView.getBackground();
		clipBackground.setLevel(clipBackground.getLevel() + 2200);

		mNicknameTextView = (TextView) findViewById(R.id.i_txt_nickname);
		findViewById(R.id.name_container).setOnClickListener(this);

		mCommentTextView = (TextView) findViewById(R.id.i_txt_comment);
		findViewById(R.id.comment_container).setOnClickListener(this);
		// Comment를 스크롤이 가능하게 바꾼다. 터치 중에는 바깥 ScrollView가 이벤트를 가로채지 않게 한다.
		mCommentTextView.setMovementMethod(new ScrollingMovementMethod());
		mCommentTextView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ScrollView mainScrollView = (ScrollView) findViewById(R.id.i_scrollview);
				if (event.getAction() == MotionEvent.ACTION_UP)
					mainScrollView.requestDisallowInterceptTouchEvent(false);
				else
					mainScrollView.requestDisallowInterceptTouchEvent(true);
				// Returning false leaves the event unconsumed, so the TextView's own
				// ScrollingMovementMethod still scrolls the comment.
				return false;
			}
		});

		mEmailTextView = (TextView) findViewById(R.id.i_txt_email);
		findViewById(R.id.email_container).setOnClickListener(this);

		mIdTextView = (TextView) findViewById(R.id.i_txt_id);
		findViewById(R.id.id_container).setOnClickListener(this);
		mIdSearchCheckBox = (CheckBox) findViewById(R.id.i_cbx_allow_id_search);
		mIdSearchCheckBox.setOnCheckedChangeListener(this);

		findViewById(R.id.i_btn_unregister).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloading here refreshes the fields when the user returns from an editor screen or from
		// the email screen.
		loadProfile();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("jp.elbeza.ccnmsg.broadcast.profile_changed");
		// The receiver is registered here and unregistered in onPause. The two must stay paired,
		// because unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered.
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Reads ProfileData fresh from CocoDirector on every call. When it is null, every view keeps
	 * its current content.
	 */
	private void loadProfile() {
		ProfileData profile = CocoDirector.getInstance().getProfileData();
		if (profile != null) {
			File myProfileIconFile = new File(getFilesDir(), "profile_large.jpg");

			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage("file:///" + myProfileIconFile.getAbsolutePath(), mProfileImageView, mDisplayImageOptions);

			// The initial letter is shown only when there is no usable large photo. For example,
			// nickname "taro" with no file gives "T", an existing non-empty file gives "", and an
			// empty nickname also gives "".
			String firstLetter = "";
			if (!myProfileIconFile.exists() || myProfileIconFile.length() == 0) {
				if (!TextUtils.isEmpty(profile.nickname))
					firstLetter = profile.nickname.substring(0, 1);
			}

			mProfileTextView.setText(firstLetter.toUpperCase());
			mNicknameTextView.setText(profile.nickname);
			mCommentTextView.setText(profile.comment);
			mEmailTextView.setText(profile.email);
			mIdTextView.setText(profile.searchId);
			mIdSearchCheckBox.setChecked(profile.allow_id_search);
		}
	}

	/**
	 * The photo URI never changes, so both ImageLoader caches are cleared first; otherwise the old
	 * cached image for the same URI would be shown again after reloading.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.clearMemoryCache();
			imageLoader.clearDiscCache();

			loadProfile();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (photo != null && photo.isRecycled()==false){
			photo.recycle();
		}
		if (new_photo != null && new_photo.isRecycled()==false){
			new_photo.recycle();
		}
		if(newProfileImageAsBitmap != null && !newProfileImageAsBitmap.isRecycled()){
			newProfileImageAsBitmap.recycle();
		}
	}

	/** 이미지를 얻었으니 크롭하자 */
	private void requestForCropPicture(Uri uri) {
		// The crop result returns under 37679, and saveAndUploadProfileImage then reads
		// COCO_Variables.getTemporaryImageFile(), so the cropped 640x640 output is expected in the
		// temporary image location.
		Intent intent = new Intent(this, ImageCropActivity.class);
		intent.putExtra("ba_in_uri", uri);
		intent.putExtra("ba_out_uri", COCO_Variables.getTemporaryImageUri());
		intent.putExtra("ba_out_width", 640);
		intent.putExtra("ba_out_height", 640);
		startActivityForResult(intent, 37679);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Runs for every result, cancels included, and undoes the unlockTemporarily call made
		// before the camera or gallery was started.
		CocoBaseActivities.removeTemporaryUnlock();

		// A cancelled or failed child screen only reaches super, so the shown fields keep their
		// values.
		if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {

			// The photo flow takes two steps: camera (37675) or gallery (37677) first opens the
			// crop screen, and the crop result (37679) uploads. The email screen's code 37697 has
			// no case and goes to default.
			switch (requestCode) {
				case 37679:
					// 크롭한 이미지를 저장하고 업로드함.
					saveAndUploadProfileImage();

					break;

				case 37675:
					// 카메라 사진 이후 단계 : 크롭핑을 먼저합니다.
					requestForCropPicture(COCO_Variables.getTemporaryImageUri());
					break;

				case 37677:
					// 갤러리 사진 이후 단계 : 크롭핑을 먼저합니다.
					Uri selectedImageUri = data.getData();
					requestForCropPicture(selectedImageUri);
					break;

				case 37694:
					onNicknameChange(data);
					break;

				case 37695:
					onCommentChange(data);
					break;

				case 37698:
					onIdChange(data);
					break;

				default:
					super.onActivityResult(requestCode, resultCode, data);
					break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only the views given this listener in onCreate reach here; any other id does nothing.
		switch (v.getId()) {
			case R.id.profile_image_container:
				onProfileImageClick();
				break;

			case R.id.name_container:
				onNicknameClick();
				break;

			case R.id.comment_container:
				onCommentClick();
				break;

			case R.id.email_container:
				onEmailClick();
				break;

			case R.id.id_container:
				onIdClick();
				break;

			case R.id.i_btn_unregister:
				onUnregiterClick();
				break;
		}
	}

	/**
	 * 사진 편집등을 처리하기 위해 다이얼로그를 띄운다.
	 */
	private void onProfileImageClick() {
		// The dialog receives whether profile.jpg exists in the app files directory, passed to
		// newInstance.
		File myProfileIconFile = new File(getFilesDir(), "profile.jpg");
		boolean hasPhoto = myProfileIconFile.exists();

		FragmentManager fragmentManager = getSupportFragmentManager();
		ProfileImageEditorSelectDialogFragment dialog = ProfileImageEditorSelectDialogFragment.newInstance(hasPhoto);
		dialog.show(fragmentManager, ProfileImageEditorSelectDialogFragment.DIALOG_TAG);
	}

	/**
	 * 닉네임 변경을 처리하기 위해 화면을 띄운다.
	 */
	private void onNicknameClick() {
		ProfileData profileData = CocoDirector.getInstance().getProfileData();

		// The editor gets a title, a prompt and the current nickname, with "ba_count" 20. The
		// edited text comes back under the same "ba_edit_msg" key that carries the prompt, and
		// onNicknameChange reads it there.
		Intent intent = new Intent(this, SimpleViewActivity.class);
		intent.putExtra("viewer_type", SimpleViewActivity.ViewType.EDITOR);
		// Each array holds an enter and an exit animation: the first pair is for opening the
		// editor, the second for closing it.
		intent.putExtra("animation_init", new int[]{R.anim.enter_from_right, R.anim.exit_to_left});
		intent.putExtra("animation_end", new int[]{R.anim.enter_from_left, R.anim.exit_to_right});
		intent.putExtra("ba_title", getString(R.string.l_edit_profile_name));
		intent.putExtra("ba_edit_msg", getString(R.string.l_edit_profile_enter_name));
		intent.putExtra("ba_edit_default", profileData.nickname);
		intent.putExtra("ba_count", 20);
		startActivityForResult(intent, 37694);
	}

	/**
	 * 코멘트 변경을 처리하기 화면을 띄운다.
	 */
	private void onCommentClick() {
		ProfileData profileData = CocoDirector.getInstance().getProfileData();

		Intent intent = new Intent(this, SimpleViewActivity.class);
		intent.putExtra("viewer_type", SimpleViewActivity.ViewType.EDITOR);
		intent.putExtra("animation_init", new int[]{R.anim.enter_from_right, R.anim.exit_to_left});
		intent.putExtra("animation_end", new int[]{R.anim.enter_from_left, R.anim.exit_to_right});
		intent.putExtra("ba_title", getString(R.string.l_edit_profile_comment));
		intent.putExtra("ba_edit_msg", getString(R.string.l_edit_profile_enter_comment));
		intent.putExtra("ba_edit_default", profileData.comment);
		// The comment editor gets "ba_lines" 3 instead of a character count.
		intent.putExtra("ba_lines", 3);
		startActivityForResult(intent, 37695);
	}

	/**
	 * 이메일 변경을 처리하기 위해 화면을 띄운다.
	 */
	private void onEmailClick() {
		// No result case handles 37697; the email field is refreshed by loadProfile when this
		// activity resumes.
		Intent intent = LeftHiddenMenuActivity.newRegisterEmailIntent(this);
		startActivityForResult(intent, 37697);
	}

	/**
	 * ID변경을 처리하기위해 화면을 띄운다.
	 */
	private void onIdClick() {
		ProfileData profileData = CocoDirector.getInstance().getProfileData();
		// Here the editor opens only when ProfileData is present, with "ba_count" 15.
		if (profileData != null) {
			Intent intent = new Intent(this, SimpleViewActivity.class);
			intent.putExtra("viewer_type", SimpleViewActivity.ViewType.EDITOR);
			intent.putExtra("animation_init", new int[]{R.anim.enter_from_right, R.anim.exit_to_left});
			intent.putExtra("animation_end", new int[]{R.anim.enter_from_left, R.anim.exit_to_right});
			intent.putExtra("ba_title", getString(R.string.l_edit_profile_id));
			intent.putExtra("ba_edit_msg", getString(R.string.l_edit_profile_enter_id));
			intent.putExtra("ba_count", 15);
			intent.putExtra("ba_edit_default", profileData.searchId);
			startActivityForResult(intent, 37698);
		}
	}

	/**
	 * 회원 탈퇴 처리
	 */
	private void onUnregiterClick() {

		// 탈퇴하시겠습니까?
		new SimpleConfirmDialog(null, getString(R.string.m_edit_profile_want_to_unregister), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Sends the retire request with this user's key.
				RegistrationThread t = new RegistrationThread("/rpc/user/retire/retiremember");
				t.addParam("retireduserkey", CocoDirector.getInstance().getMyUserkey());
				t.setCompleteListener(new CocoCompleteListener() {

					@Override
					public void onComplete(CocoResultModel result, Object obj) {
						// Both a successful result and a true value in obj are needed; in any
						// other case nothing further happens and no message is shown.
						boolean retireResult = (Boolean) obj;
						if (result.isSuccess() && retireResult) {

							Flurry.rec(Flurry.Event.RETIRED);

							// The local steps run in this order: clear the director and the
							// last_version preferences, mark the photo file, clear the caches,
							// undo push registration, and mark the app logged out. Only after all
							// of them is the completion dialog shown, and its button calls
							// closeAll.
							CocoDirector.getInstance().clearDirector();
							getSharedPreferences("jp.elbeza.ccnmsg.pref_db.last_version", 0).edit().clear().commit();

							File myProfileIconFile = new File(getFilesDir(), "profile.jpg");
							// deleteOnExit asks for the file to be deleted when the VM terminates,
							// not at this point.
							myProfileIconFile.deleteOnExit();

							// 이미지 로더 캐쉬 비움
							ImageLoader imageLoader = ImageLoader.getInstance();
							imageLoader.clearDiscCache();
							imageLoader.clearMemoryCache();

							// 푸시 등록 해제
							CommonServiceLocator.getInstance().unregistProcess();

							((CocoNextApplication) getApplication()).setAsLoggedOut();

							// 탈퇴가 완료되었습니다.
							new SimpleNotificationDialog(null, getString(R.string.m_edit_profile_unregister_complete), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									closeAll();
								}
							}).show(getSupportFragmentManager(), null);

						}
					}
				});
				t.start();
			}
		}).show(getSupportFragmentManager(), null);
	}

	/**
	 * ID 검색 여부 변경을 처리.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

		// Also reached by the setChecked calls in loadProfile and in the failure branch below
		// whenever they change the state, and each such call sends its own request.
		SettingThread t = new SettingThread("/rpc/setting/profile/changesearchavailable");
		// The server receives "Y" for checked and "N" for unchecked.
		t.addParam("searchavailable", isChecked ? "Y" : "N");
		t.setCompleteListener(new CocoCompleteListener() {

			@Override
			public void onComplete(CocoResultModel result, Object obj) {

				if (!result.isSuccess()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ProfileData profileData = CocoDirector.getInstance().getProfileData();
							// On failure, the box is reset to the stored flag and a failure toast
							// is shown.
							mIdSearchCheckBox.setChecked(profileData.allow_id_search);

							Toast.makeText(getBaseContext(), R.string.e_edit_profile_change_failed, Toast.LENGTH_LONG).show();
						}
					});
				} else {

					// On success, only ProfileData is updated and saved; no profile_changed
					// broadcast is sent.
					ProfileData profileData = CocoDirector.getInstance().getProfileData();
					profileData.allow_id_search = isChecked;
					CocoDirector.getInstance().saveProfileData(profileData);

				}
			}
		});
		t.start();

	}


	@Override
	public void onCameraSelect() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its image to the temporary URI, which the crop step then reads under
		// request code 37675.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, COCO_Variables.getTemporaryImageUri());
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG);
		startActivityForResult(intent, 37675);
		// The lock is lifted temporarily while the external app is open, and onActivityResult
		// restores it.
		CocoBaseActivities.unlockTemporarily();
	}

	@Override
	public void onGallerySelect() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, 37677);
		CocoBaseActivities.unlockTemporarily();
	}

	@Override
	public void onDeleteSelect() {
		// Asks the server to delete the photo. On success, the local photos are removed on the UI
		// thread and the broadcast makes the receiver reload the views.
		SettingThread settingThread = new SettingThread("/rpc/setting/profile/deletemyphoto");
		settingThread.setCompleteListener(new CocoCompleteListener() {
			@Override
			public void onComplete(CocoResultModel result, Object obj) {
				if (!result.isSuccess()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getBaseContext(), R.string.e_edit_profile_change_failed, Toast.LENGTH_LONG).show();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CocoDirector.getInstance().removeProfilePhotos();
							sendProfileChangedBroadcast();
						}
					});
				}
			}
		});
		settingThread.start();
	}

	/**
	 * The work is posted to the main looper, so it runs after onActivityResult has returned.
	 */
	private void saveAndUploadProfileImage() {
		// waiting dialog 띄우기
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				String message = getString(R.string.m_common_making_changes);
				FragmentManager fragmentManager = getSupportFragmentManager();
				WaitingDialog dialog = WaitingDialog.newInstance(message);
				dialog.show(fragmentManager, WaitingDialog.DIALOG_TAG);

				// 이후 진행
				String temporaryFilename = COCO_Variables.getTemporaryImageFile().getPath();
				// Decodes the cropped file into memory and makes a square copy at the large
				// portrait size. The temporary file is removed right after this, so these bitmaps
				// are the only copies of the image.
				final Bitmap temporaryProfileImage = BitmapFactory.decodeFile(temporaryFilename);
				final int size = getResources().getDimensionPixelSize(R.dimen.cv_portrait_size_large);
				final Bitmap newProfileImageAsBitmap = Bitmap.createScaledBitmap(temporaryProfileImage, size, size, true);
				COCO_Variables.removeTemporaryImageFile();

				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The full-size crop, compressed as JPEG at quality 80, is what the server
				// receives as "images".
				temporaryProfileImage.compress(Bitmap.CompressFormat.JPEG, 80, stream);
				byte[] byteImage = stream.toByteArray();

				SettingThread settingThread = new SettingThread("/rpc/setting/profile/changemyphoto");
				settingThread.addParam("images", byteImage);
				settingThread.setCompleteListener(new CocoCompleteListener() {
					@Override
					public void onComplete(CocoResultModel result, Object obj) {
						// Success requires both result.isSuccess and a true Boolean in obj.
						if (result.isSuccess() && (Boolean) obj) {
							FileOutputStream largeFileOutputStream = null, smallFileOutputStream = null;
							try {
								// Old local photos are removed before the new large and small
								// files are written.
								CocoDirector.getInstance().removeProfilePhotos();

								largeFileOutputStream = CocoDirector.getInstance().getProfilePhotoFileOutput(true);
								newProfileImageAsBitmap.compress(Bitmap.CompressFormat.JPEG, 80, largeFileOutputStream);
								// The large bitmap is recycled once written. The small file is
								// then scaled from the original, which is why
								// temporaryProfileImage is recycled only after that scaling.
								newProfileImageAsBitmap.recycle();

								smallFileOutputStream = CocoDirector.getInstance().getProfilePhotoFileOutput(false);
								final int size = getResources().getDimensionPixelSize(R.dimen.cv_portrait_size);
								Bitmap resizedBitmap = Bitmap.createScaledBitmap(temporaryProfileImage, size, size, true);
								resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, smallFileOutputStream);
								resizedBitmap.recycle();

								temporaryProfileImage.recycle();

								sendProfileChangedBroadcast();
							} catch (NullPointerException e) {
							} finally {
								// Both streams are closed whether or not writing finished, and
								// close errors are ignored.
								if (largeFileOutputStream != null) {
									try {
										largeFileOutputStream.close();
									} catch (IOException err) {
									}
								}
								if (smallFileOutputStream != null) {
									try {
										smallFileOutputStream.close();
									} catch (IOException err) {
									}
								}
							}
						}

						// dialog 제거
						FragmentManager fragmentManager = getSupportFragmentManager();
						Fragment fragment = fragmentManager.findFragmentByTag(WaitingDialog.DIALOG_TAG);
						// dismissAllowingStateLoss still dismisses the dialog when the activity
						// state has already been saved.
						if (fragment != null && fragment instanceof DialogFragment) {
							((DialogFragment) fragment).dismissAllowingStateLoss();
						}
					}
				});
				settingThread.start();
			}
		});
	}

	private void onNicknameChange(final Intent data) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				String message = getString(R.string.m_common_making_changes);
				FragmentManager fragmentManager = getSupportFragmentManager();
				WaitingDialog.showMe(fragmentManager, message);

				// 이후 진행
				final String resultString = data.getStringExtra("ba_edit_msg");
				SettingThread settingThread = new SettingThread("/rpc/setting/profile/changenickname");
				settingThread.addParam("nickaname", resultString);
				settingThread.setCompleteListener(new CocoCompleteListener() {
					@Override
					public void onComplete(final CocoResultModel result, Object obj) {
						// dialog 제거
						FragmentManager fragmentManager = getSupportFragmentManager();
						Fragment fragment = fragmentManager.findFragmentByTag(WaitingDialog.DIALOG_TAG);
						if (fragment != null && fragment instanceof DialogFragment) {
							((DialogFragment) fragment).dismissAllowingStateLoss();
						}

						// On failure, the field is restored from the stored nickname. A non-zero
						// error code is mapped through CocoError to a message; otherwise the
						// generic failure text is shown.
						if (!result.isSuccess()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ProfileData profileData = CocoDirector.getInstance().getProfileData();
									TextView textView = (TextView) findViewById(R.id.i_txt_nickname);
									textView.setText(profileData.nickname);

									if (result.getEcode() != 0)
										Toast.makeText(getBaseContext(), CocoError.getErrorResourceId(result.getEcode()), Toast.LENGTH_LONG).show();
									else
										Toast.makeText(getBaseContext(), R.string.e_edit_profile_change_failed, Toast.LENGTH_LONG).show();
								}
							});
						} else {

							if (EditProfileActivity.this != null) {
								// 대화방 참가자 정보에 있는 내 닉네임도 갱신
								TalkListDbManager talkListDbManager = new TalkListDbManager(EditProfileActivity.this);
								ArrayList<TalkModels.TalkRoomModel> talkRooms = talkListDbManager.getTalkList();
								if (talkRooms != null) {
									for (TalkModels.TalkRoomModel talkRoomModel : talkRooms) {

										ArrayList<TalkModels.TalkRoomModel.ParticipantDetail> szdetail = talkRoomModel.szdetail;
										if (szdetail != null) {
											String myUserKey = CocoDirector.getInstance().getMyUserkey();
											for (TalkModels.TalkRoomModel.ParticipantDetail participantDetail : szdetail) {
												if (TextUtils.equals(participantDetail.uidenc, myUserKey)) {
													participantDetail.nickname = resultString;
												}
											}

											// Every room with a participant list is written back,
											// whether or not a matching entry changed.
											talkListDbManager.updateTalkData(talkRoomModel);

										}
									}
								}
								talkListDbManager.close();
							}


							// ProfileData is saved only after the talk rooms are updated, and then
							// the change is broadcast.
							ProfileData profileData = CocoDirector.getInstance().getProfileData();
							profileData.nickname = resultString;
							CocoDirector.getInstance().saveProfileData(profileData);

							sendBroadcast(new Intent("jp.elbeza.ccnmsg.broadcast.profile_changed"));
						}
					}
				});
				settingThread.start();

				// The new nickname is shown right away, before the server replies; the failure
				// branch puts the old one back.
				TextView textView = (TextView) findViewById(R.id.i_txt_nickname);
				textView.setText(resultString);
			}
		});
	}

	private void onCommentChange(final Intent data) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				String message = getString(R.string.m_common_making_changes);
				showWaitingDialog(message);

				// 이후 진행
				final String resultString = data.getStringExtra("ba_edit_msg");
				// The new comment is shown before the request starts; on failure it is reset from
				// ProfileData.
				mCommentTextView.setText(resultString);

				SettingThread settingThread = new SettingThread("/rpc/setting/profile/changecomment");
				settingThread.addParam("comment", resultString);
				settingThread.setCompleteListener(new CocoCompleteListener() {
					@Override
					public void onComplete(CocoResultModel result, Object obj) {
						// The waiting dialog is hidden first, whatever the result.
						hideWaitingDialog();

						if (!result.isSuccess()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ProfileData profileData = CocoDirector.getInstance().getProfileData();
									mCommentTextView.setText(profileData.comment);
									Toast.makeText(getBaseContext(), R.string.e_edit_profile_change_failed, Toast.LENGTH_LONG).show();
								}
							});
						} else {
							ProfileData profileData = CocoDirector.getInstance().getProfileData();
							profileData.comment = resultString;
							CocoDirector.getInstance().saveProfileData(profileData);

							sendProfileChangedBroadcast();
						}
					}
				});
				settingThread.start();
			}
		});

	}

	private void onIdChange(final Intent data) {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				final String resultString = data.getStringExtra("ba_edit_msg");

				// 아이디가 비어있는지 확인
				if (TextUtils.isEmpty(resultString)) {
					Toast.makeText(EditProfileActivity.this, R.string.e_E_id_is_empty, Toast.LENGTH_LONG).show();
				} else {

					String message = getString(R.string.m_common_making_changes);
					showWaitingDialog(message);

					// 이후 진행
					mIdTextView.setText(resultString);
					SettingThread settingThread = new SettingThread("/rpc/setting/profile/setsearchid");
					settingThread.addParam("searchid", resultString);
					settingThread.setCompleteListener(new CocoCompleteListener() {
						@Override
						public void onComplete(final CocoResultModel result, Object obj) {
							hideWaitingDialog();

							// The detail string is only checked when the request succeeded. A
							// success whose detail is "DUP" is still handled as a rejection, with
							// the duplicate-ID message.
							String resultdetail = (String) obj;

							if (!result.isSuccess()) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ProfileData profileData = CocoDirector.getInstance().getProfileData();
										mIdTextView.setText(profileData.searchId);

										if (result.getEcode() != 0)
											Toast.makeText(getBaseContext(), CocoError.getErrorResourceId(result.getEcode()), Toast.LENGTH_LONG).show();
										else
											Toast.makeText(getBaseContext(), R.string.e_edit_profile_change_failed, Toast.LENGTH_LONG).show();
									}
								});
							} else if (resultdetail.equals("DUP")) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ProfileData profileData = CocoDirector.getInstance().getProfileData();
										mIdTextView.setText(profileData.searchId);
										Toast.makeText(getBaseContext(), R.string.e_edit_profile_dup_id, Toast.LENGTH_LONG).show();
									}
								});
							} else {
								// Any other successful detail saves the new ID and broadcasts the
								// change.
								ProfileData profileData = CocoDirector.getInstance().getProfileData();
								profileData.searchId = resultString;
								CocoDirector.getInstance().saveProfileData(profileData);

								sendProfileChangedBroadcast();

							}
						}
					});
					settingThread.start();
				}
			}
		});
	}

	/**
	 * While this activity is resumed, its own receiver also gets this broadcast and reloads every
	 * view.
	 */
	private void sendProfileChangedBroadcast() {
		Intent profileChangeIntent = new Intent("jp.elbeza.ccnmsg.broadcast.profile_changed");
		sendBroadcast(profileChangeIntent);
	}

	/**
	 * The dialog is shown under WaitingDialog.DIALOG_TAG so that hideWaitingDialog can find it by
	 * that tag.
	 */
	private void showWaitingDialog(String message) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		WaitingDialog dialog = WaitingDialog.newInstance(message);
		dialog.show(fragmentManager, WaitingDialog.DIALOG_TAG);
	}

	private void hideWaitingDialog() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Does nothing when no fragment with the tag is found or when it is not a DialogFragment.
		Fragment fragment = fragmentManager.findFragmentByTag(WaitingDialog.DIALOG_TAG);
		if (fragment != null && fragment instanceof DialogFragment) {
			((DialogFragment) fragment).dismissAllowingStateLoss();
		}
	}

}
