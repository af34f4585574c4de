package com.adventnet.wms.servercommon.grid.tpinventory;

import java.util.Map;
import java.util.Properties;

public class EARServiceConf
{
    private String service;
    private Properties earConfProperties;
    public EARServiceConf(String service, Map<String, String> earConf)
    {
        this.service = service;
        earConfProperties = new Properties();
        earConfProperties.put("kms.client.id", earConf.get(service+"."+"kms.client.id"));
        earConfProperties.put("kms.redis.port", earConf.get(service+"."+"kms.redis.port"));
        earConfProperties.put("kms.db.redis.ip", earConf.get(service+"."+"kms.db.redis.ip"));
        earConfProperties.put("kms.client.secret", earConf.get(service+"."+"kms.client.secret"));
        earConfProperties.put("kms.file.redis.ip", earConf.get(service+"."+"kms.file.redis.ip"));
        earConfProperties.put("kms.common.refreshtoken", earConf.get(service+"."+"kms.common.refreshtoken"));
        earConfProperties.put("encryption.internal.domain", earConf.get(service+"."+"encryption.internal.domain"));
        earConfProperties.put("accounts.internal.domain", earConf.get(service+"."+"accounts.internal.domain"));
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
