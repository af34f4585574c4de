package com.adventnet.wms.servercommon;

import java.io.File;
import java.io.FilenameFilter;

// This is used to return files whose name contains the given extension
public class FileNMFilter implements FilenameFilter{

    private String extn = null;

    public FileNMFilter(String extn){
        this.extn = extn;
    }

    public boolean accept(File dirfile, String name) {
        return (name.indexOf(extn) > -1 );
    }
}
