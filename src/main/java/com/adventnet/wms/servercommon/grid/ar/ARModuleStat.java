/*
 * Tracks timing, progress and status for one module across its AR operations (Prepare, then
 * Perform), using parallel lists indexed by operation position. setOperation sets operationIndex,
 * and setStartTime, setStatus, setEndTime, getProgress, getStatus and getDuration read or write
 * that slot, so setOperation must be called before each operation's updates. setProgress also
 * records a progress/title map in progressMap, keyed by currentStage rather than by operation.
 * getDetails renders either the whole lists for an admin view or only the current operation's
 * values.
 */
package com.adventnet.wms.servercommon.grid.ar;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.util.WMSUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ARModuleStat {
	private static final Logger LOGGER=Logger.getLogger(ARModuleStat.class.getName());
	/**
	 * Each list holds one entry per operation, in the order of operations (0 is Prepare, 1 is
	 * Perform).
	 */
	private ArrayList<Long> endTime = new ArrayList<Long>();
	private ArrayList<Long> startTime = new ArrayList<Long>();
	private ArrayList<String> duration = new ArrayList<String>();
	private ArrayList<String> operations = new ArrayList<String>();
	private ArrayList<Integer> progress = new ArrayList<Integer>();
	private ArrayList<Long> durationInMillis = new ArrayList<Long>();
	private ArrayList<String> operationStatus = new ArrayList<String>();
	/**
	 * Gets two entries per operation, so four slots, matching the 0–3 stage range that setProgress
	 * accepts.
	 */
	private List<Map<String, String>> progressMap = new ArrayList<Map<String, String>>();

	private String status;
	private String moduleName;
	private String executionType;
	private String operation = " ";

	/**
	 * Defaults to 0, so before setOperation runs every slot-based call touches the Prepare slot.
	 */
	private int operationIndex = 0;
	/**
	 * Stays -1 for parallel modules, so setProgress does nothing until setCurrentStage is called.
	 */
	private int currentStage = -1;
	private int operationCode;
	/**
	 * A single static map shared by every instance. It is the placeholder in every progressMap
	 * slot until setProgress replaces that slot.
	 */
	private static final Map<String, String> NO_OPERATIONS_MAP = new HashMap<String, String>();
	/**
	 * Formats times of day only, with no date part.
	 */
	private static final DateFormat DATEFORMAT = new SimpleDateFormat("HH:mm:ss");

	ARModuleStat(String modulename,int executionType){
		this.moduleName = modulename;
		this.status = ARConstants.Status.NO_OPERATIONS;
		operations.addAll(ARConstants.Operation.operationsMap.values());
		// An unknown type code gives a null label here.
		this.executionType = ARConstants.getExecutionType(executionType);
		NO_OPERATIONS_MAP.put(ARConstants.TITLE,ARConstants.Status.NO_OPERATIONS);
		for(int index = 0;index < operations.size();index++){
			progress.add(0);
			endTime.add(0L);
			startTime.add(0L);
			duration.add("0ms");
			durationInMillis.add(0L);
			operationStatus.add(ARConstants.Status.NO_OPERATIONS);
			progressMap.add(NO_OPERATIONS_MAP);
			progressMap.add(NO_OPERATIONS_MAP);
		}
		// Sequential modules start at stage 0, so their progress is recorded from the first
		// setProgress call.
		if(executionType == ARConstants.EXECUTION_TYPE_SEQUENTIAL){
			this.currentStage = 0;
		}
	}

	protected void setStartTime(){
		startTime.set(operationIndex,System.currentTimeMillis());
	}

	protected void setCurrentStage(int stage){
		this.currentStage = stage;
	}

	/**
	 * Builds a fresh map with PROGRESS and TITLE and stores it at currentStage. For example, with
	 * input {Progress:"20", Title:"Started"} and status Inprogress, the progress list gets 20, the
	 * stored map holds "20"/"Started", and the overall status becomes "Started". A non-numeric
	 * PROGRESS makes parseInt throw, which is logged and leaves the slot unchanged.
	 */
	protected void setProgress(Map <String, String> progress){
		try {
			if(currentStage >= 0 && currentStage < 4) {
				Map<String, String> progressMap = new HashMap<String, String>();
				if(!CommonUtil.isEmpty(progress)){
					// Once the current operation is marked Completed, progress is forced to 100
					// whatever the module reports.
					if(operationStatus.get(operationIndex) == ARConstants.Status.COMPLETED){
						this.progress.set(operationIndex,100);
						progressMap.put(ARConstants.PROGRESS,"100");
					} else {
						if(!CommonUtil.isEmpty(progress.get(ARConstants.PROGRESS))) {
							this.progress.set(operationIndex,Integer.parseInt(progress.get(ARConstants.PROGRESS)));
							progressMap.put(ARConstants.PROGRESS,progress.get(ARConstants.PROGRESS));
						} else
							progressMap.put(ARConstants.PROGRESS,String.valueOf(this.progress.get(operationIndex)));
					}
					if(!CommonUtil.isEmpty(progress.get(ARConstants.TITLE))) {
						this.setOverAllStatus(progress.get(ARConstants.TITLE));
						progressMap.put(ARConstants.TITLE,progress.get(ARConstants.TITLE));
					} else if(isInProgress(this.operationCode)){
						progressMap.put(ARConstants.TITLE,operationStatus.get(operationIndex));
					} else
						progressMap.put(ARConstants.TITLE,ARConstants.Status.NO_OPERATIONS);
				} else {
					// With no input map, the stored map is rebuilt from the tracked progress and
					// status alone.
					if(operationStatus.get(operationIndex) == ARConstants.Status.COMPLETED)
						this.progress.set(operationIndex,100);
					progressMap.put(ARConstants.PROGRESS,String.valueOf(this.progress.get(operationIndex)));
					if(isInProgress(this.operationCode)){
						progressMap.put(ARConstants.TITLE,operationStatus.get(operationIndex));
					} else
						progressMap.put(ARConstants.TITLE,ARConstants.Status.NO_OPERATIONS);
				}
				this.progressMap.set(currentStage,progressMap);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"AR-->Error while setting Progress for module : "+moduleName,e);
		}
	}

	/**
	 * An unknown code gives a null operation and index -1, so the slot-based setters and getters
	 * then throw an index exception.
	 */
	protected void setOperation(int operationCode){
		this.operationCode = operationCode;
		this.operation = ARConstants.Operation.operationsMap.get(operationCode);
		this.operationIndex = operations.indexOf(this.operation);
	}

	protected void setStatus(String status) {
		operationStatus.set(operationIndex,status);
	}
	protected void setEndTime(Long end_Time)
	{
                LOGGER.info("UM-->set endtime"+moduleName);
		this.endTime.set(operationIndex,end_Time);
	}

	protected void setOverAllStatus(String status)
	{
		this.status = status;
	}
	protected void setDetails(long start_Time, long end_Time, String status)
	{
	}
	private int getProgress()
	{
		return progress.get(operationIndex);
	}
	/**
	 * If an end time is set, the duration is end minus start. For example, start 1000 and end 4500
	 * give 3500 ms. If only the start is set, it is the time elapsed so far. Otherwise the stored
	 * value is kept. The admin view receives the whole list.
	 */
	private Object getDuration(boolean forAdmin)
	{
		try {
			if(!CommonUtil.isEmpty(operation)) {
				if(endTime.get(operationIndex) != 0L) {
					durationInMillis.set(operationIndex,endTime.get(operationIndex) - startTime.get(operationIndex));
					duration.set(operationIndex,WMSUtil.HumanReadable.getDuration(Long.valueOf(endTime.get(operationIndex) - startTime.get(operationIndex)), true));
				} else if(startTime.get(operationIndex) != 0L) {
					durationInMillis.set(operationIndex,System.currentTimeMillis() - startTime.get(operationIndex));
					duration.set(operationIndex,WMSUtil.HumanReadable.getDuration(System.currentTimeMillis() - startTime.get(operationIndex), true));
				}
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"NAV-->Error while getting Duration.",e);
		}
		return forAdmin ? duration : duration.get(operationIndex);
	}
	/**
	 * Holds the live list, whose values change only when getDuration runs.
	 */
	public ArrayList<Long> getDurationInMillis()
	{
		return this.durationInMillis;
	}
	/**
	 * Sums every operation's milliseconds. For example, 3500 plus 1200 gives a formatted 4700 ms.
	 */
	private String getOverAllDuration()
	{
		try {
			if(CommonUtil.isEmpty(this.operation))
				return "0ms";
			long overallDuration = 0L;
			for(int i = 0;i < this.operations.size();i++)
				overallDuration = overallDuration + durationInMillis.get(i);
			return WMSUtil.HumanReadable.getDuration(overallDuration,true);
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"NAV-->Error while getting Duration.",e);
		}
		return "0ms";
	}

	protected String getOperation()
	{
		return this.operation;
	}
	private String getType()
	{
		return this.executionType;
	}
	protected String getStatus()
	{
		return operationStatus.get(operationIndex);
	}
	protected String getOverAllStatus()
	{
		return this.status;
	}
	protected int getCurrentStage()
	{
		return this.currentStage;
	}
	/**
	 * Looks up the slot from the given code, not from operationIndex. An unknown code gives index
	 * -1 and returns false.
	 */
	protected boolean isInProgress(int operationCode)
	{
		try {
			int operationIndex = operations.indexOf(ARConstants.Operation.operationsMap.get(operationCode));
			if(operationIndex != -1) {
				if(operationStatus.get(operationIndex) == ARConstants.Status.INPROGRESS)
					return true;
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE,"AR-->Error while checking InProgress status for operation : " + operationCode,e);
		}
		return false;
	}
	/**
	 * Any exception is logged and the partly filled table is returned. Because Hashtable rejects
	 * null values, a null type label makes the last put throw and leaves TYPE out.
	 */
	protected Hashtable<String, Object> getDetails(boolean forAdmin)
	{
		Hashtable<String, Object> details = new Hashtable<String, Object>();
		try{
			// The start time always comes from index 0, the Prepare slot, whichever operation is
			// current.
			if(startTime.get(0) != 0L)
				details.put(ARConstants.START_TIME,DATEFORMAT.format(startTime.get(0)));
			if(forAdmin) {
				details.put(ARConstants.OPERATION,operations);
				details.put(ARConstants.DURATION,getDuration(forAdmin));
				details.put(ARConstants.STATUS,operationStatus);
				details.put(ARConstants.PROGRESS,progress);
				details.put(ARConstants.TOTAL_DURATION,getOverAllDuration());
				details.put(ARConstants.OVER_ALL_STATUS,status);
				details.put(ARConstants.STAGE,currentStage);
				details.put(ARConstants.PROGRESS_MAP,progressMap);
			} else {
				if(!CommonUtil.isEmpty(operations)){
					details.put(ARConstants.DURATION,getDuration(forAdmin));
					details.put(ARConstants.PROGRESS,getProgress() + "%");
					details.put(ARConstants.STATUS,getStatus());

					if(endTime.get(operationIndex) != 0L)
						details.put(ARConstants.END_TIME,DATEFORMAT.format(new Date(endTime.get(operationIndex))));
					details.put(ARConstants.ORDER,HttpDataWraper.getString(ARConstants.MODULE_ORDER));
				}
			}
			details.put(ARConstants.TYPE,getType());
		} catch(Exception e){
			LOGGER.log(Level.SEVERE,"NAV-->Error while getting getDetails().",e);
		}
		return details;
	}
}
