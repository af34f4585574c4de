package com.adventnet.wms.servercommon;

/**
 * 
 * Types of params in registration
 * 
 */
public class RegisterTypes {

	/**Creates new session*/
	public static final String NEW="new";
	/**Auto registration with IP and port*/
	public static final String AUTO_REG="autoreg";
	/**Takes over session*/
	public static final String REASSOC="reasso";
	/**Validates reg by account ID*/
	public static final String REVALIDATE="reval";
	/**Rebuilds session and revalidates*/
	public static final String REBUILDSESSION="rebuildsess";
	/**Attaches MP to existing session*/
	public static final String ATTACH="attach";
	/**Re authentication of existing sessions*/
	public static final String RE_AUTH="reauth";
}
