/*
 * Runs one worker thread per stat type that batches records written to per-database queues and
 * uploads them over HTTP. Callers use add() to append a record to the StatsDBQueue for a database
 * and retention policy and to offer that queue to lbqwd. run() takes queues from lbqwd and posts
 * their payload to one of two places: the admin upload endpoint over HTTPS when DC.isExternal(),
 * or otherwise the per-queue InfluxDB write URL built by updateUrl. Failed payloads go back
 * through addToNewFile, and an IOException on the internal path marks the dispatcher disconnected
 * until a TCP probe succeeds. In drain mode the loop ends once lbqwd is empty.
 */
package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

class StatsDispatcher extends Thread {

	private static final Logger LOGGER = Logger.getLogger(StatsDispatcher.class.getName());
	private String stattype;
	/**
	 * One queue per key, where the key is the database name alone or "db_rp" when a retention
	 * policy is given.
	 */
	private Hashtable<String,StatsDBQueue> statsDBQueueMap = new Hashtable<String, StatsDBQueue>();
	private LBQWithoutDuplicates<StatsDBQueue> lbqwd = new LBQWithoutDuplicates<StatsDBQueue>();
	/**
	 * Starts true, so the first take() sends at once; only an IOException on the internal path
	 * sets it to false.
	 */
	private boolean isconnected = true;
	private String wnetAddress;
	private String auth;
	private String ip;
	/**
	 * Stays -1 (or keeps its previous value in updateConfig) when the address has no ":port" part,
	 * because the failed split or parse is caught and only logged.
	 */
	private int port = -1;
	/**
	 * Full write URL per queue key, read by run() on the internal path.
	 */
	private Hashtable<String,String> urls = new Hashtable<String,String>();
	/**
	 * Static and shared by every dispatcher: address, then database, then response code, then
	 * count.
	 */
	private static Hashtable<String,Hashtable<String,Hashtable<Integer,AtomicLong>>> errorresponsecodes = new Hashtable<String,Hashtable<String,Hashtable<Integer,AtomicLong>>>();
	private AtomicLong disconnectedCounts = new AtomicLong();
	private static File directory = new File(ServerUtil.dataHome+"statsqueue/debug");

	/**
	 * Sent as the x-statsackey header on external uploads; null until setStatsAccessKey is called.
	 */
	private static String statsAccessKey = null;
	/**
	 * Chunk size in bytes that streamData copies per write and flush.
	 */
	private static final int STREAM_SIZE = 32768;
	
	static void setStatsAccessKey(String statsaccesskey)
	{
		statsAccessKey = statsaccesskey;
	}
	public StatsDispatcher(String statType){
		setName("Stats/StatsDispatcher_"+statType);
		this.stattype = statType;
		wnetAddress = StatsConf.getWnet(stattype);
		ip = wnetAddress.split(":")[0];
		try{
			port = Integer.parseInt(wnetAddress.split(":")[1]);
		}catch(Exception e){
			LOGGER.severe("PS --> StatsDispatcher port exception... with wNetAddress -> "+wnetAddress);
		}
		if(!CommonUtil.isEmpty(StatsConf.getAuth(stattype))){
			auth = "&" +StatsConf.getAuth(stattype); 
		}
	}

	/**
	 * Builds the key from db and rp, e.g. db "app" and rp "week" give "app_week", while a null or
	 * empty rp gives "app". A new queue gets its URL before it is stored, so run() never looks up
	 * a missing URL.
	 */
	protected void add(String db, String rp, byte[] data) {
		String key = db;
		if(rp!=null && !rp.isEmpty()){
			key = db+"_"+rp;	
		}
		try {
			StatsDBQueue queue = statsDBQueueMap.get(key);
			if(queue == null) {
				queue = new StatsDBQueue(key,db,rp);
				updateUrl(queue);
				statsDBQueueMap.put(key, queue);
				LOGGER.info("PS --> StatsDispatchManager : New StatsDispatcher Started for key : " + key);
			}			
			queue.add(data);
			// The newline ends each record, so several records batched in one payload stay on
			// separate lines.
			queue.add("\n".getBytes());
			lbqwd.add(queue);	// after the data: a dispatcher taking it at once must find it
		} catch (Exception e) {
			// On failure the record is logged and dropped; nothing is retried.
			LOGGER.severe("PS --> StatsDispatchManager : StatsDispatcher data cannot be recorder : " + key + " due to " + e.toString());
		}
	}
	
	private void updateUrl(StatsDBQueue dbq){
		try {
			String url = "http://"+wnetAddress+"/write?db="+dbq.database();
			if(!CommonUtil.isEmpty(dbq.rp())){
				url = url + "&rp="+dbq.rp();
			}
			if(!CommonUtil.isEmpty(auth)){
				url = url+auth;
			}
			urls.put(dbq.key(),url);
		}catch(Exception e){
			LOGGER.severe("PS --> Exception in StatsDispatchManager.UpdateUrl... with db -> " +dbq.database() +" :: rp -> "+dbq.rp());
		}
	}
	
	/**
	 * Re-reads the address and auth for this stat type and rebuilds the URL of every existing
	 * queue, so later sends use the new target.
	 */
	protected void updateConfig(){
		wnetAddress = StatsConf.getWnet(stattype);
		ip = wnetAddress.split(":")[0];
		try{
			port = Integer.parseInt(wnetAddress.split(":")[1]);
		}catch(Exception e){
			LOGGER.severe("PS --> StatsDispatcher port exception in updateConfig... with wNetAddress -> "+wnetAddress);
		}
		if(!CommonUtil.isEmpty(StatsConf.getAuth(stattype))){
			auth = "&" +StatsConf.getAuth(stattype); 
		}
		Enumeration<StatsDBQueue> enu = statsDBQueueMap.elements();
		while(enu.hasMoreElements()){
			StatsDBQueue dbq = enu.nextElement();
			updateUrl(dbq);
		}
	}
	
	/**
	 * Opens a plain TCP connection to ip:port with the HTTP connect timeout. A failed connect is
	 * caught and logged, which leaves the socket unconnected so the method returns false. The
	 * socket is closed in finally on every path.
	 */
	protected boolean checkNetworkAvailability() {
		try {
			Socket socket = new Socket();
			try {
				try{
					LOGGER.info("StatsDB network check initiated for dispatcher " + wnetAddress);
					socket.connect(new InetSocketAddress(ip, port), StatsConf.getHttpConnectTimeout());					
				}catch (IOException e) {
					LOGGER.info("StatsDB network check ended for dispatcher " + wnetAddress);
				}
				if (socket.isConnected()) {
					LOGGER.info("StatsDB upload resumes for dispatcher " + wnetAddress);
					return true;
				}
			} catch (Exception e){
				LOGGER.severe("PS --> Exception in StatsDispatchManager.checkNetworkAvailability...");
			} finally {
				try{
					socket.close();
				}catch(Exception e){}
			}
		} catch (Exception e) {
			LOGGER.severe("PS --> Exception in StatsDispatchManager.checkNetworkAvailability... with exception -> "+e.getMessage());
		}	
		return false;
	}

	public void run() {
		try {
			StatsDispatchManager.addDispatcherThreadStatus(stattype,true,System.currentTimeMillis());
			// Each pass blocks for one queue and sends one payload. The loop ends when stats are
			// disabled or when drain mode finds lbqwd empty.
			while(StatsConf.isStatsEnabled()){
				try{
					if(!isconnected){
						// While disconnected, probe once per checker interval and skip take()
						// until the probe connects.
						if(!checkNetworkAvailability()){
							try{
								Thread.sleep(StatsConf.getNetworkCheckerInterval());
							}catch(Exception e){}
							continue;
						}else{
							isconnected = true;
						}
					}
					// Blocks until some queue is offered. An interrupt lands in the
					// InterruptedException handler, which lets the drain-mode check below run.
					StatsDBQueue sdbQueue = lbqwd.take();
					// A queue offered again after it was emptied is skipped here.
					if(sdbQueue.size()>0){
						byte data[] = sdbQueue.remove();
						if(DC.isExternal()){
							URL url = new URL("https://"+DC.getAdminUrl() +"/uploadstats.do");
							HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
							urlConn.addRequestProperty("x-statsackey", statsAccessKey);
							urlConn.setReadTimeout(StatsConf.getHttpReadTimeout());
							urlConn.setConnectTimeout(StatsConf.getHttpConnectTimeout());
							urlConn.setDoOutput(true);
							urlConn.setDoInput(true);
							urlConn.setUseCaches(false);
							// Sends the body with a fixed Content-Length of data.length.
							urlConn.setFixedLengthStreamingMode(data.length);
							urlConn.addRequestProperty("country", DC.getCountry());
							urlConn.addRequestProperty("region", DC.getRegion());
							urlConn.addRequestProperty("cluster", DC.getCluster());
							urlConn.addRequestProperty("stattype", stattype);
							urlConn.addRequestProperty("database", sdbQueue.database());
							urlConn.addRequestProperty("rp", sdbQueue.rp());

							int responseCode = 0;
							try {
								OutputStream os = urlConn.getOutputStream();
								InputStream is = new ByteArrayInputStream(data);
								// streamData closes the output stream, which finishes the request
								// body before the response code is read.
								streamData(is, os,STREAM_SIZE );
								responseCode = urlConn.getResponseCode();
								if( responseCode == HttpURLConnection.HTTP_OK ){
									LOGGER.info("PS --> Updated with responseCode"+responseCode);
								}else{
									// Any code other than 200 is handled like a transfer failure,
									// so the payload goes back through addToNewFile.
									throw new Exception("PS --> responseCode error : "+responseCode);
								}
							} catch (Exception e) {
								LOGGER.log(Level.SEVERE,"PS --> Exception while transferring statsData with response code - "+responseCode,e);
								sdbQueue.addToNewFile(data);
							}
							// Re-offers the queue while it still holds data, so pending data is
							// not left waiting for the next add().
							if(sdbQueue.size()>0){
								lbqwd.add(sdbQueue);
							}
						}else{
							HttpURLConnection httpURLConnection = null;
							// -1 means no response code was obtained.
							int responseCode = -1;
							try {
								httpURLConnection = (HttpURLConnection) new URL(urls.get(sdbQueue.key())).openConnection();
								httpURLConnection.setDoOutput(true);
								httpURLConnection.setConnectTimeout(StatsConf.getHttpConnectTimeout());
								httpURLConnection.setReadTimeout(StatsConf.getHttpReadTimeout());
								httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
								OutputStream os = httpURLConnection.getOutputStream(); 
								os.write(data);
								responseCode = httpURLConnection.getResponseCode();
								// Set only after a response code is read, whatever that code is.
								sdbQueue.setLastPolledTime(System.currentTimeMillis());
							} catch (IOException e) {
								sdbQueue.addToNewFile(data);
								LOGGER.log(Level.INFO,"PS --> StatsDB upload stopped for dispatcher " + wnetAddress+" data length : "+data.length
										+" due to ",e);
								isconnected = false;
								disconnectedCounts.incrementAndGet();
							} catch (Exception e) {
								LOGGER.log(Level.INFO," Unable to send statsData ",e);
							}
							if(sdbQueue.size()>0){
								lbqwd.add(sdbQueue);
							}
							try{
								// InfluxDB answers a successful write with 204, so every other
								// code is examined.
								if(responseCode != HttpURLConnection.HTTP_NO_CONTENT){
									String influxError = httpURLConnection!=null ? httpURLConnection.getHeaderField("X-InfluxDB-Error"):"httpUrlConnection is NULL";
									// No response at all, or a non-204 reply without an
									// X-InfluxDB-Error header, is only logged. The continue skips
									// the drain-mode check for this pass.
									if(responseCode==-1 || influxError == null){
										LOGGER.info("Error with InfluxResponseCode -> "+responseCode+" :: influxError -> "+influxError+":: With query : "+new String(data));
										continue;
									}
									LOGGER.severe("INFLUX_HEADER_ERROR --> "+influxError);
									if(StatsConf.isDataDebugEnabled()){
										saveToFile(data,responseCode,sdbQueue.database());
									}
									// Counts this failure under the full address (host and port),
									// the database and the code.
									updateErrorStatusMap(wnetAddress,sdbQueue.database(),responseCode); 
									String errorResponse = null;
									LOGGER.info(" Unable to send statsdata : db --> "+sdbQueue.database()+" : key --> "+sdbQueue.key()+": responseCode --> "+responseCode+" : query --> "+new String(data));
									// Maps 400, 404, 500 and 401 to error records and short texts;
									// any other code leaves errorResponse null and is only logged.
									if(responseCode==HttpURLConnection.HTTP_BAD_REQUEST) {
										StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.HTTP_FIELD_TYPE_CAST_ERR_400.getErrorCode() , 1);
										LOGGER.severe("INFLUX_ERROR --> 400 BAD_REQUEST in : Database --> "+sdbQueue.database()+" : query --> "+new String(data)+" --> may write different value type for field");
										errorResponse = "400 -> may field value differ";
									}else if( responseCode==HttpURLConnection.HTTP_NOT_FOUND ){
										StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.HTTP_DB_DOES_NOT_EXISTS_ERR_404.getErrorCode() , 1);
										LOGGER.severe("INFLUX_ERROR --> 404 HTTP_NOT_FOUND : "+sdbQueue.database()+" not exists.");
										errorResponse = "404 -> DB not exists";
									}else if( responseCode==HttpURLConnection.HTTP_INTERNAL_ERROR ){
										StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.HTTP_WRITE_IN_RP_DOES_NOT_EXISTS_ERR_500.getErrorCode() , 1);
										LOGGER.severe("INFLUX_ERROR --> 500 HTTP_INTERNAL_ERROR : Influx system overloaded, or writes in retention policy, that doesn't exists.  For Database --> "+sdbQueue.database()+" : query --> "+new String(data));
										errorResponse = "500 -> inf sys overload, or rp does not exist";
									}else if( responseCode==HttpURLConnection.HTTP_UNAUTHORIZED ){
										StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.HTTP_INFLUX_UNAUTHORIZED_ERR_401.getErrorCode() , 1);
										LOGGER.severe("INFLUX_ERROR --> 401 HTTP_UNAUTHORIZED : Invalid authentication credentials.");
										errorResponse = "401 -> Invalid inf auth";
									}
									// Errors for the key "statsdb" are logged only and are not
									// added to the "statsdberror" stats.
									if(!sdbQueue.key().equals("statsdb") && !CommonUtil.isEmpty(errorResponse)){
										StatsDB.addData("statsdberror", sdbQueue.key(), errorResponse, DC.getCluster(), DC.getServertype(), "influx_http_error", 1);
									}else if(CommonUtil.isEmpty(errorResponse)){
										LOGGER.severe("PS --> Error in InfluxStatsDB with response code : "+responseCode);
									}else{
										LOGGER.info("PS --> Error in statsDBError key itself with response code : "+responseCode);
									}
								}
							}catch(Exception e){
								// Records a generic "exception_caught" error for every key except
								// "statsdb".
								if(!sdbQueue.key().equals("statsdb")){
									StatsDB.addData("statsdberror", sdbQueue.key(), "exception_caught", DC.getCluster(), DC.getServertype(), "influx_http_error", 1);
								}else{
									LOGGER.info("PS --> Error in statsDBError key itself inside catch with response code : "+responseCode);
								}
								LOGGER.log(Level.INFO,"PS --> Unable to send statsdata errorcode db["+sdbQueue.database()+"], key["+sdbQueue.key()+"] responseCode["+responseCode+"]", e);
							}
						}
					}
				}catch(InterruptedException e){
					if(StatsDB.isDrainMode()) {
						LOGGER.info("PS --> StatsDB is in Drain mode, triggered interrupt exception for statType : " + stattype);
					} else {
						LOGGER.log(Level.INFO,"PS --> Caught Interrupt Exception for statType : " + stattype,e);
					}
				}catch (Exception e) {
					LOGGER.log(Level.INFO,"PS --> Unable to send statsdata ",e);
				}
				// In drain mode, once no queue is waiting, tell the manager this stat type is done
				// and leave the loop.
				if(StatsDB.isDrainMode() && lbqwd.size() == 0) 
				{
					StatsDispatchManager.notifyComplete(stattype);
					break;
				}

			}
		} catch (Error e) {
			StatsDispatchManager.addDispatcherThreadStatus(stattype,false,System.currentTimeMillis());
			LOGGER.severe("PS --> Error in StatsDispatcher.. With Error " + e);
			StatsDispatchManager.removeDispatcher(stattype); 
			throw e;
		}
	}

	/**
	 * The file name joins the code, the database and Date.toString(), e.g. "400app" followed by
	 * the date text and ".txt". Any write or close failure is swallowed or only logged.
	 */
	private void saveToFile(byte data[], int response, String database){
		try{
			if(!directory.exists()){
				directory.mkdirs();
			}
			File file = new File(directory, response+database+new Date()+".txt");
			file.createNewFile();
			FileOutputStream fout = null;
			try{
				fout = new FileOutputStream(file);
				try{
					if(data!=null){
						fout.write(data);
					}
				}catch(Exception e){}
			}catch (Exception e) {
				LOGGER.severe("PS --> Exception in StatsDispatchManager.saveToFile...");
			}finally{
				try{
					if(fout!=null) {
						fout.close();
					}
				}catch(Exception e){}
			}
			fout = null;
		}catch(Exception e){
			LOGGER.severe("PS --> Exception in StatsDispatchManager.saveToFile...");
		}
	}

	/**
	 * Creates each missing level on first use, then adds one, e.g. two 400 failures for "app" at
	 * "h:8086" leave a count of 2. The ip parameter receives the full address, port included.
	 */
	private void updateErrorStatusMap(String ip,String db,int response){
		Hashtable<String,Hashtable<Integer,AtomicLong>> ipmap = errorresponsecodes.get(ip);
		if(ipmap == null){
			ipmap = new Hashtable<String, Hashtable<Integer,AtomicLong>>();
			errorresponsecodes.put(ip, ipmap);
		}
		Hashtable<Integer,AtomicLong> dbmap = ipmap.get(db);
		if(dbmap == null){
			dbmap = new Hashtable<Integer, AtomicLong>();
			ipmap.put(db, dbmap);
		}
		AtomicLong counter = dbmap.get(response);
		if(counter == null){
			counter = new AtomicLong(0);
			dbmap.put(response, counter);
		}
		counter.incrementAndGet();
	}
	
	/**
	 * Copies in streamSize chunks and flushes after each one, e.g. 70000 bytes with 32768 are
	 * written as 32768, 32768 and 4464. Both streams are closed in finally, and a copy failure is
	 * logged and rethrown to the caller.
	 */
	private static void streamData(InputStream is, OutputStream os, int streamSize) throws Exception {
		if(is == null || os == null) {
			throw new NullPointerException();
		}
		if (streamSize < 1) {
			throw new Exception("invalid streamSize");
		}
		byte buffer[] = new byte[streamSize];
		int length = -1;

		try {
			while ((length = is.read(buffer)) > -1) {
				os.write(buffer, 0, length);
				os.flush();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, " Error while transferring statsData. ", e);
			throw e;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, " Error while closing input stream. ", e);
			}
			try {
				os.close();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, " Error while closing output stream. ", e);
			}
		}
	}
	
	protected String getStatType() {
		return stattype;
	}
	
	protected String getWnetAddress() {
		return wnetAddress;
	}
	
	protected boolean isConnected() {
		return isconnected;
	}
	
	/**
	 * Returns the live static map itself, so callers see counts as they change.
	 */
	protected static Hashtable getErrorResponseCodes() {
		return errorresponsecodes;
	}
	
	/**
	 * Number of IOExceptions on the internal path since this dispatcher was created.
	 */
	protected long getDisConnectedCount() {
		return disconnectedCounts.get();
	}
}
