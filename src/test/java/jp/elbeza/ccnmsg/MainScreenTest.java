/*
 * Drives the app's main screen under Robolectric against a test server reached through AppRun.
 * Other users are registered over RPC, Alice joins them through invitation links, and each test
 * then checks the friends grid, the profile dialog, the left menu or the news screens.
 * openInvitation is the shared path: it turns a user's invite URL into the app link, opens that
 * link on CoverActivity, confirms the dialog and returns the next main screen. The small helpers
 * find shown dialogs, grid tiles and stored friends. Each test registers Alice before it opens a
 * link or reads the grid.
 */
package jp.elbeza.ccnmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.elbeza.ccnmsg.activity.CoverActivity;
import jp.elbeza.ccnmsg.activity.etc.SimpleViewActivity;
import jp.elbeza.ccnmsg.activity.leftmenu.LeftHiddenMenuActivity;
import jp.elbeza.ccnmsg.activity.main.MainScreenWithPager;
import jp.elbeza.ccnmsg.activity.simplelist.SimpleListActivity;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.friends.FriendListItemModel;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.friends.FriendsDbManager;
import jp.elbeza.ccnmsg.service.setting.NewsData;

/** Invitation link, friends grid, profile dialog, left menu, news. */
public class MainScreenTest extends AppTestBase {

    /** Registers another user on the server; returns its header (encryptCheader, userkey). */
    private static JSONObject user(String nickname) throws Exception {
        // The uuid is derived from the nickname, so each nickname gets its own device id. Only the
        // header is kept, because later RPCs need its encryptCheader and its userkey.
        return AppRun.rpc("/rpc/user/registmember", Map.of("nickname", nickname, "uuid", nickname + "-device"))
                .getJSONObject("header");
    }

    /** Uploads a profile photo for the user, as its device would (multipart, part "images"). */
    private static void uploadPhoto(JSONObject user) throws Exception {
        // A blank 64×64 picture is enough, since the test only checks that the server accepts the
        // upload.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        String module = "/rpc/setting/profile/changemyphoto";
        // The upload goes to the /app path with the module repeated as a form field, which is
        // unlike the other calls made through AppRun.rpc.
        HttpURLConnection c = (HttpURLConnection) new URL(AppRun.server().baseUrl() + "/app" + module).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = c.getOutputStream()) {
            // The parts must come in this order: moduleName, then cheader (both URL-encoded text
            // fields), then the file part named images. The part headers end in a blank line, and
            // the raw PNG bytes follow straight after.
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"moduleName\"\r\n\r\n" + URLEncoder.encode(module, "UTF-8")
                    + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"cheader\"\r\n\r\n"
                    + URLEncoder.encode(user.getString("encryptCheader"), "UTF-8")
                    + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"images\"; filename=\"p.png\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(png.toByteArray());
            // This closing boundary, with its trailing dashes, ends the multipart body.
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response sends the request. The reply must hold changeresult true, or the
        // later big-photo checks would have no photo to find.
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"changeresult\":true"));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The showing dialog that says the inviter was added, or null. */
    private static AlertDialog invitedDialog() {
        // getShownDialogs also lists dialogs that were closed, so isShowing and the exact message
        // text are both checked. A dialog without a message view is skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (d.isShowing() && message != null && message.getText().toString()
                    .equals(app().getString(R.string.m_friend_invited_bylink))) return (AlertDialog) d;
        }
        return null;
    }

    private static GridView grid(Activity main) {
        return (GridView) main.findViewById(android.R.id.list);
    }

    /** Position of the tile showing the name, -1 if none. */
    private static int tile(GridView grid, String name) {
        // The scan covers every position in grid order and stops at the first match. Duplicate
        // names therefore resolve to the earliest tile.
        for (int i = 0; i < grid.getCount(); i++) {
            FriendListItemModel item = (FriendListItemModel) grid.getItemAtPosition(i);
            // The tile's shown name is the local nickname whenever it is non-empty, and the server
            // nickname otherwise. After a rename, a search for "Bobby" matches and a search for
            // "Bob" no longer does.
            if (name.equals(TextUtils.isEmpty(item.local_nickname) ? item.nickname : item.local_nickname)) return i;
        }
        return -1;
    }

    /** The press is consumed, so no click follows it. */
    private static void longPress(GridView grid, int position) {
        // A fresh view is built for the position, because the grid may not have laid out any
        // children in the test.
        View view = grid.getAdapter().getView(position, null, grid);
        // Calling the listener directly skips touch handling. It must return true; false would let
        // a click follow the press.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, view, position, position));
        // Running the main looper's queue lets the dialog or activity posted by the listener
        // appear before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the invitation link of the user (its inviteUrl from the notice request) and confirms the dialog. */
    private static MainScreenWithPager openInvitation(JSONObject inviter) throws Exception {
        // Asking for one notice on page 1 is enough, because only the inviteUrl field of the reply
        // is used.
        String url = AppRun.rpc("/rpc/setting/info/notice", Map.of("cheader", inviter.getString("encryptCheader"), "page", "1", "listnum", "1"))
                .getString("inviteUrl");
        // the browser follows the page's redirect to the app's scheme and hands that link to the app
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header, the link in the app's scheme, can be
        // read directly.
        page.setInstanceFollowRedirects(false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
        // setup runs the cover screen through create, start and resume with the link as its
        // intent, which is where the link is handled.
        Robolectric.buildActivity(CoverActivity.class, link).setup();
        AppRun.waitUntil("the invitation dialog", () -> invitedDialog() != null);
        // The positive button accepts the invitation. The main screen that starts next is returned
        // so the caller can read its grid.
        invitedDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return AppRun.next(MainScreenWithPager.class);
    }

    @Test
    public void invitationLinkAddsTheInviter() throws Exception {
        // Alice must exist before the link is opened, since accepting it adds Bob to her friends.
        AppRun.register("Alice");
        JSONObject bob = user("Bob");
        openInvitation(bob);
        FriendsDbManager db = new FriendsDbManager(app());
        FriendModel friend = db.getFriendsList().get(0);
        db.close();
        assertEquals("Bob", friend.nickname);
        // Accepting stores Bob with relation 10, which is the value the rename and hidden tests
        // also start from.
        assertEquals(10, friend.relation);
        // The friendship holds in both directions: Bob's server-side list now holds Alice.
        JSONObject bobsFriends = AppRun.rpc("/rpc/friends/list", Map.of("cheader", bob.getString("encryptCheader")));
        assertEquals("Alice", bobsFriends.getJSONArray("data").getJSONObject(0).getString("nickname"));
    }

    @Test
    public void gridShowsFriendsAndRoomsAndGroupMembersAreSearchable() throws Exception {
        AppRun.register("Alice");
        // The push service runs so that the deliverPushes call below reaches the app and fills the
        // grid.
        AppRun.runGcmService();
        JSONObject bob = user("박민수"), carol = user("김지현");
        openInvitation(bob);
        MainScreenWithPager main = openInvitation(carol);
        String cheader = bob.getString("encryptCheader");
        // Bob creates a group room of type Y with Alice (this device's userkey) and Carol, titled
        // Trip.
        String tid = AppRun.rpc("/rpc/talk/thread/create", Map.of("cheader", cheader, "type", "Y", "tit", "Trip",
                "senders", "[\"" + CocoDirector.getInstance().getMyUserkey() + "\",\"" + carol.getString("userkey") + "\"]"))
                .getJSONObject("thread").getString("tid");
        // Two messages from Bob are sent, so Alice's group tile should show an unread count of 2.
        for (String text : new String[] {"hi", "see you"}) {
            AppRun.rpc("/rpc/talk/msg/add", Map.of("cheader", cheader, "tid", tid, "txt", text, "mtype", "1", "mdata", "{}"));
        }
        AppRun.deliverPushes();
        GridView grid = grid(main);
        // The grid fills asynchronously after the pushes, so the test waits until a tile of type Y
        // exists.
        AppRun.waitUntil("the group tile", () -> {
            for (int i = 0; i < grid.getCount(); i++) {
                if ("Y".equals(((FriendListItemModel) grid.getItemAtPosition(i)).getType())) return true;
            }
            return false;
        });
        // The loop ends because the wait above guaranteed a Y tile. It leaves the index of the
        // first such tile.
        int group = 0;
        while (!"Y".equals(((FriendListItemModel) grid.getItemAtPosition(group)).getType())) group++;
        View tile = grid.getAdapter().getView(group, null, grid);
        // The badge shows 2, one for each of Bob's unread messages.
        assertEquals("2", ((TextView) tile.findViewById(R.id.badge_text_view)).getText().toString());
        assertEquals(View.VISIBLE, tile.findViewById(R.id.group_layout_0_image_view).getVisibility());
        int big = app().getResources().getDimensionPixelSize(R.dimen.friend_list_item_image_size_default);
        // The group tile's thumbnail uses the full default size from resources.
        assertEquals(big, tile.findViewById(R.id.thumbnail_image_view).getLayoutParams().width);
        View friend = grid.getAdapter().getView(tile(grid, "김지현"), null, grid);
        // Carol's friend tile has no unread messages, so its badge is gone.
        assertEquals(View.GONE, friend.findViewById(R.id.badge_text_view).getVisibility());
        // Counts the tiles drawn smaller than the default. At least one must be, so the sizes in
        // the grid are not all the same.
        int smaller = 0;
        for (int i = 0; i < grid.getCount(); i++) {
            if (grid.getAdapter().getView(i, null, grid).findViewById(R.id.thumbnail_image_view).getLayoutParams().width < big) smaller++;
        }
        assertTrue(smaller > 0);

        // A long press on a group tile opens the member list rather than a profile dialog.
        longPress(grid, group);
        SimpleListActivity members = AppRun.next(SimpleListActivity.class);
        ListView list = (ListView) members.findViewById(R.id.i_lst_list);
        // The list holds two rows, one each for Carol and Bob.
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) members.findViewById(R.id.i_edt_search)).setText("ㄱㅈ");
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            String name = ((TextView) row.findViewById(R.id.nickname_text_view)).getText().toString();
            // Filtering hides a row's data layout rather than removing the row, so both rows still
            // exist and only their visibility differs.
            assertEquals(name.equals("김지현") ? View.VISIBLE : View.GONE, row.findViewById(R.id.i_lay_data).getVisibility());
        }
    }

    /** The friend's relation in the app's database. */
    private static FriendModel stored(String userkey) {
        // A new manager is opened per read and closed right after, so every call sees what has
        // been committed at that moment.
        FriendsDbManager db = new FriendsDbManager(app());
        FriendModel friend = db.getFriendData(userkey);
        db.close();
        return friend;
    }

    @Test
    public void profileDialogRenamesAndBlocksAFriend() throws Exception {
        AppRun.register("Alice");
        JSONObject bob = user("Bob");
        String bobKey = bob.getString("userkey");
        MainScreenWithPager main = openInvitation(bob);
        GridView grid = grid(main);
        AppRun.waitUntil("Bob's tile", () -> tile(grid, "Bob") >= 0);
        longPress(grid, tile(grid, "Bob"));
        Dialog profile = ShadowDialog.getLatestDialog();
        assertEquals("Bob", ((TextView) profile.findViewById(R.id.nickname_text_view)).getText().toString());
        // The edit button starts the editor as a separate activity. Its intent is taken from the
        // application's started-activity queue.
        profile.findViewById(R.id.edit_name_button).performClick();
        Intent edit = shadowOf(app()).getNextStartedActivity();
        SimpleViewActivity editor = Robolectric.buildActivity(SimpleViewActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.i_edt_editor)).setText("Bobby");
        editor.findViewById(R.id.i_btn_modify).performClick();
        // Robolectric activities built separately do not pass results to each other. The editor's
        // result code and intent are therefore handed to the main screen by hand.
        shadowOf(main).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppRun.waitUntil("the renamed tile", () -> tile(grid, "Bobby") >= 0);
        // The new name is kept as a local nickname in the app's database, not as the server
        // nickname.
        assertEquals("Bobby", stored(bobKey).local_nickname);

        longPress(grid, tile(grid, "Bobby"));
        ShadowDialog.getLatestDialog().findViewById(R.id.block_button).performClick();
        // Blocking completes asynchronously. The test waits until the stored relation reads 0.
        AppRun.waitUntil("the block", () -> stored(bobKey).relation == 0);
    }

    @Test
    public void leftMenuShowsMeAndOpensEachScreen() {
        MainScreenWithPager main = AppRun.register("Alice");
        // The notice is added only after the start-up requests are answered, so it does not show
        // as a pop-up and can only appear when the news list is fetched later.
        AppRun.waitUntil("the start's requests", AppRun::requestsAnswered);
        AppRun.server().addNotice(0, 0, "Welcome", "<p>hi</p>");
        TextView nickname = main.findViewById(R.id.nickname_text_view);
        // The menu starts closed, so its nickname view is not shown until the menu button is
        // tapped.
        assertFalse(nickname.isShown());
        main.findViewById(R.id.i_btn_hidden_menu).performClick();
        assertTrue(nickname.isShown());
        assertEquals("Alice", nickname.getText().toString());
        // The profile icon shows the first letter of the nickname: "A" for "Alice".
        assertEquals("A", ((TextView) main.findViewById(R.id.profile_icon_text_view)).getText().toString());
        // The two arrays are parallel: the row at index i must open a screen whose header shows
        // the title at the same index.
        int[] rows = {R.id.news_text_view, R.id.register_email_text_view, R.id.notification_setting_text_view,
                R.id.manage_friend_text_view, R.id.privacy_setting_text_view, R.id.help_text_view, R.id.about_text_view};
        int[] titles = {R.string.l_news_title, R.string.l_register_email_title, R.string.l_push_alarm_setting_title,
                R.string.l_manage_friends_title, R.string.l_privacy_setting_title, R.string.l_help_title, R.string.l_about_title};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            // Every row opens the same LeftHiddenMenuActivity class, so only the header title
            // tells the screens apart.
            LeftHiddenMenuActivity screen = AppRun.next(LeftHiddenMenuActivity.class);
            assertEquals(app().getString(titles[i]),
                    ((TextView) screen.findViewById(R.id.header_title_text_view)).getText().toString());
            if (i == 0) {
                ListView news = screen.findViewById(R.id.i_lst_news_list);
                // The news list is loaded when the screen opens. It holds exactly the one notice
                // posted after the start.
                AppRun.waitUntil("the news posted after the start", () -> news.getAdapter() != null && news.getAdapter().getCount() == 1);
            }
        }
        // Back closes the open menu instead of finishing the main screen.
        main.onBackPressed();
        assertFalse(nickname.isShown());
        assertFalse(main.isFinishing());
    }

    @Test
    public void newsBadgePopupAndPagedList() {
        // Adds 39 plain notices, then one added with a second argument of 2. That last one is the
        // notice the start shows as a pop-up, for 40 notices in all.
        for (int i = 1; i < 40; i++) AppRun.server().addNotice(0, 0, "News " + i, "<p>body " + i + "</p>");
        AppRun.server().addNotice(0, 2, "Spring event", "<p>Join us</p>");
        MainScreenWithPager main = AppRun.register("Alice");
        AppRun.waitUntil("the news pop-up", () -> newsPopup() != null);
        assertEquals("Spring event", ((TextView) newsPopup().findViewById(R.id.i_txt_news_title)).getText().toString());
        newsPopup().findViewById(R.id.i_btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, newsPopup());
        // Closing the pop-up leaves the new-news icon and the news badge on the main screen.
        assertEquals(View.VISIBLE, main.findViewById(R.id.i_img_new_news).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.news_badge_text_view).getVisibility());

        main.findViewById(R.id.news_text_view).performClick();
        LeftHiddenMenuActivity screen = AppRun.next(LeftHiddenMenuActivity.class);
        ListView list = screen.findViewById(R.id.i_lst_news_list);
        int perPage = CocoDirector.getInstance().getNewsCountsPerPage();
        AppRun.waitUntil("the first page", () -> list.getAdapter() != null);
        // The list is wrapped in a HeaderViewListAdapter. Its last row is the footer that loads
        // the next page.
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        // The first page holds exactly the count the director reports as one page.
        assertEquals(perPage, adapter.getWrappedAdapter().getCount());
        // The newest notice, Spring event, comes first.
        assertEquals("Spring event", ((NewsData) adapter.getItem(0)).title);
        adapter.getView(adapter.getCount() - 1, null, list).performClick();
        // The footer tap loads a second page, capped at the 40 notices that exist. With 20 per
        // page the count reaches 40; with 30 it also stops at 40.
        AppRun.waitUntil("the second page", () -> adapter.getWrappedAdapter().getCount() == Math.min(40, 2 * perPage));
        // The list runs newest first, with Spring event at 0 and News 39 at 1, so index k holds
        // News 40−k. With 20 per page, index 20 is News 20.
        assertEquals("News " + (40 - perPage), ((NewsData) adapter.getItem(perPage)).title);
        View row = adapter.getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.news_badge_text_view).getVisibility());
        // Tapping a row's title marks it read, which hides its badge, and shows the row's second
        // child.
        row.findViewById(R.id.i_lay_title).performClick();
        // The row view is rebuilt, because the earlier view holds the old state.
        row = adapter.getView(1, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.news_badge_text_view).getVisibility());
        assertTrue(((ViewGroup) row).getChildAt(1).getVisibility() == View.VISIBLE);
    }

    /** News that arrive while the main thread hands the friends grid its list (no commit may run then) still pop up. */
    @Test
    public void newsPopupArrivingWhileTheGridLoads() throws Exception {
        MainScreenWithPager main = AppRun.register("Alice");
        AppRun.waitUntil("the first news check", AppRun::requestsAnswered);
        AppRun.server().addNotice(0, 2, "Spring event", "<p>Join us</p>");
        // This test registers Alice and then posts a pop-up notice only after the first news
        // check, so the pop-up comes from the explicit checkNewNews call below.
        Object fragments = main.getSupportFragmentManager();
        // The fragment manager's private mNoTransactionsBecause field is set by reflection. While
        // it holds a value, the manager refuses commits, as it does while a loader's
        // onLoadFinished runs.
        Field noCommit = fragments.getClass().getDeclaredField("mNoTransactionsBecause");
        noCommit.setAccessible(true);
        noCommit.set(fragments, "onLoadFinished");
        // The news check starts while commits are refused.
        main.checkNewNews();
        while (!AppRun.requestsAnswered()) Thread.sleep(20);
        // Clearing the flag reopens commits. The pop-up must then still appear.
        noCommit.set(fragments, null);
        AppRun.waitUntil("the news pop-up", () -> newsPopup() != null);
    }

    /** The showing news pop-up dialog, or null. */
    private static Dialog newsPopup() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // A dialog counts as the news pop-up when it is showing and has a news title view.
            if (d.isShowing() && d.findViewById(R.id.i_txt_news_title) != null) return d;
        }
        return null;
    }

    @Test
    public void profileDialogShowsTheBigPhotoAndHidesAFriend() throws Exception {
        AppRun.register("Alice");
        JSONObject bob = user("Bob");
        // Bob's photo is uploaded before the invitation, so his tile and profile already carry it.
        uploadPhoto(bob);
        String bobKey = bob.getString("userkey");
        MainScreenWithPager main = openInvitation(bob);
        GridView grid = grid(main);
        AppRun.waitUntil("Bob's tile", () -> tile(grid, "Bob") >= 0);
        longPress(grid, tile(grid, "Bob"));
        // Tapping the profile image opens a viewer in IMAGE_VIEWER mode.
        ShadowDialog.getLatestDialog().findViewById(R.id.prifile_image_view).performClick();
        SimpleViewActivity viewer = AppRun.next(SimpleViewActivity.class);
        assertEquals(SimpleViewActivity.ViewType.IMAGE_VIEWER, viewer.getIntent().getSerializableExtra("viewer_type"));
        // The server's big-size image path for Bob must be the URL handed to the viewer.
        String original = AppRun.rpc("/rpc/setting/profile/bigsizeimage", Map.of("cheader", bob.getString("encryptCheader"),
                "targetUserkey", bobKey)).getString("srcPhotoPath");
        assertEquals(original, viewer.getIntent().getStringExtra("ba_url"));
        assertEquals(app().getString(R.string.l_profile_big_photo_title),
                ((TextView) viewer.findViewById(R.id.i_txt_title)).getText().toString());

        longPress(grid, tile(grid, "Bob"));
        ShadowDialog.getLatestDialog().findViewById(R.id.hide_button).performClick();
        // Hiding removes Bob's tile from the grid and stores relation 99.
        AppRun.waitUntil("the hidden tile", () -> tile(grid, "Bob") < 0);
        assertEquals(99, stored(bobKey).relation);
    }

    @Test
    public void profileDialogAddsARecommendedUser() throws Exception {
        MainScreenWithPager main = AppRun.register("Alice");
        // The push service must run for the app to learn about Dave's room.
        AppRun.runGcmService();
        String alice = CocoDirector.getInstance().getMyUserkey();
        JSONObject dave = user("Dave");
        String cheader = dave.getString("encryptCheader");
        // Dave adds Alice on his side, starting from lastcheck 0, while Alice never adds Dave.
        AppRun.rpc("/rpc/friends/updatefriendinfo", Map.of("cheader", cheader, "lastcheck", "0",
                "friendList", "[{\"userkey\":\"" + alice + "\"}]"));
        // Dave opens a one-to-one room of type N with Alice and writes to her, which puts him on
        // Alice's grid.
        String tid = AppRun.rpc("/rpc/talk/thread/create", Map.of("cheader", cheader, "type", "N",
                "senders", "[\"" + alice + "\"]")).getJSONObject("thread").getString("tid");
        AppRun.rpc("/rpc/talk/msg/add", Map.of("cheader", cheader, "tid", tid, "txt", "hello", "mtype", "1", "mdata", "{}"));
        AppRun.deliverPushes();
        GridView grid = grid(main);
        AppRun.waitUntil("Dave's tile", () -> tile(grid, "Dave") >= 0);
        // Dave is stored with relation 100, not the 10 an accepted friend has.
        assertEquals(100, stored(dave.getString("userkey")).relation);
        longPress(grid, tile(grid, "Dave"));
        Dialog profile = ShadowDialog.getLatestDialog();
        // The profile dialog of a user stored with relation 100 hides the rename button and offers
        // adding instead.
        assertEquals(View.GONE, profile.findViewById(R.id.edit_name_button).getVisibility());
        profile.findViewById(R.id.add_friend_button).performClick();
        String daveKey = dave.getString("userkey");
        // Adding Dave raises his stored relation to 10.
        AppRun.waitUntil("the new friend", () -> stored(daveKey).relation == 10);
    }

    @Test
    public void invitationLinkBranches() throws Exception {
        // The friend-invite event window runs from one minute ago to an hour ahead, so it is
        // active during the test.
        AppRun.server().startFriendInviteEvent(System.currentTimeMillis() - 60000, System.currentTimeMillis() + 3600000);
        AppRun.register("Alice");
        // A hand-made invite link still leads to the main screen, but shows no invitation dialog
        // and adds nobody.
        Robolectric.buildActivity(CoverActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("coco://invite?rkey=1&enc=x"))).setup();
        AppRun.next(MainScreenWithPager.class);
        assertEquals(null, invitedDialog());
        FriendsDbManager db = new FriendsDbManager(app());
        // No friend was added by that link, so the friends list reads null.
        assertEquals(null, db.getFriendsList());
        db.close();

        openInvitation(user("Bob"));
        // With the event active, a real invitation also shows a dialog with an OK button, on top
        // of the invitation dialog.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.ok_button) != null));
    }
}
