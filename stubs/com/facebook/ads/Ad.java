/*
 * Stand-in for Facebook Audience Network (com.facebook.ads, an ad service, not served): only the
 * members the app calls. No ad ever loads: every native load reports an error.
 */
package com.facebook.ads;

/**
 * No methods, unlike the SDK's Ad, which has loadAd and destroy.
 */
public interface Ad {
}
