/*
 * Holds the file descriptor behind a platform SyncFence, so a fence can be waited on with poll and
 * closed like any descriptor.
 */
package androidx.media3.effect;

import android.hardware.SyncFence;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import androidx.media3.common.util.ExperimentalApi;

import com.google.common.base.Preconditions;

import java.io.IOException;

@ExperimentalApi
public class SyncFenceCompat implements AutoCloseable {

    private final ParcelFileDescriptor a;

    private SyncFenceCompat(ParcelFileDescriptor fileDescriptor) {
        this.a = fileDescriptor;
    }

    /**
     * The constructor is private and, in this class, only this factory calls it, pulling the
     * descriptor from the fence's parcelled form.
     */
    public static SyncFenceCompat b(SyncFence syncFence) {
        return new SyncFenceCompat(c(syncFence));
    }

    // Reads the fence's file descriptor back out of its parcelled form.
    private static ParcelFileDescriptor c(SyncFence syncFence) {
        Parcel parcel = Parcel.obtain();
        try {
            syncFence.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            // The boolean written ahead of the descriptor is read first, so the position lands on
            // the descriptor.
            Preconditions.A(parcel.readBoolean());
            ParcelFileDescriptor parcelFileDescriptor = parcel.readFileDescriptor();
            return parcelFileDescriptor;
        } finally {
            // Recycled in finally, so the parcel goes back to the pool on failure too.
            parcel.recycle();
        }
    }

    // Waits up to the given time for the fence to signal.
    public boolean a(int timeoutMs) throws ErrnoException {
        StructPollfd[] pollfds = {new StructPollfd()};

        pollfds[0].fd = a.getFileDescriptor();
        pollfds[0].events = (short) OsConstants.POLLIN;
        pollfds[0].revents = 0;
        int poll;
        poll = Os.poll(pollfds, timeoutMs);

        // poll returns how many descriptors are ready; with one entry, 1 means the fence signalled
        // and 0 means the timeout passed.
        return poll == 1;
    }

    @Override
    public void close() throws IOException {
        a.close();
    }
}
