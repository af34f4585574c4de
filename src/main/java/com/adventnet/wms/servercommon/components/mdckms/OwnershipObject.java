/*
 * Carries one key's ownership record: the owning DC, follower DCs, role, a sequence number with
 * the time of its last change, app identifiers, optional server details, and links to previous and
 * conflicting records. Every field is mutable through a setter. Only setOwnerDC has a side effect:
 * it bumps the sequence and stamps the change time.
 */
package com.adventnet.wms.servercommon.components.mdckms;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OwnershipObject
{
    private long sequenceID;
    private long stateChangeTime;
    private long appUUID; // defaults to 0
    private OwnershipState state;
    private String ownerDC;
    private Set<String> followerDC;
    private long appUUIDBeforeStateChange; // defaults to 0
    private Map<String,String> serverDetails;
    private OwnershipObject previousOwner;
    private OwnershipObject conflictOwner;

    
    /**
     * Leaves appUUIDBeforeStateChange at 0 and serverDetails, previousOwner and conflictOwner
     * null. followerDC is stored by reference, so later addFollowerDC calls change the caller's
     * set.
     */
    public OwnershipObject(long sequenceID, long stateChangeTime, long appUUID, OwnershipState state, String ownerDC, Set<String> followerDC)
    {
        super();
        this.sequenceID = sequenceID;
        this.stateChangeTime = stateChangeTime;
        this.appUUID = appUUID;
        this.state = state;
        this.ownerDC = ownerDC;
        this.followerDC = followerDC;
    }
    
    public OwnershipObject(long sequenceID, long stateChangeTime, long appUUID, OwnershipState state, String ownerDC, Set<String> followerDC,long appUUIDBeforeStateChange)
    {
        super();
        this.sequenceID = sequenceID;
        this.stateChangeTime = stateChangeTime;
        this.appUUID = appUUID;
        this.state = state;
        this.ownerDC = ownerDC;
        this.followerDC = followerDC;
        this.appUUIDBeforeStateChange=appUUIDBeforeStateChange;
    }


    public void setSequenceID(long sequenceID)
    {
        this.sequenceID = sequenceID;
    }

    public long getSequenceID()
    {
        return sequenceID;
    }
    
    /**
     * Pairs each sequence bump with a new change time, so within this class the two always move
     * together.
     */
    private void incrementSequenceID()
    {
        sequenceID++;
        setStateChangeTime(System.currentTimeMillis());
    }

    public void setStateChangeTime(long stateChangeTime)
    {
        this.stateChangeTime = stateChangeTime;
    }

    public long getStateChangeTime()
    {
        return stateChangeTime;
    }

    public void setAppUUID(long appUUID)
    {
        this.appUUID = appUUID;
    }

    public long getAppUUID()
    {
        return appUUID;
    }

    public void setAppUUIDBeforeStateChange(long appUUIDBeforeStateChange)
    {
        this.appUUIDBeforeStateChange = appUUIDBeforeStateChange;
    }

    public long getAppUUIDBeforeStateChange()
    {
        return appUUIDBeforeStateChange;
    }


    public void setState(OwnershipState state)
    {
        this.state = state;
    }

    public OwnershipState getState()
    {
        return state;
    }


    /**
     * Changing the owner increments the sequence: a record at sequence 1 becomes 2 and its change
     * time becomes now, even if the same DC is set again.
     */
    public void setOwnerDC(String ownerDC)
    {
        this.ownerDC = ownerDC;
        incrementSequenceID();
    }

    public String getOwnerDC()
    {
        return ownerDC;
    }


    public void setFollowerDC(Set<String> followerDC)
    {
        this.followerDC = followerDC;
    }

    public Set<String> getFollowerDC()
    {
        return followerDC;
    }
    
    /**
     * Creates the set on first use; adding a name already present leaves it unchanged.
     */
    public void addFollowerDC(String dcName)
    {
        if(followerDC == null){
            followerDC = new HashSet<String>();
        }
        followerDC.add(dcName);
    }
    
    /**
     * Uses valueOf, so the string must be exactly owner or follower; other text throws
     * IllegalArgumentException and null throws NullPointerException.
     */
    public static OwnershipState getOwnershipState(String state)
    {
        return OwnershipState.valueOf(state);
    }
    
    public static String getString(OwnershipState state)
    {
        return state.name();
    }
    
    /**
     * The map is created lazily, so getServerDetails() returns null until the first add.
     */
    public void addServerDetails(String key,String value)
    {
    	if(serverDetails==null)
    		serverDetails = new HashMap<String,String>(3);
    	serverDetails.put(key,value);
    }
    
    public Map<String,String> getServerDetails()
    {
    	return this.serverDetails;
    }
    
    public String getServerDetails(String key)
    {
    	return serverDetails!=null ? serverDetails.get(key) : null;
    }
    
    
    public void setPreviousOwner(OwnershipObject prevOwnershipObject)
    {
        this.previousOwner = prevOwnershipObject;
    }
    
    public OwnershipObject getPreviousOwner()
    {
        return this.previousOwner;
    }
    
    public void setConflictOwner(OwnershipObject conflictOwnershipObject)
    {
        this.conflictOwner = conflictOwnershipObject;
    }
    
    public OwnershipObject getConflictOwner()
    {
        return this.conflictOwner;
    }
}
