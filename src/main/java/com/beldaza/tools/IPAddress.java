/*
 * Native checks and conversions between text and byte forms of IPv4 and IPv6 addresses, plus their
 * size limits; loading the class initialises BeldazaSDK first.
 */
package com.beldaza.tools;

import com.beldaza.BeldazaSDK;

public final class IPAddress
{
	static
	{
		// Initialises BeldazaSDK before any native method here runs.
		BeldazaSDK.isLoaded();
	}
	public final static int Addr4Size = 4;
	/**
	 * Equals the C INET_ADDRSTRLEN; 46 below equals INET6_ADDRSTRLEN.
	 */
	public final static int Addr4StrSize = 16;
	public final static int Addr6Size = 16;
	public final static int Addr6StrSize = 46;
	public static native boolean isV4(String ip);
	public static native boolean isV6(String ip);
	public static native boolean isV4(byte[] ip);
	public static native boolean isV6(byte[] ip);
	public static native byte[] toBytes(String ip);
	public static native String fromBytes(byte[] ip);
}
