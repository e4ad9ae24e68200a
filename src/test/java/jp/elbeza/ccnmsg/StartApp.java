/*
 * Launches the app from its launcher screen under Robolectric, against the server that
 * AppRun.server() starts once before the test. It then reads the activities the application has
 * started until it finds one of three known screens, and builds that screen from the intent that
 * started it. After the screen has had a moment to settle, the screen is drawn into a bitmap and
 * saved as a PNG, and its class name and the file's path are printed.
 */
package jp.elbeza.ccnmsg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import jp.elbeza.ccnmsg.activity.CoverActivity;
import jp.elbeza.ccnmsg.activity.ForceLogoutActivity;
import jp.elbeza.ccnmsg.activity.main.MainScreenWithPager;
import jp.elbeza.ccnmsg.activity.reg.IntroActivity;

/**
 * The start command (see README): starts the server replacement, launches the app from its launcher
 * activity under Robolectric, lets the splash and auto-login run, prints the screen reached and
 * writes a picture of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @BeforeClass
    public static void startServer() {
        AppRun.server();
    }

    @Test
    public void start() throws Exception {
        // Builds the same action and category a launcher tap sends, aimed at CoverActivity, so the
        // cover screen sees an ordinary start.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), CoverActivity.class);
        Robolectric.buildActivity(CoverActivity.class, launcher).setup();
        List<Class<? extends Activity>> screens = Arrays.asList(IntroActivity.class, MainScreenWithPager.class,
                ForceLogoutActivity.class);
        // This one-slot array lets the lambda below, which cannot assign a local, hand the matched
        // intent back out.
        Intent[] reached = new Intent[1];
        AppRun.waitUntil("the first screen after the splash", () -> {
            Intent intent;
            // Each check drains the started-activity queue. Intents for any other screen are
            // consumed and dropped, so only one of the three listed screens ends the wait.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                for (Class<? extends Activity> screen : screens) {
                    // Implicit intents have no component, so the null check skips them instead of
                    // throwing.
                    if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                        reached[0] = intent;
                        return true;
                    }
                }
            }
            return false;
        });
        // The class is resolved from the matched intent's name, so the same steps work whichever
        // of the three screens was reached.
        Class<? extends Activity> type = Class.forName(reached[0].getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, reached[0]).setup().get();
        AppRun.waitUntil("the screen to settle", () -> true);
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized from the laid-out decor view. A zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen reached: " + type.getSimpleName() + " (picture: " + file.getAbsolutePath() + ")");
    }
}
