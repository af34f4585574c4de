/*
 * Creates and checks AES-encrypted access tokens whose plaintext is four '@'-separated fields
 * ending in a creation time in milliseconds. getAccessToken encrypts through WMSSecurityUtil under
 * the "server2server" context. verifyServerAccessToken decrypts under the same context, checks the
 * fields against the caller's view of the connection, and then checks the token's age against a
 * configured limit. verifyAPIAccessToken does the same for "api2server" tokens keyed by product
 * and API name. Both verifiers return 0 when valid, 1 on a field mismatch, 2 when expired and -1
 * on any exception, and they record exceptions in StatsDB and WCPStats.
 */
package com.adventnet.wms.servercommon.components.net.util;

import com.adventnet.wms.servercommon.components.constants.ComponentConstants;
import com.adventnet.wms.servercommon.components.net.WCPConfManager;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;
import com.adventnet.wms.servercommon.components.security.WMSSecurityUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class creates and verifies access tokens.
 */
public class WCPSecurityUtil
{
    private static final Logger LOGGER = Logger.getLogger(WCPSecurityUtil.class.getName());
    public static String getAccessToken(final String remoteServerType) throws Exception {
        try {
            // The fields are local IP, local server type, target server type and current time, in
            // that order. The verifier reads them back by position after splitting on '@', so none
            // of the first three values may contain '@'.
            String data=WCPConfManager.getServerIp()+"@"+DC.getServertype()+"@"+remoteServerType+"@"+System.currentTimeMillis();
            // The type pair is passed as (remote, own), the reverse of the decrypt call in
            // verifyServerAccessToken. The issuer's (target, self) therefore lines up with the
            // receiver's (self, issuer).
            return WMSSecurityUtil.encrypt(com.adventnet.wms.servercommon.components.security.CryptoAlgorithm.ALGORITHM.AES,"server2server",remoteServerType,DC.getServertype(),data);
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while getAccessToken. remoteServerType="+remoteServerType,e);
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),ComponentConstants.WCP_ENUM.EXCEPTION_IN_GET_ACCESS_TOKEN.getErrorCode(),1L);
            WCPStats.addErrorStats("EXCEPTION_IN_GET_ACCESS_TOKEN","[remoteServerType : "+remoteServerType+"]");
            // Failures produce null rather than an exception, so callers must check for null
            // before sending the token.
            return null;
        }
        
    }

    /**
     * The codes are 0 valid, 1 when IP or a server type does not match, 2 when the token is older
     * than WCPConfManager.getAccessTokenExpireTime(), and -1 when decryption or parsing throws.
     */
    public static int verifyServerAccessToken(final String accessToken,final String remoteServerType,final String remoteIp)  {
        try {
            String data=WMSSecurityUtil.decrypt(com.adventnet.wms.servercommon.components.security.CryptoAlgorithm.ALGORITHM.AES,"server2server",DC.getServertype(),remoteServerType,accessToken);
            // With fewer than four fields, the indexing below throws, and a non-numeric time makes
            // parseLong throw; both cases end in the catch and return -1.
            String dataList[]=data.split("@");
            String ip=dataList[0];
            // rst holds the issuer's own server type, which must equal the remoteServerType the
            // receiver expects. st holds the type the issuer was targeting, which must be this
            // server's type.
            String rst=dataList[1];
            String st=dataList[2];
            long time=Long.parseLong(dataList[3]);
            if(!ip.equals(remoteIp)){
                LOGGER.log(Level.SEVERE,"WCPERR--> verifyServerAccessToken - remoteIp mismatch. remoteIp="+remoteIp+" ip="+ip+" remoteServerType="+remoteServerType);
                return 1;
            }
            if(!rst.equals(remoteServerType)){
                LOGGER.log(Level.SEVERE,"WCPERR--> verifyServerAccessToken - remoteServerType mismatch. remoteServerType="+remoteServerType+" rst="+rst+" remoteIp="+remoteIp);
                return 1;
            }
            if(!st.equals(DC.getServertype())){
                LOGGER.log(Level.SEVERE,"WCPERR--> verifyServerAccessToken - serverType mismatch. serverType="+DC.getServertype()+" st="+st+" remoteServerType="+remoteServerType+" remoteIp="+remoteIp);
                return 1;
            }
            // The age check is inclusive. For example, with a limit of 60000 a token created 60000
            // ms ago returns 0, while one created 60001 ms ago returns 2.
            if(System.currentTimeMillis()-time <= WCPConfManager.getAccessTokenExpireTime()){
                return 0;
            }
            else{
                LOGGER.log(Level.SEVERE,"WCPERR--> verifyServerAccessToken - accessToken time expired. time="+(System.currentTimeMillis()-time)+"ms");
                return 2;
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while verifyServerAccessToken. remoteServerType="+remoteServerType+" remoteIp="+remoteIp,e);
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),ComponentConstants.WCP_ENUM.EXCEPTION_IN_VERIFY_ACCESS_TOKEN.getErrorCode(),1L);
            WCPStats.addErrorStats("EXCEPTION_IN_VERIFY_ACCESS_TOKEN","[remoteServerType : "+remoteServerType+"][remoteIp : "+remoteIp+"]");
        }
        
        // Reached only when the try block threw, after the error has been logged and counted.
        return -1;
    }

    /**
     * The product is upper-cased and the API name lower-cased before decryption, so their case in
     * the arguments does not affect the key context. A null prd or apiName throws at this call and
     * returns -1.
     */
    public static int verifyAPIAccessToken(final String accessToken,final String apiName,final String prd,final String remoteIp)  {
        try {
            String data=WMSSecurityUtil.decrypt(com.adventnet.wms.servercommon.components.security.CryptoAlgorithm.ALGORITHM.AES,"api2server",prd.toUpperCase(),apiName.toLowerCase(),accessToken);
            String dataList[]=data.split("@");
            String ip=dataList[0];
            // API tokens put the product second and the API name third, unlike the server-token
            // field order.
            String PRD=dataList[1];
            String apiname=dataList[2];
            long time=Long.parseLong(dataList[3]);
            if(!ip.equals(remoteIp)){
                LOGGER.warning("WCPERR--> verifyAPIAccessToken - remoteIp mismatch. remoteIp="+remoteIp+" ip="+ip+" apiName="+apiName);
                return 1;
            }
            // Product and API name are compared ignoring case, but the IP must match exactly.
            if(!prd.equalsIgnoreCase(PRD)){
                LOGGER.warning("WCPERR--> verifyAPIAccessToken - prd mismatch. prd="+prd+" PRD="+PRD+" remoteIp="+remoteIp);
                return 1;
            }
            if(!apiName.equalsIgnoreCase(apiname)){
                LOGGER.warning("WCPERR--> verifyAPIAccessToken - apiName mismatch. apiName="+apiName+" apiname="+apiname+" prd="+prd+" remoteIp="+remoteIp);
                return 1;
            }
            // API tokens use their own expiry limit, separate from the server-token limit, and the
            // comparison is inclusive in the same way.
            if(System.currentTimeMillis()-time <= WCPConfManager.getAccessTokenExpireTimeForAPI()){
                return 0;
            }
            else{
                LOGGER.warning("WCPERR--> verifyAPIAccessToken - accessToken time expired. time="+(System.currentTimeMillis()-time)+"ms");
                return 2;
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while verifyAPIAccessToken. apiName="+apiName+" prd="+prd+" remoteIp="+remoteIp,e);
            StatsDB.recordError(ComponentConstants.WCP_ENUM.getModuleCode(),ComponentConstants.WCP_ENUM.EXCEPTION_IN_VERIFY_ACCESS_TOKEN_FOR_API.getErrorCode(),1L);
            WCPStats.addErrorStats("EXCEPTION_IN_VERIFY_ACCESS_TOKEN_FOR_API","[apiName : "+apiName+"][prd : "+prd+"]");
        }
        
        return -1;
    }
}
