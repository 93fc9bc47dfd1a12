/*
 * Holds a camera and the state of a surface, and starts the preview only once both exist.
 * setCamera and surfaceCreated each try to start it, and whichever comes last succeeds. This View
 * draws nothing itself; the callbacks come from the SurfaceView's holder.
 */
package components;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * Shows a camera's preview in a SurfaceView of the lock screen, which a picture needs on the
 * old camera API.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends View implements SurfaceHolder.Callback {

    private final SurfaceHolder holder;
    private Camera camera;
    private boolean surfaceReady;

    public CameraPreview(Context context, SurfaceView surfaceView) {
        super(context);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        startPreview();
    }

    private void startPreview() {
        // Either order of setCamera and surface creation works, because the later call starts the
        // preview; if starting fails, the error is dropped and no preview shows.
        if (camera == null || !surfaceReady) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // After this, setCamera will not start a preview until a new surface is created.
        surfaceReady = false;
    }
}
