/* Stand-in for Google Mobile Ads (not served here): the value of a paid ad event. */
package com.google.android.gms.ads;

public final class AdValue {
    private final long micros;
    private final String currency;

    public AdValue(long micros, String currency) { this.micros = micros; this.currency = currency; }

    public long getValueMicros() { return micros; }
    public String getCurrencyCode() { return currency; }
}
