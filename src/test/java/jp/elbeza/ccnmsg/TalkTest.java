package jp.elbeza.ccnmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.elbeza.android.common.util.CommonServiceLocator;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.activity.main.MainScreenWithPager;
import jp.elbeza.ccnmsg.activity.talk.TalkActivity;
import jp.elbeza.ccnmsg.common.CocoDirector;

/** Talk room: open a 1:1 talk, send and read messages, knock, screenshots, members, unknown users. */
@RunWith(RobolectricTestRunner.class)
public class TalkTest {
    private String bob;
    private String bobKey;

    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    /** The phone's screenshots folder, which the talk room watches (Robolectric's file observer needs it to exist). */
    @Before
    public void screenshotsFolder() {
        screenshots().mkdirs();
    }

    private static File screenshots() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/Screenshots");
    }

    /** The app's process ends: its singletons keep nothing of this user for the next test. */
    @After
    public void freshServer() {
        CocoDirector.getInstance().clearDirector();
        AppRun.restartServer();
    }

    /** The app's user Alice and Bob (by rpc); with friends, both add each other and Alice's app takes the push. */
    private MainScreenWithPager aliceAndBob(boolean friends) throws Exception {
        MainScreenWithPager main = AppRun.register("Alice");
        AppRun.deliverPushes();
        JSONObject reg = AppRun.rpc("/rpc/user/registmember", Map.of("nickname", "Bob", "uuid", "bob-device"));
        bob = reg.getJSONObject("header").getString("encryptCheader");
        bobKey = reg.getJSONObject("header").getString("userkey");
        if (friends) {
            String alice = CommonServiceLocator.getInstance().getVersion().getHeader().getEncryptCheader();
            String aliceKey = CocoDirector.getInstance().getMyUserkey();
            AppRun.rpc("/rpc/friends/changefriendstate", Map.of("cheader", bob, "friendstate", "F", "userkeyarr", "[\"" + aliceKey + "\"]"));
            AppRun.rpc("/rpc/friends/changefriendstate", Map.of("cheader", alice, "friendstate", "F", "userkeyarr", "[\"" + bobKey + "\"]"));
            AppRun.deliverPushes();
        }
        return main;
    }

    private static int tile(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((FriendModel) grid.getAdapter().getItem(i)).nickname)) return i;
        }
        return -1;
    }

    private TalkActivity openTalkWithBob(MainScreenWithPager main) {
        GridView grid = main.findViewById(android.R.id.list);
        AppRun.waitUntil("Bob's tile", () -> tile(grid, "Bob") >= 0);
        int i = tile(grid, "Bob");
        grid.performItemClick(grid.getChildAt(i), i, i);
        return AppRun.next(TalkActivity.class);
    }

    @Test
    public void friendTileOpensTalk() throws Exception {
        TalkActivity talk = openTalkWithBob(aliceAndBob(true));
        TextView title = talk.findViewById(R.id.i_txt_talk_room_title);
        assertTrue(title.getText().toString().contains("Bob"));
        JSONArray threads = AppRun.rpc("/rpc/talk/thread/get", Map.of("cheader", bob)).getJSONArray("threads");
        assertEquals(1, threads.length());
        assertEquals(talk.talk_data.tid, threads.getJSONObject(0).getString("tid"));
    }

    @Test
    public void sendAndReadText() throws Exception {
        TalkActivity talk = openTalkWithBob(aliceAndBob(true));
        ((EditText) talk.findViewById(R.id.i_edt_message)).setText("Hello Bob");
        talk.findViewById(R.id.i_btn_send).performClick();
        String tid = talk.talk_data.tid;
        AppRun.waitUntil("the message on the server", () -> messages(tid).contains("Hello Bob"));
        AppRun.rpc("/rpc/talk/msg/add", Map.of("cheader", bob, "tid", tid, "txt", "Hi Alice", "mtype", "1", "mdata", "{}"));
        AppRun.deliverPushes();
        ListView timeline = talk.findViewById(R.id.message_timeline);
        AppRun.waitUntil("Bob's answer", () -> shows(timeline, "Hi Alice"));
    }

    private String messages(String tid) {
        try {
            return AppRun.rpc("/rpc/talk/msg/get", Map.of("cheader", bob, "tid", tid)).toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean shows(android.view.View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (shows(g.getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
