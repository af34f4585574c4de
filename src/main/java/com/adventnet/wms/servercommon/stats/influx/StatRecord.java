/*
 * Holds one statistic's definition, parsed from a JSON array, and turns samples of it into
 * InfluxDB line-protocol text that it hands to StatsDispatchManager. Samples either go out at once
 * (dispatchData, dispatchUpdatedData) or are summed into a nested map keyed by tag and
 * string-field values, with AtomicLong or RangeCounter leaves. getStatsData later swaps that map
 * out, and dispatchDataAccumulated walks it, sending one line per leaf. Each add and instant
 * dispatch call skips values[0] and matches values[i] to key slot i-1, so callers pass tags first,
 * then string fields, then numeric fields. Range records with highPrecisionRange also send a
 * second line under the measurement name plus "_hp".
 */
package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.counters.RangeCounter;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class StatRecord {


    private static final Logger LOGGER = Logger.getLogger(StatRecord.class.getName());
    private String stattype = null;
    private String db = null;
    private String rp = null;
    private String statkey = null;
    /**
     * Index in tagAndFieldKeyBytes of the first string field, equal to the tag count; key slots
     * below it are tags and get full escaping.
     */
    private int strFieldStartingPos = -1;
    /**
     * Index of the first numeric field. Slots from strFieldStartingPos up to it are string fields
     * and are quoted on output, and an empty or "null" value in any slot below it makes the
     * instant dispatch methods drop the whole line.
     */
    private int nonStrFieldStartingPos = -1;
    /**
     * Starting capacity for each line buffer: measurement bytes, server-IP bytes unless excluded,
     * a fixed 21 bytes and every key prefix, with each line's value bytes added on top.
     * ByteArrayOutputStream grows past it if needed.
     */
    private int datalength = 0;
    /**
     * Total count of tags, string fields and numeric fields; it sizes the key table and the row
     * buffers of the accumulated walk.
     */
    private int keylength = 0;
    private boolean instantDispatch = false;
    private boolean isDynamicDB;
    private long sampleTimeInMills = -1;
    private boolean rangeData = false;
    /**
     * Bounds handed to each RangeCounter created in addRangeData, along with rangeDataType; the
     * defaults hold unless metadata slots 6, 7 and 11 set them.
     */
    private long minrange = 1000;
    private long maxrange = 120000;
    private int rangeDataType = 1;
    /**
     * Numeric field names in order; addData matches them to values by position, and
     * dispatchDataAccumulated reads leaf counters by these names.
     */
    private JSONArray nonStrFieldKeys = null;
    /**
     * Accumulation tree: each level maps one tag or string-field value to the next level, and the
     * deepest level holds a "fields" map from numeric field name to AtomicLong, or to RangeCounter
     * for range records. Example: tags [host], numeric [count], adds (x,h1,5) then (x,h1,2) give
     * {h1={fields={count=7}}}.
     */
    private ConcurrentHashMap<Long, ConcurrentHashMap> statsDataMap = new ConcurrentHashMap<Long, ConcurrentHashMap>();
    private String measurementName = null;
    private String hpMeasurementName = null;
    /**
     * hpMsr is written instead of msr for the second, high-precision line of range records.
     */
    private byte[] msr = null;
    private byte[] hpMsr = null;
    /**
     * Per-key prefixes written before each value: "," for tags and later fields, and " " for the
     * first field after the tags, which is where line protocol splits the tag set from the field
     * set.
     */
    private byte[][] tagAndFieldKeyBytes = null;
    private static final byte[] SPACE = " ".getBytes();
    private static final byte[] NEWLINE = "\n".getBytes();
    /**
     * Computed once when the class loads and written right after the measurement name unless
     * excludeServerIP is set.
     */
    private static final byte[] SERVERIP = (",serverip=" + StatsConf.getServerIp()).getBytes();
    private boolean excludeServerIP = false;
    /**
     * Defaults to true, so range records send the extra "_hp" line unless metadata slot 10 is
     * false.
     */
    private boolean highPrecisionRange = true;
    /**
     * The parsed definition, kept whole for getStatDef.
     */
    private JSONArray jsonDef;
    private boolean isExportData = false;
    private String exportTagName = "";
    private ConcurrentHashMap<String,ArrayList<String>> exportDataMap =  new ConcurrentHashMap<String,ArrayList<String>> ();

    /**
     * Counts rows sent in one dispatchDataAccumulated pass; each row's timestamp is offset by this
     * count so rows in the same pass get distinct times.
     */
    private int numOfRowsDisInOneAttempt = 0;

    /**
     * Definition layout: [metadata, tags, string fields, numeric fields, export data]. Metadata
     * slots are 0 stat type, 1 db, 2 rp (null gives ""), 3 measurement, then optional flags and
     * numbers in slots 4 to 13, where a null or absent slot keeps the field default. getString and
     * getJSONArray throw on a missing required slot, so construction fails rather than leaving a
     * half-built record.
     */
    public StatRecord(String key, String def) throws Exception {
        statkey = key;
        jsonDef = new JSONArray(def);
        JSONArray tags = null;
        JSONArray strFields = null;
        JSONArray metaData = jsonDef.getJSONArray(0);
        tags = jsonDef.getJSONArray(1);
        strFields = jsonDef.getJSONArray(2);
        nonStrFieldKeys = jsonDef.getJSONArray(3);
        stattype = metaData.getString(0);
        db = metaData.getString(1);
        if (!metaData.isNull(2)) {
            rp = metaData.getString(2);
        } else {
            rp = "";
        }
        measurementName = metaData.getString(3);
        hpMeasurementName = measurementName + "_hp";
        msr = measurementName.getBytes();
        hpMsr = hpMeasurementName.getBytes();
        if (!metaData.isNull(4)) {
            instantDispatch = metaData.getBoolean(4);
        } else {
            instantDispatch = false;
        }
        if (!metaData.isNull(5)) {
            rangeData = metaData.getBoolean(5);
        }
        if (!metaData.isNull(6)) {
            minrange = metaData.getLong(6);
        }
        if (!metaData.isNull(7)) {
            maxrange = metaData.getLong(7);
        }

        if (!metaData.isNull(8)) {
            sampleTimeInMills = metaData.getLong(8);
        }
        if (!metaData.isNull(9)) {
            excludeServerIP = metaData.getBoolean(9);
        }
        if (!metaData.isNull(10)) {
            highPrecisionRange = metaData.getBoolean(10);
        }
        if (!metaData.isNull(11)){
            rangeDataType = metaData.getInt(11);
        }
        // Only the fixed part is set here; addKeyBytes then adds each key prefix's length.
        if (excludeServerIP) {
            datalength = msr.length + 21;
        } else {
            datalength = msr.length + SERVERIP.length + 21;
        }

        if(!metaData.isNull(12))
        {
            isDynamicDB = metaData.getBoolean(12);
        }

        if (!metaData.isNull(13)){
            isExportData = metaData.getBoolean(13);
        }
        // Slot 4 of the definition is read only when export is on; if it is missing, the
        // constructor throws.
        if(isExportData){
            JSONArray exportDataArray = jsonDef.getJSONArray(4);
            exportTagName = exportDataArray.getString(0);
        }

        // The key order set here is the value order every caller must follow. strFieldStartingPos
        // must be set before the string-field call, because addKeyBytes compares it with the write
        // position to pick the space prefix; it is still -1 during the tag call, so no tag gets a
        // space. Example: tags [host], string [user], numeric [count] give ",host=", " user=",
        // ",count="; with no string fields, the numeric call starts at that same position and gets
        // " count=".
        keylength = tags.length() + strFields.length() + nonStrFieldKeys.length();
        tagAndFieldKeyBytes = new byte[keylength][];
        addKeyBytes(0, tags);
        strFieldStartingPos = tags.length();
        addKeyBytes(strFieldStartingPos, strFields);
        nonStrFieldStartingPos = tags.length() + strFields.length();
        addKeyBytes(nonStrFieldStartingPos, nonStrFieldKeys);
    }

    JSONArray getStatDef() {
        return jsonDef;
    }

    /**
     * Writes one prefix per key starting at fromPosition and adds each prefix length to
     * datalength. On failure the remaining slots stay null and the error is only recorded and
     * logged.
     */
    private void addKeyBytes(int fromPosition, JSONArray keys) {
        try {
            for (int i = 0; i < keys.length(); i++) {
                byte[] keybyte = null;
                // Checked on every iteration, so only the key written exactly at
                // strFieldStartingPos gets the space.
                if (strFieldStartingPos == fromPosition) {
                    keybyte = (" " + keys.get(i) + "=").getBytes();
                } else {
                    keybyte = ("," + keys.get(i) + "=").getBytes();
                }
                tagAndFieldKeyBytes[fromPosition++] = keybyte;
                datalength += keybyte.length;
            }
        } catch (Exception e) {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_COL_HEADER_MALFORMED.getErrorCode(), 1);
            LOGGER.log(Level.INFO, "PS --> :: STATRECORD_COL_HEADER_MALFORMED :: Error in addKeyBytes for statKey - " + statkey, e);
        }
    }

    /**
     * Walks the accumulation tree along values, creating levels as needed, then adds each numeric
     * value into its field's AtomicLong. An empty encoded value throws and ends the call, keeping
     * any levels already created. A Java null arrives as the text "null": for a numeric field the
     * counter is created at 0 and left unchanged, while a tag or string value "null" becomes an
     * ordinary key. A non-integer numeric value makes parseLong throw, which is recorded and
     * logged, and counters updated before that keep their additions.
     */
    protected void addData(Object... values) {
        try {
            int nonStrFieldPos = 0;
            ConcurrentHashMap tempStatsMap = statsDataMap;
            for (int i = 1; i < values.length; i++) {
                String value = values[i] + "";
                value = encodeValue(value, ((i <= strFieldStartingPos) ? true : false));
                if (value.isEmpty()) {
                    throw new Exception("NULL value for " + new String(this.tagAndFieldKeyBytes[i - 1]));
                }
                // Earlier positions name tree levels: an existing key is followed, otherwise the
                // last branch creates an empty level. The final nonStrFieldKeys.length() positions
                // are numeric fields, matched to names in order through nonStrFieldPos.
                if (i <= (values.length - nonStrFieldKeys.length()) && tempStatsMap.containsKey(value)) {
                    tempStatsMap = (ConcurrentHashMap) tempStatsMap.get(value);
                } else if (i >= (values.length - nonStrFieldKeys.length())) {
                    // The "fields" map sits at the level reached after the last tag or string
                    // value and is shared by later adds along the same path.
                    ConcurrentHashMap nonStrFieldsMap = (ConcurrentHashMap) tempStatsMap.get("fields");
                    if (nonStrFieldsMap == null) {
                        nonStrFieldsMap = new ConcurrentHashMap();
                        tempStatsMap.put("fields", nonStrFieldsMap);
                    }
                    Object notStrFieldKey = nonStrFieldKeys.get(nonStrFieldPos);
                    AtomicLong al = (AtomicLong) nonStrFieldsMap.get(notStrFieldKey);
                    if (al == null) {
                        al = new AtomicLong(0);
                        nonStrFieldsMap.put(notStrFieldKey, al);
                    }
                    nonStrFieldPos++;
                    if (value.equals("null") || value.isEmpty()) {
                        continue;
                    }
                    al.addAndGet(Long.parseLong(value));
                } else {
                    ConcurrentHashMap temp = new ConcurrentHashMap();
                    tempStatsMap.put(value, temp);
                    tempStatsMap = temp;
                }
            }
        } catch (Exception e) {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_ERR_IN_ADD_DATA.getErrorCode(), 1);
            LOGGER.log(Level.WARNING, "PS --> :: STATRECORD_ERR_IN_ADD_DATA :: Error in addData for StatKey -> " + statkey, e);
        }
    }

    /**
     * Same walk as addData, but each numeric field gets a RangeCounter built from minrange,
     * maxrange, rangeDataType and highPrecisionRange. The method returns right after the first
     * non-null numeric value is added, so one call feeds at most one counter. Unlike addData, an
     * empty value is not rejected here.
     */
    void addRangeData(Object... values) {
        try {
            int nonStrFieldPos = 0;
            ConcurrentHashMap tempStatsMap = statsDataMap;
            for (int i = 1; i < values.length; i++) {
                String value = values[i] + "";
                value = encodeValue(value, ((i <= strFieldStartingPos) ? true : false));
                if (i <= (values.length - nonStrFieldKeys.length()) && tempStatsMap.containsKey(value)) {
                    tempStatsMap = (ConcurrentHashMap) tempStatsMap.get(value);
                } else if (i >= (values.length - nonStrFieldKeys.length())) {
                    ConcurrentHashMap nonStrFieldsMap = (ConcurrentHashMap) tempStatsMap.get("fields");
                    if (nonStrFieldsMap == null) {
                        nonStrFieldsMap = new ConcurrentHashMap();
                        tempStatsMap.put("fields", nonStrFieldsMap);
                    }
                    Object notStrFieldKey = nonStrFieldKeys.get(nonStrFieldPos);
                    RangeCounter rangeCounter = (RangeCounter) nonStrFieldsMap.get(notStrFieldKey);
                    if (rangeCounter == null) {
                        rangeCounter = new RangeCounter(minrange, maxrange,rangeDataType, highPrecisionRange);
                        nonStrFieldsMap.put(notStrFieldKey, rangeCounter);
                    }
                    nonStrFieldPos++;
                    if (value.equals("null") || value.isEmpty()) {
                        continue;
                    }
                    rangeCounter.add(Long.parseLong(value));
                    return;
                } else {
                    ConcurrentHashMap temp = new ConcurrentHashMap();
                    tempStatsMap.put(value, temp);
                    tempStatsMap = temp;
                }
            }
        } catch (Exception e) {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_ERR_IN_ADD_DATA.getErrorCode(), 1);
            LOGGER.log(Level.WARNING, "PS --> :: STATRECORD_ERR_IN_ADDDATA :: Error in addRangeData for StatKey -> " + statkey, e);
        }
    }

    /**
     * Builds one line from values and sends it at once, leaving out every tag or field whose value
     * is a Java null; nullValuesPos records those key slots for sendUpdatedDataToDispatcher. A
     * non-null value that encodes to "null" or empty drops the whole line if it is a tag or string
     * field, and is sent as 0 if numeric. timeMillis is scaled by 1,000,000, so 1500 becomes the
     * timestamp 1500000000.
     */
    void dispatchUpdatedData(long timeMillis, Object... values) {
        ArrayList<Integer> nullValuesPos = new ArrayList<>();
        int i = 0;
        int length = datalength;
        byte[][] tempValBuf = new byte[values.length - 1][];

        try {
            for (i = 1; i < values.length; i++) {
                if (values[i] == null) {
                    byte[] value = "".getBytes();
                    tempValBuf[i - 1] = value;
                    nullValuesPos.add(i - 1);
                } else {
                    String value = values[i] + "";
                    value = encodeValue(value, ((i <= strFieldStartingPos) ? true : false));

                    if (value.equals("null") || value.isEmpty()) {
                        if (i <= nonStrFieldStartingPos) {
                            LOGGER.info("PS --> Data discarded due to null values for statKey -> " + statkey + " tag|field key -> " + new String(tagAndFieldKeyBytes[i - 1]));
                            return;
                        }
                        value = 0 + "";
                    }
                    tempValBuf[i - 1] = value.getBytes();
                    length = length + tempValBuf[i - 1].length;
                }
            }

            byte[] timeNanos = (timeMillis * 1000000 + "").getBytes();
            sendUpdatedDataToDispatcher(new ByteArrayOutputStream(length), tempValBuf, timeNanos, nullValuesPos);
        } catch (ArrayIndexOutOfBoundsException e) {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_ARRAY_OUT_OF_BOUNDS_EXCEPTION.getErrorCode(), 1);
            LOGGER.log(Level.WARNING, "PS --> :: STATRECORD_ARRAY_OUT_OF_BOUNDS_EXCEPTION :: OUT OF BOUNDS EXCEPTION  for StatKey -> " + statkey, e);

        } catch (Exception e) {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_STRING_TO_BYTE_CONVERSION_ERROR.getErrorCode(),1);
            LOGGER.log(Level.INFO, "PS --> STATRECORD_STRING_TO_BYTE_CONVERSION_ERROR [statKey - " + statkey + "][values : " + Arrays.toString(values) + "]", e);
        }

    }

    /**
     * Returns the live tree without swapping it, so it keeps collecting adds.
     */
    protected ConcurrentHashMap getStats() {
        return statsDataMap;
    }

    /**
     * Hands back the tree gathered so far and puts a fresh empty map in its place, so later adds
     * start a new interval. Only this method is synchronized; the add methods read statsDataMap
     * once at their start.
     */
    synchronized ConcurrentHashMap getStatsData() {
        ConcurrentHashMap stats = statsDataMap;
        statsDataMap = new ConcurrentHashMap();
        return stats;
    }

    /**
     * Resets the row counter and starts the recursive walk at level 0 with a fresh row buffer of
     * keylength slots; the high-precision buffer is created inside the walk when needed.
     */
    void dispatchDataAccumulated(int hlevel, ConcurrentHashMap stats, long timems) {
    	
    	numOfRowsDisInOneAttempt = 0;
        dispatchDataAccumulated(0, new byte[keylength][],(byte[][]) null, stats, timems);

    }

    /**
     * Depth-first walk: each key other than "fields" is written into temp at its level and the
     * walk recurses into its map. Reaching a "fields" map, or an empty leaf when there are no
     * numeric fields, completes the row held in temp, which is then sent. temp is reused across
     * branches, so later rows overwrite the slots of earlier ones. length keeps growing across
     * sibling keys, but it only sizes the buffer.
     */
    private void dispatchDataAccumulated(int hlevel, byte[][] temp, byte[][] hptemp, ConcurrentHashMap stats, long timems) {
        int length = datalength;
        // For high-precision range records a second row buffer mirrors temp; its last slot holds
        // the percentage range text instead of the spread, and it is sent under hpMsr.
        if(rangeData && highPrecisionRange && (hptemp == null)){
        	hptemp = new byte[keylength][];
        }
        
        try {
            Enumeration keyEnum = stats.keys();
            while (keyEnum.hasMoreElements()) {
                Object key = keyEnum.nextElement();
                ConcurrentHashMap keymap = (ConcurrentHashMap) stats.get(key);

                if (!key.equals("fields")) {
                    byte[] keyBytes = ("" + key).getBytes();
                    if (rangeData && highPrecisionRange) {
                        hptemp[hlevel] = keyBytes;
					}
                    temp[hlevel] = keyBytes;
                    length += keyBytes.length;
                }
                // With numeric fields, leaves are "fields" maps; with none, addData leaves empty
                // maps at the deepest level, so an empty map marks the end of a row. The return
                // after sending means other keys in that same map are not visited.
                if (key.equals("fields") || (nonStrFieldKeys.length() == 0 && keymap.isEmpty())) {
                    if (rangeData) {
                        // Only the first numeric field is read for range records. The spread text
                        // takes that field's slot and brings its own leading space, which is why
                        // the sender skips the last key prefix for range records. Example: spreads
                        // re 10 count 3 and re 20 count 1 give " 10=3,20=1 ".
                        String fieldname = nonStrFieldKeys.getString(0);
                        RangeCounter rangecounter = ((RangeCounter) keymap.get(fieldname));
                        temp[hlevel] = getRangeStat(rangecounter.getSpread()).getBytes();
                        if (highPrecisionRange) {
                            hptemp[hlevel] = getRangeStat(rangecounter.getPercentageRange()).getBytes();
                        }
                    } else {
                        for (int i = 0; i < nonStrFieldKeys.length(); i++) {
                            String fieldname = nonStrFieldKeys.getString(i);
                            AtomicLong adder = (AtomicLong) keymap.get(fieldname);
                            // Sums are written as doubles, so a count of 5 goes out as "5.0".
                            byte[] fieldBytes = ("" + adder.doubleValue()).getBytes();
                            if(rangeData && highPrecisionRange){
								hptemp[hlevel] = fieldBytes;
							}
                            temp[hlevel++] = fieldBytes;
                            length += fieldBytes.length;
                        }
                    }
                    // Timestamps here are timems plus the row number, with no scaling, so rows in
                    // one pass at timems 1000 get 1001, 1002 and so on.
                    numOfRowsDisInOneAttempt++;
                    long timeInNS = timems + numOfRowsDisInOneAttempt;
                    byte[] timens = ("" + timeInNS).getBytes();
                    sendDataToDispatcher(new ByteArrayOutputStream(length), temp, timens, "addData");
                    if (hptemp != null) {
                        sendDataToDispatcher(new ByteArrayOutputStream(length), hptemp, timens, true, "addData");
                    }                       
                    return;
                } else {
                    dispatchDataAccumulated(hlevel + 1, temp, hptemp, keymap, timems);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_ARRAY_OUT_OF_BOUNDS_EXCEPTION.getErrorCode(), 1);
            LOGGER.log(Level.WARNING, "PS --> :: STATRECORD_ARRAY_OUT_OF_BOUNDS_EXCEPTION :: OUT OF BOUNDS EXCEPTION  for StatKey -> " + statkey, e);

        } catch (Exception e) {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_STRING_TO_BYTE_CONVERSION_ERROR.getErrorCode(),1);
            LOGGER.log(Level.INFO, "PS --> STATRECORD_STRING_TO_BYTE_CONVERSION_ERROR : for statKey - " + statkey, e);
        }
    }

    /**
     * Sends one line at once from values, with no accumulation. A value that encodes to "null" or
     * empty, including a Java null, drops the whole line if it sits in a tag or string-field slot,
     * and is sent as 0 if numeric. Example: measurement requests, tags [host], string [user],
     * numeric [count], values (x, h1, u1, 5), timems 1500 and excludeServerIP give
     * requests,host=h1 user="u1",count=5 1500000000.
     */
    void dispatchData(long timems, Object... values) {
        int i = 0;
        int length = datalength;
        byte[][] tempValBuf = new byte[values.length - 1][];

        try {
            for (i = 1; i < values.length; i++) {
                String value = values[i] + "";
                value = encodeValue(value, ((i <= strFieldStartingPos) ? true : false));

                if (value.equals("null") || value.isEmpty()) {
                    if (i <= nonStrFieldStartingPos) {
                        LOGGER.info("PS --> Data discarded due to null values in statKey -> " + statkey + " tag|field key -> " + new String(tagAndFieldKeyBytes[i - 1]));
                        return;
                    }
                    value = 0 + "";
                }
                tempValBuf[i - 1] = value.getBytes();
                length = length + tempValBuf[i - 1].length;
            }

            byte[] timens = (timems * 1000000 + "").getBytes();
            sendDataToDispatcher(new ByteArrayOutputStream(length), tempValBuf, timens, "addDataInstant");

        } catch (ArrayIndexOutOfBoundsException e) {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_ARRAY_OUT_OF_BOUNDS_EXCEPTION.getErrorCode(), 1);
            LOGGER.log(Level.WARNING, "PS --> :: STATRECORD_ARRAY_OUT_OF_BOUNDS_EXCEPTION :: OUT OF BOUNDS EXCEPTION  for StatKey -> " + statkey, e);
        } catch (Exception e) {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_STRING_TO_BYTE_CONVERSION_ERROR.getErrorCode(), 1);
            LOGGER.log(Level.INFO, "PS --> STATRECORD_STRING_TO_BYTE_CONVERSION_ERROR : for statKey - " + statkey, e);
        }
    }

    /**
     * Writes the measurement, the optional server IP, then each key prefix and value in key order,
     * quoting string-field values, then a space, the timestamp and a newline. The bytes go to
     * StatsDispatchManager under hpMeasurementName or measurementName, or through exportDataTest
     * when export is enabled. Failures are recorded and logged, never thrown to the caller.
     */
    private void sendDataToDispatcher(ByteArrayOutputStream bos, byte[][] values, byte[] timens, boolean highPrecision, String statDataType) {
        try {
        	
            if (highPrecision) {
                bos.write(hpMsr);
            } else {
                bos.write(msr);
            }
            if (!excludeServerIP) {
                bos.write(SERVERIP);
            }
            for (int k = 0; k < tagAndFieldKeyBytes.length; k++) {
                // For range records the last key prefix is left out because the range text in that
                // slot carries its own field names.
                if(! (rangeData && k == tagAndFieldKeyBytes.length - 1)){
                    bos.write(tagAndFieldKeyBytes[k]);
                }
                if (k >= strFieldStartingPos && k < nonStrFieldStartingPos) {
                    bos.write("\"".getBytes());
                    bos.write(values[k]);
                    bos.write("\"".getBytes());
                } else {
                    bos.write(values[k]);
                }
            }
            bos.write(SPACE);
            bos.write(timens);
            bos.write(NEWLINE);
            try {
                if(isExportData){
                    exportDataTest(bos);
                }
                else {
                    StatsDispatchManager.dispatch(db, rp, stattype, bos.toByteArray(), (highPrecision ? hpMeasurementName : measurementName), statDataType);
                }
            } catch (Exception e) {
                StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_SEND_DATA_TO_DISPATCHER_ERROR.getErrorCode(), 1);
                LOGGER.log(Level.INFO, "PS --> :: STATRECORD_SEND_DATA_TO_DISPATCHER_ERROR :: Unable to send Data To Dispatcher", e);
            } finally {
                // close on a ByteArrayOutputStream has no effect; the buffer is not used after
                // this.
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_OUTOFBOUNDSEXCEPTION_IN_ADD_DATA.getErrorCode(), 1);
            LOGGER.log(Level.WARNING, "PS --> :: STATRECORD_OUTOFBOUNDSEXCEPTION_IN_ADDDATA :: OUT OF BOUNDS EXCEPTION  for StatKey -> " + statkey, e);
        } catch (Exception e) {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_DISPTACH_UNKNOWN_ERR.getErrorCode(), 1);
            LOGGER.log(Level.INFO, "PS --> :: STATRECORD_DISPTACH_UNKNOWN_ERR :: Unable to send Data To Dispatcher for statKey -> " + statkey, e);
        }
    }

    /**
     * Normal-precision form, written under msr and measurementName.
     */
    private void sendDataToDispatcher(ByteArrayOutputStream bos, byte[][] values, byte[] timens, String statDataType) {
        sendDataToDispatcher(bos, values, timens, false, statDataType);
    }

    /**
     * Like sendDataToDispatcher, but skips the key slots listed in nullValuesPos, both prefix and
     * value. The prefix at strFieldStartingPos carries the space that starts the field set, so if
     * that slot is null, the next written slot has its commas swapped for a space, and each
     * further null slot moves spaceAddedAt on by one. Example: tags [host], string [user], numeric
     * [count], with user null, give msr,serverip=...,host=h1 count=5 followed by the time.
     */
    private void sendUpdatedDataToDispatcher(ByteArrayOutputStream bos, byte[][] values, byte[] timeNanos, ArrayList<Integer> nullValuesPos) {
        int spaceAddedAt = -1;
        boolean isSpaceNeeded = false;
        if (nullValuesPos.contains(strFieldStartingPos)) {
            isSpaceNeeded = true;
            spaceAddedAt = strFieldStartingPos + 1;
        }
        try {

            bos.write(msr);
            if (!excludeServerIP) {
                bos.write(SERVERIP);
            }

            for (int k = 0; k < tagAndFieldKeyBytes.length; k++) {
                if (nullValuesPos.contains(k)) {
                    if (isSpaceNeeded && (k == spaceAddedAt)) {
                        spaceAddedAt++;
                    }
                } else {
                    if(! (rangeData && k == tagAndFieldKeyBytes.length - 1)){
                        if (isSpaceNeeded && (k == spaceAddedAt)) {
                            String fieldName = new String(tagAndFieldKeyBytes[k]);
                            fieldName = fieldName.replace(",", " ");
                            bos.write(fieldName.getBytes());
                            isSpaceNeeded = false;
                            spaceAddedAt = -1;
                        } else {
                            bos.write(tagAndFieldKeyBytes[k]);
                        }
                    }

                    if (k >= strFieldStartingPos && k < nonStrFieldStartingPos) {
                        bos.write("\"".getBytes());
                        bos.write(values[k]);
                        bos.write("\"".getBytes());
                    } else {
                        bos.write(values[k]);
                    }
                }
            }
            bos.write(SPACE);
            bos.write(timeNanos);
            bos.write(NEWLINE);
            try {
                if(isExportData){
                    exportDataTest(bos);
                }
                else {
                    // Always sent under the normal measurement name with type updateDataInstant;
                    // no high-precision line is sent on this path.
                    StatsDispatchManager.dispatch(db, rp, stattype, bos.toByteArray(), new String(msr), "updateDataInstant");
                }
            } catch (Exception e) {
                StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_SEND_DATA_TO_DISPATCHER_ERROR.getErrorCode(), 1);
                LOGGER.log(Level.INFO, "PS --> :: STATRECORD_SEND_DATA_TO_DISPATCHER_ERROR :: Error while sending updatedDataToDispatcher...", e);

            } finally {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_OUTOFBOUNDSEXCEPTION_IN_ADD_DATA.getErrorCode(), 1);
            LOGGER.log(Level.WARNING, "PS --> :: STATRECORD_OUTOFBOUNDSEXCEPTION_IN_ADDDATA :: OUT OF BOUNDS EXCEPTION  for StatKey -> " + statkey, e);
        } catch (Exception e) {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.STATRECORD_DISPTACH_UNKNOWN_ERR.getErrorCode(), 1);
            LOGGER.log(Level.INFO, "PS --> :: STATRECORD_DISPTACH_UNKNOWN_ERR :: Unable to send Data To Dispatcher",e);
        }
    }

    boolean isInstantDispatch() {
        return instantDispatch;
    }

    boolean isRangeData() {
        return rangeData;
    }

    /**
     * -1 is the default kept when metadata slot 8 is null or absent.
     */
    boolean isSampleTimeAvailable() {
        return sampleTimeInMills != -1;
    }

    long getSampleTimeInMills() {
        return sampleTimeInMills;
    }
    
    /**
     * Spread text from a list of Hashtables with "re" and "count" entries: a leading space, then
     * re=count pairs joined by commas, then a trailing space. An empty list gives a single space.
     */
    private static String getRangeStat(ArrayList spreads) {
        StringBuilder sb = new StringBuilder(" ");
        for (int i = 0; i < spreads.size(); i++) {
            Hashtable<String, Integer> ht = (Hashtable)spreads.get(i);
            sb.append(ht.get("re"));
            sb.append("=");
            sb.append(ht.get("count"));
            if (i == spreads.size() - 1) {
                sb.append(" ");
            } else {
                sb.append(",");
            }
        }
        return sb.toString();
    }
    
    /**
     * Same format for a map from percentage to count, in the map's iteration order, e.g. {50.0=3,
     * 90.0=1} gives " 50.0=3,90.0=1 ". On an empty map deleteCharAt removes the leading space, so
     * the result is again a single space.
     */
    private static String getRangeStat(LinkedHashMap<Double, Long> spreads) {
        StringBuilder sb = new StringBuilder(" ");
        Set<Double> keySet = spreads.keySet();
        for (Double key : keySet) {
            sb.append(key).append("=").append(spreads.get(key)).append(",");
        }
        // Drops the comma after the last pair.
        sb.deleteCharAt(sb.length()-1);
        sb.append(" ");
        return sb.toString();
    }

    /**
     * Tags get full escaping; string and numeric values only lose their spaces, so a string field
     * keeps its commas and equals signs inside the quotes the sender adds.
     */
    private String encodeValue(String value, boolean isTag) {
        if (isTag) {
            return encodeValue(value);
        } else {
            return value.replace(" ", "");
        }
    }

    /**
     * Values starting with { or [ only get their commas escaped, keeping spaces and equals signs.
     * Other values drop every space and get a backslash before each comma and equals sign, e.g. "a
     * b,c=d" becomes "ab\,c\=d". If anything throws, the error is recorded and the value is
     * returned unchanged.
     */
    private String encodeValue(String value) {
        try {
            if (value.startsWith("{") || value.startsWith("[")) {
                return value.replace(",", "\\,");
            }
            StringBuilder stringBuilder = new StringBuilder();
            for (char ch : value.toCharArray()) {
                if (ch == ' ') {
                    // white spaces are dropped
                } else {
                    if (ch == ',' || ch == '=') {
                        stringBuilder.append("\\");
                    }
                    stringBuilder.append(ch);
                }
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            StatsDB.addData("statsdberror", "encodeValue", value, DC.getCluster(), DC.getServertype(), "stats_error", 1);
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(), ComponentConstants.StatsDB.ENCODE_VALUE_EXCEPTION.getErrorCode(), 1);
            LOGGER.log(Level.SEVERE, "PS --> Encode value exception for value : " + value, e);
        }
        return value;
    }

    //Updates the db when a dynamic value comes.
    public void updateDB(String db) {
        // The new db applies to every later dispatch from this record, since the send methods read
        // the field each time; records not marked dynamic in metadata slot 12 ignore the call.
        if (isDynamicDB) {
            this.db = db;
            StatsDB.isDBPresent(stattype, db);
        }
    }

    /**
     * Sends the built line with type exportData under measurementName, even when it was built as a
     * high-precision line.
     */
    private void exportDataTest(ByteArrayOutputStream bos){
        StatsDispatchManager.dispatch(db, rp, stattype, bos.toByteArray(), measurementName, "exportData");
    }

}
