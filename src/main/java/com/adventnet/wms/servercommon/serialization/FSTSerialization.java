/*
 * Serializes objects with the FST library, either through one long-lived file stream per instance
 * or through one-shot file and byte-array calls. The constructor fixes the instance to a read or
 * write mode. openStream then creates only the stream pair for that mode, writeObject or
 * readObject use it repeatedly, and closeStream releases it. saveToFile, loadFromFile, toBytes and
 * toObject open nothing persistent and ignore the mode. All instances share one static FST
 * configuration.
 */
package com.adventnet.wms.servercommon.serialization;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.nustaq.serialization.FSTConfiguration;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;

public class FSTSerialization extends WMSSerialization {

	private static Logger logger = Logger.getLogger(FSTSerialization.class.getName());

	/**
	 * Shared by every instance and every call below, so streams and byte conversions all use the
	 * same default FST settings.
	 */
	static FSTConfiguration conf = FSTConfiguration.createDefaultConfiguration();

	/**
	 * Fixed at construction, this selects which of the two stream pairs openStream and closeStream
	 * handle.
	 */
	private int mode;

	/**
	 * Each file stream and FST wrapper pair is non-null only between a successful openStream and
	 * closeStream, and only for the pair that matches the mode.
	 */
	private FileInputStream fin = null;
	private FileOutputStream fout = null;

	private FSTObjectInput in = null;
	private FSTObjectOutput out = null;

	/**
	 * These paths only identify the file in log and exception messages.
	 */
	private String writeFilePath = null;
	private String readFilePath = null;

	public FSTSerialization(int mode) throws WMSSerializationException {
		if (! isValidMode(mode)) {
			throw new WMSSerializationException("Invalid mode. Given Mode : " + mode);
		}
		this.mode = mode;
	}

	@Override
	public void writeObject(Object obj) throws WMSSerializationException {
		// A null out means openStream was not called, failed, or the stream was already closed, so
		// the caller gets an exception rather than a silent no-op.
		if (out != null) {
			try {
				out.writeObject(obj);
			} catch (IOException e) {
				logger.log(Level.SEVERE, "HB_ERR --> Unable to write the Object to disk. filePath="+writeFilePath, e);
				throw new WMSSerializationException("Unable to write the Object to disk. filePath="+writeFilePath+" "+e);
			}
		} else {
			throw new WMSSerializationException("File not found. Please open the stream first before writing the object.");
		}
	}

	@Override
	public Object readObject() throws WMSSerializationException {
		Object obj = null;
		if (in != null) {
			try {
				obj = in.readObject();
			} catch (Exception e) {
				// A read failure is logged but not rethrown, so a null result may mean either a
				// failed read or a stored null.
				logger.log(Level.SEVERE, "HB_ERR --> Unable to read the Object from disk [readObject] filePath="+readFilePath, e);
			}
		} else {
			throw new WMSSerializationException("Input Stream is null. Please open the stream first before reading the object");
		}
		return obj;
	}

	@Override
	public void closeStream() throws WMSSerializationException {
		if (mode != 0) {
			try {
				if (mode == MODE_WRITESTREAM) {
					if (out != null) {
						// The FST wrapper is closed before the file stream beneath it. Each
						// reference is cleared, so a second closeStream skips that pair.
						out.close();
						out = null;
					}
					if (fout != null) {
						fout.close();
						fout = null;
						// The path is cleared only once its file stream is closed.
						writeFilePath = null;
					}
				}
				if (mode == MODE_READSTREAM) {
					if (in != null) {
						in.close();
						in = null;
					}
					if (fin != null) {
						fin.close();
						fin = null;
						readFilePath = null;
					}
				}
			} catch (IOException e) {
				throw new WMSSerializationException("Unable to close the stream. mode="+mode+", readFilePath="+readFilePath+", writeFilePath="+writeFilePath+" "+e);
			}
		} else {
			throw new WMSSerializationException("Can't close the stream!. Have to set the operation mode (read/write).");
		}
	}

	@Override
	public void saveToFile(String filePath, Object obj) throws Exception {
		FSTObjectOutput fstOut = null;
		FileOutputStream fileOut = null;
		try {
			// Unlike loadFromFile, failures here are logged and rethrown, and the finally block
			// still closes whatever was opened.
			fileOut = new FileOutputStream(filePath);
			fstOut = conf.getObjectOutput(fileOut);
			fstOut.writeObject(obj);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "HB_ERR --> Unable to write the Object to disk [saveToFile] filePath="+filePath, e);
			throw e;
		} finally {
			if(fstOut != null) {
				fstOut.close();
				fstOut = null;
			}
			if(fileOut != null) {
				fileOut.close();
				fileOut = null;
			}
		}
	}

	@Override
	public Object loadFromFile(String filePath) throws WMSSerializationException, ClassNotFoundException, IOException  {
		Object obj = null;
		FSTObjectInput fstIn = null;
		FileInputStream fileFin = null;
		try {
			fileFin = new FileInputStream(filePath);
			fstIn = conf.getObjectInput(fileFin);
			// Errors while opening or reading are logged but not rethrown, so a missing file
			// yields null. Close failures in the finally block still propagate as IOException.
			obj = fstIn.readObject();
		} catch(Exception e) {
			logger.log(Level.SEVERE, "HB_ERR --> Unable to read the Object from disk [loadFromFile] filePath="+filePath, e);
		} finally {
			if(fstIn != null) {
				fstIn.close();
				fstIn = null;
			}
			if (fileFin != null) {
				fileFin.close();
				fileFin = null;
			}
		}
		return obj;
	}

	@Override
	public void openStream(String filePath) throws WMSSerializationException {
		if (mode != 0) {
			if (mode == MODE_WRITESTREAM) {
				try {
					// The path is recorded before opening so it appears in messages even if the
					// open fails. That failure is only logged and leaves out null, so the next
					// writeObject throws.
					writeFilePath = filePath;
					fout = new FileOutputStream(filePath);
					out = conf.getObjectOutput(fout);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "HB_ERR --> Unable to open the Stream, mode="+mode+", filePath="+filePath, e);
				}
			}
			if (mode == MODE_READSTREAM) {
				try {
					readFilePath = filePath;
					fin = new FileInputStream(filePath);
					in = conf.getObjectInput(fin);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "HB_ERR --> Unable to open the Stream, mode="+mode+", filePath="+filePath, e);
				}
			}
		} else {
			throw new WMSSerializationException("Can't initialize the stream!. Have to set the operation mode (read/write).");
		}
	}

	@Override
	public byte[] toBytes(Object obj) throws WMSSerializationException {
		byte[] byteArray = null;
		try {
			// The conversion uses the shared configuration and no file, and any failure surfaces
			// as WMSSerializationException.
			byteArray = conf.asByteArray(obj);
		} catch (Exception e) {
			throw new WMSSerializationException("Cannot convert the Object into Byte array.");
		}
		return byteArray;
	}

	@Override
	public Object toObject(byte[] byteArray) throws WMSSerializationException {
		Object obj = null;
		try {
			// This is the inverse of toBytes: bytes produced there round-trip back to an object
			// here.
			obj = conf.asObject(byteArray);
		} catch (Exception e) {
			throw new WMSSerializationException("Cannot convert Byte array into Object.");
		}
		return obj;
	}

}
