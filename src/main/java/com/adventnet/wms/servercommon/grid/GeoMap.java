/*
 * Builds lookup tables of server IPs grouped by country and by region from a nested country,
 * region and IP map, then answers membership checks, list queries and IP-to-country or
 * IP-to-region lookups. The constructor passes the "ipmap" entry to init, which fills the per-IP
 * value map and both grouped lists in one pass. getServer rotates through IPs using counters that
 * are static, so every GeoMap instance shares them. Country lookups upper-case their argument, so
 * only upper-case country keys in the input can ever match, and IP lookups cache their hits in two
 * lazily filled maps.
 */
package com.adventnet.wms.servercommon.grid;

import com.adventnet.wms.common.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is Region wise IPMap class where the all the IPs corresponding to the 
 * region is grouped accessed.
 */
public class GeoMap extends ClusterDistributionLogic {

    /**
     * Round-robin position for getServer; being static, it keeps counting across instances and
     * versions.
     */
    private static AtomicInteger serversMapIndex = new AtomicInteger(0);
    /**
     * Per-country round-robin positions for getServer(String), keyed by the upper-cased country
     * and shared by all instances.
     */
    private static Map<String, AtomicInteger> countryWiseServersMapIndex = new HashMap<String, AtomicInteger>();
    /**
     * Set once by the constructor and compared by isSameVersion.
     */
    private long version;
    private Map<String, List<String>> countryWiseIPList = new HashMap<>();
    private Map<String, Map<String, List<String>>> regionWiseIPList = new HashMap<>();
    /**
     * Maps each IP to its detail object; its key set is the whole server pool and the test used by
     * isValidIP.
     */
    private Map<String, Object> ipMap = new HashMap<>();
    /**
     * Cache of IP to region filled by getRegion after a successful scan; it is keyed by IP alone,
     * so a later call returns the cached region whatever country code is passed.
     */
    private HashMap<String, String> ipRegionMap = new HashMap<>();
    /**
     * Cache of IP to country code filled by getCountryCode after a successful scan.
     */
    private HashMap<String, String> ipCountryCodeMap = new HashMap<>();

    public GeoMap(long version, Hashtable geoMapDetails) {
        this.version = version;
        // Expects the details table to hold the nested country map under "ipmap"; other entries
        // are ignored.
        init((Map) geoMapDetails.get("ipmap"));
    }

    /**
     * Adds to the current tables instead of clearing them: a country seen again overwrites its
     * lists, and an IP listed under two regions lands in both lists while ipMap keeps the later
     * value.
     */
    public void init(Map<String, Map<String, Map<String, Object>>> ipMap) {
        for (String country : ipMap.keySet()) {
            List<String> ips = new ArrayList<String>();
            Map<String, List<String>> regionWiseIps = new HashMap<>();
            for (String region : ipMap.get(country).keySet()) {
                List<String> regionIps = new ArrayList<String>();

                for (String ip : ipMap.get(country).get(region).keySet()) {
                    this.ipMap.put(ip, ipMap.get(country).get(region).get(ip));
                    ips.add(ip);
                    regionIps.add(ip);
                }
                regionWiseIps.put(region, regionIps);
            }
            regionWiseIPList.put(country, regionWiseIps);
            countryWiseIPList.put(country, ips);
        }
    }

    public boolean isValidIP(String ip) {
        return ipMap.containsKey(ip);
    }

    public boolean isValidCountry(String country) {
        return countryWiseIPList.containsKey(country.toUpperCase());
    }

    @Override
    public String getServer() {
        // Copies the key set on every call, so the rotation follows HashMap iteration order.
        List<String> set = new ArrayList<String>(ipMap.keySet());
        // Increments before reading, so from a fresh counter the first call returns the second IP
        // (index 1); once the counter reaches the pool size, for example 3 with three IPs, it
        // resets and index 0 is served.
        int index = serversMapIndex.incrementAndGet();
        if (index >= set.size()) {
            serversMapIndex.set(0);
            index = 0;
        }
        return set.get(index);
    }

    public List<String> getServerList(String countryName) {
        countryName = countryName.toUpperCase();

        if (countryWiseIPList.containsKey(countryName)) {
            // Read-only view over the stored list, which still reflects later changes to that
            // list.
            return Collections.unmodifiableList(countryWiseIPList.get(countryName));
        }
        return null;
    }

    public Map getCountryWiseIPMap() {
        return countryWiseIPList;
    }

    public Map getRegionWiseIPMap() {
        return regionWiseIPList;
    }

    public List<String> getServerList(String countryName, String region) {
        countryName = countryName.toUpperCase();

        // Only the country is upper-cased; the region must match its stored key exactly.
        if (regionWiseIPList.containsKey(countryName)) {
            Map<String, List<String>> regionWiseIps = regionWiseIPList.get(countryName);
            if (regionWiseIps.containsKey(region)) {
                return Collections.unmodifiableList(regionWiseIps.get(region));
            }
        }
        return null;
    }

    @Override
    public String getServer(String country) {
        country = country.toUpperCase();
        List<String> set = countryWiseIPList.get(country);
        // A country seen for the first time gets a counter at 0 and is served index 0, while later
        // calls increment first; an unknown country leaves set null, so set.size() throws.
        int index = 0;
        
        if(countryWiseServersMapIndex.containsKey(country)){
            index = countryWiseServersMapIndex.get(country).incrementAndGet();
        }
        else{
            countryWiseServersMapIndex.put(country, new AtomicInteger(0));
        }
        
        if (index >= set.size()) {
            countryWiseServersMapIndex.get(country).set(0);
            index = 0;
        }
        return set.get(index);
    }

    @Override
    public String toString() {
        return "version="+version+" ipMap="+ipMap+" countryWiseIPList="+countryWiseIPList;
    }

    /**
     * @return the version
     */
    public long getVersion() {
        return version;
    }
    
    /**
     * To check whether the incoming object is having same version as the current object.
     */
    public boolean isSameVersion(GeoMap geoMap){
        return getVersion() == geoMap.getVersion();
    }

    public String getCountryCode(String ip) {

        // IPs outside the pool return null before the cache is consulted.
        if (!isValidIP(ip)) {
            return null;
        }

        if (ipCountryCodeMap.containsKey(ip)) {
            return ipCountryCodeMap.get(ip);
        }

        // Linear scan over every country's list; the first match in HashMap order wins and is
        // cached.
        for (String countryCode : countryWiseIPList.keySet()) {
            if (countryWiseIPList.get(countryCode).contains(ip)) {
                ipCountryCodeMap.put(ip, countryCode);
                return countryCode;
            }
        }

        return null;
    }

    public String getRegion(String ip, String countryCode) {

        if (!isValidIP(ip)) {
            return null;
        }

        if (ipRegionMap.containsKey(ip)) {
            return ipRegionMap.get(ip);
        }

        // countryCode is used as given, not upper-cased, so it must equal a stored key; an empty
        // code skips the scan and returns null.
        if (!CommonUtil.isEmpty(countryCode)) {
            for (String region : regionWiseIPList.get(countryCode).keySet()) {
                if (regionWiseIPList.get(countryCode).get(region).contains(ip)) {
                    ipRegionMap.put(ip, region);
                    return region;
                }
            }
        }

        return null;
    }

    public Map<String, Map<String, List<String>>> getRegionWiseIPList() {
        return regionWiseIPList;
    }

}
