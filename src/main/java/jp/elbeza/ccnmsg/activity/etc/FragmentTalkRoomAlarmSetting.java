/*
 * Edits the notification type and sound of one talk room. The room is loaded from the talk list
 * database by "ba_tid", and its sound falls back to the global push sound. The current choices are
 * shown, and the save button stays disabled until a choice differs from the stored one. Saving
 * sends a config request through TalkThread; on success the new ptype and btype are returned as
 * the result and the activity finishes.
 */
package jp.elbeza.ccnmsg.activity.etc;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CommonBaseFragment;
import jp.elbeza.ccnmsg.activity.dialog.SimpleCheckListDialog;
import jp.elbeza.ccnmsg.activity.dialog.WaitingDialog;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.common.PushSettingData;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.talk.TalkListDbManager;
import jp.elbeza.ccnmsg.service.talk.TalkModels;
import jp.elbeza.ccnmsg.service.talk.TalkThread;
import jp.elbeza.ccnmsg.utility.SoundEffectManager;

public class FragmentTalkRoomAlarmSetting extends CommonBaseFragment {

	private SoundEffectManager mSoundEffectManager;
	private String[] soundEffectNames;

	/**
	 * Index into soundEffectNames of the confirmed tone.
	 */
	private int soundEffectIndex;
	private String currentSelectedTone;
	private int currentSelectedType;

	/**
	 * Index of the tone last tapped in the dialog; it is confirmed only by the dialog's OK button.
	 */
	private int temp_sound_selection;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.scr_n_etc_talk_room_alarm_setting;
	}

	private TalkModels.TalkRoomModel setting;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Bundle arguments = getArguments();
		if (arguments != null) {
			mSoundEffectManager = new SoundEffectManager(getActivity(), false);
			final String tid = arguments.getString("ba_tid");
			final TalkListDbManager tdb = CocoDirector.getInstance().getTalkListDbManager();
			setting = tdb.getTalkData(tid);
			final PushSettingData push_data = CocoDirector.getPushSettingData(getActivity());

			// Fills in the push default, so the tone lookup below has a code to resolve.
			if (setting.btype == null) {
				setting.btype = push_data.pushsound;
			}
			soundEffectNames = mSoundEffectManager.getSoundEffectsList();
			soundEffectIndex = mSoundEffectManager.getSoundEffectId(setting.btype);
			((TextView) findViewById(R.id.i_txt_selected_tone)).setText(soundEffectNames[soundEffectIndex]);

			currentSelectedTone = setting.btype;
			currentSelectedType = setting.getAlarmIndex();

			RadioGroup i_grp_alarm_type = (RadioGroup) findViewById(R.id.i_grp_alarm_type);
			// Checks a radio button by adding the type index to the first button's id; for
			// example, type 2 checks i_cbx_alarm_type_0 + 2. This works only if the four ids are
			// consecutive in order.
			i_grp_alarm_type.check(R.id.i_cbx_alarm_type_0 + currentSelectedType);

			// Nothing has changed yet, so saving starts disabled.
			findViewById(R.id.i_btn_save).setEnabled(false);
		}
	}

	@Override
	protected void handleButtons(View button, int id) {
		switch (id) {
		case R.id.i_cbx_alarm_type_0:
		case R.id.i_cbx_alarm_type_1:
		case R.id.i_cbx_alarm_type_2:
			// The same id arithmetic gives types 0 to 2, and each of these allows choosing a tone.
			currentSelectedType = id - R.id.i_cbx_alarm_type_0;
			findViewById(R.id.i_btn_alarm_tone).setEnabled(true);
			break;
		case R.id.i_cbx_alarm_type_3:
			// Type 3 disables the tone button.
			currentSelectedType = 3;
			findViewById(R.id.i_btn_alarm_tone).setEnabled(false);
			break;
		case R.id.i_btn_alarm_tone:
			temp_sound_selection = soundEffectIndex;
			new SimpleCheckListDialog(getString(R.string.l_push_alarm_sound), soundEffectNames, soundEffectIndex,
					// DialogのOKボタンのカスタムリスナを登録
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// temp_sound_selection holds the last item tapped in the list, or the
							// dialog's initial index if none was tapped.
							soundEffectIndex = temp_sound_selection;
							currentSelectedTone = mSoundEffectManager.getSoundEffectCode(soundEffectIndex);
							((TextView) findViewById(R.id.i_txt_selected_tone)).setText(soundEffectNames[soundEffectIndex]);
							checkSaveButtonStatus();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							temp_sound_selection = which;
							// Plays a preview of each tapped tone.
							mSoundEffectManager.playSoundEffects(temp_sound_selection);
						}
					}).show(getFragmentManager(), null);
			break;
		case R.id.i_btn_save:
			final WaitingDialog wait_dialog = WaitingDialog.newInstance(getString(R.string.m_common_wait_for_new_talk_room));
			wait_dialog.show(getFragmentManager(), null);
			final TalkThread t = new TalkThread("/rpc/talk/thread/config");
			t.addParam("tid", setting.tid);
			t.addParam("ptype", TalkModels.TalkRoomModel.getAlarmType(currentSelectedType));
			t.addParam("btype", currentSelectedTone);

			// The room's rtime is sent back unchanged.
			t.addParam("rtime", setting.rtime);

			t.setCompleteListener(new CocoCompleteListener() {

				@Override
				public void onComplete(CocoResultModel result, Object obj) {

					// The dialog closes whatever the result. On failure the screen stays open and
					// no message is shown.
					wait_dialog.dismiss();
					if (result.isSuccess()) {
						final Intent data = new Intent();
						data.putExtra("ba_ptype", TalkModels.TalkRoomModel.getAlarmType(currentSelectedType));
						data.putExtra("ba_btype", currentSelectedTone);
						getActivity().setResult(Activity.RESULT_OK, data);
						finish();
					}
				}
			});
			t.start();

			break;
		}
		// Runs after every handled click, including save, so the enabled state always reflects the
		// latest choices.
		checkSaveButtonStatus();
	}

	/**
	 * 保存ボタンの非活性化 設定が現在と同じであれば、ボタンを非活性化する。
	 */
	private void checkSaveButtonStatus() {
		// Disabled when the type index matches the stored one and the tone is null or equal to the
		// stored code. For example, after choosing stored type 1 and stored tone again, saving
		// stays off.
		if (setting.getAlarmIndex() == currentSelectedType && (currentSelectedTone == null ? true : currentSelectedTone.equals(setting.btype))) {
			findViewById(R.id.i_btn_save).setEnabled(false);
		} else {
			findViewById(R.id.i_btn_save).setEnabled(true);
		}
	}
}
