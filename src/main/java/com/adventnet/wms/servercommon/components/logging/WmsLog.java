/*
 * Holds one log record as a header map for fields such as "opr", a data map for the record's
 * content, and a creation time. wrap turns it into a plain Hashtable keyed "header", "data" and
 * "ctime". The Hashtable constructor reads that shape back and keeps the stored ctime when
 * present.
 */
package com.adventnet.wms.servercommon.components.logging;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.logging.util.LoggingUtil;

import java.io.Serializable;
import java.util.Hashtable;

public class WmsLog implements Serializable {

	/**
	 * -1 is only the field default, and each constructor replaces it.
	 */
	private long ctime = -1;
	private Hashtable data = new Hashtable();
	private Hashtable header = new Hashtable();

	public WmsLog() {

		this.ctime = LoggingUtil.getTimeStamp();

	}

	public WmsLog(Hashtable log) {

		// The maps are taken as given, not copied, so changes through either reference are shared.
		// A missing key leaves the field null.
		this.header = (Hashtable) log.get("header");
		this.data = (Hashtable) log.get("data");

		if (log.containsKey("ctime")) {

			// The stored value must be a Long, since any other type fails the cast.
			this.ctime = (Long) log.get("ctime");
		} else {
			this.ctime = LoggingUtil.getTimeStamp();
		}

	}

	@Override
	public String toString() {

		// The header is left out of the string form.
		return "data=" + HttpDataWraper.getString(data) + " ctime=" + ctime;

	}

	public Hashtable wrap() {

		Hashtable log = new Hashtable();
		log.put("header", header);
		log.put("data", data);
		log.put("ctime", ctime);

		return log;

	}

	public void setOpr(String value) {

		header.put("opr", value);
	}

	public String getOpr() {

		return (String) header.get("opr");
	}

	public void putHeader(String key, Object value) {

		header.put(key, value);
	}

	public String getHeader(String key) {

		return (String) header.get(key);
	}

	public Object getHeaderAsObject(String key) {

		return header.get(key);
	}

	public void putData(String key, Object value) {

		data.put(key, value);
	}

	public Object getData(String key) {

		return data.get(key);
	}

	public String getDataAsString(String key) {

		return (String) data.get(key);
	}

	public long getDataAsLong(String key) {

		// Parses the String value, so "1500" gives 1500. A non-numeric or missing value throws
		// NumberFormatException.
		return new Long(getDataAsString(key));
	}

	public long getCreatedTime() {

		return ctime;
	}

	/**
	 * Valid only when data holds all four keys service, prd, category and entityid. Their values
	 * are not checked.
	 */
	public boolean isValidLog() {

		return data.containsKey("service") && data.containsKey("prd") && data.containsKey("category")
				&& data.containsKey("entityid");
	}

}
