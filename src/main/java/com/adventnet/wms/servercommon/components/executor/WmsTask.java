/*
 * Contract for a unit of work that receives one untyped request object.
 */
package com.adventnet.wms.servercommon.components.executor;

public interface WmsTask {

	public void handle(Object request) ;

}
