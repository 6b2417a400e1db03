/*
 * Runs a QR-code scanner: the camera is opened in onResume, its preview is shown on the
 * SurfaceView, and single preview frames are decoded with ZXing until one yields text. That text
 * is returned as the "result" extra with RESULT_OK. The loop works through the main-thread
 * handler. A MESSAGE_DECODE message asks the camera for one frame. onPreviewFrame stores that
 * frame and starts run() on a new thread. run() then either schedules another MESSAGE_DECODE 100
 * ms later or posts MESSAGE_DECODE_RESULT, which ends the activity. The loop only starts once
 * initCamera has begun the preview.
 */
package net.garvoto.agaspoint.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.garvoto.android.agaspoint.R;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Handler.Callback, Runnable,
        Camera.PreviewCallback {
    /**
     * MESSAGE_DECODE asks for one preview frame; MESSAGE_DECODE_RESULT carries the decoded text in
     * msg.obj.
     */
    private static final int
        MESSAGE_DECODE = 1,
        MESSAGE_DECODE_RESULT = 2;

    private Camera mCamera;
    /**
     * hasSurface tells onResume whether it can init the camera at once or must wait for
     * surfaceCreated. mIsForeground is true from onResume until onPause and decides whether frames
     * are requested.
     */
    private boolean hasSurface, mIsForeground;
    /**
     * Read in initCamera and never changed, so it matches the frames the camera delivers; run()
     * uses it as the frame width and height.
     */
    private Camera.Size mPreviewSize;
    private Handler mHandler;
    private MultiFormatReader mReader;
    /**
     * Written on the main thread by onPreviewFrame and read by the decode thread started right
     * after.
     */
    private byte[] mPictureData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("on create");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);

        hasSurface = false;
        // Created on the main thread, so results posted by decode threads are handled where the
        // camera calls and finish() run.
        mHandler = new Handler(this);
        mReader = new MultiFormatReader();

        Toast.makeText(this, R.string.please_rotate, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("on resume");

        SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            try {
                // On failure, such as a denied permission or a busy camera, the message is shown
                // and the activity closes without a result.
                mCamera = Camera.open();
                surfaceHolder.addCallback(this);
            } catch (Exception e) {
                Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        }
        // Lets handleMessage request frames again instead of only re-polling every 100 ms.
        mIsForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsForeground = false;
        // Any exception is swallowed, including when the camera was never opened, so the lifecycle
        // keeps going.
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsForeground = false;
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
        }
        try {
            // Released so other apps can use the camera; onResume reopens it when the surface has
            // to be created again.
            mCamera.release();
        } catch (Exception e) {
        }
    }

    // SurfaceHolder.Callback methods ----------------------------------------

    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against initializing twice for the same surface.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    /**
     * Points the preview at the changed surface and restarts it; the decode loop keeps running on
     * its own messages.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
        }
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next onResume opens the camera again and waits for surfaceCreated.
        hasSurface = false;
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            // initialize the camera here
            Camera.Parameters parameters = mCamera.getParameters();
            mPreviewSize = parameters.getPreviewSize();
            try {
                // setVideoStabilization exists from API 15; Throwable is caught because some
                // devices fail on it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && parameters.isVideoStabilizationSupported()) {
                    parameters.setVideoStabilization(true);
                }
            } catch (Throwable t) {
                // ignore error
            }

            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous-picture focus is preferred, auto is the fallback, and otherwise the
            // camera's default is kept.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            mCamera.setParameters(parameters);
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
            // Any pending request is removed before the first one is scheduled, so re-initializing
            // cannot start a second loop.
            mHandler.removeMessages(MESSAGE_DECODE);
            mHandler.sendEmptyMessageDelayed(MESSAGE_DECODE, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Once finishing, late messages are dropped so they neither touch the camera nor finish
        // twice.
        if (!isFinishing()) {
            switch (msg.what) {
                case MESSAGE_DECODE:
                    if (mIsForeground) {
                        // The one-shot callback delivers a single frame and then clears itself, so
                        // at most one decode thread runs at a time.
                        mCamera.setOneShotPreviewCallback(this);
                    } else {
                        // While paused, no frame is requested; the loop just checks again in 100
                        // ms.
                        mHandler.sendEmptyMessageDelayed(MESSAGE_DECODE, 100);
                    }
                    break;
                case MESSAGE_DECODE_RESULT:
                    // Stops further frames before returning the text to the caller.
                    mCamera.stopPreview();
                    Intent intent = new Intent();
                    intent.putExtra("result", "" + msg.obj);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
        // Returning false lets the Handler's own handleMessage run too, and it does nothing here.
        return false;
    }

    @Override
    public void run() {
        Result rawResult = null;
        try {
            // TRY_HARDER trades speed for accuracy, and the format list limits decoding to QR
            // codes.
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            Collection<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
            formats.add(BarcodeFormat.QR_CODE);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            // The whole frame is used, unmirrored; only the first width*height bytes are read as
            // luminance, which is the Y plane of the default NV21 preview format.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(mPictureData,
                    mPreviewSize.width, mPreviewSize.height, 0, 0,
                    mPreviewSize.width, mPreviewSize.height, false);
            // When no code is found, decode throws; the exception is caught and rawResult stays
            // null.
            rawResult = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Clears reader state so each frame is decoded fresh.
            mReader.reset();
        }

        if (rawResult == null) {
            // No code in this frame, so the next one is requested 100 ms later.
            mHandler.sendEmptyMessageDelayed(MESSAGE_DECODE, 100);
        } else {
            Message message = new Message();
            message.what = MESSAGE_DECODE_RESULT;
            message.obj = String.valueOf(rawResult.getText());
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        mPictureData = data;
        // Decoding runs off the main thread; the next frame is only requested after run() ends, so
        // threads never overlap.
        new Thread(this).start();
    }
}
