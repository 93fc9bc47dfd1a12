/*
 * A callback with one method, whose list element type is left open as a wildcard.
 */
package listeners;

import java.util.ArrayList;

/**
 * Receives the ad rows loaded for a list.
 */
public interface AdsLoadedListener {
    void onAdsLoaded(ArrayList<?> ads);
}
