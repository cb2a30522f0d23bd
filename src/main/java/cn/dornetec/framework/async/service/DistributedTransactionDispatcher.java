/*
 * Replays pending distributed-transaction entries (status 0) as HTTP requests. The batch method
 * loads every status-0 entry and passes each one to the single-entry method, logging and moving on
 * when one throws. The single-entry method skips entries that ran too recently. It rebuilds
 * headers, trace fields and parameters from the stored entry and sends the request. It marks
 * status 1 on success or counts a failed attempt, sets status 3 once runNum exceeds 6, then stamps
 * lastRunTime and saves.
 */
package cn.dornetec.framework.async.service;

import cn.dornetec.framework.async.dao.IDistributedTransactionEntryDao;
import cn.dornetec.framework.async.model.P_DistributedTransactionEntry;
import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.client.okhttp.ClientUtil;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("rawtypes")
public class DistributedTransactionDispatcher {
	
	/**
	 * Resolved once when the class loads; setDao swaps it for every later call in this class.
	 */
	private static IDistributedTransactionEntryDao dao = BeanFactory.getBean(IDistributedTransactionEntryDao.class);
	
	public static IDistributedTransactionEntryDao getDao() {
		return dao;
	}

	public static void setDao(IDistributedTransactionEntryDao dao) {
		DistributedTransactionDispatcher.dao = dao;
	}

	/**
	 * 执行分布式事务调度
	 * @throws Exception 
	 */
	public static void executeDistributedTransactionQueue() throws Exception {
		List<P_DistributedTransactionEntry> transactionEntrys = dao.listAllByStatus(0);
		for (P_DistributedTransactionEntry transactionEntry : transactionEntrys) {
			try {
				executeDistributedTransactionQueue(transactionEntry);
			}catch (Exception e) {
				LogUtil.info("分布式事务协调器调度任务("+transactionEntry.getUrl()+")异常"+e.getMessage());
			}
		}
	}
	
	/**
	 * 执行分布式事务调度
	 * @param transactionEntry
	 * @throws Exception
	 */
	public static void executeDistributedTransactionQueue(P_DistributedTransactionEntry transactionEntry) throws Exception {
		String restUrl = transactionEntry.getUrl();
		String httpMethod = transactionEntry.getMethod();
		boolean isRequestBody =  transactionEntry.getRequestBodyFlag();
		String requestBodyStr = transactionEntry.getRequestBody();
		String lastRunTime = transactionEntry.getLastRunTime();
		
		// A blank lastRunTime (never run) sends at once. Otherwise the entry is skipped, without
		// saving, while lastRunTime is later than now minus the configured minutes. With the
		// default of 3, an entry last run at 10:00:00 waits until after 10:03:00.
		if(StringUtils.isNotBlank(lastRunTime)) {
			int prvTimeNum = Integer.parseInt(ConfigUtil.getConfig("distributed.transaction.sleeptime","3"));
			// 12 = Calendar.MINUTE
			Date endDateTime = DateTimeUtil.addDateTime(DateTimeUtil.getNowDate(), 12, -prvTimeNum);
			
			if(DateTimeUtil.startTimeGreaterEndTime(lastRunTime, DateTimeUtil.formatDateTime(endDateTime, "yyyy-MM-dd HH:mm:ss"))) {
				return;
			}
			
		}
		
		// The stored header must be a JSON object; the trace headers below overwrite keys of the
		// same name.
		HashMap<String, String> headers = JsonUtil.json2map(transactionEntry.getHeader());
		
		if(transactionEntry.getAddTraceId()) {
			headers.put("traceid", transactionEntry.getTraceId());
			headers.put("spanid", transactionEntry.getParentSpanId());
			headers.put("servicename", transactionEntry.getServiceName());
		}
		ClientRequestEntry clientRequestEntry = ClientUtil.getClientRequestEntry();
		clientRequestEntry.setUrl(restUrl);
		clientRequestEntry.setMethod(httpMethod);
		clientRequestEntry.setRequestBodyFlag(isRequestBody);
		clientRequestEntry.setHeadersMap(headers);
		// Trace headers were already copied from the stored entry, so the client's own trace and
		// transaction flags are switched off.
		clientRequestEntry.setAddTraceId(false);
		clientRequestEntry.setTransaction(false);
		if(StringUtils.isNotBlank(requestBodyStr)) {
			// A form-style body is split back into parameters. "a=1&b=x=y&c" gives a→1, b→x=y and
			// c→"", because each pair is split into at most two parts. A repeated key keeps its
			// last value, and values are passed on as stored.
			if(!isRequestBody) {
				HashMap<String,String> postParamsMap = new HashMap<String, String>();
				String[] paramsArray = StringUtils.split(requestBodyStr,"&");
				for (String paramItem : paramsArray) {
					String[] paramItemArray = paramItem.split("=", 2);
					String key = paramItemArray[0];
					String value = paramItemArray.length > 1 ? paramItemArray[1] : "";
					postParamsMap.put(key, value);
				}
				clientRequestEntry.setPostParamsMap(postParamsMap);
			}else {
				clientRequestEntry.setRequestBodyStr(requestBodyStr);
			}
		}
		try {
			ClientResponseEntry responseEntry = ClientUtil.connectionUrl(clientRequestEntry);
			// An unsuccessful response and an exception both count as one failed attempt.
			if(!responseEntry.getSuccessful()) {
				transactionEntry.setRunNum(transactionEntry.getRunNum()+1);
			}else {
				transactionEntry.setStatus(1);
			}
		}catch (Exception e) {
			ExceptionUtil.log(e);
			transactionEntry.setRunNum(transactionEntry.getRunNum()+1);
		}finally{
			// The finally block runs on success too. The seventh failed attempt (runNum 7) parks
			// the entry at status 3. If save throws, the exception reaches the batch loop, which
			// logs it.
			if(transactionEntry.getRunNum() > 6) {
				transactionEntry.setStatus(3);
			}
			transactionEntry.setLastRunTime(DateTimeUtil.getNow());
			dao.save(transactionEntry);
		}
	}
	
	
}
