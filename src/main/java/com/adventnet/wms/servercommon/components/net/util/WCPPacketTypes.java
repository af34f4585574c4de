/*
 * Integer codes for WCP packet types, with the IDB codes kept in a nested class, and a check that
 * accepts exactly the fifteen codes 0x1 through 0xF. The top-level codes fill 0x1–0x8 and 0xE–0xF,
 * and IDB fills 0x9–0xD.
 */
package com.adventnet.wms.servercommon.components.net.util;

/**
 * The WCP packet type constants.
 */
public class WCPPacketTypes
{
  public final static int DATA    = 0x1;
  public final static int ACK     = 0x2;
  public final static int META    = 0x3;
  public final static int NOTIFY  = 0x4;
  public final static int CONTROL = 0x5;
  public final static int FORWARD = 0x6;
  public final static int REQUEST = 0x7;
  public final static int RESPONSE = 0x8;
  public final static int CB_REQUEST = 0xE;
  public final static int CB_RESPONSE = 0xF;
  /**
   * Marks a type that is not supported; -1 lies outside 0x1–0xF, so isValidPacketType returns
   * false for it.
   */
  public final static int UN_SUPPORTED = -1;
  
  /**
   * Every listed code returns true and anything else false; for example 0xA (IDB.CB_DATA) gives
   * true, while 0x0, 0x10 and -1 give false.
   */
  public static boolean isValidPacketType(final int packetType) {
      switch (packetType) {
          case DATA:
              return true;
          case ACK:
              return true;
          case META:
              return true;
          case NOTIFY:
              return true;
          case CONTROL:
              return true;
          case FORWARD:
              return true;
          case REQUEST:
              return true;
          case RESPONSE:
              return true;
          // Case labels must be distinct constants, so an IDB value that matched a top-level code
          // would stop this switch from compiling.
          case IDB.DATA:
              return true;
          case IDB.CB_DATA:
              return true;
          case IDB.REQUEST:
              return true;
          case IDB.RESPONSE:
              return true;
          case IDB.CB_NOTIFY:
              return true;
          case CB_REQUEST:
              return true;
          case CB_RESPONSE:
              return true;
          default:
              return false;
      }
  }

  public static class IDB {
      public static final int DATA = 0x9;
      public static final int CB_DATA = 0xA;
      public static final int REQUEST = 0xB;
      public static final int RESPONSE = 0xC;
      public static final int CB_NOTIFY = 0xD;
  }
}
