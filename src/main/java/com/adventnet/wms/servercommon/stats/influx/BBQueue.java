/*
 * Buffers byte arrays in memory and spills them to numbered files so queueing can go on once the
 * in-memory array is full. add fills the array up to qSize entries, then writes the batch to the
 * next file number and starts a new array. get reads and deletes the lowest-numbered file first,
 * and only when no file yields data does it join the in-memory entries. Two counters bound the
 * pending file numbers and are seeded from files already in the directory, so spills from an
 * earlier run are read back.
 */
package com.adventnet.wms.servercommon.stats.influx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class BBQueue
{
	private byte [][] inQ;
	private int writepos = 0;
	private int qSize = -1;
	private int qdatalen = 0;
	/**
	 * filestart is the next file number to read and fileend the next to write; numbers from
	 * filestart up to fileend - 1 are the pending files.
	 */
	private int filestart = 0; 
	private int fileend = 0;
	private String fileName = null;
	private File directory = null;

	BBQueue(String strDir, String fileName, int qSize)
	{
		this.qSize = qSize;
		inQ = new byte[qSize][];
		directory = new File(strDir + File.separator);
		if(!directory.isDirectory())
		{
			directory.mkdirs();
		}
		if(!directory.exists())
		{
			throw new IllegalArgumentException(strDir+" temp directory does not exist");
		}
		this.fileName = fileName;
		resetFileCounts();
	}

	synchronized boolean add(byte[] data)
	{
		if(writepos >= qSize)
		{
			int tryCount = 0;
			// Up to six attempts are made, each on a fresh file number, so failed writes leave
			// gaps in the numbering that get later skips.
			while(!saveToFile(inQ, getNextWriteFile()) && tryCount < 5)
			{
				tryCount++;
			}
			if(tryCount == 5)
			{
				return false;
			}
			resetInQ();
		}
		inQ[writepos] = data;
		qdatalen += data.length;
		writepos++;
		return true;
	}

	synchronized boolean addToNewFile(byte[] data)
	{
		byte[][] temp = new byte[1][];
		temp[0] = data;
		return saveToFile(temp, getNextWriteFile());
	}

	synchronized byte[] get()
	{
		byte[] data = null;
		if(fileend > filestart)
		{
			data = getFileContent(getNextReadFile());
			// A missing or unreadable file gives null, so the loop moves to the next number until
			// data is found or every pending number is used.
			while(data == null && fileend > filestart)
			{
				data = getFileContent(getNextReadFile());
			}
		}
		if(data == null)
		{
			data = purgeInQ();
		}
		return data;
	}

	private synchronized byte[] purgeInQ()
	{
		byte[] data = new byte[qdatalen];
		int len = 0, pos = 0;
		for(int i = 0; i < writepos; i++)
		{
			len = inQ[i].length;
			System.arraycopy(inQ[i], 0, data, pos, len);
			pos += len;
		}
		resetInQ();
		return data;
	}

	private synchronized void resetInQ()
	{
		inQ = new byte[qSize][];
		writepos = 0;
		qdatalen = 0;
	}

	synchronized void close()
	{
		if(writepos > 0)
		{
			saveToFile(inQ, getNextWriteFile());
		}
		inQ = null;
	}

	private synchronized File getNextWriteFile()
	{
		File file = new File(directory, fileName + fileend + ".txt");
		fileend++;
		return file;
	}

	private synchronized File getNextReadFile()
	{
		File file = new File(directory, fileName + filestart + ".txt");
		filestart++;
		return file;
	}

	synchronized boolean isEmpty()
	{
		return writepos <= 0 && fileend <= filestart;
	}

	synchronized int size()
	{
		// Every file is counted as qSize entries, including the single-entry files from
		// addToNewFile, so this is an estimate.
		return writepos + ((fileend - filestart) * qSize);
	}

	private synchronized boolean saveToFile(byte[][] data, File file)
	{
		FileOutputStream fout = null;
		try
		{
			fout = new FileOutputStream(file);
			for(int i = 0; i < data.length; i++)
			{
				try
				{
					// Slots past writepos are null when close saves a partly filled array, so they
					// are skipped.
					if(data[i] != null)
					{
						fout.write(data[i]);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return false;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			try
			{
				if(fout !=null)
					fout.close();
			}
			catch(Exception ex)
			{ex.printStackTrace();}
			fout = null;

		}
		return true;
	}

	private synchronized byte[] getFileContent(File file)
	{
		FileInputStream fin = null;
		byte data[] = null;
		try
		{
			fin = new FileInputStream(file);
			// The whole file is read in one call sized by available(), and the file is deleted in
			// finally even if reading fails.
			data = new byte[fin.available()];
			fin.read(data);            
		}
		catch(Exception e)
		{}
		finally
		{
			try
			{
				if(fin != null)
					fin.close();
				deleteFile(file);
			}
			catch(Exception e)
			{}
		}
		return data;
	}


	private synchronized void deleteFile(File file)
	{
		if(file.exists())
		{
			file.delete();
		}
	}

	private synchronized void resetFileCounts()
	{
		int min = -1;
		int max = -1;
		File[] fileList = directory.listFiles();
		for(int i = 0; i < fileList.length; i++ )
		{
			String currFile = fileList[i].getName();
			if(currFile.startsWith(this.fileName))
			{
				try
				{
					// The number sits between the prefix and the four-character ".txt" suffix;
					// with files stats3.txt and stats5.txt and prefix stats, min becomes 3 and max
					// 6. Names that do not parse are ignored.
					String baseName = currFile.substring(fileName.length(),
							currFile.length() - 4);
					int currVal = Integer.parseInt(""+baseName);
					if(currVal <= min || min == -1)
					{
						min = currVal;
					}
					if(currVal >= max || max == -1)
					{
						max = currVal + 1;
					}
				}
				catch(Exception ex)
				{}
			}
		}
		if(min != -1)
		{
			filestart = min;
		}
		if(max != -1)
		{
			fileend = max;
		}
	}
}
