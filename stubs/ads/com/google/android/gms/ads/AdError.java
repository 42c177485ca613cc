/* Stand-in for the mobile-ads SDK (not served here): only the members the app calls. */
package com.google.android.gms.ads;

public class AdError {
    final int code;
    final String message;

    /**
     * The SDK's constructor also takes a domain; this one has none.
     */
    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
