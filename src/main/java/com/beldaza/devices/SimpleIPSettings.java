/*
 * Device handle, built from a locator, for reading and writing a device's network settings through
 * native calls: a packed configuration int, the IPv4 address, mask and gateway, the hostname and
 * the password.
 */
package com.beldaza.devices;

import com.beldaza.content.SimpleIPLocator;

public class SimpleIPSettings extends SimpleIP {
    private native static long cpp_new(SimpleIPLocator locator);

    public SimpleIPSettings(SimpleIPLocator locator) {
        super(cpp_new(locator));
    }

    /**
     * Builds, from three flags, an int of the kind that writeConfig takes.
     */
    public static native int buildConfig(boolean gateway, boolean static_ip, boolean mdns);

    public native int readConfig() throws SimpleIPException;

    public native boolean writeConfig(int config) throws SimpleIPException;

    /**
     * @return IP V4 address as bytes
     */
    public native byte[] readIPv4Address() throws SimpleIPException;

    public native int readIPv4Mask() throws SimpleIPException;

    public native byte[] readIPv4GatewayAddress() throws SimpleIPException;

    public native boolean writeIPv4(byte[] ip, int mask, byte[] gateway) throws SimpleIPException;

    public native String readHostname() throws SimpleIPException;

    public native boolean writeHostname(String hostname) throws SimpleIPException;

    public native boolean writePassword(byte[] pswd) throws SimpleIPException;
}
