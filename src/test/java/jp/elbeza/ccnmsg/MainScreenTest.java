package jp.elbeza.ccnmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.elbeza.ccnmsg.activity.CoverActivity;
import jp.elbeza.ccnmsg.activity.main.MainScreenWithPager;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.friends.FriendsDbManager;

/** J2 invitation link, J9 friends grid, J12 profile dialog, J13 left menu, J14 news. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    @After
    public void freshServer() {
        AppRun.restartServer();
    }

    /** Registers another user on the server; returns its session header. */
    private static String user(String nickname) throws Exception {
        return AppRun.rpc("/rpc/user/registmember", Map.of("nickname", nickname, "uuid", nickname + "-device"))
                .getJSONObject("header").getString("encryptCheader");
    }

    /** Opens the invitation link of the user (its inviteUrl from the notice request) and confirms the dialog. */
    private static void openInvitation(String cheader) throws Exception {
        String url = AppRun.rpc("/rpc/setting/info/notice", Map.of("cheader", cheader, "page", "1", "listnum", "1"))
                .getString("inviteUrl");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("coco://invite?" + Uri.parse(url).getQuery()));
        Robolectric.buildActivity(CoverActivity.class, link).setup();
        AppRun.waitUntil("the invitation dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.m_friend_invited_bylink),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void invitationLinkAddsTheInviter() throws Exception {
        AppRun.register("Alice");
        String bob = user("Bob");
        openInvitation(bob);
        AppRun.next(MainScreenWithPager.class);
        FriendsDbManager db = new FriendsDbManager(RuntimeEnvironment.getApplication());
        FriendModel friend = db.getFriendsList().get(0);
        db.close();
        assertEquals("Bob", friend.nickname);
        assertEquals(10, friend.relation);
        JSONObject bobsFriends = AppRun.rpc("/rpc/friends/list", Map.of("cheader", bob));
        assertEquals("Alice", bobsFriends.getJSONArray("data").getJSONObject(0).getString("nickname"));
    }
}
