/*
 * Drives the left-menu settings screens and the profile editor under Robolectric against the test
 * server that AppRun provides. Helpers open a menu row by clicking on the main screen, then build
 * the started LeftHiddenMenuActivity from the captured intent and idle the main looper. Other
 * helpers wait for views, dialogs and toasts, type into fields and pass child activity results
 * back by hand, because each child screen is built on its own. Extra users are registered straight
 * through AppRun.rpc, and assertions check the screens as well as the state held by the server or
 * CocoDirector.
 */
package jp.elbeza.ccnmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.elbeza.android.common.util.CommonServiceLocator;
import jp.elbeza.ccnmsg.activity.CoverActivity;
import jp.elbeza.ccnmsg.activity.ImageCropActivity;
import jp.elbeza.ccnmsg.activity.InputPasscodeActivity;
import jp.elbeza.ccnmsg.activity.etc.SimpleViewActivity;
import jp.elbeza.ccnmsg.activity.leftmenu.EditProfileActivity;
import jp.elbeza.ccnmsg.activity.leftmenu.LeftHiddenMenuActivity;
import jp.elbeza.ccnmsg.activity.main.MainScreenWithPager;
import jp.elbeza.ccnmsg.activity.reg.IntroActivity;
import jp.elbeza.ccnmsg.activity.simplelist.SimpleListActivity;
import jp.elbeza.ccnmsg.common.COCO_Variables;
import jp.elbeza.ccnmsg.common.CocoDirector;

/** Issue 7: the left menu's settings screens and my profile. */
public class SettingsTest extends AppTestBase {

    /** A new user opens the left menu row with the id. */
    private static LeftHiddenMenuActivity menu(int row) {
        // Each call registers a new user, so tests that open several rows for one account use the
        // two-argument form with a shared main screen.
        return menu(AppRun.register("Alice"), row);
    }

    private static LeftHiddenMenuActivity menu(MainScreenWithPager main, int row) {
        return open(main, row).get();
    }

    /**
     * Returns the controller rather than the activity, so callers can pause and resume the screen,
     * as the notification and passcode tests do.
     */
    private static ActivityController<LeftHiddenMenuActivity> open(MainScreenWithPager main, int row) {
        // The order matters: the menu opens first, and the row click queues the intent that
        // getNextStartedActivity reads below.
        main.findViewById(R.id.i_btn_hidden_menu).performClick();
        main.findViewById(row).performClick();
        // Building from the captured intent passes the row's extras to the new activity, so one
        // activity class serves every row.
        ActivityController<LeftHiddenMenuActivity> c = Robolectric.buildActivity(LeftHiddenMenuActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // Runs the work that setup posted to the main looper before the caller looks at views.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The view once the screen shows it. */
    private static <T extends View> T view(Activity a, int id) {
        // Some views appear only after a server answer, so this polls; the resource entry name
        // only labels the timeout message.
        AppRun.waitUntil("view " + a.getResources().getResourceEntryName(id), () -> a.findViewById(id) != null);
        return a.findViewById(id);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) view(a, id)).setText(text);
    }

    private static void click(Activity a, int id) {
        view(a, id).performClick();
    }

    /** Clicks the view of the dialog on top once it shows. */
    private static void dialogClick(int id) {
        // All three checks are needed, because the latest dialog may already be dismissed or may
        // be another dialog without this view.
        AppRun.waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(id) != null);
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    private static void toast(int message) {
        // Only the most recent toast is compared, so a wanted toast that a later one replaces
        // makes the wait time out.
        String want = RuntimeEnvironment.getApplication().getString(message);
        AppRun.waitUntil("toast " + want, () -> want.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Registers another user on the server; returns its session header. */
    private static String user(String nickname) throws Exception {
        // Registers the user over RPC without going through the app; the uuid is the nickname plus
        // a suffix, so each nickname gets its own device id.
        return AppRun.rpc("/rpc/user/registmember", Map.of("nickname", nickname, "uuid", nickname + "-device"))
                .getJSONObject("header").getString("encryptCheader");
    }

    @Test
    public void aboutVersionUpdateContactAndPolicy() {
        LeftHiddenMenuActivity about = menu(R.id.about_text_view);
        // The version arrives from the server, so the test waits for the label instead of reading
        // it at once.
        AppRun.waitUntil("the server version", () -> text(about, R.id.i_txt_recent_version).equals("1.0"));
        about.findViewById(R.id.i_btn_privacy_policy).performClick();
        // getNextStartedActivity consumes started intents in order, so each read takes the intent
        // from the click just before it.
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(SimpleViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(about.getString(R.string.u_policy_privacy_policy_url), web.getStringExtra("ba_url"));
        click(about, R.id.recent_version_container);
        dialogClick(R.id.positive_button);
        assertEquals("market://details?id=jp.elbeza.ccnmsg", shadowOf(about).getNextStartedActivity().getDataString());
        click(about, R.id.i_btn_contact_us);
        // Contact starts a chooser, and the mail intent is wrapped inside it as EXTRA_INTENT.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(about.getString(R.string.l_about_contact_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void helpPagesTheFaq() {
        // There are 31 entries: even i goes to Talk (15) and odd i to Friends (16), which gives
        // two groups; the first page holds 30, so a second page is needed.
        for (int i = 1; i <= 31; i++) {
            AppRun.server().addFaq(i % 2 == 0 ? "Talk" : "Friends", "Q" + i, "A" + i);
        }
        LeftHiddenMenuActivity help = menu(R.id.help_text_view);
        ExpandableListView list = help.findViewById(R.id.i_lst_help_list);
        AppRun.waitUntil("the first page", () -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter faq = list.getExpandableListAdapter();
        assertEquals(2, faq.getGroupCount());
        assertEquals(30, faq.getChildrenCount(0) + faq.getChildrenCount(1));
        // The list adapter includes the footer, so the last position is the load-more row, and
        // clicking it asks for the next page.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        // The footer is removed once no more pages remain, which marks the end of loading.
        AppRun.waitUntil("the last page", () -> list.getFooterViewsCount() == 0);
        // The same adapter grows in place: 30 from the first page plus 1 from the second makes 31.
        assertEquals(31, faq.getChildrenCount(0) + faq.getChildrenCount(1));
    }

    @Test
    public void emailRegisterThenChangeEmailAndPassword() throws Exception {
        // One main screen is kept so that all three visits belong to the same account.
        MainScreenWithPager main = AppRun.register("Alice");
        LeftHiddenMenuActivity a = menu(main, R.id.register_email_text_view);
        type(a, R.id.email_edit_text, "alice@example.com");
        type(a, R.id.password_edit_text, "secret1");
        type(a, R.id.password_confirm_edit_Text, "secret1");
        click(a, R.id.save_button);
        // Finishing is the only visible sign that the save succeeded.
        AppRun.waitUntil("the registered address", a::isFinishing);

        LeftHiddenMenuActivity b = menu(main, R.id.register_email_text_view);
        // Changing the address first requires the current password to pass the check.
        click(b, R.id.change_email_button);
        type(b, R.id.i_edt_password, "secret1");
        click(b, R.id.i_btn_check);
        type(b, R.id.email_edit_Text, "alice@example.org");
        click(b, R.id.save_button);
        AppRun.waitUntil("the changed address", b::isFinishing);

        LeftHiddenMenuActivity c = menu(main, R.id.register_email_text_view);
        // The third visit shows the stored address, which proves the change made on the second
        // visit.
        assertEquals("alice@example.org", text(c, R.id.saved_email_button));
        click(c, R.id.change_password_button);
        type(c, R.id.i_edt_password, "secret1");
        click(c, R.id.i_btn_check);
        type(c, R.id.password_edit_text, "secret2");
        type(c, R.id.password_confirm_edit_Text, "secret2");
        click(c, R.id.save_button);
        AppRun.waitUntil("the changed password", c::isFinishing);
        // A login from a different device id with the new pair shows that the server, not just the
        // app, holds the new password.
        assertTrue(AppRun.rpc("/rpc/userauth/loginbyemailaddress",
                Map.of("uuid", "other-device", "loginid", "alice@example.org", "password", "secret2")).getBoolean("loginresult"));
    }

    @Test
    public void emailTakenWrongPasswordAndForgotten() throws Exception {
        // Another account claims the address first, so the first save below collides and shows the
        // duplicate-address toast.
        AppRun.rpc("/rpc/setting/account/changemailpwd",
                Map.of("cheader", user("Bob"), "email", "bob@example.com", "pwd", "bobpass"));
        MainScreenWithPager main = AppRun.register("Alice");
        LeftHiddenMenuActivity a = menu(main, R.id.register_email_text_view);
        type(a, R.id.email_edit_text, "bob@example.com");
        type(a, R.id.password_edit_text, "secret1");
        type(a, R.id.password_confirm_edit_Text, "secret1");
        click(a, R.id.save_button);
        toast(R.string.e_E_10103);
        // Only the address is retyped; the password fields still hold their earlier text.
        type(a, R.id.email_edit_text, "alice@example.com");
        click(a, R.id.save_button);
        AppRun.waitUntil("the registered address", a::isFinishing);

        LeftHiddenMenuActivity b = menu(main, R.id.register_email_text_view);
        click(b, R.id.change_password_button);
        // A wrong current password shows the incorrect-password toast and keeps the screen open.
        type(b, R.id.i_edt_password, "secret9");
        click(b, R.id.i_btn_check);
        toast(R.string.e_register_email_incorrect_password);
        // The forgotten-password flow asks for confirmation, then the server mails the registered
        // address.
        click(b, R.id.i_btn_forgot_password);
        dialogClick(R.id.positive_button);
        toast(R.string.m_registration_new_password_sent);
        assertTrue(AppRun.server().lastMail("alice@example.com").contains("password"));
    }

    /** The alert dialog on top once it shows. */
    private static AlertDialog alert() {
        // Unlike dialogClick, this returns the AlertDialog so callers can read its message and
        // press its buttons.
        AppRun.waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void yes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click handler may post work, so the looper is idled before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmSoundAndSleepModeAreSaved() {
        ActivityController<LeftHiddenMenuActivity> c = open(AppRun.register("Alice"), R.id.notification_setting_text_view);
        LeftHiddenMenuActivity a = c.get();
        click(a, R.id.i_btn_alarm_sound);
        AlertDialog sounds = alert();
        // Picks the entry at index 3, which the screen shows as Tone 3.
        shadowOf(sounds).clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the alert on top first and then the list dialog, in the order they are stacked.
        yes(alert());
        yes(sounds);
        assertEquals("Tone 3", text(a, R.id.i_txt_cur_alarm));
        click(a, R.id.i_btn_sleep_mode);
        AlertDialog sleep = alert();
        ((Spinner) sleep.findViewById(R.id.i_spi_start_time)).setSelection(23);
        ((Spinner) sleep.findViewById(R.id.i_spi_end_time)).setSelection(7);
        // The spinners were set to positions 23 and 7, which show as 23:00~07:00, so a spinner
        // position is the hour.
        yes(sleep);
        assertEquals("23:00~07:00", text(a, R.id.i_txt_sleep_time));
        // The test pauses the screen before it expects the stored values, and the wait polls until
        // the saved sound key appears.
        c.pause();
        AppRun.waitUntil("the saved settings", () -> "s03".equals(CocoDirector.getPushSettingData(a).pushsound));
        assertEquals("23:00", CocoDirector.getPushSettingData(a).pushngstart);
    }

    /** The app's own session header, for setting up its server state. */
    private static String myHeader() {
        // Reads the app's own session header, so RPC calls act on the same account as the screens.
        return CommonServiceLocator.getInstance().getVersion().getHeader().getEncryptCheader();
    }

    /** Presses the row action (1 or 2) on the row of the list showing the nickname. */
    private static void rowAction(ListView list, String nickname, int action) {
        // Each row is built fresh through getView without a recycled view, so row i reflects
        // position i; action 1 selects action1 and any other value selects action2.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (nickname.equals(((TextView) row.findViewById(R.id.i_txt_nickname)).getText().toString())) {
                row.findViewById(action == 1 ? R.id.i_btn_action1 : R.id.i_btn_action2).performClick();
                return;
            }
        }
        // Failing here keeps a wrong nickname from passing silently.
        throw new AssertionError("no row " + nickname);
    }

    @Test
    public void manageFriendsRecommendationHiddenAndBlocked() throws Exception {
        // Two accounts are registered outside the app; their userkeys identify them in the friend
        // list and the block list.
        JSONObject bob = AppRun.rpc("/rpc/user/registmember", Map.of("nickname", "Bob", "uuid", "bob-device"));
        String bobKey = bob.getJSONObject("header").getString("userkey");
        String carolKey = AppRun.rpc("/rpc/user/registmember", Map.of("nickname", "Carol", "uuid", "carol-device"))
                .getJSONObject("header").getString("userkey");
        MainScreenWithPager main = AppRun.register("Alice");
        // The invite link comes from the notice data of the second user, and its query is reused
        // below in an app link.
        String invite = AppRun.rpc("/rpc/setting/info/notice", Map.of("cheader",
                bob.getJSONObject("header").getString("encryptCheader"))).getString("inviteUrl");
        // Opening the cover screen with an invite link carrying that query makes the app add the
        // inviter as a friend, and the wait below checks for it.
        Robolectric.buildActivity(CoverActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("coco://invite?" + Uri.parse(invite).getQuery()))).setup();
        AppRun.waitUntil("Bob as a friend", () -> CocoDirector.getInstance().findFriend(bobKey) != null);
        // The friend is hidden locally, then both accounts are set to friendstate B on the server,
        // so the hidden list and the block list each have rows.
        CocoDirector.getInstance().hideFriend(CocoDirector.getInstance().findFriend(bobKey));
        AppRun.rpc("/rpc/friends/changefriendstate", Map.of("cheader", myHeader(), "friendstate", "B",
                "userkeyarr", "[\"" + bobKey + "\",\"" + carolKey + "\"]"));
        LeftHiddenMenuActivity a = menu(main, R.id.manage_friend_text_view);
        click(a, R.id.i_cbx_allow_recommendation);
        // The preference defaults to true, so the wait passes only once the checkbox has stored
        // false.
        AppRun.waitUntil("recommendation off", () -> !PreferenceManager.getDefaultSharedPreferences(a)
                .getBoolean("jp.elbeza.ccnmsg.pref.automeadd", true));

        click(a, R.id.i_btn_hidden_list);
        ListView hidden = AppRun.next(SimpleListActivity.class).findViewById(R.id.i_lst_list);
        // Action 2 on the hidden row removes it from the list and changes the friend's relation to
        // 10.
        rowAction(hidden, "Bob", 2);
        assertEquals(0, hidden.getAdapter().getCount());
        assertEquals(10, CocoDirector.getInstance().findFriend(bobKey).relation);

        click(a, R.id.i_btn_block_list);
        SimpleListActivity blocked = AppRun.next(SimpleListActivity.class);
        ListView list = blocked.findViewById(R.id.i_lst_list);
        // The block list loads from the server, so the test waits for both blocked rows.
        AppRun.waitUntil("the block list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        rowAction(list, "Carol", 1);
        AppRun.waitUntil("Carol deleted", () -> list.getAdapter().getCount() == 1);
        // The two actions on the block list differ: action 1 takes one row away, and action 2 on
        // the other row leaves the server list below with one entry.
        rowAction(list, "Bob", 2);
        AppRun.waitUntil("Bob unblocked", () -> list.getAdapter().getCount() == 0);
        JSONArray left = AppRun.rpc("/rpc/friends/blocklist", Map.of("cheader", myHeader())).getJSONArray("data");
        // One entry remains on the server with relation -1.
        assertEquals(1, left.length());
        assertEquals(-1, left.getJSONObject(0).getInt("relation"));
    }

    /**
     * The array index is the digit, so DIGITS[d] is the button for d.
     */
    private static final int[] DIGITS = {R.id.i_btn_0, R.id.i_btn_1, R.id.i_btn_2, R.id.i_btn_3, R.id.i_btn_4,
            R.id.i_btn_5, R.id.i_btn_6, R.id.i_btn_7, R.id.i_btn_8, R.id.i_btn_9};

    private static void enter(Activity pad, String code) {
        for (char digit : code.toCharArray()) {
            // Example: '7' - '0' is 7, which selects i_btn_7; any character other than a digit
            // falls outside the array.
            pad.findViewById(DIGITS[digit - '0']).performClick();
        }
    }

    /** The passcode screen the paused activity started: enters the codes and hands its result back. */
    private static void passcode(ActivityController<? extends Activity> c, String... codes) {
        // The caller pauses the screen before this, because the pad is started as a child and its
        // result is passed back and the screen resumed at the end.
        InputPasscodeActivity pad = AppRun.next(InputPasscodeActivity.class);
        for (String code : codes) {
            enter(pad, code);
        }
        // The pad must finish after the last code, or the sequence was not accepted.
        assertTrue(pad.isFinishing());
        shadowOf(c.get()).receiveResult(pad.getIntent(), shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        c.resume();
    }

    @Test
    public void passcodeOnChangeLockAndOff() {
        ActivityController<LeftHiddenMenuActivity> c = open(AppRun.register("Alice"), R.id.privacy_setting_text_view);
        click(c.get(), R.id.i_cbx_passcode_on);
        c.pause();
        // A new passcode is entered twice to confirm it.
        passcode(c, "1234", "1234");
        assertTrue(CocoDirector.getInstance().checkPasscode("1234"));
        click(c.get(), R.id.i_btn_retype_passcode);
        c.pause();
        // Changing the code takes the old one first, then the new one twice.
        passcode(c, "1234", "5678", "5678");
        assertTrue(CocoDirector.getInstance().checkPasscode("5678"));

        // A stop and restart cycle makes the lock screen appear when the activity resumes.
        c.pause().stop().restart().start();
        c.resume();
        InputPasscodeActivity pad = AppRun.next(InputPasscodeActivity.class);
        enter(pad, "1234");
        // A wrong code shows an alert with the wrong-passcode message, and the pad stays open.
        AlertDialog refused = alert();
        assertEquals(pad.getString(R.string.e_E_wrong_passcode),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        assertTrue(!pad.isFinishing());
        yes(refused);
        enter(pad, "4321");
        alert().cancel(); // closed with back, the pad is cleared too
        enter(pad, "5678");
        // Only the correct current code ends the pad with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());

        // Unticking the checkbox turns the lock off without asking for a code.
        click(c.get(), R.id.i_cbx_passcode_on);
        assertTrue(!CocoDirector.getInstance().passcodeLocked());
    }

    @Test
    public void deleteAllTalkHistory() {
        LeftHiddenMenuActivity a = menu(R.id.privacy_setting_text_view);
        // Registration leaves at least one .mdb database, and deleting all talk history removes
        // every one of them.
        assertTrue(Arrays.stream(a.databaseList()).anyMatch(db -> db.endsWith(".mdb")));
        click(a, R.id.i_btn_delete_all_talk);
        dialogClick(R.id.positive_button);
        assertTrue(Arrays.stream(a.databaseList()).noneMatch(db -> db.endsWith(".mdb")));
    }

    private static EditProfileActivity profile(MainScreenWithPager main) {
        // The profile editor is reached through the edit button of the hidden menu.
        main.findViewById(R.id.i_btn_hidden_menu).performClick();
        main.findViewById(R.id.edit_button).performClick();
        return AppRun.next(EditProfileActivity.class);
    }

    /** Opens the row's editor, types the text, confirms and hands the result back. */
    private static void edit(Activity profile, int row, String text) {
        // Each row opens a SimpleViewActivity editor, and its result is passed back to the profile
        // by hand before the looper is idled.
        click(profile, row);
        SimpleViewActivity editor = AppRun.next(SimpleViewActivity.class);
        type(editor, R.id.i_edt_editor, text);
        click(editor, R.id.i_btn_modify);
        shadowOf(profile).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject searchById(String cheader, String id) throws Exception {
        return AppRun.rpc("/rpc/friends/searchfriend", Map.of("cheader", cheader, "searchId", id)).getJSONObject("data");
    }

    @Test
    public void profileNicknameCommentIdAndIdSearch() throws Exception {
        String bob = user("Bob");
        EditProfileActivity p = profile(AppRun.register("Alice"));
        edit(p, R.id.name_container, "Alicia");
        edit(p, R.id.comment_container, "Out for lunch");
        edit(p, R.id.id_container, "alice01");
        // The id is saved last, so waiting on it covers the earlier edits too.
        AppRun.waitUntil("the saved id", () -> "alice01".equals(CocoDirector.getInstance().getProfileData().searchId));
        assertEquals("Alicia", text(p, R.id.i_txt_nickname));
        JSONObject found = searchById(bob, "alice01");
        assertEquals("Alicia", found.getString("nickname"));
        assertEquals("Out for lunch", found.getString("comment"));
        click(p, R.id.i_cbx_allow_id_search);
        AppRun.waitUntil("id search off", () -> !CocoDirector.getInstance().getProfileData().allow_id_search);
        // With id search off, the search answer's relation becomes -1.
        assertEquals(-1, searchById(bob, "alice01").getInt("relation"));
    }

    @Test
    public void profileTakenIdAndEmptyNicknameAreRefused() throws Exception {
        // Another account owns the id first; the test expects the upper-case form to count as
        // taken and the id field to stay empty.
        AppRun.rpc("/rpc/setting/profile/setsearchid", Map.of("cheader", user("Bob"), "searchid", "bob"));
        EditProfileActivity p = profile(AppRun.register("Alice"));
        edit(p, R.id.id_container, "BOB");
        toast(R.string.e_edit_profile_dup_id);
        assertEquals("", text(p, R.id.i_txt_id));
        // A nickname made only of a space is refused, and the old nickname stays.
        edit(p, R.id.name_container, " ");
        toast(R.string.e_E_6309);
        assertEquals("Alice", text(p, R.id.i_txt_nickname));
    }

    /** Picks the row of the photo menu (camera, album, delete). */
    private static void photoMenu(EditProfileActivity p, int row) {
        // The photo menu is a dialog list; the test uses row 0 for camera, 1 for album and 2 for
        // delete.
        click(p, R.id.profile_image_container);
        dialogClick(android.R.id.list);
        ListView rows = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // No row view is passed, so the position and the id are both the row index.
        rows.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject bigPhoto(String cheader) throws Exception {
        return AppRun.rpc("/rpc/setting/profile/bigsizeimage",
                Map.of("cheader", cheader, "targetUserkey", CocoDirector.getInstance().getMyUserkey()));
    }

    private static void jpeg(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real 400 by 300 JPEG at quality 90, so code that decodes or crops it gets
            // valid image data.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Hands back the picker's photo, crops it and hands the crop back. */
    private static void crop(EditProfileActivity p, Intent picker, Intent picked) {
        // The picker result is passed back first, which starts the crop screen; the crop's result
        // is then passed back to the profile.
        shadowOf(p).receiveResult(picker, Activity.RESULT_OK, picked);
        ImageCropActivity crop = AppRun.next(ImageCropActivity.class);
        click(crop, R.id.i_btn_apply);
        AppRun.waitUntil("the cropped photo", crop::isFinishing);
        shadowOf(p).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    @Test
    public void profilePhotoFromAlbumDeletedThenFromCamera() throws Exception {
        String bob = user("Bob");
        EditProfileActivity p = profile(AppRun.register("Alice"));
        photoMenu(p, 1);
        Intent album = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        File photo = new File(p.getCacheDir(), "album.jpg");
        jpeg(photo);
        // The album answer carries the file's uri as its data.
        crop(p, album, new Intent().setData(Uri.fromFile(photo)));
        File mine = new File(p.getFilesDir(), "profile.jpg");
        AppRun.waitUntil("the new photo", mine::exists);
        assertTrue(bigPhoto(bob).getString("srcPhotoPath").startsWith("http"));

        photoMenu(p, 2);
        // Deleting the photo removes the local file, and the server then has no source path.
        AppRun.waitUntil("the photo deleted", () -> !mine.exists());
        assertTrue(bigPhoto(bob).isNull("srcPhotoPath"));

        // Registers MediaStoreProvider under MediaStore.AUTHORITY before the camera row is picked.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        photoMenu(p, 0);
        Intent camera = shadowOf(p).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data, so the image is written to the temporary file the app
        // reads instead.
        jpeg(COCO_Variables.getTemporaryImageFile());
        crop(p, camera, null);
        AppRun.waitUntil("the camera's photo", mine::exists);
        assertTrue(bigPhoto(bob).getString("srcPhotoPath").startsWith("http"));
    }

    @Test
    public void retireClosesEverythingAndNextStartShowsIntro() throws Exception {
        MainScreenWithPager main = AppRun.register("Alice");
        EditProfileActivity p = profile(main);
        click(p, R.id.i_btn_unregister);
        AlertDialog ask = alert();
        yes(ask);
        String done = p.getString(R.string.m_edit_profile_unregister_complete);
        // The farewell counts only once the latest alert is no longer the question that was just
        // confirmed.
        AppRun.waitUntil("the farewell", () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        AlertDialog farewell = alert();
        assertEquals(done, ((TextView) farewell.findViewById(android.R.id.message)).getText().toString());
        yes(farewell);
        // Retiring closes both the profile and the main screen, and the next launch opens the
        // intro screen.
        assertTrue(p.isFinishing() && main.isFinishing());
        AppRun.launch();
        AppRun.next(IntroActivity.class);
    }
}
