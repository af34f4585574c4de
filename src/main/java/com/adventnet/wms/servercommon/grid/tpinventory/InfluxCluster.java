/*
 * Holds the name, address and credentials of an InfluxDB cluster as plain strings. A caller gets a
 * Builder from builder(), sets any of its fields, and build() copies them into a new instance
 * through the private constructor. Fields left unset stay null, and nothing is checked.
 */
package com.adventnet.wms.servercommon.grid.tpinventory;

public class InfluxCluster
{

    private String clusterName;
    private String clusterIP;
    private String userName;
    private String password;

    /**
     * Reached only from Builder.build(), so every instance passes through the builder's setters.
     */
    private InfluxCluster(String clustername, String clusterip, String username, String password)
    {
        this.clusterName   = clustername;
        this.clusterIP    = clusterip;
        this.userName = username;
        this.password = password;
    }

    public String getClusterName()
    {
        return clusterName;
    }

    public String getClusterIP()
    {
        return clusterIP;
    }

    public String getUsername()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private String clusterName;
        private String clusterip;
        private String userName;
        private String password;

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

        public Builder setUserName(String username)
        {
            this.userName = username;
            return this;
        }
        public Builder setPassword(String password)
        {
            this.password = password;
            return this;
        }

        /**
         * Each call yields a new, separate instance from the builder's current fields.
         */
        public InfluxCluster build()
        {
            return new InfluxCluster(clusterName, clusterip,userName, password);
        }
    }

}
