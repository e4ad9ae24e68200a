/*
 * Shows the registration-complete layout; its next button closes the registration screens with
 * closeAll and then starts TutorialActivity.
 */
package jp.elbeza.ccnmsg.activity.reg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CocoBaseActivities;

/**
 * 登録完了画面。次へでチュートリアルに進む。
 */
public class FinalRegistrationActivity extends CocoBaseActivities.CocoBaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_n_reg_final);
	}

	public void handleButtons(View button) {
		// Ids other than the next button match no case and are ignored.
		switch(button.getId()) {
		case R.id.i_btn_next:
			// 登録画面（イントロを含む）を全て閉じてチュートリアルへ
			closeAll();
			startActivity(new Intent(getBaseContext(), TutorialActivity.class));
			break;
		}
	}
}
