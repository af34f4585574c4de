/*
 * Handles command-line runtime requests for the WCP layer. getInfo reads string parameters from a
 * Hashtable and picks a branch by "operation". Each branch calls static methods on WCPDispatcher,
 * WCPSessionManager, WCPAccessLogger or AbsAutoReBalancer and returns a Hashtable of readable
 * key/message pairs. Bad input is reported as entries in that table rather than as exceptions, and
 * any exception raised inside the branches is logged and the partly filled table is returned.
 * Nothing is kept between calls apart from the static logger.
 */
package com.adventnet.wms.servercommon.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.components.net.util.WCPAccessLogger;
import com.adventnet.wms.servercommon.components.net.util.WCPConstants;
import com.adventnet.wms.servercommon.grid.AbsAutoReBalancer;
import com.adventnet.wms.servercommon.runtime.WmsRuntime;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class  WCPCLIRuntime extends WmsRuntime
{
	/**
	 * Shared logger for the drain audit line, the thread-count summary and the catch-all error at
	 * the end of getInfo.
	 */
	private static final Logger LOGGER = Logger.getLogger(WCPCLIRuntime.class.getName());

	@Override
	public Hashtable getInfo(Hashtable params)
	{
		// Single result table for every branch except the no-operation and all-pools blocked-IP
		// cases. Hashtable rejects null keys and values, so putting a null here throws
		// NullPointerException, which the outer catch logs.
		Hashtable<String, Object>  cmdResult = new Hashtable<String, Object>();

		// These casts run before the try block, so a non-String value under any of these keys
		// throws ClassCastException out of the method instead of being logged.
		String operation = (String) params.get("operation");
		String poolName = (String) params.get("poolname");
		String clusterName = (String) params.get("clustername");
		String ip = (String) params.get("ip");
		String prd = (String) params.get("prd");
		String ips = (String) params.get("ips");
		String api = (String) params.get("api");
		String limit = (String) params.get("drainlimit");
		String handler = (String) params.get("handler");
		String coreSize = (String) params.get("corepool");
		String maxSize = (String) params.get("maxpool");
		String maxConn  = (String) params.get("maxconn");
		String minConn  = (String) params.get("minconn");
		String ssl  = (String) params.get("ssl");
		try
		{
			// With no operation, only the dispatcher's overall info is returned, wrapped under the
			// key "WCP".
			if(operation == null)
			{
				Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
				hashtable.put("WCP", WCPDispatcher.getInfo());
				return hashtable;
			}
			else if(operation.equals("refresh"))
			{
				// A pool name takes precedence over a cluster name. If neither is given, no entry
				// is added and control falls through to the final return with an empty table.
				if(poolName != null)
				{
					if ( WCPDispatcher.isValidPool(poolName) )
					{
						if ( WCPDispatcher.refreshSeedsOfPool(poolName) )
						{
							cmdResult.put(poolName,poolName + " refreshed Successfully." );
							return cmdResult;
						}
						cmdResult.put(poolName,poolName + " refresh Failed." );
						return cmdResult;
					}
					else
					{
						cmdResult.put("PoolName '-pn'","Can not be empty");
						return cmdResult;
					}
				}
				else if(clusterName != null)
				{
					if ( WCPDispatcher.refreshSeeds(clusterName) )
					{
						cmdResult.put(clusterName,clusterName + " refreshed Successfully." );
						return cmdResult;
					}
					cmdResult.put(clusterName,clusterName + " refresh Failed." );
					return cmdResult;
				}
			}
			else if(operation.equals("refreshapi"))
			{
				// The value "all" notifies every API session, and the prd check is skipped.
				// Otherwise the notify target is built from api and prd as typed, while validation
				// uses the upper-cased prd. For example, api=x and prd=abc validates "ABC" but
				// notifies "x-abc".
				int sessions = 0;
				if(api == null || api.isEmpty())
				{
					cmdResult.put("apiname '-api'","Can not be empty");
					return cmdResult;
				}
				else
				{
					if(api.equalsIgnoreCase("all"))
					{
						sessions = WCPSessionManager.notifySeedsChangeToAPI("SeedsChange");
						cmdResult.put(api," SeedsChange Notified Successfully. sessions="+sessions );
						return cmdResult;
					}
					else if(prd == null || prd.isEmpty())
					{
						cmdResult.put("-prd Can not be empty "," please provide valid prd");
						return cmdResult;
					}
					else
					{
						if(WCPSessionManager.isValidPrd(prd.toUpperCase()))
						{
							// With no ip, every session for the api-prd pair is notified. With a
							// valid ip, only sessions from that remote address are notified. An
							// invalid ip notifies nothing and reports the ip.
							if(ip == null || ip.isEmpty())
							{
								sessions = WCPSessionManager.notifySeedsChangeToAPI("SeedsChange",api+"-"+prd);
								cmdResult.put(api+"-"+prd," SeedsChange Notified Successfully. sessions="+sessions );
								return cmdResult;
							}
							else if(WCPSessionManager.isValidRemoteIp(ip))
							{
								sessions = WCPSessionManager.notifySeedsChangeToAPI("SeedsChange",api+"-"+prd,ip);
								cmdResult.put(api+"-"+prd+" : "+ip," SeedsChange Notified Successfully. sessions="+sessions );
							}
							else
							{
								cmdResult.put(api+"-"+prd+" : "+ip," remoteIp is not valid. remoteIp="+ip);
							}
							return cmdResult;
						}
						else
						{
							cmdResult.put("prd is not Valid","prd="+prd);
							return cmdResult;
						}
					}
				}

			}
			else if("block".equalsIgnoreCase(operation))
			{
				if(poolName!=null)
				{
					if ( WCPDispatcher.isValidPool(poolName) )
					{
						if (ip != null)
						{
							// blockIP returning false is reported as the IP already being in the
							// block list.
							if(WCPDispatcher.blockIP(poolName, ip))
							{
								cmdResult.put(poolName, "added in block list");
							}
							else
							{
								cmdResult.put(poolName, "already added in block list");
							}
							return cmdResult;
						}
						else
						{
							cmdResult.put("IP '-ip'", "Can not be empty");
							return cmdResult;
						}
					}
					else
					{
						cmdResult.put(poolName, "poolName is not valid");
						return cmdResult;
					}
				}
				else
				{
					cmdResult.put("PoolName '-pn'", "Can not be empty");
					return cmdResult;
				}
			}
			else if("unblock".equalsIgnoreCase(operation))
			{
				if(poolName!=null)
				{
					if ( WCPDispatcher.isValidPool(poolName) )
					{
						if (ip != null)
						{
							// The dispatcher's unblock result is stored as is, under the IP as
							// key.
							cmdResult.put(ip, WCPDispatcher.unblockIP(poolName, ip));
							return cmdResult;
						}
						else
						{
							cmdResult.put("IP '-ip'", "Can not be empty");
							return cmdResult;
						}
					}
					else
					{
						cmdResult.put(poolName, "poolName is not valid");
						return cmdResult;
					}
				}
				else
				{
					cmdResult.put("PoolName '-pn'", "Can not be empty");
					return cmdResult;
				}
			}
			else if("getblkips".equals(operation))
			{
				if(poolName!=null)
				{
					if ( WCPDispatcher.isValidPool(poolName) )
					{
						cmdResult.put(poolName, WCPDispatcher.getBlockedIPs(poolName));
						return cmdResult;
					}
					else
					{
						cmdResult.put(poolName, "poolName is not valid");
						return cmdResult;
					}
				}
				else
				{
					// Without a pool name, the dispatcher's table for all pools is returned
					// directly, in place of cmdResult.
					return WCPDispatcher.getBlockedIPs();
				}
			}
			else if("arb".equals(operation))
			{
				// With no prd and no ips, load info for "wcpapi" and overall API session counts
				// are added and control falls through to the final return. The ips parameter is
				// split on commas without trimming, so "a, b" checks "a" and " b".
				if(prd==null || prd.isEmpty())
				{
					if(ips != null)
					{
						try
						{
							String[] ipList = ips.split(",");
							int totalCount = 0;
							for(int i=0;i<ipList.length;i++)
							{
								if(WCPSessionManager.isValidRemoteIp(ipList[i]))
								{
									// Only valid IPs add to the total. For example, ips "a,b" with
									// 2 and 3 sessions gives entries for each plus "Total Count"
									// 5.
									totalCount += WCPSessionManager.getSessionsCount(ipList[i]);
									cmdResult.put(WCPSessionManager.getPrd(ipList[i])+" - "+ipList[i],  WCPSessionManager.getSessionsCount(ipList[i]));
								}
								else
								{
									cmdResult.put(ipList[i], " ip not valid or sessions count is 0");
								}
							}
							cmdResult.put("Total Count", totalCount);
						}
						catch(Exception e)
						{
							// Any exception in the loop is reduced to one message, and entries
							// already added for earlier IPs stay in the result.
							cmdResult.put("Exception ", "please give valid ips with ',' separated");
						}
						return cmdResult;
					}
					else
					{
						cmdResult.put("ARB Info", AbsAutoReBalancer.getLoadInfo("wcpapi"));
						cmdResult.put("API Session Info", WCPSessionManager.getAPISessionCount());
					}
				}
				else if(WCPSessionManager.isValidPrd(prd.toUpperCase()))
				{
					if(ips != null)
					{
						try
						{
							String[] ipList = ips.split(",");
							for(int i=0;i<ipList.length;i++)
							{
								if(WCPSessionManager.isValidRemoteIp(ipList[i]))
								{
									// Each IP's prd must equal the upper-cased prd parameter. IPs
									// belonging to another prd are listed with their actual prd,
									// and no total is computed in this branch.
									if(WCPSessionManager.getPrd(ipList[i]).equals(prd.toUpperCase()))
									{
										cmdResult.put(WCPSessionManager.getPrd(ipList[i])+" - "+ipList[i],  WCPSessionManager.getSessionsCount(ipList[i]));
									}
									else
									{
										cmdResult.put(ipList[i], "prd mismatch. This ip belongs to "+WCPSessionManager.getPrd(ipList[i]));
									}
								}
								else
								{
									cmdResult.put(ipList[i], " ip not valid or sessions count is 0");
								}
							}
						}
						catch(Exception e)
						{
							cmdResult.put("Exception ", "please give valid ips with ',' separated");
						}
						return cmdResult;
					}
					else
					{
						// The per-prd table carries its own "totalsessions" entry. Removing it
						// moves that total under a separate key, and because the same table object
						// was already stored, the removal also drops it from the stored session
						// info. If the entry is missing, remove returns null and the put throws
						// into the outer catch.
						Hashtable<String, Integer> sessions = WCPSessionManager.getAPISessionCount(prd.toUpperCase());
						cmdResult.put(prd.toUpperCase()+" - Sessions Info",sessions);
						cmdResult.put(prd.toUpperCase()+" - Total Count",sessions.remove("totalsessions"));
					}
				}
				else
				{
					cmdResult.put(prd, prd+" is not a valid prd, please enter vaid prd");
					return cmdResult;
				}
			}
			else if ("enableaccesslogs".equals(operation))
			{
				// Turns access logging on for WCP as a whole, not for a single pool.
				WCPAccessLogger.enableAccessLogs();
				cmdResult.put(" WCP ", " WCPAccessLogger Enabled Successfully." );
				return cmdResult;
			}
			else if ("disableaccesslogs".equals(operation))
			{
				WCPAccessLogger.disableAccessLogs();
				cmdResult.put(" WCP ", " WCPAccessLogger Diabled Successfully." );
				return cmdResult;
			}
			else if ("enableforceclose".equals(operation))
			{
				// The pool name is passed through without an isValidPool check. Without one, force
				// close is enabled for all pools.
				if(poolName!=null)
				{
					WCPDispatcher.enableForceCloseConn(poolName);
					cmdResult.put(" WCP ", " ForceConnClose Enabled for "+poolName);
					return cmdResult;
				}
				else
				{
					WCPDispatcher.enableForceCloseConn();
					cmdResult.put(" WCP ", " ForceConnClose Enabled for all pools.");
					return cmdResult;
				}
			}
			else if ("disableforceclose".equals(operation))
			{
				if(poolName!=null)
				{
					WCPDispatcher.disableForceCloseConn(poolName);
					cmdResult.put(" WCP ", " ForceConnClose Disabled for "+poolName);
					return cmdResult;
				}
				else
				{
					WCPDispatcher.disableForceCloseConn();
					cmdResult.put(" WCP ", " ForceConnClose Disabled for all pools.");
					return cmdResult;
				}
			}
			else if ("drainbq".equals(operation))
			{
				// Logs the caller's _zuid before anything else, so every drain request is recorded
				// even if it fails validation.
				LOGGER.log(Level.INFO,"WCP - DrainBQ called. zuid={0}",params.get("_zuid"));
				int drainlimit = -1;
				int drainStatus = -1;
				if(!CommonUtil.isEmpty(poolName))
				{
					if(!CommonUtil.isEmpty(limit))
					{
						try
						{
							// A non-numeric limit stops the drain before the dispatcher is called.
							drainlimit = Integer.parseInt(limit);
						}
						catch (NumberFormatException e)
						{
							cmdResult.put(" WCP - DrainBQ Error", "Given limit is not an Integer. limit="+limit);
							return cmdResult;
						}

						if(!CommonUtil.isEmpty(ip))
						{
							// With an IP, only that IP's queued data in the pool is cleared.
							// getStats turns the numeric status code into readable text.
							drainStatus = WCPDispatcher.clearBQData(poolName,ip,drainlimit);
							cmdResult.put(" WCP ", " BQ drainStatus="+WCPConstants.BQDrainStatus.getStats(drainStatus)+" for ip="+
									ip+" poolName="+poolName);
							return cmdResult;
						}
						else
						{
							drainStatus = WCPDispatcher.clearBQData(poolName,drainlimit);
							cmdResult.put(" WCP ", " BQ drainStatus="+WCPConstants.BQDrainStatus.getStats(drainStatus)+" poolName="+poolName);
							return cmdResult;
						}

					}
					else
					{
						cmdResult.put(" WCP - DrainBQ Error", "Please enter limit -l");
					}
					// Reached only when the limit is empty, returning the error added just above.
					return cmdResult;

				}
				else
				{
					cmdResult.put(" WCP ", " PoolName is null or empty.");
					return cmdResult;
				}
			}
			else if ("info".equals(operation))
			{
				// Both outcomes fall through to the final return. With no pool name, info for all
				// pools is merged into the result.
				if(!CommonUtil.isEmpty(poolName))
				{
					if ( WCPDispatcher.isValidPool(poolName) )
					{
						cmdResult.putAll(WCPDispatcher.getConnPoolInfo(poolName));
					}
					else
					{
						cmdResult.put(poolName, "poolName is not valid");
					}
				}
				else
				{
					cmdResult.putAll(WCPDispatcher.getConnPoolInfo());
				}
			}
			else if("set".equalsIgnoreCase(operation))
			{
				// Only the first non-empty one of handler, maxconn, minconn and ssl is applied, in
				// that order, and the rest are ignored. Each change goes to the pool's config
				// object from getConnPoolConfig.
				if(!CommonUtil.isEmpty(poolName))
				{
					if ( WCPDispatcher.isValidPool(poolName) )
					{
						if(!CommonUtil.isEmpty(handler))
						{
							// The defaults of 1 never reach a setter, because each setter runs
							// only when its string was non-empty and parsed. For example,
							// handler=cb with corepool=4 and maxpool=8 calls
							// setCallBackHandlerPoolSize(4, 8).
							int corePoolSize = 1;
							int maxPoolSize = 1;

							if("cb".equalsIgnoreCase(handler)    || "res".equalsIgnoreCase(handler)
									|| "idbcb".equalsIgnoreCase(handler))
							{
								if(!CommonUtil.isEmpty(coreSize))
								{
									try
									{
										corePoolSize = Integer.parseInt(coreSize);
									}
									catch (NumberFormatException e)
									{
										cmdResult.put(" WCP - Error", "Given Size is not an Integer. core="+coreSize);
										return cmdResult;
									}
								}
								if(!CommonUtil.isEmpty(maxSize))
								{
									try
									{
										maxPoolSize = Integer.parseInt(maxSize);
									}
									catch (NumberFormatException e)
									{
										cmdResult.put(" WCP - Error", "Given Size is not an Integer. max="+maxSize);
										return cmdResult;
									}
								}

								// When both sizes are given they are set together. When only one
								// is given, the matching core-only or max-only setter is used.
								if(!CommonUtil.isEmpty(coreSize) && !CommonUtil.isEmpty(maxSize))
								{
									try
									{
										// A handler that is neither "cb" nor "res" can only be
										// "idbcb" here, because the check above limits it to the
										// three values.
										if("cb".equalsIgnoreCase(handler))
										{
											WCPDispatcher.getConnPoolConfig(poolName).setCallBackHandlerPoolSize(corePoolSize, maxPoolSize);

											cmdResult.put(" WCP - CallBackHandlerPoolSize Changed", "coreSize="+coreSize+" maxSize="+maxSize);return cmdResult;
										}
										else if("res".equalsIgnoreCase(handler))
										{
											WCPDispatcher.getConnPoolConfig(poolName).setResponseHandlerPoolSize(corePoolSize, maxPoolSize);

											cmdResult.put(" WCP - ResponseHandlerPoolSize Changed", "coreSize="+coreSize+" maxSize="+maxSize);
											return cmdResult;
										}
										WCPDispatcher.getConnPoolConfig(poolName).setIDBCallBackHandlerPoolSize(corePoolSize, maxPoolSize);

										cmdResult.put(" WCP - IDBCallBackHandlerPoolSize Changed", "coreSize="+coreSize+" maxSize="+maxSize);
										return cmdResult;

									}
									catch(Exception e)
									{
										// Exceptions from the config setters are returned as text
										// and not logged.
										cmdResult.put(" WCP - Error", "Exception "+e);
										return cmdResult;
									}
								}
								else if(!CommonUtil.isEmpty(coreSize))
								{
									try
									{
										if("cb".equalsIgnoreCase(handler))
										{
											WCPDispatcher.getConnPoolConfig(poolName).setCallBackHandlerCorePoolSize(corePoolSize);

											cmdResult.put(" WCP - CallBackHandler corePoolSize Changed", "corePoolSize="+coreSize);return cmdResult;
										}
										else if("res".equalsIgnoreCase(handler))
										{
											WCPDispatcher.getConnPoolConfig(poolName).setResponseHandlerCorePoolSize(corePoolSize);

											cmdResult.put(" WCP - ResponseHandler corePoolSize Changed", "corePoolSize="+coreSize);
											return cmdResult;
										}
										WCPDispatcher.getConnPoolConfig(poolName).setIDBCallBackHandlerCorePoolSize(corePoolSize);

										cmdResult.put(" WCP - IDBCallBackHandler corePoolSize Changed", "corePoolSize="+coreSize);
										return cmdResult;
									}
									catch(Exception e)
									{
										cmdResult.put(" WCP - Error", "Exception "+e);
										return cmdResult;
									}

								}
								else if(!CommonUtil.isEmpty(maxSize))
								{
									try
									{
										if("cb".equalsIgnoreCase(handler))
										{
											WCPDispatcher.getConnPoolConfig(poolName).setCallBackHandlerMaxPoolSize(maxPoolSize);

											cmdResult.put(" WCP - CallBackHandler MaxPoolSize Changed", "maxPoolSize="+maxSize);return cmdResult;
										}
										else if("res".equalsIgnoreCase(handler))
										{
											WCPDispatcher.getConnPoolConfig(poolName).setResponseHandlerMaxPoolSize(maxPoolSize);

											cmdResult.put(" WCP - ResponseHandler MaxPoolSize Changed", "maxPoolSize="+maxSize);
											return cmdResult;
										}
										WCPDispatcher.getConnPoolConfig(poolName).setIDBCallBackHandlerMaxPoolSize(maxPoolSize);

										cmdResult.put(" WCP - IDBCallBackHandler MaxPoolSize Changed", "maxPoolSize="+maxSize);
										return cmdResult;
									}
									catch(Exception e)
									{
										cmdResult.put(" WCP - Error", "Exception "+e);
										return cmdResult;
									}

								}
								else
								{
									cmdResult.put(" WCP - Error", "Enter CorePoolSize or MaxPoolSize");
									return cmdResult;
								}
							}
							else
							{
								cmdResult.put("Handler is invalid", "Enter Valid Handler cb (or) res (or) idbcb");
								return cmdResult;
							}

						}
						else if(!CommonUtil.isEmpty(maxConn))
						{
							int  maxConnPerIp = 0;
							try
							{
								// A non-numeric value stops the change, and nothing is applied to
								// the pool config.
								maxConnPerIp = Integer.parseInt(maxConn);
							}
							catch (NumberFormatException e)
							{
								cmdResult.put(" WCP - maxConnPerIP Error", "Given Size is not an Integer. maxConn="+maxConn);
								return cmdResult;
							}
							WCPDispatcher.getConnPoolConfig(poolName).updateMaxConnPerIp(maxConnPerIp);

							cmdResult.put(" WCP - MaxConnPerIp Changed", "maxConnPerIp="+maxConn);
							return cmdResult;
						}
						else if(!CommonUtil.isEmpty(minConn))
						{
							int  minConnPerIp = 0;
							try
							{
								minConnPerIp = Integer.parseInt(minConn);
							}
							catch (NumberFormatException e)
							{
								cmdResult.put(" WCP - minConnPerIP Error", "Given Size is not an Integer. minConn="+minConn);
								return cmdResult;
							}
							WCPDispatcher.getConnPoolConfig(poolName).updateMinConnPerIp(minConnPerIp);

							cmdResult.put(" WCP - MinConnPerIp Changed", "minConnPerIp="+minConn);
							return cmdResult;
						}
						else if(!CommonUtil.isEmpty(ssl))
						{
							boolean isSSL = false;

							// parseBoolean is true only for "true", ignoring case. Any other
							// non-empty text, such as "yes", disables SSL.
							isSSL = Boolean.parseBoolean(ssl);

							if(isSSL)
							{
								WCPDispatcher.getConnPoolConfig(poolName).enableSSL();
								cmdResult.put(" WCP - SSL ", "SSL Enabled");
								return cmdResult;
							}
							else
							{
								WCPDispatcher.getConnPoolConfig(poolName).disableSSL();
								cmdResult.put(" WCP - SSL ", "SSL Disabled");
								return cmdResult;
							}
						}
						else
						{
							cmdResult.put("Operation is invalid", "Must be either, handler, maxconn, minconn, ssl");
							return cmdResult;
						}

					}
					else
					{
						cmdResult.put(" WCP ", " PoolName is invalid");
						return cmdResult;
					}
				}
				else
				{
					cmdResult.put(" WCP ", " PoolName is null or empty.");
					return cmdResult;
				}
			}
			else if("tcount".equalsIgnoreCase(operation))
			{
				// Counts threads per pool. Connection threads are the connection count summed over
				// the pool's seeds, times three. Handler threads are the active response, IDB
				// notify and notify handler threads plus one meta handler thread.
				long connThreadCount = 0;
				long handlerThreadCount = 0;
				long totalThreadCount = 0;
				List<String> order = new ArrayList<String>();
				order.add("WCP - Total Thread Count");
				order.add("PoolName");
				// Lists the two summary keys and stores them under "_order" as the string form
				// produced by HttpDataWraper.
				cmdResult.put("_order", HttpDataWraper.getString(order));

				Hashtable<String, String> connPoolInfo = WCPDispatcher.getConnPoolInfo();
				WCPConnPoolConfig conf ;

				for(String poolname:connPoolInfo.keySet())
				{
					conf = WCPDispatcher.getConnPoolConfig(poolname);
					// Pools listed in the info table but without a config are skipped and add
					// nothing to the totals.
					if(conf == null)
					{
						continue;
					}

					Hashtable<String, String> seedsMap = conf.getSeedsMap();
					Hashtable<String, Long> connPoolThreadInfo = new Hashtable<>();
					long connCount =0;
					for(String seedsIp:seedsMap.keySet())
					{
						connCount +=  conf.getConnectionCount(seedsIp);
					}
					long resHandlerTCount = conf.getResponseHandlerActiveThreadsCount();
					long idbCbHandlerTCount = conf.getIDBNotifyHandlerActiveThreadsCount();
					long cbHandlerTCount = conf.getNotifyHandlerActiveThreadsCount();	

					connPoolThreadInfo.put("Connection Threads " , connCount*3);
					connPoolThreadInfo.put("Notify Handler Threads ", cbHandlerTCount);
					connPoolThreadInfo.put("IDB Notify Handler Threads", idbCbHandlerTCount);
					connPoolThreadInfo.put("Response Handler Threads", resHandlerTCount);
					connPoolThreadInfo.put("WCPCBMetaHandler Thread", 1L);
					// This header entry is rewritten on each pass, so it appears only if at least
					// one pool has a config.
					cmdResult.put("PoolName","ThreadCount");
					// Any "detailed" key, whatever its value, switches the per-pool entry to a
					// breakdown table. The totals are accumulated the same way in both cases.
					if(params.containsKey("detailed"))
					{
						cmdResult.put(poolname, connPoolThreadInfo);
					}
					else
					{
						// For example, seeds with 2 and 3 connections and handler counts 4, 1 and
						// 2 give 5*3 + 4 + 1 + 2 + 1 = 22 for this pool.
						cmdResult.put(poolname, connCount*3+resHandlerTCount+idbCbHandlerTCount+cbHandlerTCount+1);
					}
					connThreadCount += connCount*3;
					handlerThreadCount += resHandlerTCount+idbCbHandlerTCount+cbHandlerTCount+1;
				}
				LOGGER.info("SB-->wcp conn: "+connThreadCount+" handlerThreadCount:"+handlerThreadCount);
				totalThreadCount = connThreadCount+handlerThreadCount;

				cmdResult.put("WCP - Total Thread Count", totalThreadCount);

				return cmdResult;
			}
			else
			{
				// Unknown operations return this fixed usage message.
				cmdResult.put("param is invalid", "set must be either, block, unblock, listblockedpools, refresh, refreshapi, arb, info, set");
				return cmdResult;
			}

		}
		catch(Exception e)
		{
			// Logs the operation and its main parameters with the exception. The method then
			// returns whatever entries were added before the failure.
			LOGGER.log(Level.SEVERE,"HB_ERR--> Exception in wcp runtime. opr="+(operation)+
					" poolName="+(poolName)+" clusterName="+(clusterName)+" prd="+(prd)+
					" ips="+(ips),e);
		}

		return cmdResult;
	}

}
