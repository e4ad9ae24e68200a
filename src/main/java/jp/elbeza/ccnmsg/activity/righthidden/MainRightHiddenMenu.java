/*
 * Builds the rows of the right slide-out menu and handles taps on them. initializeView adds
 * section titles and item rows, leaving out rows whose feature the device lacks while keeping each
 * item's id fixed, and handleButtons switches on those ids. The three search items open
 * RightHiddenMenuActivity; the others send an invitation through another app. SMS and KakaoTalk
 * need version info, and when it is not yet at hand they show a waiting dialog that the fetch's
 * completion listener closes.
 */
package jp.elbeza.ccnmsg.activity.righthidden;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.slidingmenu.lib.SlidingMenu;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CocoBaseActivities;
import jp.elbeza.ccnmsg.activity.dialog.WaitingDialog;
import jp.elbeza.ccnmsg.activity.main.BaseHiddenMenuHelper;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.registration.ProfileData;
import jp.elbeza.ccnmsg.service.setting.VersionInfoModel;
import jp.elbeza.ccnmsg.utility.Flurry;
import jp.elbeza.sharelib.ShareUtility;

/**
 * 右メニュー。
 */
public class MainRightHiddenMenu extends BaseHiddenMenuHelper {
	
	public MainRightHiddenMenu(FragmentActivity activity, SlidingMenu menu) {
		super(activity, menu);
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.scr_n_hidden_menu;
	}

	@Override
	protected void initializeView(View v) {
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout i_lay_menus = (LinearLayout) v.findViewById(R.id.i_lay_menus);
		// IDは表示の有無にかかわらず項目ごとに固定
		int id = 0;
		i_lay_menus.addView(getMenuTitleView(R.string.l_hidden_menu_search_friend), lp);
		i_lay_menus.addView(getMenuItemView(R.drawable.ico_n_hidden_search_id, R.string.l_hidden_menu_search_id, id++), lp);
		i_lay_menus.addView(getMenuItemView(R.drawable.ico_n_hidden_search_qr, R.string.l_hidden_menu_search_qr, id++), lp);
		// 加速度機能を搭載しているならば、シェイク検索ボタンを出します
		if (ShareUtility.supportAccelerometer(activity)) {
			i_lay_menus.addView(getMenuItemView(R.drawable.ico_n_hidden_shake, R.string.l_hidden_menu_search_shake, id), lp);
		}
		id++;
		i_lay_menus.addView(getMenuTitleView(R.string.l_hidden_menu_invite_friend), lp);

		if (ShareUtility.hasLine(activity)) {
			i_lay_menus.addView(getMenuItemView(R.drawable.ico_n_hidden_line, R.string.l_hidden_menu_line, id), lp);
		}
		id++;
				
		i_lay_menus.addView(getMenuItemView(R.drawable.ico_n_hidden_email, R.string.l_hidden_menu_email, id++), lp);
		// SMS btn
		ConnectivityManager connManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The SMS row is added whenever the device reports mobile network info at all; whether it
		// is connected is not checked.
		NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if ( info != null ) {
			i_lay_menus.addView(getMenuItemView(R.drawable.ico_n_hidden_sms, R.string.l_hidden_menu_sms, id), lp);
		}
		id++;
		if (ShareUtility.hasKakao(activity)) {
			i_lay_menus.addView(getMenuItemView(R.drawable.ico_n_hidden_kakao, R.string.l_hidden_menu_kakao, id), lp);	
		}
	}

	@Override
	protected void handleButtons(View v, int id) {
		Context c = getBaseContext();
		switch (id) {

		// ユーザーを検索するメニュー
		case 0: //IDで検索する
		case 1: //QRコードで検索する
		case 2: //シェイクで検索する
			Intent i = new Intent(c, RightHiddenMenuActivity.class);
			// The id itself selects the screen: createFirstFragment maps 0, 1 and 2 to the same
			// three searches.
			i.putExtra(RightHiddenMenuActivity.FRAG_ID, id);
			activity.startActivity(i);
			break;

		case 3: //LINE
			// The argument order follows each string resource: search id then invite URL here,
			// invite URL then search id for email.
			ShareUtility.inviteViaLine(c, getString(R.string.m_invitation_message_for_other_app, CocoDirector.getInstance().getProfileData().searchId, CocoDirector.getInstance().getInviteUrl()));
			CocoBaseActivities.unlockTemporarily();
			break;

		case 4: //Email
			ShareUtility.inviteViaEmal(c, getString(R.string.m_invitation_message_for_email, CocoDirector.getInstance().getInviteUrl(), CocoDirector.getInstance().getProfileData().searchId));
			CocoBaseActivities.unlockTemporarily();
			break;

		// SMSで送る
		case 5:
			final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.setData(Uri.parse("sms:"));
			
			// すでに取得ができているならば即時画面を開く
			CocoDirector dir = CocoDirector.getInstance();
			// When version info is returned at once the SMS app opens right away; a null result
			// leads to the waiting dialog below, and this listener then closes it and, on success,
			// opens the SMS app with the market URL in the body. On failure only the dialog
			// closes.
			final VersionInfoModel m = dir.getVersionInfo(new CocoCompleteListener() {
				@Override
				public void onComplete(CocoResultModel result, Object source) {
					if (wait_dialog != null) {
						wait_dialog.dismiss();
						wait_dialog = null;	
					}
					final VersionInfoModel m = (VersionInfoModel)source;
					if (result.isSuccess() && m != null) {
						sendIntent.putExtra("sms_body", getString(R.string.m_invitation_message_for_sms, m.marketUrl));
						activity.startActivity(sendIntent);
						CocoBaseActivities.unlockTemporarily();
					}
				}
			});
			
			if (m != null) {
				// Recorded only on this immediate path, not when the SMS app is opened from the
				// listener.
				Flurry.rec(Flurry.Event.INVITE_SMS);

				sendIntent.putExtra("sms_body", getString(R.string.m_invitation_message_for_sms, m.marketUrl));
				activity.startActivity(sendIntent);
				CocoBaseActivities.unlockTemporarily();
			}
			// 取得できていない場合は取得完了まで待つダイアログを表示する
			else {
				// ここで待つダイアログを表示する
				wait_dialog = WaitingDialog.newInstance(getString(R.string.l_about_fetching_version_info));
				wait_dialog.show(activity.getSupportFragmentManager(), null);
			}
			break;

		case 6: //KakaoTalk
			// Read once here and captured as finals by the listener below.
			final CocoDirector dir1 = CocoDirector.getInstance();
			final ProfileData profile = dir1.getProfileData();
			final String inviteUrl = dir1.getInviteUrl();
			VersionInfoModel m1 = dir1.getVersionInfo(new CocoCompleteListener() {
				
				@Override
				public void onComplete(CocoResultModel result, Object source) {
					if (wait_dialog != null) {
						wait_dialog.dismiss();
						wait_dialog = null;
					}
					
					final VersionInfoModel m1 = (VersionInfoModel)source;
					if (result.isSuccess() && m1 != null) {
						// Without an invite URL the message carries the search id and market URL;
						// with one, the search id and invite URL.
						if( null == inviteUrl ){
							ShareUtility.inviteViaKakao(
									getBaseContext(),
									getString(R.string.m_invitation_message_for_other_app_id_only,  profile.searchId, m1.marketUrl),
									m1.marketUrl
									);
						}else{
							ShareUtility.inviteViaKakao(
									getBaseContext(),
									getString(R.string.m_invitation_message_for_other_app,  profile.searchId, inviteUrl),
									m1.marketUrl
									);
						}
						CocoBaseActivities.unlockTemporarily();  
					}
				}
			});
			
			if (m1 != null) {
				// Same message choice as in the listener: without an invite URL the market URL
				// takes its place in the text; either way the market URL is passed as the third
				// argument.
				if( null == inviteUrl ){
					ShareUtility.inviteViaKakao(
							getBaseContext(),
							getString(R.string.m_invitation_message_for_other_app_id_only,  profile.searchId, m1.marketUrl),
							m1.marketUrl
							);
				}else{
					ShareUtility.inviteViaKakao(
							getBaseContext(),
							getString(R.string.m_invitation_message_for_other_app,  profile.searchId, inviteUrl),
							m1.marketUrl
							);
				}
				CocoBaseActivities.unlockTemporarily();
			}
			else {
				wait_dialog = WaitingDialog.newInstance(getString(R.string.l_about_fetching_version_info));
				wait_dialog.show(activity.getSupportFragmentManager(), null);
			}
			break;
		default:
			break;
		}
	
	}
	
	/**
	 * Non-null only while a waiting dialog is shown; cleared by whichever listener dismisses it.
	 */
	private WaitingDialog wait_dialog;

	@Override
	public void onPostResume() {
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		//なにもしない
		return false;
	}
}
