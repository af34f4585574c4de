/*
 * Picks one service's settings out of a shared map whose keys carry a service-name prefix, and
 * stores them in a Properties object under the unprefixed key.
 */
package com.adventnet.wms.servercommon.grid.tpinventory;

import java.util.Map;
import java.util.Properties;

public class EARServiceConf
{
    private String service;
    private Properties earConfProperties;
    public EARServiceConf(String service, Map<String, String> earConf)
    {
        // Must be set before the putConf calls, since each lookup builds its key from it.
        this.service = service;
        earConfProperties = new Properties();
        putConf("kms.client.id", earConf);
        putConf("kms.redis.port", earConf);
        putConf("kms.db.redis.ip", earConf);
        putConf("kms.client.secret", earConf);
        putConf("kms.file.redis.ip", earConf);
        putConf("kms.common.refreshtoken", earConf);
        putConf("encryption.internal.domain", earConf);
        putConf("accounts.internal.domain", earConf);
    }

    private void putConf(String key, Map<String, String> earConf)
    {
        // For service "mail", key "kms.redis.port" is looked up as "mail.kms.redis.port"; absent
        // keys are skipped because Properties rejects null values.
        String value = earConf.get(service+"."+key);
        if (value != null)
        {
            earConfProperties.put(key, value);
        }
    }

    public String getService()
    {
        return service;
    }

     public Properties getProperties()
    {
        return earConfProperties;
    }

}
