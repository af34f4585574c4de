/*
 * Serves WCP requests for session-id sync, with the "type" parameter choosing the action. One type
 * returns every session id a subclass reports, and the other hands a list of missing ids to the
 * subclass to resync. Subclasses supply both operations, while this class parses the request, logs
 * errors and sends the reply.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.servlet.WCPRequest;
import com.adventnet.wms.servercommon.components.net.servlet.WCPResponse;
import com.adventnet.wms.servercommon.components.net.servlet.WCPServlet;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbsGSRListener implements WCPServlet
{
    private static final Logger LOGGER = Logger.getLogger(AbsGSRListener.class.getName());

    public static final String GET_ALL_SIDS = "get_all_sids";
    public static final String REQUEST_MISSING_SIDS = "request_missing_sids";

    @Override
    public void wcpService(WCPRequest req, WCPResponse res) throws Exception
    {
        try
        {
            // A request with no "type" makes this switch on a null String throw
            // NullPointerException, which is caught and logged. An unknown type matches no case,
            // so only the reply in finally is sent.
            switch (req.getParam("type"))
            {
                case GET_ALL_SIDS:
                    res.setResponseData(HttpDataWraper.getString(getAllSessionIds()));
                    res.sendResponse();
                    break;
                case REQUEST_MISSING_SIDS:
                    // The request body is decoded into an untyped list and passed on as the id
                    // list without any element check.
                    ArrayList missing_sids = (ArrayList) HttpDataWraper.getObject(req.getData());
                    reSyncSessions(missing_sids);
                    break;
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "PS --> Error in AbsGSRecSidListener", e);
        }
        finally
        {
            // Runs on every path, including errors and REQUEST_MISSING_SIDS, which sets no
            // response data of its own.
            res.sendResponse();
        }
    }

    public abstract ArrayList<String> getAllSessionIds();

    public abstract void reSyncSessions(ArrayList<String> ids);
}
