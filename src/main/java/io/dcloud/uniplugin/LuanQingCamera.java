/*
 * Implements a uni-app native view component that shows a Camera2 preview in a SurfaceView, takes
 * photos with a drawn text watermark and records video, reporting each outcome to the page through
 * fired events. Creating the surface calls initCamera, which requests permissions, fills the
 * shared orientation table, runs configureCamera (lens ids, preview ratio, JPEG ImageReader) and
 * then openCamera, whose open callback starts a preview session over the holder and the reader.
 * takePhoto pauses the repeating preview and sends one still capture into the reader, whose
 * listener decodes, rotates, watermarks and writes the file; completing the capture rebuilds the
 * preview. startRecord swaps the session for one feeding a MediaRecorder, and stopRecord releases
 * the recorder and rebuilds the preview session.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.apeng.permissions.EsayPermissions;
import com.apeng.permissions.OnPermission;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.feature.uniapp.utils.UniViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds at most one camera device, one capture session and one recorder at a time. Every camera
 * and reader callback here is registered with a null handler, so each runs on the looper of the
 * thread that registered it.
 */
public class LuanQingCamera extends UniComponent<FrameLayout> {

    /**
     * Maps display rotation to JPEG orientation degrees for the active lens. It is static, so all
     * instances of this component share it. frontOrientation and backOrientation write the same
     * four keys, and append with an existing key replaces its value, so the last call wins;
     * onActivityDestroy clears it.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    /**
     * Holds either the preview session (holder plus reader outputs) or the recording session
     * (holder plus recorder outputs); takePhoto tests it for null.
     */
    private CameraCaptureSession mCameraCaptureSession; //相机捕获会话，用于处理拍照和预览的工作
    private CameraDevice mCameraDevice;//相机设备 ，用于设置相机参数
    private CameraManager mCameraManager;//相机设备管理 ，用于检测、打开、关闭相机设备
    /**
     * Created in configureCamera with room for one image, so each photo must be closed in
     * saveImage2Sdcard before the next can be acquired.
     */
    private ImageReader mImageReader; //用于保存图片
    private CaptureRequest mPreviewCaptureRequest;//捕获请求，用于配置捕获请求参数
    /**
     * Rebuilt by both startPreview and configMediaRecorder, so it always belongs to the most
     * recently created session.
     */
    private CaptureRequest.Builder mPreviewCaptureRequestBuilder;//定义一个预览请求生成器
    private SurfaceHolder mHolder;//用于承载预览画面
    /**
     * Kept so onActivityDestroy can remove the exact callback instance that was registered.
     */
    private SurfaceHolder.Callback mHolderCallback;//预览画面的回调，销毁时移除

    /**
     * Read when the lens is chosen, when a saved photo is mirrored and when the recording
     * orientation hint is set.
     */
    private boolean isDefaultBackCamera = true; //设置默认是否为后置摄像头，true为后置
    /**
     * Height divided by width of the last output size tried in configureCamera, for example 1080 /
     * 1920 = 0.5625. It is sent in every event payload, so events fired before configureCamera
     * report 0.75.
     */
    private double ratio = 0.75;//全局比例

    /**
     * Joined to imageFileName by plain string concatenation in backData, so the directory should
     * end with a separator for the reported path to match the file written through new File(path,
     * name).
     */
    private String imageSavePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/DCIM/Camera/";

    private String videoFileName = ""; //视频名称

    /**
     * Set to a millisecond timestamp plus .jpg by takePhoto before each capture; empty until the
     * first photo.
     */
    private String imageFileName = ""; //图片名称

    //水印文字拓展
    private String waterTextAddress = "";//水印文字地址
    private String waterTextDate = "";//水印文字日期
    private String waterTextTime = "";//水印文字时间
    private String waterTextWeekday = "";//水印文字星期
    private String waterTextRemark = "";//水印文字备注
    /**
     * Split on the vertical bar into separate labels drawn at the bottom right of the photo.
     */
    private String waterTextLogo = "";//水印文字标识

    public LuanQingCamera(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);

        Log.e("test", "初始化组件构造器了");
    }

    //属性暂存变量
    private String BACKId; //后置摄像头Id
    /**
     * Filled by configureCamera only for the ids "0" and "1"; stays null if the device lists
     * neither.
     */
    private String FRONTId; //前置摄像头ID

    /**
     * 默认开启的摄像头：0为后置，其他为前置
     */
    @UniComponentProp(name = "defaultCamera")
    public void setDefaultCamera(String cameraId) { //比如左侧属性改名为defaultCamera,你的传参为 'defaultCamera'
        // Only the exact string "0" selects the back lens; null or any other value selects the
        // front. It takes effect at the next initCamera, since the lens is chosen while
        // configuring and opening.
        isDefaultBackCamera = "0".equals(cameraId);
        UniLogUtils.e("默认摄像头:" + cameraId + " " + isDefaultBackCamera);
    }

    /**
     * 水印地址属性，目前只输出日志
     */
    @UniComponentProp(name = "address")
    public void setAddress(String address) {
        UniLogUtils.e("水印地址:" + address + " ");
    }

    /**
     * APP图片保存文件路径
     */
    @UniComponentProp(name = "imagePath")
    public void setImagePath(String imagePath) {
        // Read when a photo is written and when events are built, so a change affects later
        // captures only.
        this.imageSavePath = imagePath;

    }

    /**
     * APP视频保存文件路径
     */
    @UniComponentProp(name = "videoPath")
    public void setVideoPath(String videoPath) {
        // Read by configMediaRecorder and backData, so a change applies from the next recording.
        this.videoSavePath = videoPath;

    }

    /**
     * Init your holder view.
     */
    @Override
    protected FrameLayout initComponentHostView(@NonNull Context context) {
        // The layout hosts only the SurfaceView; the camera draws into that view's surface.
        FrameLayout frameLayout = new FrameLayout(context);//整个控件容器

        UniLogUtils.e("绘制帧布局；；；");

        //设置一个surfaceView视图用于提供相机逐帧绘制的容器
        SurfaceView surfaceView = new SurfaceView(context);
        frameLayout.addView(surfaceView);
        // Registers the callback once per component, so a second host-view creation does not
        // attach another listener to the stored holder.
        if (mHolder == null) {
            mHolder = surfaceView.getHolder();//摄像头画面显示在SurfaceView上
            mHolder.addCallback(mHolderCallback = new SurfaceHolder.Callback() {
                // Camera setup waits for the surface, because the preview session and the recorder
                // both target mHolder.getSurface().
                @Override
                public void surfaceCreated(SurfaceHolder holder) {

                    //初始化相机参数
                    initCamera();

                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                // Nothing is released here; the camera and recorder are torn down in
                // onActivityDestroy.
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {

                }

            });

        }

        return frameLayout;
    }

    /**
     * 前置摄像头需要调整一下方向
     * */
    private void frontOrientation() {
        // Front table: display rotation 0 maps to 270 degrees and 180 to 90, the reverse of the
        // back table for those two keys.
        ORIENTATIONS.append(Surface.ROTATION_0, 270);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 90);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);

    }

    private static void backOrientation() {
        // Back table: rotation 0 maps to 90 degrees, so a phone held upright gets JPEG_ORIENTATION
        // 90 in takePhoto.
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);

    }

    /*
     * 向前端发送事件，数据放在detail中
     * */
    public void backData(String eventName, int stateCode, String stateTxt) {
        // Every event carries the same detail shape: code, message, current ratio and both full
        // paths, even when only one applies. Paths use whatever names were last set, so a video
        // event still shows the latest image path.
        Map<String, Object> eventResult = new HashMap<>();
        Map<String, Object> event_result_detail = new HashMap<>();

        //将所有需要用到的数据都准备好后给前端
        event_result_detail.put("code", stateCode);
        event_result_detail.put("message", stateTxt); //发送下状态后的内容说明
        event_result_detail.put("ratio", ratio); //宽高比
        event_result_detail.put("videoPath", videoSavePath + videoFileName); //视频全路径
        event_result_detail.put("imagePath", imageSavePath + imageFileName); //图片全路径
        eventResult.put("detail", event_result_detail);

        // Dispatches the payload to the page under eventName, for example takePhotoSuccess or
        // recordFail.
        fireEvent(eventName, eventResult);

    }

    public void configureCamera() { //获取到摄像头配置信息
        // Camera2 needs API 21; on older versions nothing is configured and mCameraManager and
        // mImageReader stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //保险
            mCameraManager = (CameraManager) mUniSDKInstance.getContext().getSystemService(Context.CAMERA_SERVICE); //获取摄像头服务
            //获取摄像头ID
            String[] cameraIds = {};
            try {
                cameraIds = mCameraManager.getCameraIdList();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            for (String id : cameraIds) {
                if (id.equals("0")) {
                    BACKId = id; //后置摄像头Id
                } else if (id.equals("1")) {
                    FRONTId = id; //前摄像头Id
                }
            }

            CameraCharacteristics cameraCharacteristics = null;
            try {
                // Characteristics come from the lens chosen by isDefaultBackCamera, so the ratio
                // search below uses that lens's output sizes.
                cameraCharacteristics = mCameraManager.getCameraCharacteristics(isDefaultBackCamera ? BACKId : FRONTId);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

            UniLogUtils.e("计算值屏幕高度：" + UniViewUtils.getUniHeight(mUniSDKInstance.getInstanceId()));

            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);//得到支持的比例尺寸列表
            // Sizes the lens can stream to a SurfaceTexture, in the order the configuration map
            // returns them.
            ArrayList<Size> sizeList = new ArrayList<>(Arrays.asList(map.getOutputSizes(SurfaceTexture.class)));

            int screenWidth = UniViewUtils.getWeexWidth(mUniSDKInstance.getInstanceId());//屏幕的宽
            int screenHeight = UniViewUtils.getUniHeight(mUniSDKInstance.getInstanceId());//屏幕的长
            UniLogUtils.e("计算值支持高度：" + screenHeight + "  宽：" + screenWidth);

            // Takes the first size whose ratio fits the screen: with width 375 and 1920x1080
            // (ratio 0.5625) the derived height is 666, which fits a 667 height, so receiveRatio
            // fires and the loop stops. If no size fits, no event fires and ratio keeps the last
            // size's value.
            for (Size size : sizeList) {
                ratio = (double) size.getHeight() / size.getWidth();
                UniLogUtils.e("计算值支持高度：" + size.getWidth() + "  宽度：" + size.getHeight() + "  比例：" + ratio);

                if ((int) (screenWidth / ratio) <= screenHeight) { //把宽用当前尺寸的宽高比代入得到的高要不大于界面高度，满足即为最优预览比例
                    backData("receiveRatio", 200, "返回最优的摄像头宽高比");
                    break;
                }
            }

            // Each call builds a fresh reader, so the earlier one is closed to release its
            // buffers.
            if (mImageReader != null) {
                mImageReader.close(); //关闭上一次创建的ImageReader
            }
            // maxImages is 1, so only one photo can be held at a time; the fixed 720x1280 size is
            // independent of the ratio chosen above.
            mImageReader = ImageReader.newInstance(
                    720,
                    1280,
                    ImageFormat.JPEG, //保存为jpg格式的参数
                    1
            );//照片尺寸720x1280

/*          setOnImageAvailableListener 是一个回调接口
            一旦 ImageReader 有可用的图片即调用，
            可以用来接收 ImageReader 的 acquireNextImage() 或 acquireLatestImage()，避免在得到最新 Image 之前不必要的访问。*/
            mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                // Runs once a JPEG from takePhoto's still capture reaches the reader.
                @Override
                public void onImageAvailable(ImageReader reader) {
                    saveImage2Sdcard(reader);
                }
            }, null);

        }
    }

    /*
    * 保存照片并绘制水印
    * */
    public void saveImage2Sdcard(ImageReader reader) {
        // Decodes the JPEG, rotates it upright, draws the watermark from the bottom of the image
        // upward and writes the result to imageSavePath/imageFileName, firing receiveInfo on
        // failure.
        UniLogUtils.e("拍照保存：开始");
        //首先判断存储卡是否可用
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // acquireNextImage takes the single slot; the finally block closes the Image so the
            // next capture can be acquired.
            Image image = reader.acquireNextImage(); //得到照片
            // A JPEG Image has one plane whose buffer holds the compressed bytes.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();//从ImageReader或读取一个byre数组的形式图片信息
            byte[] bytes = new byte[buffer.remaining()]; //暂时存放比特转化为字节数组
            buffer.get(bytes);
            File file = new File(imageSavePath, imageFileName); //新建一个文件
            UniLogUtils.e("拍照保存：文件流准备完成");
            try {
                //把字节数组转化成bitmap，利用BitmapFactory.Options指定采样，内存分辨率等
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 1 decodes at full resolution.
                options.inSampleSize = 1;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                Matrix matrix = new Matrix();
                // Rotation is a fixed 90 degrees; for the front lens a vertical flip applied after
                // the rotation mirrors the picture.
                matrix.postRotate(90);
                if (!isDefaultBackCamera) {
                    matrix.postScale(1, -1); //前置摄像头需要垂直交换
                }
                // Returns a new bitmap with the rotated dimensions, for example 1280x720 becomes
                // 720x1280; filter true smooths the transformed pixels.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                UniLogUtils.e("图片的宽度：" + bitmap.getWidth() + " 图片的长度：" + bitmap.getHeight());

                Paint paint = new Paint(); //实例化画笔
                Bitmap.Config bitmapConfig = bitmap.getConfig();
                paint.setAlpha(255); //文字透明度（0-255）
                paint.setTypeface(Typeface.DEFAULT_BOLD);//黑体
                paint.setDither(true);//防抖必开
                paint.setFilterBitmap(true);

                paint.setARGB(255, 255, 255, 255);
                paint.setFakeBoldText(true); //设置文字加粗
                paint.setAntiAlias(true);//抗锯齿

                paint.setStyle(Paint.Style.FILL); //
                paint.setTextSize(28);//文字大小
                paint.setColor(Color.WHITE);//文字颜色
                // Falls back to RGB_565 when the decoded bitmap reports no config.
                if (bitmapConfig == null){
                    bitmapConfig = Bitmap.Config.RGB_565;
                }

                //复制为可修改的位图以便绘制水印
                bitmap = bitmap.copy(bitmapConfig, true);
                Canvas canvasText = new Canvas(bitmap);

                UniLogUtils.e("水印文字2：" + waterTextAddress);

                /*
                 * 下面其实是属于模版的文字结构排版；
                 * */
                //左边距与底边距
                final int paddingLeft = 20;
                int paddingBottom = 20;

                paint.setTextSize(28);//文字大小
                Rect rect = new Rect();
                paint.setTypeface(Typeface.DEFAULT);//默认字体
                paint.getTextBounds("字", 0, 1, rect);
                // The height of one full-width glyph at size 28, plus 4, is the line step for
                // every text block. If the glyph is 26 px tall, lineHeight is 30.
                int lineHeight = rect.height() + 4;
                // Size 60 is for the time text, measured and drawn below; the other blocks switch
                // back to 28 after it.
                paint.setTextSize(60);//文字大小
                int topToBottom = paddingBottom; //从上往下数个数，参考当前排版
                int addressHeight = 0;
                int remarkHeight = 0;
                // Reserves one address line plus half the bottom padding: with lineHeight 30 that
                // is 30 + 10 = 40 px, which lifts every block drawn above the address.
                if (waterTextAddress != null && waterTextAddress.length() > 0) {
                    addressHeight = (int) (lineHeight + topToBottom * 0.5f);
                }

                if (waterTextRemark != null && waterTextRemark.length() > 0) {
                    // Holds the remark's character count here; further down it is reused as the
                    // line counter for splitting.
                    remarkHeight = waterTextRemark.length();
                }

                /*
                 * 备注文字特殊处理：未满一行全部显示在同一行，超过一行自动换行
                 * */
                int remarkSumHeight = 0;
                if (remarkHeight > 0) { //假设单独处理一行以下/先量化
                    if (remarkHeight + 3 < 14) { //加上"备注："三个字仍不满14字，只占一行
                        remarkSumHeight = lineHeight;
                    } else {//将整体转化为行
                        // Height uses the raw remark length split per 13 characters, plus one
                        // extra line. For example, with lineHeight 30 and 26 characters: 30 * 2 + 30
                        // = 90, then 20 is added below for a total of 110.
                        remarkSumHeight = (int) (lineHeight * (remarkHeight / 13D) + lineHeight);
                    }
                    // The bottom padding is added once: a 5-character remark with lineHeight 30
                    // gives 5 + 3 < 14, so 30 + 20 = 50.
                    remarkSumHeight = topToBottom + remarkSumHeight;
                }

                /*
                 * 拆解文字，每行14个字符
                 * */
                ArrayList<String> remarkTexts = new ArrayList<>();

                if (remarkHeight > 0) {//假设单独处理一行以下/先量化
                    // The prefix counts toward the 14-character line limit.
                    String remarkText = "备注：" + waterTextRemark;
                    // From here the variable is a 1-based line counter: line n ends at character
                    // index n * 14 - 1.
                    remarkHeight = 1;
                    String remarkStr = "";

                    char[] remarkChars = remarkText.toCharArray();

                    // Trace for a 20-character remark (23 with the prefix): at index 13 the first
                    // 14 characters go in and the counter becomes 2; at index 22, the last, the
                    // remaining 9 go in, giving two lines.
                    for (int j = 0; j < remarkChars.length; j++) {
                        remarkStr += remarkChars[j];
                        if (j + 1 == remarkHeight * 14) { //1行14
                            remarkHeight++;
                            remarkTexts.add(remarkStr); //基本拿满一行时候添加
                            remarkStr = "";
                        }
                        if (j + 1 == remarkChars.length) {//全部拿满时候添加
                            remarkTexts.add(remarkStr);
                            remarkStr = "";
                        }
                    }
                }

                /*
                 * 正式开始往图片上添加文字
                 * */
                //照片上左中
                int centerStartHeight = bitmap.getHeight() - addressHeight - remarkSumHeight - paddingBottom;

                // Both stay 0 when no time is set, so the date, weekday and bar shift toward the
                // left margin.
                float timeWidth = 0;
                int timeHeight = 0;
                if (waterTextTime != null && waterTextTime.length() > 0) {
                    Rect r = new Rect();
                    //计算文本宽度
                    paint.getTextBounds(waterTextTime, 0, waterTextTime.length(), r);
                    timeWidth = r.width();
                    timeHeight = r.height();
                    canvasText.drawText(waterTextTime, paddingLeft, centerStartHeight, paint);//左下左
                }
                // The remaining text uses size 28, normal weight and slight letter spacing; this
                // comes after the time is drawn so it does not change the time's look.
                paint.setTextSize(28);//文字大小
                paint.setFakeBoldText(false); //取消加粗
                paint.setLetterSpacing(0.025f);
                //左下中
                if (addressHeight > 0) {
                    // The address baseline sits just above the remark block, making it the lowest
                    // line of the header.
                    canvasText.drawText(waterTextAddress,
                        paddingLeft,
                        bitmap.getHeight() - paddingBottom - remarkSumHeight,//从下往上数减
                        paint);
                }
                //左下右
                if (waterTextDate != null && waterTextDate.length() > 0) {
                    // The date sits one lineHeight above the weekday, both 48 px right of the
                    // time; a 200 px wide time puts them at x = 268.
                    canvasText.drawText(waterTextDate,
                        timeWidth + 48 + paddingLeft,
                        bitmap.getHeight() - lineHeight - addressHeight - remarkSumHeight - paddingBottom,//从下往上数减
                        paint);
                }

                //左中
                if (waterTextWeekday != null && waterTextWeekday.length() > 0) {
                    // The weekday shares the time's baseline, lining up with the bottom of the
                    // large time digits.
                    canvasText.drawText(waterTextWeekday,
                        timeWidth + 48 + paddingLeft,
                        bitmap.getHeight() - addressHeight - remarkSumHeight - paddingBottom,//从下往上数减
                        paint);
                }

                if (waterTextLogo != null && waterTextLogo.length() > 0) {
                    // split takes a regular expression, so the bar is escaped; "A|B" yields two
                    // labels.
                    String[] labelStrs = waterTextLogo.split("\\|");
                    for (int j = 0; j < labelStrs.length; j++) { //绘制右下角LOGO标签
                        String labelStr = labelStrs[j];
                        float fontTotalWidth = paint.measureText(labelStr);//文字总宽度

                        // Each label ends 18 px from the right edge; label j's baseline is height
                        // - 60 + j * lineHeight, so later labels sit lower, for example 1220 and
                        // 1250 on a 1280-tall bitmap with lineHeight 30.
                        canvasText.drawText(labelStr,
                            bitmap.getWidth() - fontTotalWidth - 18,
                            bitmap.getHeight() - paddingBottom * 3 + lineHeight * j, //从底部往上量取
                            paint);
                    }
                }

                //左下拓展2
                //新行往上数
                if (remarkHeight > 0) {
                    for (int j = 0; j < remarkTexts.size(); j++) {
                        String remarkLine = remarkTexts.get(j);

                        float spaceNum = paddingLeft * 0;//间距
                        // spaceNum is 0, so every line starts at x = 20. Lines stack so the last
                        // baseline is height - lineHeight + 10: two lines, lineHeight 30, height
                        // 1280 give 1230 and 1260.
                        canvasText.drawText(remarkLine,
                            paddingLeft * 1f + spaceNum + spaceNum * 0.5f * j,
                            bitmap.getHeight() - remarkTexts.size() * lineHeight + lineHeight * j + 10, //从底部往上量取
                            paint);
                    }
                }

                //画时间右侧的竖条
                paint.setColor(Color.parseColor("#CE3D3A"));
                float barOffset = timeWidth + 30;
                // The bar is 8 px wide and starts 30 px right of the time; with timeWidth 200 it
                // spans x 250 to 258, from 24 px above the time's top down to 12 px above the
                // block base.
                canvasText.drawRect(barOffset + paddingLeft,
                    bitmap.getHeight() - timeHeight - addressHeight - remarkSumHeight - 24,
                    (int) (barOffset + 8 + paddingLeft),
                    bitmap.getHeight() - addressHeight - remarkSumHeight - 12, //从底部往上量取
                    paint);

                //将合成之后的bitmap，转换为png 并且写入file
                FileOutputStream fileOutputStream = new FileOutputStream(file); //先放入文件流中
                // PNG is lossless, so the quality argument has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

                fileOutputStream.flush();
                fileOutputStream.close();
                // Frees the working copy once its bytes are written.
                bitmap.recycle();//回收bitmap资源

                UniLogUtils.e("拍照保存：水印绘制结束");
            } catch (Exception e) {
                // Any decode, draw or write failure reports code 2004; the finally block still
                // closes the Image.
                UniLogUtils.e("拍照保存出现异常：" + e.toString());
                backData("receiveInfo", 2004, "图片保存失败");
                e.printStackTrace();
            } finally {
                image.close();
            }
        } else {
            // Code 2005 when external storage is not mounted; no Image is taken from the reader in
            // this branch.
            backData("receiveInfo", 2005, "SD卡不可用，图片保存失败");
            Toast.makeText(mUniSDKInstance.getContext(), "你的sd卡不可用。", Toast.LENGTH_SHORT).show();
        }
    }

    /*
    * 保存视频文件的地址
    * */
    private String videoSavePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera/"; //视频保存路径
    /**
     * Null while not recording; takePhoto refuses to run while it is set, and destroyMediaRecord
     * and a failed prepare return it to null.
     */
    private MediaRecorder mMediaRecorder;//控制录像的类

    /**
     * Replaces the preview session with one feeding both the holder surface and a prepared
     * MediaRecorder; startRecord calls this and then starts the recorder if it survived prepare.
     */
    private void configMediaRecorder() {
        //如果当前有session（先停止掉会话，再进行会话的更新）那么就关闭
        try {
            // The old session is stopped and closed first because its outputs (holder plus reader)
            // are being replaced by holder plus recorder, and a device runs one session at a time.
            if (mCameraCaptureSession != null) {
                mCameraCaptureSession.stopRepeating();
                mCameraCaptureSession.abortCaptures();
                mCameraCaptureSession.close();
                mCameraCaptureSession = null;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        //删除同名的旧视频文件
        File file = new File(videoSavePath, videoFileName);
        if (file.exists()) {
            file.delete();
        }

        // reset returns a reused recorder to its initial state so the setters below can run again.
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        } else {
            mMediaRecorder.reset();
        }
        // MediaRecorder requires this order: sources, then output format, then encoders and their
        // parameters, then the output file, then prepare.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); //设置音频源，MIC是麦克风
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE); //必须在setOutputFormat之前调用
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
        // 15 * 1024 * 1024 = 15,728,640 bits per second.
        mMediaRecorder.setVideoEncodingBitRate(15 * 1024 * 1024);//设置比特率
        mMediaRecorder.setVideoFrameRate(30);//设置帧率
        // The video size comes from Utils.getMatchingSize2 for the current lens, not from the
        // ratio found in configureCamera.
        Size previewSize = Utils.getMatchingSize2(mUniSDKInstance.getContext(), mCameraManager, isDefaultBackCamera ? BACKId : FRONTId);
        mMediaRecorder.setVideoSize(previewSize.getWidth(), previewSize.getHeight());//设置视频录制尺寸
        // Writes rotation metadata for playback; the values match the display-rotation-0 entries
        // of the two orientation tables.
        mMediaRecorder.setOrientationHint(isDefaultBackCamera ? 90 : 270);//后置90度，前置270度

        // 设置保存视频的路径，需要SD卡读写权限
        mMediaRecorder.setOutputFile(file.getAbsolutePath());
        mMediaRecorder.setPreviewDisplay(mHolder.getSurface());

        try {
            mMediaRecorder.prepare();
        } catch (IOException e) {
            // After a failed prepare the recorder is released and set to null, and recording stops here.
            if (mMediaRecorder != null) {
                mMediaRecorder.reset();
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            e.printStackTrace();
            backData("recordFail", 2002, "录像操作失败：发生异常：" + e.toString());
            return;
        }
        // The recorder surface only exists after a successful prepare, which is why this follows
        // the early return.
        Surface recorderSurface = mMediaRecorder.getSurface();

        try {
            //创建视频录制请求
            mPreviewCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            //CONTROL_AF_MODE 设置为连续自动对焦
            mPreviewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            mPreviewCaptureRequestBuilder.addTarget(mHolder.getSurface());//画面展示
            mPreviewCaptureRequestBuilder.addTarget(recorderSurface); //录制的视频

            //创建相机捕获会话，同时输出到预览和录制
            mCameraDevice.createCaptureSession(Arrays.asList(mHolder.getSurface(), recorderSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // Stored only once configured, so takePhoto and stopRecord see the recording
                    // session from then on.
                    mCameraCaptureSession = session; //保存会话
                    try {
                        mCameraCaptureSession.setRepeatingRequest(mPreviewCaptureRequestBuilder.build(),
                            new CameraCaptureSession.CaptureCallback() {
                                @Override
                                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                                    super.onCaptureCompleted(session, request, result);
                                }

                                @Override
                                public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                                    super.onCaptureFailed(session, request, failure);
                                }
                            }, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }

                }

                // stopRecord releases the recorder and rebuilds the preview session before
                // recordFail is sent.
                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    stopRecord();
                    backData("recordFail", 2002, "录像操作失败：创建会话配置失败");
                }
            }, null);

        } catch (CameraAccessException e) {
            backData("recordFail", 2002, "录像操作失败：发生异常：" + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * 打开对应摄像头
     *
     * @param cameraId 摄像头ID
     */
    public void openCamera(String cameraId) {
        // Returns silently without camera permission; initCamera requests it before calling here.
        try {
            //检查权限
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // Opening is asynchronous: onOpened stores the device and calls startPreview, which
            // needs mImageReader, so configureCamera must run first.
            mCameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    mCameraDevice = camera;
                    startPreview();
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    // Closes the device and session through destroyCamera.
                    destroyCamera();
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    // The error code is only logged; no event is sent to the page.
                    UniLogUtils.e("摄像头打开异常：" + error);
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }

    /*
     * 设置水印文字
     * */
    @UniJSMethod
    public void addWaterText(String address, String date, String time, String weekday, String remark, String logo) {
        // The values are read when the next photo is saved, so call this before takePhoto; a null
        // or empty string skips that block.
        UniLogUtils.e("水印文字：" + address + date + time + weekday);

        //水印相关
        waterTextAddress = address; //水印文字地址
        waterTextDate = date;//水印文字日期
        waterTextTime = time; //水印文字时间
        waterTextWeekday = weekday; //水印文字星期

        //扩展
        waterTextRemark = remark;//水印文字备注
        waterTextLogo = logo;//水印文字标识
    }

    /**
     * 初始化相机
     */
    @UniJSMethod
    public void initCamera() {
        // Runs from surfaceCreated and can also be called from the page; nothing happens unless
        // the context is an Activity.
        Context ctx = mUniSDKInstance.getContext();
        if (ctx instanceof Activity) {
            EsayPermissions.with((Activity) ctx)
                    .permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            // All three permissions must be granted; the orientation table is then
                            // filled for the chosen lens before configureCamera and openCamera use
                            // it.
                            if (isAll) {
                                if (isDefaultBackCamera) {
                                    backOrientation();
                                } else {
                                    frontOrientation();
                                }
                                configureCamera();
                                openCamera(isDefaultBackCamera ? BACKId : FRONTId);
                            } else {
                                // A partial grant and a denial both report code 2003, with
                                // different messages.
                                backData("receiveInfo", 2003, "缺少摄像头|录制录音|文件读写权限");
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            backData("receiveInfo", 2003, "未授予摄像头|录制录音|文件读写权限");
                        }
                    });
        }
    }

    /**
     * 开始预览
     */
    @UniJSMethod
    public void startPreview() {
        // Builds a fresh session with the holder and the reader as outputs, but the repeating
        // request targets only the holder, so the reader gets frames only from takePhoto's still
        // capture. mCameraDevice and mImageReader must already be set.
        try {
            //创建预览请求
            mPreviewCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            //CONTROL_AF_MODE 设置为连续自动对焦
            mPreviewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            mPreviewCaptureRequestBuilder.addTarget(mHolder.getSurface());

            //创建相机捕获会话
            mCameraDevice.createCaptureSession(Arrays.asList(mHolder.getSurface(), mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    try {
                        // The request and session are saved only after configuration succeeds.
                        mPreviewCaptureRequest = mPreviewCaptureRequestBuilder.build();
                        mCameraCaptureSession = session;
                        UniLogUtils.e("初始化开启预览");

                        mCameraCaptureSession.setRepeatingRequest(mPreviewCaptureRequest, null, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    UniLogUtils.e("预览失败");
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            UniLogUtils.e("预览出现问题：" + e.toString());
        }
    }

    /**
     * 拍照
     */
    @UniJSMethod
    public void takePhoto() {
        UniLogUtils.e("准备开始拍照");
        // The photo needs the preview session, which holds the reader surface; the recording session has none.
        if (mCameraDevice == null || mCameraCaptureSession == null || mMediaRecorder != null) {
            return;
        }

        try {
            // A fresh name per photo, set before the capture is sent because the reader's listener
            // reads it when saving.
            imageFileName = System.currentTimeMillis() + ".jpg";
            CaptureRequest.Builder pictureCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE); //拍照
            // The capture runs only when the context is an Activity, since the display rotation
            // comes from its window manager.
            if (mUniSDKInstance.getContext() instanceof Activity) {
                Activity activity = (Activity) mUniSDKInstance.getContext();
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

                pictureCaptureRequestBuilder.addTarget(mImageReader.getSurface()); //照片输出到ImageReader
                pictureCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);//自动曝光
                // 0 turns the flash off; any other value fires it once for this capture.
                if (flashState == 0) {
                    pictureCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                } else {
                    pictureCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
                }
                // For the back table at ROTATION_0 this yields 90.
                pictureCaptureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS.get(rotation));

                //照片保存
                mCameraCaptureSession.stopRepeating();
                CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                        super.onCaptureCompleted(session, request, result);
                        UniLogUtils.e("AAAA拍照成功：");
                        // This event means the capture completed; the file is written separately
                        // by the reader's listener.
                        backData("takePhotoSuccess", 200, "ok");

                        startPreview(); //拍照完成继续预览

                    }

                    @Override
                    public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                        super.onCaptureFailed(session, request, failure);
                        UniLogUtils.e("AAAA拍照失败：");
                        backData("takePhotoFail", 2001, "拍照操作失败");
                    }
                };
                UniLogUtils.e("开始拍照");
                mCameraCaptureSession.capture(pictureCaptureRequestBuilder.build(), captureCallback, null);

            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始录像
     */
    @UniJSMethod
    public void startRecord() {
        // The name is set before configMediaRecorder because that method deletes and then writes
        // videoSavePath/videoFileName.
        videoFileName = "video" + System.currentTimeMillis() + ".mp4";
        configMediaRecorder(); //优先配置好相关对象
        // A failed prepare leaves the recorder null, so start is skipped; recordFail was already
        // sent.
        if (mMediaRecorder != null) {
            UniLogUtils.e("开始录像");
            mMediaRecorder.start();
            backData("recordStart", 200, "用户开始录像");
        }

    }

    /**
     * 停止录像
     */
    @UniJSMethod
    public void stopRecord() {
        if (mMediaRecorder != null) {
            UniLogUtils.e("停止录像");
            destroyMediaRecord(); //停止并释放录像对象
            // Both recordStop and recordSuccess fire after the recorder is released.
            backData("recordStop", 200, "用户停止录像");
            backData("recordSuccess", 200, "录像成功");

        }
        // The preview is rebuilt even when nothing was recording, which needs an open camera
        // device.
        startPreview(); //停止后恢复预览与拍照会话
    }

    /**
     * 切换前置摄像头
     */
    @UniJSMethod
    public void openFront() {
        // switchCamera closes the current device and requests id "1"; the orientation table and
        // lens flag are updated after that request is issued.
        switchCamera("1");
        frontOrientation();//更换摄像头配置
        isDefaultBackCamera = false;
    }

    /**
     * 切换后置摄像头
     */
    @UniJSMethod
    public void openBack() {
        switchCamera("0");
        backOrientation();//更换摄像头配置
        isDefaultBackCamera = true;
    }

    /**
     * 0 means off, 1 means a single flash; only takePhoto reads it.
     */
    private int flashState = 0; //闪光灯默认关闭

    /**
     * 打开闪光灯
     */
    @UniJSMethod
    public void openFlash() {
        flashState = 1; //状态量修改
    }

    /**
     * 关闭闪光灯
     */
    @UniJSMethod
    public void closeFlash() {
        flashState = 0;
    }

    /**
     * switchCamera
     */
    private void switchCamera(String cameraId) {
        // The current device is closed before opening the other id.
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        openCamera(cameraId);
    }

    /**
     * 停止预览
     */
    @UniJSMethod
    public void destroyCamera() {
        // Closes the device, then the session, and nulls both, so takePhoto's null checks stop
        // further captures.
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;

        }
        if (mCameraCaptureSession != null) {
            mCameraCaptureSession.close();
            mCameraCaptureSession = null;
        }
    }

    /**
     * 停止视频
     */
    @UniJSMethod
    public void destroyMediaRecord() {
        // On API 24 and later the recorder is paused first, then stopped and released; stop
        // finalizes the output file.
        if (mMediaRecorder != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //兼容低版本
                mMediaRecorder.pause();
            }

            mMediaRecorder.stop();
            mMediaRecorder.release();
            mMediaRecorder = null;

        }
    }

    /**
     * Resume and pause only log; the camera is left as it was.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
        UniLogUtils.e("星河影像摄像插件 onActivityResume");
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        UniLogUtils.e("星河影像摄像插件 onActivityPause");

    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        UniLogUtils.e("星河影像摄像插件 onActivityDestroy");

        // Device and session go first, then the recorder; afterwards the holder callback is
        // removed, the shared orientation table cleared, and the reader's listener detached before
        // closing it so no late image reaches saveImage2Sdcard.
        destroyCamera(); //销毁掉摄像头和会话
        destroyMediaRecord();//拆卸视频对象

        //空指针检测
        if (mHolder != null) {
            mHolder.removeCallback(mHolderCallback);
        }
        if (ORIENTATIONS != null) {
            ORIENTATIONS.clear();
        }
        if (mImageReader != null) {
            mImageReader.setOnImageAvailableListener(null, null);
            mImageReader.close();
            mImageReader = null;
        }
    }

}
