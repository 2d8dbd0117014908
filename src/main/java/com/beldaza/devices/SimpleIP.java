/*
 * Base class for native device handles. Each subclass creates a native object from its own
 * arguments and passes its address to this constructor, which rejects 0. The handle's methods are
 * native, and the exceptions flag is only stored and returned here.
 */
package com.beldaza.devices;

import com.beldaza.BeldazaSDK;

public class SimpleIP {
    static {
        BeldazaSDK.isLoaded();
    }

    private native void cpp_delete(long ptr);

    private long _ptr;

    private boolean _exceptions = true;

    protected SimpleIP(long ptr) {
        _ptr = ptr;
        if (_ptr == 0) throw new NullPointerException();
    }

    public void finalize() {
        // The field is zeroed before the native delete, so the handle is not left holding a
        // deleted address.
        final long ptr = _ptr;
        _ptr = 0;
        cpp_delete(ptr);
    }

    public native boolean isLocalConnected();

    public native int getVersion();

    public native int getTimeout();

    public native void setTimeout(int timeout);

    public native SimpleIPException getLastException();

    public native int getDataSizeLimit();

    public native boolean isOpen();

    public native void close();

    public native boolean getLock();

    public native void setLock(boolean lock);

    public void setExceptions(boolean exceptions) {
        _exceptions = exceptions;
    }

    public boolean getExceptions() {
        return _exceptions;
    }
}
