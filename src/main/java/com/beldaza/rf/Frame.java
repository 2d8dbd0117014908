/*
 * Holds a handle to a native frame object: each public constructor gets the handle from a native
 * cpp_new overload and passes it to the private constructor, which rejects zero, the native
 * getters read the frame through it, and finalize hands it to cpp_delete.
 */
package com.beldaza.rf;

import com.beldaza.BeldazaSDK;

public class Frame {
	static{
		BeldazaSDK.isLoaded();
	}

	static final int Modulation_OOK = 0;
	static final int Coding_NRZ = 0;

	private long _ptr;
	
	private Frame(long cplusplusObject){
		_ptr = cplusplusObject;
		if(_ptr==0)
			throw new NullPointerException();
	}
	
	// Releases the native object
	@Override
    public void finalize()
    {
		// The field is zeroed before deletion so the instance keeps no handle to an object that
		// has been freed.
		long tmp = _ptr;
		_ptr = 0;
		cpp_delete(tmp);
    }
	private native void cpp_delete(long cplusplusObject);
	public native int getFrequency();
	public native int getModulation();
	public native int getPeriodUs();
	public native int getCoding();
	public native byte[] getData();
	public native int getDataBitsSize();
	public native int getPacketCount();
	public native Packet getPacket(int index);

	private static native long cpp_new();
	public Frame() throws UnsatisfiedLinkError{
		this(cpp_new());
	}
	public Frame(Frame o) throws UnsatisfiedLinkError{
		this(cpp_new(o._ptr));
	}
	public Frame(Packet packet) throws UnsatisfiedLinkError{
		this(cpp_new(packet));
	}
	private static native long cpp_new(long o);
	private static native long cpp_new(Packet packet);
}
