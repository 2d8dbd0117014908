package com.beldaza.devices;

import com.beldaza.content.SimpleIPLocator;
import com.beldaza.rf.Frame;
import com.beldaza.rf.Packet;

/**
 * Device handle built on a locator. A zero native pointer makes the SimpleIP constructor throw
 * NullPointerException.
 */
public final class AirSend extends SimpleIP {
	private native static long cpp_new(SimpleIPLocator locator);
	/**
	 * buildConfigOOK : Builds an OOK configuration in bytes.
	 * @param mhz - Frequency
	 * @param baudrate - Baudrate
	 * @param txOption - Transmission option
	 * @param txRepetition - Frame repetition count
	 * @return The config in bytes
	 */
    public static native byte[] buildConfigOOK(int mhz, int baudrate, boolean txOption, int txRepetition);

    public AirSend(SimpleIPLocator locator) {
        super(cpp_new(locator));
    }
    
    /**
     * getConfiguration : Reads the current configuration in bytes
     * (see buildConfigOOK)
     */
    public native byte[] getConfiguration();
    /**
     * Takes bytes in the layout that buildConfigOOK builds and getConfiguration returns.
     */
    public native void setConfiguration(byte[] config);
    
    public native int getOscillator();
    
    /**
     * Reads the transmitter power table.
     * @return The power table in bytes
     */
    public native byte[] getPowerTable();
    /**
     * Changes the transmitter power table.
     */
    public native void setPowerTable(byte[] config);
    
    /**
     * Adds a packet to the message store.
     * @param val : The packet to add
     * @return True if success
     * @throws SimpleIPException
     */
    public native boolean storePut(Packet val) throws SimpleIPException;
    
    /**
     * Counterpart of storePut; removes a packet from the message store.
     */
    public native boolean storeDel(Packet val) throws SimpleIPException;
    
    /**
     * Reads the store entry at the given index into the packet.
     */
    public native boolean storeGet(int indice, Packet val);
    
    /**
     * Reads a store entry into the packet.
     */
    public native boolean storeGet(Packet val);
    
    /**
     * Maximum number of entries the store can hold.
     */
    public native int storeCapacity();
    
    /**
     * Number of entries currently held, as opposed to storeCapacity.
     */
    public native int storeSize();
    
    
    public native int getBlockingTimeout();
    
    /**
     * The value is in milliseconds, as the parameter name says.
     */
    public native void setBlockingTimeout(int ms);
    
    /**
     * open: Opens the AirSend
     */
    public native boolean open() throws SimpleIPException;
    /**
     * The highSpeed flag is chosen here and again for each read and write call.
     */
    public native boolean open(boolean highSpeed) throws SimpleIPException;
    
    /**
     * Writes data to the AirSend buffer
     */
    public native int write(byte[] data, boolean highSpeed) throws SimpleIPException;
    
    /**
     * Reads the AirSend buffer
     * @param maxCount : max count to get
     * @return The buffer bytes
     */
    public native byte[] read(int maxCount, boolean highSpeed) throws SimpleIPException;
    public native boolean read(Frame frame, boolean highSpeed) throws SimpleIPException;
    public native int readIlluminance() throws SimpleIPException;
    public native double readTemperature() throws SimpleIPException;
    public native boolean write(Frame frame, int count) throws SimpleIPException;
}
