package com.adventnet.wms.servercommon.components.backup.wdb;

import com.adventnet.wms.servercommon.wdb.engine.WDBDataInputStream;
import com.adventnet.wms.servercommon.wdb.engine.WDBDataOutputStream;
import com.adventnet.wms.servercommon.wdb.engine.WDBRecordBinding;

import java.io.IOException;

/**
 * Binding of String records (BackupDB's column families, and any WDB of Strings), written as a long UTF string.
 */
public class StringRecordBinding extends WDBRecordBinding {

	@Override
	public void objectToDBEntry(Object obj, WDBDataOutputStream dos) throws IOException {
		dos.writeLongUTF((String) obj);
	}

	@Override
	public Object dbEntryToObject(WDBDataInputStream dis) throws IOException {
		return dis.readLongUTF();
	}
}
