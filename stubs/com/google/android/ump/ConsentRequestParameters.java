/* Stand-in for Google UMP consent (not served here): request parameters. */
package com.google.android.ump;

public class ConsentRequestParameters {
    private final ConsentDebugSettings debug;

    private ConsentRequestParameters(ConsentDebugSettings debug) { this.debug = debug; }

    public ConsentDebugSettings getConsentDebugSettings() { return debug; }

    public static class Builder {
        private ConsentDebugSettings debug;

        public Builder setConsentDebugSettings(ConsentDebugSettings s) { debug = s; return this; }
        public ConsentRequestParameters build() { return new ConsentRequestParameters(debug); }
    }
}
