/*
 * Shows and edits the push-notification settings, keeping the working copy in push_data.
 * onActivityCreated loads push_data, maps its stored sound code to a position in the sound list,
 * and fills the checkboxes and the do-not-disturb text. The sound dialog, the sleep-mode dialog
 * and the checkbox listener change push_data or view visibility while the screen is open. onPause
 * copies the checkbox states into push_data and sends every field in one SettingThread request.
 * Only after the server reports success is the data stored locally through CocoDirector.
 */
package jp.elbeza.ccnmsg.activity.leftmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.dialog.SimpleCheckListDialog;
import jp.elbeza.ccnmsg.activity.dialog.SimpleConfirmDialog;
import jp.elbeza.ccnmsg.activity.dialog.SleepModeDialog;
import jp.elbeza.ccnmsg.activity.main.IFragmentLoadListener;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.common.PushSettingData;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.setting.SettingThread;
import jp.elbeza.ccnmsg.utility.SoundEffectManager;

public class FragmentAlarmSetting extends Fragment implements View.OnClickListener {

	private static final String TAG = FragmentAlarmSetting.class.getSimpleName();
	/**
	 * Set to true only when the user presses the positive button of the sound list. It decides
	 * whether allChangePushsound is sent at all, and it is never reset for the life of this
	 * fragment.
	 */
	private boolean allChangeModifed = false;
	/**
	 * Holds the answer to the "apply to all" question. Each tapped list item asks the question
	 * again, so the last answer given wins.
	 */
	private boolean allChangePushsound = false;
	private PushSettingData push_data;
	

	private TextView mAlarmSountTextView;
	private TextView mSleepTimeTextView;
	private CheckBox mInAppAlarmCheckBox;
	private CheckBox mInAppSoundCheckBox;
	private CheckBox mInAppVibeCheckBox;
	private CheckBox mAlarmCheckBox;

	private View mAlarmSoundContainer;
	private View mSleepTimeContainer;

	private SoundEffectManager mSoundEffectManager;
	private String[] soundEffectNames;
	/**
	 * soundEffectIndex is the committed position in soundEffectNames. temp_sound_selection is the
	 * pending position while the sound list is open.
	 */
	private int soundEffectIndex;
	private int temp_sound_selection;

	private IFragmentLoadListener mIFragmentLoadListener;

	public static FragmentAlarmSetting newInstance() {
		FragmentAlarmSetting fragViewProfile = new FragmentAlarmSetting();

		return fragViewProfile;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof IFragmentLoadListener) {
			mIFragmentLoadListener = (IFragmentLoadListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_alarm_setting, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mAlarmCheckBox = (CheckBox) view.findViewById(R.id.i_cbx_alarm);
		// check_checker is shared by the two master checkboxes and tells them apart by view id.
		mAlarmCheckBox.setOnCheckedChangeListener(check_checker);

		mAlarmSountTextView = (TextView) view.findViewById(R.id.i_txt_cur_alarm);
		mSleepTimeTextView = (TextView) view.findViewById(R.id.i_txt_sleep_time);

		mInAppAlarmCheckBox = (CheckBox) view.findViewById(R.id.i_cbx_inapp_alarm);
		mInAppAlarmCheckBox.setOnCheckedChangeListener(check_checker);

		mInAppSoundCheckBox = (CheckBox) view.findViewById(R.id.i_cbx_inapp_sound);
		mInAppVibeCheckBox = (CheckBox) view.findViewById(R.id.i_cbx_inapp_vib);

		mAlarmSoundContainer = view.findViewById(R.id.i_btn_alarm_sound);
		mSleepTimeContainer = view.findViewById(R.id.i_btn_sleep_mode);

		mSleepTimeContainer.setOnClickListener(this);
		view.findViewById(R.id.i_btn_alarm_sound).setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (mIFragmentLoadListener != null) {
			mIFragmentLoadListener.onFragmentLoad(this);
		}

		getView();

		// Built here rather than in onViewCreated because it needs the Activity.
		mSoundEffectManager = new SoundEffectManager(getActivity(), false);

		push_data = CocoDirector.getPushSettingData(getActivity());
		soundEffectNames = mSoundEffectManager.getSoundEffectsList();
		soundEffectIndex = mSoundEffectManager.getSoundEffectId(push_data.pushsound);
		// Writes back the code for the resolved index, so the value sent later matches the name
		// shown in the list.
		push_data.pushsound = mSoundEffectManager.getSoundEffectCode(soundEffectIndex);

		mAlarmCheckBox.setChecked(push_data.pushyn);
		mAlarmSountTextView.setText(soundEffectNames[soundEffectIndex]);

		setDoNotDisturbDisplay(push_data.pushngstart, push_data.pushngend);

		mInAppSoundCheckBox.setChecked(push_data.inapppushsound);
		mInAppAlarmCheckBox.setChecked(push_data.inapppushyn);
		mInAppVibeCheckBox.setChecked(push_data.inapppushvibration);

		// setChecked only notifies check_checker when the state actually changes. These calls
		// therefore hide the dependent rows directly when a stored flag is off.
		if (!push_data.pushyn)
			showMainAlarmsDisplay(View.GONE);

		if (!push_data.inapppushyn)
			showInAppAlarmsDisplay(View.GONE);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.i_btn_alarm_sound:
			// Seeding with the current index means pressing the positive button without tapping a
			// row keeps the current sound.
			temp_sound_selection = soundEffectIndex;

			SimpleCheckListDialog dialog_sCheck = new SimpleCheckListDialog(getString(R.string.l_push_alarm_sound),
					soundEffectNames, soundEffectIndex,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The choice is read from temp_sound_selection, not from which,
							// because the item listener only records a row once the confirm dialog
							// is answered.
							soundEffectIndex = temp_sound_selection;
							push_data.pushsound = mSoundEffectManager.getSoundEffectCode(soundEffectIndex);
							allChangeModifed = true;

							mAlarmSountTextView.setText(soundEffectNames[soundEffectIndex]);
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {

							// Plays the tapped row's sound as a preview before asking the
							// follow-up question.
							mSoundEffectManager.playSoundEffects(which);

							final int sound_effect_index = which;

							final AlertDialog choice_dialog = (AlertDialog) dialog;

							SimpleConfirmDialog confirmDialog;

							// Both buttons record the tapped row as pending and differ only in
							// allChangePushsound. If the dialog is dismissed without pressing
							// either button, temp_sound_selection keeps its earlier value.
							confirmDialog = new SimpleConfirmDialog(
									null,
									getString(R.string.m_push_set_sound_to_all),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											temp_sound_selection = sound_effect_index;
											allChangePushsound = true;
										}
									}, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											temp_sound_selection = sound_effect_index;
											allChangePushsound = false;
										}
									}, new DialogInterface.OnDismissListener() {

										@Override
										public void onDismiss(DialogInterface dialog) {
											// Restores the list's check mark to the pending row.
											// For example, if the current row is 2 and the user
											// taps 5 and then cancels, temp stays 2 and row 2 is
											// checked again.
											choice_dialog.getListView().setItemChecked(temp_sound_selection, true);
										}
									});
							confirmDialog.show(getFragmentManager(), null);
						}
					});
			dialog_sCheck.show(getFragmentManager(), null);

			break;
		case R.id.i_btn_sleep_mode:

			new SleepModeDialog(push_data.pushngstart, push_data.pushngend, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Dialog d = (Dialog) dialog;

					Spinner spi_start = (Spinner) d.findViewById(R.id.i_spi_start_time);
					Spinner spi_end = (Spinner) d.findViewById(R.id.i_spi_end_time);

					// The spinner items are cast to String, so their adapters must hold strings.
					String start = (String) spi_start.getSelectedItem();
					String end = (String) spi_end.getSelectedItem();

					// The display is updated whatever happens. When start equals end the period
					// counts as off, and both fields become null.
					if (setDoNotDisturbDisplay(start, end)) {
						push_data.pushngstart = start;
						push_data.pushngend = end;
					} else {
						push_data.pushngend = push_data.pushngstart = null;
					}
				}
			}).show(getActivity().getSupportFragmentManager(), null);
			break;
		}
	}

	private CompoundButton.OnCheckedChangeListener check_checker = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checking a master box shows its dependent rows and unchecking hides them. Hidden
			// checkboxes keep their state and are still saved.
			int visibility = isChecked ? View.VISIBLE : View.GONE;

			if (buttonView.getId() == R.id.i_cbx_alarm) {
				showMainAlarmsDisplay(visibility);

			} else if (buttonView.getId() == R.id.i_cbx_inapp_alarm) {
				showInAppAlarmsDisplay(visibility);
			}
		}

	};

	private void showMainAlarmsDisplay(int visibility) {
		mAlarmSoundContainer.setVisibility(visibility);
		mSleepTimeContainer.setVisibility(visibility);
	}

	private void showInAppAlarmsDisplay(int visibility) {
		mInAppSoundCheckBox.setVisibility(visibility);
		mInAppVibeCheckBox.setVisibility(visibility);
	}

	// Shows the do-not-disturb period; returns false when it is off
	private boolean setDoNotDisturbDisplay(String start, String end) {

		boolean isOff = false;
		// Equal start and end times are treated as an empty period and shown as off.
		if (start == null || end == null || start.equals(end))
			isOff = true;

		if (isOff)
			mSleepTimeTextView.setText(R.string.l_push_sleep_mode_off);
		else
			mSleepTimeTextView.setText(start + "~" + end);

		return !isOff;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves on every pause, so a request is sent even when nothing has changed.
		saveAlarmSetting();
	}

	private void saveAlarmSetting() {
		// The checkbox states are read only here. The sound and sleep fields were already written
		// by the dialogs.
		push_data.pushyn = mAlarmCheckBox.isChecked();
		push_data.inapppushyn = mInAppAlarmCheckBox.isChecked();
		push_data.inapppushsound = mInAppSoundCheckBox.isChecked();
		push_data.inapppushvibration = mInAppVibeCheckBox.isChecked();

		SettingThread t = new SettingThread("/rpc/setting/push/changepushset");

		t.addParam("pushyn", push_data.pushyn);
		t.addParam("pushsound", push_data.pushsound);
		t.addParam("inapppushyn", push_data.inapppushyn);
		t.addParam("inapppushsound", push_data.inapppushsound);
		t.addParam("inapppushvibration", push_data.inapppushvibration);
		t.addParam("pushngstart", push_data.pushngstart);
		t.addParam("pushngend", push_data.pushngend);

		// Once a sound has been confirmed, every later pause sends the flag again, because neither
		// flag is ever cleared.
		if (allChangeModifed)
			t.addParam("allChangePushsound", allChangePushsound);

		t.setCompleteListener(new CocoCompleteListener() {

			@Override
			public void onComplete(CocoResultModel result, Object obj) {
				// The local copy is updated only when the request succeeds and the returned object
				// is true. The second argument is true only when a new sound was confirmed with
				// the "all" answer.
				if (result.isSuccess()) {
					boolean success = (Boolean) obj;
					if (success)
						CocoDirector.getInstance().savePushSettingData(push_data,
								allChangeModifed && allChangePushsound);
				}
			}
		});

		t.start();
	}

}
