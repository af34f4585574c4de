/*
 * Builds an InfluxDB-style SELECT query string from values set through chainable setters. getQuery
 * combines retention policy, measurement, select clause, time bounds, extra conditions, grouping,
 * fill and limit. Database and stat type are only carried for callers through getters.
 */
package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.common.CommonUtil;

public class SelectStatement{

    private String statType ;
    private String database ;
    private String retentionPolicy;
    private String measurement ;
    private String selectClause;
    private String whereClause;
    private String groupByTime;
    private String groupByTag;

    /**
     * -1 marks an absolute bound as unset; getQuery uses the bounds only when both are
     * non-negative, otherwise it falls back to sTimeRange.
     */
    private long sTime = -1L;
    private long eTime = -1L;
    /**
     * Only a positive limit adds a LIMIT clause, so -1 or 0 leaves the result unbounded.
     */
    private int limit = -1 ;
    private String sTimeRange;
    /**
     * Starts empty, so FILL is added only after setFill is given a non-empty value.
     */
    private String fill = "";

    public SelectStatement(String statType, String database, String measurement) {
        this.statType = statType;
        this.database = database;
        this.measurement = measurement;
    }

    public SelectStatement(String statType, String database, String retentionPolicy, String measurement) {
        this.statType = statType;
        this.database = database;
        this.retentionPolicy = retentionPolicy;
        this.measurement = measurement;
    }

    /**
     * Clauses are appended in fixed order; a missing select clause, measurement or time condition
     * throws internally and the method returns an empty string, so callers must check for empty.
     */
    public  String getQuery(){
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT ");
            if(!CommonUtil.isEmpty(this.selectClause)) {
                builder.append(this.selectClause);
            } else {
                throw new Exception("EXP --> Select clause is empty");
            }
            builder.append(" FROM ");
            // Retention policy and measurement are each double-quoted and joined by a dot, e.g. rp
            // and cpu give "rp"."cpu".
            if(!CommonUtil.isEmpty(this.retentionPolicy)) {
                builder.append(getDQuote(this.retentionPolicy)).append('.');
            }
            if(!CommonUtil.isEmpty(this.measurement)) {
                builder.append(getDQuote(this.measurement));
            } else {
                throw new Exception("EXP --> Measurement is empty");
            }
            builder.append(" WHERE ");
            // Absolute bounds take precedence; with no bounds and sTimeRange 1h this yields time
            // >= now()-1h.
            if(sTime > -1L && eTime > -1L ) {
                builder.append(" time >= ").append(this.sTime).append(" and time <= ").append(this.eTime).append(" ");
            } else {
                if(!CommonUtil.isEmpty(this.sTimeRange)) {
                    builder.append(" time >= now()-").append(sTimeRange).append(" ");
                } else {
                    throw new Exception("EXP --> No time is empty");
                }
            }
            // The extra condition is ANDed after the time condition, so it must be a bare
            // condition without its own WHERE.
            if (!CommonUtil.isEmpty(this.whereClause)) {
                builder.append(" and ").append(this.whereClause).append(" ");
            }
            // GROUP BY is written once when either grouping is set; with both, time comes first,
            // e.g. time(1m), host.
            if (!CommonUtil.isEmpty(this.groupByTime) || !CommonUtil.isEmpty(this.groupByTag)) {
                builder.append(" GROUP BY ");
            }

            if (!CommonUtil.isEmpty(this.groupByTime)) {
                builder.append(groupByTime);
                if(!CommonUtil.isEmpty(this.groupByTag)) {
                    builder.append(", ");
                }
            }

            if (!CommonUtil.isEmpty(this.groupByTag)) {
                builder.append(groupByTag);
            }

            if (!CommonUtil.isEmpty(this.fill) ) {
                builder.append(" FILL(").append(this.fill).append(") ");
            }

            if (limit > 0) {
                builder.append(" LIMIT ").append(this.limit);
            }
            return builder.toString();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Each setter returns this so calls can be chained before getQuery.
     */
    public SelectStatement setSelectClause(String selectClause){
        this.selectClause = selectClause;return this;
    }

    public SelectStatement setWhereClause(String whereClause){
        this.whereClause = whereClause;return this;
    }

    public SelectStatement setLimit(int limit){
        this.limit = limit ; return this;
    }

    public SelectStatement setFill(String fill) {
        this.fill = fill;return this;
    }

    /**
     * The value is appended right after now()-, so it must be a duration such as 30m, and it
     * counts only when absolute bounds are unset.
     */
    public SelectStatement setTimeRange(String ago){
        this.sTimeRange = ago; return this;
    }

    public SelectStatement setGroupByTag(String groupByTag){
        this.groupByTag = groupByTag;return this;
    }

    public SelectStatement setGroupByTime(String groupByTime) {
        this.groupByTime = groupByTime;return this;
    }

    public String getDatabase() {
        return database;
    }

    public String getRetentionPolicy() {
        return retentionPolicy;
    }

    public String getStatType() {
        return statType;
    }

    public String getMeasurement() {
        return measurement;
    }

    public String getSelectClause() {
        return selectClause;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public String getGroupByTime() {
        return groupByTime;
    }

    public String getGroupByTag() {
        return groupByTag;
    }

    public long getsTime() {
        return sTime;
    }

    public long geteTime() {
        return eTime;
    }

    public int getLimit() {
        return limit;
    }

    public String getsTimeRange() {
        return sTimeRange;
    }

    public String getFill() {
        return fill;
    }

    private static String getSQuote(String value) {
        return new StringBuilder().append('\'').append(value).append('\'').toString();
    }

    /**
     * Used for identifiers in the FROM clause; the value is inserted as is between the quotes.
     */
    private static String getDQuote(String value) {
        return new StringBuilder().append('"').append(value).append('"').toString();
    }
}
