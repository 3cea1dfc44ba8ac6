package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request: the app only builds one and hands it to AdView, which
 * loads nothing.
 */
public class AdRequest {

    public static class Builder {
        /**
         * Takes no options, unlike the library's builder.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
