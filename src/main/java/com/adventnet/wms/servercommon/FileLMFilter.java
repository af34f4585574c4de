package com.adventnet.wms.servercommon;

import java.io.File;
import java.io.FileFilter;

/**
 * This is used to return Files which are lastmodified before the given time,
 * optionally limited to names containing the given extension
 */
public class FileLMFilter implements FileFilter{

    private long expiryTime = -1;
    private String extn = null;

    public FileLMFilter(long expiryTime, String extn){
        this.expiryTime = expiryTime;
        this.extn = extn;
    }

    public FileLMFilter(long expiryTime){
        this.expiryTime = expiryTime;
    }

    public boolean accept(File file) {        
        return ((file.lastModified() < this.expiryTime) &&
                        ((extn == null) || (file.getName().indexOf(extn) > -1)));
    }
    
}
