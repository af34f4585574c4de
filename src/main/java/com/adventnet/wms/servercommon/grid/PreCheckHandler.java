/*
 * Keeps a static, name-keyed registry of check objects and runs them one at a time or all
 * together, reporting each result as a PreCheckStatus. Subclasses supply preCheck and a name;
 * registerHandler stores the first handler for each name and ignores later ones. Running one by
 * name lets exceptions from preCheck escape to the caller. Running all catches them per handler
 * and records FAILED_DUE_TO_RUNTIME_EXECUTION, so one failing check does not stop the rest.
 */
package com.adventnet.wms.servercommon.grid;

import com.adventnet.wms.common.HttpDataWraper;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class PreCheckHandler {
    
    private static Logger logger = Logger.getLogger(PreCheckHandler.class.getName());
    /**
     * Serves as the registry key and as the toString text.
     */
    private String name;
    
    public PreCheckHandler(String name){
        this.name = name;
    }
    
    public abstract PreCheckStatus preCheck();
    
    public String getName(){
        return name;
    }

    @Override
    public String toString() {
        return getName();
    }
    
    
    /**
     * Plain HashMap shared by all callers, with names as unique keys.
     */
    private static Map<String,PreCheckHandler> preCheckHandlers = new HashMap<>();
    
    public static enum PreCheckStatus{
       
        /**
         * Returned only by runPreCheck(String), when no handler has that name.
         */
        NOT_REGISTERED(-1,"PreCheck Handler not registered"),
        SUCCESS(1,"Precheck success"),
        FAILED(2,"Precheck failed"),
        WARNING(3,"Warning - Partial precheck passed"),
        FAILED_DUE_TO_RUNTIME_EXECUTION(4,"Failed due to runtime execution");
        
        private int statusCode;
        private String statusMessage;
        
        PreCheckStatus(int statusCode,String statusMessage){
            this.statusCode = statusCode;
            this.statusMessage = statusMessage;
        }
        
        public int getStatusCode(){
            return statusCode;
        }
        
        public String getStatusMessage(){
            return statusMessage;
        }
        
        @Override
        public String toString() {
            // Serialises the code and the message under "statuscode" and "statusmsg" through
            // HttpDataWraper.
            HashMap<String,Object> data = new HashMap<>();
            data.put("statuscode", statusCode);
            data.put("statusmsg", statusMessage);
            return HttpDataWraper.getString(data);
        }
    }
  
    public static boolean registerHandler(PreCheckHandler preCheckHandler){
        try{
            // A duplicate name returns false and leaves the first handler in place; a null handler
            // throws here, which is logged and also yields false.
            if(!preCheckHandlers.containsKey(preCheckHandler.getName())){
                preCheckHandlers.put(preCheckHandler.getName(), preCheckHandler);
                logger.info("PreCheckHandler " + preCheckHandler.getName() + " registered successfuly.");
                return true;
            }
            logger.info("PreCheckHandler " + preCheckHandler.getName() + " already registered successfuly.");
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Error while registering preCheckHandler " + preCheckHandler, e);
        }
        
        return false;
    }
    
    //To run single handler identified by the name.
    public static PreCheckStatus runPreCheck(String name){
        
        PreCheckHandler preCheckHandler = preCheckHandlers.get(name);
        
        if(preCheckHandler == null)
            return PreCheckStatus.NOT_REGISTERED;
        
        return preCheckHandler.preCheck();
    }
    
    //TO run all the registered PreCheck handlers and return the results.
    public static Map<String,PreCheckStatus> runPreCheck(){
    
        // An empty registry yields an empty map.
        Map<String,PreCheckStatus> preCheckStatus = new HashMap<String,PreCheckStatus>();
        
        for(String name : preCheckHandlers.keySet()){
            try{
               preCheckStatus.put(name, preCheckHandlers.get(name).preCheck());
            }
            catch(Exception e){
                logger.log(Level.SEVERE, "Error while running pre check : handlername=" + name,e);
                preCheckStatus.put(name, PreCheckStatus.FAILED_DUE_TO_RUNTIME_EXECUTION);
            }
           
        }
        
        return preCheckStatus;
    }
    
}
