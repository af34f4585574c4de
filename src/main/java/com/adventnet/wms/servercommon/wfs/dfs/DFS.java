/*
 * Moves file content between callers and a distributed file store, optionally passing it through
 * the encryption agent keyed by entityID. initialize sets up the shared DFSClientPool. Every other
 * method borrows a DFSClient from that pool under the fixed serviceName and hands it back when
 * done. write returns the block ID that load, read and deleteFile later need, together with the
 * same path and scope. Failures are logged and counted in StatsDB and WFSStats rather than thrown,
 * so callers see null or false instead of an exception.
 */
package com.adventnet.wms.servercommon.wfs.dfs;

import com.adventnet.dfs.DFSClient;
import com.adventnet.dfs.DFSClientPool;
import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.wfs.WFSConfManager;
import com.adventnet.wms.servercommon.wfs.stats.WFSStats;
import com.zoho.ear.fileencryptagent.FileEncryptAgent;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DFS
{
	private static Logger logger = Logger.getLogger(DFS.class.getName());
	private static String serviceName = "wms";
	private static boolean useGZIP = true;

	/**
	 * Returns false rather than throwing when pool setup fails, after logging and recording one
	 * WFS_DFS_NOTINITIALIZE error, so the caller decides whether to continue.
	 */
	public static boolean initialize()
	{
		try
		{
			DFSClientPool.initialize();
			logger.log(Level.INFO, "WFS--> DFS initialized");
			return true;
		}
		catch (Exception ex)
		{
		    logger.log(Level.SEVERE, "WFSERR--> Exception during initialization of DFS", ex);
			StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.WFS_DFS_NOTINITIALIZE.getErrorCode(), 1l);
			WFSStats.addErrorStats("WFS_DFS_NOTINITIALIZE");
		}

		return false;
	}

	public static String write(String scopeID,String entityID,String keyFilePath,InputStream fis)
	{
		return write(scopeID,entityID,keyFilePath,fis,null);
	}

	/**
	 * Copies fis to keyFilePath in chunks of the configured write buffer size and returns the
	 * block ID the store gave it, or null on any failure. fis is read to its end but never closed
	 * here, so the caller still owns it.
	 */
	public static String write(String scopeID,String entityID,String keyFilePath,InputStream fis,String gridID)
	{
		String blockID 						= null;
		byte[] buffer                       = new byte[WFSConfManager.getWriteBufferSize()];
		int bytesRead 						= -1;
		DFSClient dfsClient                 = null;
		try
		{
			// With a grid ID the pool hands out a write client for that grid; without one the
			// client is chosen by scope and service only.
			if(gridID != null)
			{
				dfsClient = DFSClientPool.getWriteDFSClientForGrid(scopeID, serviceName, gridID);
			}
			else
			{
				dfsClient = DFSClientPool.getDFSClient(scopeID, serviceName);
			}
			try (OutputStream out =	dfsClient.write(keyFilePath, true, (short)3,false,true))
			{
				// earOutStream wraps out and is closed explicitly inside this block, so its close
				// happens before the try-with-resources closes out.
				if(WFSConfManager.isFileEncryptionEnabled())
				{
					OutputStream earOutStream = FileEncryptAgent.getInstance().getEncryptOutputStream(entityID, out, false, WFSConfManager.getWMSEARRefreshToken());
					while ((bytesRead= fis.read(buffer)) != -1)
					{
						earOutStream.write(buffer, 0, bytesRead);
					}
					earOutStream.close();
				}
				else
				{
					while ((bytesRead= fis.read(buffer)) != -1)
					{
						out.write(buffer, 0, bytesRead);
					}
				}
				// The block ID is taken from the client after all data has gone through, while out
				// is still open.
				blockID			= dfsClient.getBlockId();
			}
			catch (Exception ex)
			{
				logger.log(Level.SEVERE,"WFS-->[DFSEXCEPTION] Error at write DFS :: keyFilePath:"+keyFilePath+"::scopeID:"+scopeID,ex);
				throw ex;
			}
			finally
			{
				// If the write failed before the block ID was read, it is looked up here. Any
				// error from that lookup is swallowed so the client still goes back to the pool.
				// Because the exception is rethrown, the outer catch resets the result to null
				// anyway.
				if (dfsClient != null)
				{
					try
					{
						if(blockID==null)
						{
							blockID	= dfsClient.getBlockId();
						}
					}
					catch (Exception ex)
					{
						blockID = null;
					}
					DFSClientPool.returnDFSClient(dfsClient);
					dfsClient   = null;
				}
			}
		}
		catch(Exception ex)
		{
			// Any failure, from borrowing a client to writing, lands here: the result becomes null
			// and one DFS_WRITE_FAILED error is counted.
			logger.log(Level.SEVERE,"WFS-->[WFSEXCEPTION] Error at write DFS :: keyFilePath:"+keyFilePath+"::scopeID:"+scopeID,ex);
			blockID = null;
			StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.DFS_WRITE_FAILED.getErrorCode(), 1l);
			WFSStats.addErrorStats("DFS_WRITE_FAILED");
		}
		return blockID;
	}

	/**
	 * Copies the stored file into fos and returns true, or returns false after logging and
	 * counting one DFS_READ_FAILED error. fos is written but not closed; only the DFS input stream
	 * is closed here.
	 */
	public static boolean load(String scopeID,String entityID,String blockID,String dfsFilePath,boolean isEncrypt,FileOutputStream fos)
    {
        try
        {
			DFSClient dfsClient	                = DFSClientPool.getDFSClient(scopeID, serviceName);
			final byte[] buffer                 = new byte[WFSConfManager.getReadBufferSize()];
			try (InputStream in	= dfsClient.read(dfsFilePath, blockID, true, false);)
			{
				int bytesRead					= -1;

				if(isEncrypt)
				{
					InputStream earInStream = FileEncryptAgent.getInstance().getDecryptInputStream(entityID, in, false, WFSConfManager.getWMSEARRefreshToken());
					while ((bytesRead = earInStream.read(buffer)) != -1)
					{
						fos.write(buffer, 0, bytesRead);
					}
				}
				else
				{
					while ((bytesRead = in.read(buffer)) != -1)
					{
						fos.write(buffer, 0, bytesRead);
					}
				}
				return true;
			}
			catch (Exception ex)
			{
				throw ex;
			}
			finally
			{
				// The client is returned whether the copy succeeded or threw, and this runs after
				// return true has been chosen.
				if (dfsClient != null)
				{
					DFSClientPool.returnDFSClient(dfsClient);
					dfsClient	= null;
				}
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"WFS-->[WFSEXCEPTION] Error at read DFS :: dfsFilePath:"+dfsFilePath+"::scopeID:"+scopeID+"::blockID:"+blockID, e);
			StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.DFS_READ_FAILED.getErrorCode(), 1l);
			WFSStats.addErrorStats("DFS_READ_FAILED");
        }
        return false;
	}

	/**
	 * Returns an open stream instead of copying, so the pooled client cannot be returned here and
	 * the wrapper's close does it. The caller must close the result, and null means the read
	 * failed.
	 */
	public static InputStream read(String scopeID,String entityID,String blockID,String dfsFilePath,boolean isEncrypt)
    {
        try
        {
            DFSClient  dfsClient = DFSClientPool.getDFSClient(scopeID, serviceName);
			try
			{
				final DFSClient client = dfsClient;
				// Capturing client in a final local lets the anonymous stream return it to the
				// pool right after closing the underlying stream.
				InputStream in				= new java.io.FilterInputStream(dfsClient.read(dfsFilePath, blockID, true, false)) {
					public void close() throws java.io.IOException { super.close(); DFSClientPool.returnDFSClient(client); }
				};
				// When decrypting, the caller gets the decrypt stream wrapped around in, so the
				// client is returned only once closing that stream closes in.
				if(isEncrypt)
				{
					InputStream earInStream = FileEncryptAgent.getInstance().getDecryptInputStream(entityID, in, false, WFSConfManager.getWMSEARRefreshToken());
					return earInStream;
				}
				return in;
            }
            catch (Exception ex)
            {
                // If opening or wrapping fails, no stream reaches the caller, so the client is
                // returned here before the error goes to the outer catch.
                if (dfsClient != null)
                {
                    DFSClientPool.returnDFSClient(dfsClient);
                    dfsClient = null;
                }
                throw ex;
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"WFS-->[WFSEXCEPTION] Error at read DFS :: dfsFilePath:"+dfsFilePath+"::scopeID:"+scopeID+"::blockID:"+blockID, e);
			StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.DFS_READ_FAILED.getErrorCode(), 1l);
			WFSStats.addErrorStats("DFS_READ_FAILED");
        }
        return null;
    }

	/**
	 * Returns true when the file was deleted or was not found, and false only if borrowing the
	 * client or the delete threw.
	 */
	public static boolean deleteFile(String scopeID,String blockID,String dfsFilePath)
	{
		boolean result       = false;
		DFSClient dfsClient  = null;
		try
		{
			dfsClient        = DFSClientPool.getDFSClient(scopeID, serviceName);
			boolean isExist  = false;
			// A failed existence check counts as the file being absent, so the delete is skipped
			// and the call still reports success.
			try
			{
				isExist		 = dfsClient.exists(dfsFilePath, blockID);
			}
			catch (Exception ex)
			{
				isExist = false;
			}
			if(isExist)
			{
				List<String> al = new ArrayList<>();
				al.add(dfsFilePath);
				dfsClient.delete(al,blockID, true);
			}
			else
			{
				// A missing file is logged, but unlike the other failures it is not counted in
				// StatsDB or WFSStats.
				logger.log(Level.SEVERE,"WFS-->[WFSEXCEPTION] Error at delete DFS, File not exist in DFS :: dfsFilePath:{0}::scopeID:{1}::blockID:{2}", new Object[]{dfsFilePath, scopeID, blockID});
			}
			return true;
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"WFS-->[WFSEXCEPTION] Error at delete DFS :: dfsFilePath:"+dfsFilePath+"::scopeID:"+scopeID+"::blockID:"+blockID, e);
			StatsDB.recordError(ComponentConstants.WFS_ENUM.getModuleCode(), ComponentConstants.WFS_ENUM.DFS_DELETE_FAILED.getErrorCode(), 1l);
			WFSStats.addErrorStats("DFS_DELETE_FAILED");
		}
		finally
		{
			// The client goes back to the pool even after the return true in the try.
			if(dfsClient  != null)
			{
               DFSClientPool.returnDFSClient(dfsClient);
               dfsClient = null;
			}
		}
		return result;
	}
}
