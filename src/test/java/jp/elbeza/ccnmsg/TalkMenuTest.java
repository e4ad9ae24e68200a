/*
 * Drives the talk room's pull-down menu end to end under Robolectric and checks the screen, the
 * local talk database and the server. Each test registers Alice through AppRun, makes friends by
 * opening other users' invite links, opens a TalkActivity and presses a menu button. Server checks
 * are made with RPC calls sent as the other users. The helpers are called in a fixed order:
 * registerAlice, then befriend for each friend, then a tile click or open, then openMenu. Menu
 * buttons are only pressed once the pull-down shows them. Screens started from the menu hand their
 * outcome back through result, which passes the finished screen's result to the room.
 */
package jp.elbeza.ccnmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

import jp.elbeza.ccnmsg.activity.CoverActivity;
import jp.elbeza.ccnmsg.activity.ImageCropActivity;
import jp.elbeza.ccnmsg.activity.etc.SimpleViewActivity;
import jp.elbeza.ccnmsg.activity.main.MainScreenWithPager;
import jp.elbeza.ccnmsg.activity.simplelist.SimpleListActivity;
import jp.elbeza.ccnmsg.activity.talk.TalkActivity;
import jp.elbeza.ccnmsg.activity.talk.TalkRoomUiSetting;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.friends.FriendListItemModel;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.talk.TalkListDbManager;
import jp.elbeza.ccnmsg.service.talk.TalkMsgDbManager;
import jp.elbeza.ccnmsg.service.talk.TalkModels;

/** The talk room's pull-down menu and the screens it opens. */
public class TalkMenuTest extends AppTestBase {
    /**
     * Registration replies keyed by nickname, filled by talkWith and addFriendToGroupRoom and read
     * by members and the block tests. The map is static and never cleared, so a later put for the
     * same nickname replaces the earlier reply.
     */
    private static final Map<String, JSONObject> users = new HashMap<>();

    /** A fresh process (the app's singleton empty) and the device's screenshot folder, which the room watches. */
    @Before
    public void freshProcess() {
        CocoDirector.getInstance().clearDirector();
        // mkdirs creates every missing parent folder and returns false when the folder already
        // exists; the result is ignored because either way the folder is there.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/Screenshots").mkdirs();
    }

    /** Another device's user, who becomes Alice's friend when the app opens the user's invite link. */
    private static JSONObject befriend(String nickname) throws Exception {
        JSONObject user = AppRun.rpc("/rpc/user/registmember", Map.of("nickname", nickname, "uuid", "dev-" + nickname));
        JSONObject qr = user.getJSONObject("qrcode");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("coco://invite?rkey=" + qr.get("rkey") + "&enc=" + qr.get("enc")))
                .setClass(RuntimeEnvironment.getApplication(), CoverActivity.class);
        // The link reaches CoverActivity as an ACTION_VIEW intent, the way a tapped link arrives,
        // and Alice then confirms the invite dialog.
        AppRun.show(CoverActivity.class, link);
        answer(R.string.m_friend_invited_bylink, DialogInterface.BUTTON_POSITIVE);
        return user;
    }

    /** Alice registers and answers the main screen's offer of her open talk room (a group room). */
    private static void registerAlice(boolean openTalk) {
        AppRun.register("Alice");
        // The positive button joins the open talk room and the negative one declines it;
        // openTalkRoom accepts, while talkWith and the Mr.Connect test decline.
        answer(R.string.talk_opentalk_confirm_title, openTalk ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
    }

    /** Alice registers, becomes the friends' friend and opens her 1:1 room with the first from the friend grid. */
    private static TalkActivity talkWith(String... friends) throws Exception {
        registerAlice(false);
        for (String f : friends) {
            users.put(f, befriend(f));
        }
        // After the invites, the main screen is the next activity started; its friend grid has the
        // id android.R.id.list.
        MainScreenWithPager main = AppRun.next(MainScreenWithPager.class);
        GridView grid = main.findViewById(android.R.id.list);
        // The friend's tile can appear after the screen does, so the position is looked up again
        // after the wait rather than reused from the predicate.
        AppRun.waitUntil("the friend's tile", () -> tile(grid, friends[0]) >= 0);
        int at = tile(grid, friends[0]);
        // The tile's view is built from the adapter rather than taken from the grid's children,
        // and the click passes item id 0.
        grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, 0);
        return openMenu(AppRun.next(TalkActivity.class));
    }

    /** Alice joins her open talk room when the main screen offers it, and opens it. */
    private static TalkActivity openTalkRoom() {
        registerAlice(true);
        // The main screen stores the open room's id under this preference; the room's row can
        // reach the local database later, which is why the test waits for it.
        String tid = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("jp.elbeza.ccnmsg.pref.open_talk_id", "");
        AppRun.waitUntil("the open talk room", () -> db().getTalkData(tid) != null);
        return open(tid);
    }

    private static TalkActivity open(String tid) {
        // Every room opened through this helper comes back with its pull-down menu already open.
        return openMenu(AppRun.show(TalkActivity.class, TalkActivity.newIntent(RuntimeEnvironment.getApplication(), tid)));
    }

    private static TalkListDbManager db() {
        return CocoDirector.getInstance().getTalkListDbManager();
    }

    /** Picks the friends in the menu's invite list and returns the choice to the room. */
    private static void invite(TalkActivity room, String... friends) {
        menu(room, R.id.i_btn_add_friend).performClick();
        SimpleListActivity list = AppRun.next(SimpleListActivity.class);
        ListView rows = list.findViewById(R.id.i_lst_list);
        // Each nickname is matched against every row, so a name with no row is skipped without
        // error, and each matching row is clicked once.
        for (String f : friends) {
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                if (f.equals(((FriendModel) rows.getAdapter().getItem(i)).nickname)) {
                    rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, 0);
                }
            }
        }
        // The select button ends the list screen; result then forwards the picked friends to the
        // room.
        list.findViewById(R.id.i_btn_select).performClick();
        result(room, list);
    }

    /** The room's members as the server lists them to the other device's user; null when the user is not in it. */
    private static String members(String nickname, String tid) throws Exception {
        // The request runs as the other device's user with the encryptCheader from its stored
        // reply, so users must already hold that nickname; md is sent as "0".
        JSONArray rooms = AppRun.rpc("/rpc/talk/thread/get", Map.of("cheader",
                users.get(nickname).getJSONObject("header").getString("encryptCheader"), "md", "0")).getJSONArray("threads");
        for (int i = 0; i < rooms.length(); i++) {
            if (tid.equals(rooms.getJSONObject(i).getString("tid"))) {
                // szenc comes back as JSON text, so callers test membership with contains on a
                // userkey.
                return rooms.getJSONObject(i).getJSONArray("szenc").toString();
            }
        }
        return null;
    }

    private static int tile(GridView grid, String nickname) {
        // The adapter null check makes the method return -1 while the grid has no adapter yet, so
        // the waitUntil predicate in talkWith does not throw.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            if (nickname.equals(((FriendListItemModel) grid.getAdapter().getItem(i)).nickname)) {
                return i;
            }
        }
        return -1;
    }

    private static TalkActivity openMenu(TalkActivity room) {
        room.findViewById(R.id.i_btn_pull_down).performClick();
        // Callers press menu buttons only after this wait has seen the button layout shown.
        AppRun.waitUntil("the menu", () -> room.findViewById(R.id.i_lay_buttons).isShown());
        return room;
    }

    /** Waits for the dialog with the message or title. */
    private static AlertDialog dialog(int text) {
        String t = RuntimeEnvironment.getApplication().getString(text);
        AppRun.waitUntil(t, () -> {
            // Only the newest alert dialog is checked, and it must still be showing, so an older
            // dismissed dialog with the same text does not count.
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a missing message or title into the text "null", so a dialog
            // that has only a title is matched by its title without a null check.
            return d != null && d.isShowing() && (t.equals(String.valueOf(shadowOf(d).getMessage()))
                    || t.equals(String.valueOf(shadowOf(d).getTitle())));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the dialog with the message. */
    private static void answer(int message, int button) {
        dialog(message).getButton(button).performClick();
        // The condition is already true, so this wait cannot time out; callers such as the
        // Mr.Connect test assert the click's effects right after it returns.
        AppRun.waitUntil("the dialog's action", () -> true);
    }

    /** Waits for the screen to finish and hands its result to the room, as Android does. */
    private static void result(TalkActivity room, Activity screen) {
        // The screen must finish first, because its result code and result intent are only final
        // at that point.
        AppRun.waitUntil("the screen to close", screen::isFinishing);
        // receiveResult calls the room's onActivityResult with the screen's starting intent, its
        // result code and its result intent.
        shadowOf(room).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppRun.waitUntil("the result", () -> true);
    }

    /** A button of the room's pull-down menu (the room's own panes reuse some of the ids). */
    private static TextView menu(TalkActivity room, int id) {
        return room.findViewById(R.id.i_lay_pull_down).findViewById(id);
    }

    private static String label(TalkActivity room, int id) {
        // Labels are read to check which action each menu button now offers.
        return menu(room, id).getText().toString();
    }

    @Test
    public void alarmOffForRoom() throws Exception {
        TalkActivity room = talkWith("Bob");
        menu(room, R.id.i_btn_alarm).performClick();
        SimpleViewActivity setting = AppRun.next(SimpleViewActivity.class);
        // Nothing has been changed yet, so the save button starts out disabled.
        assertFalse(setting.findViewById(R.id.i_btn_save).isEnabled());
        setting.findViewById(R.id.i_btn_alarm_tone).performClick();
        // Item 3 of the tone list is picked and confirmed; the saved btype checked below, s03,
        // comes from this pick.
        shadowOf(dialog(R.string.l_push_alarm_sound)).clickOnItem(3);
        answer(R.string.l_push_alarm_sound, DialogInterface.BUTTON_POSITIVE);
        // Alarm type 3 greys out the tone button, and after saving, the room's row holds ptype N.
        setting.findViewById(R.id.i_cbx_alarm_type_3).performClick();
        assertFalse(setting.findViewById(R.id.i_btn_alarm_tone).isEnabled());
        setting.findViewById(R.id.i_btn_save).performClick();
        result(room, setting);
        // After the change, the menu button shows the alarm-on label, which offers the opposite of
        // the state just saved.
        assertEquals(room.getString(R.string.l_talk_pd_alarm_on), label(room, R.id.i_btn_alarm));
        TalkModels.TalkRoomModel saved = db().getTalkData(room.talk_data.tid);
        assertEquals("N", saved.ptype);
        assertEquals("s03", saved.btype);

        // the name only; the tone dialog confirmed with no pick keeps the tone
        menu(room, R.id.i_btn_alarm).performClick();
        setting = AppRun.next(SimpleViewActivity.class);
        // Alarm type 1 changes ptype to A.
        setting.findViewById(R.id.i_cbx_alarm_type_1).performClick();
        setting.findViewById(R.id.i_btn_alarm_tone).performClick();
        answer(R.string.l_push_alarm_sound, DialogInterface.BUTTON_POSITIVE);
        setting.findViewById(R.id.i_btn_save).performClick();
        result(room, setting);
        saved = db().getTalkData(room.talk_data.tid);
        assertEquals("A", saved.ptype);
        assertEquals("s03", saved.btype);
    }

    @Test
    public void blockAndUnblockPartner() throws Exception {
        TalkActivity room = talkWith("Bob");
        // getRelation is looked up with Bob's userkey, taken from his registration reply.
        String bob = users.get("Bob").getJSONObject("header").getString("userkey");
        menu(room, R.id.i_btn_block).performClick();
        // The test waits for relation 0 after the block and 10 after the unblock, and the message
        // field closes and opens with each change.
        AppRun.waitUntil("the block", () -> CocoDirector.getInstance().getRelation(bob) == 0);
        AppRun.waitUntil("the closed message field", () -> !room.findViewById(R.id.i_edt_message).isEnabled());
        // The button's label flips each time so that it offers the reverse action.
        assertEquals(room.getString(R.string.l_talk_pd_unblock), label(room, R.id.i_btn_block));
        menu(room, R.id.i_btn_block).performClick();
        AppRun.waitUntil("the unblock", () -> CocoDirector.getInstance().getRelation(bob) == 10);
        AppRun.waitUntil("the open message field", () -> room.findViewById(R.id.i_edt_message).isEnabled());
        assertEquals(room.getString(R.string.l_talk_pd_block), label(room, R.id.i_btn_block));
    }

    /** A block that does not reach the server is undone on screen and told. */
    @Test
    public void failedBlockIsUndone() throws Exception {
        TalkActivity room = talkWith("Bob");
        String bob = users.get("Bob").getJSONObject("header").getString("userkey");
        // With the server stopped, the block request cannot succeed, so the test waits for the
        // failure toast instead of a relation change.
        AppRun.server().stop();
        menu(room, R.id.i_btn_block).performClick();
        AppRun.waitUntil("the refusal", () -> room.getString(R.string.e_talk_block_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(room.getString(R.string.l_talk_pd_block), label(room, R.id.i_btn_block));
        // The relation stays at 10, its value before the press, and the field stays enabled, so
        // nothing of the block remains on screen.
        assertEquals(10, CocoDirector.getInstance().getRelation(bob));
        assertTrue(room.findViewById(R.id.i_edt_message).isEnabled());
    }

    @Test
    public void leaveRoom() throws Exception {
        TalkActivity one = talkWith("Bob", "Carol");
        // Inviting Carol from the 1:1 room opens a new room with three people, and that new room
        // is the one left.
        invite(one, "Carol");
        TalkActivity room = openMenu(AppRun.next(TalkActivity.class));
        String tid = room.talk_data.tid;
        menu(room, R.id.i_btn_exit).performClick();
        answer(R.string.m_talk_want_to_leave_room, DialogInterface.BUTTON_POSITIVE);
        AppRun.waitUntil("the room to close", room::isFinishing);
        // Leaving removes the room's row locally and drops Alice's userkey from the member list
        // that Bob gets from the server.
        assertNull(db().getTalkData(tid));
        assertFalse(members("Bob", tid).contains(alice()));
    }

    /** The Mr.Connect room takes no one in, and leaving it only removes it from the device. */
    @Test
    public void mrConnectRoomRefusesInvitesAndLeavesLocally() {
        registerAlice(false);
        // The MrConnect room appears after registration without any invite; the test waits for its
        // row.
        AppRun.waitUntil("the Mr.Connect room", () -> db().getTalkData("MrConnect") != null);
        TalkActivity room = open("MrConnect");
        menu(room, R.id.i_btn_add_friend).performClick();
        // The invite button shows an error dialog instead of the friend list.
        answer(R.string.e_talk_cannot_invite, DialogInterface.BUTTON_POSITIVE);
        // The menu is opened again, and its buttons are waited for, before the exit button is
        // pressed.
        openMenu(room);
        menu(room, R.id.i_btn_exit).performClick();
        answer(R.string.m_talk_want_to_leave_room, DialogInterface.BUTTON_POSITIVE);
        // No wait is needed here: the room is already finishing and its row is gone once the
        // confirmation is answered.
        assertTrue(room.isFinishing());
        assertNull(db().getTalkData("MrConnect"));
    }

    @Test
    public void leaveGroup() {
        TalkActivity room = openTalkRoom();
        String tid = room.talk_data.tid;
        // For the open talk room, the exit button carries the leave-group label.
        assertEquals(room.getString(R.string.l_talk_pd_leave_group), label(room, R.id.i_btn_exit));
        menu(room, R.id.i_btn_exit).performClick();
        answer(R.string.m_talk_want_to_leave_room, DialogInterface.BUTTON_POSITIVE);
        AppRun.waitUntil("the room to close", room::isFinishing);
        assertNull(db().getTalkData(tid));
    }

    /** Alice's room with Bob, one message sent, and the history panel open. */
    private static TalkActivity historyPanel() throws Exception {
        TalkActivity room = talkWith("Bob");
        ((EditText) room.findViewById(R.id.i_edt_message)).setText("hello");
        room.findViewById(R.id.i_btn_send).performClick();
        // The history panel is opened only after the message is stored, so the room has history to
        // clear or delete.
        AppRun.waitUntil("the message", () -> room.mTalkMsgDbManager.countMessages() > 0);
        menu(room, R.id.i_btn_history).performClick();
        return room;
    }

    @Test
    public void clearHistory() throws Exception {
        TalkActivity room = historyPanel();
        String tid = room.talk_data.tid;
        // The clear button is looked up in the whole room rather than through menu, because it
        // belongs to the history panel.
        room.findViewById(R.id.i_btn_clear).performClick();
        answer(R.string.m_talk_pd_want_to_clear_history, DialogInterface.BUTTON_POSITIVE);
        AppRun.waitUntil("the room to close", room::isFinishing);
        // A new TalkMsgDbManager for the tid reads the stored messages, and the room list's ltxt
        // for the room is emptied as well.
        assertEquals(0, new TalkMsgDbManager(room, tid).countMessages());
        assertEquals("", db().getTalkData(tid).ltxt);
    }

    @Test
    public void autoDeleteOnExit() throws Exception {
        TalkActivity room = historyPanel();
        String tid = room.talk_data.tid;
        room.findViewById(R.id.i_btn_audo_del).performClick();
        answer(R.string.m_talk_pd_auto_del_on, DialogInterface.BUTTON_POSITIVE);
        // Once auto delete is turned on, the button offers to turn it off.
        assertEquals(room.getString(R.string.l_talk_he_auto_del_off), ((TextView) room.findViewById(R.id.i_btn_audo_del)).getText().toString());
        // The message stays while the room is open; the deletion waits for the room to close.
        assertEquals(1, new TalkMsgDbManager(room, tid).countMessages());
        // A second TalkActivity for the same tid is run through setup, pause, stop and destroy,
        // and its closing empties the room's messages.
        TalkActivity closed = Robolectric.buildActivity(TalkActivity.class, TalkActivity.newIntent(room, tid)).setup().pause().stop().destroy().get();
        assertEquals(0, new TalkMsgDbManager(room, tid).countMessages());
        // the closed room's once-a-second tick stops
        assertFalse(((Handler) ReflectionHelpers.getField(closed, "ticker")).hasMessages(1));
    }

    @Test
    public void wallpaperFromDesigns() throws Exception {
        // A stub server is started on port 80 for the design downloads and stopped in finally, so
        // a failed assertion does not leave it running for the next test.
        StubServer images = StubServer.start(80);
        try {
            TalkActivity room = talkWith("Bob");
            menu(room, R.id.i_btn_wallpaper).performClick();
            SimpleViewActivity setting = AppRun.next(SimpleViewActivity.class);
            setting.findViewById(R.id.i_btn_select_design).performClick();
            AppRun.waitUntil("the designs", () -> setting.findViewById(R.id.i_lst_bgs) != null);
            GridView designs = setting.findViewById(R.id.i_lst_bgs);
            // The tile at position 2 is picked, and the test expects bg_3.png to be written and
            // the room's bg_id to become 3.
            designs.performItemClick(designs.getAdapter().getView(2, null, designs), 2, 0);
            File full = new File(CocoDirector.getInstance().getBackgroundFolder(), "bg_3.png");
            // The full image downloads in the background, so the file's length is polled until it
            // is above zero.
            AppRun.waitUntil("the download", () -> full.length() > 0);
            // Two back presses close the design list and then the setting screen; result needs the
            // second press to finish the screen.
            setting.onBackPressed();
            setting.onBackPressed();
            result(room, setting);
            assertEquals(3, db().getTalkData(room.talk_data.tid).bg_id);
            Drawable shown = ((ImageView) room.findViewById(R.id.i_img_background)).getDrawable();
            // The shown background must be a bitmap 240 pixels wide.
            assertEquals(240, ((BitmapDrawable) shown).getBitmap().getWidth());

            // designs that the list no longer has, the room's own and then the one for all rooms:
            // the room still opens, in the first colours
            TalkModels.TalkRoomModel data = db().getTalkData(room.talk_data.tid);
            // Design 99 is not among the designs, and the room must still open.
            data.bg_id = 99;
            db().setTalkRoomSetting(data);
            // Both fallbacks are compared with the theme at index 0.
            TalkRoomUiSetting.BubbleColorTheme first = TalkRoomUiSetting.getInstance().getBubbleColorThemeByIndex(room, 0);
            assertEquals(first, open(data.tid).bg_theme);
            data.bg_id = 0;
            db().setTalkRoomSetting(data);
            // With the room's own bg_id at 0, the shared preference for all rooms is used, and
            // here it also names an unknown design.
            PreferenceManager.getDefaultSharedPreferences(room).edit().putInt("jp.elbeza.ccnmsg.pref.talk_bg_id", 99).commit();
            assertEquals(first, open(data.tid).bg_theme);
        } finally {
            images.stop();
        }
    }

    @Test
    public void wallpaperFromAlbum() throws Exception {
        TalkActivity room = talkWith("Bob");
        menu(room, R.id.i_btn_wallpaper).performClick();
        SimpleViewActivity setting = AppRun.next(SimpleViewActivity.class);
        setting.findViewById(R.id.i_btn_gallery).performClick();
        // The gallery button starts a GET_CONTENT picker; no picker runs here, so the test sends
        // the answer itself.
        Intent pick = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 300 by 500 PNG written to the app's cache folder is returned from the picker as a
            // file URI.
            Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(setting).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ImageCropActivity crop = AppRun.next(ImageCropActivity.class);
        AppRun.waitUntil("the photo", () -> true);
        crop.findViewById(R.id.i_btn_apply).performClick();
        AppRun.waitUntil("the cropped photo", crop::isFinishing);
        // The crop screen's result goes to the setting screen, which started it, not to the room.
        shadowOf(setting).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // Item 1 of the text colour dialog is saved under talk_rcbg_tc followed by the tid, which
        // the first assertion below reads.
        shadowOf(dialog(R.string.m_chat_bg_chooser_select_text_color)).clickOnItem(1);
        setting.onBackPressed();
        result(room, setting);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(room).getInt("jp.elbeza.ccnmsg.pref.talk_rcbg_tc" + room.talk_data.tid, 0));
        // The cropped photo is saved in the background folder as the tid followed by _cbg.jpg.
        assertTrue(new File(CocoDirector.getInstance().getBackgroundFolder(), room.talk_data.tid + "_cbg.jpg").length() > 0);
        assertNotNull(((BitmapDrawable) ((ImageView) room.findViewById(R.id.i_img_background)).getDrawable()).getBitmap());
    }

    @Test
    public void addFriendToOneToOneRoom() throws Exception {
        TalkActivity one = talkWith("Bob", "Carol");
        invite(one, "Carol");
        // Inviting into a 1:1 room opens a different room instead of adding to it; the new room
        // has type Y, three szdetail entries, and appears in Carol's view on the server.
        TalkActivity room = AppRun.next(TalkActivity.class);
        assertEquals("Y", room.talk_data.type);
        assertEquals(3, room.talk_data.szdetail.size());
        assertNotNull(members("Carol", room.talk_data.tid));
    }

    @Test
    public void inviteIntoMultiRoom() throws Exception {
        TalkActivity one = talkWith("Bob", "Carol", "Dave");
        invite(one, "Carol");
        TalkActivity room = openMenu(AppRun.next(TalkActivity.class));
        // Inviting from a room that is already a group adds Dave to that room instead of opening
        // another: the same tid now has four entries and Dave's name shows in the title.
        invite(room, "Dave");
        AppRun.waitUntil("Dave in the room", () -> label(room, R.id.i_txt_title).contains("Dave"));
        assertEquals(4, db().getTalkData(room.talk_data.tid).szdetail.size());
        assertNotNull(members("Dave", room.talk_data.tid));
    }

    @Test
    public void addFriendToGroupRoom() throws Exception {
        TalkActivity room = openTalkRoom();
        // Bob is befriended only after the open talk room is joined, because openTalkRoom
        // registers Alice itself.
        users.put("Bob", befriend("Bob"));
        invite(room, "Bob");
        AppRun.waitUntil("Bob in the group", () -> {
            // The waitUntil predicate cannot throw the checked exception that members declares, so
            // the exception is rethrown as an AssertionError.
            try {
                return members("Bob", room.talk_data.tid) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private static String alice() {
        // Alice's userkey, which leaveRoom looks for in the member list on the server.
        return CocoDirector.getInstance().getMyUserkey();
    }
}
