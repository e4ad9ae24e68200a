/*
 * Drives photo and video messages in a one-to-one talk room under Robolectric. Before each test,
 * openRoom registers Alice, makes Bob her friend and opens their room. Bob's cheader then lets the
 * tests read from and write to the server as Bob. Helpers pick a send option, build test JPEGs,
 * run the cropper, fetch Bob's copy of a message and set up the fake camera for recording. Because
 * separately built activities do not pass results to one another, each test hands results back to
 * the room or the recorder itself.
 */
package jp.elbeza.ccnmsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import jp.elbeza.ccnmsg.activity.ImageCropActivity;
import jp.elbeza.ccnmsg.activity.etc.SimpleViewActivity;
import jp.elbeza.ccnmsg.activity.main.MainScreenWithPager;
import jp.elbeza.ccnmsg.activity.talk.MoviePreviewActivity;
import jp.elbeza.ccnmsg.activity.talk.TalkActivity;
import jp.elbeza.ccnmsg.activity.talk.VideoCaptureActivity;
import jp.elbeza.ccnmsg.activity.talk.bubble.BC_BubblePhoto;
import jp.elbeza.ccnmsg.activity.talk.bubble.BC_BubbleVideo;
import jp.elbeza.ccnmsg.common.CocoDirector;

/** Photos and videos in the talk room. */
public class TalkMediaTest extends AppTestBase {
    /**
     * Bob's encryptCheader, used as the cheader in RPC calls made as Bob; it is not his name.
     */
    private String bob;
    private TalkActivity room;

    /** Alice's 1:1 room with her friend Bob (the room watches the screenshots folder, which must exist). */
    @Before
    public void openRoom() throws Exception {
        // The folder is created before the room opens, because the room watches it.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/Screenshots").mkdirs();
        MainScreenWithPager main = AppRun.register("Alice");
        // Pushes are delivered so that Alice's start-up state reaches the app before Bob is added.
        AppRun.deliverPushes();
        bob = AppRun.friend("Bob").getJSONObject("header").getString("encryptCheader");
        room = AppRun.openTalk(main, "Bob");
    }

    /** Taps "more" and the send option; the intent the room started for its result. */
    private Intent sendOption(int which) {
        // The more button opens a list dialog. The index picks the option: the tests use 0 for the
        // album, 1 for the camera and 2 for video.
        room.findViewById(R.id.i_btn_more).performClick();
        AppRun.waitUntil("the send options", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        // Returns the intent the room started for a result, so the test can later answer it with
        // receiveResult.
        return shadowOf(room).getNextStartedActivityForResult().intent;
    }

    private static byte[] jpeg(int width, int height) {
        // A solid red bitmap of the given size, compressed as JPEG at quality 90. The tests only
        // use its size and its bytes.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The cropper the room opened: optionally rotated, then applied; its result goes back to the room. */
    private void crop(boolean rotate) {
        ImageCropActivity crop = AppRun.next(ImageCropActivity.class);
        AppRun.waitUntil("the picture in the cropper", () -> true);
        // the user looks away and back before applying
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(crop);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(crop);
        if (rotate) crop.findViewById(R.id.i_btn_rotate).performClick();
        crop.findViewById(R.id.i_btn_apply).performClick();
        // Apply finishes the cropper once the crop is done. Its result is passed on only after
        // that.
        AppRun.waitUntil("the cropped picture", crop::isFinishing);
        // The cropper's own intent is used as the request, with its result code and data.
        shadowOf(room).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** Bob's copy of the room's last message of the type, once the server has it. */
    private JSONObject bobsLast(int mtype) {
        // An array holds the match, so the lambda passed to waitUntil can write to it.
        JSONObject[] found = new JSONObject[1];
        AppRun.waitUntil("the message on the server", () -> {
            try {
                JSONArray l = AppRun.rpc("/rpc/talk/msg/get", Map.of("cheader", bob, "tid", room.talk_data.tid))
                        .getJSONObject("mexResponse").getJSONArray("messages");
                for (int i = 0; i < l.length(); i++) {
                    // No break is used, so later matches overwrite earlier ones and the last
                    // message of that type in the server's order is kept.
                    if (l.getJSONObject(i).getInt("mtype") == mtype) found[0] = l.getJSONObject(i);
                }
                return found[0] != null;
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so RPC or JSON failures are rethrown
                // as an assertion error.
                throw new AssertionError(e);
            }
        });
        return found[0];
    }

    @Test
    public void sendPhotoFromAlbum() throws Exception {
        Intent album = sendOption(0);
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // a file that is no picture: the cropper closes without a result
        File broken = new File(room.getCacheDir(), "broken.jpg");
        // Three bytes that no image decoder accepts.
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        shadowOf(room).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
        ImageCropActivity cropper = AppRun.next(ImageCropActivity.class);
        AppRun.waitUntil("the cropper to close", cropper::isFinishing);
        // For a file that is not a picture, the cropper finishes with RESULT_CANCELED and the room
        // gets nothing to send.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());

        File picked = new File(room.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), jpeg(800, 600));
        shadowOf(room).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The 800×600 picture is rotated a quarter turn, which makes it 600×800.
        crop(true);
        JSONObject photo = new JSONObject(bobsLast(4).getString("mdata")).getJSONObject("photo");
        Bitmap sent = BitmapFactory.decodeStream(new URL(photo.getString("imgurl")).openStream());
        // The server's copy is 480×640: the rotated shape, kept at the same 3:4 ratio.
        assertEquals(480, sent.getWidth());
        assertEquals(640, sent.getHeight());

        // The room first lists a pending copy whose mid starts with temp. The wait holds until the
        // photo carries a server id.
        AppRun.waitUntil("the sent photo in the room", () -> room.msg_list.stream().anyMatch(m -> m.mtype == 4 && !m.mid.startsWith("temp")));
        BC_BubblePhoto bubble = AppRun.bubble(room, BC_BubblePhoto.class);
        AppRun.waitUntil("the photo in the bubble", () -> bubble.getDrawable() != null);
        bubble.performClick();
        SimpleViewActivity viewer = AppRun.next(SimpleViewActivity.class);
        ImageView image = viewer.findViewById(R.id.i_img_image);
        AppRun.waitUntil("the photo from the server", () -> image.getDrawable() != null);
        viewer.findViewById(R.id.i_btn_save).performClick();
        AppRun.waitUntil("the saved photo", () -> room.getString(R.string.m_talk_photo_saved).equals(ShadowToast.getTextOfLatestToast()));
        // The viewer saves into Connect/Photo under external storage. The saved file keeps the 480
        // width.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Connect/Photo").listFiles();
        assertEquals(1, saved.length);
        assertEquals(480, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
    }

    @Test
    public void takePhotoWithCamera() throws Exception {
        // MediaStoreProvider is registered under the MediaStore authority before the camera option
        // is chosen.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Intent camera = sendOption(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        byte[] shot = jpeg(600, 400);
        // The room names the output file in EXTRA_OUTPUT. The test writes the shot there, as a
        // camera app would.
        Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), shot);
        // A camera returns no data intent, so the room must read the file it named.
        shadowOf(room).receiveResult(camera, Activity.RESULT_OK, null);
        // Without rotation, the photo sent is byte for byte the file the camera wrote.
        crop(false);
        String url = new JSONObject(bobsLast(4).getString("mdata")).getJSONObject("photo").getString("imgurl");
        assertArrayEquals(shot, new URL(url).openStream().readAllBytes());
    }

    /** Bob sends Alice's photo back to be seen for 5 s: the bubble loads it from the server, the viewer counts down and closes. */
    @Test
    public void timedPhotoCountsDown() throws Exception {
        sendPhotoFromAlbum();
        // Bob resends Alice's photo payload with locachefile set to null, so the app must fetch
        // the image from the server rather than use a local file.
        JSONObject photo = new JSONObject(bobsLast(4).getString("mdata")).getJSONObject("photo").put("locachefile", JSONObject.NULL);
        // rtime 5 makes it a timed photo, to be seen for 5 seconds.
        AppRun.rpc("/rpc/talk/msg/add", Map.of("cheader", bob, "tid", room.talk_data.tid, "mtype", "4",
                "mdata", new JSONObject().put("photo", photo).put("rtime", 5).toString()));
        AppRun.deliverPushes();
        // Bob's photo is told apart from Alice's own by a sender other than her userkey.
        AppRun.waitUntil("Bob's photo", () -> room.msg_list.stream().anyMatch(m -> m.mtype == 4 && !m.sndenc.equals(CocoDirector.getInstance().getMyUserkey())));
        BC_BubblePhoto bubble = AppRun.bubble(room, BC_BubblePhoto.class);
        AppRun.waitUntil("Bob's photo from the server", () -> bubble.getDrawable() != null);
        bubble.performClick();
        SimpleViewActivity viewer = AppRun.next(SimpleViewActivity.class);
        // A timed photo cannot be saved, so the save button is gone.
        assertEquals(View.GONE, viewer.findViewById(R.id.i_btn_save).getVisibility());
        TextView timer = viewer.findViewById(R.id.i_txt_timer);
        // The timer text reads like "4 s."; any value from 0 to 4 shows that counting has started.
        AppRun.waitUntil("the countdown", () -> timer.getText().toString().matches("[0-4] s\\."));
        // the user looks away and back: the countdown goes on
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(viewer);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(viewer);
        AppRun.waitUntil("the viewer to close", viewer::isFinishing);
        // Once the viewer closes, Bob's timed photo leaves the room, leaving only Alice's own
        // photo of type 4.
        AppRun.waitUntil("Bob's photo to go", () -> room.msg_list.stream().filter(m -> m.mtype == 4).count() == 1);
    }

    /** The recorder screen the room started, on the device's back camera, once the system made its preview surface. */
    private static VideoCaptureActivity recorder(Intent capture) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back-facing camera is registered at id 0, with a high-quality camcorder profile for
        // the same id, before the recorder screen starts.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_HIGH, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
        VideoCaptureActivity recorder = Robolectric.buildActivity(VideoCaptureActivity.class, capture).setup().get();
        SurfaceView surface = recorder.findViewById(R.id.camera_preview_surface_view);
        // The fake surface holder does not announce its surface by itself, so every registered
        // callback is told that it was created.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        // A surface-changed event of 320×480 follows, completing the preview setup that recording
        // waits for.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(1, 320, 480);
        return recorder;
    }

    @Test
    public void recordAndSendVideo() throws Exception {
        Intent capture = sendOption(2);
        VideoCaptureActivity recorder = recorder(capture);
        // The first shutter tap starts recording.
        recorder.findViewById(R.id.shutter_button).performClick();
        // The private recorder is read by reflection to find the output path it was given.
        MediaRecorder r = ReflectionHelpers.getField(recorder, "mMediaRecorder");
        byte[] video = ("\0\0\0\u0018ftypmp42" + "frames".repeat(1000)).getBytes("ISO-8859-1");
        // The test writes its own bytes as the recording, so the upload and the save can later be
        // compared byte for byte.
        Files.write(new File(shadowOf(r).getOutputPath()).toPath(), video);
        MoviePreviewActivity preview = AppRun.next(MoviePreviewActivity.class);
        preview.findViewById(R.id.ok_button).performClick();
        // The preview's OK result is handed back to the recorder, which then finishes and passes
        // its own result on to the room.
        shadowOf(recorder).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertTrue(recorder.isFinishing());
        shadowOf(room).receiveResult(capture, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        AppRun.waitUntil("the upload", () -> AppRun.server().lastFile() != null);
        String url = AppRun.server().lastFile();
        // The uploaded file must match the recorded bytes exactly.
        assertArrayEquals(video, new URL(url).openStream().readAllBytes());

        // Bob posts a type 9 message pointing at the same URL, so Alice's room shows a video
        // bubble.
        AppRun.rpc("/rpc/talk/msg/add", Map.of("cheader", bob, "tid", room.talk_data.tid, "mtype", "9",
                "mdata", new JSONObject().put("video", new JSONObject().put("mediaurl", url)).toString()));
        AppRun.deliverPushes();
        AppRun.bubble(room, BC_BubbleVideo.class).performClick();
        SimpleViewActivity viewer = AppRun.next(SimpleViewActivity.class);
        VideoView player = viewer.findViewById(R.id.i_img_video);
        assertEquals(url, shadowOf(player).getVideoURIString());
        // The viewer plays the video from the server URL at once.
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.i_btn_save).getVisibility());
        viewer.findViewById(R.id.i_btn_save).performClick();
        AppRun.waitUntil("the saved video", () -> room.getString(R.string.m_talk_video_saved).equals(ShadowToast.getTextOfLatestToast()));
        // Saved videos go to Movies/Connect under a ConnectVideo_ prefix, with the same bytes.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Connect")
                .listFiles((d, n) -> n.startsWith("ConnectVideo_"));
        assertArrayEquals(video, Files.readAllBytes(saved[0].toPath()));
    }

    /** Stopped by hand and cancelled in the preview: the recorder stays open, nothing is sent, and it records again. */
    @Test
    public void cancelRecordedVideo() {
        VideoCaptureActivity recorder = recorder(sendOption(2));
        // A second tap stops the recording by hand, which opens the preview.
        recorder.findViewById(R.id.shutter_button).performClick();
        recorder.findViewById(R.id.shutter_button).performClick();
        MoviePreviewActivity preview = AppRun.next(MoviePreviewActivity.class);
        // The recorder is paused while the preview is in front of it, and resumed only after the
        // cancel result is handed back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(recorder); // under the preview
        preview.findViewById(R.id.cancel_button).performClick();
        shadowOf(recorder).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(recorder);
        // After a cancel, the recorder stays open and nothing has been uploaded.
        assertFalse(recorder.isFinishing());
        assertNull(AppRun.server().lastFile());

        // a recording cut short by leaving the screen: the next tap records anew
        recorder.findViewById(R.id.shutter_button).performClick();
        // Leaving the screen during a recording stops it. The next shutter tap must start a new
        // recording, and mRecording must read true.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(recorder);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(recorder);
        recorder.findViewById(R.id.shutter_button).performClick();
        assertTrue(ReflectionHelpers.getField(recorder, "mRecording"));
    }
}
