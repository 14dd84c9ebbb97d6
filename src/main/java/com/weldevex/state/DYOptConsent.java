package com.weldevex.state;

/**
 * The user's consent to tracking. Plain ints, since the value is kept in the serialized DYState
 * and sent to the server as "1" (in) or "0" (out): never change these values.
 */
public class DYOptConsent {
    public static final int OPT_OUT = 0;
    public static final int OPT_IN = 1;
}
