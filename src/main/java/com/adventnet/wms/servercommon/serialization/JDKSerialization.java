/*
 * Serializes objects with the JDK's built-in object streams, in two styles of use. Atomic calls
 * (saveToFile, loadFromFile, toBytes, toObject) open, use and close their own streams on each
 * call, whatever the mode. The stream calls share the instance's file and object stream fields:
 * openStream, then any number of writeObject or readObject calls, then closeStream. Which side is
 * opened and closed depends on the mode fixed at construction. Several failures are only logged
 * and come back as a null result, so callers should check returned objects for null.
 */
package com.adventnet.wms.servercommon.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JDKSerialization extends WMSSerialization {

	private static Logger logger = Logger.getLogger(JDKSerialization.class.getName());

	/**
	 * Mode 1 selects read streams and 2 selects write streams; 0 (atomic) makes openStream and
	 * closeStream throw.
	 */
	private int mode;

	/**
	 * Stream fields are set by openStream and reset to null by closeStream, so at most one open
	 * sequence per side exists at a time.
	 */
	private FileInputStream fin = null;
	private FileOutputStream fout = null;
	
	private ObjectInputStream ois = null;
	private ObjectOutputStream oos = null;

	/**
	 * Paths are kept only to name the file in error messages, and are cleared on close.
	 */
	private String writeFilePath = null;
	private String readFilePath = null;
	
	/**
	 * Rejects any mode other than the three defined in WMSSerialization; for example, 3 throws and
	 * 0 is accepted.
	 */
	public JDKSerialization(int mode) throws WMSSerializationException {
		if (! isValidMode(mode)) {
			throw new WMSSerializationException("Invalid mode. Given Mode : " + mode);
		}
		this.mode = mode;
	}
	
	@Override
	public void writeObject(Object obj) throws WMSSerializationException {
		try {
			// oos is still null if openStream was never called, the mode is not write, or opening
			// failed, and each of these cases ends up at the throw below.
			if (oos != null) {
				oos.writeObject(obj);
			} else {
				throw new WMSSerializationException("File not found. Please open the stream first before writing the object.");
			}
		} catch (IOException e) {
			throw new WMSSerializationException("Unable to write the Object, mode="+mode+", filePath="+writeFilePath+" "+e);
		}
	}

	@Override
	public Object readObject() throws WMSSerializationException {
		Object obj = null;
		if (ois != null) {
			try {
				// Any exception here, including ClassNotFoundException or end of file, is logged
				// and not thrown, so null is returned both on failure and when a null was written.
				obj = ois.readObject();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "HB_ERR --> Unable to read the Object from disk [readObject] filePath="+readFilePath, e);
			}
		} else {
			throw new WMSSerializationException("File not found. Please open the stream first before reading the object.");
		}
		return obj;
	}

	@Override
	public void closeStream() throws WMSSerializationException {
		// Atomic mode has no streams to close, so it is treated as a caller error.
		if (mode != 0) {
			try {
				// Only the side that matches the mode is closed, and its fields are nulled so that
				// a later openStream starts fresh.
				if (mode == MODE_WRITESTREAM) {
					if (oos != null) {
						oos.close();
						oos = null;
					}
					if (fout != null) {
						fout.close();
						fout = null;
						writeFilePath = null;
					}
				}
				if (mode == MODE_READSTREAM) {
					if (fin != null) {
						fin.close();
						fin = null;
					}
					if (ois != null) {
						ois.close();
						ois = null;
						readFilePath = null;
					}
				}
			} catch (IOException e) {
				// An IOException ends this call early, so the fields after the failing close keep
				// their values.
				logger.log(Level.SEVERE, "HB_ERR --> Unable to close the Stream, mode="+mode+", readFilePath="+readFilePath+", writeFilePath="+writeFilePath, e);
			}
		} else {
			throw new WMSSerializationException("Cannot close the stream!. Have to set the operation mode (read/write).");
		}
	}

	@Override
	public void saveToFile(String filePath, Object obj) throws Exception {
		FileOutputStream fileOut = null;
		ObjectOutputStream jdkOos = null;
		try {
			// Opening the FileOutputStream creates the file, or truncates an existing file at
			// filePath.
			fileOut = new FileOutputStream(filePath);
			jdkOos = new ObjectOutputStream(fileOut);

			jdkOos.writeObject(obj);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "HB_ERR --> Unable to write the Object to disk [saveToFile] mode="+mode+", filePath="+filePath, e);
			// After logging, the exception is rethrown so that callers see write failures.
			throw e;
		} finally {
			// the object stream buffers its data, so it has to be closed before the file stream
			if(jdkOos != null) {
				jdkOos.close();
				jdkOos = null;
			}
			if(fileOut != null) {
				fileOut.close();
				fileOut = null;
			}
		}
	}

	@Override
	public Object loadFromFile(String filePath) throws WMSSerializationException, ClassNotFoundException, IOException {
		Object obj = null;
		FileInputStream fileFin = null;
		ObjectInputStream jdkOis = null;
		try {
			fileFin = new FileInputStream(filePath);
			jdkOis = new ObjectInputStream(fileFin);
			// A ClassNotFoundException is not caught; it propagates once the finally block has
			// closed the streams, while IOExceptions are logged and give null.
			obj = jdkOis.readObject();
		} catch(IOException e) {
			logger.log(Level.SEVERE, "HB_ERR --> Unable to read the Object from disk [loadFromFile] mode="+mode+", filePath="+filePath, e);
		} finally {
			if(jdkOis != null) {
				jdkOis.close();
				jdkOis = null;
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
		// Mode 0 cannot open a stream, while modes 1 and 2 open the read side or the write side.
		if (mode != 0) {
			if (mode == MODE_WRITESTREAM) {
				try {
					// The path is stored before opening so that error messages can name the file.
					writeFilePath = filePath;
					fout = new FileOutputStream(filePath);
					// The ObjectOutputStream constructor writes the stream header at once; if it
					// fails the error is only logged, oos stays null, and writeObject then throws.
					oos = new ObjectOutputStream(fout);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "HB_ERR --> Unable to open the Stream, mode="+mode+", filePath="+filePath, e);
				} 
			}
			if (mode == MODE_READSTREAM) {
				try {
					readFilePath = filePath;
					fin = new FileInputStream(filePath);
					// The ObjectInputStream constructor reads the header, so an empty or
					// non-serialized file fails here and leaves ois null.
					ois = new ObjectInputStream(fin);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "HB_ERR --> Unable to open the Stream, mode="+mode+", filePath="+filePath, e);
				}
			} 
		} else {
			throw new WMSSerializationException("Cannot initialize the stream!. Have to set the operation mode (read/write).");			
		}		
	}

	@Override
	public byte[] toBytes(Object obj) throws WMSSerializationException {
		byte[] bytes = null;
		ByteArrayOutputStream bos = null;
		ObjectOutputStream bOos = null;
		try {
			bos = new ByteArrayOutputStream();
			bOos = new ObjectOutputStream(bos);
			bOos.writeObject(obj);
			// Flushing pushes buffered block data into bos before toByteArray copies it; without
			// it the array could lack the end of the object.
			bOos.flush();
			bytes = bos.toByteArray();
		} catch (IOException e) {
			// On failure null is returned instead of an exception.
			logger.log(Level.SEVERE, "HB_ERR --> Unable to convert toBytes, mode="+mode, e);
		} finally {
			if (bOos != null) {
				try {
					bOos.close();
					bOos = null;
				} catch (IOException e) {
					logger.log(Level.SEVERE, "HB_ERR --> Unable to close the Stream, mode="+mode, e);
				}
			}
			if (bos != null) {
				try {
					bos.close();
					bos = null;
				} catch (IOException e) {
					logger.log(Level.SEVERE, "HB_ERR --> Unable to close the Stream, mode="+mode, e);
				}
			}
		}
		return bytes;
	}

	@Override
	public Object toObject(byte[] byteArray) throws WMSSerializationException {
		Object obj = null;
		ByteArrayInputStream bis = null;
		ObjectInputStream bOis = null;
		try {
			// A null array makes ByteArrayInputStream throw NullPointerException, which is caught
			// below and logged, so null is returned.
			bis = new ByteArrayInputStream(byteArray);
			bOis = new ObjectInputStream(bis);
			obj = bOis.readObject();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "HB_ERR --> Unable to convert toObject, mode="+mode, e);
		} finally {
			if (bis != null) {
				try {
					bis.close();
					bis = null;
				} catch (IOException e) {
					logger.log(Level.SEVERE, "HB_ERR --> Unable to close the Stream, mode="+mode, e);
				}
			}
			if (bOis != null) {
				try {
					bOis.close();
					bOis = null;
				} catch (IOException e) {
					logger.log(Level.SEVERE, "HB_ERR --> Unable to close the Stream, mode="+mode, e);
				}
			}
		}
		return obj;
	}

}
