package com.adventnet.wms.common.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class CommonWMSUtil {

	/**
	 * True when Java serialization can write the whole object graph.
	 */
	public static boolean isSerializable(Object obj) {
		try (ObjectOutputStream out = new ObjectOutputStream(OutputStream.nullOutputStream())) {
			out.writeObject(obj);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
