/*
 * Exercises the talk room with Alice as the app's user and Bob as a second account that the tests
 * drive only through RPC calls to the test server. aliceAndBob fills the name and key fields,
 * friends makes Alice and Bob friends of each other, and openTile opens a room from the main grid.
 * Each test then acts in the room and checks both the screen and what Bob gets from the server.
 * Each server-side change by Bob is followed by AppRun.deliverPushes before the app is checked.
 * Helpers that call the server wrap checked exceptions in AssertionError so they can run inside
 * waitUntil predicates.
 */
package jp.elbeza.ccnmsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Map;
import java.util.function.Predicate;


import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.elbeza.android.common.util.CommonServiceLocator;
import jp.elbeza.ccnmsg.activity.main.FriendListFragment;
import jp.elbeza.ccnmsg.activity.main.MainScreenWithPager;
import jp.elbeza.ccnmsg.activity.simplelist.SimpleListActivity;
import jp.elbeza.ccnmsg.activity.talk.TalkActivity;
import jp.elbeza.ccnmsg.activity.talk.bubble.BC_BubbleKnockKnock;
import jp.elbeza.ccnmsg.activity.talk.bubble.BC_BubblePhoto;
import jp.elbeza.ccnmsg.activity.talk.bubble.BC_BubbleText;
import jp.elbeza.ccnmsg.service.friends.FriendListItemModel;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.talk.TalkModels;

/** Talk room: open a 1:1 talk, send and read messages, knock, screenshots, members, unknown users. */
public class TalkTest extends AppTestBase {
    /**
     * Alice's encryptCheader, sent as the cheader of every RPC made in her name.
     */
    private String alice;
    /**
     * Alice's userkey, used to name her in Bob's requests and in the server's device-token lookup.
     */
    private String aliceKey;
    /**
     * Bob's cheader from his registration reply; bobKey below holds his userkey.
     */
    private String bob;
    /**
     * The room most recently opened through openTile; the tests also keep their own local
     * references.
     */
    private TalkActivity talk;
    private String bobKey;

    /** The phone's screenshots folder, which the talk room watches, exists (Robolectric's file observer needs it). */
    @Before
    public void screenshotFolder() {
        screenshots().mkdirs();
    }

    private static File screenshots() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/Screenshots");
    }

    /** The app's user Alice, and Bob on another device. */
    private MainScreenWithPager aliceAndBob() throws Exception {
        MainScreenWithPager main = AppRun.register("Alice");
        AppRun.deliverPushes();
        alice = CommonServiceLocator.getInstance().getVersion().getHeader().getEncryptCheader();
        aliceKey = CommonServiceLocator.getInstance().getVersion().getHeader().getUserkey();
        // Bob is registered only once the server holds a device token for Alice's userkey.
        AppRun.waitUntil("Alice's device token on the server", () -> AppRun.server().deviceToken(aliceKey) != null);
        // Bob's uuid is fixed, and his reply's header supplies both of his fields.
        JSONObject reg = AppRun.rpc("/rpc/user/registmember", Map.of("nickname", "Bob", "uuid", "bob-device"));
        bob = reg.getJSONObject("header").getString("encryptCheader");
        bobKey = reg.getJSONObject("header").getString("userkey");
        return main;
    }

    private static JSONObject addFriend(String cheader, String key) throws Exception {
        // Friendstate F with a JSON array of one key in userkeyarr adds a friend in one direction
        // only; friends calls it once each way.
        return AppRun.rpc("/rpc/friends/changefriendstate", Map.of("cheader", cheader, "friendstate", "F", "userkeyarr", "[\"" + key + "\"]"));
    }

    /** Bob and Alice add each other; Alice's app learns it from the push. */
    private MainScreenWithPager friends() throws Exception {
        MainScreenWithPager main = aliceAndBob();
        addFriend(bob, aliceKey);
        addFriend(alice, bobKey);
        AppRun.deliverPushes();
        return main;
    }

    /**
     * Returns the first matching position or -1; unlike the menu tests' tile, it expects the grid
     * to have an adapter already.
     */
    private static int tile(GridView grid, Predicate<Object> which) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (which.test(grid.getAdapter().getItem(i))) return i;
        }
        return -1;
    }

    private TalkActivity openTile(MainScreenWithPager main, Predicate<Object> which) {
        GridView grid = main.findViewById(android.R.id.list);
        // The match is made again after the wait, because the grid can change while the test
        // waits.
        AppRun.waitUntil("the tile", () -> tile(grid, which) >= 0);
        int i = tile(grid, which);
        // The click uses the laid-out child at position i and also passes i as the item id.
        grid.performItemClick(grid.getChildAt(i), i, i);
        talk = AppRun.next(TalkActivity.class);
        return talk;
    }

    private TalkActivity openTalkWithBob(MainScreenWithPager main) {
        // Bob's tile is matched by the nickname of its FriendModel.
        return openTile(main, o -> "Bob".equals(((FriendModel) o).nickname));
    }

    /** Part of Bob's view of the room on the server: "messages" or "messagereadinfo". */
    private String bobSees(String tid, String part) {
        try {
            // The reply's mexResponse holds both parts as JSON arrays, and the chosen one comes
            // back as JSON text.
            return AppRun.rpc("/rpc/talk/msg/get", Map.of("cheader", bob, "tid", tid)).getJSONObject("mexResponse").getJSONArray(part).toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private boolean serverHas(String tid, String json) {
        // This is a substring check, so callers pass plain message text or a fragment such as
        // "mtype":10 written as it appears in the JSON.
        return bobSees(tid, "messages").contains(json);
    }

    private static boolean shows(View v, String text) {
        // Text is matched with contains, so a view showing "Hi Alice!" also counts for "Hi Alice".
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            // Children are searched depth first, and the first match ends the search.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void friendTileOpensTalk() throws Exception {
        TalkActivity talk = openTalkWithBob(friends());
        TextView title = talk.findViewById(R.id.i_txt_talk_room_title);
        assertTrue(title.getText().toString().contains("Bob"));
        // Opening the tile created the 1:1 room on the server: Bob's thread list holds exactly
        // that one room.
        JSONArray threads = AppRun.rpc("/rpc/talk/thread/get", Map.of("cheader", bob)).getJSONArray("threads");
        assertEquals(1, threads.length());
        assertEquals(talk.talk_data.tid, threads.getJSONObject(0).getString("tid"));
    }

    @Test
    public void guideRoomPlaysScript() throws Exception {
        MainScreenWithPager main = AppRun.register("Alice");
        // The navigator tile is matched by its type rather than by a nickname.
        TalkActivity talk = openTile(main, o -> o instanceof FriendListFragment.NavigatorFriendModel);
        // It opens the fixed MrConnect room, whose timeline must then show the guide's first line.
        assertEquals("MrConnect", talk.talk_data.tid);
        AppRun.waitUntil("the guide's first line", () -> shows(talk.messageTimeline, "I am Mr.Connect"));
    }

    @Test
    public void sendAndReadText() throws Exception {
        TalkActivity talk = openTalkWithBob(friends());
        send(talk, "Hello Bob");
        String tid = talk.talk_data.tid;
        AppRun.waitUntil("the message on the server", () -> serverHas(tid, "Hello Bob"));
        // Sending also records Alice's own read mark for the room, under msg_read followed by the
        // tid.
        AppRun.waitUntil("Alice's own read mark", () -> PreferenceManager.getDefaultSharedPreferences(talk)
                .getLong("jp.elbeza.ccnmsg.pref.msg_read" + tid, 0) > 0);
        // Bob posts through the server, and the test keeps the new message's mid to look for it in
        // the read info.
        String mid = AppRun.rpc("/rpc/talk/msg/add", Map.of("cheader", bob, "tid", tid, "txt", "Hi Alice", "mtype", "1", "mdata", "{}"))
                .getJSONObject("msg").getString("mid");
        AppRun.deliverPushes();
        AppRun.waitUntil("Bob's answer", () -> shows(talk.messageTimeline, "Hi Alice"));
        // The read info must name Alice by userkey and display name, point at Bob's mid and carry
        // ucnt 0, in exactly this field order.
        AppRun.waitUntil("Alice's read mark", () -> bobSees(tid, "messagereadinfo").contains("\"uidenc\":\"" + aliceKey + "\",\"udn\":\"Alice\",\"mid\":\"" + mid + "\",\"ucnt\":0"));
    }

    /** Bob's lines the room lists, in order (date separators and the loader row left out). */
    private static String lines(TalkActivity talk) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < talk.messageTimeline.getAdapter().getCount(); i++) {
            TalkModels.TalkMessageModel m = (TalkModels.TalkMessageModel) talk.messageTimeline.getAdapter().getItem(i);
            if (m.txt != null && m.txt.startsWith("Line ")) shown.append(m.txt.substring(5)).append(' ');
        }
        return shown.toString().trim();
    }

    @Test
    public void olderMessagesLoadFromTheDatabase() throws Exception {
        MainScreenWithPager main = friends();
        TalkActivity first = openTalkWithBob(main);
        String tid = first.talk_data.tid;
        StringBuilder all = new StringBuilder();
        // Thirty-two lines are posted one by one, and all collects "1 2 ... 32 " for the final
        // comparison.
        for (int i = 1; i <= 32; i++) {
            AppRun.rpc("/rpc/talk/msg/add", Map.of("cheader", bob, "tid", tid, "txt", "Line " + i, "mtype", "1", "mdata", "{}"));
            all.append(i).append(' ');
        }
        AppRun.deliverPushes();
        // The first room must show the newest line before it is left.
        AppRun.waitUntil("Bob's lines", () -> lines(first).endsWith("32"));
        first.onBackPressed();
        TalkActivity again = openTalkWithBob(main);
        assertTrue(lines(again).startsWith("3 ")); // the newest page; the loader row stands above it
        // Scrolling to the top makes the room load the older lines.
        again.messageTimeline.setSelection(0);
        // Comparing the whole string catches both a missing line and a line loaded twice.
        AppRun.waitUntil("the older lines, each once", () -> lines(again).equals(all.toString().trim()));
    }

    private static void send(TalkActivity talk, String text) {
        ((EditText) talk.findViewById(R.id.i_edt_message)).setText(text);
        talk.findViewById(R.id.i_btn_send).performClick();
    }

    @Test
    public void longPressSendsBiggerText() throws Exception {
        TalkActivity talk = openTalkWithBob(friends());
        ((EditText) talk.findViewById(R.id.i_edt_message)).setText("Big");
        View button = talk.findViewById(R.id.i_btn_send);
        // The long press starts the text growing, and the press lasts until the ACTION_UP below.
        button.performLongClick();
        // 1.5 seconds of real time pass while the press is held, so the font grows before the
        // button is released.
        long end = System.currentTimeMillis() + 1500;
        AppRun.waitUntil("the font to grow", () -> System.currentTimeMillis() > end);
        long now = SystemClock.uptimeMillis();
        // The ACTION_UP at (5, 5) releases the press and sends the text.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        AppRun.waitUntil("the big text on the server", () -> serverHas(talk.talk_data.tid, "Big"));
        // mdata sits as a string inside the message JSON, so its quotes appear escaped; the check
        // rules out a fontsize of 14 in it.
        assertFalse(bobSees(talk.talk_data.tid, "messages").contains("fontsize\\\":14"));
    }

    /** Alice's send fails while she is out of the room (left on the server); back in, she resends it. */
    /**
     * Alice's message that failed (she had left the room on the server), and the question its resend
     * button asks; Bob invites her back first when she is to resend it.
     */
    private TalkActivity failedMessage(String text, boolean invitedBack) throws Exception {
        TalkActivity talk = openTalkWithBob(friends());
        // Alice leaves the room on the server only, so the open room still lets her send and the
        // send fails.
        AppRun.rpc("/rpc/talk/thread/leave", Map.of("cheader", alice, "tid", talk.talk_data.tid));
        send(talk, text);
        AppRun.waitUntil("the resend button", () -> talk.findViewById(R.id.i_btn_send_failed) != null
                && talk.findViewById(R.id.i_btn_send_failed).isShown());
        // Bob invites Alice back only when the resend is meant to succeed; otherwise the caller
        // deletes the message.
        if (invitedBack) {
            AppRun.rpc("/rpc/talk/thread/invite", Map.of("cheader", bob, "tid", talk.talk_data.tid, "senders", "[\"" + aliceKey + "\"]"));
        }
        talk.findViewById(R.id.i_btn_send_failed).performClick();
        String failed = talk.getString(R.string.e_talk_send_failed);
        // Waits until the newest dialog carries the send-failed message; the caller then answers
        // it.
        AppRun.waitUntil("the resend question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return talk;
    }

    @Test
    public void failedMessageResent() throws Exception {
        TalkActivity talk = failedMessage("Resend me", true);
        // The positive button resends, and with Alice back in the room the text reaches Bob's
        // view.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil("the message on the server", () -> serverHas(talk.talk_data.tid, "Resend me"));
    }

    @Test
    public void failedMessageDeleted() throws Exception {
        TalkActivity talk = failedMessage("Delete me", false);
        assertTrue(shows(talk.messageTimeline, "Delete me"));
        // The negative button deletes the failed message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.waitUntil("the message gone from the room's history",
                () -> !new Gson().toJson(talk.mTalkMsgDbManager.getRecentMsgs(-1L, 30)).contains("Delete me"));
        AppRun.waitUntil("the bubble gone from the open room", () -> !shows(talk.messageTimeline, "Delete me"));
    }

    /** Long-pressed bubbles: Bob's text offers copy and delete, Alice's own photo delete, Bob's knock nothing. */
    @Test
    public void bubbleEditMenuCopiesAndDeletes() throws Exception {
        TalkActivity talk = openTalkWithBob(friends());
        String tid = talk.talk_data.tid;
        // Three messages go in through the server: Alice's photo (mtype 4), Bob's knock (mtype 10)
        // and Bob's text, so each of the three bubble classes appears.
        AppRun.rpc("/rpc/talk/msg/add", Map.of("cheader", alice, "tid", tid, "mtype", "4", "mdata", "{\"photo\":{}}"));
        AppRun.rpc("/rpc/talk/msg/add", Map.of("cheader", bob, "tid", tid, "mtype", "10", "mdata", "{}"));
        AppRun.rpc("/rpc/talk/msg/add", Map.of("cheader", bob, "tid", tid, "txt", "Copy me", "mtype", "1", "mdata", "{}"));
        AppRun.deliverPushes();

        // The newest dialog before any long press; the knock's long press must leave it as it is.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AppRun.bubble(talk, BC_BubbleKnockKnock.class).performLongClick();
        AppRun.waitUntil("the long press handled", () -> true);
        // assertSame shows that no new dialog was made.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        AppRun.bubble(talk, BC_BubbleText.class).performLongClick();
        AppRun.waitUntil("the edit menu", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        // Bob's text offers copy and then delete, in that order.
        assertArrayEquals(new CharSequence[] {talk.getString(R.string.l_talk_edit_copy), talk.getString(R.string.l_talk_edit_delete)},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) talk.getSystemService(Context.CLIPBOARD_SERVICE);
        // Item 0 copies the bubble's text to the clipboard.
        assertEquals("Copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The dialog from the copy is remembered so the next wait can tell the photo's menu apart
        // from it.
        AlertDialog copy = ShadowAlertDialog.getLatestAlertDialog();
        AppRun.bubble(talk, BC_BubblePhoto.class).performLongClick();
        AppRun.waitUntil("the photo's edit menu", () -> ShadowAlertDialog.getLatestAlertDialog() != copy);
        // Alice's own photo offers only delete.
        assertArrayEquals(new CharSequence[] {talk.getString(R.string.l_talk_edit_delete)}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        String question = talk.getString(R.string.m_talk_want_to_delete_msg);
        // Delete asks for confirmation first, and the positive answer removes the photo.
        AppRun.waitUntil("the delete question", () -> question.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil("the photo gone from the open room", () -> AppRun.find(talk.messageTimeline, BC_BubblePhoto.class) == null);
        // No stored message has mtype 4 any more, while Bob's text is still shown.
        assertFalse(new Gson().toJson(talk.mTalkMsgDbManager.getRecentMsgs(-1L, 30)).contains("\"mtype\":4"));
        assertTrue(shows(talk.messageTimeline, "Copy me"));
    }

    @Test
    public void doubleTapKnocks() throws Exception {
        TalkActivity talk = openTalkWithBob(friends());
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each a down and an up 50 ms later at the same point (50, 50),
        // make a double tap on the timeline.
        for (int tap = 0; tap < 2; tap++) {
            long down = t + tap * 100;
            talk.messageTimeline.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 50, 0));
            talk.messageTimeline.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        // The double tap sends a knock, which is stored as mtype 10.
        AppRun.waitUntil("the knock on the server", () -> serverHas(talk.talk_data.tid, "\"mtype\":10"));
    }

    @Test
    public void screenshotIsAnnounced() throws Exception {
        TalkActivity talk = openTalkWithBob(friends());
        // one taken while the room is in the background is not announced
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(talk);
        // Screenshot_0 is created while the room is paused.
        assertTrue(new File(screenshots(), "Screenshot_0.png").createNewFile());
        long second = System.currentTimeMillis() + 1000;
        // One second of real time passes between the two screenshot files.
        AppRun.waitUntil("a second", () -> System.currentTimeMillis() > second);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(talk);
        assertTrue(new File(screenshots(), "Screenshot_1.png").createNewFile());
        // The screenshot notice is a message with mtype 11.
        AppRun.waitUntil("the screenshot notice on the server", () -> serverHas(talk.talk_data.tid, "\"mtype\":11"));
        // Waiting for every server answer first means a second notice, if one were sent, would
        // already be there to count.
        AppRun.waitUntil("the notice's answer", AppRun::requestsAnswered);
        // split with a limit of -1 keeps trailing empty pieces, so n occurrences give n+1 pieces;
        // one notice gives two pieces and a count of 1.
        assertEquals(1, bobSees(talk.talk_data.tid, "messages").split("\"mtype\":11", -1).length - 1);
    }

    /** In Bob's group room, Alice picks Bob (no 1:1 room with him yet): she favours him, then talks with him. */
    @Test
    public void membersListFavouritesAndTalksFromProfile() throws Exception {
        MainScreenWithPager main = friends();
        // Bob creates a type Y room titled Trip with Alice in it; Alice and Bob have no 1:1 room
        // yet.
        String group = AppRun.rpc("/rpc/talk/thread/create", Map.of("cheader", bob, "type", "Y", "tit", "Trip",
                "senders", "[\"" + aliceKey + "\"]")).getJSONObject("thread").getString("tid");
        // Bob posts once and the push is delivered; the group's tile is then matched by its tid.
        AppRun.rpc("/rpc/talk/msg/add", Map.of("cheader", bob, "tid", group, "txt", "hi", "mtype", "1", "mdata", "{}"));
        AppRun.deliverPushes();
        TalkActivity talk = openTile(main, o -> o instanceof FriendListItemModel && group.equals(((FriendListItemModel) o).getTid()));
        // Tapping the room's title opens the members list.
        talk.findViewById(R.id.i_txt_talk_room_title).performClick();
        SimpleListActivity members = AppRun.next(SimpleListActivity.class);
        ListView list = members.findViewById(R.id.i_lst_list);
        int i = 0;
        while (!"Bob".equals(((FriendModel) list.getAdapter().getItem(i)).nickname)) i++;
        list.performItemClick(list.getChildAt(i), i, i);
        // The profile dialog is recognised by the talk button inside it.
        AppRun.waitUntil("Bob's profile", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.string.l_profile_talk) != null);
        // the screen is made anew (the phone is turned): Bob's profile is shown again
        Dialog before = ShadowDialog.getLatestDialog();
        // After recreate, a new dialog instance must show Bob's profile again.
        members.recreate();
        AppRun.waitUntil("Bob's profile again", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.string.l_profile_talk) != null);
        // The tag button makes Bob a favourite, and Alice's friend list on the server then shows
        // relation 20.
        ShadowDialog.getLatestDialog().findViewById(R.id.i_btn_tag).performClick();
        AppRun.waitUntil("Bob a favourite on the server", () -> aliceHas("/rpc/friends/list", "\"relation\":20"));
        // The test waits for the server's answers before pressing the talk button.
        AppRun.waitUntil("the favourite's answer", AppRun::requestsAnswered);
        ShadowDialog.getLatestDialog().findViewById(R.string.l_profile_talk).performClick();
        // The profile's talk button opens a 1:1 room that is not the group room and that stays
        // open.
        TalkActivity single = AppRun.next(TalkActivity.class);
        assertFalse(single.isFinishing());
        assertFalse(group.equals(single.talk_data.tid));
    }

    private boolean aliceHas(String module, String json) {
        try {
            // Calls the module as Alice and searches the JSON text of the reply's data array.
            return AppRun.rpc(module, Map.of("cheader", alice)).getJSONArray("data").toString().contains(json);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Bob (who added Alice) writes to her first: her room with him shows the unknown-user pane. */
    private TalkActivity messageFromUnknownBob() throws Exception {
        MainScreenWithPager main = aliceAndBob();
        // Only Bob adds Alice, so Alice has not added Bob.
        addFriend(bob, aliceKey);
        // Bob creates a type N room with Alice and writes in it before the push is delivered.
        String tid = AppRun.rpc("/rpc/talk/thread/create", Map.of("cheader", bob, "type", "N", "senders", "[\"" + aliceKey + "\"]"))
                .getJSONObject("thread").getString("tid");
        AppRun.rpc("/rpc/talk/msg/add", Map.of("cheader", bob, "tid", tid, "txt", "Who am I?", "mtype", "1", "mdata", "{}"));
        AppRun.deliverPushes();
        TalkActivity talk = openTalkWithBob(main);
        // Alice's room with Bob shows the unknown-user pane.
        assertTrue(talk.findViewById(R.id.i_lay_unknown_user).isShown());
        return talk;
    }

    @Test
    public void unknownUserAdded() throws Exception {
        TalkActivity talk = messageFromUnknownBob();
        // The add button closes the pane and puts Bob in Alice's friend list on the server.
        talk.findViewById(R.id.i_btn_add).performClick();
        AppRun.waitUntil("the pane to close", () -> !talk.findViewById(R.id.i_lay_unknown_user).isShown());
        assertTrue(aliceHas("/rpc/friends/list", bobKey));
    }

    @Test
    public void unknownUserBlocked() throws Exception {
        TalkActivity talk = messageFromUnknownBob();
        // The block button closes the pane, puts Bob on Alice's block list and disables the
        // message field.
        talk.findViewById(R.id.i_btn_block).performClick();
        AppRun.waitUntil("the pane to close", () -> !talk.findViewById(R.id.i_lay_unknown_user).isShown());
        assertTrue(aliceHas("/rpc/friends/blocklist", bobKey));
        assertFalse(talk.findViewById(R.id.i_edt_message).isEnabled());
    }

    @Test
    public void unknownUserReported() throws Exception {
        TalkActivity talk = messageFromUnknownBob();
        talk.findViewById(R.id.i_btn_report).performClick();
        AppRun.waitUntil("the report options", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The first report option is picked; the report also closes the pane and puts Bob on the
        // block list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppRun.waitUntil("the pane to close", () -> !talk.findViewById(R.id.i_lay_unknown_user).isShown());
        assertTrue(aliceHas("/rpc/friends/blocklist", bobKey));
    }
}
