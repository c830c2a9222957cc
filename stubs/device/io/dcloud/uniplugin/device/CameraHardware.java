// Stand-in for the camera hardware, as Robolectric shadows (listed in robolectric.properties): the
// camera2 calls that LuanQingCamera makes complete as a device would. A session made with a null
// handler calls back on the calling thread's looper; a capture whose targets are not all among the
// latest session's outputs is refused, as a device does; a still capture puts one JPEG frame, a plain
// picture of the reader's size made here, into each ImageReader among its targets, fires that
// reader's listener, then calls onCaptureCompleted; abortCaptures does nothing.
package io.dcloud.uniplugin.device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;

public class CameraHardware {
    private static final Map<Surface, ImageReader> READERS = new WeakHashMap<>();

    private static Handler orCallingLooper(Handler handler) {
        return handler != null ? handler : new Handler(Looper.myLooper());
    }

    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        private static List<Surface> sessionOutputs = List.of();

        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            sessionOutputs = outputs;
            super.createCaptureSession(outputs, callback, orCallingLooper(handler));
        }
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        /** The last still capture request that the device took. */
        public static CaptureRequest lastCapture;

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            lastCapture = request;
            Handler looper = orCallingLooper(handler);
            CameraCaptureSessionImpl session = ReflectionHelpers.getField(this, "realObject");
            Collection<Surface> targets = ReflectionHelpers.callInstanceMethod(request, "getTargets");
            if (!Device.sessionOutputs.containsAll(targets)) {
                throw new IllegalArgumentException("Request targets Surface that is not part of current capture session");
            }
            for (Surface surface : targets) {
                ImageReader reader = READERS.get(surface);
                if (reader != null) {
                    Shadow.<Reader>extract(reader).frames.add(new JpegFrame(reader.getWidth(), reader.getHeight()));
                    ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                            ClassParameter.from(Object.class, new WeakReference<>(reader)));
                }
            }
            looper.post(() -> callback.onCaptureCompleted(session, request, ShadowTotalCaptureResult.newTotalCaptureResult()));
            // A fixed 1, where a real session returns a new sequence id for each capture.
            return 1;
        }

        /**
         * Does nothing here; a real session discards its pending and repeating captures, and
         * throws IllegalStateException once closed.
         */
        @Implementation
        protected void abortCaptures() {
        }
    }

    @Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class Reader extends ShadowNativeImageReader {
        private final Queue<Image> frames = new ArrayDeque<>();

        @Implementation
        @Override
        protected Surface getSurface() {
            Surface surface = super.getSurface();
            READERS.put(surface, ReflectionHelpers.getField(this, "realImageReader"));
            return surface;
        }

        @Implementation
        protected Image acquireNextImage() {
            // Hands out queued frames without limit, where a real ImageReader throws
            // IllegalStateException once maxImages frames are held unclosed.
            return frames.poll();
        }
    }

    /** One JPEG frame in one plane, as a camera delivers a still capture. */
    private static class JpegFrame extends Image {
        private final int width;
        private final int height;
        private final ByteBuffer jpeg;

        JpegFrame(int width, int height) {
            this.width = width;
            this.height = height;
            Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.rgb(40, 70, 110));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg = ByteBuffer.wrap(out.toByteArray());
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            // Always 0, where a device stamps each frame with its capture time.
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[] {new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return jpeg;
                }
            }};
        }

        /**
         * Frees nothing and leaves the frame readable, where a real Image throws
         * IllegalStateException when used after close.
         */
        @Override
        public void close() {
        }
    }
}
