/*
 * Wraps a native RF packet behind the handle in _ptr: constructors obtain it from native cpp_new
 * overloads, the getters, equals and hashCode read through it, and finalize is itself native.
 * Static native helpers answer per-protocol questions by id or name without an instance, and the
 * public constants give the numeric protocol ids and command codes.
 */
package com.beldaza.rf;

import com.beldaza.BeldazaSDK;

public class Packet {
	static{
		BeldazaSDK.isLoaded();
	}

	public static final int Protocol_PT2262 = 0x0328;
	public static final int Protocol_EV1527 = 0x0320;
	public static final int Protocol_EV1527_1 = 0x0321;
	public static final int Protocol_OTI = 0x0330;
	public static final int Protocol_DOOYA = 0x0340;
	public static final int Protocol_MTH = 0x1333;
	public static final int Protocol_RFY = 0x3660;
	public static final int Protocol_ASA = 0x3661;
	public static final int Protocol_V2E = 0x3380;
	public static final int Protocol_B12 = 0x1308;
	public static final int Protocol_B12_1 = 0x1309;
	public static final int Protocol_GT7000 = 0x1310;
	public static final int Protocol_B24 = 0x1320;
	public static final int Protocol_WSR = 0x6390;
	public static final int Protocol_EQT = 0x1340;
	public static final int Protocol_GSA = 0x1370;
	public static final int Protocol_HCTEL = 0x1350;
	public static final int Protocol_X10 = 0x530;
	public static final int Protocol_EVF = 0x550;
	public static final int Protocol_DIO = 0x570;
	public static final int Protocol_AVD = 0x3360;
	public static final int Protocol_BLYP0 = 0x3363;
	public static final int Protocol_ATR = 0x0520;
	public static final int Protocol_FLOR = 0x2360;
	public static final int Protocol_FLOX = 0x2361;

	/**
	 * Command codes: the named actions occupy 0x0 to 0x6 and the numbered commands start at 0x10.
	 */
	public static final int Command_OFF = 0x0;
	public static final int Command_ON = 0x1;
	public static final int Command_PROG = 0x2;
	public static final int Command_STOP = 0x3;
	public static final int Command_DOWN = 0x4;
	public static final int Command_UP = 0x5;
	public static final int Command_TOGGLE = 0x6;
	public static final int Command_0 = 0x10;
	public static final int Command_1 = 0x11;
	public static final int Command_2 = 0x12;
	public static final int Command_3 = 0x13;

	private long _ptr;

	/**
	 * A zero handle from cpp_new surfaces here as a NullPointerException.
	 */
	private Packet(long cplusplusObject){
		_ptr = cplusplusObject;
		if(_ptr==0)
			throw new NullPointerException();
	}

	@Override
	protected native void finalize() throws Throwable;

	private native void cpp_delete(long cplusplusObject);
	public native int getProtocolId();
	public native long getSourceAddress();
	public native int getCommand();
	public native int getValue();
	public native int getRollingCounter();
	/**
	 * Equality and hashing are both decided natively, so distinct Packet instances may compare
	 * equal and act as the same map key.
	 */
	@Override
	public native int hashCode();
	@Override
	public native boolean equals(Object packet);

	private static native long cpp_new(int protoId, long sourceAddress, int command, int counter);

	/**
	 * Without a counter argument the packet is created with counter 0.
	 */
	public Packet(int protoId, long sourceAddress, int command) throws UnsatisfiedLinkError{
		this(cpp_new(protoId, sourceAddress, command, 0));
	}
	public Packet(int protoId, long sourceAddress, int command, int counter) throws UnsatisfiedLinkError{
		this(cpp_new(protoId, sourceAddress, command, counter));
	}
	
	private static native long cpp_new(long o);
	/**
	 * Does not chain the private constructor, so a zero handle throws UnsatisfiedLinkError
	 * instead; o must not be null, as o._ptr is read directly.
	 */
	public Packet(Packet o) throws UnsatisfiedLinkError{
		_ptr = cpp_new(o._ptr);
		if(_ptr==0)
			throw new UnsatisfiedLinkError();
	}
	
	/**
	 * Lookups keyed by protocol id or name, needing no Packet instance.
	 */
	public static native boolean hasCounter(int protoId);
	public static native long generateAddress(int protoId);
	public static native String getProtocolName(int protoId);
	public static native boolean isCopyable(int protoId);
	public static native int getProtocolId(String protoName);
	public static native int[] getList();
};
