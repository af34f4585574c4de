/*
 * An AR module whose prepare step quiets WCP traffic. It can tell API sessions to redirect, then
 * pauses data streams and drains connection pools. It then waits for sessions to confirm the pause
 * and reports the outcome to ARManager. All state is static, so every instance shares it, and each
 * constructor overwrites settings for all instances. addControlAck records a session id as
 * pending, and removeControlAck moves it to ackReceived and wakes prepare once more than 90% have
 * confirmed or none remain pending. One lock guards the ack maps and the condition that prepare
 * waits on. perform only reports completion.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.grid.ar.ARConstants;
import com.adventnet.wms.servercommon.grid.ar.ARManager;
import com.adventnet.wms.servercommon.grid.ar.ARModule;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPARModule implements ARModule {
    private static Logger logger = Logger.getLogger(WCPARModule.class.getName());
    public static final long MAX_PREPARE_TIME = 60000;
    /**
     * Time the ack wait began, used only for the completion log in removeControlAck.
     */
    private static long st = -1;
    /**
     * -1 means the pause step has not yet counted sessions. Zero means there was nothing to wait
     * for.
     */
    private static int totalSessions = -1;
    private static ReentrantLock lock = new ReentrantLock();
    private static Condition controlAck = lock.newCondition();
    private static Map<String, String> progress = new HashMap<>();
    /**
     * Session id mapped to the time it was marked pending.
     */
    private static Hashtable<String, Long> controlSid = new Hashtable<String, Long>();
    /**
     * Session id mapped to the milliseconds between being marked pending and acknowledging.
     */
    private static Hashtable<String, Long> ackReceived = new Hashtable<String, Long>();
    private static String redirectIP = null;
    private static boolean proceedOnFailure = false;
    private static long maxDrainTimeInSeconds = 5;
    private static long ackReceivedPercent = 0;
    /**
     * Start of the current prepare step. It is reset after each step so that each timing log
     * covers one step.
     */
    private static long stime = -1;

    public WCPARModule() {
        // null can only match the String constructor, so this clears redirectIP for every
        // instance.
        this(null);
    }

    /**
     * Sets only proceedOnFailure. The other static settings keep whatever an earlier constructor
     * set.
     */
    public WCPARModule(boolean proceedonFailure) {
        proceedOnFailure = proceedonFailure;
    }

    public WCPARModule(boolean proceedonFailure , int maxDrainTimeinSeconds) {
        proceedOnFailure = proceedonFailure;
        maxDrainTimeInSeconds = maxDrainTimeinSeconds;
        logger.info("HB--> proceedOnFailure="+proceedOnFailure+" maxDrainTimeInSeconds="+maxDrainTimeInSeconds);
    }

    public WCPARModule(String redirectIP) {
        WCPARModule.redirectIP = redirectIP;
        logger.info("HB--> redirect IP " + WCPARModule.redirectIP);
    }

    public WCPARModule(String redirectIP, boolean proceedOnDrainFailure) {
        WCPARModule.redirectIP = redirectIP;
        WCPARModule.proceedOnFailure = proceedOnDrainFailure;
        logger.info("HB--> redirect IP " + WCPARModule.redirectIP + " proceedOnDrainFailure=" + WCPARModule.proceedOnFailure);

    }

    public boolean init(int serverMode) {
        return true;
    }

    public void prepare() {
        boolean status = false;
        stime = System.currentTimeMillis();
        int drainedPools = -1, redirectedSessions = 0;
        String message = "";
        try {
            // New maps on each prepare keep acks from an earlier run out of this run's counts.
            reset();
            // The lock is held for the whole sequence. await releases it while waiting, so
            // removeControlAck calls made during pause or drain block until the wait begins.
            lock.lock();
            progress.put("Progress", "10");
            progress.put("Title", "Started");
            if (!CommonUtil.isEmpty(redirectIP)) {
                Hashtable header = new Hashtable();
                header.put("redirectip", redirectIP);
                // Returns the number of sessions reached, which is used only in the status
                // message.
                redirectedSessions = WCPSessionManager.sendControlPacketToAll(5, "api", header);
            }
            logger.info("WCPAR--> sending redirect Ip to API is completed. timeTaken=" + (System.currentTimeMillis() - stime) + "ms");
            stime = System.currentTimeMillis();
            progress.put("Progress", "25");
            progress.put("Title", "Going to pause data stream.");
            // The returned count is the number of acks to wait for. A negative count takes the
            // final else branch below and counts as a failure.
            totalSessions = WCPDispatcher.pauseDataStream();
            logger.info("WCPAR--> pauseDataStream is completed. timeTaken=" + (System.currentTimeMillis() - stime) + "ms");
            stime = System.currentTimeMillis();
            progress.put("Progress", "50");
            progress.put("Title", "Datastream pause notified");
            // A return of -1 is reported as "Drain Failed. Proceed on Failure" and still passes
            // the drain checks below.
            drainedPools = WCPDispatcher.drainAndClose(maxDrainTimeInSeconds, 1, proceedOnFailure, TimeUnit.SECONDS);
            logger.info("WCPAR--> drainAndClose is completed. timeTaken=" + (System.currentTimeMillis() - stime) + "ms");
            stime = System.currentTimeMillis();
            progress.put("Progress", "75");
            progress.put("Title", "Connection Pool drained");
            if (totalSessions == 0) {
                status = true;
            }
            else if (totalSessions > 0) {
                logger.info("[ARVERSION " + ARManager.getVersion() + "] HB--> initiateAR onProcess - going to wait. TotalSessions : " + totalSessions);
                st = System.currentTimeMillis();
                // Returns false if no signal arrives within 3 seconds.
                status = controlAck.await(3, TimeUnit.SECONDS);
                logger.info("WCPAR--> Total Waiting time for receiving control ack. timeTaken=" + (System.currentTimeMillis() - stime) + "ms");
                stime = System.currentTimeMillis();
                if (!status) {
                    // The float cast avoids integer division. For example, 6 of 10 acks is 60%, so
                    // status becomes true, while 5 of 10 is exactly 50% and falls to the
                    // proceedOnFailure check.
                    if (((float) ackReceived.size() / totalSessions) * 100 > 50) {
                        logger.info("[ARVERSION " + ARManager.getVersion() + "] NSWCP--> Marking WCP pause status as true since 50% connection has been paused");
                        status = true;
                    }
                    else if (proceedOnFailure) {
                        logger.info("[ARVERSION " + ARManager.getVersion() + "] WCPAR--> not able to pause 50% connections. proceedOnDrainFailure");
                        status = true;
                    }
                }
                logger.info("[ARVERSION " + ARManager.getVersion() + "] HB--> after await-initiateAR. status=" + status);
            }
            else {
                status = false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "[ARVERSION " + ARManager.getVersion() + "] Exception while initiateAR", e);
            try {
                // The module is reported as failed and prepare returns early. The finally block
                // still unlocks, but progress is not set to null on this path.
                ARManager.updateStatus(this, ARConstants.Prepare.FAILED_AND_ABORT, "InitiateAR Failed. " + totalSessions + "/" + ackReceived.size() + " Sessions");
                return;
            } catch (Exception exp) {
                logger.log(Level.FINE, "NS--> Exception while calling updateStatus", exp);
                return;
            }
        } finally {
            lock.unlock();
        }

        try {
            if (totalSessions > 0) {
                message = ackReceived.size() + "/" + totalSessions + " Sessions Paused. ";
            }
            if (drainedPools != -1) {
                // The drained-pool count is added only when any connection pool exists.
                if (WCPDispatcher.getConnectionPoolCount() > 0) {
                    message += drainedPools + "/" + WCPDispatcher.getARConnectionPoolCount() + " Pools Drained. ";
                }
            }
            else {
                message += " Drain Failed. Proceed on Failure";
            }
            if (!CommonUtil.isEmpty(redirectIP)) {
                message += redirectedSessions + " sessions redirected to " + redirectIP;
            }
            // Passes only when the pause succeeded and either every AR pool drained or drain
            // returned -1.
            if (status && (drainedPools == WCPDispatcher.getARConnectionPoolCount() || drainedPools == -1)) {
                ARManager.updateStatus(this, ARConstants.Prepare.COMPLETED, message);
            }
            else if (!status && ((drainedPools == WCPDispatcher.getARConnectionPoolCount() || drainedPools == -1))) {
                if (totalSessions > 0) {
                    ARManager.updateStatus(this, ARConstants.Prepare.FAILED_AND_ABORT, "Pause Failed. " + ackReceived.size() + "/" + totalSessions + " Sessions - Time Exceeded [Control Ack]");
                }
            }
            else if (status && (drainedPools != WCPDispatcher.getARConnectionPoolCount() && drainedPools != -1)) {
                ARManager.updateStatus(this, ARConstants.Prepare.FAILED_AND_ABORT, "Drain Failed.");
            }
            else {
                ARManager.updateStatus(this, ARConstants.Prepare.FAILED_AND_ABORT, "Pause & Drain Failed. " + ackReceived.size() + "/" + totalSessions + " Sessions Paused. " + drainedPools + "/" + WCPDispatcher.getARConnectionPoolCount() + " pools drained");
            }
            logger.info("WCPAR--> Time Taken for updating AR status. timeTaken=" + (System.currentTimeMillis() - stime) + "ms");
            stime = System.currentTimeMillis();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "[ARVERSION " + ARManager.getVersion() + "] NS--> Exception while calling updateStatus", e);
        } finally {
            logger.info("WCPAR--> status=" + status + " drainedPools=" + drainedPools + " ARConnectionPoolCount=" + WCPDispatcher.getARConnectionPoolCount());
        }
        // After prepare, getProgress returns null until the next prepare calls reset.
        progress = null;
    }

    /**
     * Does not touch stime, the redirect settings or ackReceivedPercent.
     */
    private void reset() {
        st = -1;
        totalSessions = -1;
        progress = new HashMap<>();
        controlSid = new Hashtable<>();
        ackReceived = new Hashtable<>();
    }

    public void perform() {
        try {
            ARManager.updateStatus(this, ARConstants.Perform.COMPLETED, "No Operation");
        } catch (Exception e) {
            logger.log(Level.FINE, "NS--> Exception while calling updateStatus", e);
        }
    }

    public void onComplete(int serverMode) {
    }

    public void onFailure() {}

    public void abort() {
        try {
            int sessionsCount = -1;
            logger.info("[ARVERSION " + ARManager.getVersion() + "] HB--> aborting WCPAR");
            // The returned session count is only logged.
            sessionsCount = WCPDispatcher.abortAR();
            logger.info("[ARVERSION " + ARManager.getVersion() + "] HB--> aborted WCPAR Successfully, TotalSessions=" + sessionsCount);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while aborting AR", e);
        }
    }

    public Map<String, String> getProgress() {
        return progress;
    }

    public int getExecutionType() {
        return ARConstants.EXECUTION_TYPE_SEQUENTIAL;
    }

    public int getModuleId() {
        return ARConstants.Module.WCP;
    }

    public String getModuleName() {
        return "WCP";
    }

    public Hashtable<String, Object> getStatus(int serverMode) {
        return null;
    }

    public Hashtable<String, Object> getDetailedStatus(int serverMode) {
        Hashtable<String, Object> wcpInfo = new Hashtable<>();
        wcpInfo.put("Total Sessions", totalSessions);
        // Lists the session ids still waiting for an ack, or the word "Empty".
        wcpInfo.put("Ack pending Sid's", controlSid.isEmpty() ? "Empty" : controlSid);
        wcpInfo.put("Ack Pending Count", controlSid.size());
        wcpInfo.put("Ack Received Count", ackReceived.size());
        return wcpInfo;
    }

    /**
     * Limits reported to ARManager for the prepare and perform phases.
     */
    public long getMaximumPrepareTime() {
        return 30000;
    }

    public long getMaximumPerformTime() {
        return 10000;
    }

    public static void addControlAck(String sid) {
        lock.lock();
        try {
            controlSid.put(sid, System.currentTimeMillis());
        } finally {
            lock.unlock();
        }
    }

    public static void removeControlAck(String sid) {
        lock.lock();
        try {
            // An unknown or already acknowledged sid is ignored, so a duplicate ack is counted
            // once.
            if (!controlSid.containsKey(sid)) {
                return;
            }
            ackReceived.put(sid, System.currentTimeMillis() - controlSid.remove(sid));
            // Uses float division, so a zero totalSessions gives infinity, which the cast turns
            // into Long.MAX_VALUE, and no exception is thrown. For example, 19 of 20 acks gives
            // 95.
            ackReceivedPercent = (long) (((float) ackReceived.size() / totalSessions) * 100);
            logger.info("[ARVERSION " + ARManager.getVersion() + "] HB--> controlSidMap sid=" + sid + " size = " + controlSid.size());
            // This signal wakes the waiting prepare early, and its await then returns true.
            if (ackReceivedPercent > 90) {
                logger.info("[ARVERSION " + ARManager.getVersion() + "] WCPAR--> Marking WCP pause status as true since 90% connection has been paused");
                controlAck.signal();
            }
            // Logs only exact multiples of ten. Truncation can skip a step, for example 3 of 7
            // gives 42.
            if (ackReceivedPercent % 10 == 0) {
                logger.info("[ARVERSION " + ARManager.getVersion() + "] WCPAR--> " + ackReceivedPercent + "% connection has been paused. timeTaken=" + (System.currentTimeMillis() - stime));
            }
            // All pending sessions have acknowledged. A signal sent while prepare is not waiting
            // has no effect.
            if (controlSid.isEmpty()) {
                logger.info("[ARVERSION " + ARManager.getVersion() + "] HB--> Signals, initiateAR completed, taken-time = " + (System.currentTimeMillis() - st) + " ms");
                controlAck.signal();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while removeControlAck. totalSessions=" + totalSessions + " ackReceived=" + ackReceived + " sid=" + sid, e);
        } finally {
            lock.unlock();
        }
    }
}
