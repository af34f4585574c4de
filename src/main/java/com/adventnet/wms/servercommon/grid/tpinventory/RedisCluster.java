/*
 * Carries a Redis cluster's name and address, set through the nested Builder and read only through
 * getters afterwards. build() may be called repeatedly, and unset fields come out null.
 */
package com.adventnet.wms.servercommon.grid.tpinventory;

public class RedisCluster
{

    private String clusterName;
    private String clusterIP;

    /**
     * Private, so construction goes only through Builder.build().
     */
    private RedisCluster(String clustername, String clusterip)
    {
        this.clusterName   = clustername;
        this.clusterIP    = clusterip;
    }

    public String getClusterName()
    {
        return clusterName;
    }


    public String getClusterIP()
    {
        return clusterIP;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private String clusterName;
        private String clusterip;

        public Builder setClusterName(String clustername)
        {
            this.clusterName = clustername;
            return this;
        }

        public Builder setClusterIP(String clusIP)
        {
            this.clusterip = clusIP;
            return this;
        }
        public RedisCluster build()
        {
            return new RedisCluster(clusterName, clusterip);
        }
    }

}
