package com.adventnet.wms.servercommon.rocksdb;

import com.adventnet.wms.servercommon.ServerUtil;
import com.adventnet.wms.servercommon.WmsListener;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;
import com.adventnet.wms.servercommon.grid.ar.ARManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.InflaterOutputStream;

/**
 * The new server's side of RocksDB Active Replacement (RocksDBARModule on the old server): the upload
 * /grid/rocksdbft writes each streamed file to its destpath inside the data home (inflating it when iscompressed), WCP grid/rocksdbuntar
 * untars the backup tar into the RocksDB dir and grid/rocksdbinit restores the DB from that backup and opens it.
 */
public class RocksDBARServlet implements WCPServlet
{
    private static final Logger LOGGER = Logger.getLogger(RocksDBARServlet.class.getName());

    /** /grid/rocksdbft: a chunked POST (x-streammode 1), its chunks one zlib stream when iscompressed is true. */
    public static void receiveFile(WmsListener.Request req) throws Exception
    {
        File file = new File(req.getHeader("destpath"));
        if(!ServerUtil.isInDataHome(file))
        {
            req.respond(403, "path outside the data home");
            return;
        }
        file.getParentFile().mkdirs();
        try(OutputStream out = Boolean.parseBoolean(req.getHeader("iscompressed")) ? new InflaterOutputStream(new FileOutputStream(file)) : new FileOutputStream(file))
        {
            out.write(req.body);
        }
        LOGGER.log(Level.INFO, "SNA-- RocksDB - received file {0} sent at {1}", new Object[]{file, req.getHeader("start-time")});
        req.respond(200, RocksDBConstants.SUCCESS);
    }

    @Override
    public void wcpService(WCPRequest req, WCPResponse res) throws Exception
    {
        boolean result = false;
        if(ARManager.getServerMode() != com.adventnet.wms.servercommon.grid.ar.ARConstants.SERVERMODE_NEW)
        {
            LOGGER.log(Level.WARNING, "SNA-- RocksDB - {0} sent to wrong machine", req.getURI());
        }
        else if("grid/rocksdbuntar".equals(req.getURI()))
        {
            RocksDBBackupManager.clearDir(new File(RocksDBBackupManager.rocksDBBackupDirPath));
            result = RocksDBBackupManager.unTar(req.getData());
        }
        else
        {
            result = RocksDBBackupManager.executeRestore() && RocksDBManager.initialize(true);
        }
        LOGGER.log(Level.INFO, "SNA-- RocksDB - {0} result : {1}", new Object[]{req.getURI(), result});
        res.setResponseData(result ? RocksDBConstants.SUCCESS : RocksDBConstants.FAIL);
        res.sendResponse();
    }
}
