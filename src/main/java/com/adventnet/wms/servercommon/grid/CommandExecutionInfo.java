package com.adventnet.wms.servercommon.grid;

import java.util.Hashtable;

/**
 * The result of a command run through the admin server (DC.executeCommand). The admin answers
 * {"command": ..., "replace-map": {...}, "status": <int>, "result": ...}; status 1 = failed here, 2 = no answer.
 */
public class CommandExecutionInfo {

	private final String command;
	private final Hashtable<String, String> replaceMap;
	private final int status;
	private final String result;

	public CommandExecutionInfo(String command, Hashtable<String, String> replaceMap, int status, String result) {
		this.command = command;
		this.replaceMap = replaceMap;
		this.status = status;
		this.result = result;
	}

	@SuppressWarnings("unchecked")
	public CommandExecutionInfo(Hashtable adminResponse) {
		this((String) adminResponse.get("command"), (Hashtable<String, String>) adminResponse.get("replace-map"),
				Integer.parseInt(String.valueOf(adminResponse.get("status"))), (String) adminResponse.get("result"));
	}

	public String getCommand() {
		return command;
	}

	public Hashtable<String, String> getReplaceMap() {
		return replaceMap;
	}

	public int getStatus() {
		return status;
	}

	public String getResult() {
		return result;
	}
}
