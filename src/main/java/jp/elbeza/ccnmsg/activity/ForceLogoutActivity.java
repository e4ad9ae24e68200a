/*
 * Marks the application as logged out as soon as it is created. If the kill extra is true it then
 * finishes at once; otherwise it shows a dialog with the given title and message. Pressing the
 * dialog's button opens the optional URI in a viewer and then closes all the app's activities.
 */
package jp.elbeza.ccnmsg.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.elbeza.ccnmsg.CocoNextApplication;
import jp.elbeza.ccnmsg.activity.dialog.SimpleNotificationDialog;

/**
 *強制的にログアウトさせるアクティビティ。
 *
 */
public class ForceLogoutActivity  extends CocoBaseActivities.CocoBaseFragmentActivity
{
	/**強制ログアウト時のタイトル。(StringContents)*/
	public static final String ALARM_TITLE  = "title";
	/**強制ログアウト時のメッセージ。(String)*/
	public static final String ALARM_MESSAGE= "message";
	/**強制ログアウト後に開くURI（任意） */
	public static final String PENDING_URI  = "uri";
	
	/**即座にアクティビティを終了させるサイン*/
	public static final String KILL_AND_FINISH = "kill";
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		//リロケーションURI情報を取得(ない場合は null）
		Uri pendingUri = null;

		// Without the uri extra, pendingUri stays null and no viewer is opened.
		String pendingUriStr = getIntent().getStringExtra(PENDING_URI);
		if(pendingUriStr != null){
			pendingUri = Uri.parse(pendingUriStr);
		}
		
		//強制ログアウトはここで行う
		CocoNextApplication app = (CocoNextApplication)getApplication();
		// Runs before the kill check, so both paths log the user out.
		app.setAsLoggedOut();
		
		
		if(getIntent().getBooleanExtra(KILL_AND_FINISH, false)){
			//自殺終了
			finish();
		}
		 else {
			 String title   = getIntent().getStringExtra(ALARM_TITLE);
			 String message = getIntent().getStringExtra(ALARM_MESSAGE);
			 
			final Uri uri = pendingUri;
			final SimpleNotificationDialog dialog = new SimpleNotificationDialog(title,message,
					new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							if(uri != null){
								//リロケーションを行なう。
								final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
							}
							closeAll();//アプリのアクティビティを全て閉じる
						}
					});
			
			// Not cancelable, so the only way out is the button, which always ends in closeAll.
			dialog.setCancelable(false);
			dialog.show(getSupportFragmentManager(), null);		
		}
	}
}
