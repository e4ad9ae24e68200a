/*
 * Runs the e-mail login screen: handleButtons validates the e-mail and password, posts a login
 * request, and on success stores the profile, push settings, a preference flag and the user's
 * stamps. It then saves the profile photo and thumbnail to files and starts three independent
 * requests for the friend list, the block list and the group list. Only the friend-list completion
 * dismisses the waiting dialog, marks the list as recovered and opens the main screen; the other
 * two write to local storage on their own. The forgot-password button opens an input dialog that
 * posts a reset request and turns the returned code into a toast. The waiting_dialog field is
 * shared by both flows.
 */
package jp.elbeza.ccnmsg.activity.reg;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import jp.elbeza.android.common.util.CommonServiceLocator;
import jp.elbeza.ccnmsg.CocoNextApplication;
import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CocoBaseActivities;
import jp.elbeza.ccnmsg.activity.dialog.InputDialog;
import jp.elbeza.ccnmsg.activity.dialog.WaitingDialog;
import jp.elbeza.ccnmsg.activity.main.MainScreenWithPager;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.common.PushSettingData;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.friends.FriendThread;
import jp.elbeza.ccnmsg.service.friends.FriendsDbManager;
import jp.elbeza.ccnmsg.service.group.GroupModel;
import jp.elbeza.ccnmsg.service.group.GroupThread;
import jp.elbeza.ccnmsg.service.registration.LoginResultModel;
import jp.elbeza.ccnmsg.service.registration.ProfileData;
import jp.elbeza.ccnmsg.service.registration.RegistrationThread;
import jp.elbeza.ccnmsg.service.stamp.StampDbManager;
import jp.elbeza.ccnmsg.service.stamp.StampModel;
import jp.elbeza.ccnmsg.service.stamp.StampUtility;
import jp.elbeza.ccnmsg.utility.Flurry;

public class LoginActivity extends CocoBaseActivities.CocoBaseFragmentActivity {
	/**
	 * Shown while a request is outstanding. Completions dismiss it and set it to null, so a later
	 * dismiss is skipped.
	 */
	private WaitingDialog waiting_dialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_n_reg_login);
	}
	
	/**
	 * Click handler dispatched on the view id; any id other than confirm and forgot-password does
	 * nothing.
	 */
	public void handleButtons(View button) {
		int id = button.getId();
		switch(id)
		{
		case R.id.i_btn_confirm :
		{
			String savedEmail = ((EditText)findViewById(R.id.i_edt_email_address)).getText().toString();
			// Checks run in order: e-mail not blank, then password not blank, then password
			// length. Each failure shows a toast, focuses the failing field and raises the soft
			// keyboard.
			if (savedEmail != null && savedEmail.trim().length() > 0) {
				String password = ((EditText)findViewById(R.id.i_edt_password)).getText().toString();
				if (password != null && password.trim().length() > 0) {
					// The minimum is 6 characters, counted on the text as typed; a 5-character
					// password stops here.
					if(password.length() < 6)
					{
						Toast.makeText(getBaseContext(), R.string.e_register_email_password_too_short , Toast.LENGTH_LONG).show();
						EditText view = (EditText)findViewById(R.id.i_edt_password);
						view.requestFocus();
						InputMethodManager input_manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						input_manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
						return;
					}
		    		// Sends the client version code, app UUID, ucid, device type "A", app id, and
		    		// the trimmed e-mail and password.
		    		RegistrationThread t = new RegistrationThread("/rpc/userauth/loginbyemailaddress");
		    		t.addParam("clientVersionCode", CommonServiceLocator.getInstance().getVersion().versionCode);
		    		t.addParam("uuid", CommonServiceLocator.getInstance().getAppUUID());
		    		t.addParam("ucid", CommonServiceLocator.getInstance().getUcid());
		    		t.addParam("deviceType", "A");
		    		t.addParam("appid", getString(R.string.APPID));
		    		t.addParam("loginid", savedEmail.trim());
		    		t.addParam("password", password.trim());	// TODO: Authorization とか
		    		t.setCompleteListener(new CocoCompleteListener() {
						@Override
						public void onComplete(CocoResultModel result, Object obj) {
							LoginResultModel loginResult = (LoginResultModel)obj;
							// Success needs a successful result, a non-null LoginResultModel and
							// loginresult true. Anything else takes the failure branch below with
							// the user-not-exist toast.
							if (result.isSuccess() && loginResult != null && loginResult.loginresult == true) {
								CommonServiceLocator.getInstance().doSuccessLogin();
								
								((CocoNextApplication)getApplication()).setAsLoggedIn();
								
								// The profile is copied from the returned user data, except
								// qrcode, which sits at the top level of the result.
								ProfileData profile = new ProfileData();
								profile.nickname = loginResult.data.nickname;
								profile.comment = loginResult.data.comment;
								profile.photourl = loginResult.data.photoPath;
								profile.photothumburl = loginResult.data.photoThumbPath;
								profile.penName = loginResult.data.penName;
								profile.searchId = loginResult.data.searchId;
								profile.qrcode = loginResult.qrcode;
								
								PushSettingData push_setting = new PushSettingData();
								push_setting.pushyn = loginResult.data.pushyn;
								push_setting.pushsound = loginResult.data.pushsound;
								push_setting.pushngstart = loginResult.data.pushngstart;
								push_setting.pushngend = loginResult.data.pushngend;
								
								// Final so that the nested friend-list listener can reach it.
								final CocoDirector director = CocoDirector.getInstance();
								director.saveProfileData(profile);
								director.saveEmailAddress(savedEmail.trim());
								director.savePushSettingData(push_setting, false);
	
								// SharedPreferences による設定のセーブ
								final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
								editor.putBoolean("jp.elbeza.ccnmsg.pref.automeadd",loginResult.data.automeadd);
								editor.commit();
								
								director.doInitialClientSetting();
								
								// Read only after doInitialClientSetting. Each stamp in the result
								// is tagged with this key as midpub, added to the user's stamps at
								// position 0, and has its image download started.
								String myUserkey = director.getMyUserkey();
								// A null or empty stamp array skips opening the stamp database.
								if(loginResult.stamp != null && loginResult.stamp.length > 0) {
									StampDbManager sdb = new StampDbManager(getBaseContext());
									for (StampModel stampModel : loginResult.stamp) {
										stampModel.midpub = myUserkey;
										sdb.addToMyStamp(stampModel, 0);
										StampUtility.downloadStampImage(getBaseContext(), stampModel, null);	// TODO: Global 辺りでもでもOK...
									}
									sdb.close();
								}
								
								DisplayMetrics displayMetrics = new DisplayMetrics();
								getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
								BitmapFactory.Options decodeOpt = new BitmapFactory.Options();
								// Images are decoded as if drawn at 320 dpi and scaled to the
								// screen's density. On a 480 dpi screen a 640-pixel image becomes
								// 960 pixels; at 160 dpi it becomes 320.
								decodeOpt.inDensity = 320;
								decodeOpt.inTargetDensity = displayMetrics.densityDpi;
								
								// The full photo is saved through getProfilePhotoFileOutput(true)
								// as JPEG quality 80. If decoding gives null, nothing is written.
								try {
									InputStream download_stream = new URL(profile.photourl).openStream();
									Bitmap photo = BitmapFactory.decodeStream(download_stream, null, decodeOpt);
									if(photo != null) {
										FileOutputStream fos = director.getProfilePhotoFileOutput(true);
										photo.compress(Bitmap.CompressFormat.JPEG, 80, fos);
										photo.recycle();
									}
								} catch(Exception e) {
									// 写真の取得に失敗してもログインは続行する
								}
								try {
									InputStream download_stream = new URL(profile.photothumburl).openStream();
									Bitmap photo = BitmapFactory.decodeStream(download_stream, null, decodeOpt);
									if(photo != null) {
										int size = getResources().getDimensionPixelSize(R.dimen.cv_portrait_size);
										Bitmap resized_bitmap;
										// Only the width is compared. A thumbnail already as wide
										// as cv_portrait_size is kept whatever its height;
										// otherwise it is scaled to a size-by-size square.
										if(size != photo.getWidth()) {
											resized_bitmap = Bitmap.createScaledBitmap(photo, size, size, true);
											// The scaled copy is a separate bitmap, so the
											// original is recycled here and the copy after it has
											// been written.
											photo.recycle();
										}
										else
											resized_bitmap = photo;
										
										FileOutputStream fos = director.getProfilePhotoFileOutput(false);
										resized_bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
										resized_bitmap.recycle();
									}
								} catch(Exception e) {
									// 写真の取得に失敗してもログインは続行する
								}
								
								// TODO: 遷移前に、ここを完了待ちする. あるいは Main の中で待ち状態に入るか.
								FriendThread t = new FriendThread("/rpc/friends/list");
								t.setCompleteListener(new CocoCompleteListener() {
	
										@Override
										public void onComplete(CocoResultModel result, Object obj) {
											// The waiting dialog from the login request is
											// dismissed here, not in the login callback, so it
											// stays up until the friend list returns.
											if(waiting_dialog != null) {
												waiting_dialog.dismiss();
												waiting_dialog = null;
											}
											
											// The list is stored on the director, then closeAll
											// runs, the friend_list_recovered flag is committed,
											// and the main screen is started, in that order.
											director.setFriendsList((ArrayList<FriendModel>)obj);
											
											closeAll();
											
											editor.putBoolean("jp.elbeza.ccnmsg.pref.friend_list_recovered", true);
											editor.commit();
											
											// メイン画面を開き直す
											startActivity(new Intent(getBaseContext(), MainScreenWithPager.class));
										}
	
								});
								t.start();
								
								FriendThread blockListThread = new FriendThread("/rpc/friends/blocklist");
								blockListThread.setCompleteListener(new CocoCompleteListener() {
									@Override
									public void onComplete(CocoResultModel result, Object obj) {
										// On success every returned user is added to the unfriend
										// list, and those with frhist true are also stored as
										// friend data.
										if(result.isSuccess() && obj != null) {
											FriendsDbManager fdb = new FriendsDbManager(getBaseContext());
											ArrayList<FriendModel> list = ((ArrayList<FriendModel>)obj);
											for(FriendModel friend : list) {
												fdb.addToUnfriendList(friend, 0);
												if(friend.frhist == true) {
													fdb.addFriendsData(friend);
												}
											}
											fdb.close();
										}
									}
								});
								blockListThread.start();
								
								// グループリストの取得
								GroupThread gt = new GroupThread("/rpc/talk/group/list");
								// A lastcheck of 0 asks for the full group list. On success the
								// list is stored with the flag true and the result's time is saved
								// under group_list_get.
								gt.addParam("lastcheck",0);
								gt.setCompleteListener(new CocoCompleteListener() {
									@Override
									public void onComplete(CocoResultModel result, Object obj) {
										if(result.isSuccess() && obj != null) {
											GroupModel[] glist = (GroupModel[])obj;
											CocoDirector.getInstance().getGroupDbManager().addGroupListData(glist, true); // TODO: とりあえず全消しで
											
											editor.putLong("jp.elbeza.ccnmsg.pref.group_list_get", result.getTime());
											editor.commit();
										}
									}
								});
								gt.start();
							}
							else
							{
								// Failure path: close the waiting dialog, then post the error
								// toast to the UI thread.
								if(waiting_dialog != null) {
									waiting_dialog.dismiss();
									waiting_dialog = null;
								}
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getBaseContext(), R.string.e_registration_user_not_exist, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
		    			
		    		});
		    		// The analytics event is recorded before the request thread starts, and the
		    		// waiting dialog is shown after it.
		    		Flurry.rec(Flurry.Event.LOGIN);
		    		t.start();
		    		
					waiting_dialog = WaitingDialog.newInstance(getString(R.string.m_registration_waiting_for_verification));
					waiting_dialog.show(getSupportFragmentManager(), "");
				} else {
					Toast.makeText(getBaseContext(), R.string.e_register_email_no_password, Toast.LENGTH_LONG).show();
					EditText view = (EditText)findViewById(R.id.i_edt_password);
					view.requestFocus();
					InputMethodManager input_manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					input_manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
				}
			} else {
				Toast.makeText(getBaseContext(), R.string.e_registration_no_email, Toast.LENGTH_LONG).show();
				EditText view = (EditText)findViewById(R.id.i_edt_email_address);
				view.requestFocus();
				InputMethodManager input_manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				input_manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
			break;
		} // END OF R.id.i_btn_confirm
		case R.id.i_btn_forgot_password:
		{
			// パスワードリセット
			InputDialog dialog = new InputDialog(getString(R.string.l_registration_forgot_password),
					getString(R.string.m_registration_type_in_email),
					R.string.l_common_confirm,
					R.string.l_common_close,
					new InputDialog.OnConfirmListener() {
						@Override
						public void onConfirm(String input) {
							// Blank input shows the no-email toast and sends no request.
							if (input != null && input.trim().length() > 0) {
								RegistrationThread t = new RegistrationThread("/rpc/user/saveprivatepassword");
					    		t.addParam("uuid", CommonServiceLocator.getInstance().getAppUUID());
					    		t.addParam("email", input.trim());
					    		t.setCompleteListener(new CocoCompleteListener() {
									@Override
									public void onComplete(CocoResultModel result, final Object obj) {
										if (waiting_dialog != null) {
											waiting_dialog.dismiss();
											waiting_dialog = null;
										}
										
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// The result is read as an Integer: 100 means a new
												// password was sent, -1 means the e-mail is not
												// registered, and any other value shows the generic
												// failure toast.
												int resetResult = (Integer) obj;
												if (resetResult == 100) {
													Toast.makeText(getBaseContext(), R.string.m_registration_new_password_sent, Toast.LENGTH_LONG).show();
												} else if (resetResult == -1) {
													Toast.makeText(getBaseContext(), R.string.e_registration_email_not_exist, Toast.LENGTH_LONG).show();
												} else {
													Toast.makeText(getBaseContext(), R.string.e_registration_new_password_sent_failed, Toast.LENGTH_LONG).show();
												}
											}
										});
									}
								});
			                    t.start();
			                    waiting_dialog = WaitingDialog.newInstance(getString(R.string.m_registration_waiting_for_verification));
			                    waiting_dialog.show(getSupportFragmentManager(), "");
							} else {
			                    Toast.makeText(getBaseContext(), R.string.e_registration_no_email, Toast.LENGTH_LONG).show();
							}
						}
					});
			dialog.show(getSupportFragmentManager(), null);
			break;
		} // End of R.id.i_btn_forgot_password
		} // End of switch
	}
	
	/**
	 * inputstreamからoutputstreamにデータをコピーします。
	 *
	 * @param is InputStream.
	 * @param os OutputStream.
	 * @exception IOException
	 */
	private void writeInputToOutput(InputStream is, OutputStream os) throws IOException {
		// Copies in 1 KB chunks until read returns -1, skipping zero-length reads. It closes the
		// output stream but not the input stream.
		byte buf[] = new byte[1024];
		int size = 0;
		while ((size = is.read(buf)) != -1) {
			switch (size) {
				case 0:
					continue;
				default:
					os.write(buf, 0, size);
			}
		}
		os.close();
	}

}
