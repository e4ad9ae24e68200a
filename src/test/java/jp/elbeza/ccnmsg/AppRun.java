/*
 * Drives the app under Robolectric as a user, a device and the platform would, against a
 * StubServer on a fixed port that server() starts lazily and restartServer replaces between tests.
 * Screens come into being only through show(), which records each controller in a shared list so
 * that restartServer can pause them all before it waits for request threads, loader tasks and the
 * main looper to go quiet. next() polls the application's started intents through waitUntil, and
 * register, openTalk and friend chain these waits in the order the app starts its screens. friend
 * and rpc speak to the server directly as another device, then deliverPushes feeds the queued
 * payloads to the app's GCM service.
 */
package jp.elbeza.ccnmsg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import android.support.v4.view.ViewPager;
import jp.elbeza.android.common.util.CommonServiceLocator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.elbeza.android.common.util.BaseThread;
import jp.elbeza.android.common.util.DtokenThread;
import jp.elbeza.ccnmsg.activity.CoverActivity;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.activity.main.MainScreenWithPager;
import jp.elbeza.ccnmsg.activity.reg.FinalRegistrationActivity;
import jp.elbeza.ccnmsg.activity.reg.IntroActivity;
import jp.elbeza.ccnmsg.activity.reg.RegisterActivity;
import jp.elbeza.ccnmsg.activity.reg.TutorialActivity;
import jp.elbeza.ccnmsg.activity.talk.TalkActivity;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import stubserver.StubServer;

/** Test helper: the server replacement on the port the app's settings name, and the host's clock. */
public final class AppRun {
    /**
     * The port never changes, so every server restartServer starts sits at the address the app
     * already uses.
     */
    public static final int PORT = 18080;
    /**
     * Null until server() or restartServer first starts one; after that it is only ever replaced,
     * never cleared.
     */
    private static StubServer server;
    /**
     * Holds every controller show() built since the last restartServer, in creation order.
     */
    private static final List<ActivityController<?>> shown = new ArrayList<>();

    private AppRun() {
    }

    /** The running server; started before the first application is created. */
    public static StubServer server() {
        // Only the first call starts a server; later calls return that instance until
        // restartServer replaces it.
        if (server == null) {
            server = StubServer.start(PORT);
        }
        return server;
    }

    /**
     * Ends the test's app as Android does when it goes to the background (its screens paused, its
     * requests answered, its list loads delivered: a load that read the app's state after the reset
     * would hand its failure to the next test's screens), then leaves no app state in the singletons and
     * a fresh server for the next test.
     */
    public static void restartServer() {
        // Pausing first makes every screen give up the foreground before the wait below counts the
        // work still running.
        for (ActivityController<?> controller : shown) {
            try {
                controller.pause();
            } catch (RuntimeException alreadyPaused) {
                // paused or finished by the app itself
            }
        }
        // Emptying the list means each controller is paused at most once, and the next test starts
        // with an empty list.
        shown.clear();
        // All three checks must hold at once: no live request thread, an empty loader pool and
        // nothing due on the main looper; looping delivers the callbacks those threads posted.
        waitUntil("the last requests and list loads", () -> requestsAnswered() && listLoadsEnded()
                && shadowOf(Looper.getMainLooper()).isIdle());
        // the app's singleton outlives the test's application: drop its user key and open databases,
        CocoDirector.getInstance().clearDirector();
        // and the news it holds in memory, which a new process would fetch and read anew
        for (String cache : new String[] {"news_list", "readList"}) {
            try {
                // The field names must match CocoDirector's private fields; a missing one ends the
                // test with an AssertionError.
                Field field = CocoDirector.class.getDeclaredField(cache);
                field.setAccessible(true);
                field.set(CocoDirector.getInstance(), null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // and its image loader's caches and threads (the next server reuses file addresses)
        ImageLoader.getInstance().destroy();
        // Null when no test has called server() yet, and then there is nothing to stop.
        if (server != null) {
            server.stop();
        }
        // Started even when none ran before, so server() never has to start one after this call.
        server = StubServer.start(PORT);
    }

    /** Runs the main looper (moving its clock on) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The limit is twenty seconds of wall time, while the looper clock moves on 100 ms per
        // round. A condition met after three rounds has advanced the looper 300 ms and real time
        // by at least 60 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Advancing the looper clock runs delayed main-thread tasks that a plain idle() would
            // leave waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // Background threads run in real time, so this short sleep gives them room to
                // progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever the last check made due at the current clock before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start an activity of the type, then creates and shows it as Android does. */
    public static <T extends Activity> T next(Class<T> type) {
        // A one-element array lets the lambda hand the matching intent out.
        Intent[] found = new Intent[1];
        waitUntil("start of " + type.getSimpleName(), () -> {
            Intent intent;
            // Drains the queue of started activities. Intents for other classes are consumed and
            // dropped, so a later next() call for one of them will not see it.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        // found[0] is never null here, because waitUntil returns only after the condition returned
        // true.
        T activity = show(type, found[0]);
        // Runs the messages the new screen posted while it was being set up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the app from its launcher, as the home screen does. */
    public static CoverActivity launch() {
        // The launcher action and category make the cover screen receive the same intent a
        // home-screen launch sends.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), CoverActivity.class);
        return show(CoverActivity.class, launcher);
    }

    /** Creates and shows the activity for the intent, as Android does when it is started. */
    public static <T extends Activity> T show(Class<T> type, Intent intent) {
        // Recorded before setup, so restartServer still finds the controller when setup throws.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        shown.add(controller);
        // setup drives the activity through create, start, post-create, resume and visible, in
        // that order.
        return controller.setup().get();
    }

    /** A new user's way in: launcher, intro, registration, final screen, tutorial, main screen. */
    public static MainScreenWithPager register(String nickname) {
        // Each next() waits for the screen that the previous tap started, so these steps must keep
        // this order.
        launch();
        IntroActivity intro = next(IntroActivity.class);
        intro.findViewById(R.id.i_btn_register).performClick();
        RegisterActivity register = next(RegisterActivity.class);
        ((EditText) register.findViewById(R.id.i_edt_nickname)).setText(nickname);
        ((CheckBox) register.findViewById(R.id.i_cbx_policy)).setChecked(true);
        register.findViewById(R.id.i_btn_register).performClick();
        // the main thread shows the waiting dialog at once, as a device would, before the server's answer closes it
        shadowOf(Looper.getMainLooper()).idle();
        FinalRegistrationActivity last = next(FinalRegistrationActivity.class);
        last.findViewById(R.id.i_btn_next).performClick();
        TutorialActivity tutorial = next(TutorialActivity.class);
        ViewPager pages = (ViewPager) tutorial.findViewById(R.id.i_image_pager);
        // Moves the pager to its last page before the start tap; with four pages that is index 3.
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        // Lets the page change's posted work run before the start button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        tutorial.findViewById(R.id.i_btn_start).performClick();
        return next(MainScreenWithPager.class);
    }

    /** No request of the app's is running: its request threads have ended, their listeners called. */
    public static boolean requestsAnswered() {
        // Scans every thread in the process, but only live BaseThread instances count.
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof BaseThread && t.isAlive());
    }

    /** No list load runs or waits on the support library's loader threads. */
    private static boolean listLoadsEnded() {
        try {
            // The loader pool is found by class name; if it is missing, the test fails with an
            // AssertionError.
            Field executor = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            executor.setAccessible(true);
            ThreadPoolExecutor loads = (ThreadPoolExecutor) executor.get(null);
            // A load still sitting in the queue counts as running, just like an active one.
            return loads.getActiveCount() == 0 && loads.getQueue().isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the GCM service for each intent the app's receivers started, as Android would; waits for the token upload. */
    public static void runGcmService() {
        Intent started;
        // Drains started services; intents for any other service are consumed and dropped.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
                // Hands the intent over with flags 0 and start id 1; the wait below lasts until
                // the service stops itself.
                GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
                waitUntil("the GCM service", () -> shadowOf(gcm).isStoppedBySelf());
            }
        }
        // This ends at once when no DtokenThread was ever started, because then none is alive.
        waitUntil("the device token upload", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof DtokenThread && t.isAlive()));
    }

    /**
     * Runs the GCM service for the intents the app's receivers started (as Android would), then
     * hands it the payloads the server queued for this device since the last call. The app is in front.
     */
    public static void deliverPushes() {
        // A task whose top activity is CoverActivity makes the ActivityManager report the app as
        // in front while the pushes are handled.
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), CoverActivity.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(front));
        runGcmService();
        // Takes the payloads queued for the current registration id, which runGcmService above
        // gave the service a chance to obtain. Each map's entries become string extras of a
        // receive intent.
        for (Map<String, String> push : server().takePushes(CommonServiceLocator.getInstance().getGcmRegistrationId())) {
            Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE");
            push.forEach(receive::putExtra);
            // Each push is handled synchronously on this thread, in the order the server returned
            // them.
            Robolectric.buildIntentService(GCMIntentService.class, receive).create().handleIntent();
        }
        // Runs the screen updates that the handled pushes posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another device's user and the app's user add each other as friends (the app takes the push); the user's registration answer. */
    public static JSONObject friend(String nickname) throws Exception {
        // The device id comes from the nickname, so each nickname registers as its own device.
        JSONObject reg = rpc("/rpc/user/registmember", Map.of("nickname", nickname, "uuid", nickname + "-device"));
        // The app's own encrypted header, used below to call the server as the app's user.
        String me = CommonServiceLocator.getInstance().getVersion().getHeader().getEncryptCheader();
        // Both sides set state "F": first the new user toward the app's user, then the app's user
        // toward the new one.
        rpc("/rpc/friends/changefriendstate", Map.of("cheader", reg.getJSONObject("header").getString("encryptCheader"),
                "friendstate", "F", "userkeyarr", "[\"" + CocoDirector.getInstance().getMyUserkey() + "\"]"));
        rpc("/rpc/friends/changefriendstate", Map.of("cheader", me, "friendstate", "F",
                "userkeyarr", "[\"" + reg.getJSONObject("header").getString("userkey") + "\"]"));
        deliverPushes();
        return reg;
    }

    /** Taps the friend's tile on the main screen's grid and returns the 1:1 talk room it opens. */
    public static TalkActivity openTalk(MainScreenWithPager main, String nickname) {
        GridView grid = main.findViewById(android.R.id.list);
        // Stays -1 until the nickname is found; when two tiles share a nickname, the later one
        // wins because the loop keeps overwriting.
        int[] at = {-1};
        waitUntil(nickname + "'s tile", () -> {
            // Checked on every round, because the grid may have no adapter until its list has
            // loaded.
            for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                if (nickname.equals(((FriendModel) grid.getAdapter().getItem(i)).nickname)) at[0] = i;
            }
            return at[0] >= 0;
        });
        // performItemClick needs a view, so one is built from the adapter for that position; the
        // id passed is 0.
        grid.performItemClick(grid.getAdapter().getView(at[0], null, grid), at[0], 0);
        return next(TalkActivity.class);
    }

    /** The last view of the type in the tree, or null. */
    public static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        // A view is tested before its children, and children are searched from last to first. A
        // view that is not a group starts at -1 and skips the loop.
        for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
            View f = find(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }

    /** The room's last bubble content of the type, once shown. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T bubble(TalkActivity room, Class<T> type) {
        Object[] found = new Object[1];
        // The assignment inside the condition keeps the last view found for the return below.
        waitUntil("the bubble", () -> (found[0] = find(room.messageTimeline, type)) != null);
        return (T) found[0];
    }

    /** Calls the server as another device would (the app's own wire format). */
    public static JSONObject rpc(String module, Map<String, String> params) throws Exception {
        // The module and each value are encoded twice, while keys are added as they are: "/"
        // becomes "%2F", then "%252F".
        StringBuilder body = new StringBuilder("moduleName=").append(enc(enc(module)));
        for (Map.Entry<String, String> p : params.entrySet()) {
            body.append('&').append(p.getKey()).append('=').append(enc(enc(p.getValue())));
        }
        // The path is the base URL, then "/app", then the module, for example
        // "/app/rpc/user/registmember".
        HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + "/app" + module).openConnection();
        // Setting doOutput makes HttpURLConnection send a POST carrying the body written below.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        // getInputStream throws on an error status, so a failed call fails the test.
        c.getInputStream().transferTo(in);
        // The reply is decoded as UTF-8 and must be a single JSON object.
        return new JSONObject(in.toString(StandardCharsets.UTF_8));
    }

    private static String enc(String s) throws Exception {
        // Form encoding, so a space becomes "+" and "+" becomes "%2B".
        return URLEncoder.encode(s, "UTF-8");
    }
}
