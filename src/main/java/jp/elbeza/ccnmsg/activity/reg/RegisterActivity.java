/*
 * Collects a nickname, an optional profile photo and a policy agreement, then sends them to a
 * registration endpoint on a background RegistrationThread. On success it stores the returned
 * profile and the photos and moves on to the final registration screen. Picking a photo chains
 * activity results: a camera shot or an album pick leads to a crop request, and the crop result is
 * decoded from the shared temporary image file. The two bitmap fields are the state shared by the
 * photo menu, the crop handler, register() and onDestroy(). register() chooses the endpoint by
 * whether a photo exists, and its completion listener dismisses the waiting dialog shown after the
 * thread starts.
 */
package jp.elbeza.ccnmsg.activity.reg;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import jp.elbeza.android.common.util.CommonServiceLocator;
import jp.elbeza.ccnmsg.CocoNextApplication;
import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CocoBaseActivities;
import jp.elbeza.ccnmsg.activity.ImageCropActivity;
import jp.elbeza.ccnmsg.activity.dialog.SimpleListDialog;
import jp.elbeza.ccnmsg.activity.dialog.WaitingDialog;
import jp.elbeza.ccnmsg.activity.etc.SimpleViewActivity;
import jp.elbeza.ccnmsg.common.COCO_Variables;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.registration.ProfileData;
import jp.elbeza.ccnmsg.service.registration.RegistrationThread;
import jp.elbeza.ccnmsg.utility.Flurry;
import jp.elbeza.ccnmsg.utility.TextUtility;
import jp.elbeza.ccnmsg.view.PortraitView;

public class RegisterActivity extends CocoBaseActivities.CocoBaseFragmentActivity implements SimpleListDialog.OnListItemClickListener {
	
	/**
	 * Full cropped photo, requested from the crop screen at PROFILE_PHOTO_RESOLUTION square. Null
	 * means no photo: register() then uses the endpoint without a photo, and the photo menu leaves
	 * out its delete option.
	 */
	private Bitmap new_photo = null;
	/**
	 * Copy of new_photo scaled to cv_portrait_size_large, shown in the portrait view and saved as
	 * one profile photo file on success. It is always set, recycled and cleared together with
	 * new_photo.
	 */
	private Bitmap new_photo_s = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_back);
		setContentView(R.layout.scr_n_reg_register);

		Flurry.rec(Flurry.Event.REGIST_START);
		
		EditText i_edt_nickname = (EditText) findViewById(R.id.i_edt_nickname);
		// Caps the nickname at 20 characters.
		TextUtility.setInputLengthLimit(i_edt_nickname, 20);
		i_edt_nickname.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is visible only while the field holds text.
				if(s.length() > 0) {
					findViewById(R.id.i_btn_clear).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.i_btn_clear).setVisibility(View.GONE);
				}
			}
		});
		// Setting the text after the watcher is attached fires afterTextChanged once, so the clear
		// button starts hidden whatever the layout says.
		i_edt_nickname.setText("");
		i_edt_nickname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Hides the soft keyboard when the nickname field loses focus.
				if(!hasFocus) {
					InputMethodManager input_manager = (InputMethodManager)RegisterActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					input_manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		
		// 利用規約への誘導リンクを設定
		TextView i_txt_policy = (TextView)findViewById(R.id.i_txt_policy);
		// Turns the terms-of-use name inside the policy sentence into a link that opens the terms
		// URL in a web view screen. If the sentence does not contain that name, clickify adds
		// nothing.
		clickify(i_txt_policy, getString(R.string.l_registration_user_policy_name), new OnCSClickListener() {
			@Override
			public void onClick() {
				Intent intent = new Intent(getBaseContext(), SimpleViewActivity.class);
				intent.putExtra("viewer_type", SimpleViewActivity.ViewType.WEB_VIEW);
				intent.putExtra("ba_title", getString(R.string.l_registration_user_policy_name));
				intent.putExtra("ba_url", getString(R.string.u_policy_service_policy_url));
				startActivity(intent);
			}
		});
		// Second link on the same TextView, so both policy names become clickable in one sentence.
		clickify(i_txt_policy, getString(R.string.l_registration_privacy_policy_name), new OnCSClickListener() {
			@Override
			public void onClick() {
				Intent intent = new Intent(getBaseContext(), SimpleViewActivity.class);
				intent.putExtra("viewer_type", SimpleViewActivity.ViewType.WEB_VIEW);
				intent.putExtra("ba_title", getString(R.string.l_registration_privacy_policy_name));
				intent.putExtra("ba_url", getString(R.string.u_policy_privacy_policy_url));
				startActivity(intent);
			}
		});
		((CheckBox)findViewById(R.id.i_cbx_policy)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Hides the keyboard whenever the agreement box is toggled.
				InputMethodManager input_manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				input_manager.hideSoftInputFromWindow(buttonView.getWindowToken(), 0);
			}
		});
		
		PortraitView portrait = (PortraitView)findViewById(R.id.i_img_portrait);
		portrait.setOnClickListener(profilePhotoClick);
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the bitmaps' pixel memory; each check skips a null or already recycled bitmap.
		if(new_photo != null && !new_photo.isRecycled()) {
			new_photo.recycle();
		}
		if(new_photo_s != null && !new_photo_s.isRecycled()) {
			new_photo_s.recycle();
		}
	}
	
	/**
	 * Dispatches by view id. Clear empties the nickname, and the text watcher then hides the clear
	 * button. Register runs validation and submission.
	 */
	public void handleButtons(View button) {
		
		switch(button.getId()) {
		case R.id.i_btn_clear:
			((EditText)findViewById(R.id.i_edt_nickname)).setText("");
			break;
		case R.id.i_btn_register:
			register();
			break;
		}
	}
	

	private View.OnClickListener profilePhotoClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			// The option list depends on new_photo: the variant with a delete option is used only
			// when a photo exists. The chosen index comes back in onListItemClick.
			SimpleListDialog.showMe(fragmentManager, REQUEST_CODE_SIMPLE_LIST_PROFILE_PHOTO, "",
					(new_photo == null ? R.array.a_edit_profile_photo_change_options : R.array.a_edit_profile_photo_change_options_with_delete));
		}
	};

	private static final int REQUEST_CODE_SIMPLE_LIST_PROFILE_PHOTO = 1900;
	@Override
	public void onListItemClick(int requestCode, int which, CharSequence selectedTitle) {
		if (requestCode == REQUEST_CODE_SIMPLE_LIST_PROFILE_PHOTO) {
			// which is the position in the option array: 0 takes a picture, 1 picks from the
			// album, and 2 drops the current photo and restores the default portrait.
			switch (which) {
			case 0:
				requestForTakePicture();
				break;
			case 1:
				requestForPictureFromAlbum();
				break;
			case 2:
				if(new_photo != null && !new_photo.isRecycled()) {
					new_photo.recycle();
				}
				new_photo = null;
				if(new_photo_s != null && !new_photo_s.isRecycled()) {
					new_photo_s.recycle();
				}
				new_photo_s = null;
				((PortraitView)findViewById(R.id.i_img_portrait)).setImageResource(R.drawable.img_n_no_photo_large);
				break;
			}
		}
	}

	private static final int REQUEST_CODE_TAKE_PICTURE = 37675;
	private static final int REQUEST_CODE_PICTURE_FROM_ALBUM = 37677;
	private static final int REQUEST_CODE_CROP_PICTURE_FROM_ALBUM = 37679;
	/**
	 * Width and height in pixels asked of the crop screen, so the stored photo is square.
	 */
	private static final int PROFILE_PHOTO_RESOLUTION = 640;
	
	private void requestForTakePicture() {
		// プロフィール画像の変更開始
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its shot to the temporary image URI, which the crop step later reads
		// from.
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, COCO_Variables.getTemporaryImageUri());
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG);
		startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
	}

	private void requestForPictureFromAlbum() {
		// プロフィール画像の変更開始

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, REQUEST_CODE_PICTURE_FROM_ALBUM);
	}


	/**
	 * Every path, camera or album, ends here. The crop result always returns under
	 * REQUEST_CODE_CROP_PICTURE_FROM_ALBUM and is written to the temporary image URI.
	 */
	private void requestForCropPicture(Uri uri) {
		Intent intent = new Intent(getBaseContext(), ImageCropActivity.class);
		intent.putExtra("ba_in_uri", uri);
		intent.putExtra("ba_out_uri", COCO_Variables.getTemporaryImageUri());
		intent.putExtra("ba_out_width", PROFILE_PHOTO_RESOLUTION);
		intent.putExtra("ba_out_height", PROFILE_PHOTO_RESOLUTION);
		startActivityForResult(intent, REQUEST_CODE_CROP_PICTURE_FROM_ALBUM);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed result changes nothing here, so any photo already chosen stays in
		// place.
		if(resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		
		Uri outUri = null;
		switch(requestCode) {
		case REQUEST_CODE_TAKE_PICTURE:
			// 撮影してきたら一端TEMP領域に書き込み、その後トリミング
			requestForCropPicture(COCO_Variables.getTemporaryImageUri());
			break;
		case REQUEST_CODE_PICTURE_FROM_ALBUM:
			// 保存してあるものを選択
			outUri = data.getData();
			requestForCropPicture(outUri);
			break;
		case REQUEST_CODE_CROP_PICTURE_FROM_ALBUM:
			// トリミングが終了し、TEMP領域に保存してあるので、それをロードして保存

			// まずは、以前使っていたものがあるならそれをrecycleする
			if(new_photo != null && !new_photo.isRecycled()) {
				// Recycles the previous pair before replacing it, so switching photos does not
				// keep old pixel buffers alive.
				new_photo.recycle();
			}
			if(new_photo_s != null && !new_photo_s.isRecycled()) {
				new_photo_s.recycle();
			}
			
			String filename = COCO_Variables.getTemporaryImageFile().getPath();
			new_photo = BitmapFactory.decodeFile(filename);

			// mini版を生成
			int size = getResources().getDimensionPixelSize(R.dimen.cv_portrait_size_large);
			// Scales to size by size pixels. If the dimension resolves to 160 px, the 640 by 640
			// crop becomes 160 by 160.
			new_photo_s = Bitmap.createScaledBitmap(new_photo, size, size, true);
			
			((PortraitView)findViewById(R.id.i_img_portrait)).setImageBitmap(new_photo_s);
			
			// The temporary file is deleted once decoded; the photo now lives only in the two
			// bitmaps.
			COCO_Variables.removeTemporaryImageFile();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/*================================================================================================
	 * 登録処理
	 ================================================================================================*/
	
	private WaitingDialog waiting_dialog = null;
	/**
	 * Checks run in order: agreement box, then a non-blank nickname. Only when both pass is a
	 * request built and sent.
	 */
	public void register() {
		if(!((CheckBox)findViewById(R.id.i_cbx_policy)).isChecked()) {
			Toast.makeText(getBaseContext(), R.string.e_registration_please_check_agreement, Toast.LENGTH_LONG).show();
		} else {
			final String nickname;
			String nickname_tmp = ((EditText)findViewById(R.id.i_edt_nickname)).getText().toString();
			// A nickname of only spaces trims to length 0 and is rejected like an empty one. Focus
			// and the keyboard go back to the field.
			if(nickname_tmp == null || nickname_tmp.trim().length() <= 0) {
				Toast.makeText(getBaseContext(), R.string.e_registration_no_nickname, Toast.LENGTH_LONG).show();

				EditText nickname_view = (EditText)findViewById(R.id.i_edt_nickname);
				nickname_view.requestFocus();
				InputMethodManager input_manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				input_manager.showSoftInput(nickname_view, InputMethodManager.SHOW_IMPLICIT);
			} else {
				nickname = nickname_tmp.trim();

				String ucid = CommonServiceLocator.getInstance().getUcid();
				// A missing ucid is only reported as an error event; registration still continues
				// with that value.
				if(TextUtils.isEmpty(ucid)) {
					Flurry.error(Flurry.ErrorEvent.ERROR_UCID_IS_NULL);
				}

				final RegistrationThread t;
				// Without a photo the plain endpoint is used; otherwise the photo endpoint, with
				// the full photo as JPEG at quality 80 under "images".
				if(new_photo == null) {
					t = new RegistrationThread("/rpc/user/registmember");
				} else {
					t = new RegistrationThread("/rpc/user/registmemberwithphoto");
					ByteArrayOutputStream stream = new ByteArrayOutputStream();  
					new_photo.compress(Bitmap.CompressFormat.JPEG, 80, stream);
					byte[] byteArray = stream.toByteArray();
					t.addParam("images", byteArray);
				}

				CommonServiceLocator.getInstance().unregistProcess();
				t.addParam("clientVersionCode", CommonServiceLocator.getInstance().getVersion().versionCode);
				t.addParam("uuid", CommonServiceLocator.getInstance().getAppUUID());
				t.addParam("ucid", ucid);
				t.addParam("deviceType", "A");
				t.addParam("appid", getString(R.string.APPID));
				t.addParam("nickname", nickname);
				// The listener closes the waiting dialog, then branches on the result. On failure
				// the toast is posted through runOnUiThread.
				t.setCompleteListener(new CocoCompleteListener() {
					@Override
					public void onComplete(CocoResultModel result, Object obj) {
						if(waiting_dialog != null) {
							waiting_dialog.dismiss();
						}
						if(result.isSuccess()) {
							final CocoDirector director = CocoDirector.getInstance();
							CommonServiceLocator.getInstance().doSuccessLogin();
							((CocoNextApplication) getApplication()).setAsLoggedIn();

							// レスポンスを保存する
							ProfileData profile = (ProfileData)obj;
							

							// Overwrites the returned profile's nickname with the locally trimmed
							// one and enables ID search before saving it.
							profile.nickname = nickname;
							profile.allow_id_search = true;

							director.saveProfileData(profile);

							SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
							SharedPreferences.Editor ediror = sharedPreferences.edit();
							// Records the returned defgroupTid as the open talk id and marks that
							// talk as not yet created.
							ediror.putString("jp.elbeza.ccnmsg.pref.open_talk_id", profile.defgroupTid);
							ediror.putBoolean("jp.elbeza.ccnmsg.pref.open_talk_created", false);
							ediror.commit();

							try {
								// 取得しておいた画像を保存する
								FileOutputStream fos = director.getProfilePhotoFileOutput(true);
								new_photo_s.compress(Bitmap.CompressFormat.JPEG, 80, fos);
								fos.close();
								
								fos = director.getProfilePhotoFileOutput(false);
								int size = getResources().getDimensionPixelSize(R.dimen.cv_portrait_size);
								Bitmap resized_bitmap = Bitmap.createScaledBitmap(new_photo, size, size, true);
								resized_bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
								fos.close();
								// Frees the temporary resized copy; new_photo itself is left for
								// onDestroy.
								resized_bitmap.recycle();
							} catch(Exception e) {
								e.printStackTrace();
							}

							director.doInitialClientSetting();

							Flurry.rec(Flurry.Event.REGIST_SUCCESS);
							startActivity(new Intent(getBaseContext(), FinalRegistrationActivity.class));
							// Finishing removes this screen, so Back from the final screen does
							// not return to the form.
							finish();
						} else {
							Flurry.rec(Flurry.Event.REGIST_FAIL);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getBaseContext(), R.string.e_registration_register_error, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				});
				Flurry.rec(Flurry.Event.REGIST);
				// The thread starts before the dialog is created. The listener therefore checks
				// waiting_dialog for null before dismissing it.
				t.start();

				waiting_dialog = WaitingDialog.newInstance(getString(R.string.m_registration_waiting_for_verification));
				waiting_dialog.show(getSupportFragmentManager(), "");
			}
		}
	}

	/**
	 * Puts a ClickSpan on the first occurrence of clickableText in the view's current text and
	 * makes the view dispatch link clicks.
	 */
	private void clickify(TextView view, String clickableText, final OnCSClickListener listener) {
		CharSequence text = view.getText();
		String string = text.toString();
		ClickSpan span = new ClickSpan(listener);

		int start = string.indexOf(clickableText);
		// For the text "Read Terms now" and clickableText "Terms", start is 5 and end is 10, which
		// covers exactly that word.
		int end = start + clickableText.length();
		if (start == -1)
			return;

		// Text that is already Spannable gets the span in place; plain text is copied into a
		// SpannableString, and the copy is set back on the view.
		if (text instanceof Spannable) {
			((Spannable) text).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			SpannableString s = SpannableString.valueOf(text);
			s.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			view.setText(s);
		}

		MovementMethod m = view.getMovementMethod();
		// ClickableSpan receives taps only through LinkMovementMethod, so it is installed unless
		// already present.
		if (m == null || !(m instanceof LinkMovementMethod)) {
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}

	}

	public interface OnCSClickListener {
		public void onClick();
	}

	/**
	 * Forwards taps to an OnCSClickListener and draws the linked text in the base color,
	 * underlined.
	 */
	public class ClickSpan extends ClickableSpan {
		private OnCSClickListener mListener;
		
		public ClickSpan(OnCSClickListener listener) {
			mListener = listener;
		}

		@Override
		public void onClick(View widget) {
			if (mListener != null) mListener.onClick();
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(getResources().getColor(R.color.base));
			ds.setUnderlineText(true);
		}
	}
}
