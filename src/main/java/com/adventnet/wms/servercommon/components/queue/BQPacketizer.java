/*
 * Builds BQPacket objects either from raw fields or by parsing the byte layout that
 * BQPacket.getCompletePacketData writes.
 */
package com.adventnet.wms.servercommon.components.queue;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BQPacketizer {
	
	private static Logger logger = Logger.getLogger(BQPacketizer.class.getName());
	
	public static BQPacket getDataFromPacket(byte[] packetData) {
		
		ByteBuffer bb = ByteBuffer.wrap(packetData);
		int position = 0;
		// Reads use absolute offsets tracked in position. If the buffer is too short for a field,
		// the exception leaves this method, because only the constructor call is inside the try.
		long packetId = bb.getLong(position);
		position += 8;
		
		long fa = 0;
		byte[] filePathData = new byte[0];
		byte[] data = new byte[0];
		
		fa = bb.getLong(position);
		position += 8;
		
		int filePathLenth = bb.getInt(position);
		position += 4;
		if(filePathLenth > 0) {
			// The bulk get reads from the buffer's current position, so the position is moved to
			// the tracked offset first.
			bb.position(position);
			filePathData = new byte[filePathLenth];
			bb.get(filePathData,0,filePathLenth);
			position += filePathLenth;
		}

		int dataLenth = bb.getInt(position);
		position += 4;
		if(dataLenth > 0) {
			bb.position(position);
			data = new byte[dataLenth];
			bb.get(data,0,dataLenth);
			position += dataLenth;
		}
		try {
			return new BQPacket(packetId, fa, filePathData, data);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"HB_ERR Error while converting to BQPacket",e);
		}

		return null;
	}

	public static BQPacket getPacketFromData(long packetId, long flag, String filePath, byte[] data) {
		try {
			// A null filePath makes getBytes throw; that exception is caught and logged, and null
			// is returned.
			return new BQPacket(packetId, flag, filePath.getBytes("UTF-8"), data);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"HB_ERR Error while converting to BQPacket",e);
		}

		return null;
	}
			

}
