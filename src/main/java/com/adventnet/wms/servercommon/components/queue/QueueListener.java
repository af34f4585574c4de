/*
 * Base for callbacks tied to one queue file: it keeps the file's path and name, and subclasses
 * must handle add and remove events.
 */
package com.adventnet.wms.servercommon.components.queue;

public abstract class QueueListener {
	
	private String filePath = null;
	private String fileName = null;

	public QueueListener(String filePath, String fileName) {
		this.fileName = fileName;
		this.filePath = filePath;
	}

	public abstract void onAdd();
	
	public abstract void onRemove();
	
	public String getFilePath() {
		return filePath;
	}

	public String getFileName() {
		return fileName;
	}
}
