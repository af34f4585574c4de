/*
 * Implements a version-13 WebSocket endpoint over a plain or TLS socket, used in two ways: as a
 * client that dials a ws/wss URL and feeds a WCPBIOClientConn, and as an already-upgraded
 * server-side socket driven through readFrame and writeFrame. On the client path, connect starts a
 * reader thread that opens the socket, performs the HTTP upgrade handshake, marks the state
 * CONNECTED, starts a writer thread and then loops parsing frames, handing text payloads to the
 * connection. The writer thread polls the connection for outgoing data, turns hold, resume and
 * close requests into frames, sends a heartbeat when idle and can park on a condition while the
 * stream is paused. Both threads share conStatus, the request flags, the socket streams and one
 * Inflater/Deflater pair when permessage-deflate is negotiated, and whichever thread exits first
 * runs handleClose once to tear everything down.
 */
package com.adventnet.wms.servercommon.components.net.connection;

import com.adventnet.wms.common.Base64;
import com.adventnet.wms.common.exception.WMSCommunicationException;
import com.adventnet.wms.common.websocket.WebSocket;
import com.adventnet.wms.common.websocket.WebSocketHandler;
import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.security.WMSSecurityUtil;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.net.ssl.SSLContext;

public class WCPWebSocketV13 extends WebSocket 
{
       private static Logger logger = Logger.getLogger(WCPWebSocketV13.class.getName());
       /**
        * Parsed target; the client constructor copies its host, port and scheme into the fields
        * below, and doHandshake builds the request line from its path and query.
        */
       private URI uri = null;
       /**
        * Scratch buffer for the outgoing upgrade request, cleared at the start of each handshake;
        * it holds 1024 chars, so a longer request overflows and fails the handshake.
        */
       private CharBuffer headerBuffer = CharBuffer.allocate(1024);
       /**
        * Accumulated "k=v; k=v" string sent as the Cookie header; null means no Cookie header is
        * written.
        */
       private String cookie =null;
       private String host =null;
       private int port = -1;
       private boolean isSSL = false;
       /**
        * Connection state holding Status values: 0 not connected, 1 connected, 2 on hold, negative
        * once closed, aborted or in error.
        */
       private int conStatus = 0;

       /**
        * Set by doConnect or by the server-side constructor, and closed and cleared by
        * handleClose.
        */
       private Socket socket = null;
       private InputStream in = null;
       private OutputStream out = null;

       private ReadThread readThread;
       private WriteThread writeThread;
       /**
        * Seeded with the current time; supplies the handshake key and every frame mask.
        */
       private Random random = new Random(System.currentTimeMillis());

       private static String newline = "\r\n";
       private static int version =13;
       /**
        * The writer uses this three ways: idle heartbeat period, poll timeout in milliseconds
        * (15000) and paused-wait length in seconds.
        */
       private static long pingInterval = 15; //seconds

       /**
        * True only after the peer accepts permessage-deflate, or when the server-side constructor
        * passes true; it gates RSV1 and deflation on writes and inflation on reads.
        */
       private boolean isCompressionEnabled = false;
       /**
        * Whether the handshake offers permessage-deflate at all.
        */
       private boolean tryCompression = true;
       /**
        * Raw-deflate codec pair shared by every frame and never reset, so each message depends on
        * the ones before it and frames must be processed in wire order; ended in handleClose.
        */
       private Inflater inflater;
       private Deflater deflater;
       /**
        * One-shot requests set by hold, resume and close, consumed by the writer thread on its
        * next pass in that priority order.
        */
       private boolean hold_set = false;
       private boolean resume_set = false;
       private boolean close_set = false;      
       private WCPBIOClientConn wcpConn;
       /**
        * Set once by handleClose; both thread loops stop when they see it.
        */
       private boolean closed = false;

       /**
        * Guards the writer's paused wait; resumeWrite and signalWrite take it before signalling
        * holdwrite.
        */
       private ReentrantLock writeLock = new ReentrantLock();
       private Condition holdwrite = writeLock.newCondition();

       /**
        * Read chunk size; readData is one scratch buffer reused for every frame, so only one frame
        * may be parsed at a time.
        */
       private int maxdataperread = 1024;
       private byte[] readData = new byte[maxdataperread];

       /**
        * Offers permessage-deflate by default.
        */
       public WCPWebSocketV13(String url, WCPBIOClientConn wcpConn) throws WMSCommunicationException
       {
          this(url,wcpConn,true);
       }

       public WCPWebSocketV13(String url, WCPBIOClientConn wcpConn, boolean compression) throws WMSCommunicationException
       { 
          try
          {
              this.uri = new URI(url);
              this.wcpConn = wcpConn;
              this.tryCompression = compression;
              if (!uri.getScheme().equals("ws") && !uri.getScheme().equals("wss"))
              {
                 throw new  WMSCommunicationException("Invalid url");
              }
              this.isSSL = uri.getScheme().equals("wss") ? true : false;
              // getPort is -1 when the URL names no port, so the scheme's default is used.
              this.port = uri.getPort();
              if (this.port == -1)
              {
                 if(this.isSSL)
                 {
                    this.port=443;
                 }
                 else
                 {
                    this.port=80;
                 }
              }
              this.host= uri.getHost();
              logger.info("GS --> new websocket uri="+this.uri);
          }
          catch(URISyntaxException use)
          {
             throw new  WMSCommunicationException("Invalid Url");
          }
          catch(Exception e)
          {
             throw new  WMSCommunicationException ("Exception : "+e.getMessage());
          }
       }
         
       /** The accepting side (WCPBIOServerConn) of an upgraded socket: reads the client's masked frames, writes unmasked ones. */
       WCPWebSocketV13(Socket socket, InputStream in, boolean compression) throws IOException
       {
          this.socket = socket;
          this.in = in;
          this.out = socket.getOutputStream();
          this.isCompressionEnabled = compression;
          inflater = new Inflater(true);
          deflater = new Deflater(Deflater.BEST_COMPRESSION,true);
       }

       /** The (unmasked, inflated) payload of the next frame; null for a CLOSE frame. */
       byte[] readFrame() throws WMSCommunicationException
       {
          ReadFrame rf = new ReadFrame();
          int len = rf.readFully();
          // readFully returns 0 both for a CLOSE frame and for an empty payload, so the opcode is
          // checked first to tell them apart; an empty frame yields a zero-length array rather
          // than null.
          return rf.isCloseFrame() ? null : (len == 0 ? new byte[0] : rf.getData());
       }

       /** Writes one unmasked frame; callers serialise the writes. */
       void writeFrame(int opcode, byte[] data) throws WMSCommunicationException
       {
          // mask false marks the accepting side; the frame is still deflated and flagged with RSV1
          // when isCompressionEnabled is set.
          writeBytes(new WriteFrame(opcode, data, false).getBytes());
       }

       public void setHandler(WebSocketHandler handler){}

       /**
        * Appends to the cookie string, e.g. addCookie("a","1") then addCookie("b","2") gives "a=1;
        * b=2". Only cookies present when the reader thread builds the handshake are sent.
        */
       public void addCookie(String key, String value)
       {
             if(cookie !=null)
                cookie = cookie +"; "+ key+"="+value;
             else
                cookie = key+"="+value;
       }

       /**
        * Starts the reader thread only from state 0 and returns at once; socket opening and the
        * handshake happen on that thread, and wcpConn.onConnect reports success. In any other
        * state the call does nothing.
        */
       public void connect() throws WMSCommunicationException
       {
           if(this.conStatus != 0)
              return;
           if(this.host == null)
              throw new WMSCommunicationException("Invalid host "+this.host);
           if(this.port < 0)
              throw new WMSCommunicationException("Invalid port "+this.port);
              readThread = new ReadThread();
              readThread.start();
       }

       /**
        * Same checks and thread start as connect, so it also does nothing unless conStatus is 0.
        */
       public void reconnect() throws WMSCommunicationException
       {
           if(this.conStatus != 0)
              return;
           if(this.host == null)
              throw new WMSCommunicationException("Invalid host "+this.host);
           if(this.port < 0)
              throw new WMSCommunicationException("Invalid port "+this.port);
              readThread = new ReadThread();
              readThread.start();
       }

       public boolean isOpen()
       {
          return (this.conStatus == 1) ;
       }

       private boolean isHold()
       {
          return (this.conStatus == 2) ;
       }

      
       public boolean write(String data) throws WMSCommunicationException
       {
            return true;
       }

       public boolean writeBinary(byte[] data) throws WMSCommunicationException
       {
           return true;
       }

       /**
        * Only records the request while CONNECTED; the writer thread sends the hold marker frame
        * and switches the state to HOLD.
        */
       public void hold()
       {
            if(isOpen())
               hold_set =true;
       }

       /**
        * Only records the request while on HOLD; the writer sends the resume marker and switches
        * back to CONNECTED.
        */
       public void resume()
       {
             if(isHold())
                resume_set = true;
       }

      
       /**
        * Closes nothing directly: the writer sends a CLOSE frame on its next pass, which can lag
        * while it waits in poll or in the paused await, and then tears the connection down.
        */
       public void close()
       {
           close_set = true;
       }
        

       /**
        * Client-side reader: owns the whole connection setup and then the inbound frame loop;
        * every exit, normal or not, ends in handleClose.
        */
       class ReadThread extends Thread
       {
           public ReadThread()
           {
               this.setName("WCP/" + wcpConn.getPoolName() + "-" + wcpConn.getRemoteIP() + "-" + wcpConn.getSID() + "-ReadThread");
           }

           public void run()
           {
               try
               {
                      // Order matters: the socket must exist before the handshake, and the writer
                      // starts only after the handshake succeeded, so no frame is written before
                      // the upgrade response has been read.
                      doConnect();
                      doHandshake();
                      conStatus = WCPWebSocketV13.Status.CONNECTED;
                      writeThread = new WriteThread();
                      writeThread.start();
                      wcpConn.onConnect();
                      while(!closed)
                      {
                         // A fresh ReadFrame per frame; the CLOSE check must come first because
                         // readFully also returns 0 for CLOSE.
                         ReadFrame rf = new ReadFrame();
                         int len = rf.readFully();
                         if (rf.isCloseFrame())
                         {
                             conStatus = WCPWebSocketV13.Status.CLOSED;
                             break;
                         }
                         else if(len < 0)
                         {
                             conStatus = WCPWebSocketV13.Status.ERROR;
                             break;
                         }
                         else if(len == 0)
                         {
                             // Empty payloads carry nothing to deliver.
                             continue;
                         }
                         // Only text-opcode payloads reach the connection; binary and other frames
                         // are read and dropped.
                         if(rf.isTextFrame())
                         {
                            wcpConn.add(rf.getData());
                         }
                         rf.clear();
                      }
               }
               catch (Exception e)
               {
                   // Any failure in connect, handshake or the read loop lands here, records the
                   // message as the close reason and marks the state ABORTED before teardown.
                   logger.log(Level.SEVERE, "Read Thread Closed. poolName="+wcpConn.getPoolName()+" remoteIp="+wcpConn.getRemoteIP(), e);
                   if(wcpConn != null)
                   {
                       wcpConn.setCloseReason(e.getMessage());
                   }
                   conStatus = WCPWebSocketV13.Status.ABORTED;
               }
             // Runs on every exit path; if the writer already closed the connection, handleClose
             // returns at once.
             handleClose();
          }
       }


       /**
        * Client-side writer started after the handshake; it is the only thread writing frames from
        * then on, so frame bytes never interleave.
        */
       class WriteThread extends Thread
       {
           public WriteThread()
           {
               this.setName("WCP/" + wcpConn.getPoolName() + "-" + wcpConn.getRemoteIP() + "-" + wcpConn.getSID() + "-WriteThread");
           }

           /**
            * Starts at 0, so the first idle pass sends a heartbeat immediately.
            */
           private long lastPingTime = 0;

           public void run()
           {
              while(!closed)
              {
                 byte[] data = null;
                 WriteFrame wf = null;
                 try
                 {
                     try
                     {
                           // Pending requests win over queued data, checked as hold, then resume,
                           // then close; each flag is cleared once its frame is built.
                           if(hold_set)
                           {
                                 // The hold marker is a masked binary frame holding the single
                                 // character "."; resume uses "," and the heartbeat "-".
                                 wf = new WriteFrame(WCPWebSocketV13.OPCode.BINARY,".");
                                 conStatus = WCPWebSocketV13.Status.HOLD;
                                 hold_set = false;
                           }
                           else if(resume_set)
                           {
                                wf = new WriteFrame(WCPWebSocketV13.OPCode.BINARY,",");
                                conStatus = WCPWebSocketV13.Status.CONNECTED;
                                resume_set = false;
                           } 
                           else if(close_set)
                           {
                                wf = new WriteFrame(WCPWebSocketV13.OPCode.CLOSE,"");
                                close_set = false;
                           }
                           else
                           {
                                // Data
                                data = wcpConn.poll(pingInterval*1000);
                                // poll is given pingInterval*1000, i.e. 15000 for the 15-second
                                // interval; a null result leaves wf null and falls through to the
                                // idle handling below.
                                if (data != null)
                                {
                                    wf = new WriteFrame(WCPWebSocketV13.OPCode.BINARY, data);
                                }
                           }
                     }
                     catch(Exception ex)
                     {
                        // A failure while building the frame is only logged; wf stays null, so the
                        // pass is treated as idle and the data just polled is not sent.
                        logger.fine("[Exception - creating new WriteFrame]["+ex.getMessage()+"]");
                     }
                     // Idle pass outside HOLD: maybe send a heartbeat, then maybe park. While on
                     // HOLD no heartbeat is sent and the loop simply retries.
                     if (wf == null && !isHold()) 
                     {
                         // Example: with pingInterval 15 a heartbeat goes out only if more than
                         // 15000 ms passed since the last one; it skips the size stats recorded
                         // for other frames.
                         if ((System.currentTimeMillis() - lastPingTime) > pingInterval * 1000) 
                         { 
                             lastPingTime = System.currentTimeMillis();
                             wf = new WriteFrame(WCPWebSocketV13.OPCode.BINARY, "-");
                             writeBytes(wf.getBytes());
                         }

                         // Parks only when the stream is paused and nothing awaits
                         // acknowledgement; the wait ends after pingInterval seconds or earlier
                         // when resumeWrite or signalWrite signals holdwrite. await requires
                         // holding writeLock, hence the lock here.
                         if (wcpConn.isPaused() && wcpConn.isAckQueueEmpty())
                         {
                             writeLock.lock();
                             try 
                             {
                                   logger.info("HB--> connection is paused");
                                   holdwrite.await(pingInterval, TimeUnit.SECONDS);
                             } 
                             catch (InterruptedException ex) 
                             {
                                   // An interrupt from handleClose ends the wait early; closed is
                                   // already true by then, so the loop exits.
                                   logger.log(Level.SEVERE, "HB_ERR--> InterruptedException", ex);
                             } 
                             finally 
                             {
                                   writeLock.unlock();
                             }
                         }
                         continue;
                     } 
                     else if(wf == null)
                     {
                         continue;
                     }    
                                  
                     // getBytes returns the array prepared in the constructor, so masking and
                     // deflation happen once per frame, not per call.
                     writeBytes(wf.getBytes());
                     wcpConn.punchWCPDataSizeStats(wf.getBytes().length, "success");
                     // A CLOSE frame ends the writer after a 500 ms pause, and the break leads to
                     // handleClose, which closes the socket.
                     if (wf.isCloseFrame())
                     {
                         conStatus = WCPWebSocketV13.Status.CLOSED;
                         try
                         {
                              Thread.sleep(500);
                         }
                         catch(Exception e){}
                         break;
                     }
                 }
                 catch(Exception e)
                 {
                      // A write failure hands the polled data (null for control frames) and the
                      // frame size to storeFailedPacket, records the close reason and aborts the
                      // connection.
                      logger.log(Level.SEVERE, "Write Thread Closed. poolName="+wcpConn.getPoolName()+" remoteIp="+wcpConn.getRemoteIP(), e);
                      if(wcpConn != null)
                      {
                          wcpConn.storeFailedPacket(data, wf.getBytes().length,e);
                          wcpConn.setCloseReason(e.getMessage());
                      }
                      conStatus = WCPWebSocketV13.Status.ABORTED;
                      break;
                }  
           }              
           // Shared teardown; whichever of the two threads gets here first does the work.
           handleClose();
        }
     }

     /**
      * Opens the TCP or TLS socket to host:port, binding the local end to the address from
      * ServerUtil.getServerIP with an ephemeral port (0). Every failure is rewrapped as
      * WMSCommunicationException, which the reader thread turns into ABORTED.
      */
     private void doConnect() throws WMSCommunicationException
     {
          try
          {
              if(isSSL)
              {
                 SSLContext sslCtx = SSLContext.getInstance("TLS");
                 // Null arguments make JSSE use its default key managers, trust managers and
                 // random source.
                 sslCtx.init(null,null,null);
                 socket = sslCtx.getSocketFactory().createSocket(this.host, this.port, InetAddress.getByName(ServerUtil.getServerIP()), 0);
              }
              else
                 socket = new Socket(this.host, this.port, InetAddress.getByName(ServerUtil.getServerIP()), 0); 
              in = socket.getInputStream();
              out = socket.getOutputStream();              
          }
          catch(UnknownHostException uhe)
          {
             throw new WMSCommunicationException ("Invalid Host : "+uhe);
          }
          catch(IOException ioe)
          {
             throw new WMSCommunicationException("IO Exception : "+ioe);
          }
          catch(SecurityException se)
          {
             throw new WMSCommunicationException("Secruity Exception : "+se);
          }
          catch(Exception e)
          {
              throw new  WMSCommunicationException("Exception : "+e.getMessage());
          }
     }

     /**
      * Writes the HTTP/1.1 upgrade request, then reads and checks the response headers byte by
      * byte from the same stream that frames will arrive on, so no byte past the blank line is
      * consumed. On success compression is switched on if the server echoes permessage-deflate,
      * and the connection's data stream is started or paused; any rejected check throws
      * WMSCommunicationException.
      */
     private void doHandshake() throws WMSCommunicationException
     {
           try
            {
                 headerBuffer.clear();
                 String path = uri.getPath();
                 // getPath is null only for opaque URIs; the query is appended raw so its existing
                 // percent-encoding is kept as is.
                 if (path == null)
                 {
                     path = "/";
                 }
                 else if (uri.getQuery() != null)
                 {
                     path = path +"?" + uri.getRawQuery();
                 }
                 // With security initialised, the access token is added as one more query
                 // parameter, using "&" if a query is already present; e.g. "/ws?a=1" becomes
                 // "/ws?a=1&x-wcp-accesstoken=" plus the URL-encoded token.
                 if (WMSSecurityUtil.isInitialized())
                 {
                     path +=   (path.indexOf('?') < 0 ? "?" : "&") + "x-wcp-accesstoken=" + URLEncoder.encode(wcpConn.getAccessToken(), "UTF-8");
                 }
                 headerBuffer.put("GET "+ path +" HTTP/1.1"+newline);
                 appendHeaderValue("Host" ,host);
                 appendHeaderValue("Upgrade","websocket");
                 appendHeaderValue("Connection","Upgrade");
                 appendHeaderValue("Sec-WebSocket-Version",""+version);
                 // 16 random bytes, Base64-encoded, serve as the upgrade key.
                 appendHeaderValue("Sec-WebSocket-Key",Base64.encodeByte(getRandomBytes(16)));
                 if(tryCompression)
                 {
                     appendHeaderValue("sec-websocket-extensions","permessage-deflate");
                 }

                 // Extra headers held in the inherited headers table are copied as given.
                 Enumeration<String> headerKeys = headers.keys();
                 while(headerKeys.hasMoreElements())
                 {
                      String key = headerKeys.nextElement();
                      appendHeaderValue(key , (String)headers.get(key));
                 }

                 if(cookie != null)
                     appendHeaderValue("Cookie",cookie);
                 // The blank line ends the request; flip then sets the limit to what was written,
                 // so toString returns exactly the request text.
                 headerBuffer.put(newline);
                 headerBuffer.flip();

                 writeBytes(headerBuffer.toString().getBytes("UTF-8"));

                 // read response
                 int maxLen = 1024;
                 byte[] lineBuffer = new byte[maxLen];
                 int pos =0 ;
                 ArrayList<String> responseHeader = new ArrayList<>();

                 while(true)
                 {
                    // Reads one byte at a time and ends a line at CR LF (13, 10).
                    lineBuffer[pos++] = (byte)readByte();
                    if(lineBuffer[pos-1] == 10 && lineBuffer[pos-2] == 13)
                    {
                       // The string is built from the whole 1024-byte buffer, so the unused zero
                       // bytes after the line are included; trim removes them along with the CR
                       // LF, since it strips every char up to the space.
                       String line = new String(lineBuffer,"UTF-8");
                       // An empty line marks the end of the response headers.
                       if (line.trim().equals(""))
                          break;
                       responseHeader.add(line.trim());
                       pos=0;
                       lineBuffer = new byte[maxLen];
                    }
                    // Limits: a line trips the check once pos reaches 1020, and more than 10
                    // stored lines, status line included, are refused.
                    if (pos >= maxLen - 4)
                    {
                       throw new WMSCommunicationException("Header too long : "+ new String(lineBuffer,"UTF-8"));
                    }
                    if (responseHeader.size() > 10)
                    {
                       throw new WMSCommunicationException("Too many headers : "+ responseHeader);
                    }
                 }
                 try
                 {
                      if (responseHeader.size() == 0)
                      {
                         throw new WMSCommunicationException("Insuffcient response header");
                      }
                      // The first line is the status line; the rest are split at the first ": "
                      // into a map with lower-cased names, later duplicates overwriting earlier
                      // ones. A line without ": " throws and is reported as "Unable to verify
                      // response header".
                      String responseStatus = (responseHeader.remove(0));
                      HashMap<String,String> responseHeaderMap = new HashMap<>();
                      for(String line : responseHeader)
                      {
                           String[] keyValue = line.split(": ", 2);
                           responseHeaderMap.put(keyValue[0].toLowerCase(),keyValue[1]);
                      }

                      // A security-failure header is only logged and counted here; it does not by
                      // itself fail the handshake.
                      if(responseHeaderMap.containsKey("x-wcp-failed-status")) {
                          logger.log(Level.SEVERE,"WCPERR--> Security Failed. error code:{0}" ,new Object[]{responseHeaderMap.get("x-wcp-failed-status")});
                          StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(), ComponentConstants.WCP_ENUM.WCP_SECURITY_FAILED.getErrorCode(), 1L);
                          WCPStats.addErrorStats("WCP_SECURITY_FAILED", "[Status Code : " + responseHeaderMap.get("x-wcp-failed-status") + "]");
                      }

                      if(responseHeaderMap.containsKey("x-wcp-accesstoken-verification-status")){
                          // 0 means verified; 1, 2 and any other number fail the handshake with
                          // different messages, and a non-numeric value fails through the generic
                          // catch.
                          int accessTokenStatus = Integer.parseInt(responseHeaderMap.get("x-wcp-accesstoken-verification-status"));
                          switch (accessTokenStatus) {
                          case 0: logger.info("HB--> WCP accessToken veified successfully. poolName=" + this.wcpConn.getPoolName() + " remoteIp=" + this.wcpConn.getRemoteIP() + " accessTokenStatus=" + accessTokenStatus); break;
                          case 1: throw new WMSCommunicationException("WCP accessToken verification failed");
                          case 2: throw new WMSCommunicationException("WCP accessToken expired");
                          default: throw new WMSCommunicationException("Invalid accessToken statusCode:"+accessTokenStatus);
                          }
                      }

                      try
                      {
                           // Characters 9 to 11 of the status line hold the code; e.g. "HTTP/1.1
                           // 101 Switching Protocols" gives 101, the only accepted value. A
                           // shorter line or a non-numeric code becomes "Invalid Status message in
                           // response".
                           int responseStatusCode = Integer.parseInt(responseStatus.substring(9,12));
                           if (responseStatusCode == 101)
                           {
                              //ok
                           }
                           else
                           {
                              throw new WMSCommunicationException("Invalid status code : "+ responseStatusCode );
                           }
                      }
                      catch(WMSCommunicationException wce1)
                      {
                           throw wce1;
                      }
                      catch(Exception e1)
                      {
                           throw new WMSCommunicationException("Invalid Status message in response");
                      }

                      // Both headers must be present; a missing one makes get return null, and the
                      // NullPointerException is reported by the generic catch.
                      if(responseHeaderMap.get("upgrade").toLowerCase().equals("websocket") && responseHeaderMap.get("connection").toLowerCase().equals("upgrade"))
                      {
                          //ok
                      }
                      else
                      {
                          throw new WMSCommunicationException("Headers on upgrade not found");
                      }

                      // Compression is enabled only when the server answers exactly
                      // "permessage-deflate" after trimming; both codecs use raw deflate (nowrap).
                      if(responseHeaderMap.get("sec-websocket-extensions") != null && responseHeaderMap.get("sec-websocket-extensions").trim().equals("permessage-deflate"))
                      {
                          this.isCompressionEnabled = true;
                          inflater = new Inflater(true);
                          deflater = new Deflater(Deflater.BEST_COMPRESSION,true);
                      }

                      // Checked after compression setup; the codecs created above are ended by
                      // handleClose when the reader aborts.
                      if(responseHeaderMap.containsKey("x-wcp-initialised") && "false".equals(responseHeaderMap.get("x-wcp-initialised")))
                      {
                          throw new WMSCommunicationException("WCPSessionManager is not initialised");
                      }

                      // Anything but the exact value "true", including absence, starts the data
                      // stream.
                      if (responseHeaderMap.containsKey("x-datastream-paused") && "true".equals(responseHeaderMap.get("x-datastream-paused")))
                      {
                          logger.info("HB--> Data Stream is paused. poolName="+wcpConn.getPoolName()+" remoteIp="+wcpConn.getRemoteIP());
                          wcpConn.pauseDataStream();
                      }
                      else
                      {
                          logger.info("HB--> Started Data Stream. poolName="+wcpConn.getPoolName()+" remoteIp="+wcpConn.getRemoteIP());
                          wcpConn.startDataStream();
                      }
                }
                catch(WMSCommunicationException wce2)
                {
                   throw wce2;
                }
                catch(Exception e2)
                {
                  throw new WMSCommunicationException("Unable to verify response header : "+e2.getMessage());
                }

          }
          catch(WMSCommunicationException wce)
          {
              throw wce;
          }
          catch(IOException ioe)
          {
              throw new WMSCommunicationException("IOException : "+ioe.getMessage());
          }
          catch(Exception e)
          {
              throw new WMSCommunicationException("Exception doHandshake : "+e.getMessage());
          }
     }

     /**
      * Writes one "Name: value" line ended by CR LF into headerBuffer.
      */
     private void appendHeaderValue(String name , String value)
     {
            headerBuffer.put(name);
            headerBuffer.put(": ");
            headerBuffer.put(value);
            headerBuffer.put(newline);
     }

     /**
      * Teardown run by whichever thread exits first; synchronized plus the closed flag make any
      * later call return at once. Order: set closed so both loops stop, free the codecs, interrupt
      * the other thread (never the caller) to wake it from a wait or sleep, close streams and
      * socket, which also unblocks a pending read, then notify wcpConn and drop it. Each step
      * swallows its own exception so later steps still run.
      */
     private synchronized void handleClose()
     {
         if (this.closed)
         {
             return;
         }
         this.closed = true;
         try
         {
             if (deflater != null)
             {
                 // end frees the native zlib memory; the codecs cannot be used after this.
                 deflater.end();
             }
             if (inflater != null)
             {
                 inflater.end();
             }
         }
         catch (Exception e)
         {
         }
         try
         {
             if (Thread.currentThread() != readThread)
             {
                 readThread.interrupt();
             }
         }
         catch(Exception e)
         {
         }
         try
         {
             if (Thread.currentThread() != writeThread)
             {
                 writeThread.interrupt();
             }
         }
         catch(Exception e)
         {
         }
         try
         {
             in.close();
         }
         catch(Exception e)
         {
         }
         try
         {
             out.close();
         }
         catch(Exception e)
         {
         }
         try
         {
             socket.close();
         }
         catch(Exception e)
         {
         }
         finally
         {
             readThread = null;
             writeThread = null;
             socket = null;
         }
         wcpConn.onClose();
         wcpConn = null;
     }

       /**
        * Parses one inbound frame from the shared input stream: header byte, length, optional mask
        * key, payload, then unmasking and inflation. Fragments of a message are not joined; each
        * frame's payload stands alone.
        */
       class ReadFrame 
       {
                  private int payloadSize = -1;
                  private java.io.ByteArrayOutputStream baos;
                  /**
                   * Final payload, unmasked and inflated when applicable; set only by readFully.
                   */
                  byte data[];
                  private int opcode = 0;                  
                  private boolean finSet = true;
                                    
                  private boolean isCompressed =false;

                  public int readFully() throws WMSCommunicationException
                  {
                      try
                      {
                           // Header bits: 0x80 FIN, 0x40 RSV1, low nibble opcode, where bit 0x08
                           // marks control opcodes. Inflation applies only to a final, non-control
                           // frame with RSV1 set.
                           byte header = readByte();
                           finSet = ((header >> 7)&1) == 1 ? true:false;
                           boolean rsv1 = (header &0x40) !=0 ;
                           boolean ctrl = (header &0x08) !=0;
                           isCompressed = finSet && !ctrl && rsv1;
                           opcode = header & 0xF;
                           // A CLOSE frame returns 0 at once without reading its length or
                           // payload.
                           if(opcode == 8)
                           {
                             return 0;
                           }
                           // A length byte with the high (mask) bit set is negative as a Java
                           // byte, hence plen < 0; the low 7 bits then give the length or the
                           // 126/127 escape.
                           byte plen = readByte();
                           boolean masked = plen < 0;
                           plen &= 0x7F;
                           if(plen > 0 && plen <126) 
                           {
                              payloadSize = plen;
                           } 
                           else if(plen == 126)
                           {
                             payloadSize = (int)readSize(2);
                           }
                           else if(plen == 127)
                           {
                             payloadSize = (int)readSize(8);
                           }
                           // The mask key is read before the emptiness check so the stream stays
                           // aligned. A zero length leaves payloadSize at -1, so 0 is returned.
                           byte[] maskKey = masked ? new byte[]{readByte(), readByte(), readByte(), readByte()} : null;
                           if (payloadSize < 1)
                           {
                               return 0;
                           }
                           baos = new java.io.ByteArrayOutputStream(payloadSize);
                          // Large payloads are read in 1024-byte chunks through readData. Example:
                          // 2500 bytes gives chunks of 1024, 1024 and 452, sizeRemaining going
                          // 2500, 1476, 452, then -572 to end the loop.
                          if(payloadSize <= maxdataperread){
                                 readAndWriteInBAOS(payloadSize);
                             }else{ 
                                int sizeRemaining = payloadSize;
                              while(sizeRemaining >0){
                                 if(sizeRemaining < maxdataperread){
                                  readAndWriteInBAOS(sizeRemaining);
                              }else{
                                   readAndWriteInBAOS(maxdataperread);
                              }
                              sizeRemaining = sizeRemaining-maxdataperread;
                           }
                       }
                       // Confirms the chunk loop delivered exactly payloadSize bytes.
                       if (baos.size() != payloadSize)
                       {
                           throw new WMSCommunicationException("Corrupted Stream");
                       }
                       // Unmasking XORs byte i with key byte i mod 4, e.g. payload byte 5 uses
                       // key[1].
                       if (masked)
                       {
                           byte[] unmasked = baos.toByteArray();
                           for (int i = 0; i < unmasked.length; i++)
                           {
                               unmasked[i] ^= maskKey[i % 4];
                           }
                           baos.reset();
                           baos.write(unmasked);
                       }

                       // A compressed frame is inflated only if compression was negotiated;
                       // otherwise the raw bytes are kept. The return value is the wire payload
                       // size, not the inflated length.
                       if(isCompressed && isCompressionEnabled)
                       {
                           data = inflate(baos.toByteArray());
                       }
                       else
                       {
                           data =  baos.toByteArray();
                       }
                       return payloadSize;
                      }
                      catch(WMSCommunicationException wce)
                      {
                          throw wce;
                      }
                      catch(Exception e)
                      {
                          logger.log(Level.SEVERE, "WCPERR--> [Exception - readFrame]["+wcpConn.getPoolName()+"]["+wcpConn.getRemoteIP()+"]", e);
                          throw new WMSCommunicationException ("Exception : "+e.getMessage());
                      }
                  }
                  
                  /**
                   * Fills readData from offset 0 until size bytes arrived, since one read may
                   * return fewer; then copies only the first size bytes into baos, while a full
                   * 1024-byte chunk is written whole.
                   */
                  private void readAndWriteInBAOS(int size) throws WMSCommunicationException, IOException
                  {
                     int offset = 0;
                     int sizeRemaining = size;
                     while (sizeRemaining > 0) 
                     {
                         int bytesRead = readByte(readData , offset ,sizeRemaining);
                         offset = offset + bytesRead; 
                         sizeRemaining = sizeRemaining - bytesRead;
                     }
                     if(size< maxdataperread){
                         byte[] unfilledData = Arrays.copyOf(readData, size);
                         baos.write(unfilledData);
                      }else{
                         baos.write(readData);  
                      }
                     
                  }
                  /**
                   * Reports the FIN bit of the last parsed header.
                   */
                  public boolean isSingleFrame()
                  {
                        return finSet;
                  }
                  public boolean isCloseFrame()
                  {
                        return (opcode == 8); 
                  }
                  public boolean isTextFrame()
                  {
                         return (opcode == 1);
                  }
                  public String getText() throws WMSCommunicationException
                  {
                        try
                        {
                            return new String(data,"UTF-8");
                        }
                        catch(Exception e)
                        {
                              throw new WMSCommunicationException("Unable to get text : "+e.getMessage());
                        }
                  }
                  public byte[] getData() throws WMSCommunicationException
                  {
                        try
                        {
                            return  data;
                        }
                        catch(Exception e)
                        {
                              throw new WMSCommunicationException("Unable to get text : "+e.getMessage());
                        }
                  }

                 /**
                  * Big-endian length; e.g. bytes 0x01, 0x2C give (1 << 8) | 44 = 300.
                  */
                 private long readSize(int len) throws WMSCommunicationException
                 {
                         long size = 0;
                         for (int i = 0; i < len; i++)
                         {
                               size = (size << 8) |(readByte() & 0xFF);
                         }
                         return size;
                 }

                 /**
                  * Releases the payload buffer; data stays readable.
                  */
                 public void clear()
                 {
                     baos =null;
                 }
       }

       /**
        * Reads exactly one byte; end of stream and IOException both become
        * WMSCommunicationException, which ends the reader loop.
        */
       private byte readByte() throws WMSCommunicationException
       {
             try
             {
                 byte data[] = new byte[1];
                 if (in.read(data) == -1)
                     throw new WMSCommunicationException("Stream Closed");
                 return data[0];
             }
             catch(IOException ioe)
             {
                 throw new WMSCommunicationException("IOException on read");
             }
             catch(WMSCommunicationException wce)
             {
                 throw wce;
             }
       }

       /**
        * May return fewer than len bytes; callers loop until their count is met. End of stream
        * (-1) becomes "Stream Closed".
        */
       private int readByte(byte data[] , int offset , int len) throws WMSCommunicationException
       {
             try
             {
                 int bytesRead = in.read(data,offset,len);
                 if ( bytesRead == -1)
                     throw new WMSCommunicationException("Stream Closed");
                 return bytesRead;
             }
             catch(IOException ioe)
             {
                 throw new WMSCommunicationException("IOException on read");
             }
             catch(WMSCommunicationException wce)
             {
                 throw wce;
             }
      }

      /**
       * Writes and flushes at once, so each frame or the handshake request leaves as a unit.
       */
      private void writeBytes(byte[] data) throws WMSCommunicationException
      {
             try
             {
                 out.write(data);
                 out.flush();
             }
             catch(IOException ioe)
             {
                 throw new WMSCommunicationException("IOException on write");
             }
      }

     /**
      * Builds the complete wire bytes of one outgoing frame in its constructor; masking defaults
      * to on, as for a client, and deflation follows isCompressionEnabled.
      */
     class WriteFrame 
     {
                  private byte opcode;
                  private byte[] data;
                  
                  public WriteFrame(int opcode, String data) throws WMSCommunicationException
                  {
                         this(opcode, data,true);
                  }
                  
                  public WriteFrame(int opcode, String data, boolean mask) throws WMSCommunicationException
                  {
                        try
                        {
                            this.opcode = (byte)opcode;
                            // Strings are sent as their UTF-8 bytes.
                            this.data = prepareFrame( data.getBytes("UTF-8"), mask);
                        }
                        catch(WMSCommunicationException wce)
                        {
                             throw wce;
                        }
                        catch(Exception e)
                        {
                             throw new WMSCommunicationException("Unable to prepare write frame : "+e.getMessage());
                        }
                  }

                  public WriteFrame(int opcode, byte[] data) throws WMSCommunicationException
                  {
                          this(opcode, data,true);
                  }

                  public WriteFrame(int opcode, byte[] data, boolean mask) throws WMSCommunicationException
                  {
                        try
                        {
                            this.opcode = (byte)opcode;
                            this.data = prepareFrame( data, mask);
                        }
                        catch(WMSCommunicationException wce)
                        {
                             throw wce;
                        }
                        catch(Exception e)
                        {
                              throw new WMSCommunicationException("Unable to prepare write frame : "+e.getMessage());
                        }
                  }

                  public byte[] getBytes()
                  {
                        return data;
                  }
                  
                  /**
                   * Layout: first byte FIN (plus RSV1 when compressing) and opcode, then the
                   * length byte with the mask bit, an optional 2- or 8-byte extended length, the
                   * 4-byte mask and the payload. Because the shared deflater is stateful, frames
                   * must be built in the order they are sent.
                   */
                  private byte[] prepareFrame(byte[] data , boolean mask) throws WMSCommunicationException
                  {
                        try
                        {
                           java.io.ByteArrayOutputStream wf = new  java.io.ByteArrayOutputStream(data.length+10);
                           // The copy keeps in-place masking from altering the caller's array; a
                           // compressed payload is replaced by the deflate output anyway.
                           byte[] rawData = data.clone();
                           if(isCompressionEnabled)
                           {
                             wf.write((byte)(0xc0 | opcode));
                             // Empty payloads, such as the close frame's, are not deflated but
                             // still carry RSV1.
                             rawData = (data.length == 0) ? data : deflate(data); 
                            
                           }
                           else
                           {
                             wf.write((byte)(0x80 | opcode)); // FIN
                           }
                           long length = rawData.length;
                           int lf=0;
                           // Example: a 300-byte payload (0x012C) writes 126 (0xFE when masked),
                           // then 0x01, 0x2C; 100 bytes fit in the first length byte, and above
                           // 65535 the 8-byte form is used.
                           if(length < 126) 
                           {
                                lf = (int)length;
                                lf =(mask) ? (0x80|lf):lf;
                                wf.write((byte)lf);
                           }
                           else if( length <= 65535)
                           {
                                lf = 126;
                                lf =(mask) ? (0x80|lf):lf;
                                wf.write((byte)lf);
                                byte b[] = new byte[2];
                                b[0]=(byte)(length>>>8) ;
                                b[1]=(byte)(length & 0xff) ;
                                wf.write(b);
                           }
                           else if( length > 65535)
                           {
                                lf = 127;
                                lf =(mask) ? (0x80|lf):lf;
                                wf.write((byte)lf);
                                byte b[] = new byte[8];
                                b[0]=(byte)(length>>>56) ;
                                b[1]=(byte)(length>>>48)  ;
                                b[2]=(byte)(length>>>40)  ;
                                b[3]=(byte)(length>>>32)  ;
                                b[4]=(byte)(length>>>24)  ;
                                b[5]=(byte)(length>>>16)  ;
                                b[6]=(byte)((length >>> 8)) ;
                                b[7]=(byte)(length); 
                                wf.write(b);
                           }

                           if(mask)
                           {
                               // A fresh random mask per frame; payload byte i XORs with
                               // maskValue[i % 4].
                               byte maskValue[] = getRandomBytes(4);
                               wf.write(maskValue);
                               for (int i=0; i < rawData.length;i++)
                               {
                                     rawData[i] = (byte) (rawData[i] ^ maskValue[(i % 4)]);
                               }
                           }
                           wf.write(rawData);
                           return wf.toByteArray();
                        }
                        catch(Exception e)
                        {
                            throw new WMSCommunicationException("Unable to prepare write frame : "+e.getMessage());
                        } 
                  }
                  
                  public boolean isCloseFrame()
                  {
                        return (opcode == 8); 
                  }
     }

     /**
      * permessage-deflate senders strip the trailing 00 00 FF FF of a sync flush, so it is
      * appended again before inflating. Output is drained in 1024-byte steps until inflate returns
      * 0, i.e. the input is used up; the inflater is not reset, keeping its window for the next
      * message.
      */
     private byte[] inflate(byte[] data) throws java.io.IOException,DataFormatException
     {
         ByteBuffer bb = ByteBuffer.allocate(data.length+4);
         bb.put(data);
         bb.put(new byte[]{0,0,(byte)255,(byte)255});
         data = bb.array();
         inflater.setInput(data);

         ByteArrayOutputStream outputStream = new  java.io.ByteArrayOutputStream(data.length);
         byte[] buffer2 = new byte[1024];
         while (true)
         {
             int count = inflater.inflate(buffer2,0,buffer2.length);
             if (count <= 0) 
             {
                 break;
             }
             outputStream.write(buffer2, 0, count);
         }
         outputStream.close();
         byte[] output = outputStream.toByteArray();
         return output;
     }


     /**
      * SYNC_FLUSH makes the output end on a byte boundary with the 4-byte 00 00 FF FF marker,
      * which is cut off as permessage-deflate requires; inflate adds it back on the receiving
      * side. The deflater is never reset, so the peer must inflate messages in the same order.
      */
     private byte[] deflate(byte[] data) throws java.io.IOException
     {
         deflater.setInput(data);

         ByteArrayOutputStream outputStream = new  java.io.ByteArrayOutputStream(data.length);
         byte[] buffer = new byte[1024];
         while (true)
         {
             // Loop until deflate yields nothing more for this input.
             int count = deflater.deflate(buffer,0,buffer.length,Deflater.SYNC_FLUSH);
             if (count <= 0) 
             {
                 break;
             }
             outputStream.write(buffer, 0, count);
         }
         outputStream.close();
         byte[] output = outputStream.toByteArray();
         ByteBuffer bb = ByteBuffer.allocate(output.length-4);
         bb.put(output,0,output.length-4);
         output = bb.array();
         return output;
     }



     /**
      * Backs the handshake key (16 bytes) and the frame masks (4 bytes).
      */
     private byte[] getRandomBytes(int len)
     { 
          byte rb[] = new byte[len];
          random.nextBytes(rb);
          return rb;
     }

      /**
       * WebSocket opcodes; ReadFrame and WriteFrame compare against the same numbers (1 text, 8
       * close).
       */
      static class OPCode 
      {
          public final static int CONTINUATION = 0;
          public final static int TEXT = 1;
          public final static int BINARY = 2;
          public final static int CLOSE = 8;
          public final static int PING = 9;
          public final static int PONG = 10;
      }

     /**
      * Values stored in conStatus; isOpen and isHold compare against 1 and 2.
      */
     static class Status
     {
        public final static int HOLD = 2;
        public final static int CONNECTED = 1;
        public final static int NOT_CONNECTED = 0;
        public final static int CLOSED = -1;
        public final static int ABORTED = -2;
        public final static int ERROR = -3;
     }
        
       /**
        * Restarts the connection's data stream and wakes the writer if it is parked in its paused
        * wait; signal must be called while holding writeLock.
        */
       public void resumeWrite() {
         writeLock.lock();
         try {
            wcpConn.resumeDataStream();
            logger.info("HB--> resuming connection signal");
            this.holdwrite.signal();
         } finally {
              writeLock.unlock();
         }
       }
 
     /**
      * Wakes a parked writer without changing the stream state, so it rechecks the pause and
      * ack-queue conditions right away; if it is not waiting, the writer rechecks them on its next
      * idle pass anyway.
      */
     public void signalWrite() {
         writeLock.lock();
         try {
            logger.info("HB--> signal for ack");
            holdwrite.signal();
         } finally {
            writeLock.unlock();
         }
     }
}
