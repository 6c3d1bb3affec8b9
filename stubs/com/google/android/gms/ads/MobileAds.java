/* Stand-in for Google Mobile Ads (not served here): SDK start, and the one test hook by which a test serves an ad. */
package com.google.android.gms.ads;

import android.content.Context;
import java.util.ArrayDeque;

public class MobileAds {
    private static final ArrayDeque<String> served = new ArrayDeque<>();

    public static void initialize(Context context) {}

    /** Test hook: the next native, banner or interstitial load fills with an ad of this headline. */
    public static void serveNextAd(String headline) { served.add(headline); }

    /** Used by the stand-ins: the served headline for this load, or null (no ad server, so no fill). */
    public static String takeServed() { return served.poll(); }

    public static void post(Runnable r) { new android.os.Handler(android.os.Looper.getMainLooper()).post(r); }
}
