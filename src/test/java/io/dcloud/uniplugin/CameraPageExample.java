/*
 * Drives the camera component on a Robolectric activity the way a uni-app page would, and lends
 * its setup steps to LuanQingCameraTest. page makes the activity with permissions granted and
 * storage mounted. addCameras registers two cameras with the shadow CameraManager. place sets the
 * output folders, attaches the host view and fires surfaceCreated, and the tests call these three
 * in that order before any other component call. After each call whose work finishes through
 * callbacks, idle drains the main looper so what it posted has run before the next step.
 */
package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Size;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * The start: plays the uni-app host and page around LuanQingCamera, with the camera hardware
 * stand-in of stubs/device. Run by mvn test -Dtest=CameraPageExample: it prints each event that
 * the component fires and each photo it saves under target/camera-page/.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPageExample {
    /**
     * Absolute and ending in a slash, since place appends "images/" and "videos/" to it directly;
     * being under target, a Maven clean removes the saved files.
     */
    static final String FOLDER = new File("target/camera-page").getAbsolutePath() + "/";

    /** The device's part: camera "0" faces back, "1" faces front, each with its own sizes. */
    static void addCameras(Context context) {
        // The order of sizes matters: getMatchingSize2 keeps the first of equally shaped sizes, so
        // here 1280x960 wins over 640x480, both 0.75 in height over width.
        addCamera(context, "0", CameraCharacteristics.LENS_FACING_BACK, new Size(1920, 1080), new Size(1280, 960), new Size(640, 480));
        addCamera(context, "1", CameraCharacteristics.LENS_FACING_FRONT, new Size(1280, 720), new Size(720, 720));
    }

    /**
     * Builds a stream configuration map holding only these output sizes, sets it and the lens
     * facing on Robolectric shadow characteristics, and registers them under id with the context's
     * shadow CameraManager.
     */
    private static void addCamera(Context context, String id, int facing, Size... sizes) {
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(size);
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf(context.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    /** The page, with the user's and the device's part: permissions granted, storage mounted. */
    static Activity page() {
        // setup drives the activity through create, start and resume, so it can take a content
        // view at once.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // All three are granted so the component's permission check passes; LuanQingCameraTest
        // denies RECORD_AUDIO afterwards to see the refusal.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Photo saving depends on this state: LuanQingCameraTest shows code 2005 and a toast when
        // it is MEDIA_UNMOUNTED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return activity;
    }

    /** The host's part: the component on the page, its host view placed, its surface created. */
    static void place(LuanQingCamera camera, Activity activity, String folder) {
        // The folders are made here because the component reports code 2004 when the image folder
        // is missing, as LuanQingCameraTest checks.
        camera.setImagePath(folder + "images/");
        camera.setVideoPath(folder + "videos/");
        new File(folder + "images").mkdirs();
        new File(folder + "videos").mkdirs();
        FrameLayout hostView = camera.initComponentHostView(activity);
        activity.setContentView(hostView);
        // The surface view is the host view's first child; its fake holder keeps the callbacks the
        // component registered, and each is handed surfaceCreated here as a real surface would
        // trigger.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(hostView.getChildAt(0))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idle();
    }

    /**
     * Reads the whole file and decodes it; the checked IOException is rethrown unchecked so the
     * event listener in print needs no throws clause.
     */
    static Bitmap readPhoto(File photo) {
        try {
            byte[] bytes = Files.readAllBytes(photo.toPath());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs every task queued on the main looper, including the camera callbacks that
     * CameraHardware posts there when given no handler; without it, assertions would see state
     * from before those callbacks.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        // Same order as LuanQingCameraTest.setUp: page, cameras, page listener, component, then
        // place.
        Activity activity = page();
        addCameras(activity);
        UniSDKInstance instance = new UniSDKInstance(activity);
        instance.setPage(CameraPageExample::print);
        LuanQingCamera camera = new LuanQingCamera(instance, null, null);
        place(camera, activity, FOLDER);

        camera.addWaterText("Century Avenue 100, Pudong", "2026-12-18", "09:30", "Friday",
                "Gate and fence checked", "A|B");
        // Every step that completes through callbacks is followed by idle, so the printed events
        // come in call order.
        camera.takePhoto();
        idle();
        camera.startRecord();
        idle();
        camera.stopRecord();
        idle();
        camera.openFront();
        idle();
        // openFlash needs no idle: it only changes the flash mode of the next capture, as
        // flashSetsTheCaptureFlashMode checks.
        camera.openFlash();
        camera.takePhoto();
        idle();
        camera.openBack();
        idle();
        camera.destroyCamera();
        camera.onActivityDestroy();
    }

    /**
     * Prints the code, message, ratio and paths from the event's detail map, null for a missing
     * key; for a successful photo whose file exists it also decodes the file and prints its pixel
     * size and byte length, so the result can be checked by hand under FOLDER.
     */
    @SuppressWarnings("unchecked")
    private static void print(String type, Map<String, Object> event) {
        Map<String, Object> detail = (Map<String, Object>) event.get("detail");
        System.out.println("event " + type + ": code " + detail.get("code") + ", " + detail.get("message")
                + ", ratio " + detail.get("ratio") + ", image " + detail.get("imagePath") + ", video " + detail.get("videoPath"));
        File photo = new File((String) detail.get("imagePath"));
        if (type.equals("takePhotoSuccess") && photo.isFile()) {
            Bitmap picture = readPhoto(photo);
            System.out.println("photo " + photo + ": " + picture.getWidth() + "x" + picture.getHeight() + ", " + photo.length() + " bytes");
        }
    }
}
