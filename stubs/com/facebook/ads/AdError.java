/*
 * Stand-in for Facebook Audience Network (com.facebook.ads, an ad service, not served): only the
 * members the app calls. No ad ever loads: every native load reports an error.
 */
package com.facebook.ads;

/**
 * Holds only a message; the SDK's AdError also has an error code.
 */
public class AdError {
    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
