package jp.elbeza.ccnmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.elbeza.ccnmsg.activity.CoverActivity;
import jp.elbeza.ccnmsg.activity.etc.SimpleViewActivity;
import jp.elbeza.ccnmsg.activity.main.MainScreenWithPager;
import jp.elbeza.ccnmsg.activity.talk.TalkActivity;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.friends.FriendListItemModel;
import jp.elbeza.ccnmsg.service.talk.TalkModels;

/** J37-J41: the talk room's pull-down menu and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class TalkMenuTest {

    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    /** The device's screenshot folder, which the room watches (a missing one breaks Robolectric's watcher). */
    @Before
    public void screenshotFolder() {
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/Screenshots").mkdirs();
    }

    @After
    public void freshServer() {
        AppRun.restartServer();
    }

    /** Another device's user, who becomes Alice's friend when the app opens the user's invite link. */
    private static JSONObject befriend(String nickname) throws Exception {
        JSONObject user = AppRun.rpc("/rpc/user/registmember", Map.of("nickname", nickname, "uuid", "dev-" + nickname));
        JSONObject qr = user.getJSONObject("qrcode");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("coco://invite?rkey=" + qr.get("rkey") + "&enc=" + qr.get("enc")))
                .setClass(RuntimeEnvironment.getApplication(), CoverActivity.class);
        Robolectric.buildActivity(CoverActivity.class, link).setup();
        answer(R.string.m_friend_invited_bylink, DialogInterface.BUTTON_POSITIVE);
        return user;
    }

    /** Alice registers, becomes Bob's friend and opens their 1:1 room from the friend grid. */
    private static TalkActivity talkWithBob() throws Exception {
        AppRun.register("Alice");
        befriend("Bob");
        MainScreenWithPager main = AppRun.next(MainScreenWithPager.class);
        GridView grid = main.findViewById(android.R.id.list);
        AppRun.waitUntil("Bob's tile", () -> tile(grid, "Bob") >= 0);
        int at = tile(grid, "Bob");
        grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, 0);
        return openMenu(AppRun.next(TalkActivity.class));
    }

    private static int tile(GridView grid, String nickname) {
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            if (nickname.equals(((FriendListItemModel) grid.getAdapter().getItem(i)).nickname)) {
                return i;
            }
        }
        return -1;
    }

    private static TalkActivity openMenu(TalkActivity room) {
        room.findViewById(R.id.i_btn_pull_down).performClick();
        AppRun.waitUntil("the menu", () -> room.findViewById(R.id.i_lay_buttons).isShown());
        return room;
    }

    /** Waits for the dialog with the message and presses one of its buttons. */
    private static void answer(int message, int button) {
        String text = RuntimeEnvironment.getApplication().getString(message);
        AppRun.waitUntil(text, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppRun.waitUntil("the dialog's action", () -> true);
    }

    /** Waits for the screen to finish and hands its result to the room, as Android does. */
    private static void result(TalkActivity room, Activity screen) {
        AppRun.waitUntil("the screen to close", screen::isFinishing);
        shadowOf(room).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppRun.waitUntil("the result", () -> true);
    }

    private static String label(TalkActivity room, int id) {
        return ((TextView) room.findViewById(id)).getText().toString();
    }

    @Test
    public void alarmOffForRoom() throws Exception {
        TalkActivity room = talkWithBob();
        room.findViewById(R.id.i_btn_alarm).performClick();
        SimpleViewActivity setting = AppRun.next(SimpleViewActivity.class);
        setting.findViewById(R.id.i_btn_alarm_tone).performClick();
        AppRun.waitUntil("the tones", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        setting.findViewById(R.id.i_cbx_alarm_type_3).performClick();
        setting.findViewById(R.id.i_btn_save).performClick();
        result(room, setting);
        assertEquals(room.getString(R.string.l_talk_pd_alarm_on), label(room, R.id.i_btn_alarm));
        TalkModels.TalkRoomModel saved = CocoDirector.getInstance().getTalkListDbManager().getTalkData(room.talk_data.tid);
        assertEquals("N", saved.ptype);
        assertEquals("s03", saved.btype);
    }
}
