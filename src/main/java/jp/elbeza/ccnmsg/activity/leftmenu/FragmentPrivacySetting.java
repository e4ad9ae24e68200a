/*
 * Lets the user turn a passcode on or off and delete all talk history. The checkbox mirrors
 * whether a passcode key exists in the default shared preferences. Checking it with none stored
 * opens InputPasscodeActivity, and unchecking it removes the key at once. The retype button opens
 * the same activity to change the passcode. onActivityResult then saves the returned passcode
 * through CocoDirector, or on cancel restores the checkbox to lastChecked. Deleting asks for
 * confirmation first, and an OK result clears the history.
 */
package jp.elbeza.ccnmsg.activity.leftmenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CocoBaseActivities;
import jp.elbeza.ccnmsg.activity.InputPasscodeActivity;
import jp.elbeza.ccnmsg.activity.dialog.ConfirmDialogFragment;
import jp.elbeza.ccnmsg.activity.main.IFragmentLoadListener;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.utility.Flurry;

public class FragmentPrivacySetting extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

	/**
	 * Checkbox state to restore if passcode entry is cancelled.
	 */
	private boolean lastChecked;
	private IFragmentLoadListener mIFragmentLoadListener;
	private CheckBox mPasscodeCheckBox;
	private Button mRetypePasscodeButton;
	
    public static FragmentPrivacySetting newInstance() {
    	FragmentPrivacySetting fragment = new FragmentPrivacySetting();
        return fragment;
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	if(activity instanceof IFragmentLoadListener) {
    		mIFragmentLoadListener = (IFragmentLoadListener) activity;
    	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_privacy_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.i_btn_delete_all_talk).setOnClickListener(this);
        
        mPasscodeCheckBox = (CheckBox) view.findViewById(R.id.i_cbx_passcode_on);
        mPasscodeCheckBox.setOnCheckedChangeListener(this);
        mPasscodeCheckBox.setOnCheckedChangeListener(this);
        
        mRetypePasscodeButton = (Button) view.findViewById(R.id.i_btn_retype_passcode);
        mRetypePasscodeButton.setOnClickListener(this);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(mIFragmentLoadListener != null){
			mIFragmentLoadListener.onFragmentLoad(this);
		}

		Context context = getActivity();

		final String passcode = PreferenceManager.getDefaultSharedPreferences(context).getString("jp.elbeza.ccnmsg.pref.passcode", null);
		// Any stored value, even an empty one, counts as on; only a missing key means off.
		boolean passcode_on = passcode != null ? true : false;

		// This can fire onCheckedChanged, but with the stored state already matching, the callback
		// starts no entry screen.
		mPasscodeCheckBox.setChecked(passcode_on);
		
		if(passcode_on) {
			mRetypePasscodeButton.setVisibility(View.VISIBLE);
		} else {
			mRetypePasscodeButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		FragmentManager fm;
		switch (v.getId()) {
		case R.id.i_btn_retype_passcode: {
			lastChecked = mPasscodeCheckBox.isChecked();
			Intent i2 = new Intent(getActivity(), InputPasscodeActivity.class);
			i2.putExtra("ba_for_change", true);
			// The checkbox path uses the same request code, so both paths land in the same branch
			// of onActivityResult.
			this.startActivityForResult(i2, 37681);
			// The temporary unlock set before leaving is cleared in onResume when the fragment
			// returns.
			CocoBaseActivities.unlockTemporarily();
		}
			break;

		case R.id.i_btn_delete_all_talk:
			final String message = getString(R.string.m_privacy_setting_want_to_delete_all_talk);
			fm = getChildFragmentManager();
			// onActivityResult treats this request code together with RESULT_OK as confirmation to
			// delete.
			ConfirmDialogFragment.newInstance(this, CONFIRM_DIALOG_REQUSET_CODE, message).show(fm, ConfirmDialogFragment.DIALOG_TAG);
			break;
		
		default:
			break;
		}
	}

	private static final int CONFIRM_DIALOG_REQUSET_CODE = 7654;

	@Override
	public void onResume() {
		CocoBaseActivities.removeTemporaryUnlock();
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 37681) {
			// Cancel puts the checkbox back. On the checkbox path lastChecked is false, so the box
			// unchecks, and onCheckedChanged then hides the button and removes the key.
			if (resultCode == Activity.RESULT_CANCELED) {
				mPasscodeCheckBox.setChecked(lastChecked);
			} else {
				Flurry.rec(Flurry.Event.SETTING_PRIVACYFILTER);
				// The new passcode comes back under "ba_passcode" and is stored through the
				// director.
				String password = data.getStringExtra("ba_passcode");
				CocoDirector.getInstance().savePasscode(password);
				mRetypePasscodeButton.setVisibility(View.VISIBLE);
			}
		} else if (requestCode == CONFIRM_DIALOG_REQUSET_CODE && resultCode == Activity.RESULT_OK) {
			CocoDirector.getInstance().deleteAllTalkHistory();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Context c = getActivity();
		String password = PreferenceManager.getDefaultSharedPreferences(c).getString("jp.elbeza.ccnmsg.pref.passcode", null);
        boolean passcode_on = password != null ? true : false;
        // Only a check with no stored passcode starts entry; checking while a passcode exists does
        // nothing.
        if(isChecked) {
        	if(!passcode_on) {
        		lastChecked = false;
            	Intent i2 = new Intent(getActivity(), InputPasscodeActivity.class);
    			this.startActivityForResult(i2, 37681);
    			CocoBaseActivities.unlockTemporarily();
        	}
        } else {
        	// Unchecking removes the stored passcode immediately, without any confirmation.
        	mRetypePasscodeButton.setVisibility(View.GONE);
        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
			editor.remove("jp.elbeza.ccnmsg.pref.passcode");
			editor.commit();
        }
	}
}
