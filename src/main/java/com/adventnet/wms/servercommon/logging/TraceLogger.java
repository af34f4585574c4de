package com.adventnet.wms.servercommon.logging;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.qos.QOSClient;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This is a Util class which provides the methods for the functionality of Tracing i.e. Tail and Track.
 * **/
public class TraceLogger {
	private static Logger logger=Logger.getLogger(TraceLogger.class.getName());
	private static boolean isTailingEnabled = false;
	private static boolean isTrackingEnabled = false;
	private static Map<String, List<String>> tailMap = new HashMap();//for tail	
	private static Map<String, List<String>> trackMap = new HashMap();//for track
	
	/**
     * This method is used to update the map objects
     * @param 	trackmap - Map<List<String>> which needs to be updated with new track conf
     * @param 	tailmap	- Map<List<String>> which needs to be updated with new tail conf	
     * @return boolean - Whether the update of trackMap and tailMap objects is successful or not
     */
	public static boolean updateTraceConf(Map<String, List<String>> trackmap, Map<String, List<String>> tailmap){
		try{
			if(trackmap != null){
				trackMap = trackmap;
				if(trackMap.containsKey("*")){
					isTrackingEnabled = true;
				}else{
					isTrackingEnabled = false;
				}
			}
			
			if(tailmap != null){
				tailMap = tailmap;
				if(!tailMap.isEmpty()){
					isTailingEnabled = true;
				}else{
					isTailingEnabled = false;
				}
			}
			logger.info("NS--> Updated trace conf successfully");
			return true;
		}catch(Exception e){
			logger.severe("NS--> Error while updating Trace Conf. Exception: "+e.getMessage());
			return false;
		}
	}
	
	/**
     * This method is used to check the conditions for adding the trace headers (tracklist, taillist) to the event
     * @param 	event - WmsEvent from which rKeys are retrieved for trackList & backTrackList calculated from tailMap  	
     */
	public static void checkAndUpdateTraceMap(WmsEvent event){
		
		List<String> rKeyList = CommonUtil.getList(event.getRKey());
				
		try{
			if(isTrackingEnabled && StatsConf.isIpPresentForStatType("metric")){
				rKeyList.retainAll(trackMap.get("*"));
				event.putHeader("tracklist", HttpDataWraper.getString(rKeyList));
			}
		}catch(Exception exp){
			logger.severe("NS--> Error while checking/updating track map in event: "+event.toString() +" Exception: "+exp.getMessage());
		}
		
		try{
			if(isTailingEnabled){
				List<String> backTrackList = new ArrayList<String>();
				for(String rKey :CommonUtil.getList(event.getRKey())){
					if(tailMap.containsKey(rKey)){
						backTrackList.addAll(tailMap.get(rKey));
					}
				}
				if(!backTrackList.isEmpty()){
					event.putHeader("taillist", HttpDataWraper.getString(backTrackList));
				}
			}
		}catch(Exception e){
			logger.severe("NS--> Error while checking/updating tail in event: "+event.toString() +" Exception: "+e.getMessage());
		}
	}
	
	/**
     * This method is used to update always events with trace parameters 
     * @param   newEvent - WmsEvent for to add tracklist and taillist headers
     * @param   oldEvent - WmsEvent from which tracklist and taillist headers to be retrieved and updated to the newEvent
     */
	public static void transferTraceConf(WmsEvent newEvent, WmsEvent oldEvent) {
		if(oldEvent.getHeader("tracklist")!=null){
			newEvent.putHeader("tracklist", oldEvent.getHeader("tracklist"));
			if(oldEvent.getHeader("taillist") != null){
				newEvent.putHeader("taillist", oldEvent.getHeader("taillist"));
			}
		}
	}

	/**
     * This method is used to publish Track/Tail message
     * @param event		- WmsEvent for which the Track/Tail msgs need to published
     * @param msg 		- Msg which needs to be stored in influxDB
     */
	public static void log(WmsEvent event, String msg){
		try{
			Map tailData;
			if(event.getHeader("tracklist")!=null && !event.getHeader("tracklist").isEmpty()){
				List<String> rKeyList = (List<String>)HttpDataWraper.getObject(event.getHeader("tracklist"));
				for(String rKey : rKeyList){
					try{
						StatsDB.addDataInstant(System.currentTimeMillis(), "track",DC.getCluster(), event.getHeader("prd"), event.getOpr(), rKey,event.getHeader("reqid") , msg);
					}catch(Exception exp){
						logger.severe("NS--> Error while storing writing data in database. Exception: "+exp.getMessage());
						exp.printStackTrace();
					}
				}
			}
			if(event.getHeader("taillist")!=null && !event.getHeader("taillist").isEmpty()){
				tailData = new HashMap();
				Map data = new HashMap();
				data.put("msg", msg);
				data.put("cluster", DC.getCluster());
				data.put("opr", event.getOpr());
				data.put("reqid", event.getHeader("reqid"));
				data.put("ip", InetAddress.getLocalHost().getHostAddress());
				data.put("backTrackID", event.getHeader("taillist"));
				data.put("time", new SimpleDateFormat("dd/MM/yy HH:mm:ss").format(new Date()));
				
				tailData.put("tail",data);
				QOSClient.send(HttpDataWraper.getString(tailData));
			}
			
		}catch(Exception e){
			logger.severe("NS--> Error while logging message. Message: "+msg+" Event: "+event.toString()+" Exception: "+e.getMessage());
			e.printStackTrace();
		}
	}

}
