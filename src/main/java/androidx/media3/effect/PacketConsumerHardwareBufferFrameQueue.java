/*
 * Pools HardwareBuffer-backed frames and forwards filled frames as packets to a rendering
 * consumer. Callers get a frame from c, which reuses a free frame of exactly the same format or
 * allocates a new buffer while fewer than five exist; otherwise it stores a runnable and returns
 * null. Frames pushed with b send the surface info first, on the first frame only, then go out
 * re-wrapped so that releasing them returns the buffer to the pool through l, which also runs the
 * stored runnable. a signals end of stream.
 */
package androidx.media3.effect;

import android.hardware.HardwareBuffer;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.media3.common.Format;
import androidx.media3.common.SurfaceInfo;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.ExperimentalApi;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.Executor;

@ExperimentalApi
@RequiresApi
public class PacketConsumerHardwareBufferFrameQueue implements HardwareBufferFrameQueue {

    // Executor handed to the frames built here.
    private Executor d;
    // Guards the free frames, the buffer count and the waiting runnable.
    private Object a;
    // Frames whose buffers were released and may be reused.
    private Queue b;
    // Number of buffers currently allocated.
    private int h;
    /**
     * Receives every packet sent through m; it must be set before a or b is called, or
     * checkNotNull throws.
     */
    private PacketConsumerCaller g;
    // Whether the surface info has already been sent to the rendering consumer.
    private boolean j;
    /**
     * Told of end of stream and errors, and asked to turn a frame's Format into surface info.
     */
    private Listener f;
    // Runnable to run once a buffer becomes free again.
    private Runnable i;
    /**
     * Receives the surface info once, before the first frame's packet.
     */
    private RenderingPacketConsumer e;
    // When set, released buffers are closed instead of reused.
    private boolean c;

    // Adds the GPU sampled image usage flag.
    private long g(long frameUsage) {
        return frameUsage | 256L;
    }

    /**
     * Does nothing below API 33 or for a null fence; a close failure goes to the listener instead
     * of being thrown.
     */
    private void h(SyncFenceCompat fenceCompat) {
        if (Build.VERSION.SDK_INT < 33 || fenceCompat == null) {
            return;
        }
        try {
            fenceCompat.close();
        } catch (IOException e) {
            f.a(VideoFrameProcessingException.from(e));
        }
    }

    /**
     * Allocates a single-layer buffer with the requested width, height and format, and with the
     * requested usage plus the sampled-image flag, wrapped in a frame whose release callback
     * returns the buffer through l.
     */
    private HardwareBufferFrame i(HardwareBufferFrameQueue.FrameFormat frameFormat) {
        HardwareBuffer hardwareBuffer =
                HardwareBuffer.create(
                        frameFormat.a,
                        frameFormat.b,
                        frameFormat.c,
                        1,
                        g(frameFormat.d));
        Preconditions.A(!hardwareBuffer.isClosed());
        return new HardwareBufferFrame.Builder(hardwareBuffer, d, syncFence -> l(hardwareBuffer, syncFence))
                .j();
    }

    /**
     * Reuse test: every field must match, and usage is compared after adding the same flag that i
     * adds, so a buffer created for an identical FrameFormat matches.
     */
    private boolean j(HardwareBuffer hardwareBuffer, HardwareBufferFrameQueue.FrameFormat frameFormat) {
        return hardwareBuffer.getWidth() == frameFormat.a
                && hardwareBuffer.getHeight() == frameFormat.b
                && hardwareBuffer.getFormat() == frameFormat.c
                && hardwareBuffer.getUsage() == g(frameFormat.d);
    }

    /**
     * Identity scan of the free list, so a buffer released twice is queued only once.
     */
    private boolean k(HardwareBuffer hardwareBuffer) {
        for (Object frame : b) {
            if (((HardwareBufferFrame) frame).a == hardwareBuffer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Release path for every buffer handed out here: the fence is closed first, then the buffer is
     * either closed or requeued as a fresh frame.
     */
    private void l(HardwareBuffer hardwareBuffer, SyncFenceCompat fenceCompat) {
        Preconditions.d(!hardwareBuffer.isClosed());
        h(fenceCompat);
        if (c) {
            if (hardwareBuffer.isClosed()) {
                return;
            }
            hardwareBuffer.close();
            return;
        }

        Runnable runnable = null;
        synchronized (a) {
            if (!k(hardwareBuffer)) {
                b.add(
                        new HardwareBufferFrame.Builder(hardwareBuffer, d, syncFence -> l(hardwareBuffer, syncFence))
                                .j());
                if (i != null) {
                    runnable = i;
                    i = null;
                }
            }
        }
        // The stored runnable is taken under the lock but run after leaving it, so other threads
        // calling c or l are not held up while it runs.
        if (runnable != null) {
            runnable.run();
        }
    }

    private void m(PacketConsumer.Packet packet) {
        ((PacketConsumerCaller) Preconditions.checkNotNull(g)).d(packet);
    }

    /**
     * The listener is told first, then the end-of-stream packet is sent.
     */
    @Override
    public void a() {
        f.c();
        m(PacketConsumer.Packet.EndOfStream.b);
    }

    @Override
    public void b(HardwareBufferFrame hardwareBufferFrame) {
        // If getting surface info fails, the error is reported and this frame is dropped; j stays
        // false, so the next frame tries again.
        if (!j) {
            SurfaceInfo surfaceInfo = null;
            try {
                surfaceInfo = f.b(hardwareBufferFrame.d);
            } catch (VideoFrameProcessingException e) {
                f.a(e);
                return;
            }
            j = true;
            ((RenderingPacketConsumer) Preconditions.checkNotNull(this.e)).f(surfaceInfo);
        }
        // The outgoing frame shares the incoming buffer, but its release callback points at l, so
        // whichever consumer releases it puts the buffer back in this pool.
        m(
                PacketConsumer.Packet.of(
                        new HardwareBufferFrame.Builder(
                                hardwareBufferFrame.a, d, syncFenceCompat -> {
                            l((HardwareBuffer) Preconditions.checkNotNull(hardwareBufferFrame.a), syncFenceCompat);
                        })
                                .o(hardwareBufferFrame.b)
                                .p(hardwareBufferFrame.c)
                                .k(hardwareBufferFrame.f)
                                .n(hardwareBufferFrame.g())
                                .m(hardwareBufferFrame.g)
                                .l(hardwareBufferFrame.d)
                                .j()));
    }

    /**
     * Free frames are polled in queue order; each whose buffer does not match is closed with its
     * fence and uncounted. Example: count 5, free list holds one 1920x1080 frame, request
     * 1280x720: that buffer is closed, the count drops to 4, then rises back to 5 and a new buffer
     * is allocated.
     */
    @Override
    public HardwareBufferFrame c(HardwareBufferFrameQueue.FrameFormat frameFormat, Runnable runnable) {
        synchronized (a) {
            while (true) {
                HardwareBufferFrame hardwareBufferFrame = (HardwareBufferFrame) b.poll();

                if (hardwareBufferFrame == null)
                    break;
                HardwareBuffer hardwareBuffer = (HardwareBuffer) Preconditions.checkNotNull(hardwareBufferFrame.a);
                if (j(hardwareBuffer, frameFormat)) {
                    return hardwareBufferFrame;
                }
                hardwareBuffer.close();
                h(hardwareBufferFrame.f);
                h--;
            }
            // At most five buffers are allocated; the runnable is kept until one is released.
            if (h >= 5) {
                i = runnable;
                return null;
            }
            // The slot is reserved under the lock, while the buffer itself is allocated after
            // leaving it.
            h++;
        }
        return i(frameFormat);
    }

    public interface Listener {
        void c();

        void a(VideoFrameProcessingException videoFrameProcessingException);

        SurfaceInfo b(Format format) throws VideoFrameProcessingException;
    }
}
