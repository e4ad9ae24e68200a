/*
 * Hosts the left-menu settings screens in one activity. A static factory builds an Intent that
 * carries a Menu value; onCreate reads it and places the matching fragment in R.id.content.
 * Fragments report back through IFragmentLoadListener, and onFragmentLoad sets the header title
 * from the fragment's type. Fragments can also replace one another in the same container, as
 * FragmentRegisterEmail does with FragmentCheckPassword, and onFragmentLoad also maps those
 * fragment types to titles.
 */
package jp.elbeza.ccnmsg.activity.leftmenu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CocoBaseActivities;
import jp.elbeza.ccnmsg.activity.main.IFragmentLoadListener;

public class LeftHiddenMenuActivity extends CocoBaseActivities.CocoBaseFragmentActivity implements IFragmentLoadListener {

    private static final String TAG = LeftHiddenMenuActivity.class.getSimpleName();

    /**
     * The extra key under which newIntent stores the Menu value and onCreate reads it back.
     */
    private static final String INTENT_PARAM_MENU = "intent_param_menu";

    private TextView mTitleTextView;

    /**
     * Enum constants are Serializable, which lets a value travel as an Intent extra and be read
     * with getSerializableExtra.
     */
    private enum Menu {
        NEWS,
        REGISTER_EMAIL,
        NOTIFICATION_SETTING,
        MANAGE_FRIEND,
        PRIVACY_SETTING,
        HELP,
        ABOUT
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP together, an instance of this activity already in the task is
     * brought forward with the activities above it cleared, instead of a second one being created.
     * Any extra bundle is merged into the same extras as the menu key.
     */
    public static Intent newIntent(Context context, Menu menu, Bundle extra){
        Intent intent = new Intent(context, LeftHiddenMenuActivity.class);
        intent.putExtra(INTENT_PARAM_MENU, menu);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if(extra != null){
            intent.putExtras(extra);
        }
        return intent;
    }

    // ニュース
    public static Intent newNewsIntent(Context context){
        return newIntent(context, Menu.NEWS, null);
    }

    // EMAIL
    public static Intent newRegisterEmailIntent(Context context){
        return newIntent(context, Menu.REGISTER_EMAIL, null);
    }

    // EMAIL
    public static Intent newRegisterEmailIntent(Context context, Bundle extra){
        return newIntent(context, Menu.REGISTER_EMAIL, extra);
    }

    //　メッセージ通知
    public static Intent newNotificationSettingIntent(Context context){
        return newIntent(context, Menu.NOTIFICATION_SETTING, null);
    }

    // 友達管理
    public static Intent newManageFriendIntent(Context context){
        return newIntent(context, Menu.MANAGE_FRIEND, null);
    }

    // プライバシー設定
    public static Intent newPrivacySettingIntent(Context context){
        return newIntent(context, Menu.PRIVACY_SETTING, null);
    }

    // ヘルプ
    public static Intent newHelpIntent(Context context){
        return newIntent(context, Menu.HELP, null);
    }

    public static Intent newAboutIntent(Context context){
        return newIntent(context, Menu.ABOUT, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_left_hidden_menu);
        mTitleTextView = (TextView) findViewById(R.id.header_title_text_view);

        // On recreation the fragment manager restores the fragment that was showing, so adding one
        // again here would stack a second fragment in the container.
        if(savedInstanceState == null){
            Menu menu = (Menu) getIntent().getSerializableExtra(INTENT_PARAM_MENU);
            // An intent without a menu extra leaves the content area empty.
            if(menu != null){
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmetTransaction = fragmentManager.beginTransaction();
                Fragment fragment;
                if(menu.equals(Menu.NEWS)){
                    fragment = FragmentNews.newInstance();
                }
                else if(menu.equals(Menu.REGISTER_EMAIL)){
                    fragment = FragmentRegisterEmail.newInstance();
                }
                else if(menu.equals(Menu.NOTIFICATION_SETTING)){
                    fragment = FragmentAlarmSetting.newInstance();
                }
                else if(menu.equals(Menu.MANAGE_FRIEND)){
                    fragment = FragmentManageFriends.newInstance();
                }
                else if(menu.equals(Menu.PRIVACY_SETTING)){
                    fragment = FragmentPrivacySetting.newInstance();
                }
                else if(menu.equals(Menu.HELP)){
                    fragment = FragmentHelp.newInstance();
                }
                else if(menu.equals(Menu.ABOUT)){
                    fragment = FragmentAbout.newInstance();
                }
                // 未設定 default
                else{
                    fragment = FragmentAbout.newInstance();
                }
                // replace removes any fragment already in R.id.content, and the commit adds no
                // back-stack entry.
                fragmetTransaction.replace(R.id.content, fragment);
                fragmetTransaction.commit();
            }
        }
    }

    @Override
    public void onFragmentLoad(Fragment fragment) {
        // ChangeEmailFragment shares the register-email title, and FragmentCheckPassword and
        // ChangePasswordFragment have their own titles, so the header follows fragments swapped in
        // after onCreate.
        int textResourceId = 0;
        if(fragment instanceof FragmentAbout){
            textResourceId = R.string.l_about_title;
        }
        else if(fragment instanceof FragmentHelp){
            textResourceId = R.string.l_help_title;
        }
        else if(fragment instanceof FragmentPrivacySetting){
            textResourceId = R.string.l_privacy_setting_title;
        }
        else if(fragment instanceof FragmentManageFriends){
            textResourceId = R.string.l_manage_friends_title;
        }
        else if(fragment instanceof FragmentAlarmSetting){
            textResourceId = R.string.l_push_alarm_setting_title;
        }
        else if(fragment instanceof FragmentRegisterEmail){
            textResourceId = R.string.l_register_email_title;
        }
        else if(fragment instanceof FragmentNews){
            textResourceId = R.string.l_news_title;
        }
        else if(fragment instanceof FragmentCheckPassword){
            textResourceId = R.string.l_register_email_check_password_title;
        }
        else if(fragment instanceof ChangePasswordFragment){
            textResourceId = R.string.l_register_password_title;
        }
        else if(fragment instanceof ChangeEmailFragment){
            textResourceId = R.string.l_register_email_title;
        }

        // The title is set on every call, so each newly loaded fragment replaces the previous
        // heading.
        mTitleTextView.setText(textResourceId);

    }
}
