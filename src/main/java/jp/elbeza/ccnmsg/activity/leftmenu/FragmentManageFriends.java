/*
 * Friend-settings screen with a checkbox for the server's "automeadd" option and two buttons that
 * open SimpleListActivity on the hidden list or the block list. The checkbox starts from the
 * default shared preferences, or true when the key is absent. Toggling it sends the new value to
 * the server, and the preference is written only after the server confirms.
 */
package jp.elbeza.ccnmsg.activity.leftmenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.main.IFragmentLoadListener;
import jp.elbeza.ccnmsg.activity.simplelist.SimpleListActivity;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.setting.SettingThread;

public class FragmentManageFriends extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    @SuppressWarnings("unused")
    private static final String TAG = FragmentManageFriends.class.getSimpleName();

    private IFragmentLoadListener mIFragmentLoadListener;

    private CheckBox mAllowRecommendationCheckBox;
    
    public static FragmentManageFriends newInstance() {
        FragmentManageFriends frag = new FragmentManageFriends();

        return frag;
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
        View root = inflater.inflate(R.layout.fragment_manage_friends, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAllowRecommendationCheckBox = (CheckBox) view.findViewById(R.id.i_cbx_allow_recommendation);
        // The listener is attached here, before onActivityCreated restores the saved value. A
        // restored value that differs from the layout's initial state therefore also fires
        // onCheckedChanged and sends a request.
        mAllowRecommendationCheckBox.setOnCheckedChangeListener(this);
        
        view.findViewById(R.id.i_btn_hidden_list).setOnClickListener(this);
        view.findViewById(R.id.i_btn_block_list).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mIFragmentLoadListener != null) {
            mIFragmentLoadListener.onFragmentLoad(this);
        }
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The default of true applies until the first confirmed change is saved.
        mAllowRecommendationCheckBox.setChecked(pref.getBoolean("jp.elbeza.ccnmsg.pref.automeadd", true));
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        
        Intent i = new Intent(getActivity(), SimpleListActivity.class);
        // Four animation resources passed to the list screen under "ba_anim"; the list screen
        // decides how they are used.
        i.putExtra("ba_anim", new int[] { 
                    R.anim.enter_from_right, R.anim.exit_to_back, R.anim.enter_from_back, R.anim.exit_to_right });

        // Only the two list buttons register this listener, so the id is one of the two cases;
        // each case sets the screen title and the list type.
        switch (id) {
            case R.id.i_btn_hidden_list:
                i.putExtra("ba_title", getString(R.string.l_manage_friends_hidden_list));
                i.putExtra("ba_type", SimpleListActivity.ListType.HIDDEN_LIST);
                break;

            case R.id.i_btn_block_list:
                i.putExtra("ba_title", getString(R.string.l_manage_friends_block_list));
                i.putExtra("ba_type", SimpleListActivity.ListType.BLOCK_LIST);
                break;
        }
        
        startActivity(i);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        // The application context is taken now, while the fragment is still attached.
        final Context appContext = getActivity().getApplicationContext();
        SettingThread t = new SettingThread("/rpc/setting/friend/changeautoregist");
        t.addParam("automeadd", isChecked);

        t.setCompleteListener(new CocoCompleteListener() {
            @Override
            public void onComplete(CocoResultModel result, Object obj) {
                
                // The preference is saved only when the call succeeds and the payload is true.
                // Otherwise the preference keeps its old value, which the next onActivityCreated
                // restores to the checkbox.
                if (result.isSuccess() && (Boolean) obj) {
                    // The application context stays valid even if the fragment is detached
                    // before the reply arrives.
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
                    // commit writes synchronously, on the thread that delivers the server reply.
                    pref.edit().putBoolean("jp.elbeza.ccnmsg.pref.automeadd", isChecked).commit();
                }
            }
        });
        
        t.start();
    }
}
