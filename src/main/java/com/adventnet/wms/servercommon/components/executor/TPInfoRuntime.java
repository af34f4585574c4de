/*
 * Builds a nested map describing the third-party service endpoints held by TPInventoryManager,
 * either for every category at once or for one requested category, cluster or service. getInfo
 * reads the "category" parameter. When it is empty, getInfo collects each section together with an
 * "_order" list. Otherwise it calls the one matching private helper. Each helper catches its own
 * failures and records a "Status" entry or placeholder text, so one failed lookup still leaves the
 * other sections in the result. getInfo's own catch handles failures outside the helpers, such as
 * the getClusters and getServices calls.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.grid.TPInventoryManager;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runtime handler whose getInfo receives request parameters in a Hashtable and returns a map keyed
 * by human-readable labels.
 */
public class TPInfoRuntime extends WmsRuntime
{
    private static final Logger LOGGER = Logger.getLogger(TPInfoRuntime.class.getName());
    @Override
    public Hashtable getInfo(Hashtable params)
    {
        Hashtable<String, Object> returnHash = new Hashtable<>();
        // This cast runs before the try, so a null params table or a non-String "category" value
        // propagates to the caller instead of becoming a Status entry.
        String category = (String) params.get("category");
        try
        {
            // An empty category selects the full report of all six sections.
            if(CommonUtil.isEmpty(category))
            {
				// Hashtables have no iteration order, so this list tells the consumer the order in
				// which to show the keys below; it must name exactly the keys that are put.
				List<String> order = new ArrayList<>();
				order.add("IAM");
				order.add("Influx Clusters");
				order.add("Cassandra Clusters");
				order.add("Redis Clusters");
				order.add("EAR Services");
				order.add("IPLocation");
				returnHash.put("_order",order);
				returnHash.put("IAM",getIAMInfo());
				returnHash.put("Influx Clusters",TPInventoryManager.Influx.getClusters());
				returnHash.put("Cassandra Clusters",TPInventoryManager.Cassandra.getClusters());
				returnHash.put("Redis Clusters",TPInventoryManager.Redis.getClusters());
				returnHash.put("EAR Services",TPInventoryManager.EAR.getServices());
				returnHash.put("IPLocation",getIPLocationInfo());
            }
            else
            {
                // String switch matching is exact and case-sensitive, so "IAM" or "Redis" falls
                // through to the default branch.
                switch (category)
                {
                    case "iam": {
                        returnHash.put("IAM", getIAMInfo());
                        break;
                    }
                    case "iplocation": {
                        returnHash.put("IPLocation", getIPLocationInfo());
                        break;
                    }
                    case "cassandra": {
                        String cluster = (String) params.get("cluster");
                        if (CommonUtil.isEmpty(cluster)) {
                            returnHash.put("Status", "Provide Cluster Name");
                        } else {
                            // Only a name that appears exactly in the inventory's cluster list
                            // reaches the lookup; any other name yields a Status message and no
                            // cluster entry.
                            if (TPInventoryManager.Cassandra.getClusters().contains(cluster)) {
                               returnHash.put(cluster,getCassandraInfo(cluster));
                            } else {
                                returnHash.put("Status", "Invalid cluster name");
                            }
                        }
                        break;
                    }
                    case "redis": {
                        String cluster = (String) params.get("cluster");
                        if (CommonUtil.isEmpty(cluster)) {
                            returnHash.put("Status", "Provide Cluster Name");
                        } else {
                            if (TPInventoryManager.Redis.getClusters().contains(cluster)) {
                                returnHash.put(cluster,getRedisInfo(cluster));
                            } else {
                                returnHash.put("Status", "Invalid Cluster Name");
                            }
                        }
                        break;
                    }
                    case "influx": {
                        String cluster = (String) params.get("cluster");
                        if (CommonUtil.isEmpty(cluster)) {
                            returnHash.put("Status", "Provide Cluster Name");
                        } else {
                            // Unlike cassandra and redis, the name is not checked against the
                            // inventory here; lookup failures for unknown names are turned into
                            // Status entries inside getInfluxInfo.
                            returnHash.put(cluster,getInfluxInfo(cluster));
                        }
                        break;
                    }
                    case "ear": {
                        String service = (String) params.get("service");
                        if (CommonUtil.isEmpty(service)) {
                            returnHash.put("Status", "Provide Service Name");
                        } else {
                            // The service name is likewise passed straight to getEARInfo without
                            // checking it against the inventory's service list.
                            returnHash.put(service,getEARInfo(service));
                        }
                        break;
                    }
                    default: {
                        returnHash.put("Status", "Invalid Category");
                        break;
                    }
                }
			}
		}
		catch(Exception e)
		{
			// Entries added before the failure stay in the result, so a full report can come back
			// partial with a Status key added.
			LOGGER.log(Level.SEVERE,"Error while fetching result for category: "+category,e);
			returnHash.put("Status","Error while getting tpinfo");
		}
		return returnHash;
	}
	/**
	 * Returns the four IAM URLs with its own "_order" list; on an exception, the URLs already
	 * stored stay and a Status entry is added.
	 */
	private static Map<String, Object> getIAMInfo()
	{
		Map<String,Object> iamHash = new HashMap<>();
		try
		{
			List<String> order = new ArrayList<>();
			order.add("RW URL");
			order.add("RO URL");
			order.add("Internal RW URL");
			order.add("Internal RO URL");
			iamHash.put("_order",order);
			iamHash.put("RW URL",TPInventoryManager.IAM.getURL());
			iamHash.put("RO URL",TPInventoryManager.IAM.getROURL());
			iamHash.put("Internal RW URL",TPInventoryManager.IAM.getInternalURL());
			iamHash.put("Internal RO URL",TPInventoryManager.IAM.getInternalROURL());
		}
		catch(Exception npe)
		{
			iamHash.put("Status","Error while fetching IAM info");
			LOGGER.log(Level.SEVERE,"Error while fetching iam info",npe);
		}
		return iamHash;
	}
	/**
	 * Returns the primary URL and the DR URL, labelled as the secondary URL, under the same
	 * partial-result-on-failure rule as getIAMInfo.
	 */
	private static Map<String,Object> getIPLocationInfo()
	{
		Map<String,Object> iplocationHash = new HashMap<>();
		try
		{
			List<String> order = new ArrayList<>();
			order.add("Primary URL");
			order.add("Secondary URL");
			iplocationHash.put("_order",order);
			iplocationHash.put("Primary URL",TPInventoryManager.IPLocation.getURL());
			iplocationHash.put("Secondary URL",TPInventoryManager.IPLocation.getDRURL());
		}
		catch(Exception npe)
		{
			iplocationHash.put("Status","Error while getting IPLocation info");
			LOGGER.log(Level.SEVERE,"Error while fetching iplocation info",npe);
		}
		return iplocationHash;
	}

	private static Map<String,Object> getCassandraInfo(String cluster)
	{
		Map<String,Object> cassandraHash = new HashMap<>();
		// Lookups use the lowercased name, while getInfo's membership check used the caller's
		// spelling; for example, "Main" passes only if the list holds "Main", and then "main" is
		// looked up.
		cluster = cluster.toLowerCase();
		List<String> order = new ArrayList<>();
		order.add("Primary");
		order.add("Secondary");
		cassandraHash.put("_order",order);
		// Primary and secondary are fetched in separate try blocks, so a failure on one side only
		// replaces that side with "No Data Available".
		try
		{
			Hashtable<String,String> primaryDC = new Hashtable<>();
			primaryDC.put("DC",TPInventoryManager.Cassandra.getPrimaryDCName(cluster));
			// Hashtable rejects null values, and toString on null seeds throws, so a missing DC
			// name or seed list ends in the catch below rather than in a partly filled entry.
			primaryDC.put("Seeds",TPInventoryManager.Cassandra.getPrimarySeeds(cluster).toString());
			if(CommonUtil.isEmpty(primaryDC))
			{
				cassandraHash.put("Primary","No Data Available");
			}
			else
			{
				cassandraHash.put("Primary",primaryDC);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Error while getting cassandra info for cluster : "+cluster,e);
			cassandraHash.put("Primary","No Data Available");
		}
		try
		{
			Hashtable<String,String> secondaryDC = new Hashtable<>();
			secondaryDC.put("DC",TPInventoryManager.Cassandra.getSecondaryDCName(cluster));
			secondaryDC.put("Seeds",TPInventoryManager.Cassandra.getSecondarySeeds(cluster).toString());
			if(CommonUtil.isEmpty(secondaryDC))
			{
				cassandraHash.put("Secondary","No Data Available");
			}
			else
			{
				cassandraHash.put("Secondary",secondaryDC);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Error while getting cassandra info for cluster : "+cluster,e);
			cassandraHash.put("Secondary","No Data Available");
		}
		return cassandraHash;
	}
	
	/**
	 * A null name or IP from the inventory makes the Hashtable put throw NullPointerException,
	 * which is reported as no data. Any other exception is reported with its message.
	 */
	private static Hashtable<String,String> getRedisInfo(String cluster)
	{
		Hashtable<String, String> redisHash = new Hashtable<>();
		try
		{
			redisHash.put("Cluster Name",TPInventoryManager.Redis.getClusterName(cluster));
			redisHash.put("Cluster IP",TPInventoryManager.Redis.getClusterIP(cluster));
		}
		catch(NullPointerException e)
		{
			LOGGER.log(Level.SEVERE,"Error while getting redis info for cluster : "+cluster,e);
			redisHash.put("Status","No data avaiable");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Error while getting redis info for cluster : "+cluster,e);
			redisHash.put("Status",e.getMessage());
		}
		return redisHash;
	}

	/**
	 * Same pattern as getRedisInfo, but the name key is spelled "ClusterName" without a space.
	 */
	private static Hashtable<String,String> getInfluxInfo(String cluster)
	{
		Hashtable<String,String> influxHash = new Hashtable<>();
		try
		{
			influxHash.put("ClusterName",TPInventoryManager.Influx.getClusterName(cluster));
			influxHash.put("Cluster IP",TPInventoryManager.Influx.getClusterIP(cluster));
		}
		catch(NullPointerException npe)
		{
			LOGGER.log(Level.SEVERE,"Error while getting influx info for cluster : "+cluster,npe);
			influxHash.put("Status","No data available");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Error while getting influx info for cluster : "+cluster,e);
			influxHash.put("Status",e.getMessage());
		}
		return influxHash;
	}
	private static Map<String,Object> getEARInfo(String service)
	{
		Map<String, Object> earHash = new HashMap<>();
		try
		{
			// Only the listed keys are copied out of the service properties. HashMap accepts
			// nulls, so an absent key shows up with a null value. A null Properties object throws
			// on the first get and is reported through Status.
			Properties prop=TPInventoryManager.EAR.getProperties(service);
            earHash.put("kms.client.id",prop.get("kms.client.id"));
			earHash.put("kms.redis.port",prop.get("kms.redis.port"));
			earHash.put("kms.db.redis.ip",prop.get("kms.db.redis.ip"));
			// Secret values are never returned. Present ones are replaced by a fixed mask, and
			// absent ones stay null, so the caller can still tell whether the secret is
			// configured.
			earHash.put("kms.client.secret",prop.get("kms.client.secret") != null ? "********" : null);
			earHash.put("kms.file.redis.ip",prop.get("kms.file.redis.ip"));
			earHash.put("kms.common.refreshtoken",prop.get("kms.common.refreshtoken") != null ? "********" : null);
			earHash.put("encryption.internal.domain",prop.get("encryption.internal.domain"));
			earHash.put("accounts.internal.domain",prop.get("accounts.internal.domain"));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Error while getting EAR info for service : "+service,e);
			earHash.put("Status","Error while fetching details");
		}
		return earHash;
	}
}
