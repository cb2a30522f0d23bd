/*
 * Declares the data access contract for API access log entries, on top of the generic IBaseDao for
 * P_ActionUrlAccessLogEntry. Its methods fall into counts, raw Document lists, page beans and
 * Document-shaped trees, plus single-entity lookup, save and delete. Every method may throw
 * Exception. Counts come back as either String or int depending on the method, so callers must
 * check each signature.
 */
package cn.dornetec.monitor.report.dao;

import cn.dornetec.framework.analysis.model.P_ActionUrlAccessLogEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public interface IActionUrlAccessLogDao extends IBaseDao<P_ActionUrlAccessLogEntry> {
	/**
	 * Returns its total as a String, unlike the int counts declared further down.
	 */
	String getTotalById(String id) throws Exception;

	/**
	 * Returns a page bean of entities rather than raw Documents.
	 */
	IBasePageBean<P_ActionUrlAccessLogEntry> listLogByActionUrlId(String actionUrlId) throws Exception;

	String getAllAccessCountTodayByAppId(String appId) throws Exception;

	public int getAccessCountByStartDateAndEndDate(String actionUrlId, String startDate, String endDate) throws Exception;

	/**
	 * This overload takes an actionUrlId; the two-argument form below takes none.
	 */
	public List<Document> listLogByStartTimeAndEndTime(String actionUrlId, String startTime, String endTime) throws Exception;

	public List<Document> listLogByStartTimeAndEndTime(String startTime, String endTime) throws Exception;

	public List<Document> listLogByUserIdStartDateAndEndDate(String userId, String startDate, String endDate)
			throws Exception;

	/**
	 * Takes both a Bson filter and a Bson projection, and returns raw Documents rather than
	 * entities.
	 */
	public List<Document> listLogByFilters(Bson filters, Bson projection) throws Exception;

	/**
	 * Takes its search criteria as one String, unlike listByPage, which takes Bson.
	 */
	public IBasePageBean<P_ActionUrlAccessLogEntry> searchApiLog(String searchFilters) throws Exception;

	public List<Document> listLogByAppIdStartDateAndEndDate(String appId, String startDate, String endDate)
			throws Exception;

	public List<Document> listLogByServerIdStartTimeAndEndTime(String serverId, String startTime, String endTime)
			throws Exception;

	int getAccessCountByStartTimeAndEndTime(String startTime, String endTime) throws Exception;

	String getLastAccessTime(String actionUrlId) throws Exception;

	public IBasePageBean<P_ActionUrlAccessLogEntry> listApmLogByTraceIdAndSpanId(String traceId, String parentSpanId)
			throws Exception;

	public Document getAllApmTreeLogByTraceId(String traceId, String parentSpanId) throws Exception;

	public Document getAllApmTreeLogByUserId(String userId, String startDate, String endDate) throws Exception;

	public Document getAllApmTreeLogByUserIdAndApi(String userId, String startDate, String endDate) throws Exception;

	/**
	 * Takes an int topNum alongside the action URL id and returns a single Document.
	 */
	public Document getAllApmTreeLogByApi(String actionUrlId, int topNum) throws Exception;

	public Document getAllApmServiceNameDependencies(String startDate, String endDate) throws Exception;

	public Document getAllApmTreeLogByServiceName(String serviceName, String startDate, String endDate)
			throws Exception;

	/**
	 * Overloaded with the no-argument form below, and both forms return the count as a String.
	 */
	public String getAllAccessCountToday(String serverId) throws Exception;

	public String getAllAccessCountToday() throws Exception;

	public int getAllAccessCountByDate(String date) throws Exception;

	/**
	 * Takes a ready-made Bson filter, so callers build the query themselves, and returns the count
	 * as an int.
	 */
	public int getAccessCountByFilters(Bson filter) throws Exception;

	/**
	 * success is passed as a String, not a boolean.
	 */
	public int getAllAccessCountByDateAndSuccess(String date, String success) throws Exception;

	public String getTotalToday() throws Exception;

	public List<P_ActionUrlAccessLogEntry> listByIds(String ids) throws Exception;

	/**
	 * getDocumentById yields a raw Document, while getById yields the mapped entity for the same
	 * kind of id.
	 */
	public Document getDocumentById(String id) throws Exception;

	public P_ActionUrlAccessLogEntry getById(String id) throws Exception;

	public int delete(P_ActionUrlAccessLogEntry object) throws Exception;

	/**
	 * ids arrives as one String, and both delete and deleteByIds return an int.
	 */
	public int deleteByIds(String ids) throws Exception;

	/**
	 * save returns a Document rather than the saved entity.
	 */
	public Document save(P_ActionUrlAccessLogEntry object) throws Exception;

	public void deleteAll() throws Exception;

	public IBasePageBean<P_ActionUrlAccessLogEntry> listByPage(Bson filters) throws Exception;

	/**
	 * Overload of listByPage that takes five String criteria instead of a prebuilt Bson filter.
	 */
	IBasePageBean<P_ActionUrlAccessLogEntry> listByPage(String serverId, String userId, String startDate, String endDate,
			String logType) throws Exception;
}
