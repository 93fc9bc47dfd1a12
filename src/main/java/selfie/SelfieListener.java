/*
 * After each insert, LockedItemStore.insertSelfie calls exactly one of these methods, provided a
 * listener is set.
 */
package selfie;

/**
 * Told when an intruder selfie has been stored.
 */
public interface SelfieListener {

    void onSelfieSaved(String filePath, String fileTime, String appLabel);

    void onSelfieError();
}
