package com.adventnet.wms.servercommon.components.net.util;

import com.adventnet.wms.common.HttpDataWraper;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Hashtable;

/**
 * A WCP packet holding its id, type, flag, header and payload.
 */
public class WCPPacket implements Serializable
{
    /**
     * The attribute packetId of type long, it holds the value of the WCPPacket.
     */
    long packetId;
    /**
     * The attribute packetType of type int, it holds the value of the WCPPacket.
     */
    int packetType;
    /**
     * The attribute fa of type long, it holds the value of the WCPPacket.
     */
    long fa;
    /**
     * The attribute payloadType of type int, it holds the value of the WCPPacket.
     */
    int payloadType;
    /**
     * The attribute payloadData of type byte array, it holds the value of the WCPPacket.
     */
    byte[] payloadData;
    /**
     * The attribute header of type Hashtable<String,String>, it holds the value of the WCPPacket.
     */
    @SuppressWarnings("unchecked")
    Hashtable<String, String> header;
    /**
     * The attribute bqInTime of attribute type long.
     */
    long bqInTime;
    /**
     * The attribute statusCode of attribute type int.
     */
    int statusCode;

    // Instrumentation values; -1 means not set
    long qTime=-1;

    long netInTime=-1;

    public WCPPacket() {
        this.fa = 0;
        this.packetId = -1;
        this.packetType = -1;
        this.payloadType = 0;
        this.payloadData = null;
        this.header = new Hashtable<String, String>();
        this.bqInTime = 0;
        this.statusCode = -1;
    }

    /**
     * Constructor of WCPPacket.
     * 
     * @param packetId
     * @param packetType
     * @param flg
     * @param header
     * @param payloadType
     * @param payloadData
     */
    @SuppressWarnings("unchecked")
    public WCPPacket(final long packetId, final int packetType, final long flg, final Hashtable<String, String> header, final int payloadType, final byte[] payloadData) {
        this.statusCode = -1;
        this.bqInTime = 0;
        this.fa = flg;
        if (header == null) {
            this.header = new Hashtable<String, String>();
        } else {
            this.header = header;
        }
        this.packetId = packetId;
        this.packetType = packetType;
        this.payloadType = payloadType;
        this.payloadData = payloadData;
    }

    /**
     * Constructor of WCPPacket.
     * 
     * @param packetId
     * @param packetType
     * @param flg
     * @param header
     * @param payloadType
     * @param payloadData
     * @param statusCode
     */
    @SuppressWarnings("unchecked")
    public WCPPacket(final long packetId, final int packetType, final long flg, final Hashtable<String, String> header, final int payloadType, final byte[] payloadData, final int statusCode) {
        this.statusCode = -1;
        this.bqInTime = 0;
        this.fa = flg;
        if (header == null) {
            this.header = new Hashtable<String, String>();
        } else {
            this.header = header;
        }
        this.packetId = packetId;
        this.packetType = packetType;
        this.payloadType = payloadType;
        this.payloadData = payloadData;
        this.statusCode = statusCode;
    }

    
    /**
     * It stores the key value pair of header into the instance variable header.
     * 
     * @param key
     *        Header key of String type
     * @param value
     *        Value of the header
     * @return Returns Boolean value
     */
    public boolean addHeader(final String key, final String value) {
        if (key == null || value == null) {
            return false;
        }
        this.header.put(key, value);
        return true;
    }

    /**
     * Set the value of packetId.
     * 
     * @param packId
     *        Value to assigned for packetId.
     */
    public void setPacketId(final long packId) {
        this.packetId = packId;
    }

    /**
     * Set the value of statusCode.
     * 
     * @param statusCode
     *        Value to assigned for statusCode.
     */
    public void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Set the value of bqInTime.
     * 
     * @param time
     *        Value to assigned for time.
     */
    public void setQueueInTime(final long time) {
        this.bqInTime = time;
    }

    /**
     * To set the value of cluster version.
     * 
     * @param clusterVersion
     *        Value to assigned for clusterVersion.
     * @return Return previous cluster version.       
     */
    public String setClusterVersion(final String clusterVersion) {
        return this.header.put("x-cluster-version", clusterVersion);
    }

    /**
     * To get the value of header key.
     * 
     * @param key
     *        Header key of String type
     * @return Return Value of the header key           
     */
    public String getHeader(final String key) {
        return this.header.get(key);
    }

    /**
     * Return the payload data length.
     * 
     * @return Return Integer value
     */
    public int getPayloadDataLength() {
        if (this.payloadData != null) {
            return this.payloadData.length;
        }
        return 0;
    }

    /**
     * Return the header length.
     * 
     * @return Return Integer value
     */
    public int getHeaderLength() {
        try {
            if (this.header == null) {
                return 0;
            }
            return HttpDataWraper.getString(this.header).getBytes("UTF-8").length;
        } catch (final Exception e) {
            return 0;
        }
    }

    /**
     * To get the value of packetId.
     * 
     * @return Return Long value
     */
    public long getPacketId() {
        return this.packetId;
    }

    /**
     * To get the value of packetType.
     * 
     * @return Return Integer value
     */
    public int getPacketType() {
        return this.packetType;
    }

    /**
     * To get the value of fa.
     * 
     * @return Return Long value
     */
    public long getFA() {
        return this.fa;
    }

    /**
     * To get the value of payloadData.
     * 
     * @return Returns byte array
     */
    public byte[] getPayLoadData() {
        return this.payloadData;
    }

    /**
     * To get the value of headerData as byte array.
     * 
     * @return Returns byte array
     */
    public byte[] getHeaderData() {
        try {
            return HttpDataWraper.getString(this.header).getBytes("UTF-8");
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * To get the value of payloadType
     * 
     * @return Returns Integer value
     */
    public int getPayLoadType() {
        return this.payloadType;
    }

    /**
     * Get the header value in runtime
     * 
     * @return Returns header 
     */
    public Hashtable<String, String> getHeaderAsTable() {
        return this.header;
    }

    /**
     * Get the value of bqInTime
     * 
     * @return Returns bqInTime
     */
    public long getQueueInTime() {
        return this.bqInTime;
    }

    /**
     * Get the value of statusCode
     * 
     * @return Returns statusCode
     */
    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * Get the value of cluster version
     * 
     * @return Returns cluster version
     */
    public String getClusterVersion() {
        return this.header.get("x-cluster-version"); 
    }

    /**
     * Check if the packet needs cluster version check
     * @return Returns true if header contains "x-cluster-version" key else false 
     */
    public boolean needsCVCheck() {
        return this.header.containsKey("x-cluster-version");
    }

    public long getQTime() {
        return qTime;
    }

    public void setQTime(long qTime) {
        this.qTime = qTime;
    }

    public long getNetInTime() {
        return netInTime;
    }

    public void setNetInTime(long netInTime) {
        this.netInTime = netInTime;
    }

    /**
     * To get the value of packet data
     * 
     * @return Returns byte array
     */
    public byte[] getCompletePacketData() throws Exception {
        ByteBuffer bb = null;
        if (WCPPacketTypes.DATA == this.packetType || WCPPacketTypes.FORWARD== this.packetType || WCPPacketTypes.IDB.DATA== this.packetType || WCPPacketTypes.IDB.CB_DATA== this.packetType || WCPPacketTypes.IDB.CB_NOTIFY== this.packetType) {
            final int headerLen = this.getHeaderLength();
            final int dataLen = this.getPayloadDataLength();
            int instrumentationValue = getNoOfInstValues();
            bb = ByteBuffer.allocate(29 + dataLen + headerLen + 1 + (8*instrumentationValue));
            bb.putLong(this.packetId);
            bb.put((byte) this.packetType);
            bb.putLong(this.fa);
            bb.putInt(headerLen);
            if (headerLen > 0) {
                bb.put(this.getHeaderData());
            }
            bb.putInt(this.payloadType);
            bb.putInt(dataLen);
            if (dataLen > 0) {
                bb.put(this.getPayLoadData());
            }
            if(qTime!=-1 && netInTime!=-1)
            {
                bb.put((byte) instrumentationValue);
                bb.putLong(qTime);
                bb.putLong(netInTime);
            }
        } else if (WCPPacketTypes.ACK == this.packetType)  {
            int instrumentationValue = getNoOfInstValues();
            bb = ByteBuffer.allocate(15+(8*instrumentationValue));
            bb.putLong(this.packetId);
            bb.put((byte) this.packetType);
            bb.put((byte) this.payloadType);
            if(statusCode!=-1 ) bb.putInt(statusCode);
            if(qTime!=-1 && netInTime!=-1)
            {
                bb.put((byte) instrumentationValue);
                bb.putLong(qTime);
                bb.putLong(netInTime);
            }
        } else if (WCPPacketTypes.META == this.packetType)  {
            final int headerLen = this.getHeaderLength();
            final int dataLen = this.getPayloadDataLength();
            bb = ByteBuffer.allocate(29 + dataLen + headerLen);
            bb.putLong(this.packetId);
            bb.put((byte) this.packetType);
            bb.putLong(this.fa);
            bb.putInt(headerLen);
            if (headerLen > 0) {
                bb.put(this.getHeaderData());
            }
            bb.putInt(this.payloadType);
            bb.putInt(dataLen);
            if (dataLen > 0) {
                bb.put(this.getPayLoadData());
            }
        } else if (WCPPacketTypes.CONTROL == this.packetType) {
            final int headerLen = this.getHeaderLength();
            final int dataLen = this.getPayloadDataLength();
            bb = ByteBuffer.allocate(29 + dataLen + headerLen);
            bb.putLong(this.packetId);
            bb.put((byte) this.packetType);
            bb.putLong(this.fa);
            bb.putInt(headerLen);
            if (headerLen > 0) {
                bb.put(this.getHeaderData());
            }
            bb.putInt(this.payloadType);
            bb.putInt(dataLen);
            if (dataLen > 0) {
                bb.put(this.getPayLoadData());
            }
        } else if (WCPPacketTypes.NOTIFY == this.packetType) {
            final int dataLen = this.getPayloadDataLength();
            bb = ByteBuffer.allocate(13 + dataLen);
            bb.putLong(this.packetId);
            bb.put((byte) this.packetType);
            bb.putInt(dataLen);
            if (dataLen > 0) {
                bb.put(this.getPayLoadData());
            }
        } else if (WCPPacketTypes.REQUEST == this.packetType || WCPPacketTypes.CB_REQUEST == this.packetType || WCPPacketTypes.RESPONSE == this.packetType || WCPPacketTypes.CB_RESPONSE == this.packetType) {
            final int headerLen = this.getHeaderLength();
            final int dataLen = this.getPayloadDataLength();
            int instrumentationValue = getNoOfInstValues();
            bb = ByteBuffer.allocate(25 + dataLen + headerLen+1+(8*instrumentationValue));
            bb.putLong(this.packetId);
            bb.put((byte) this.packetType);
            bb.putLong(this.fa);
            bb.putInt(headerLen);
            if (headerLen > 0) {
                bb.put(this.getHeaderData());
            }
            bb.putInt(dataLen);
            if (dataLen > 0) {
                bb.put(this.getPayLoadData());
            }
            if(qTime!=-1 && netInTime!=-1)
            {
                bb.put((byte) instrumentationValue);
                bb.putLong(qTime);
                bb.putLong(netInTime);
            }
        }
        return bb.array();
    }

    // Number of instrumentation values (qTime, netInTime) that are set
    private int getNoOfInstValues()
    {
        int value =0;
        if(qTime != -1)
        {
            value++;
        }
        if(netInTime != -1)
        {
            value++;
        }
        return value;
    }

}
