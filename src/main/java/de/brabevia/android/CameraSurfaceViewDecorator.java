package de.brabevia.android;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import de.brabevia.zlog.ZLog;

/**
 * Registers itself on the view's holder so the camera it owns is released when the surface goes
 * away. At most one Camera is held in the field at a time.
 */
public class CameraSurfaceViewDecorator implements SurfaceHolder.Callback {

    public SurfaceView surfaceView;
    public Camera camera;

    public CameraSurfaceViewDecorator(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
    }

    /**
     * Opens the front camera. Any failure is only logged, so the field can be null, or hold an
     * opened camera whose preview setup failed.
     */
    public void openCamera() {
        try {
            ZLog.i("CameraSurfaceViewDecorator: openCamera called");
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            ZLog.i("CameraSurfaceViewDecorator: Camera opened");
            camera.setPreviewTexture(new SurfaceTexture(10));
            camera.setPreviewDisplay(this.surfaceView.getHolder());
            ZLog.i("CameraSurfaceViewDecorator: Preview texture and display set");
        } catch (Exception e) {
            ZLog.e("CameraSurfaceViewDecorator: Error initializing camera: " + e.getMessage());
        }
    }

    public void releaseCamera() {
        // Locks on this, as surfaceDestroyed does, so the two paths never release the same Camera
        // twice.
        synchronized (this) {
            if (camera != null) {
                ZLog.i("CameraSurfaceViewDecorator: releaseCamera called");
                try {
                    camera.stopPreview();
                    camera.release();
                    ZLog.i("CameraSurfaceViewDecorator: Camera released in releaseCamera()");
                } catch (RuntimeException e) {
                    ZLog.w("CameraSurfaceViewDecorator: Camera already released in releaseCamera(): " + e.getMessage());
                } finally {
                    // Nulling in finally makes any later release call a no-op, even when release
                    // threw.
                    camera = null;
                }
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (this) {
            // Release the camera as soon as the surface goes away
            if (camera != null) {
                ZLog.i("CameraSurfaceViewDecorator: surfaceDestroyed - releasing camera");
                try {
                    camera.stopPreview();
                    camera.release();
                    ZLog.i("CameraSurfaceViewDecorator: Camera successfully released");
                } catch (RuntimeException e) {
                    ZLog.w("CameraSurfaceViewDecorator: Camera already released: " + e.getMessage());
                } finally {
                    camera = null;
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }
}
