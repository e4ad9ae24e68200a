/*
 * Checks where the app lands after it is launched in three situations. A device that was never
 * registered reaches the intro with its register button shown. A registered user who has been
 * logged out is logged back in automatically and reaches the main screen. With the server in
 * maintenance, the force-logout screen opens and shows a dialog whose message names the
 * maintenance.
 */
package jp.elbeza.ccnmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.elbeza.ccnmsg.activity.ForceLogoutActivity;
import jp.elbeza.ccnmsg.activity.main.MainScreenWithPager;
import jp.elbeza.ccnmsg.activity.reg.IntroActivity;

/** Splash, maintenance probe, auto-login and the route to the intro or the main screen. */
public class StartTest extends AppTestBase {

    @Test
    public void newDeviceLandsOnIntro() {
        AppRun.launch();
        Activity intro = AppRun.next(IntroActivity.class);
        assertTrue(intro.findViewById(R.id.i_btn_register).isShown());
    }

    @Test
    public void knownDeviceLandsOnMainScreen() {
        // Registering first makes the device known. setAsLoggedOut then clears the login, so the
        // launch has to log in again on its own, which the LOGGED_IN assertion confirms.
        AppRun.register("Alice");
        ((CocoNextApplication) RuntimeEnvironment.getApplication()).setAsLoggedOut();
        AppRun.launch();
        MainScreenWithPager main = AppRun.next(MainScreenWithPager.class);
        assertEquals(CocoNextApplication.LoginStatus.LOGGED_IN,
                ((CocoNextApplication) RuntimeEnvironment.getApplication()).getLoginStatus());
        assertTrue(main.findViewById(R.id.i_lay_content).isShown());
    }

    @Test
    public void maintenanceShowsNotice() {
        AppRun.server().setMaintenance(true);
        AppRun.launch();
        AppRun.next(ForceLogoutActivity.class);
        // The notice is a dialog that appears after the force-logout screen opens, so it is waited
        // for rather than read at once.
        AppRun.waitUntil("the maintenance notice", () -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("under maintenance"));
    }
}
