/*
 * Java handle to a native locator object. Its settings (url, remote host and port, protocol,
 * timeout, ip, password, and the gateway and lock flags) are read and written through native
 * accessors, and equals and hashCode are native too. Each call works on the object referenced by
 * _ptr.
 */
package com.beldaza.content;

import com.beldaza.BeldazaSDK;

public class SimpleIPLocator {
	static {
		// Runs once when the class is initialised, before any native method here is called.
		BeldazaSDK.isLoaded();
	}
	
	private native static long cpp_new();
	private native static long cpp_new(String url);
	private native static long cpp_new(long other);
	private native void cpp_delete(long ptr);
	/**
	 * Address of the native object. Any constructor that gets 0 throws, so a built instance never
	 * holds 0.
	 */
	private long _ptr;
	
	public SimpleIPLocator() throws UnsatisfiedLinkError
	{
		_ptr = cpp_new();
		if (_ptr == 0) throw new NullPointerException();
	}
	
	public SimpleIPLocator(String url) throws UnsatisfiedLinkError
	{
		_ptr = cpp_new(url);
		if (_ptr == 0) throw new UnsatisfiedLinkError();
	}
	
	public SimpleIPLocator(SimpleIPLocator locator) throws UnsatisfiedLinkError
	{
		// Builds a new native object from the other locator's handle; a null locator throws
		// NullPointerException here.
		_ptr = cpp_new(locator._ptr);
		if (_ptr == 0) throw new UnsatisfiedLinkError();
	}
	
	protected native void finalize() throws Throwable;
	
	public native boolean equals(Object obj);
	public native int hashCode();
	public native String getUrl();
	public native void setUrl(String url);
	public native String getRemoteHost();
	public native void setRemoteHost(String host);
	public native int getRemotePort();
	public native void setRemotePort(int port);
	public native int getProtocol();
	public native void setProtocol(int proto);
	public native int getTimeout();
	public native void setTimeout(int timeout);
	public native String getIp();
	public native void setIp(String ip);
	public native void setIp(byte[] ip);
	public native String getPassword();
	public native void setPassword(String password);
	public native void setPassword(byte[] password);
	public native boolean getGateway();
	public native void setGateway(boolean gateway);
	public native boolean getLock();
	public native void setLock(boolean lock);
}
