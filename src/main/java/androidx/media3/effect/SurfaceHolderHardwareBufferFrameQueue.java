/*
 * Hands out frames backed by images from an ImageWriter on a SurfaceHolder's surface and queues
 * filled frames back to that surface. c returns a dequeued image when the requested format equals
 * the configured one and a writer exists; otherwise it records the format, drops the writer and
 * resizes the surface, returning null. surfaceChanged keeps pushing size and format until the
 * surface matches, then builds the writer and runs the stored runnable so the caller can ask
 * again. b queues an image and reports it to the listener; a reports end of stream.
 */
package androidx.media3.effect;

import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageWriter;
import android.system.ErrnoException;
import android.view.SurfaceHolder;

import androidx.annotation.RequiresApi;
import androidx.media3.common.Format;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.ExperimentalApi;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.IOException;
import java.util.concurrent.Executor;

@ExperimentalApi
@RequiresApi
public final class SurfaceHolderHardwareBufferFrameQueue implements HardwareBufferFrameQueue, SurfaceHolder.Callback {

    // Guards the image writer, the requested format and the waiting runnable.
    private Object a;
    // Whether a new format was requested and the surface has not yet been reconfigured.
    private boolean f;
    // Executor on which the listener is called.
    private Executor i;
    /**
     * Told of end of stream, errors and each queued frame; every call goes through executor i.
     */
    private Listener h;
    /**
     * Surface holder whose callbacks are registered in the constructor and removed in j.
     */
    private SurfaceHolder c;
    // Executor on which the surface holder is resized.
    private Executor b;
    // Runnable to run once the image writer is ready.
    private Runnable g;
    /**
     * Writer on the current surface; null until surfaceChanged sees the requested format, and
     * again after any close.
     */
    private ImageWriter e;
    /**
     * Format last requested through c; null until the first request.
     */
    private HardwareBufferFrameQueue.FrameFormat d;

    public SurfaceHolderHardwareBufferFrameQueue(SurfaceHolder surfaceHolder, Executor surfaceHolderExecutor, Executor listenerExecutor, Listener listener) {
        a = new Object();
        c = surfaceHolder;
        b = surfaceHolderExecutor;
        i = listenerExecutor;
        h = listener;
        surfaceHolder.addCallback(this);
    }

    @Override
    public void a() {
        // The listener call goes to the listener executor, not the caller's thread.
        i.execute(h::b);
    }

    @Override
    public void b(HardwareBufferFrame hardwareBufferFrame) {
        // Only frames carrying an Image, such as those from c, can be queued; checkNotNull throws
        // otherwise.
        Image image = (Image) Preconditions.checkNotNull(hardwareBufferFrame.g);
        synchronized (a) {
            // With no writer the image is not queued, yet the listener is still told about the
            // frame below.
            if (e != null) {
                SyncFenceCompat syncFenceCompat = hardwareBufferFrame.f;
                if (syncFenceCompat != null) {
                    try {
                        // Waits at most 500 ms for the producer's fence before the image goes to
                        // the writer; failures are reported to the listener and the image is still
                        // queued.
                        Preconditions.A(syncFenceCompat.a(500));
                        hardwareBufferFrame.f.close();
                    } catch (ErrnoException | IllegalStateException | IOException e) {
                        i.execute(() -> h.a(new VideoFrameProcessingException(e)));
                    }
                }
                // Only the frame's HardwareBuffer handle is closed; the Image goes on to the
                // writer with the frame's timestamp.
                if (hardwareBufferFrame.a != null) {
                    hardwareBufferFrame.a.close();
                }
                try {
                    image.setTimestamp(hardwareBufferFrame.c);
                    e.queueInputImage(image);
                } catch (IllegalStateException e2) {
                    i.execute(() -> h.a(new VideoFrameProcessingException(e2)));
                }
            }
        }
        i.execute(() -> h.c(hardwareBufferFrame.b, hardwareBufferFrame.c, hardwareBufferFrame.d));
    }

    @Override
    public HardwareBufferFrame c(HardwareBufferFrameQueue.FrameFormat frameFormat, Runnable runnable) {
        synchronized (a) {
            // equals against a null d is false, so the first request always takes the reconfigure
            // path.
            if (frameFormat.equals(d)) {
                if (e != null) {
                    try {
                        Image image = e.dequeueInputImage();
                        HardwareBuffer hardwareBuffer = (HardwareBuffer) Preconditions.checkNotNull(image.getHardwareBuffer());
                        // The release callback throws, so these frames have to come back through
                        // b, not be released.
                        return new HardwareBufferFrame.Builder(
                                hardwareBuffer,
                                MoreExecutors.b(),
                                (syncFence) -> {
                                    throw new UnsupportedOperationException();
                                })
                                .m(image)
                                .j();
                    } catch (IllegalStateException e) {
                        i.execute(() -> h.a(new VideoFrameProcessingException(e)));
                        return null;
                    }
                }
            }

            // A reconfiguration is already under way; only the stored runnable is replaced.
            if (f) {
                g = runnable;
                return null;
            }
            f = true;
            d = frameFormat;

            if (e != null) {
                e.close();
                e = null;
            }
            g = runnable;
            // Resizing triggers surfaceChanged, which applies the requested format and creates the writer.
            b.execute(
                    () -> {
                        // Forcing 1x1 first makes the size actually change, so surfaceChanged
                        // fires even if the surface already had the requested size; that callback
                        // then applies the real size and format.
                        c.setFixedSize(1, 1);
                    });
        }

        return null;
    }

    /**
     * Closes the writer and unregisters from the surface holder.
     */
    public void j() {
        synchronized (a) {
            if (e != null) {
                e.close();
                e = null;
            }
        }
        c.removeCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        synchronized (a) {
            HardwareBufferFrameQueue.FrameFormat frameFormat = d;
            // Until width, height and format all equal the request, they are pushed to the holder
            // and the method returns, and those changes bring another surfaceChanged; with no
            // request yet nothing is done.
            if (frameFormat == null || width != frameFormat.a || height != frameFormat.b || format != frameFormat.c) {
                if (frameFormat != null) {
                    surfaceHolder.setFixedSize(frameFormat.a, frameFormat.b);
                    surfaceHolder.setFormat(frameFormat.c);
                }
                return;
            }
            // Once they match, any old writer is closed, a new one is built on the surface with
            // the request's usage bits, the pending flag is cleared and the stored runnable runs,
            // still inside the lock.
            if (e != null) {
                e.close();
            }
            F1.a();
            e =
                    E1.a(surfaceHolder.getSurface()).setUsage(frameFormat.d).build();
            f = false;
            Runnable runnable = g;
            g = null;

            if (runnable != null) {
                runnable.run();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // With the writer gone, c finds no writer and, unless a reconfiguration is pending, starts
        // a new one even for an unchanged format.
        synchronized (a) {
            if (e != null) {
                e.close();
                e = null;
            }
        }
    }

    public interface Listener {
        void b();

        void a(VideoFrameProcessingException e);

        void c(long frameTime, long timestamp, Format format);
    }
}
