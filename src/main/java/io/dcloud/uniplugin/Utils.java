package io.dcloud.uniplugin;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.util.DisplayMetrics;
import android.util.Size;

public class Utils {

    /**
     * The camera's recorder output size whose shape (height over width, as configureCamera takes
     * it) is nearest to the screen's (short side over long side). Among sizes of the same shape the
     * first listed is taken.
     */
    public static Size getMatchingSize2(Context context, CameraManager cameraManager, String cameraId) {
        Size matchingSize = null;
        try {
            StreamConfigurationMap map = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            DisplayMetrics screen = context.getResources().getDisplayMetrics();
            double screenRatio = (double) Math.min(screen.widthPixels, screen.heightPixels) / Math.max(screen.widthPixels, screen.heightPixels);
            double nearest = Double.MAX_VALUE;
            for (Size size : map.getOutputSizes(MediaRecorder.class)) {
                double distance = Math.abs((double) size.getHeight() / size.getWidth() - screenRatio);
                if (distance < nearest) {
                    nearest = distance;
                    matchingSize = size;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return matchingSize;
    }
}
