/*
 * Robolectric tests that drive the app's account screens by clicks and text input, while AppRun
 * launches the app and calls the server directly. Helpers open the photo menu and feed camera or
 * album results through the cropper. They also create an account with an e-mail, a password and a
 * friend as another device would, and fill in the login and forgotten-password forms. Server work
 * finishes later, so those results are awaited with AppRun.waitUntil rather than asserted at once.
 */
package jp.elbeza.ccnmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.elbeza.android.common.util.CommonServiceLocator;
import jp.elbeza.ccnmsg.activity.ForceLogoutActivity;
import jp.elbeza.ccnmsg.activity.ImageCropActivity;
import jp.elbeza.ccnmsg.activity.etc.SimpleViewActivity;
import jp.elbeza.ccnmsg.activity.main.MainScreenWithPager;
import jp.elbeza.ccnmsg.activity.reg.FinalRegistrationActivity;
import jp.elbeza.ccnmsg.activity.reg.IntroActivity;
import jp.elbeza.ccnmsg.activity.reg.LoginActivity;
import jp.elbeza.ccnmsg.activity.reg.RegisterActivity;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.friends.FriendListItemModel;
import jp.elbeza.ccnmsg.service.stamp.StampDbManager;

/** Register (photo, refusals, policy), log in by e-mail, forgotten password, forced update and logout notices. */
public class AccountTest extends AppTestBase {

    /** Opens the photo menu of the registration screen; returns its items. */
    private static AlertDialog photoMenu(RegisterActivity register) {
        // The click only posts the dialog, so the main looper is idled before the latest alert
        // dialog is read.
        register.findViewById(R.id.i_img_portrait).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Camera (0) or album (1): the other app gives back an 800x600 picture, which is cropped and applied. */
    private static void takePhoto(RegisterActivity register, int item) throws Exception {
        shadowOf(photoMenu(register)).clickOnItem(item);
        Intent asked = shadowOf(register).getNextStartedActivityForResult().intent;
        // For the camera, the picture goes to the file URI the app put in EXTRA_OUTPUT. For the
        // album, the test picks a cache file and hands it back as the result data.
        Uri picture = item == 0 ? (Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
                : Uri.fromFile(new File(register.getCacheDir(), "picked.jpg"));
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // An 800x600 JPEG, wider than the 640 px the uploaded photo is later checked for.
        try (FileOutputStream out = new FileOutputStream(picture.getPath())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera result carries no data because the picture already sits at EXTRA_OUTPUT; the
        // album result names the picked file.
        shadowOf(register).receiveResult(asked, Activity.RESULT_OK, item == 0 ? null : new Intent().setData(picture));

        // Receiving the picture makes the register screen start ImageCropActivity for a result.
        // That intent is read here and built with setup, so the cropper is created, started and
        // resumed.
        Intent cropIntent = shadowOf(register).getNextStartedActivityForResult().intent;
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, cropIntent).setup().get();
        AppRun.waitUntil("the picture in the cropper", () -> true);
        crop.findViewById(R.id.i_btn_apply).performClick();
        // Applying the crop finishes the cropper; only its result code goes back to the register
        // screen, with no data.
        AppRun.waitUntil("the crop", crop::isFinishing);
        shadowOf(register).receiveResult(cropIntent, shadowOf(crop).getResultCode(), null);
    }

    @Test
    public void registerWithPhoto() throws Exception {
        AppRun.launch();
        AppRun.next(IntroActivity.class).findViewById(R.id.i_btn_register).performClick();
        RegisterActivity register = AppRun.next(RegisterActivity.class);
        EditText nickname = register.findViewById(R.id.i_edt_nickname);
        nickname.setText("Carol with a rather long name");
        // The field keeps 20 of the 29 typed characters.
        assertEquals(20, nickname.getText().length());

        // MediaStoreProvider is registered under MediaStore's authority before the camera is used.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        takePhoto(register, 0);
        AlertDialog menu = photoMenu(register);
        // With a photo set, the menu has three items; item 2 removes the photo, after which the
        // menu has two.
        assertEquals(3, menu.getListView().getCount());
        shadowOf(menu).clickOnItem(2);
        assertEquals(2, photoMenu(register).getListView().getCount());
        // The photo that is finally registered comes from the album.
        takePhoto(register, 1);
        // The policy checkbox must be ticked; registerRefusesAndShowsPolicy shows the refusal
        // without it.
        register.findViewById(R.id.i_cbx_policy).performClick();

        register.findViewById(R.id.i_btn_register).performClick();
        AppRun.next(FinalRegistrationActivity.class);
        // A completed registration leaves four stamps in the local stamp database.
        assertEquals(4, new StampDbManager(register).getMyStampList().size());
        String photo = CocoDirector.getInstance().getProfileData().photourl;
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(photo).openStream());
        // The uploaded photo, fetched from its URL, is 640 px wide, not the 800 px that was taken.
        assertEquals(640, uploaded.getWidth());
    }

    @Test
    public void registerRefusesAndShowsPolicy() {
        AppRun.launch();
        AppRun.next(IntroActivity.class).findViewById(R.id.i_btn_register).performClick();
        RegisterActivity register = AppRun.next(RegisterActivity.class);
        ((EditText) register.findViewById(R.id.i_edt_nickname)).setText("Dave");
        // The agreement is checked before the nickname: "Dave" is valid, yet the toast asks for
        // the agreement.
        register.findViewById(R.id.i_btn_register).performClick();
        assertEquals(register.getString(R.string.e_registration_please_check_agreement), ShadowToast.getTextOfLatestToast());
        register.findViewById(R.id.i_cbx_policy).performClick();
        ((EditText) register.findViewById(R.id.i_edt_nickname)).setText("   ");
        // A nickname of spaces only counts as none and moves the focus to the field.
        register.findViewById(R.id.i_btn_register).performClick();
        assertEquals(register.getString(R.string.e_registration_no_nickname), ShadowToast.getTextOfLatestToast());
        assertTrue(register.findViewById(R.id.i_edt_nickname).isFocused());

        TextView policy = register.findViewById(R.id.i_txt_policy);
        ClickableSpan[] links = ((Spanned) policy.getText()).getSpans(0, policy.length(), ClickableSpan.class);
        // The policy text has two clickable spans; the second opens the privacy policy in
        // SimpleViewActivity, whose title and loaded URL are checked.
        assertEquals(2, links.length);
        links[1].onClick(policy);
        SimpleViewActivity page = AppRun.next(SimpleViewActivity.class);
        assertEquals(register.getString(R.string.l_registration_privacy_policy_name),
                ((TextView) page.findViewById(R.id.i_txt_title)).getText().toString());
        assertEquals(register.getString(R.string.u_policy_privacy_policy_url),
                shadowOf((WebView) page.findViewById(R.id.i_oth_webview)).getLastLoadedUrl());
    }

    /** An account made on another device with an e-mail address, a password and the friend "Bob". */
    private static void accountElsewhere(String email, String password) throws Exception {
        JSONObject alice = AppRun.rpc("/rpc/user/registmember", Map.of("uuid", "other-device", "nickname", "Alice"));
        // Alice's encrypted cheader from her registration reply authenticates the later calls made
        // as her.
        String cheader = alice.getJSONObject("header").getString("encryptCheader");
        JSONObject bob = AppRun.rpc("/rpc/user/registmember", Map.of("uuid", "bob-device", "nickname", "Bob"));
        AppRun.rpc("/rpc/setting/account/changemailpwd", Map.of("cheader", cheader, "email", email, "pwd", password));
        // Friend state F with a JSON array holding Bob's userkey makes Bob Alice's friend on the
        // server.
        AppRun.rpc("/rpc/friends/changefriendstate", Map.of("cheader", cheader, "friendstate", "F",
                "userkeyarr", "[\"" + bob.getJSONObject("header").getString("userkey") + "\"]"));
    }

    private static LoginActivity loginScreen() {
        AppRun.launch();
        AppRun.next(IntroActivity.class).findViewById(R.id.i_btn_login).performClick();
        return AppRun.next(LoginActivity.class);
    }

    private static void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.i_edt_email_address)).setText(email);
        ((EditText) login.findViewById(R.id.i_edt_password)).setText(password);
        login.findViewById(R.id.i_btn_confirm).performClick();
    }

    @Test
    public void logInByEmailSyncsFriends() throws Exception {
        accountElsewhere("alice@example.com", "secret1");
        LoginActivity login = loginScreen();
        logIn(login, "alice@example.com", "short");
        // The five-character password is refused before any server call, so the toast is checked
        // at once.
        assertEquals(login.getString(R.string.e_register_email_password_too_short), ShadowToast.getTextOfLatestToast());
        logIn(login, "alice@example.com", "wrong-password");
        // A wrong password needs the server's answer, hence the wait; the app reports it with the
        // user-not-exist text.
        AppRun.waitUntil("the refusal", () -> login.getString(R.string.e_registration_user_not_exist).equals(ShadowToast.getTextOfLatestToast()));
        logIn(login, "alice@example.com", "secret1");
        MainScreenWithPager main = AppRun.next(MainScreenWithPager.class);
        assertEquals("Alice", CocoDirector.getInstance().getProfileData().nickname);
        // Bob can only appear after the friend list is fetched from the server following the
        // login.
        AppRun.waitUntil("Bob on the main screen", () -> {
            GridView grid = main.findViewById(android.R.id.list);
            for (int i = 0; i < grid.getCount(); i++) {
                if ("Bob".equals(((FriendListItemModel) grid.getItemAtPosition(i)).nickname)) {
                    return true;
                }
            }
            return false;
        });
    }

    private static void forgotPassword(LoginActivity login, String email) {
        login.findViewById(R.id.i_btn_forgot_password).performClick();
        AppRun.waitUntil("the e-mail dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The dialog's custom view has the e-mail field as its first child.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void forgottenPasswordIsMailed() throws Exception {
        accountElsewhere("alice@example.com", "secret1");
        LoginActivity login = loginScreen();
        forgotPassword(login, "bob@example.com");
        AppRun.waitUntil("the unknown address", () -> login.getString(R.string.e_registration_email_not_exist).equals(ShadowToast.getTextOfLatestToast()));
        forgotPassword(login, "alice@example.com");
        AppRun.waitUntil("the sent notice", () -> login.getString(R.string.m_registration_new_password_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The server's last mail to the address ends with the new password after its last space,
        // and that password then logs in.
        String mail = AppRun.server().lastMail("alice@example.com");
        assertNotNull(mail);
        logIn(login, "alice@example.com", mail.substring(mail.lastIndexOf(' ') + 1));
        AppRun.next(MainScreenWithPager.class);
    }

    @Test
    public void forcedUpdateOpensMarket() {
        // With forced update set on the server, launching leads to ForceLogoutActivity, and its
        // dialog's positive button opens the market with a VIEW intent.
        AppRun.server().setForceUpdate(true);
        AppRun.launch();
        ForceLogoutActivity notice = AppRun.next(ForceLogoutActivity.class);
        AppRun.waitUntil("the update notice", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(notice.getString(R.string.m_popup_forceupdate_defaultmessage),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, which starts the market activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(notice).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().startsWith("market://"));
    }

    @Test
    public void loginElsewhereLogsOut() throws Exception {
        accountElsewhere("alice@example.com", "secret1");
        logIn(loginScreen(), "alice@example.com", "secret1");
        MainScreenWithPager main = AppRun.next(MainScreenWithPager.class);
        AppRun.runGcmService();
        // After this login from another device, the pushes the server queued for this device's GCM
        // registration id are delivered below.
        AppRun.rpc("/rpc/userauth/loginbyemailaddress", Map.of("uuid", "new-device", "loginid", "alice@example.com", "password", "secret1"));

        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = main.getComponentName();
        // The activity manager reports main as the top activity of the only running task, for app
        // code that asks which activity is in front.
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
        for (Map<String, String> push : AppRun.server().takePushes(CommonServiceLocator.getInstance().getGcmRegistrationId())) {
            // Each queued push becomes a GCM RECEIVE broadcast to the app's package, with the
            // push's keys and values as string extras.
            Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(main.getPackageName());
            push.forEach(receive::putExtra);
            main.sendBroadcast(receive);
        }
        // Receivers run when the main looper is idled, and AppRun.runGcmService runs again before
        // the logout screen is expected.
        shadowOf(Looper.getMainLooper()).idle();
        AppRun.runGcmService();
        ForceLogoutActivity notice = AppRun.next(ForceLogoutActivity.class);
        AppRun.waitUntil("the logout notice", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(notice.getString(R.string.m_registration_logged_in_from_other),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Being logged out from elsewhere leaves the application with the login status NO_STATUS.
        assertEquals(CocoNextApplication.LoginStatus.NO_STATUS, ((CocoNextApplication) notice.getApplication()).getLoginStatus());
    }
}
