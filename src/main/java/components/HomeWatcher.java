/*
 * Registers one receiver for the close-system-dialogs broadcast, active between startWatch and
 * stopWatch. The receiver reads the broadcast's reason extra and routes it to the single listener.
 */
package components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/**
 * Reports the Home and Recent-apps keys, which the system announces by closing its dialogs.
 */
public class HomeWatcher {

    public interface OnHomePressedListener {
        void onHomePressed();

        void onRecentAppsPressed();
    }

    private final Context context;
    private OnHomePressedListener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            // Broadcasts that arrive before a listener is set, or that carry no reason, are
            // dropped; reasons other than the two below are ignored.
            if (listener == null || reason == null) return;
            if (reason.equals("homekey")) listener.onHomePressed();
            else if (reason.equals("recentapps")) listener.onRecentAppsPressed();
        }
    };

    public HomeWatcher(Context context) {
        this.context = context;
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        this.listener = listener;
    }

    public void startWatch() {
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS), ContextCompat.RECEIVER_EXPORTED);
    }

    public void stopWatch() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is caught here, so stopWatch may run without a prior startWatch or run twice.
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
        }
    }
}
