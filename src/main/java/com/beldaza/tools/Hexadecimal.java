package com.beldaza.tools;

import com.beldaza.BeldazaSDK;

public final class Hexadecimal
{
	static
	{
		// Initialises BeldazaSDK before any native method here runs.
		BeldazaSDK.isLoaded();
	}
	public static native boolean is(String hexString);
	public static native byte toByte(char hexSymbol);
	public static native byte[] toBytes(String hexString);
	public static native String fromBytes(byte[] bytes);
}
