package com.adventnet.wms.servercommon.wdb.engine;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class WDBDataOutputStream extends DataOutputStream
{
    // Long strings are written as a count followed by UTF pieces of at most this many chars
    private static final int PIECE_LENGTH = 65535 / 3;	// writeUTF takes at most 65535 bytes, 3 per char at most

    public WDBDataOutputStream( OutputStream out )
    {
        super( out );
    }

    public final void writeLongUTF( String str )
        throws IOException
    {
        int len = str.length();
        int pieces = len / PIECE_LENGTH;
        if ( ( len % PIECE_LENGTH ) != 0 )
            pieces++;
        writeInt( pieces );
        for( int i=0; i<pieces; i++ )
        {
            int begin = i*PIECE_LENGTH;
            int end = begin > len-PIECE_LENGTH ? len : begin + PIECE_LENGTH;
            writeUTF( str.substring(begin,end) );
        }
    }
}
