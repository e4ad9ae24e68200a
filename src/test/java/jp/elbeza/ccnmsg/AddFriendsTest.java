/*
 * Robolectric tests of the screens behind the friend grid's "+" tile. Each test starts by
 * registering Alice in the app and Bob on the server, and bobCalls makes server calls as Bob.
 * content and grid read which fragment and which tiles the main screen shows, and confirm waits
 * for a dialog by its message and presses OK. QR tests draw codes with zxing into a camera preview
 * frame or an album picture, and the shake test sends accelerometer events with a set location.
 * Invite tests add other apps to the package manager and read the intents the app starts.
 */
package jp.elbeza.ccnmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenbetra.quick_response_code.camera.CameraManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import jp.elbeza.ccnmsg.activity.main.FriendListFragment;
import jp.elbeza.ccnmsg.activity.main.InviteFriendFragment;
import jp.elbeza.ccnmsg.activity.main.MainScreenWithPager;
import jp.elbeza.ccnmsg.activity.righthidden.FragmentSearchByQr;
import jp.elbeza.ccnmsg.activity.righthidden.FragmentSearchResult;
import jp.elbeza.ccnmsg.activity.righthidden.FragmentSearchShake;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.friends.FriendModel;

/** The "+" tile's screens: recommendations, search by id, QR code and shake, invitations, open talk. */
public class AddFriendsTest extends AppTestBase {
    /**
     * Set by start, which every test calls first.
     */
    private MainScreenWithPager main;
    /**
     * Bob's registration reply: header holds his userkey and encryptCheader, and qrcode holds his
     * rkey and enc.
     */
    private JSONObject bob;

    /** Alice on the app, Bob on another device. */
    private void start() throws Exception {
        main = AppRun.register("Alice");
        bob = AppRun.rpc("/rpc/user/registmember", Map.of("nickname", "Bob", "uuid", "bob-device"));
    }

    private JSONObject bobCalls(String module, Map<String, String> params) throws Exception {
        // Copied because Map.of gives an immutable map and Bob's cheader still has to be added.
        Map<String, String> p = new HashMap<>(params);
        p.put("cheader", bob.getJSONObject("header").getString("encryptCheader"));
        return AppRun.rpc(module, p);
    }

    private Fragment content() {
        // The fragment in i_lay_content tells which screen the main activity is showing.
        return main.getSupportFragmentManager().findFragmentById(R.id.i_lay_content);
    }

    private AdapterView<?> grid() {
        return main.findViewById(android.R.id.list);
    }

    /** Taps the "+" tile, the last of the main screen's grid. */
    private void plusTile() {
        // The grid must be the friend list and non-empty, because the "+" tile is taken as its
        // last position.
        AppRun.waitUntil("the friend grid", () -> content() instanceof FriendListFragment && grid().getCount() > 0);
        grid().performItemClick(null, grid().getCount() - 1, 0);
        AppRun.waitUntil("the invite screen", () -> content() instanceof InviteFriendFragment);
    }

    private void searchId(String id) {
        // The id field exists only after the search-by-id button has been pressed, so the button
        // is pressed on the first search only and later searches reuse the field.
        if (main.findViewById(R.id.id_edit_text) == null) {
            main.findViewById(R.id.search_by_id_button).performClick();
            AppRun.waitUntil("the id search", () -> main.findViewById(R.id.id_edit_text) != null);
        }
        ((EditText) main.findViewById(R.id.id_edit_text)).setText(id);
        main.findViewById(R.id.search_button).performClick();
    }

    /** Taps add on the search result for Bob and waits until Bob is Alice's friend in her database. */
    private void addFromResult() throws Exception {
        AppRun.waitUntil("the search result", () -> content() instanceof FragmentSearchResult);
        assertEquals("Bob", ((TextView) main.findViewById(R.id.i_txt_nickname)).getText().toString());
        main.findViewById(R.id.i_btn_add).performClick();
        bobIsFriend();
    }

    private void bobIsFriend() throws Exception {
        String key = bob.getJSONObject("header").getString("userkey");
        // Polls the app's friend data until Bob's userkey is found.
        AppRun.waitUntil("Bob as a friend", () -> CocoDirector.getInstance().findFriend(key) != null);
    }

    /** Waits for a dialog with the message and confirms it. */
    private void confirm(int message) {
        String text = main.getString(message);
        AlertDialog[] found = new AlertDialog[1];
        AppRun.waitUntil("the dialog " + text, () -> {
            // Every shown dialog is scanned, and a later showing match replaces an earlier one in
            // found.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView m = d.findViewById(android.R.id.message);
                if (d.isShowing() && m != null && text.equals(m.getText().toString())) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        found[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil("the dialog to close", () -> true);
    }

    @Test
    public void acceptRecommendedFriend() throws Exception {
        start();
        // Bob sends a friend-info update that names Alice's userkey, with lastcheck 0; Alice then
        // finds him among her recommendations.
        bobCalls("/rpc/friends/updatefriendinfo", Map.of("lastcheck", "0",
                "friendList", "[{\"userkey\":\"" + CocoDirector.getInstance().getMyUserkey() + "\"}]"));
        plusTile();
        ListView list = main.findViewById(R.id.recommend_list);
        AppRun.waitUntil("Bob recommended", () -> list.getChildCount() > 0);
        assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.name_text_view)).getText().toString());
        // The add button of the first recommended row makes Bob a friend without any search.
        list.getChildAt(0).findViewById(R.id.add_button).performClick();
        bobIsFriend();
        // Back returns from the invite screen to the friend grid, where Bob must now show up among
        // the tiles.
        main.onBackPressed();
        AppRun.waitUntil("Bob on the main screen", () -> content() instanceof FriendListFragment && IntStream.range(0, grid().getCount())
                .anyMatch(i -> "Bob".equals(((FriendModel) grid().getItemAtPosition(i)).nickname)));
    }

    @Test
    public void searchByIdAndAdd() throws Exception {
        start();
        // Bob sets bob77 as the id the search can find.
        bobCalls("/rpc/setting/profile/setsearchid", Map.of("searchid", "bob77"));
        plusTile();
        // An unknown id is answered with a dialog, not a toast.
        searchId("nobody");
        confirm(R.string.e_search_result_cannot_find_user);
        searchId("bob77");
        addFromResult();
    }

    @Test
    public void searchByIdRefusals() throws Exception {
        start();
        bobCalls("/rpc/setting/profile/setsearchid", Map.of("searchid", "bob77"));
        // With search availability N, Bob's id is not found even though it exists.
        bobCalls("/rpc/setting/profile/changesearchavailable", Map.of("searchavailable", "N"));
        plusTile();
        // Spaces only count as no input and give a toast, not a dialog.
        searchId("  ");
        assertEquals(main.getString(R.string.e_search_id_no_input), ShadowToast.getTextOfLatestToast());
        searchId("bob77");
        confirm(R.string.e_search_result_cannot_find_user);
        bobCalls("/rpc/setting/profile/changesearchavailable", Map.of("searchavailable", "Y"));
        searchId("bob77");
        addFromResult();
        // After adding, the app returns to the invite screen.
        AppRun.waitUntil("the invite screen", () -> content() instanceof InviteFriendFragment);
        searchId("bob77");
        AppRun.waitUntil("the search result", () -> content() instanceof FragmentSearchResult);
        // Searching for a friend again shows the already-friend text and hides the add button.
        assertEquals(main.getString(R.string.e_search_result_already_friend),
                ((TextView) main.findViewById(R.id.i_txt_its_you)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.i_btn_add).getVisibility());
    }

    /** Bob's code as his app shows it. */
    private String bobsCode() throws Exception {
        // The same fields the app's own code carries, as showAndShareMyQrCode checks: appname,
        // version 6, rkey, and enc under the name enckey.
        JSONObject q = bob.getJSONObject("qrcode");
        return "{\"appname\":\"connect\",\"version\":6,\"rkey\":" + q.getLong("rkey") + ",\"enckey\":\"" + q.getString("enc") + "\"}";
    }

    /** Opens the QR scanner from the invite menu of the title bar; the system then creates its surface. */
    private CameraManager openScanner() {
        // Item 1 of the title bar's invite menu opens FragmentSearchByQr.
        plusTile();
        main.findViewById(R.id.more_button).performClick();
        AppRun.waitUntil("the invite menu", () -> ShadowDialog.getLatestDialog() != null);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).performItemClick(null, 1, 0);
        AppRun.waitUntil("the scanner", () -> content() instanceof FragmentSearchByQr);
        SurfaceView surface = main.findViewById(R.id.i_sur_camera);
        // surfaceCreated is called on every registered callback before getCameraManager is read.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        return ((FragmentSearchByQr) content()).getCameraManager();
    }

    /**
     * The text's QR code, size x size px. zxing's detector misses about one perfect code in a hundred (which
     * a camera's next frame or another photo would show it otherwise); such a code is drawn with the first
     * of the eight mask patterns, any of which a QR encoder may choose, that zxing reads.
     */
    private static BitMatrix qrCode(String text, int size) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // Masks are tried from 0 to 7, and the loop stops at the first readable code. If the
        // default and mask 0 fail but mask 1 reads, the mask 1 code is returned; if none reads,
        // the mask 7 code is.
        for (int mask = 0; mask < 8 && !reads(code); mask++) {
            code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, Map.of(EncodeHintType.QR_MASK_PATTERN, mask));
        }
        return code;
    }

    private static boolean reads(BitMatrix code) {
        int[] px = new int[code.getWidth() * code.getHeight()];
        // Pixels are row-major: with width 300, i = 601 is x 1, y 2.
        for (int i = 0; i < px.length; i++) px[i] = code.get(i % code.getWidth(), i / code.getWidth()) ? Color.BLACK : Color.WHITE;
        try {
            // No PURE_BARCODE hint is given, so the code has to be found by the detector, as in a
            // camera frame.
            new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), px))));
            return true;
        } catch (ReaderException e) {
            return false;
        }
    }

    /** The camera's next preview frame (NV21) shows the QR code of the text in the scanner's square. */
    private static void showToCamera(CameraManager camera, String text) throws Exception {
        Camera.Size size = camera.getCamera().getParameters().getPreviewSize();
        Rect square = camera.getFramingRectInPreview();
        BitMatrix code = qrCode(text, square.height());
        // NV21 is a width x height luma plane followed by interleaved chroma at quarter size, so a
        // 640x480 preview needs 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 255 everywhere makes the luma white; the chroma bytes are set to 255 as well.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Only luma bytes are written, at row square.top + y and column square.left + x,
                // so a code square.height px wide fills the framing rectangle from its top-left
                // corner.
                frame[(square.top + y) * size.width + square.left + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        // The frame goes to the preview callback set on the scanner's camera.
        shadowOf(camera.getCamera()).invokePreviewCallback(frame);
    }

    /**
     * Picks a width x height image with the 300 px QR code of the text (none when empty) in its corner, as
     * the gallery answers the album button.
     */
    private void pickFromAlbum(String text, int width, int height) throws Exception {
        main.findViewById(R.id.i_btn_library).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The album button asks for content with GET_CONTENT, for a result.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // An empty text gives an all-white 300 px matrix, so the picture holds no code.
        BitMatrix code = text.isEmpty() ? new BitMatrix(300) : qrCode(text, 300);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // The code sits in the top-left 300x300 corner of a white image of any size.
                image.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File file = new File(main.getCacheDir(), "album.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG keeps the pixels exact, unlike the JPEG used for photos.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery's answer is the file's URI as the result data.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void scanQrCodeWithCamera() throws Exception {
        start();
        showToCamera(openScanner(), bobsCode());
        addFromResult();
    }

    @Test
    public void readQrCodeFromAlbum() throws Exception {
        start();
        openScanner();
        // 1000 x 751 is 751000 pixels, below the megapixel named in readQrCodeFromBigAlbumPhoto.
        pickFromAlbum(bobsCode(), 1000, 751);
        addFromResult();
    }

    /** A photo above a megapixel is scaled down to about one before it is read. */
    @Test
    public void readQrCodeFromBigAlbumPhoto() throws Exception {
        start();
        openScanner();
        // 3000 x 2000 is 6 million pixels, above a megapixel.
        pickFromAlbum(bobsCode(), 3000, 2000);
        addFromResult();
    }

    @Test
    public void qrCodesThatFindNobody() throws Exception {
        start();
        CameraManager camera = openScanner();
        // A readable code that isn't the app's JSON gives the invalid-code dialog.
        showToCamera(camera, "https://example.com/");
        confirm(R.string.e_qr_code_invalid_code);
        // The app's format with an rkey nobody has gives cannot-find-user instead.
        showToCamera(camera, "{\"appname\":\"connect\",\"version\":6,\"rkey\":1,\"enckey\":\"none\"}");
        confirm(R.string.e_search_result_cannot_find_user);
        // A picture without any code also gives invalid code.
        pickFromAlbum("", 300, 300);
        confirm(R.string.e_qr_code_invalid_code);
        // After three failures, the same camera scanner still finds Bob.
        showToCamera(camera, bobsCode());
        addFromResult();
    }

    @Test
    public void showAndShareMyQrCode() throws Exception {
        start();
        openScanner();
        main.findViewById(R.id.i_btn_my_code).performClick();
        AppRun.waitUntil("my code", () -> main.findViewById(R.id.i_img_my_qrcode) != null);
        JSONObject mine = new JSONObject(myCode());
        // The profile saved in the default preferences holds the qrcode rkey and enc that the
        // shown code must carry.
        JSONObject profile = new JSONObject(PreferenceManager.getDefaultSharedPreferences(main)
                .getString("jp.elbeza.ccnmsg.pref.profile", "")).getJSONObject("qrcode");
        assertEquals(profile.getLong("rkey"), mine.getLong("rkey"));
        assertEquals(profile.getString("enc"), mine.getString("enckey"));
        share(0);
        // Sharing by mail starts a chooser, so the mail intent is its EXTRA_INTENT; the attached
        // file must be non-empty.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        share(1);
        // Saving the code ends with a media scanner broadcast for the written file.
        List<Intent> sent = shadowOf(main.getApplication()).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
        assertTrue(new File(sent.get(sent.size() - 1).getData().getPath()).length() > 0);
        Object before = ((ImageView) main.findViewById(R.id.i_img_my_qrcode)).getDrawable();
        share(2);
        // Option 2 replaces the image, yet the decoded text stays the same.
        assertNotEquals(before, ((ImageView) main.findViewById(R.id.i_img_my_qrcode)).getDrawable());
        assertEquals(mine.toString(), new JSONObject(myCode()).toString());
    }

    private void share(int option) {
        main.findViewById(R.id.i_btn_share).performClick();
        AppRun.waitUntil("the share options", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        AppRun.waitUntil("the choice", () -> true);
    }

    /** The text of the QR code the screen shows (a perfect image: read as one, as the detector misses a few). */
    private String myCode() throws Exception {
        // PURE_BARCODE reads the whole image as the code with no detection step, so this reading
        // does not depend on the detector.
        Bitmap b = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.i_img_my_qrcode)).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    @Test
    public void findNearbyByShaking() throws Exception {
        start();
        plusTile();
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        // The emulated device has no accelerometer until this adds one.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        LocationManager location = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(139.701);
        here.setLatitude(35.661);
        here.setAccuracy(10);
        // Sets the last known location of the provider that Criteria selects, with 10 m accuracy.
        shadowOf(location).setLastKnownLocation(location.getBestProvider(new Criteria(), false), here);
        main.findViewById(R.id.search_by_huruhuru_button).performClick();
        AppRun.waitUntil("the shake screen", () -> content() instanceof FragmentSearchShake);
        shake(sensors);
        // The first shake finds nobody, since Bob has sent no location yet.
        confirm(R.string.m_search_user_not_found);
        long alone = System.currentTimeMillis();
        // Waits more than 10 seconds of wall-clock time before the next shake.
        AppRun.waitUntil("the shake interval", () -> System.currentTimeMillis() > alone + 10000);
        // Bob reports a place 0.001 degrees from Alice's in each coordinate, with x as the
        // longitude and y as the latitude.
        bobCalls("/rpc/friends/geo/send", Map.of("x", "139.70", "y", "35.66", "geoid", "bob-shake"));
        shake(sensors);
        addFromResult();
    }

    private static void shake(SensorManager sensors) throws InterruptedException {
        move(sensors, 0);
        Thread.sleep(200); // the app times the shake by the wall clock
        // The two readings differ by 30 on each axis.
        move(sensors, 30);
    }

    private static void move(SensorManager sensors, float a) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {a, a, a}).build());
    }

    @Test
    public void shakeWithLocationOffOffersSettings() throws Exception {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are turned off before start, so the app finds location off when the shake
        // button is pressed.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        start();
        plusTile();
        main.findViewById(R.id.search_by_huruhuru_button).performClick();
        confirm(R.string.m_search_gps_not_on_go_to_setting);
        // Confirming the dialog opens the location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void inviteThroughOtherApps() throws Exception {
        start();
        plusTile();
        ShadowPackageManager apps = shadowOf(main.getPackageManager());
        ComponentName line = new ComponentName("jp.naver.line.android", "jp.naver.line.android.Main");
        // LINE counts as installed once its package has a launcher activity.
        apps.addActivityIfNotPresent(line);
        apps.addIntentFilterForActivity(line, filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null));
        ComponentName kakao = new ComponentName("com.kakao.talk", "com.kakao.talk.Link");
        apps.addActivityIfNotPresent(kakao);
        // The kakaolink filter carries CATEGORY_DEFAULT because KakaoLink.isAvailable queries with
        // MATCH_DEFAULT_ONLY.
        apps.addIntentFilterForActivity(kakao, filter(Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "kakaolink"));
        String url = CocoDirector.getInstance().getInviteUrl();
        // The invite URL is the server's base URL followed by an rkey.
        assertTrue(url, url.startsWith(AppRun.server().baseUrl() + "/invite?rkey="));

        assertTrue(tap(R.id.search_by_email_button).getStringExtra(Intent.EXTRA_TEXT).contains(url));
        Intent lineText = tap(R.id.invite_via_line_button);
        assertTrue(lineText.getDataString().startsWith("line://msg/text/"));
        assertTrue(lineText.getData().getPath().contains(url)); // the whole text, its ? and / too
        // The tweet intent's data string is decoded before the search, because the URL is encoded
        // in it.
        assertTrue(Uri.decode(tap(R.id.invite_via_twitter_button).getDataString()).contains(url));

        // Invite menu items: 0 mail, 2 SMS, 3 KakaoLink and 4 Facebook; item 1 is the QR scanner
        // that openScanner uses.
        Intent mail = invite(0);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(url));
        assertEquals("sms:", invite(2).getDataString());
        assertEquals("kakaolink", invite(3).getData().getScheme());
        Intent facebook = invite(4);
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertTrue(facebook.getStringExtra(Intent.EXTRA_TEXT).contains(url));

        // The menu is dismissed first so that the empty recommendation view can be reached.
        ShadowDialog.getLatestDialog().dismiss();
        View none = main.findViewById(R.id.contact_list_empty_view);
        AppRun.waitUntil("no recommendations", none::isShown);
        none.performClick();
        AppRun.waitUntil("the more-friends dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.copy_id_button) != null);
        // The dialog's root view lets tapIn find its other buttons.
        View more = ShadowDialog.getLatestDialog().findViewById(R.id.copy_id_button).getRootView();
        more.findViewById(R.id.copy_id_button).performClick();
        assertEquals(main.getString(R.string.m_friend_list_pop_id_copied), ShadowToast.getTextOfLatestToast());
        assertTrue(tapIn(more, R.id.invite_via_mail_button).getStringExtra(Intent.EXTRA_TEXT).contains(url));
        assertEquals("sms:", tapIn(more, R.id.invite_via_sms_button).getDataString());
    }

    @Test
    public void inviteWithoutTheOtherApps() throws Exception {
        start();
        plusTile();
        // Without the other apps, the LINE button starts nothing and shows a toast, and the
        // KakaoLink item shows application-not-found.
        assertNull(tap(R.id.invite_via_line_button));
        assertEquals(main.getString(R.string.e_invitation_line_not_supported), ShadowToast.getTextOfLatestToast());
        assertNull(invite(3));
        assertEquals(main.getString(R.string.application_not_found), ShadowToast.getTextOfLatestToast());
    }

    private static IntentFilter filter(String action, String category, String scheme) {
        IntentFilter f = new IntentFilter(action);
        f.addCategory(category);
        if (scheme != null) {
            f.addDataScheme(scheme);
        }
        return f;
    }

    private Intent tap(int button) {
        return tapIn(main.findViewById(android.R.id.content), button);
    }

    private Intent tapIn(View root, int button) {
        // Cleared first so that an intent started earlier is not returned; null means the tap
        // started nothing.
        shadowOf(main).clearNextStartedActivities();
        root.findViewById(button).performClick();
        AppRun.waitUntil("the click", () -> true);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Picks an item of the title bar's invite menu. */
    private Intent invite(int item) {
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.more_button).performClick();
        AppRun.waitUntil("the invite menu", () -> ShadowDialog.getLatestDialog() != null);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).performItemClick(null, item, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Waits for the room list update that names the room, then finds the room in the app's database. */
    private void roomSynced(String tid) {
        // Waits for a thread_updated broadcast whose ba_tid extra is the room's id, then checks
        // that the room is in the talk list database.
        AppRun.waitUntil("the room list", () -> shadowOf(main.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "jp.elbeza.ccnmsg.broadcast.thread_updated".equals(i.getAction()) && tid.equals(i.getStringExtra("ba_tid"))));
        assertNotNull(CocoDirector.getInstance().getTalkListDbManager().getTalkData(tid));
    }

    private String openTalkId() {
        // The open talk room's id, kept in the default preferences.
        return PreferenceManager.getDefaultSharedPreferences(main).getString("jp.elbeza.ccnmsg.pref.open_talk_id", "");
    }

    @Test
    public void joinOpenTalkRoom() throws Exception {
        start();
        plusTile();
        assertTrue(main.findViewById(R.id.opentalk_button_container).isShown());
        // OK joins the room and hides the prompt.
        main.findViewById(R.id.ok_button).performClick();
        roomSynced(openTalkId());
        assertEquals(View.GONE, main.findViewById(R.id.opentalk_button_container).getVisibility());
    }

    @Test
    public void openTalkRoomFromMainScreenPrompt() throws Exception {
        start();
        // Right after registration the main screen asks whether to join the open talk room, and
        // confirming joins it.
        confirm(R.string.talk_opentalk_confirm_title);
        roomSynced(openTalkId());
    }

    @Test
    public void openTalkPromptDeclined() throws Exception {
        start();
        plusTile();
        // Declining hides the prompt, and it stays hidden when the invite screen is opened again.
        main.findViewById(R.id.ng_button).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.opentalk_button_container).getVisibility());
        main.onBackPressed();
        plusTile();
        assertEquals(View.GONE, main.findViewById(R.id.opentalk_button_container).getVisibility());
    }
}
