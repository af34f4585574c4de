/*
 * Base for runtimes that report data through getInfo and, when scheduled on a java.util.Timer, run
 * periodic hooks. Each run passes the time since the previous run to periodicCollector. It then
 * saves the Hashtable from exportData by Java serialization to a file named after the runtime.
 * When the formatted day has changed, it calls endOfDay and, if the month also changed, endOfMonth
 * with the previous strings before resetting them. loadFromStore reads that file back into
 * importData, and because the default exportData throws, a subclass turns on saving by overriding
 * it.
 */
package com.adventnet.wms.servercommon.runtime;

import com.adventnet.wms.servercommon.ServerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * 
 * Abstract class definition for WMS runtime
 * It's extended to get runtime information.
 */
public abstract class WmsRuntime extends TimerTask {
    
    private final static Logger LOGGER = Logger.getLogger(WmsRuntime.class.getName());

    /**
     * Starts at construction, so the first run reports the time since the object was created.
     */
    private long lastPolledTime = System.currentTimeMillis();
    
    private String today;

    private String thismonth;

    private String fullday;
    
    private String name;
    
    /**
     * Reset by resetDay at each day change, so getTimeElapsedSinceToday counts from the last
     * rollover that run detected, not from midnight.
     */
    private long dayStartTime = System.currentTimeMillis();
    
    /**
     * run compares this MMM_dd string to detect a new day, and the yyyy_MMM string from mf to
     * detect a new month.
     */
    private SimpleDateFormat df = new SimpleDateFormat("MMM_dd");

    private SimpleDateFormat mf = new SimpleDateFormat("yyyy_MMM");

    private SimpleDateFormat yf = new SimpleDateFormat("dd-MMM-yyyy");

    
    public WmsRuntime(){
        // Fills the day and month strings at construction so the first run has a baseline to
        // compare against.
        resetDay();
    
    }
    
    public WmsRuntime(String name){
        this();
        this.name = name;
    }
    
    public void setName(String name){
        this.name = name;
    }
    
    public String getName(){
        return name;
    }

    /**
     * Method to get the runtime information.
     * @param params details
     * @return Runtime information by runtime class.
     */
    public abstract Hashtable getInfo(Hashtable params);
    
    /**
     * Public no-op that run never calls; run calls periodicCollector instead.
     */
    public void periodicInfoCollector( long timeElapsed ){};
    
    protected void periodicCollector( long timeElapsed ){};
    
    protected void endOfDay(String today){};
    
    protected void endOfMonth(String thismonth){};
    
    protected void importData(long storedtime, Hashtable data){};
    
    /**
     * Default throws, and run catches that silently, so nothing is saved unless a subclass
     * overrides this; returning null also skips saving.
     */
    protected Hashtable exportData(){
        throw new UnsupportedOperationException("Default");
    }
    
    private String currentDay(){
        return df.format(new Date());
    }
    
    private String currentMonth(){
        return mf.format(new Date());
    }
    
    private void resetDay(){
        today = currentDay();
        thismonth = currentMonth();
        fullday = yf.format(new Date());
        dayStartTime = System.currentTimeMillis();
    }
    
    protected String getFilePath(){
        // No separator is added after dataHome, so it must already end with one; the directory is
        // created if it does not exist.
        File dir = new File(ServerUtil.dataHome+"runtime"+File.separator);
        if(!dir.exists()){
            dir.mkdirs();
        }
        
        // One file per runtime name, so two runtimes with the same name share one file, and a
        // runtime whose name was never set uses null.data.
        return ServerUtil.dataHome+"runtime"+File.separator+name+".data";
    }

    public long getTimeElapsedSinceToday(){
        return System.currentTimeMillis()-dayStartTime;
    }
    
    public long getTimeElapsedSinceLastPoll(){
        return System.currentTimeMillis()-lastPolledTime;
    }
    
    public String getTodayString(){
        return today;
    }
    
    public String getFullDayString(){
        return fullday;
    }
    
    public static Date getYesterday(){
        // Current time moved back one calendar day in the default time zone.
        Calendar cal = Calendar.getInstance();
        
        cal.add(Calendar.DATE, -1);
        
        return cal.getTime();
    }
    
    @Override
    public void run(){
        try{
            // periodicCollector runs before exportData; an UnsupportedOperationException from
            // either is ignored, and other exceptions are printed.
            periodicCollector(System.currentTimeMillis()-lastPolledTime);
            Hashtable data = exportData();
            if( data != null ){
                saveToStore(data);
            }
        }catch( java.lang.UnsupportedOperationException ue ){
        }catch( Exception e ){
            e.printStackTrace();
        }finally{
            // Updated even when the hooks fail, so the next elapsed value covers one interval
            // rather than accumulating.
            lastPolledTime = System.currentTimeMillis();
        }
        // If several days pass between runs, endOfDay is called once with the last stored day
        // string.
        if(!currentDay().equals(today)){
            try{
                try{
                    endOfDay(today);
                }catch( Exception e ){
                    e.printStackTrace();
                }
                // The month is checked only when the day changed, which is enough because a new
                // month always brings a new day string.
                if(!currentMonth().equals(thismonth)){
                    try{
                        endOfMonth(thismonth);
                    }catch( Exception ex ){
                        ex.printStackTrace();
                    }   
                }
            }finally{
                // In finally so the new day is recorded even if a hook throws; otherwise endOfDay
                // would fire again on the next run.
                resetDay();
            }
        }
    }

    /**
     * Overwrites the file with a single serialized Hashtable; errors are logged, not thrown.
     */
    private void saveToStore(Hashtable data){
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try{
            File f = new File(getFilePath());
            if( data == null ){
                f.delete();
                return;
            }
            fos = new FileOutputStream(f);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(data);
        }catch( Exception e ){
            LOGGER.severe("Unable to save data to store "+name+" exp:"+e.getMessage());
        }finally{
            // Either stream may be null if opening failed, and the empty catches absorb that.
            try{
                fos.close();
            }catch( Exception ignore ){};
            try{
                oos.close();
            }catch( Exception ignore ){};
        }
    }

    /**
     * Package-private and not called from run, so a reload happens only when code in this package
     * asks for it.
     */
    void loadFromStore(){
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try{
            File f = new File(getFilePath());
            
            fis = new FileInputStream(f);
            ois = new ObjectInputStream(fis);
            // The file's last-modified time is passed as storedtime along with the deserialized
            // table; a missing file is ignored below.
            importData(f.lastModified(), (Hashtable)ois.readObject()); 
            LOGGER.info("Runtime data loaded from file "+f.getName());
        }catch( FileNotFoundException ue ){
            // Ignored
        }catch( Exception e ){
            e.printStackTrace();
            LOGGER.severe("Unable to load file from store "+name+" exp:"+e.getMessage());
        }finally{
            try{
                fis.close();
            }catch( Exception ignore ){};
            try{
                ois.close();
            }catch( Exception ignore ){};
        }
    }

    
}
