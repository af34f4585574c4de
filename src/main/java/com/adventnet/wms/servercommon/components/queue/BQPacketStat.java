/*
 * Collects timing, size, outcome and worker-thread details for one buffered-queue packet through
 * plain setters, and turns them into a string map for reporting.
 */
package com.adventnet.wms.servercommon.components.queue;

import java.util.Hashtable;

public class BQPacketStat {

	/**
	 * All fields keep their defaults of zero, false or null until they are set.
	 */
	private long startTime;
	private long fileLoadTime;
	private long fileSize;
	private long ackTime;
	private long transferStartTime;
	private long transferTime;
	private boolean status;
	private int errorCode;
	private String errorMsg;
	private String workingThreadName;
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setFileLoadTime(long fileLoadTime) {
		this.fileLoadTime = fileLoadTime;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setAckTime(long ackTime) {
		this.ackTime = ackTime;
	}

	public void setTransferStartTime(long transferStartTime) {
		this.transferStartTime = transferStartTime;
	}

	/**
	 * transferTime has no getter; getStat is the only place it is read.
	 */
	public void setTransferTime(long transferTime) {
		this.transferTime = transferTime;
	}

	/**
	 * Stores into workingThreadName, which only getWorkerThreadName returns; getStat does not
	 * include it.
	 */
	public void setWorkerThreadName(String threadName) {
		this.workingThreadName = threadName;
	}
	
	public void setStatus(boolean status) {
		this.status = status;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getFileLoadTime() {
		return fileLoadTime;
	}

	public long getFileSize() {
		return fileSize;
	}

	public long getAckTime() {
		return ackTime;
	}

	public long getTransferStartTime() {
		return transferStartTime;
	}

	public String getWorkerThreadName() {
		return workingThreadName;
	}

	public boolean getStatus() {
		return status;
	}
	
	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * Every value is converted by string concatenation, so an unset errorMsg appears as the text
	 * null instead of tripping the Hashtable's null check. transferStartTime and the thread name
	 * are left out. Keys mix cases, so readers must use transferTime and errorMsg exactly as
	 * written.
	 */
	public Hashtable<String, String> getStat() {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("starttime", ""+this.startTime);
		ht.put("fileloadtime", ""+this.fileLoadTime);
		ht.put("filesize", ""+this.fileSize);
		ht.put("acktime", ""+this.ackTime);
		ht.put("transferTime", ""+this.transferTime);
		ht.put("status", ""+this.status);
		ht.put("errorcode", ""+this.errorCode);
		ht.put("errorMsg", ""+this.errorMsg);
		return ht;
	}
	
}
