package com.adventnet.wms.servercommon;

import java.util.logging.Logger;

/**
 * This is used to encode and Decoded the incoming and outgoing IP address
 */
public class IPUtil {
    private static int radix = 29;
    private static Logger logger = Logger.getLogger(IPUtil.class.getName());

    /**
     * encode an ip address using padding
     */
    public static String encode(String ipstr){
        String ip = reformIP(ipstr);
        logger.fine("Given :: "+ipstr+" Reformed IP "+ip);

        long l = Long.parseLong(ip);
        String encoded = Long.toString(l,radix);

        logger.fine("Given :: "+ipstr+" Encoded :: "+encoded);
        return encoded;
    }

    /**
     * decode a given hash in Conventional IP format.
     */
    public static String decode(String hash){
        String decoded =  ((Long.valueOf(hash, radix))+"").replaceFirst("3","");
        logger.fine("Hash :: "+hash+" Decoded :: "+decoded);

        StringBuffer decIP = new StringBuffer();
        String tempdec = decoded.trim();
        while(tempdec.length() >= 3 ){
            decIP.append(Integer.parseInt(tempdec.substring(0, 3)));
            if(tempdec.length() > 3)
                decIP.append(".");
            tempdec = tempdec.substring(3, tempdec.length());
        }
        logger.fine("Hash :: "+hash+" Return IP :: "+decIP.toString());

        return decIP.toString();
    }

    // handles IPv4 addresses only
    public static String reformIP(String ip){
        String[] s = ip.trim().split("\\.");

        StringBuffer sb = new StringBuffer();
        for(int i=0;i<s.length;i++)
        {
            String temp = s[i];
            while(temp.length() < 3)
                temp  = "0"+temp;
            sb.append(temp);
        }
        String reformedIP = "3" + sb.toString();//the leading 3 keeps the zero padding of the first octet in the number

        return reformedIP;
    }
}
