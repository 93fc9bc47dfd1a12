/*
 * Entry's fields are public and final, set once by its constructor in the order path, time,
 * appName.
 */
package model;

/**
 * Holds {@link Entry}, one intruder selfie as LockedItemStore keeps it.
 */
public class ThemeItem {

    public static class Entry {
        public final String path, time, appName;

        public Entry(String path, String time, String appName) {
            this.path = path;
            this.time = time;
            this.appName = appName;
        }
    }
}
