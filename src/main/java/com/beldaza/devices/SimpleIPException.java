/*
 * IOException whose error code lives in a native object. The public constants name the codes, and
 * toString turns the code into text through native code.
 */
package com.beldaza.devices;

import com.beldaza.BeldazaSDK;

import java.io.IOException;

public class SimpleIPException extends IOException {

    private static final long serialVersionUID = -2898846094298037173L;

    static {
        BeldazaSDK.isLoaded();
    }

    public static int NONE = 255;
    public static int UNKNOWN = 0;
    public static int CONNECTION_LOST = 1;
    public static int RESPONSE_LOST = 2;
    public static int WRONG_PASSWORD = 3;
    public static int BUSY = 4;
    public static int CLOSED = 5;
    public static int DATA_LIMIT = 6;
    public static int TIMEOUT = 7;

    private SimpleIPException(String code) {
        // An unparsable or null string leaves the code at NONE, which is 255, so construction
        // never fails on bad text; the string "7" gives TIMEOUT.
        int c = NONE;
        try {
            c = Integer.parseInt(code);
        } catch (Exception e) {
        }
        _ptr = cpp_new(c);
    }

    public SimpleIPException(int code) throws UnsatisfiedLinkError {
        _ptr = cpp_new(code);
    }

    private native void cpp_delete(long ptr);

    private static native long cpp_new(int code);

    private long _ptr;

    protected native void finalize() throws Throwable;

    public native boolean equals(Object object);

    public native int hashCode();

    public static native String toString(int code);

    public String toString() {
        return "com.beldaza.devices.SimpleIPException: " + toString(getCode());
    }

    public native int getCode();
}
