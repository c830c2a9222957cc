/*
 * Checks LuanQingCamera through the events its page receives and through its private fields. Each
 * test builds the page and cameras of CameraPageExample, drives the component, then drains the
 * main looper. setUp records each event twice: as a "type code" string in arrival order, and as
 * the newest detail map per type, so a test can assert on both sequence and values. start places
 * the component and clears the events, leaving only what follows placement; tests about
 * receiveRatio or refused permissions call place directly so they keep those events. Private state
 * is read by field name through reflection, so renaming such a field breaks these tests only when
 * they run.
 */
package io.dcloud.uniplugin;

import static io.dcloud.uniplugin.CameraPageExample.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Size;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.uniplugin.device.CameraHardware;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LuanQingCameraTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Entries look like "receiveRatio 200".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * An event type fired twice keeps only its later detail.
     */
    private final Map<String, Map<String, Object>> details = new HashMap<>();
    private Activity activity;
    private LuanQingCamera camera;
    private String folder;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        activity = CameraPageExample.page();
        CameraPageExample.addCameras(activity);
        UniSDKInstance instance = new UniSDKInstance(activity);
        instance.setPage((type, event) -> {
            Map<String, Object> detail = (Map<String, Object>) event.get("detail");
            events.add(type + " " + detail.get("code"));
            details.put(type, detail);
        });
        camera = new LuanQingCamera(instance, null, null);
        // A new temporary root for each test, so one test's photos and videos never appear in
        // another's folders.
        folder = temp.getRoot() + "/";
    }

    private void start() {
        CameraPageExample.place(camera, activity, folder);
        events.clear();
    }

    /**
     * The cast to T is unchecked: a wrong type fails with ClassCastException where the caller
     * assigns the result, not here.
     */
    private <T> T field(String name) {
        return ReflectionHelpers.getField(camera, name);
    }

    /**
     * For example "0" for the back camera of addCameras; a NullPointerException results when no
     * device is held.
     */
    private String openCameraId() {
        return this.<CameraDevice>field("mCameraDevice").getId();
    }

    @Test
    public void surfaceCreationOpensBackCameraWithPreviewAndSendsRatio() {
        CameraPageExample.place(camera, activity, folder);

        // Placement alone fires exactly one event; 0.75 is the height over width of 1280x960, the
        // size getMatchingSize2 picks for camera 0.
        assertEquals(List.of("receiveRatio 200"), events);
        assertEquals(0.75, details.get("receiveRatio").get("ratio"));
        assertEquals("0", openCameraId());
        assertNotNull(field("mPreviewCaptureRequest"));
    }

    @Test
    public void defaultCameraOtherThanZeroOpensFrontCamera() {
        // Set before placement, so the very first opening already uses camera "1".
        camera.setDefaultCamera("1");
        start();

        assertEquals("1", openCameraId());
    }

    @Test
    public void refusedPermissionSendsReceiveInfoAndOpensNothing() {
        // Denied after page granted it, so the permission check made during placement finds
        // RECORD_AUDIO refused.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        CameraPageExample.place(camera, activity, folder);

        // distinct collapses repeats, so this holds whether 2003 fires once or more often, but no
        // other event may appear.
        assertEquals(List.of("receiveInfo 2003"), events.stream().distinct().toList());
        assertNull(field("mCameraDevice"));
    }

    @Test
    public void takePhotoSavesRotatedWatermarkedPngAtReportedPath() throws Exception {
        start();
        camera.addWaterText("", "", "09:30", "", "", "");
        CaptureRequest preview = field("mPreviewCaptureRequest");
        camera.takePhoto();
        idle();

        assertEquals(List.of("takePhotoSuccess 200"), events);
        File photo = new File((String) details.get("takePhotoSuccess").get("imagePath"));
        assertEquals(folder + "images", photo.getParent());
        byte[] signature = Files.readAllBytes(photo.toPath());
        // Bytes 1 to 3 of the PNG signature spell "PNG" (byte 0 is 0x89), so this tells the saved
        // file apart from the JPEG the device delivered.
        assertEquals("PNG", new String(signature, 1, 3, "US-ASCII"));
        Bitmap picture = CameraPageExample.readPhoto(photo);
        assertEquals(new Size(1280, 720), new Size(picture.getWidth(), picture.getHeight()));
        assertTrue(rowHas(picture, 700, 0, 400, Color.parseColor("#CE3D3A")));
        assertTrue(rowHas(picture, 690, 20, 60, Color.WHITE));
        assertFalse(rowHas(picture, 300, 0, 1280, Color.WHITE));
        // A new preview request object after the capture shows that the preview was started again.
        assertNotSame(preview, field("mPreviewCaptureRequest"));
    }

    /**
     * Scans x from fromX up to but not including toX on row y for an exact ARGB match; one
     * matching pixel is enough.
     */
    private static boolean rowHas(Bitmap picture, int y, int fromX, int toX, int color) {
        for (int x = fromX; x < toX; x++) {
            if (picture.getPixel(x, y) == color) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void photoSaveFailuresAreReported() {
        start();
        // Changed after placement, so only the save sees unmounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        camera.takePhoto();
        idle();
        assertEquals("receiveInfo 2005", events.get(0));
        assertEquals("你的sd卡不可用。", ShadowToast.getTextOfLatestToast());
        // The failed save leaves no file behind in the image folder.
        assertEquals(0, new File(folder + "images").list().length);

        events.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // place never creates this folder; the component reports 2004 instead of creating it.
        camera.setImagePath(folder + "missing/");
        camera.takePhoto();
        idle();
        assertEquals("receiveInfo 2004", events.get(0));
    }

    @Test
    public void flashSetsTheCaptureFlashMode() {
        start();
        camera.openFlash();
        camera.takePhoto();
        idle();
        // lastCapture is static and holds the request of the latest capture call on any session,
        // so it is read right after the takePhoto being checked.
        assertEquals(CaptureRequest.FLASH_MODE_SINGLE, (int) CameraHardware.Session.lastCapture.get(CaptureRequest.FLASH_MODE));

        camera.closeFlash();
        camera.takePhoto();
        idle();
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) CameraHardware.Session.lastCapture.get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void recordingFiresEventsAndWritesUnderVideoPath() throws Exception {
        start();
        camera.startRecord();
        idle();
        ShadowMediaRecorder recorder = shadowOf(this.<MediaRecorder>field("mMediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(details.get("recordStart").get("videoPath"), recorder.getOutputPath());
        assertTrue(recorder.getOutputPath().startsWith(folder + "videos/video"));
        File video = new File(recorder.getOutputPath());
        // ShadowMediaRecorder writes no file, so the test writes three bytes itself; a length of 3
        // after stopRecord shows the file was kept as it was.
        Files.write(video.toPath(), new byte[] {1, 2, 3}); // what the encoder writes
        camera.takePhoto(); // the recording session has no photo surface
        idle();

        camera.stopRecord();
        idle();
        // Exactly three events: the takePhoto made during recording added none, and recordSuccess
        // follows recordStop.
        assertEquals(List.of("recordStart 200", "recordStop 200", "recordSuccess 200"), events);
        assertEquals(3, video.length());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertNull(field("mMediaRecorder"));
        // After recording, a photo succeeds again as the fourth event, so the photo surface is
        // back in the session.
        camera.takePhoto();
        idle();
        assertEquals("takePhotoSuccess 200", events.get(3));
    }

    @Test
    public void cameraIdsFollowTheOpenCamera() {
        CameraPageExample.place(camera, activity, folder);
        assertEquals(0.75, details.get("receiveRatio").get("ratio"));

        // No idle before the check: the recorder's video size is already set when startRecord
        // returns.
        camera.startRecord();
        ShadowMediaRecorder recorder = shadowOf(this.<MediaRecorder>field("mMediaRecorder"));
        assertEquals(new Size(1280, 960), new Size(recorder.getVideoWidth(), recorder.getVideoHeight()));

        camera.openFront();
        idle();
        // recorder is still the shadow taken before the switch, so this expects the same
        // MediaRecorder to be configured again, now with camera 1's 1280x720.
        camera.startRecord();
        assertEquals(new Size(1280, 720), new Size(recorder.getVideoWidth(), recorder.getVideoHeight()));
    }

    @Test
    public void switchingOpensTheOtherCameraWithPreview() {
        start();
        camera.openFront();
        idle();
        assertEquals("1", openCameraId());
        assertNotNull(field("mCameraCaptureSession"));

        camera.openBack();
        idle();
        assertEquals("0", openCameraId());
        assertNotNull(field("mCameraCaptureSession"));
    }

    @Test
    public void startPreviewFromThePageStartsANewPreview() {
        start();
        CaptureRequest before = field("mPreviewCaptureRequest");
        // Called while a preview already runs; the request object must be replaced, not reused.
        camera.startPreview();
        idle();
        assertNotSame(before, field("mPreviewCaptureRequest"));
    }

    @Test
    public void activityDestroyReleasesCameraSessionRecorderAndReader() {
        start();
        camera.startRecord();
        idle();
        ShadowMediaRecorder recorder = shadowOf(this.<MediaRecorder>field("mMediaRecorder"));
        // Taken before destroy, because onActivityDestroy must leave this holder with no
        // callbacks.
        ShadowSurfaceView.FakeSurfaceHolder holder = field("mHolder");
        camera.onActivityDestroy();

        assertTrue(holder.getCallbacks().isEmpty());
        assertNull(field("mCameraDevice"));
        assertNull(field("mCameraCaptureSession"));
        assertNull(field("mMediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertNull(field("mImageReader"));
    }

    @Test
    public void matchingSizeHasTheScreensShape() {
        CameraManager manager = activity.getSystemService(CameraManager.class);
        // getMatchingSize2 compares each size's height over width with the screen's short side
        // over its long side. For camera 0, 1280x960 and 640x480 both give 0.75 while 1920x1080
        // gives 0.5625; the screen lies nearer 0.75, and the tie goes to 1280x960, listed first.
        // For camera 1, 1280x720 gives 0.5625 and beats 720x720 at 1.0.
        assertEquals(new Size(1280, 960), Utils.getMatchingSize2(activity, manager, "0"));
        assertEquals(new Size(1280, 720), Utils.getMatchingSize2(activity, manager, "1"));
    }
}
