/*
 * Contract for a local cache of P_ServiceNameEntry records: a cache id, all entries or those for
 * one service name, bulk update returning an int, and a per-service average response time.
 */
package cn.dornetec.framework.core.base;

import cn.dornetec.framework.config.model.P_ServiceNameEntry;

import java.util.List;

public interface ILocalServiceNameCachePlugin {
	public String getLocalServiceNameCacheId();
	public List<P_ServiceNameEntry> getAllLocalServiceNames()throws Exception;
	public List<P_ServiceNameEntry> getLocalServiceNames(String serviceName)throws Exception;
	public int updateLocalServiceNameCache(List<P_ServiceNameEntry> updateServices) throws Exception;
	public float getAvgResponseTime(String serviceName)throws Exception;

}
