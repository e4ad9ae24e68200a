package jp.elbeza.ccnmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import jp.elbeza.ccnmsg.activity.main.InviteFriendFragment;
import jp.elbeza.ccnmsg.activity.main.MainScreenWithPager;
import jp.elbeza.ccnmsg.activity.righthidden.FragmentSearchResult;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.friends.FriendModel;

/** J22-J29: the "+" tile's screens: recommendations, search by id, QR and shake, invitations, open talk. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddFriendsTest {
    private MainScreenWithPager main;
    private JSONObject bob;

    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    @After
    public void freshServer() {
        AppRun.restartServer();
    }

    /** Alice on the app, Bob on another device; Alice opens the "+" tile. */
    private void start() throws Exception {
        main = AppRun.register("Alice");
        bob = AppRun.rpc("/rpc/user/registmember", Map.of("nickname", "Bob", "uuid", "bob-device"));
        AdapterView<?> grid = main.findViewById(android.R.id.list);
        AppRun.waitUntil("the friend grid", () -> grid.getCount() > 0);
        grid.performItemClick(null, grid.getCount() - 1, 0);
        AppRun.waitUntil("the invite screen", () -> content() instanceof InviteFriendFragment);
    }

    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.i_lay_content);
    }

    private JSONObject bobCalls(String module, Map<String, String> params) throws Exception {
        Map<String, String> p = new java.util.HashMap<>(params);
        p.put("cheader", bob.getJSONObject("header").getString("encryptCheader"));
        return AppRun.rpc(module, p);
    }

    private String bobKey() throws Exception {
        return bob.getJSONObject("header").getString("userkey");
    }

    /** Taps add on the search result and waits until Bob is Alice's friend in her database. */
    private void addFromResult() throws Exception {
        AppRun.waitUntil("the search result", () -> content() instanceof FragmentSearchResult);
        assertEquals("Bob", text(R.id.i_txt_nickname));
        main.findViewById(R.id.i_btn_add).performClick();
        String key = bobKey();
        AppRun.waitUntil("Bob as a friend", () -> CocoDirector.getInstance().findFriend(key) != null);
    }

    private static boolean onGrid(AdapterView<?> grid, String nickname) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (nickname.equals(((FriendModel) grid.getItemAtPosition(i)).nickname)) {
                return true;
            }
        }
        return false;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String dialogMessage() {
        AppRun.waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void acceptRecommendedFriend() throws Exception {
        start();
        bobCalls("/rpc/friends/updatefriendinfo", Map.of("friendList",
                "[{\"userkey\":\"" + CocoDirector.getInstance().getMyUserkey() + "\"}]", "lastcheck", "0"));
        main.sendBroadcast(new android.content.Intent("jp.elbeza.ccnmsg.broadcast.friends_updated"));
        ListView list = main.findViewById(R.id.recommend_list);
        AppRun.waitUntil("Bob recommended", () -> list.getChildCount() > 0);
        assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.name_text_view)).getText().toString());
        list.getChildAt(0).findViewById(R.id.add_button).performClick();
        String key = bobKey();
        AppRun.waitUntil("Bob as a friend", () -> CocoDirector.getInstance().findFriend(key) != null);
        main.onBackPressed();
        AdapterView<?> grid = main.findViewById(android.R.id.list);
        AppRun.waitUntil("Bob on the main screen", () -> onGrid(grid, "Bob"));
    }

    @Test
    public void searchByIdAndAdd() throws Exception {
        start();
        bobCalls("/rpc/setting/profile/setsearchid", Map.of("searchid", "bob77"));
        main.findViewById(R.id.search_by_id_button).performClick();
        AppRun.waitUntil("the id search", () -> main.findViewById(R.id.id_edit_text) != null);
        ((EditText) main.findViewById(R.id.id_edit_text)).setText("nobody");
        main.findViewById(R.id.search_button).performClick();
        assertEquals(main.getString(R.string.e_search_result_cannot_find_user), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) main.findViewById(R.id.id_edit_text)).setText("bob77");
        main.findViewById(R.id.search_button).performClick();
        addFromResult();
    }

    @Test
    public void joinOpenTalkRoom() throws Exception {
        start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        String tid = prefs.getString("jp.elbeza.ccnmsg.pref.open_talk_id", "");
        long synced = prefs.getLong("jp.elbeza.ccnmsg.pref.threads_get", 0);
        assertTrue(main.findViewById(R.id.opentalk_button_container).isShown());
        main.findViewById(R.id.ok_button).performClick();
        AppRun.waitUntil("the room list", () -> prefs.getLong("jp.elbeza.ccnmsg.pref.threads_get", 0) != synced);
        assertNotNull(CocoDirector.getInstance().getTalkListDbManager().getTalkData(tid));
        assertEquals(View.GONE, main.findViewById(R.id.opentalk_button_container).getVisibility());
    }
}
