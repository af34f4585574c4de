/*
 * Adds readLongUTF, which reads an int piece count and then that many readUTF strings and joins
 * them, so a text can exceed the 65535-byte limit of one readUTF.
 */
package com.adventnet.wms.servercommon.wdb.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WDBDataInputStream extends DataInputStream
{
    public WDBDataInputStream( InputStream in )
    {
        super( in );
    }

    public final String readLongUTF()
        throws IOException
    {
        int pieces = readInt();
        StringBuilder sb = new StringBuilder();
        for( int i=0; i<pieces; i++ )
            sb.append(readUTF());
        return sb.toString();
    }
}
