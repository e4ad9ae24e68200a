/*
 * Builds and runs the drop-down settings panel of a talk room. The panel is a grid of action
 * buttons pinned to the top of a holder FrameLayout, and a history-edit bar is created on demand
 * at the bottom of the same holder. The constructor inflates the panel once and fills it from the
 * room's type and tid, and show() relabels the alarm, block and filter buttons from current room
 * state each time the panel opens. All grid buttons share one click listener that dispatches on
 * the string resource id stored as each button's tag, so relabeling a button also changes what it
 * does. Actions that open other screens use request codes 37691, 37692 and 37680, and the owning
 * TalkActivity must forward those results to onActivityResult here, which saves room settings
 * through the talk list database manager.
 */
package jp.elbeza.ccnmsg.activity.talk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.dialog.SimpleConfirmDialog;
import jp.elbeza.ccnmsg.activity.dialog.SimpleNotificationDialog;
import jp.elbeza.ccnmsg.activity.etc.SimpleViewActivity;
import jp.elbeza.ccnmsg.activity.simplelist.SimpleListActivity;
import jp.elbeza.ccnmsg.common.COCO_Variables;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.group.GroupModel;
import jp.elbeza.ccnmsg.service.group.GroupThread;
import jp.elbeza.ccnmsg.service.talk.TalkListDbManager;
import jp.elbeza.ccnmsg.service.talk.TalkModels;
import jp.elbeza.ccnmsg.service.talk.TalkThread;
import jp.elbeza.ccnmsg.view.AutoClickButton;

import org.json.JSONArray;
import org.json.JSONException;

public class TalkPullDownMenu {
    private final static int NUM_OF_BUTTONS_PER_ROW = 4;

    /**
     * Inflated panel, created once by getPullDownView and reused afterwards. The other methods use
     * it without a null check, which works because the constructor always builds it.
     */
    private View menu = null;
    /**
     * Owning screen. Its talk_data is read for the room's type, tid, group id and participants,
     * and is changed in place when settings or members change.
     */
    private TalkActivity activity = null;
    /**
     * Holder frame. It is shown together with the panel and hidden either at once or after the
     * hide animation ends, and it also hosts the history-edit bar.
     */
    private FrameLayout parent = null;
    /**
     * Each animation is built on first use and reused for later shows and hides.
     */
    private TranslateAnimation showAnimation = null, hideAnimation = null;
    /**
     * History-edit bar. It stays null until the history button is first pressed and
     * toggleHistoryEditButtons inflates it.
     */
    private LinearLayout chatHistoryEditButton = null;

    private LinearLayout memberslist_layout;

    /**
     * One grid entry. btnId becomes the view id that modifyButton looks up, and textId is both the
     * label and the tag that button_clicker switches on.
     */
    private class ButtonData {
        public int btnId, iconId, textId;
        public View.OnClickListener listener;

        public ButtonData(int _btnId, int _iconId, int _textId, View.OnClickListener _listener) {
            btnId = _btnId;
            iconId = _iconId;
            textId = _textId;
            listener = _listener;
        }
    }

    /**
     * Attaches the panel to the top of the holder at full width. The panel starts GONE, so nothing
     * appears until show() is called.
     */
    public TalkPullDownMenu(TalkActivity _parent, FrameLayout _holder) {
        activity = _parent;
        parent = _holder;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        _holder.addView(getPullDownView(), params);
    }

    /**
     * Inflates the panel and builds its buttons and title only on the first call; later calls
     * return the same view.
     */
    private View getPullDownView() {
        if (menu == null) {
            menu = LayoutInflater.from(activity).inflate(R.layout.cmp_n_talk_pulldown_menu, null);
            setButtons();
            setTitle();
            // An alarm index of 3 puts the alarm-off icon at the right of the title, and any other
            // index clears it. onActivityResult applies the same rule after the alarm screen
            // returns.
            if(activity.talk_data.getAlarmIndex() != 3) {
                ((TextView)menu.findViewById(R.id.i_txt_title)).setCompoundDrawablesWithIntrinsicBounds(0, 0,0, 0);
            }else{
                ((TextView)menu.findViewById(R.id.i_txt_title)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_n_talk_title_alarm_off, 0);
            }

            menu.setVisibility(View.GONE);
        }
        return menu;
    }

    /**
     * Reports only the panel's visibility, not that of the holder or the history-edit bar.
     */
    public boolean isShown() {
        return menu.getVisibility() == View.VISIBLE;
    }

    /**
     * Makes the holder and panel visible before relabeling. If asked, it then slides the panel
     * into place from one panel height above over 200 ms.
     */
    public void show(boolean _with_animation) {
        parent.setVisibility(View.VISIBLE);
        menu.setVisibility(View.VISIBLE);

        // Relabels the alarm, block and filter buttons on every open, reading talk_data, the
        // friend relation and screener_on at that moment.
        modifyButtons();

        if (_with_animation) {
            if (showAnimation == null) {
                // Y moves from -1.0 to 0 of the panel's own height, so the panel enters from above
                // its final place.
                showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0f);
                showAnimation.setDuration(200);
            }
            menu.startAnimation(showAnimation);

            // Only the animated path hides the history-edit bar here, and it hides it at once
            // without the slide-out.
            if (chatHistoryEditButton != null) {
                chatHistoryEditButton.setVisibility(View.GONE);
            }
        }
    }

    public void hide(boolean _with_animation) {
        // Without animation, the holder and the history bar are hidden immediately. With
        // animation, the holder is hidden only in onAnimationEnd, so it stays visible for the 200
        // ms slide.
        menu.setVisibility(View.GONE);

        if (!_with_animation) {
            parent.setVisibility(View.GONE);
            if (chatHistoryEditButton != null) {
                chatHistoryEditButton.setVisibility(View.GONE);
            }
        } else {
            if (hideAnimation == null) {
                // Reverse of the show slide: Y moves from 0 to -1.0 of the panel height, ending
                // above its place.
                hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1.0f);
                hideAnimation.setDuration(200);
                hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        parent.setVisibility(View.GONE);
                    }
                });
            }
            menu.startAnimation(hideAnimation);

            if (chatHistoryEditButton != null && chatHistoryEditButton.getVisibility() == View.VISIBLE) {
                // Closes an open history bar through the same toggle, so it slides out and the
                // temporary history file is deleted.
                toggleHistoryEditButtons();
            }
        }
    }

    /**
     * Falls back to an empty title when activity is null. The invite result path calls this again
     * on the UI thread after the room title changes.
     */
    public void setTitle() {
        String title = "";
        if (activity != null) {
            title = activity.talk_data.getChatRoomTitle(activity);
        }
        ((TextView) menu.findViewById(R.id.i_txt_title)).setText(title);
    }

    /**
     * Clears the button area and rebuilds it as vertical rows of horizontal button rows. A null
     * list leaves the area untouched.
     */
    private void addButtonComplete(ArrayList<ButtonData> _button_list){
        if (_button_list != null) {
            Context ctx = activity.getBaseContext();

            // Shared by every real button. A width of 0 with weight 1 gives each cell an equal
            // share of its row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            params.gravity = Gravity.CENTER_VERTICAL;

            int index = 0;
            LinearLayout button_list = (LinearLayout) menu.findViewById(R.id.i_lay_buttons);
            button_list.removeAllViews();
            button_list.setOrientation(LinearLayout.VERTICAL);
            // The column count comes from an integer resource, so it can differ between
            // configurations.
            int columns = activity.getResources().getInteger(R.integer.talkroom_pulldown_menu_columns);
            // Ceiling division. For example, 5 buttons in 4 columns gives (5 + 3) / 4 = 2 rows.
            int rows = (_button_list.size() + (columns - 1))/columns;
            for (int r = 0; r < rows; r++){
                // 1行分のコンテナを作成
                LinearLayout buttons = new LinearLayout(ctx);
                buttons.setOrientation(LinearLayout.HORIZONTAL);
                button_list.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // 一行分のボタンを配置
                for (int i=0;i < columns; i++){
                    //ダミーかボタンか判断
                    if (index < _button_list.size()){
                        ButtonData item = _button_list.get(index);
                        buttons.addView(createButtons(ctx, item), params);
                    }else{
                        //ダミー
                        View v = new View(ctx);
                        // Empty cells of the last row get weight-1 spacers, so real buttons keep
                        // the same width as in full rows. With 5 buttons, the second row holds one
                        // button and three spacers.
                        LinearLayout.LayoutParams emptyViewLayoutParams = new LinearLayout.LayoutParams(0,0);
                        emptyViewLayoutParams.weight = 1;
                        buttons.addView(v, emptyViewLayoutParams);
                    }
                    // Counts spacers too, so after the loops index equals rows times columns.
                    index++;
                }
            }
        }
    }

    /**
     * Builds one transparent grid button with its icon above a white two-line label. A null item
     * yields a blank transparent button with no id, tag or listener.
     */
    private Button createButtons(Context ctx, ButtonData item){
        Button btn = new AutoClickButton(ctx);
        if (item != null) {
            btn.setText(item.textId);
            btn.setCompoundDrawablesWithIntrinsicBounds(0, item.iconId, 0, 0);
            btn.setMinLines(2);
            btn.setId(item.btnId);
            // button_clicker switches on this tag, not on the view id, so the tag must match one
            // of its case labels.
            btn.setTag(item.textId);
            btn.setOnClickListener(item.listener);
            btn.setTextSize(11);
            btn.setTextColor(Color.WHITE);
            btn.setGravity(Gravity.CENTER);
        }
        btn.setBackgroundColor(0x00000000);
        return btn;
    }

    /**
     * Chooses buttons by talk_data.type and tid. The MrConnect room of type N gets only exit.
     * Other N rooms get alarm, plus block when a talk target exists. Y gets alarm and exit, C gets
     * alarm and an exit button labelled leave group, and any other type gets exit. History,
     * wallpaper and invite follow in every case, so an N room with a target has 5 buttons.
     */
    public void setButtons() {
        ArrayList<ButtonData> button_list = new ArrayList<ButtonData>();

        String type = activity.talk_data.type;

        if (type.equals("N")) {
            if (activity.talk_data.tid.equals("MrConnect")) {
                button_list.add(new ButtonData(R.id.i_btn_exit, R.drawable.ico_n_pulldown_exit, R.string.l_talk_pd_exit, button_clicker));
            } else {
                button_list.add(new ButtonData(R.id.i_btn_alarm, R.drawable.ico_n_pulldown_alarm_off, R.string.l_talk_pd_alarm_off, button_clicker));
                TalkModels.TalkRoomModel.ParticipantDetail target = activity.getTalkTarget();
                if (target != null) {
                    button_list.add(new ButtonData(R.id.i_btn_block, R.drawable.ico_n_pulldown_block, R.string.l_talk_pd_block, button_clicker));
                }
            }
        } else if (type.equals("Y")) {
            button_list.add(new ButtonData(R.id.i_btn_alarm, R.drawable.ico_n_pulldown_alarm_off, R.string.l_talk_pd_alarm_off, button_clicker));
            button_list.add(new ButtonData(R.id.i_btn_exit, R.drawable.ico_n_pulldown_exit, R.string.l_talk_pd_exit, button_clicker));
        } else if (type.equals("C")) {
            button_list.add(new ButtonData(R.id.i_btn_alarm, R.drawable.ico_n_pulldown_alarm_off, R.string.l_talk_pd_alarm_off, button_clicker));
            // Uses the exit view id but the leave-group label, so a click goes to the leave-group
            // case rather than the exit case.
            button_list.add(new ButtonData(R.id.i_btn_exit, R.drawable.ico_n_pulldown_exit, R.string.l_talk_pd_leave_group, button_clicker));
        } else {
            button_list.add(new ButtonData(R.id.i_btn_exit, R.drawable.ico_n_pulldown_exit, R.string.l_talk_pd_exit, button_clicker));
        }
        button_list.add(new ButtonData(R.id.i_btn_history, R.drawable.ico_n_pulldown_history, R.string.l_talk_pd_history, button_clicker));
        button_list.add(new ButtonData(R.id.i_btn_wallpaper, R.drawable.ico_n_pulldown_wallpaper, R.string.l_talk_pd_wallpaper, button_clicker));
        button_list.add(new ButtonData(R.id.i_btn_add_friend, R.drawable.talk_setting_invite, R.string.l_talk_pd_add_friend, button_clicker));

        addButtonComplete(button_list);
    }

    /**
     * A modifyButton call for a button that is not in the grid does nothing, for example block in
     * rooms built without it.
     */
    public void modifyButtons() {

        if (activity.talk_data.getAlarmIndex() == 3) {
            modifyButton(R.id.i_btn_alarm, R.drawable.ico_n_pulldown_alarm_on, R.string.l_talk_pd_alarm_on);
        } else {
            modifyButton(R.id.i_btn_alarm, R.drawable.ico_n_pulldown_alarm_off, R.string.l_talk_pd_alarm_off);
        }

        TalkModels.TalkRoomModel.ParticipantDetail target = activity.getTalkTarget();
        // A relation of 0 for the talk target makes the block button offer unblock; any other
        // value, or no target, offers block.
        if (target != null && CocoDirector.getInstance().getRelation(target.uidenc) == 0) {
            modifyButton(R.id.i_btn_block, R.drawable.ico_n_pulldown_unblock, R.string.l_talk_pd_unblock);
        } else {
            modifyButton(R.id.i_btn_block, R.drawable.ico_n_pulldown_block, R.string.l_talk_pd_block);
        }

        // The label offers the opposite of the current screener state.
        if (activity.screener_on) {
            modifyButton(R.id.i_btn_filter, R.drawable.ico_n_pulldown_filter_off, R.string.l_talk_pd_filter_off);
        } else {
            modifyButton(R.id.i_btn_filter, R.drawable.ico_n_pulldown_filter_on, R.string.l_talk_pd_filter_on);
        }
    }

    /**
     * Finds the button by view id inside the button area. It swaps icon, label and tag together,
     * so the next click follows the new label.
     */
    private void modifyButton(int id, int newIconId, int newTxtId) {
        LinearLayout buttons = (LinearLayout) menu.findViewById(R.id.i_lay_buttons);

        Button btn = (Button) buttons.findViewById(id);
        if (btn != null) {
            btn.setCompoundDrawablesWithIntrinsicBounds(0, newIconId, 0, 0);
            btn.setText(newTxtId);
            btn.setTag(newTxtId);
        }
    }

    /**
     * Shared listener for every grid button. It dispatches on the Integer tag set by createButtons
     * or modifyButton.
     */
    private View.OnClickListener button_clicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The unboxing expects every view given this listener to carry an Integer tag.
            int txtId = (Integer) v.getTag();
            switch (txtId) {
                case R.string.l_talk_pd_exit: {
                    String title = null;
                    String message = activity.getString(R.string.m_talk_want_to_leave_room);
                    int positiveButtonLabelResourceId = R.string.l_common_confirm;
                    int negativeButtonLabelResourceId = R.string.l_common_cancel;
                    // Nothing is left or deleted until the dialog reports a click on its listener.
                    final SimpleConfirmDialog dialog = new SimpleConfirmDialog(title, message, positiveButtonLabelResourceId, negativeButtonLabelResourceId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // MrConnect用処理（ローカルDBからのみ削除）
                            final String tid = activity.talk_data.tid;
                            if (tid.equals("MrConnect")) {
                                final TalkListDbManager tdb = CocoDirector.getInstance().getTalkListDbManager();
                                tdb.deleteTalkData(tid);

                                // トークスレッド状況更新ブロードキャストを送信
                                Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.thread_updated");
                                intent.putExtra("ba_tid", tid);
                                // The broadcast carries the tid under ba_tid, the same key used by
                                // the other thread-updated broadcasts here.
                                activity.sendBroadcast(intent);
                                activity.finish();
                            } else {
                                // 通常の退出処理
                                TalkThread t = new TalkThread("/rpc/talk/thread/leave");
                                t.addParam("tid", tid);
                                t.setCompleteListener(new CocoCompleteListener() {
                                    @Override
                                    public void onComplete(CocoResultModel result, Object obj) {
                                        if (result.isSuccess()) {
                                            // トークリストから削除
                                            final TalkListDbManager tdb = CocoDirector.getInstance().getTalkListDbManager();
                                            tdb.deleteTalkData(tid);

                                            // トークスレッド状況更新ブロードキャストを送信
                                            Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.thread_updated");
                                            intent.putExtra("ba_tid", tid);
                                            activity.sendBroadcast(intent);
                                            activity.finish();
                                        }
                                    }
                                });
                                t.start();
                            }
                        }
                    });
                    dialog.show(activity.getSupportFragmentManager(), null);
                }
                break;

                case R.string.l_talk_pd_block: {
                    // Targets the first participant whose uidenc differs from the user's own key.
                    // If every entry matches, the FriendModel is sent with its fields unset.
                    FriendModel target = new FriendModel();
                    String myUserkey = CocoDirector.getInstance().getMyUserkey();
                    for (TalkModels.TalkRoomModel.ParticipantDetail p : activity.talk_data.szdetail) {
                        if (!p.uidenc.equals(myUserkey)) {
                            target.userkey = p.uidenc;
                            target.nickname = p.nickname;
                            target.photothumburl = p.photoThumbPath;
                            break;
                        }
                    }
                    CocoDirector.getInstance().blockSingleFriend(target, new CocoCompleteListener() {
                        @Override
                        public void onComplete(final CocoResultModel result, Object obj) {
                            // The result is handled on the UI thread because it changes a button,
                            // shows a toast or toggles the message field.
                            activity.runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    // On failure, the friends list is cleared and the button is
                                    // set back to block, undoing the switch made right after the
                                    // request was sent.
                                    if(!result.isSuccess()){
                                        CocoDirector.getInstance().clearFriendsList(true);
                                        modifyButton(R.id.i_btn_block, R.drawable.ico_n_pulldown_block, R.string.l_talk_pd_block);
                                        Toast.makeText(activity.getBaseContext(), R.string.e_talk_block_failed, Toast.LENGTH_SHORT).show();
                                    }else{
                                        activity.enableMessageField(false);
                                    }
                                }
                            });
                        }
                    });
                    // Runs as soon as the request is sent, before any result, so the button offers
                    // unblock at once; the callback reverts it if the block fails.
                    modifyButton(R.id.i_btn_block, R.drawable.ico_n_pulldown_unblock, R.string.l_talk_pd_unblock);
                }
                break;

                case R.string.l_talk_pd_unblock: {
                    // Mirrors the block case: the same target lookup, then the opposite call, with
                    // the label reverted on failure and the message field re-enabled on success.
                    FriendModel target = new FriendModel();
                    String myUserkey = CocoDirector.getInstance().getMyUserkey();
                    for (TalkModels.TalkRoomModel.ParticipantDetail p : activity.talk_data.szdetail) {
                        if (!p.uidenc.equals(myUserkey)) {
                            target.userkey = p.uidenc;
                            target.nickname = p.nickname;
                            target.photothumburl = p.photoThumbPath;
                            break;
                        }
                    }
                    CocoDirector.getInstance().unblockSingleFriend(target, new CocoCompleteListener() {
                        @Override
                        public void onComplete(final CocoResultModel result, Object obj) {
                            activity.runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    if(!result.isSuccess()){
                                        CocoDirector.getInstance().clearFriendsList(true);
                                        modifyButton(R.id.i_btn_block, R.drawable.ico_n_pulldown_unblock, R.string.l_talk_pd_unblock);
                                        Toast.makeText(activity.getBaseContext(), R.string.e_talk_unblock_failed, Toast.LENGTH_SHORT).show();
                                    }else{
                                        activity.enableMessageField(true);
                                    }
                                }
                            });
                        }
                    });
                    modifyButton(R.id.i_btn_block, R.drawable.ico_n_pulldown_block, R.string.l_talk_pd_block);
                }
                break;

                // Both alarm labels open the same settings screen, and its result comes back as
                // request 37692.
                case R.string.l_talk_pd_alarm_off:
                case R.string.l_talk_pd_alarm_on: {
                    Intent intent = new Intent(activity.getBaseContext(), SimpleViewActivity.class);
                    intent.putExtra("viewer_type", SimpleViewActivity.ViewType.TALK_ROOM_ALARM_SETTING);
                    intent.putExtra("ba_tid", activity.talk_data.tid);
                    activity.startActivityForResult(intent, 37692);
                }
                break;

                case R.string.l_talk_pd_history:
                    // Opens the history-edit bar, or closes it if it is already showing.
                    toggleHistoryEditButtons();
                    break;

                case R.string.l_talk_pd_wallpaper: {
                    // Opens the background picker for this tid; the chosen id comes back as
                    // request 37691.
                    Intent intent = new Intent(activity.getBaseContext(), SimpleViewActivity.class);
                    intent.putExtra("viewer_type", SimpleViewActivity.ViewType.ROOM_BG_SETTING);
                    intent.putExtra("ba_tid", activity.talk_data.tid);
                    activity.startActivityForResult(intent, 37691);
                }
                break;

                case R.string.l_talk_pd_filter_on:
                case R.string.l_talk_pd_filter_off:
                    // Toggles first, then reads the new screener_on to relabel, so the button
                    // names the action its next press will take.
                    activity.toggleScreener();
                    if (activity.screener_on) {
                        modifyButton(R.id.i_btn_filter, R.drawable.ico_n_pulldown_filter_off, R.string.l_talk_pd_filter_off);
                    } else {
                        modifyButton(R.id.i_btn_filter, R.drawable.ico_n_pulldown_filter_on, R.string.l_talk_pd_filter_on);
                    }
                    break;

                case R.string.l_talk_pd_leave_group:

                    // Leaves through the director's group call with group id and tid, not through
                    // the talk-thread leave request used by exit.
                    SimpleConfirmDialog confirmDialog = new SimpleConfirmDialog(null, activity.getString(R.string.m_talk_want_to_leave_room), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GroupModel group = new GroupModel();
                            group.groupid = activity.talk_data.grpid;
                            group.tid = activity.talk_data.tid;
                            CocoDirector.getInstance().leaveGroup(group, new CocoCompleteListener() {
                                @Override
                                public void onComplete(CocoResultModel result, Object obj) {
                                    // Both conditions must hold. A success whose obj is false
                                    // keeps the screen open.
                                    if (result.isSuccess() && (Boolean) obj == true) {
                                        activity.finish();
                                    }
                                }
                            });
                        }
                    });
                    confirmDialog.show(activity.getSupportFragmentManager(), null);
                    break;

                case R.string.l_talk_pd_add_friend: {
                    String tid = activity.talk_data.tid;
                    // The MrConnect room takes no invitations, so the panel is hidden and a notice
                    // is shown instead.
                    if(tid.equals("MrConnect")){
                        hide(true);
                        SimpleNotificationDialog snd = new SimpleNotificationDialog(null, activity.getString(R.string.e_talk_cannot_invite), null);
                        snd.show(activity.getSupportFragmentManager(), null);
                    }else{
                        // Every participant, the user included, is passed to the picker as
                        // ba_opt_list, with only userkey filled in.
                        ArrayList<FriendModel> excludes = new ArrayList<FriendModel>();
                        for(TalkModels.TalkRoomModel.ParticipantDetail p : activity.talk_data.szdetail){
                            FriendModel f = new FriendModel();
                            f.userkey = p.uidenc;
                            excludes.add(f);
                        }
                        Intent intent = new Intent(activity, SimpleListActivity.class);
                        intent.putExtra("ba_title", activity.getString(R.string.l_common_invite));
                        intent.putExtra("ba_type", SimpleListActivity.ListType.SELECT_FRIEND_LIST);
                        intent.putExtra("ba_opt_list", excludes);
                        intent.putExtra("ba_anim", new int[] { R.anim.enter_from_bottom, R.anim.exit_to_back, R.anim.enter_from_back, R.anim.exit_to_bottom });
                        // The friends picked on that screen come back as request 37680.
                        activity.startActivityForResult(intent, 37680);
                    }
                }
                break;
            }
        }
    };

    /**
     * Handles the two buttons of the history-edit bar by view id.
     */
    private View.OnClickListener historyEditClicker = new View.OnClickListener() {
        @Override
        public void onClick(View _v) {
            switch (_v.getId()) {
                case R.id.i_btn_clear: {
                    String message = activity.getString(R.string.m_talk_pd_want_to_clear_history);
                    int positiveButtonLabelResourceId = R.string.l_common_confirm;
                    int negativeButtonLabelResourceId = R.string.l_common_cancel;
                    final SimpleConfirmDialog dialog = new SimpleConfirmDialog(null, message, positiveButtonLabelResourceId, negativeButtonLabelResourceId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Empties the message database and blanks the room's last message in
                            // the talk list (time -1). It then notifies and closes the room, all
                            // only after confirmation.
                            activity.mTalkMsgDbManager.clearDb();
                            final TalkListDbManager tdb = CocoDirector.getInstance().getTalkListDbManager();
                            tdb.updateLastTalkMsg(activity.talk_data.tid, "", -1L);
                            activity.notifyThreadUpdated();

                            activity.finish();
                        }
                    });
                    dialog.show(activity.getSupportFragmentManager(), null);
                }
                break;
                case R.id.i_btn_audo_del: {
                    // Flips the flag first, so the label then names the next action: turning
                    // auto-delete on shows the off label. The notice appears only when switching
                    // on, and the new setting is saved either way.
                    activity.talk_data.auto_del_on = !activity.talk_data.auto_del_on;
                    if (activity.talk_data.auto_del_on) {
                        ((Button) _v).setText(R.string.l_talk_he_auto_del_off);
                        SimpleNotificationDialog snd = new SimpleNotificationDialog(null, activity.getString(R.string.m_talk_pd_auto_del_on), null);
                        snd.show(activity.getSupportFragmentManager(), null);
                    } else {
                        ((Button) _v).setText(R.string.l_talk_he_auto_del_on);
                    }

                    final TalkListDbManager tdb = CocoDirector.getInstance().getTalkListDbManager();
                    tdb.setTalkRoomSetting(activity.talk_data);
                }
                break;
            }
        }
    };

    /**
     * Creates the bar on the first call, at the bottom of the same holder, and then slides it in
     * if it is hidden or out if it is shown.
     */
    private void toggleHistoryEditButtons() {
        if (chatHistoryEditButton == null) {
            chatHistoryEditButton = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.cmp_n_talk_history_edit, null);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;
            parent.addView(chatHistoryEditButton, params);

            // Starts as GONE so that the first toggle below takes the show branch.
            chatHistoryEditButton.setVisibility(View.GONE);
            chatHistoryEditButton.findViewById(R.id.i_btn_clear).setOnClickListener(historyEditClicker);
            chatHistoryEditButton.findViewById(R.id.i_btn_audo_del).setOnClickListener(historyEditClicker);
        }

        if (chatHistoryEditButton.getVisibility() == View.GONE) {
            // Y moves from 1.0 to 0 of the bar's height, so the bar rises from below into place
            // over 200 ms.
            TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0f);
            ta.setDuration(200);
            chatHistoryEditButton.startAnimation(ta);
            chatHistoryEditButton.setVisibility(View.VISIBLE);

            // Each time the bar opens, the auto-delete label is set from auto_del_on with the same
            // next-action wording as historyEditClicker.
            Button auto_del_button = (Button) chatHistoryEditButton.findViewById(R.id.i_btn_audo_del);
            auto_del_button.setVisibility(View.VISIBLE);
            if (activity.talk_data.auto_del_on) {
                auto_del_button.setText(R.string.l_talk_he_auto_del_off);
            } else {
                auto_del_button.setText(R.string.l_talk_he_auto_del_on);
            }
        } else {
            TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1.0f);
            ta.setDuration(200);

            ta.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // GONE is set only when the slide-out ends, so the bar stays visible while it
                    // moves down.
                    chatHistoryEditButton.setVisibility(View.GONE);
                }
            });

            chatHistoryEditButton.startAnimation(ta);

            // Closing the bar deletes history.txt from the temporary folder. delete's result is
            // ignored, so a missing file just makes it return false.
            File historyFile = new File(COCO_Variables.getTemporaryFolder(), "history.txt");
            historyFile.delete();
        }
    }

    /**
     * Returns true for request codes 37691 and 37692, even when the result is not OK. Code 37680
     * is processed but leaves the return value false, and any other code is ignored.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean ret = false;

        if (requestCode == 37691) {
            ret = true;
            if (resultCode == Activity.RESULT_OK) {
                // Falls back to background id 0 when no data comes back.
                int selected_bg_id = 0;
                if (data != null) {
                    selected_bg_id = data.getIntExtra("ba_bg_id", 0);
                }

                // Stores the chosen id in talk_data, saves it, applies it to the room, and
                // refreshes the adapter so the list redraws.
                activity.talk_data.bg_id = selected_bg_id;
                final TalkListDbManager tdb = CocoDirector.getInstance().getTalkListDbManager();
                tdb.setTalkRoomSetting(activity.talk_data);
                activity.applyTalkRoomBg();
                activity.adapter.notifyDataSetChanged();
            }

        } else if (requestCode == 37692) {
            ret = true;
            if (resultCode == Activity.RESULT_OK) {
                // ptype and btype are stored as returned. getAlarmIndex is then read again from
                // them to relabel the alarm button and set the title icon.
                activity.talk_data.ptype = data.getStringExtra("ba_ptype");
                activity.talk_data.btype = data.getStringExtra("ba_btype");

                final TalkListDbManager tdb = CocoDirector.getInstance().getTalkListDbManager();
                tdb.setTalkRoomSetting(activity.talk_data);
                if(activity.talk_data.getAlarmIndex() != 3) {
                    modifyButton(R.id.i_btn_alarm, R.drawable.ico_n_pulldown_alarm_off, R.string.l_talk_pd_alarm_off);
                    ((TextView)menu.findViewById(R.id.i_txt_title)).setCompoundDrawablesWithIntrinsicBounds(0, 0,0, 0);
                }else{
                    modifyButton(R.id.i_btn_alarm, R.drawable.ico_n_pulldown_alarm_on, R.string.l_talk_pd_alarm_on);
                    ((TextView)menu.findViewById(R.id.i_txt_title)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_n_talk_title_alarm_off, 0);
                }
            }
        } else if (requestCode == 37680) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                final ArrayList<FriendModel> selected = (ArrayList<FriendModel>) data.getSerializableExtra("ba_friends_list");
                // In an N room, inviting creates a new thread instead. The other participants are
                // added to the picked list, so a talk with B plus picked C and D starts a thread
                // with C, D and B.
                if (activity.talk_data.type.equals("N")) {
                    if (selected != null) {
                        String myKey = CocoDirector.getInstance().getMyUserkey();
                        for(TalkModels.TalkRoomModel.ParticipantDetail p : activity.talk_data.szdetail) {
                            if (!p.uidenc.equals(myKey)) {
                                FriendModel f = new FriendModel();
                                f.userkey = p.uidenc;
                                f.nickname = p.nickname;
                                selected.add(f);
                            }
                        }
                        
                        // On success, opens the new room with CLEAR_TOP, broadcasts its tid and
                        // closes this screen.
                        CocoDirector.getInstance().startNormalTalkThread(selected, new CocoCompleteListener() {
                            @Override
                            public void onComplete(CocoResultModel result, Object obj) {
                                if (result.isSuccess() && obj != null) {
                                    TalkModels.TalkRoomModel data = (TalkModels.TalkRoomModel) obj;
                                    Intent intent = TalkActivity.newIntent(activity, data.tid);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("ba_tid", data.tid);
                                    activity.startActivity(intent);
                                    Intent intent3 = new Intent("jp.elbeza.ccnmsg.broadcast.thread_updated");
                                    intent3.putExtra("ba_tid", data.tid);
                                    activity.sendBroadcast(intent3);
                                    activity.finish();
                                }
                            }
                        });
                    }
                } else if (activity.talk_data.type.equals("C")) {
                    // Group rooms add members through the group request using grpid. No completion
                    // listener is set, so the local title and participant list stay as they were.
                    JSONArray json = makeUserkeyList(selected);
                    GroupThread t = new GroupThread("/rpc/talk/group/addmember");
                    t.addParam("groupid", activity.talk_data.grpid);
                    t.addParam("userkeyList", json);
                    t.start();
                    
                } else {
                    // Other room types invite into the existing thread and update talk_data
                    // locally only after a successful result.
                    JSONArray json = makeUserkeyList(selected);
                    
                    TalkThread t = new TalkThread("/rpc/talk/thread/invite");
                    t.addParam("tid", this.activity.talk_data.tid);
                    t.addParam("senders", json);
                    t.setCompleteListener(new CocoCompleteListener() {
                        @Override
                        public void onComplete(CocoResultModel result, Object obj) {
                            if (result.isSuccess()) {
                                final TalkModels.TalkRoomModel talk_data = activity.talk_data;
                                ArrayList<TalkModels.TalkRoomModel.ParticipantDetail> new_detail = new ArrayList<TalkModels.TalkRoomModel.ParticipantDetail>();
                                new_detail.addAll(talk_data.szdetail);
                                // Builds the title as the old title and a comma, then each
                                // nickname followed by a comma.
                                talk_data.tit += ",";
                                // i and idx advance together, so each picked friend is read once,
                                // in order.
                                for (int i = 0, idx = 0; i < selected.size(); i++, idx++) {
                                    TalkModels.TalkRoomModel.ParticipantDetail p = new TalkModels.TalkRoomModel.ParticipantDetail();
                                    FriendModel f = selected.get(idx);
                                    p.uidenc = f.userkey;
                                    p.nickname = f.nickname;
                                    p.local_nickname = f.local_nickname;
                                    p.comment = f.comment;
                                    p.photoThumbPath = f.photothumburl;
                                    p.photoPath = f.photourl;
                                    new_detail.add(p);
                                    talk_data.tit += f.nickname + ",";
                                }
                                talk_data.szdetail = new_detail;
                                // Drops the trailing comma and caps the title at 40 characters.
                                // For example, title A with B and C gives "A,B,C," of length 6,
                                // cut to 5 to give "A,B,C". A 50-character result keeps only its
                                // first 40.
                                int length = talk_data.tit.length() - 1;
                    if(length > 40){
                        length = 40;
                    }
                    talk_data.tit = talk_data.tit.substring(0, length);
                                // setTitle changes a view, so it is posted to the UI thread.
                                activity.runOnUiThread(new Runnable(){
                                    @Override
                                    public void run() {
                                        setTitle();
                                    }
                                });
        
                                final TalkListDbManager tdb = CocoDirector.getInstance().getTalkListDbManager();
                                // Saves the updated room, then broadcasts its tid so that thread
                                // lists can refresh.
                                tdb.addTalkData(talk_data);

                                // トークスレッド状況更新ブロードキャストを送信
                                Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.thread_updated");
                                intent.putExtra("ba_tid", talk_data.tid);
                                activity.sendBroadcast(intent);
                            }
                        }
                    });
                    t.start();
                }
            }
        }

        return ret;
    }
    
    /**
     * Turns the picked friends into a JSONArray of their userkeys by way of a Gson JSON string. On
     * a JSONException the stack trace is printed and null is returned.
     */
    private JSONArray makeUserkeyList(ArrayList<FriendModel> selected){
        int numOfFriends = selected.size();
        String[] userkeys = new String[numOfFriends];
        for (int i = 0; i < numOfFriends; i++) {
            FriendModel f = selected.get(i);
            userkeys[i] = f.userkey;
        }
        JSONArray json = null;
        String jsondata = new Gson().toJson(userkeys);
        try {
            json = new JSONArray(jsondata);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

}
