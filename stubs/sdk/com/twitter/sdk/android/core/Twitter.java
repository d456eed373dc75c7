/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.core). Its sign-in needs the Twitter app or
 * Twitter's web sign-in, neither of which is on this host; this stand-in keeps the configuration
 * and plays the sign-in with identity.OAuthActivity (see identity.TwitterAuthClient).
 */
package com.twitter.sdk.android.core;

public final class Twitter {

    private static volatile TwitterConfig config;

    private Twitter() {
    }

    public static void initialize(TwitterConfig config) {
        Twitter.config = config;
    }

    /** The configuration given to initialize; throws before that, like the real kit. */
    public static TwitterAuthConfig getAuthConfig() {
        if (config == null) {
            throw new IllegalStateException("Must initialize Twitter before signing in");
        }
        return config.authConfig;
    }
}
