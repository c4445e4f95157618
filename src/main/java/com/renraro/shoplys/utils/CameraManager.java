/*
 * Runs the device camera through one shared instance. startCamera opens the camera, and
 * setSurfaceView registers svCallback. Its surfaceChanged picks the largest supported preview size
 * that fits the surface, sets orientation and focus, and starts the preview. takePicture captures
 * only while the preview runs; the JPEG bytes are decoded on a new thread, scaled and rotated by
 * 90 degrees, then handed to the caller's CameraManagerCallback before the preview restarts.
 * stopCamera releases the camera on a pool thread, and startCamera waits for that release before
 * opening again.
 */
package com.renraro.shoplys.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.renraro.shoplys.ApplicationShoply;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Process-wide singleton that owns the single Camera instance and its preview state. stopCamera
 * changes the same fields from a background thread, holding the manager's lock, which the preview
 * restart after a picture takes as well.
 */
public class CameraManager {

    /**
     * This is null whenever no camera is open. startCamera sets it, and the stop task clears it
     * under the manager's lock.
     */
    private Camera camera;
    private static final String SNAPPED_COUPON_PATH = "Shoply";
    private static final double THRESHOLD = 1.0;
    private int widthForSurface, heightForSurface;
    /**
     * Set by setSurfaceView; the surface callbacks attach the preview to it.
     */
    private SurfaceHolder shSnapCoupon = null;
    /**
     * True only between startPreview and a stop, capture or surface change, and takePicture does
     * nothing while it is false.
     */
    private boolean inPreview = false;
    /**
     * Replaced on every takePicture call and read later on the decoding thread.
     */
    private CameraManagerCallback cameraManagerCallback;
    private static CameraManager objInstance;
    private SurfaceView shView;
    private Context context;
    private boolean isPreserveCameraRatio = true;
    /**
     * The future of the most recent stop, which startCamera blocks on.
     */
    private AsyncTask<Void, Void, Void> stopTask;

    /**
     * Holds the application context, which is used to read the display rotation.
     */
    private CameraManager(){
        context = ApplicationShoply.getShoplyContext();
    }

    /**
     * Created on the first call; every later call returns the same instance.
     */
    public static CameraManager getObjInstance(){
        if(objInstance == null){
            objInstance = new CameraManager();
        }
        return objInstance;
    }

    /**
     * Returns the supported preview size with the largest area whose width and height both fit the
     * given bounds, or null if none fits. For a 1000 by 800 surface with sizes 1280x720, 800x600
     * and 640x480, the first is too wide, and 800x600 wins with 480,000 pixels.
     */
    private Camera.Size getBestPreviewSize(int width, int height){

        Camera.Size result = null;
        Camera.Parameters p = camera.getParameters();

        for (Camera.Size size : p.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    if (newArea > resultArea) result = size;
                }
            }
        }
        return result;
    }

    /**
     * Rotation 0 turns the preview 90 degrees and rotation 270 turns it 180, while rotations 90
     * and 180 keep the current orientation. The preview size, and any focus mode set on
     * parameters, take effect only at the setParameters call.
     */
    private void cameraParametersSetup(Camera.Size size, Camera.Parameters parameters){

        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display.getRotation() == Surface.ROTATION_0)
        {
            camera.setDisplayOrientation(90);
        }

        if(display.getRotation() == Surface.ROTATION_90)
        {
        }

        if(display.getRotation() == Surface.ROTATION_180)
        {
        }

        if(display.getRotation() == Surface.ROTATION_270)
        {
            camera.setDisplayOrientation(180);
        }

        parameters.setPreviewSize(size.width, size.height);
        camera.setParameters(parameters);
    }

    /**
     * This must run before the surface is created, because a callback added later misses
     * surfaceCreated.
     */
    public void setSurfaceView(SurfaceView surfaceView){
        shView = surfaceView;
        shSnapCoupon = surfaceView.getHolder();
        shSnapCoupon.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        shSnapCoupon.addCallback(svCallback);
    }

    /**
     * Opening only when camera is null means repeated calls keep the open camera. A failed wait is
     * logged and the camera is still opened. Camera.open gives the first back-facing camera.
     */
    public void startCamera(){
        // A stop still under way is waited for, so its release cannot take the camera opened here.
        try {
            // get blocks the calling thread until the stop finishes.
            if (stopTask != null) stopTask.get();
        } catch (Exception e) {
            new ShoplyBaseException().ShoplyBaseException(e);
        }
        if (camera == null) {
            camera = Camera.open();
        }
    }

    public void stopCamera(){
        // Captured on the calling thread, so the task can tell whether the field changed before it
        // ran.
        final Camera stoppingCamera = camera;
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                synchronized (CameraManager.this) {
                    // A stop that ran first, or a camera opened since, leaves nothing for this one.
                    if (camera != stoppingCamera) return null;
                    // stopPreview runs only on a running preview; then the camera is released and
                    // forgotten.
                    if(inPreview)
                        camera.stopPreview();
                    // release camera object
                    if(camera != null)
                        camera.release();
                    // set camera object to null
                    camera = null;
                    inPreview = false;
                }
                return null;
            }
        };
        // Its own pool thread, so a start never waits behind the network tasks' serial queue.
        stopTask = asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private SurfaceHolder.Callback svCallback =new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // the camera is not started here, only attached to the surface
                if (camera != null) {
                    camera.setPreviewDisplay(shSnapCoupon);
                }
            } catch (IOException io) {
                new ShoplyBaseException().ShoplyBaseException(io);
                String errMsg = LanguageExperienceManager.getObjInstance().getMsgByType(11);
                InAppMessageManager.getObjInstance().showToastMessage(errMsg);
            } catch (Exception e) {
                new ShoplyBaseException().ShoplyBaseException(e);
                String errMsg = LanguageExperienceManager.getObjInstance().getMsgByType(11);
                InAppMessageManager.getObjInstance().showToastMessage(errMsg);
            }
        }

        // Runs on each size or format change: it stops any running preview, applies the best size
        // and restarts the preview on the held surface. Nothing happens until startCamera has
        // opened the camera.
        public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
            Camera.Size previewSize = null;
            if (camera != null) {

                Camera.Parameters parameters = camera.getParameters();
                // The mode is set here, where the camera supports it, but only applied when
                // cameraParametersSetup calls setParameters.
                if (parameters.getSupportedFocusModes().contains("continuous-picture"))
                    parameters.setFocusMode("continuous-picture");
                try {
                    // A null result makes the next line throw. The catch below logs it and shows
                    // message 11, and previewSize stays null, so no preview starts.
                    previewSize = getBestPreviewSize(width, height);
                    double ratio = ((double)previewSize.width) / previewSize.height;

                    Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                    if(display.getRotation() == Surface.ROTATION_0) {
                        ratio = ((double)previewSize.height) / previewSize.width;
                    }

                    // Parameters such as the preview size are changed with the preview stopped,
                    // which is why the preview is halted before cameraParametersSetup.
                    if(inPreview)
                    {
                        camera.stopPreview();
                        inPreview = false;
                    }
                } catch (Exception e) {
                    new ShoplyBaseException().ShoplyBaseException(e);
                    String errMsg = LanguageExperienceManager.getObjInstance().getMsgByType(11);
                    InAppMessageManager.getObjInstance().showToastMessage(errMsg);
                }

                if(previewSize != null) {

                    cameraParametersSetup(previewSize, parameters);
                    try {
                        // The surface is reattached before the preview restarts.
                        camera.setPreviewDisplay(shSnapCoupon);
                        if (!inPreview) {
                            camera.startPreview();
                            inPreview = true;
                        }
                    } catch (IOException io) {
                        io.printStackTrace();
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        io.printStackTrace(pw);
                        // The stack trace text is logged as activity 999 before the message is
                        // shown.
                        RegisterActivityManager.getObjInstance().addActivity("999", sw.toString());
                        String errMsg = LanguageExperienceManager.getObjInstance().getMsgByType(11);
                        InAppMessageManager.getObjInstance().showToastMessage(errMsg);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }

        // The camera is neither stopped nor released here; that is left to stopCamera.
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("CameraManager", "surfaceDestroyed");
        }
    };

    /**
     * Decoding moves to a new thread, so the thread delivering this callback is not held up by the
     * bitmap work.
     */
    private Camera.PictureCallback photoTakenCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Thread th = new Thread()
            {
                @Override
                public void run()
                {
                    takePicture(data, camera);
                }
            };
            th.start();
        }
    };

    /**
     * Decodes in two passes: the first reads only the size, so inSampleSize can be chosen against
     * a 320 dp square before the full decode. The bitmap is then scaled so its width becomes 320
     * dp, and rotated by 90 degrees so that length ends up as its height. At 2x density, a decoded
     * width of 1200 gives a ratio of 640 / 1200, about 0.533.
     */
    private void takePicture(byte[] data, Camera camera){
        BitmapFactory.Options o = new BitmapFactory.Options();

        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, o);
        int dimenSample = ScreenUtils.getObjInstance().getPixelFromDPI(320);
        o.inSampleSize = ImageManager.getObjInstance().calculateInSampleSize(o, dimenSample, dimenSample);
        o.inJustDecodeBounds = false;
        Bitmap bitmapCoupon = BitmapFactory.decodeByteArray(data , 0 , data.length,o);

        int targetWidth = ScreenUtils.getObjInstance().getPixelFromDPI(320);
        float ratio = (float)( ((double)targetWidth) / bitmapCoupon.getWidth());
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        matrix.postRotate(90);
        bitmapCoupon = Bitmap.createBitmap(bitmapCoupon, 0, 0, bitmapCoupon.getWidth(), bitmapCoupon.getHeight(), matrix, true);
        // This runs on the decoding thread, so a callback that touches views must post to the UI
        // thread itself.
        cameraManagerCallback.onPictureTaken(bitmapCoupon);
        // The preview restarts only on the camera still held here; a stop may have released it.
        synchronized (this) {
            if (camera == this.camera) {
                camera.startPreview();
                inPreview = true;
            }
        }
    }

    /**
     * A call while no preview runs does nothing, and the callback never fires. The flag is cleared
     * because the camera stops its preview during a capture, and the decoding thread sets it
     * again.
     */
    public void takePicture(CameraManagerCallback cameraManagerCallback){
        this.cameraManagerCallback = cameraManagerCallback;
        if(inPreview) {
            camera.takePicture(null, null, photoTakenCallback);
            inPreview = false;
        }
    }

    /**
     * Needs an open camera, and the focus result is ignored.
     */
    public void focusRequest(){
        camera.autoFocus(new Camera.AutoFocusCallback() {
            public void onAutoFocus(boolean b, Camera camera) {}
        });
    }

    /**
     * Writes the bitmap as JPEG at quality 100 and recycles it only after a successful write, so
     * the caller must not use it afterwards. A failure only prints the stack trace.
     */
    public void saveBitmap(Bitmap bm, String path) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            bm.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
