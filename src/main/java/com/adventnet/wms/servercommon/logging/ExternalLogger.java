package com.adventnet.wms.servercommon.logging;

public interface ExternalLogger
{
    /**
     * This will be called whenever the Standard logs are to be written in the external logger
     * @param productName
     *      Name of the customer product to which the given event is mapped.
     * @param category
     *      Can be used to separate one log category from another.
     * @param operation
     *      Name of the operation. It will be helpful to know where the actual scene happened.
     * @param eventName
     *      Name of the event. Eg: "SMS", "Mail sent" ..etc
     * @param details
     *      Full details about the event or data..
     * @param severity
     *      Severity level of the error.
     * @param msgToMask
     *      The actual log message. If you are planning to mask the details according to the site's requirements.. you can do it using the messageMasker() method.
     */
    public void logEvent(String category, String details, String operation, String eventName, String productName, String severity,String msgToMask);
    /** 
     * Masks the given log message if required.
     * @param msgToMask
     *      The actual log message
     */
    public String messageMasker(String msgToMask);
}
