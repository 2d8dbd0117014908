/*
 * Device handle created from a local IP address in bytes, with one added native call that writes a
 * factory password and returns an int.
 */
package com.beldaza.devices;

public class SimpleIPUpdater extends SimpleIP {
    private native static long cpp_new(byte[] localIp);

    public SimpleIPUpdater(byte[] localIp) throws UnsatisfiedLinkError {
        super(cpp_new(localIp));
    }

    /**
     * Writes a default password
     */
    public native int writeFactoryPassword();
}
