/*
 * Shows the text of the starting intent's message extra in a SimpleNotificationDialog and finishes
 * the activity once the dialog's button is clicked. The activity therefore lives exactly as long
 * as the dialog.
 */
package jp.elbeza.ccnmsg.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import jp.elbeza.ccnmsg.activity.dialog.SimpleNotificationDialog;
import jp.elbeza.ccnmsg.common.COCO_Variables;

/**
 *通知メッセージをダイアログで表示するアクティビティ。
 *OKで閉じる。
 */
public class NotificationDialogActivity extends CocoBaseActivities.CocoBaseFragmentActivity
{
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		String message = getIntent().getStringExtra(COCO_Variables.BUNDLE_ARG_NOTIFICATION_DIALOG_ACTIVITY_MESSAGE);
		
		final SimpleNotificationDialog dialog = new SimpleNotificationDialog(null, message,
				new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						finish();
					}
				});
		
		// ボタンでのみ閉じる
		dialog.setCancelable(false);
		// A null tag is passed, so the dialog fragment can't be looked up by tag later.
		dialog.show(getSupportFragmentManager(), null);
	}
}
