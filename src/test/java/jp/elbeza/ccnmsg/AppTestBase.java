/*
 * Gives every Robolectric test class one shared setup: a hook that runs once before the class's
 * tests and a hook that runs after each test, both handed to AppRun.
 */
package jp.elbeza.ccnmsg;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests: the server replacement runs before the first application is created, and
 * each test leaves a fresh server and no app state behind.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    @After
    public void freshServer() {
        AppRun.restartServer();
    }
}
