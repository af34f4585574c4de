/*
 * Writes incoming chunks of data to a file through one stream kept open across calls. Chunks are
 * appended in arrival order, and the stream is closed when the caller marks the last chunk or when
 * a write fails.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.components.file.AbsFileHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TESFileHandler extends AbsFileHandler 
{
	private static Logger logger = Logger.getLogger(TESFileHandler.class.getName());
	private FileOutputStream fout = null;

	@Override
	public void handleData(File file, byte[] data, boolean iscompleted) throws Exception
	{
		try
		{
			file.getParentFile().mkdirs();
			file.createNewFile();
			if (fout == null)
			{
				// The stream is opened only for the first chunk, which truncates any existing
				// file. Later chunks reuse it until closeFile clears the field.
				fout = new FileOutputStream(file);
			}
			fout.write(data);
			fout.flush();
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "VS_ERR --> Exception in TesFileHandler for File - " + file.getName(), e);
			closeFile();
			throw e;
		}
		finally
		{
			if(iscompleted)
			{
				closeFile();
			}
		}
	}

	private void closeFile()
	{
		if (fout != null)
		{
			try
			{
				fout.close();
			}
			catch (Exception e)
			{
				// do nothing
			}
			fout = null;
		}
	}
}
