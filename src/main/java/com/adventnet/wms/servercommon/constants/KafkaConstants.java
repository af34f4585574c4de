/*
 * Three enums naming sync or async modes for producers and consumer dispatch, and the consumer
 * kinds.
 */
package com.adventnet.wms.servercommon.constants;

public class KafkaConstants {
	
	public enum ProducerType{
		ASYNC,
		SYNC   
	}
	
	public enum ConsumerType{
	 	SIMPLE,
		HIGHLEVEL
	}
	
	public enum ConsumerDispatchType{
		SYNC,
		ASYNC	
	}
}
