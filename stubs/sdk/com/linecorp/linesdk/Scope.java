/*
 * Stand-in for the LINE SDK (see auth.LineLoginApi): a permission asked for at sign-in.
 */
package com.linecorp.linesdk;

public final class Scope {
    public static final Scope PROFILE = new Scope("profile");

    private final String code;

    private Scope(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
