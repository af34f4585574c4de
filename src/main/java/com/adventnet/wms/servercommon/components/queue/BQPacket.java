/*
 * Holds one queue packet made of an ID, a long named fa, a file path and a payload. It flattens
 * them into a length-prefixed byte array that BQPacketizer.getDataFromPacket reads back.
 */
package com.adventnet.wms.servercommon.components.queue;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class BQPacket implements Serializable{
	
	long fa = 0;
	byte[] data = null;
	long packetId = -1; 
	byte[] filePath = null;
	
	public BQPacket(long packetId, long fa, byte[] filePath, byte[] data) {
		this.packetId = packetId;
		this.fa = fa;
		this.filePath = filePath;
		this.data = data;
	}
	
    public void setPacketId(long packId)
    {
    	packetId = packId;
    }

    public void setFilePath(byte[] filePath)
    {
    	this.filePath = filePath;
    }

    public void setData(byte[] data)
    {
    	this.data = data;
    }

    public int getDataLength() 
    {
    	// Null arrays count as length zero here, so callers need no null checks of their own.
    	if(data != null) 
    	{
    		return data.length;
    	}
    	return 0;
    }

    public int getFilePathLenght() 
    {
    	if(filePath != null) 
    	{
    		return filePath.length;
    	}
    	return 0;
    }

    public byte[] getData() 
    {
    	return data;
    }

    public byte[] getFilePathData() 
    {
    	return filePath;
    }

    public byte[] getCompletePacketData() throws Exception
    {
    	ByteBuffer bb = null;
    	int filePathLenth = getFilePathLenght();
    	int dataLenth = getDataLength();
    	// The size covers the two longs, the two length ints and both arrays; e.g. a 10-byte path
    	// and 100-byte data give 8+8+4+10+4+100 = 134 bytes.
    	bb = ByteBuffer.allocate(8 + 8 + 4 + filePathLenth + 4 + dataLenth); 
    	/*
    	 * long - 8 bytes - packetID
         * long - 8 bytes - fa
    	 * int - 4 bytes - filePath length
    	 * n bytes - filePath 
    	 * int - 4 bytes - data length
    	 * n bytes - data 
    	 */
    	bb.putLong(packetId);
    	bb.putLong(fa);

    	bb.putInt(filePathLenth);
    	// Null and empty arrays serialize the same way, as a zero length with no bytes after it.
    	if(filePathLenth > 0) 
    	{
    		bb.put(getFilePathData());
    	}
    	
    	bb.putInt(dataLenth);
    	if(dataLenth > 0) 
    	{
    		bb.put(getData());
    	}
    	// The buffer is filled to exactly its capacity, so the backing array is the whole packet.
    	return bb.array();
    }
}
