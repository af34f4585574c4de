/*
 * Declares the contract shared by the serialization back ends: atomic file and byte-array
 * conversions, plus a stream sequence of open, repeated read or write, then close. It also holds
 * the type names the factory matches and the three operation modes.
 */
package com.adventnet.wms.servercommon.serialization;

public abstract class WMSSerialization {

	public static final String TYPE_FST = "FST";
	public static final String TYPE_JDK = "JDK";

	/**
	 * Constructors validate these values through isValidMode.
	 */
	public static final int MODE_ATOMIC = 0;
	public static final int MODE_READSTREAM = 1;
	public static final int MODE_WRITESTREAM = 2;

	public abstract void saveToFile(String filePath, Object obj) throws Exception;

	public abstract Object loadFromFile(String filePath) throws Exception;

	public abstract void openStream(String filePath) throws WMSSerializationException;

	public abstract void writeObject(Object obj) throws WMSSerializationException;

	public abstract Object readObject() throws WMSSerializationException;

	public abstract void closeStream() throws WMSSerializationException;

	public abstract byte[] toBytes(Object obj) throws WMSSerializationException;

	public abstract Object toObject(byte[] byteArray) throws WMSSerializationException;

	/**
	 * Returns true for exactly 0, 1 and 2; for example, -1 gives false.
	 */
	public static boolean isValidMode(int mode) {
		switch (mode) {
		case MODE_ATOMIC:
		case MODE_READSTREAM:
		case MODE_WRITESTREAM:
			return true;
		default:
			return false;
		}
	}
}
