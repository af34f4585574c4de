/*
 * Holds connection settings for a two-datacenter Cassandra cluster: a primary and a secondary,
 * each with its own datacenter name, seed list, user name and password. Instances are made only
 * through the nested Builder. Callers chain its setters to collect raw strings, then build()
 * passes them to the private constructor, which turns each seed string into a list once. The class
 * has no setters, so values stay as built, though the getters hand out the stored seed lists
 * themselves.
 */
package com.adventnet.wms.servercommon.grid.tpinventory;

import com.adventnet.wms.common.CommonUtil;

import java.util.List;

public class CassCluster
{

    private String primaryDCName;
    private String primaryUsername;
    private String primaryPassword;
    private String secondaryDCName;
    private String secondaryUserName;
    private String secondaryPassword;

    /**
     * Both lists are derived in the constructor from the builder's single seed strings through
     * CommonUtil.getList, so their contents depend on how that helper splits its input.
     */
    private List<String> primarySeeds;
    private List<String> secondarySeeds;

    /**
     * Private, so the Builder is the only way in. The argument order puts each datacenter's name
     * and seeds before its credentials, matching the call in build().
     */
    private CassCluster(String primarydc, String primarySeeds, String primaryUsername, String primaryPassword, String secondarydc, String secondarySeeds, String secondaryUsername, String secondaryPassword)
    {
        this.primaryDCName    = primarydc;
        this.primaryUsername  = primaryUsername;
        this.primaryPassword  = primaryPassword;
        this.secondaryDCName  = secondarydc;
        this.secondaryUserName  = secondaryUsername;
        this.secondaryPassword  = secondaryPassword;

        this.primarySeeds = CommonUtil.getList(primarySeeds);
        this.secondarySeeds = CommonUtil.getList(secondarySeeds);
    }

    public String getPrimaryDCName()
    {
        return primaryDCName;
    }

    public List<String> getPrimarySeeds()
    {
        return primarySeeds;
    }

    public String getPrimaryUsername()
    {
        return primaryUsername;
    }

     public String getPrimaryPassword()
    {
        return primaryPassword;
    }

    public String getSecondaryDCName()
    {
        return secondaryDCName;
    }

    public List<String> getSecondarySeeds()
    {
        return secondarySeeds;
    }

    public String getSecondaryUsername()
    {
        return secondaryUserName;
    }

     public String getSecondaryPassword()
    {
        return secondaryPassword;
    }

    /**
     * Each call returns a fresh Builder with every field null, so any value left unset reaches the
     * cluster as null.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private String primaryDC;
        private String primarySeeds;
        private String primaryUsername;
        private String primaryPassword;
        private String secondaryDC;
        private String secondarySeeds;
        private String secondaryUsername;
        private String secondaryPassword;

        public Builder setPrimaryDC(String dcName)
        {
            this.primaryDC = dcName;
            return this;
        }

        public Builder setPrimarySeeds(String seeds)
        {
            this.primarySeeds = seeds;
            return this;
        }

        public Builder setPrimaryUserName(String username)
        {
            this.primaryUsername = username;
            return this;
        }
        public Builder setPrimaryPassword(String password)
        {
            this.primaryPassword = password;
            return this;
        }
        public Builder setSecondaryDC(String dcName)
        {
            this.secondaryDC = dcName;
            return this;
        }

        public Builder setSecondarySeeds(String seeds)
        {
            this.secondarySeeds = seeds;
            return this;
        }
        public Builder setSecondaryUsername(String username)
        {
            this.secondaryUsername = username;
            return this;
        }
        public Builder setSecondaryPassword(String password)
        {
            this.secondaryPassword = password;
            return this;
        }
        /**
         * Can be called more than once. Each call makes a new CassCluster from the builder's
         * current values, so a setter called between builds affects only later ones.
         */
        public CassCluster build()
        {
            return new CassCluster(primaryDC, primarySeeds,primaryUsername, primaryPassword, secondaryDC, secondarySeeds, secondaryUsername, secondaryPassword);
        }
    }
}
