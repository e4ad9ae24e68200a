/*
 * Four-digit keypad screen that returns the entered code in the ba_passcode result extra. Two
 * intent flags pick the mode. Check mode accepts only the code stored by CocoDirector. Change mode
 * first verifies the current code and then falls into new-code entry. New-code entry asks twice
 * and returns only when both entries match. handleKeypad fills the passcode array at
 * current_code_index and marks a dot in the panel, deleteCode steps back one slot, and resetFields
 * clears the dots and the index.
 */
package jp.elbeza.ccnmsg.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.dialog.SimpleNotificationDialog;
import jp.elbeza.ccnmsg.common.CocoDirector;

/**
 * パスコードを入力するためのアクティビティ
 * 
 * 入力するためのモードとしては以下のものがある
 * 1.新規作成
 * 2.変更
 * 3.パスコードチェック
 * 
 */
public class InputPasscodeActivity extends FragmentActivity {
	public static final String BUNDLE_ARG_PASSCODE = "ba_passcode";
	public static final String BUNDLE_ARG_INPUT_FOR_PASS = "ba_for_pass";
	public static final String BUNDLE_ARG_INPUT_FOR_CHANGE = "ba_for_change";
	
	
	private boolean forPass = false;
	private boolean forChange = false;
	
	/**
	 * The first entry of a new code waiting for confirmation; null means the next full code is
	 * treated as the first entry.
	 */
	private String firstTry = null;
	/**
	 * Four slots, matching the four dot images that resetFields clears.
	 */
	private char [] passcode = new char[4];
	/**
	 * Slot for the next digit, from 0 to 4; reaching 4 triggers processing, and every outcome that
	 * keeps the screen open resets it to 0.
	 */
	private int current_code_index;
	
	private LinearLayout i_lay_code_panel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		forPass = getIntent().getBooleanExtra(BUNDLE_ARG_INPUT_FOR_PASS,false);
		forChange = getIntent().getBooleanExtra(BUNDLE_ARG_INPUT_FOR_CHANGE,false);
		
		// Slides the screen in from the bottom; every finishing path uses the matching exit
		// animation.
		overridePendingTransition( R.anim.enter_from_bottom, R.anim.stay_right_there );
		setContentView(R.layout.scr_n_passcode_panel);
	
		
		if (forPass){
			((TextView)findViewById(R.id.i_txt_passcode_msg)).setText(R.string.m_privacy_setting_input_passcode_for_pass);	
		}else{
			if(forChange){
				((TextView)findViewById(R.id.i_txt_passcode_msg)).setText(R.string.m_privacy_setting_input_passcode_for_change);
			}else{
				((TextView)findViewById(R.id.i_txt_passcode_msg)).setText(R.string.m_privacy_setting_input_passcode_for_new);
			}
		}
		
		firstTry = null;
		
		i_lay_code_panel = (LinearLayout)findViewById(R.id.i_lay_code_panel);
		resetFields();
	}
	
	public void deleteCode(View view){
		// At 0 there is nothing to remove; only the dot is cleared, and the stored char is
		// overwritten by the next key.
		if(current_code_index > 0){
			current_code_index--;
			((ImageView)i_lay_code_panel.getChildAt( current_code_index )).setImageDrawable(null);
		}
	}
	
	/** キーパッドの入力を受け取り、4桁揃ったらモードに応じて処理する
	 * @param view
	 */
	public void handleKeypad( View view ){
		// Any view id not in the switch stores the zero char.
		char acode = 0;
		switch ( view.getId() ){
	        case R.id.i_btn_1: acode='1'; break;
	        case R.id.i_btn_2: acode='2'; break;
	        case R.id.i_btn_3: acode='3'; break;
	        case R.id.i_btn_4: acode='4'; break;
	        case R.id.i_btn_5: acode='5'; break;
	        case R.id.i_btn_6: acode='6'; break;
	        case R.id.i_btn_7: acode='7'; break;
	        case R.id.i_btn_8: acode='8'; break;
	        case R.id.i_btn_9: acode='9'; break;
	        case R.id.i_btn_0: acode='0'; break;
        }
		passcode[current_code_index] = acode;
		((ImageView)i_lay_code_panel.getChildAt( current_code_index )).setImageResource( R.drawable.ico_n_black_dot_x );
		current_code_index++;
		
		if(current_code_index >= 4){
			// Joins the four chars in order, for example '3','0','7','2' becomes "3072".
			String fullcode = "";
			for(int i = 0; i < passcode.length; i++){
				fullcode += passcode[i];
			}
			
			// Check mode returns the code only if it matches the stored passcode. A wrong code
			// resets the fields and shows a dialog.
			if (forPass) {
				if (CocoDirector.getInstance().checkPasscode(fullcode)){
					Intent i = new Intent();
					i.putExtra(InputPasscodeActivity.BUNDLE_ARG_PASSCODE, fullcode);
					setResult(RESULT_OK, i);
					finish();
					overridePendingTransition( R.anim.stay_right_there, R.anim.exit_to_bottom );					
				} else {
					resetFields();
					//通知ダイアログを表示
					SimpleNotificationDialog failDialog = new SimpleNotificationDialog(
							null
							,getString( R.string.e_E_wrong_passcode )
							, new DialogInterface.OnClickListener(){
								@Override
								public void onClick( DialogInterface dialog,int which ){
									// The fields were already reset above, so dismissing the
									// dialog resets them again to the same empty state.
									resetFields();
								}
							} );
					failDialog.show(getSupportFragmentManager(), null);
				}
			} else {
			
				if (firstTry == null){
					// A correct current code clears forChange, so the next four digits go through
					// new-code entry; a wrong one shows a toast and stays in change mode.
					if(forChange){
						if (CocoDirector.getInstance().checkPasscode(fullcode)){
							((TextView)findViewById(R.id.i_txt_passcode_msg)).setText(R.string.m_privacy_setting_input_passcode_for_new);
							forChange = false;
						}else{
							Toast.makeText(getBaseContext(), R.string.e_privacy_setting_passcode_dont_match, Toast.LENGTH_LONG).show();
						}
						resetFields();
						return;
					}
					firstTry = fullcode;
					((TextView)findViewById(R.id.i_txt_passcode_msg)).setText(R.string.m_privacy_setting_confirm_passcode);
					resetFields();
				}
				else if (!firstTry.equals(fullcode)){
					firstTry = null;
					Toast.makeText(getBaseContext(), R.string.e_privacy_setting_passcode_dont_match, Toast.LENGTH_LONG).show();
					((TextView)findViewById(R.id.i_txt_passcode_msg)).setText(R.string.m_privacy_setting_input_passcode_for_new);
					resetFields();
				}
				else{
					Intent i = new Intent();
					i.putExtra(BUNDLE_ARG_PASSCODE, fullcode);
					setResult(RESULT_OK, i);
					finish();
					overridePendingTransition( R.anim.stay_right_there, R.anim.exit_to_bottom );
					return;
				}
			}
		}
	}
	
	/**
	 * Expects the panel's first four children to be ImageViews.
	 */
	private void resetFields(){
		current_code_index = 0;
		for (int i=0; i<4; i++){
			((ImageView)i_lay_code_panel.getChildAt( i )).setImageDrawable( null );
		}
	}
	
	public void cancelInput(View view){
		finish();
		overridePendingTransition( R.anim.stay_right_there, R.anim.exit_to_bottom );
	}
	
	@Override
	public void onBackPressed() {
		// Back closes through the default handling, using the same exit animation as cancel.
		super.onBackPressed();
		overridePendingTransition( R.anim.stay_right_there, R.anim.exit_to_bottom );
	}
}
