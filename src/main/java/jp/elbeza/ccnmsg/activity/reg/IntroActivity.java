/*
 * Shows the intro layout and routes its two buttons to RegisterActivity or LoginActivity. It calls
 * neither finish nor closeAll, so it stays under the screen it starts.
 */
package jp.elbeza.ccnmsg.activity.reg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CocoBaseActivities;

/**
 * 初回画面（アカウントの無い端末）。新規登録かメールアドレスでのログインを選ぶ。
 */
public class IntroActivity extends CocoBaseActivities.CocoBaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_n_reg_intro);
	}

	public void handleButtons(View button) {
		// Any other id matches no case and does nothing.
		switch(button.getId()) {
		case R.id.i_btn_register:
			// 新規登録
			startActivity(new Intent(getBaseContext(), RegisterActivity.class));
			break;
		case R.id.i_btn_login:
			// ログイン（機種変更）
			startActivity(new Intent(getBaseContext(), LoginActivity.class));
			break;
		}
	}
}
