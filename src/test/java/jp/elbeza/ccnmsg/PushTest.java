/*
 * Exercises the app's handling of GCM pushes. Other users act through RPC calls, the server queues
 * push payloads for the device's registration id, and deliverPushes replays them as RECEIVE
 * broadcasts. The tests decide whether the app counts as in the foreground by faking the top
 * running task. They then check notifications, pop-ups, dialogs, the local database and the
 * activities started. A test must register the app user and wait in registerPush before anything
 * is pushed, because payloads are fetched per registration id.
 */
package jp.elbeza.ccnmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.elbeza.android.common.util.CommonServiceLocator;

import jp.elbeza.ccnmsg.activity.CoverActivity;
import jp.elbeza.ccnmsg.activity.ForceLogoutActivity;
import jp.elbeza.ccnmsg.activity.NotificationDialogActivity;
import jp.elbeza.ccnmsg.activity.PushAlarmActivity;
import jp.elbeza.ccnmsg.activity.main.MainScreenWithPager;
import jp.elbeza.ccnmsg.activity.talk.TalkActivity;
import jp.elbeza.ccnmsg.common.CocoDirector;

/** Push messages, the friend-invite event. */
public class PushTest extends AppTestBase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Delivers the payloads the server queued for this device as GCM RECEIVE broadcasts. */
    private static int deliverPushes() {
        // Payloads are fetched for the app's current registration id and are removed from the
        // server's queue as they are taken.
        List<Map<String, String>> pushes = AppRun.server().takePushes(token());
        for (Map<String, String> push : pushes) {
            // Each payload becomes one broadcast whose extras are its key-value pairs, addressed
            // only to the app's package.
            Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName());
            push.forEach(receive::putExtra);
            app().sendBroadcast(receive);
            // Idling runs the receiver, then the GCM service runs the work it queued. Payloads are
            // handled one at a time in queue order, each before the next broadcast is sent.
            shadowOf(Looper.getMainLooper()).idle();
            AppRun.runGcmService();
        }
        // The count lets tests check how many pushes an action caused, e.g. 2 for a new room and
        // its first message.
        return pushes.size();
    }

    /** The task Android reports on top: the app's own screen or the home screen. */
    private static void topTask(String packageName) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        // Only the package of the top activity matters here; Top is just a class name.
        top.topActivity = new ComponentName(packageName, "Top");
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
    }

    /** The user key the server gave the app. */
    private static String me() {
        return CommonServiceLocator.getInstance().getVersion().getHeader().getUserkey();
    }

    /** The GCM registration id the app keeps. */
    private static String token() {
        return CommonServiceLocator.getInstance().getGcmRegistrationId();
    }

    /** Runs the GCM registration the app started; its id reaches the server. Returns the user's key. */
    private static String registerPush() {
        AppRun.runGcmService();
        String me = me();
        // The app sends its id to the server in the background, so the test waits until the server
        // holds the same token for this user.
        AppRun.waitUntil("the device token on the server", () -> token().equals(AppRun.server().deviceToken(me)));
        return me;
    }

    /**
     * Returns Bob's encryptCheader, which is the cheader for his later RPCs, not his user key.
     */
    private static String bob() throws Exception {
        return AppRun.rpc("/rpc/user/registmember", Map.of("nickname", "Bob", "uuid", "bob-device"))
                .getJSONObject("header").getString("encryptCheader");
    }

    /** A 1:1 room Bob opens with the user; the room's id. */
    private static String room(String bob, String user) throws Exception {
        // the folder a device's screenshots go to (the talk room watches it)
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/Screenshots").mkdirs();
        // The room is of type N, titled Alice, and has the given user as its only other member.
        return AppRun.rpc("/rpc/talk/thread/create", Map.of("cheader", bob, "type", "N",
                "senders", "[\"" + user + "\"]", "tit", "Alice")).getJSONObject("thread").getString("tid");
    }

    /** Alice, registered for pushes, gets "hi there" from Bob in a 1:1 room; the room's id. */
    private static String bobWrites() throws Exception {
        AppRun.register("Alice");
        String alice = registerPush();
        String bob = bob();
        // Bob opens the room with Alice's user key, so the room and the message each queue a push
        // for her device.
        String tid = room(bob, alice);
        AppRun.rpc("/rpc/talk/msg/add", Map.of("cheader", bob, "tid", tid, "txt", "hi there", "mtype", "1", "mdata", "{}"));
        return tid;
    }

    @Test
    public void messagePushNotifiesAndOpensRoom() throws Exception {
        String tid = bobWrites();
        // With the screen off and the launcher on top, the app is in the background. The
        // assertions below expect a notification, a vibration and the alarm screen.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        topTask("com.android.launcher");
        // Bob's new room and his message leave exactly two queued pushes.
        assertEquals(2, deliverPushes());

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        AppRun.waitUntil("the notification", () -> nm.getActiveNotifications().length > 0);
        Notification n = shadowOf(nm).getNotification(R.id.i_noti_general);
        assertEquals("Bob sent a message.", shadowOf(n).getContentText().toString());
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        AppRun.waitUntil("the vibration after the sound", () -> shadowOf(vibrator).getMilliseconds() == 600);
        PushAlarmActivity alarm = AppRun.next(PushAlarmActivity.class);
        assertEquals("Bob sent a message.", ((TextView) alarm.findViewById(R.id.i_txt_alarm_message)).getText().toString());
        // Go opens the room through the normal start path: CoverActivity, then the main screen,
        // then TalkActivity for the room's tid, titled with the sender's name.
        alarm.findViewById(R.id.i_btn_go).performClick();
        AppRun.next(CoverActivity.class);
        AppRun.next(MainScreenWithPager.class);
        TalkActivity talk = AppRun.next(TalkActivity.class);
        assertEquals(tid, talk.getIntent().getStringExtra("bundle_param_tid"));
        assertEquals("Bob", ((TextView) talk.findViewById(R.id.i_txt_talk_room_title)).getText().toString());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(talk); // its 30 s poll outlives the test
    }

    @Test
    public void messagePushWithNoRunningTaskNotifies() throws Exception {
        bobWrites();
        // newer Android lists no task when the app has none
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of());
        // Even with an empty task list, both pushes arrive and the message still produces a
        // notification.
        assertEquals(2, deliverPushes());

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        AppRun.waitUntil("the notification", () -> nm.getActiveNotifications().length > 0);
        assertEquals("Bob sent a message.", shadowOf(shadowOf(nm).getNotification(R.id.i_noti_general)).getContentText().toString());
    }

    @Test
    public void messageToOpenRoomIsNotNotified() throws Exception {
        AppRun.register("Alice");
        String alice = registerPush();
        String bob = bob();
        String tid = room(bob, alice);
        deliverPushes();
        // The room push must be stored locally before TalkActivity can open the room by its tid.
        AppRun.waitUntil("the room on the device", () -> CocoDirector.getInstance().getTalkListDbManager().getTalkData(tid) != null);
        ActivityController<TalkActivity> room = Robolectric.buildActivity(TalkActivity.class, TalkActivity.newIntent(app(), tid)).setup();
        AppRun.rpc("/rpc/talk/msg/add", Map.of("cheader", bob, "tid", tid, "txt", "hi there", "mtype", "1", "mdata", "{}"));
        topTask(app().getPackageName());
        // Only the message push is queued now, because the room push was delivered before the room
        // opened. With the app on top and the room open, it must raise no notification.
        assertEquals(1, deliverPushes());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, nm.getActiveNotifications().length);
        // Pausing the room stops its polling before the test ends.
        room.pause();
    }

    @Test
    public void backgroundPushesSyncFriendAndGroup() throws Exception {
        AppRun.register("Alice");
        String alice = registerPush();
        JSONObject reg = AppRun.rpc("/rpc/user/registmember", Map.of("nickname", "Bob", "uuid", "bob-device"));
        String bob = reg.getJSONObject("header").getString("encryptCheader");
        String bobKey = reg.getJSONObject("header").getString("userkey");
        // Bob lists Alice as a friend, which gives the app a new friend to learn about through the
        // pushes.
        AppRun.rpc("/rpc/friends/updatefriendinfo", Map.of("cheader", bob, "friendList", "[{\"userkey\":\"" + alice + "\"}]"));
        // defgroupTid comes from Bob's registration reply. The group id is read from the first
        // entry of his group list, and Alice is then added to that group as a member.
        AppRun.rpc("/rpc/talk/thread/invite", Map.of("cheader", bob, "tid", reg.getString("defgroupTid"), "senders", "[\"" + bobKey + "\"]"));
        long gid = AppRun.rpc("/rpc/talk/group/list", Map.of("cheader", bob, "lastcheck", "0"))
                .getJSONArray("data").getJSONObject(0).getLong("groupid");
        AppRun.rpc("/rpc/talk/group/addmember", Map.of("cheader", bob, "groupid", "" + gid, "userkeyList", "[\"" + alice + "\"]"));
        // A stamp recommendation is queued as well, to check its separate notification.
        AppRun.server().addStampRecommendation("New stamps today", "Spring", "info");
        topTask("com.android.launcher");
        deliverPushes();

        // With the launcher on top, each result is polled until the background sync lands.
        AppRun.waitUntil("Bob among the friends", () -> CocoDirector.getInstance().findAllFriend(bobKey) != null);
        AppRun.waitUntil("the group", () -> CocoDirector.getInstance().getGroupDbManager().findGroup(gid) != null);
        AppRun.waitUntil("the popup", () -> ShadowToast.getLatestToast() != null);
        // The pop-up is a toast whose custom view carries the alarm message text.
        TextView popup = ShadowToast.getLatestToast().getView().findViewById(R.id.i_txt_alarm_message);
        assertEquals("Bob invited you to a room.", popup.getText().toString());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The general notification's intent opens CoverActivity in GROUPROOM mode with the group's
        // id.
        Intent open = shadowOf(shadowOf(nm).getNotification(R.id.i_noti_general).contentIntent).getSavedIntent();
        assertEquals(CoverActivity.StartMode.GROUPROOM, open.getSerializableExtra("ba_start_mode"));
        assertEquals(gid, open.getLongExtra("ba_group_id", 0));
        // The stamp recommendation uses notification id 1, which is separate from the general
        // notification.
        AppRun.waitUntil("the stamp recommendation", () -> shadowOf(nm).getNotification(1) != null);
        assertEquals("New stamps today", shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString());
    }

    @Test
    public void foregroundStampNoticeGeneralNoticeAndForcedLogout() throws Exception {
        AppRun.register("Alice");
        registerPush();
        // With the app on top, a stamp-list change opens NotificationDialogActivity with a dialog,
        // while a general notice still goes to the notification bar.
        topTask(app().getPackageName());
        AppRun.server().changeStampList();
        deliverPushes();
        AppRun.next(NotificationDialogActivity.class);
        TextView note = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Your stamps were updated.", note.getText().toString());
        AppRun.server().pushNotice("Service news");
        deliverPushes();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Service news", shadowOf(shadowOf(nm).getNotification(R.id.i_noti_general)).getContentText().toString());

        String alice = CommonServiceLocator.getInstance().getVersion().getHeader().getEncryptCheader();
        // Setting an email and a password lets a second device log in with them, and that login
        // pushes a forced logout to this device.
        AppRun.rpc("/rpc/setting/account/changemailpwd", Map.of("cheader", alice, "email", "alice@example.com", "pwd", "secret1"));
        AppRun.rpc("/rpc/userauth/loginbyemailaddress", Map.of("uuid", "new-device", "loginid", "alice@example.com",
                "password", "secret1", "deviceType", "A"));
        deliverPushes();
        AppRun.next(ForceLogoutActivity.class);
        // ForceLogoutActivity shows its notice as a dialog once it has started, so the dialog is
        // polled for.
        AppRun.waitUntil("the notice", () -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("You logged in on another device.", message.getText().toString());
        // After the logout notice the app is no longer logged in.
        assertFalse(CommonServiceLocator.getInstance().isLogined());
    }

    /** Alice, with the event running, accepts Bob's request from the invite screen: the event dialog shows. */
    private static MainScreenWithPager eventDialog() throws Exception {
        long now = System.currentTimeMillis();
        // The event window reaches one day back and one day ahead of now.
        AppRun.server().startFriendInviteEvent(now - 86400000L, now + 86400000L);
        MainScreenWithPager main = AppRun.register("Alice");
        String alice = me();
        // Bob listing Alice as a friend puts him in her recommended list.
        AppRun.rpc("/rpc/friends/updatefriendinfo", Map.of("cheader", bob(), "friendList", "[{\"userkey\":\"" + alice + "\"}]"));
        GridView grid = main.findViewById(android.R.id.list);
        AppRun.waitUntil("the + tile", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // The last grid tile is the + tile. Clicking it with a null view opens the invite screen
        // that holds the recommend list.
        int add = grid.getAdapter().getCount() - 1;
        grid.performItemClick(null, add, add);
        shadowOf(Looper.getMainLooper()).idle();
        ListView recommended = main.findViewById(R.id.recommend_list);
        AppRun.waitUntil("Bob recommended", () -> recommended.getAdapter().getCount() == 1);
        // Adding the one recommended user while the event runs shows the event dialog with its
        // ok_button.
        recommended.getAdapter().getView(0, null, recommended).findViewById(R.id.add_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).isShown());
        return main;
    }

    private static void ok() {
        // Presses ok on the latest dialog, which eventDialog left showing.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
    }

    @Test
    public void inviteEventRegistersOnOk() throws Exception {
        eventDialog();
        ok();
        // Exactly one entry must reach the server, with the event key and the app user's key.
        AppRun.waitUntil("the entry on the server", () -> AppRun.server().eventEntries().size() == 1);
        Map<String, Object> entry = AppRun.server().eventEntries().get(0);
        assertEquals("vjZCllVEy-46weV8vCtSnQ==", entry.get("eventKey"));
        assertEquals(me(), entry.get("userkey"));
    }

    @Test
    public void failedEventEntryIsResent() throws Exception {
        MainScreenWithPager main = eventDialog();
        // While the server is in maintenance the entry fails, and it is kept in the preference
        // event_missed_items.
        AppRun.server().setMaintenance(true);
        ok();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        AppRun.waitUntil("the missed entry", () -> !prefs.getString("jp.elbeza.ccnmsg.pref.event_missed_items", "").isEmpty());
        AppRun.server().setMaintenance(false);
        // Popping the back stack leaves the invite screen. The test expects that step to resend
        // the kept entry and then empty the preference.
        main.getSupportFragmentManager().popBackStack();
        AppRun.waitUntil("the entry resent", () -> AppRun.server().eventEntries().size() == 1);
        AppRun.waitUntil("the missed list cleared", () -> prefs.getString("jp.elbeza.ccnmsg.pref.event_missed_items", "").isEmpty());
    }
}
