package com.beldaza.tools;

import com.beldaza.BeldazaSDK;

public final class Binary
{
	static
	{
		// Initialises BeldazaSDK before any native method here runs.
		BeldazaSDK.isLoaded();
	}
	public static native boolean is(String binString);
	public static native byte[] toBytes(String binString);
	public static native String fromBytes(byte[] bytes);
}
