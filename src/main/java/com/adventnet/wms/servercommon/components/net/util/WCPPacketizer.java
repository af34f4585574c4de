/*
 * Decodes WCP packets from byte arrays and builds WCPPacket objects from fields, mirroring the
 * layouts that WCPPacket.getCompletePacketData writes. Every layout starts with an 8-byte id and a
 * 1-byte type at offset 8, and the type picks the fields that follow. The decoder walks the buffer
 * with a hand-kept offset and absolute reads, setting the buffer position only before each bulk
 * copy. Static helpers peek at the id and type, and read or patch the header and timing fields of
 * data-layout packets at fixed offsets; the class keeps no state beyond its logger.
 */
package com.adventnet.wms.servercommon.components.net.util;

import com.adventnet.wms.common.HttpDataWraper;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converts between WCP packets and their byte representation.
 */
public class WCPPacketizer {
    private static final Logger LOGGER = Logger.getLogger(WCPPacketizer.class.getName());

    /**
     * To build a packet from its byte representation.
     * 
     * @param packetData
     *        Data to be used to create packet
     * @return Returns the packet
     */
    @SuppressWarnings("unchecked")
    public static WCPPacket getDataFromPacket(final byte[] packetData) {
        // Passing false means payload bytes are always copied into the packet.
        return getDataFromPacket(packetData,false);
    }

    /**
     * To build a packet from its byte representation.
     * 
     * @param packetData
     *        Data to be used to create packet
     * @param ignorePayLoadData
     *        Skip reading the payload of data packets
     * @return Returns the packet
     */
    @SuppressWarnings("unchecked")
    public static WCPPacket getDataFromPacket(final byte[] packetData,boolean ignorePayLoadData) {
        // Absolute getLong/getInt calls leave the buffer position alone, so the local position
        // counter is the only record of progress; bulk get calls need bb.position set to it first.
        final ByteBuffer bb = ByteBuffer.wrap(packetData);
        int position = 0;
        long packetId = bb.getLong(position);
        position += 8;
        // The type byte is sign-extended, so type values above 127 come back negative, matching
        // how WCPPacket writes it with a byte cast.
        int packetType = bb.get(position);
        position++;
        // These defaults reach the packet for every field the matched layout lacks; if no branch
        // matches the type, the packet carries only id and type, and -1 for the timing values
        // means they were not present.
        long flag = 0;
        Hashtable<String, String> header = new Hashtable<String, String>();
        int payloadType = 0;
        int statusCode = -1;
        byte[] payloadData = new byte[0];
        long qTime=-1;
        long netInTime=-1;
        // Data layout: flag (8), header length (4), header bytes, payload type (4), payload length
        // (4), payload bytes, then an optional timing trailer.
        if (packetType == WCPPacketTypes.DATA || WCPPacketTypes.FORWARD == packetType|| WCPPacketTypes.IDB.DATA== packetType || WCPPacketTypes.IDB.CB_DATA== packetType || WCPPacketTypes.IDB.CB_NOTIFY== packetType) {
            flag = bb.getLong(position);
            position += 8;
            final int headerLen = bb.getInt(position);
            position += 4;
            if (headerLen > 0) {
                bb.position(position);
                // Checked before allocating so a corrupt length fails with
                // BufferUnderflowException instead of creating a huge array; zero or negative
                // lengths skip the block entirely.
                ensureRemaining(bb, position, headerLen);
                final byte[] bytes = new byte[headerLen];
                bb.get(bytes, 0, headerLen);
                position += headerLen;
                String dat = null;
                try {
                    // If decoding throws, dat stays null and is handed to getObject as is.
                    dat = new String(bytes, "UTF-8");
                } catch (final Exception e) {
                }
                // Raw cast: whatever getObject returns must be a Hashtable or this throws
                // ClassCastException.
                header = (Hashtable) HttpDataWraper.getObject(dat);
            }
            payloadType = bb.getInt(position);
            position += 4;
            final int payloadLen = bb.getInt(position);
            position += 4;
            if (payloadLen > 0) {
                bb.position(position);
                // When payload is ignored, payloadData stays the empty array, but position still
                // advances past the bytes so the trailer is found at the right offset.
                if(!ignorePayLoadData) {
                    ensureRemaining(bb, position, payloadLen);
                    payloadData = new byte[payloadLen];
                    bb.get(payloadData, 0, payloadLen);
                }
                position += payloadLen;
            }
            // Trailer is a count byte, and the two longs are read only when the count is 2.
            // Example: header 10 and payload 20 with no timing set gives a 60-byte buffer
            // (29+30+1); the count byte at 59 is 0, so nothing more is read.
            if(bb.capacity() >= position+1)
            {
                // Masked with 0xFF so the count is read as unsigned.
                int instrumentationValue = (bb.get(position)&0xFF);	
                position++;
                if(instrumentationValue==2)
                {
                    qTime = bb.getLong(position);
                    position+=8;
                    netInTime = bb.getLong(position);
                    position+=8;
                }
            }
        } else if (WCPPacketTypes.ACK == packetType) {
            // ACK stores the payload type as one byte here, unlike the 4-byte int in the other
            // layouts.
            payloadType = bb.get(position);
            position++;
            // Status code is read whenever at least 4 bytes follow the payload type byte;
            // otherwise statusCode stays -1.
            if(bb.capacity() >= position+4)
            {
                statusCode = bb.getInt(position);
                position+=4;
            }
            // A failure while reading the trailer is logged and the packet is still returned; if
            // only the second long fails, qTime is set while netInTime stays -1.
            try
            {
                if(bb.capacity() >= position+1)
                {
                    int instrumentationValue = (bb.get(position)&0xFF);	
                    position++;
                    if(instrumentationValue==2)
                    {
                        qTime = bb.getLong(position);
                        position+=8;
                        netInTime = bb.getLong(position);
                        position+=8;
                    }
                }
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE,"WCPERR --> Error while getting qTime and rttTime in ACK packet.. ",e);
            }
        } else if (WCPPacketTypes.META == packetType) {
            // META uses the data layout without any timing trailer, and its payload is always
            // copied regardless of ignorePayLoadData.
            flag = bb.getLong(position);
            position += 8;
            final int headerLen = bb.getInt(position);
            position += 4;
            if (headerLen > 0) {
                bb.position(position);
                ensureRemaining(bb, position, headerLen);
                final byte[] bytes = new byte[headerLen];
                bb.get(bytes, 0, headerLen);
                position += headerLen;
                String dat = null;
                try {
                    dat = new String(bytes, "UTF-8");
                } catch (final Exception e) {
                }
                header = (Hashtable) HttpDataWraper.getObject(dat);
            }
            payloadType = bb.getInt(position);
            position += 4;
            final int dataLen = bb.getInt(position);
            position += 4;
            if (dataLen > 0) {
                bb.position(position);
                ensureRemaining(bb, position, dataLen);
                payloadData = new byte[dataLen];
                bb.get(payloadData, 0, dataLen);
                position += dataLen;
            }
        } else if (WCPPacketTypes.CONTROL == packetType) {
            // CONTROL has the same layout as META.
            flag = bb.getLong(position);
            position += 8;
            final int headerLen = bb.getInt(position);
            position += 4;
            if (headerLen > 0) {
                bb.position(position);
                ensureRemaining(bb, position, headerLen);
                final byte[] bytes = new byte[headerLen];
                bb.get(bytes, 0, headerLen);
                position += headerLen;
                String dat = null;
                try {
                    dat = new String(bytes, "UTF-8");
                } catch (final Exception e) {
                }
                header = (Hashtable) HttpDataWraper.getObject(dat);
            }
            payloadType = bb.getInt(position);
            position += 4;
            final int dataLen = bb.getInt(position);
            position += 4;
            if (dataLen > 0) {
                bb.position(position);
                ensureRemaining(bb, position, dataLen);
                payloadData = new byte[dataLen];
                bb.get(payloadData, 0, dataLen);
                position += dataLen;
            }
        } else if (WCPPacketTypes.REQUEST == packetType || WCPPacketTypes.CB_REQUEST == packetType || WCPPacketTypes.RESPONSE == packetType || WCPPacketTypes.CB_RESPONSE == packetType) {
            // Request and response layouts have no payload type field, so payloadType stays 0 and
            // the payload length follows the header directly.
            flag = bb.getLong(position);
            position += 8;
            final int headerLen = bb.getInt(position);
            position += 4;
            if (headerLen > 0) {
                bb.position(position);
                ensureRemaining(bb, position, headerLen);
                final byte[] bytes = new byte[headerLen];
                bb.get(bytes, 0, headerLen);
                position += headerLen;
                String dat = null;
                try {
                    dat = new String(bytes, "UTF-8");
                } catch (final Exception e) {
                }
                header = (Hashtable) HttpDataWraper.getObject(dat);
            }
            final int payloadLen = bb.getInt(position);
            position += 4;
            if (payloadLen > 0) {
                bb.position(position);
                ensureRemaining(bb, position, payloadLen);
                payloadData = new byte[payloadLen];
                bb.get(payloadData, 0, payloadLen);
                position += payloadLen;
            }
        } 
        else if (WCPPacketTypes.NOTIFY == packetType) {
            // NOTIFY carries no flag or header: a 4-byte length at offset 9 followed by the
            // payload.
            final int payloadLen = bb.getInt(position);
            position += 4;
            if (payloadLen > 0) {
                bb.position(position);
                ensureRemaining(bb, position, payloadLen);
                payloadData = new byte[payloadLen];
                bb.get(payloadData, 0, payloadLen);
                position += payloadLen;
            }
        }
        // The seven-argument constructor also keeps the status code, which only the ACK branch
        // sets.
        final WCPPacket packet = new WCPPacket(packetId, packetType, flag, header, payloadType, payloadData, statusCode);
        // Timing values are applied through setters because no constructor takes them.
        packet.setQTime(qTime);
        packet.setNetInTime(netInTime);
        return packet;
    }

    /**
     * To create a packet with empty payload.
     * 
     * @param packetId
     *        Packet Id
     * @param packetType
     *        Type of the Packet
     * @param payloadType
     *        Type of the data
     * @return Returns the packet
     */
    public static WCPPacket getPacketFromData(final long packetId, final int packetType, final int payloadType) throws Exception {
        // The empty string becomes a zero-length array, so the packet reports payload length 0.
        return getPacketFromData(packetId, packetType, 0, new Hashtable<String, String>(), payloadType, "");
    }

    /**
     * To create a packet from the given data.
     * 
     * @param packetId
     *        Packet Id
     * @param packetType
     *        Type of the Packet
     * @param data
     *        Data as byte array
     * @return Returns the packet
     */
    public static WCPPacket getPacketFromData(final long packetId, final int packetType, final byte[] data) throws Exception {
        // Flag and payload type default to 0 with an empty header.
        return getPacketFromData(packetId, packetType, 0, new Hashtable<String, String>(), 0, data);
    }

    /**
     * To create a packet from the given data.
     * 
     * @param packetId
     *        Packet Id
     * @param packetType
     *        Type of the Packet
     * @param data
     *        Data as String
     * @return Returns the packet
     */
    public static WCPPacket getPacketFromData(final long packetId, final int packetType, final String data) throws Exception {
        return getPacketFromData(packetId, packetType, 0, new Hashtable<String, String>(), 0, data);
    }

    /**
     * To create a packet from the given data.
     * 
     * @param packetId
     *        Packet Id
     * @param packetType
     *        Type of the Packet
     * @param flag
     *        Flag value of the packet
     * @param header
     *        Request header hashtable
     * @param payloadType
     *        Type of the data
     * @param payloadData
     *        String data
     * @return Returns the packet
     */
    public static WCPPacket getPacketFromData(final long packetId, final int packetType, final long flag, final Hashtable<String, String> header, final int payloadType, final String payloadData) throws Exception {
        // Converted as UTF-8; a null payloadData throws NullPointerException here.
        return getPacketFromData(packetId, packetType, flag, header, payloadType, payloadData.getBytes("UTF-8"));
    }

    /**
     * To create a packet from the given data.
     * 
     * @param packetId
     *        Packet Id
     * @param packetType
     *        Type of the Packet
     * @param flag
     *        Flag value of the packet
     * @param header
     *        Request header hashtable
     * @param payloadType
     *        Type of the data
     * @param payloadData
     *        byte array data
     * @return Returns the packet
     */
    public static WCPPacket getPacketFromData(final long packetId, final int packetType, final long flag, final Hashtable<String, String> header, final int payloadType, final byte[] payloadData) throws Exception {
        // The constructor swaps a null header for an empty table and stores the array reference as
        // is, so later changes to the caller's array show in the packet.
        return new WCPPacket(packetId, packetType, flag, header, payloadType, payloadData);
    }

    public static long getPacketId(ByteBuffer bb)
    {
        // Absolute read at offset 0; works for every layout and does not move the buffer position.
        return bb.getLong(0);
    }

    public static int getPacketType(ByteBuffer bb)
    {
        // Offset 8 follows the 8-byte id; sign extension is the same as in the decoder.
        return bb.get(8);
    }

    // Fails before allocating when the declared length exceeds the bytes left in the buffer
    private static void ensureRemaining(final ByteBuffer bb, final int position, final int length)
    {
        // Compares against bytes left up to the limit by subtraction, so position plus length
        // cannot overflow. Example: limit 50, position 21, length 40 gives 40 > 29, so it throws.
        if (length > bb.limit() - position) {
            throw new BufferUnderflowException();
        }
    }

    public static Hashtable<String, String> getIDBPacketHeader(ByteBuffer bb)
    {
        // Offset 17 skips id (8), type (1) and flag (8), landing on the header length of the data
        // layout.
        int position = 17;
        final int headerLen = bb.getInt(position);
        position += 4;
        if (headerLen > 0) {
            // This leaves the buffer position moved past the header, which relative reads by the
            // caller will see.
            bb.position(position);
            ensureRemaining(bb, position, headerLen);
            final byte[] bytes = new byte[headerLen];
            bb.get(bytes, 0, headerLen);
            position += headerLen;
            String dat = null;
            try {
                dat = new String(bytes, "UTF-8");
            } catch (final Exception e) {
            }
            return (Hashtable) HttpDataWraper.getObject(dat);
        }
        return new Hashtable<String, String>();
    }

    /**
     * Patches the buffer in place: the id is always overwritten, and the two timing longs only
     * when a trailer with count 2 is present.
     */
    public static void setPacketInfoOnIDBPacket(final ByteBuffer bb,final long packetId,final long qTime,final long netInTime)
    {
        bb.putLong(0,packetId);
        int position = 17;
        final int headerLen = bb.getInt(position);
        // Skips the header length field, the header bytes and the 4-byte payload type. Example:
        // header 10 puts the payload length at 17+4+10+4 = 35.
        position += (4+headerLen+ 4);
        final int payLoadLen = bb.getInt(position);
        position += (4+payLoadLen);
        // With no trailer byte after the payload, the timing values are left unwritten and only
        // the id changes.
        if(bb.capacity() >= position+1)
        {
            int instrumentationValue = (bb.get(position)&0xFF);	
            position++;
            if(instrumentationValue==2)
            {
                bb.putLong(position,qTime);
                position+=8;
                bb.putLong(position,netInTime);
            }
        }
    }

}
