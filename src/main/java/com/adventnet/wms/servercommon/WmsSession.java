/*
 * Holds the five parts of a session (prd, sid, wmsid, config, orgid) together with wsid, one
 * string token that packs them. The token joins the parts with colons, Base64-encodes that,
 * URL-encodes the result and prefixes "NEN"; the string constructor reverses those steps, or hands
 * tokens without the prefix to WmsSecurityUtil.decrypt. Setters rebuild the token whenever a part
 * changes, so wsid and the fields stay in step.
 */
package com.adventnet.wms.servercommon;

import com.adventnet.wms.common.Base64;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.servercommon.util.WmsSecurityUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class WmsSession {
        private String prd;
        private String sid;
        private String wmsid;
        private String config;
        private String orgid;
        private String wsid;
        /**
         * Marker that tells this class's own tokens apart from ones handled by WmsSecurityUtil.
         */
        private String encode_prefix = "NEN";
        public WmsSession(String prd, String sid, String wmsid, String config, String orgid) throws WMSException {
                this.prd = prd;
                this.sid = sid;
                this.wmsid = wmsid;
                this.config = config;
                this.orgid= orgid;
                wsid = encrypt(prd+":"+sid+":"+wmsid+":"+config+":"+orgid);
        }

        public WmsSession(String wsid) throws WMSException{
                this.wsid = wsid;
                String[] p = null;
                String decoded = null;
                // Only the prefix decides the route; a prefixed token that fails to decode yields
                // null and the WMSException below.
                if(wsid.startsWith(encode_prefix)) {
                    decoded = decrypt(wsid);
                }
                else {
                    decoded = WmsSecurityUtil.decrypt(wsid);
                }
                if(decoded != null) {
                    // Parts are split back by colon, so a part that itself contains a colon would
                    // shift every later field.
                    p = decoded.split(":");
                }
                if(p != null) {
                        this.prd = p[0];
                        this.sid = p[1];
                        this.wmsid = p[2];
                        this.config = p[3];
                        this.orgid = p[4];
                }
                else {
                        throw new WMSException("Problem in decrypting wsid "+wsid);
                }
        }

        public String getWsid() {
                return wsid;
        }

        public String getPrd() {
                return prd;
        }

        public String getSid() {
                return sid;
        }

        public String getWmsid() {
                return wmsid;
        }

        public String getConfig() {
                return config;
        }
        
        public String getOrgid() {
            return orgid;
        }

        public void setValues(String wmsid,String orgid) throws WMSException {
            // Rebuilds the token only when either value differs, e.g. the same wmsid with a new
            // orgid still rebuilds.
            if(!wmsid.equals(this.wmsid) || !orgid.equals(this.orgid)) {
                    this.wmsid = wmsid;
                    this.orgid = orgid;
                    wsid = encrypt(prd+":"+sid+":"+this.wmsid+":"+this.config+":"+orgid);
            }
        }
        
        public void setWmsId(String wmsid) throws WMSException {
                if(!wmsid.equals(this.wmsid)) {
                        this.wmsid = wmsid;
                        wsid = encrypt(prd+":"+sid+":"+this.wmsid+":"+this.config+":"+this.orgid);
                }
        }

        public void setConfig(String config) throws WMSException {
                if(this.config != config) {
                        this.config = config;
                        wsid = encrypt(prd+":"+sid+":"+this.wmsid+":"+this.config+":"+this.orgid);
                }
        }

        private String encrypt(String input) {
                String enc = Base64.encode(input);
            // URL-encoding the Base64 text lets the token travel in URLs and form values; decrypt
            // undoes these steps in reverse order.
            String result = encode_prefix + URLEncoder.encode(enc);
            return result;
        }

        private String decrypt(String input) {
            try {
                // URL-decoding has to come before stripping the prefix and Base64-decoding,
                // mirroring encrypt; any failure is printed and returned as null.
                input = URLDecoder.decode(input);
                input = input.substring(encode_prefix.length());
                return Base64.decode(input);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof WmsSession)) return false;
        WmsSession ws = (WmsSession)obj;
        // Compares the five parts only, not wsid, so sessions built either way with equal parts
        // are equal.
        return ((prd.equals(ws.getPrd()))&&(sid.equals(ws.getSid()))&&(wmsid.equals(ws.getWmsid()))&&(config.equals(ws.getConfig()))&&(orgid.equals(ws.getOrgid())));
    }
    
    /**
     * Gives the colon-joined text that gets encoded into wsid, not the token itself.
     */
    public String toString() {
        return prd+":"+sid+":"+wmsid+":"+config+":"+orgid;
    }
        
}
