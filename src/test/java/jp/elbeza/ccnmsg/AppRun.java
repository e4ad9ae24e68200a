package jp.elbeza.ccnmsg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import android.support.v4.view.ViewPager;
import jp.elbeza.android.common.util.CommonServiceLocator;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.elbeza.ccnmsg.activity.CoverActivity;
import jp.elbeza.ccnmsg.activity.main.MainScreenWithPager;
import jp.elbeza.ccnmsg.activity.reg.FinalRegistrationActivity;
import jp.elbeza.ccnmsg.activity.reg.IntroActivity;
import jp.elbeza.ccnmsg.activity.reg.RegisterActivity;
import jp.elbeza.ccnmsg.activity.reg.TutorialActivity;
import stubserver.StubServer;

/** Test helper: the server replacement on the port the app's settings name, and the host's clock. */
public final class AppRun {
    public static final int PORT = 18080;
    private static StubServer server;

    private AppRun() {
    }

    /** The running server; started before the first application is created. */
    public static StubServer server() {
        if (server == null) {
            server = StubServer.start(PORT);
        }
        return server;
    }

    /** A fresh server with no state, for the next test's application. */
    public static void restartServer() {
        if (server != null) {
            server.stop();
        }
        server = StubServer.start(PORT);
    }

    /** Runs the main looper (moving its clock on) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start an activity of the type, then creates and shows it as Android does. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent[] found = new Intent[1];
        waitUntil("start of " + type.getSimpleName(), () -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        T activity = Robolectric.buildActivity(type, found[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the app from its launcher, as the home screen does. */
    public static CoverActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), CoverActivity.class);
        return Robolectric.buildActivity(CoverActivity.class, launcher).setup().get();
    }

    /** A new user's way in: launcher, intro, registration, final screen, tutorial, main screen. */
    public static MainScreenWithPager register(String nickname) {
        launch();
        IntroActivity intro = next(IntroActivity.class);
        intro.findViewById(R.id.i_btn_register).performClick();
        RegisterActivity register = next(RegisterActivity.class);
        ((EditText) register.findViewById(R.id.i_edt_nickname)).setText(nickname);
        ((CheckBox) register.findViewById(R.id.i_cbx_policy)).setChecked(true);
        register.findViewById(R.id.i_btn_register).performClick();
        FinalRegistrationActivity last = next(FinalRegistrationActivity.class);
        last.findViewById(R.id.i_btn_next).performClick();
        TutorialActivity tutorial = next(TutorialActivity.class);
        ViewPager pages = (ViewPager) tutorial.findViewById(R.id.i_image_pager);
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        tutorial.findViewById(R.id.i_btn_start).performClick();
        return next(MainScreenWithPager.class);
    }

    /**
     * Runs the GCM service for the intents the app's receivers started (as Android would), then
     * hands it the payloads the server queued for this device since the last call. The app is in front.
     */
    public static void deliverPushes() {
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), CoverActivity.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(front));
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
                Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
            }
        }
        for (Map<String, String> push : server().takePushes(CommonServiceLocator.getInstance().getGcmRegistrationId())) {
            Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE");
            push.forEach(receive::putExtra);
            Robolectric.buildIntentService(GCMIntentService.class, receive).create().handleIntent();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the server as another device would (the app's own wire format). */
    public static JSONObject rpc(String module, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder("moduleName=").append(enc(enc(module)));
        for (Map.Entry<String, String> p : params.entrySet()) {
            body.append('&').append(p.getKey()).append('=').append(enc(enc(p.getValue())));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + "/app" + module).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        c.getInputStream().transferTo(in);
        return new JSONObject(in.toString(StandardCharsets.UTF_8));
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
