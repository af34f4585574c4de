package com.adventnet.wms.servercommon;

import com.adventnet.wms.common.util.CommonWMSUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a class that implement's a buffered queue.
 * This will automatically store the data in the queue to a File
 * once it crosses the size specified during initialization.
 * <br><br>
 * NOTE: To use this class, data need to be Serializable.
 */
public class BufferedQueue {

    private static Logger logger = Logger.getLogger(BufferedQueue.class.getName());

    private Vector inQ, outQ;
    private int qSize, dataFilesStartCount=0, dataFilesEndCount=0;
    private String fileName; /* prefix of the backup file names */
    private File directory; /* Temporary storage directory */

    private long incounter=0, outcounter=0, previncounter=0, prevoutcounter=0;
    private boolean freezeQ= false; /* performs a NO OP if the Queue is in freezed state */
    private final int DEFAULT_SIZE=500;
    private boolean clearStats=false;

    // For WMS Stats
    private int createdfiles=0;
    private int proccesdfiles=0;
    private long savetofiletime=0;
    private long loadfromfiletime=0;

    /**
     * Creates a file based Queue.
     * @param strDir the directory where the queue data would be stored
     * @param fileName the name of the file specified here will be appended with
     * numbers to create more back up files.
     * @param qSize Queue's memory size. Queue's data will be stored in a file once the
     * size crosses qSize.
     */
    public BufferedQueue(String strDir,String fileName, int qSize) {
        inQ = new Vector(qSize);
        if(qSize>0) {
            this.qSize = qSize;
        }
        else {
            this.qSize=DEFAULT_SIZE;
        }

        directory = new File(strDir+File.separator);
        if(!directory.isDirectory()) {
            directory.mkdirs();
        }
        if(!directory.exists()) {
            throw new IllegalArgumentException(strDir + " temp directory does not exist");
        }

        this.fileName=fileName;
        resetFileCounts();
        File memFile = getMemFile();
        if(memFile.exists()) {
            outQ = loadFromFile(memFile);
        }

        while(outQ==null && dataFilesEndCount>dataFilesStartCount) {
            outQ = loadFromFile(getNextReadFile());
        }

        if(outQ==null) { /* nothing could be restored, so start with an empty queue */
            outQ = new Vector(qSize);
        }
    }

    /**
     * Adds the object into the queue.
     * @param obj data object that have to be added to the queue.
     * @return true if successfully added to the queue and false otherwise.
     */
    public synchronized boolean add(Object obj) {
        if(freezeQ) {  /* performs a NO OP if the Queue is in freezed state */
            return false;
        }
        if(inQ.size()>=qSize) {
            int tryCount=0;
            while( !saveToFile(inQ, getNextWriteFile())  && tryCount<10) { tryCount++; }
            if(tryCount==10) {
                return false;
            }
            inQ.removeAllElements();
        }
        incounter++;
        inQ.add(obj);
        return true;
    }

    /**
     * gets the object from the queue in the order it is added.
     * @return Object from the queue, or NULL when the queue is empty or closed.
     * i.e. please check for not null in the code
     * <br><br>
     * eg: <pre>
     * Object obj=null;
     * while((obj=bufQueue.get())!=null) {
     * // process the data here.
     * }
     * </pre>
     */
    public synchronized Object get() {
        if(freezeQ) {  /* performs a NO OP if the Queue is in freezed state */
            return null;
        }
        if(outQ.size()==0) {
            if(dataFilesEndCount>dataFilesStartCount) {
                outQ = loadFromFile(getNextReadFile());
                while(outQ==null && dataFilesEndCount>dataFilesStartCount) {
                    outQ = loadFromFile(getNextReadFile());
                }

                if(outQ==null) {
                    outQ = inQ;
                    inQ = new Vector(qSize);
                    if(outQ.size()==0) {
                        return null;
                    }
                }
            } else {
                outQ = inQ;
                inQ = new Vector(qSize);
                if(outQ.size()==0) {
                    return null;
                }
            }
        }
        outcounter++;
        return outQ.remove(0);
    }

    public Vector getNextBatch(){
        throw new UnsupportedOperationException("Allowed only for Buffers of type BATCH");
    }

    /**
     * closes the Queue. Once QUeue is closed NO OP will happen w.r.t the BufferedQUeue's
     * operation
     */
    public synchronized void close() {  /* removes all the object in the queue and save it to file */
        freezeQ=true;
        if(inQ.size()>0) {
            saveToFile(inQ, getNextWriteFile());
        }
        if(outQ.size()>0) {
            saveToFile(outQ, getMemFile());
        }
        inQ.removeAllElements();
        outQ.removeAllElements();
    }

    /**
     * opens the Queue freezed by closing. Also the Buffered Queue's functioning will be initiated with this call.
     */
    public synchronized void open() {  /* open the queue and allow data to flow */
        freezeQ=false;
        if(getMemFile().exists()) { outQ = loadFromFile(getMemFile()); }
    }

    /**
     * returns true if the BufferedQueue has no more data either in memory or in the backup file or else <code>false</code>
     * @return <code>true</code> if the BufferedQueue has no more data else <code>false</code>.
     */
    public synchronized boolean isEmpty() {
        if(freezeQ) {
            return true;
        }
        return (!(inQ.size()>0 || outQ.size()>0 || dataFilesEndCount>dataFilesStartCount));
    }

    /**
     * returns the size of the BufferedQueue.
     * @return size of the BufferedQueue
     */
    public synchronized int size() {
        if(freezeQ) {
            return 0;
        }
        return (inQ.size() + outQ.size() + ((dataFilesEndCount-dataFilesStartCount)*qSize));
    }

    /**
     * returns the Hashtable stats of Buffered Queue.
     * @return hashtable with the following attributes<br>
     *  <code> "in" - no of data entering the queue
     *  "out" - no of data leaving the queue
     *  "overflow" - true if overflow file MECHANISM is getting used.
     *  "bqname" - name of the BufferedQueueInstance
     *  "size" - current size of the queue, including the backup files</code>
     */
    public Hashtable getStats() {
        Hashtable stats = new Hashtable();
        stats.put("in", incounter+"" );
        stats.put("out", outcounter+"");
        stats.put("bqname", fileName);
        int size=size();
        stats.put("size", size+"");
        stats.put("overflow", (size>qSize)+"");
        return stats;
    }

    /**
     * returns the Hashtable stats of Buffered Queue. "in" and "out" are counted since
     * the previous call, and the file statistics are reset after each call.
     * @return hashtable with the following attributes<br>
     *  <code> "in" - no of data entering the queue
     *  "out" - no of data leaving the queue
     *  "overflow" - true if overflow file MECHANISM is getting used.
     *  "bqname" - name of the BufferedQueueInstance
     *  "size" - current size of the queue, including the backup files</code>
     *  <br>
     *  Apart from the above attributes it will also
     *  return the following atributes as well.
     *  "createdfiles" - Number of backup files written because the queue
     *                   could not hold the elements in memory
     *  "proccesdfiles" - Number of the files get processed
     *  "remainingfiles" - Number of the file to be readed.
     *  "savetofiletime" - Total time taken to save the data into files.
     *  "loadfromfiletime" - Total time taken to read the data from files.
     */
    public Hashtable getWmsQStats() {
        Hashtable stats = new Hashtable();
        stats.put("in", Math.abs(incounter-previncounter) +"" );
        stats.put("out", Math.abs(outcounter-prevoutcounter) +"");
        stats.put("bqname", fileName);
        int size=size();
        stats.put("size", size+"");
        stats.put("overflow", (size>qSize)+"");

        stats.put("createdfiles", createdfiles + "");
        stats.put("proccesdfiles", proccesdfiles + "");
        stats.put("remainingfiles", (dataFilesEndCount-dataFilesStartCount) + "");
        stats.put("savetofiletime", savetofiletime + "");
        stats.put("loadfromfiletime", loadfromfiletime + "");

        if(clearStats) {
            incounter=0;
            outcounter=0;
            clearStats=false;
        }
        createdfiles=0;
        proccesdfiles=0;
        savetofiletime=0;
        loadfromfiletime=0;
        previncounter=incounter;
        prevoutcounter=outcounter;

        return stats;
    }

    /**
     * clears the existing Stats information of Buffered Queue.
     */
    public void clearStats() {
        clearStats=true;
    }


    private synchronized File getNextWriteFile() {
        File file = new File(directory, fileName +  dataFilesEndCount + ".dmp");
        dataFilesEndCount++;
        return file;
    }

    private synchronized File getNextReadFile() {
        File file = new File(directory, fileName +  dataFilesStartCount + ".dmp");
        dataFilesStartCount++;
        return file;
    }

    private synchronized File getMemFile() {
        File file = new File(directory, "MEMORY" +  ".dmp");
        return file;
    }

    private synchronized boolean saveToFile(Vector persistV, File file ) {
        FileOutputStream fout =null;
        ObjectOutputStream out=null;
        long stime=System.currentTimeMillis();
        try {
            fout = new FileOutputStream(file);
            out = new ObjectOutputStream(fout);
            out.writeObject(persistV);
            out.flush();
            createdfiles++;
        } catch( NotSerializableException nse ) {
            logger.severe("Not Serializable error occurred while writing to back up file in Queue. Queue Size : "+persistV.size());
            try{
                //remove non serializable data and try writing again
                Iterator it = persistV.iterator();
                while(it.hasNext()) {
                    Object obj = it.next();
                    if(!CommonWMSUtil.isSerializable(obj)) {
                        it.remove();
                        logger.info("Non Serializable Element which caused the NotSerializable error while writing in file"+obj);
                    }
                }
                logger.info("After removing non serializable elements: Queue Size :"+persistV.size());

                try{
                    if(fout!=null){
                        fout.close();
                    }
                    if(out!=null){
                        out.close();
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }

                fout = new FileOutputStream(file);
                out = new ObjectOutputStream(fout);
                out.writeObject(persistV);
                out.flush();
                createdfiles++;
            }
            catch(Exception exp){
                logger.log(Level.SEVERE, "Unable to write the data in File from Queue after two tries",exp);
                exp.printStackTrace();
                return false;
            }
        }
        catch( Exception e ) {
            logger.log(Level.SEVERE, "Unable to write the vector to file",e);
            return false;
        }
        finally {
            try{
                if(fout!=null){   fout.close(); }
                if(out!=null){   out.close(); }
            }catch(Exception ex){
                ex.printStackTrace();
            }
            out=null;
            fout=null;
        }
        savetofiletime+= (System.currentTimeMillis()-stime);
        return true;
    }

    private synchronized Vector loadFromFile(File file) {
        FileInputStream fin = null;
        ObjectInputStream oin = null;
        Vector persistV = null;
        long stime=System.currentTimeMillis();
        try {
            fin = new FileInputStream(file);
            oin = new ObjectInputStream(fin);
            persistV = (Vector) oin.readObject();
            proccesdfiles++;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(oin!=null) { oin.close(); }
                if(fin!=null) { fin.close(); }
                deleteFile(file);
            }catch(Exception ee) {
                ee.printStackTrace();
            }
        }
        loadfromfiletime+= (System.currentTimeMillis()-stime);
        return persistV;
    }

    public synchronized void deleteFile(File file){
        if(file.exists()) {
            file.delete();
        }
    }

    private synchronized void resetFileCounts() {
        int min=-1, max=-1;
        File[] fileList = directory.listFiles();
        for(int i=0; i<fileList.length; i++) {
            String currFile = fileList[i].getName();
            if(currFile.startsWith(fileName)){
                String baseName = currFile.substring(fileName.length(), (currFile.length()-4));
                int currVal = Integer.parseInt(baseName);
                if((currVal <= min) || (min==-1)){ min = currVal; }
                if((currVal >= max) || (max==-1)){ max = currVal+1; }
            }
        }

        if(min!=-1) { dataFilesStartCount = min; }
        if(max!=-1) { dataFilesEndCount = max; }
    }
}
