/*
 * Converts between application objects and stored bytes: keys are encoded as UTF-8 and values go
 * through the subclass's stream methods into a byte array and back.
 */
package com.adventnet.wms.servercommon.wdb.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class WDBRecordBinding 
{

    public byte[] getKey( String key ) throws Exception
    {
        return key.getBytes("UTF-8");
    }

    public byte[] serialize( Object obj ) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        WDBDataOutputStream dos = new WDBDataOutputStream(bos);
        objectToDBEntry(obj, dos);
        // Pushes any bytes the wrapping stream still holds into bos before they are copied out.
        dos.flush();
        return bos.toByteArray();
    }

    public Object deserialize( byte[] serialized ) throws IOException
    {
        // A record the store does not have (null from get) comes back as null instead of failing.
        if( serialized == null )
            return null;
        ByteArrayInputStream bis = new ByteArrayInputStream(serialized);
        WDBDataInputStream dis = new WDBDataInputStream(bis);
        Object obj = dbEntryToObject(dis);
        return obj;
    }

    public abstract void objectToDBEntry( Object obj, WDBDataOutputStream dos ) throws IOException;
    public abstract Object dbEntryToObject( WDBDataInputStream dis ) throws IOException;
}
