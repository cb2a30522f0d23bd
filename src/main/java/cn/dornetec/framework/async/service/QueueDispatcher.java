/*
 * Runs one scheduling pass over the async request queue. Status-0 entries are executed first.
 * Waiting entries at status 2 whose wait has elapsed run next, and then status-1 entries go to
 * their callbacks. Because of this order, an entry that succeeds in the first step with a callback
 * set (status 1) has its callback sent in the same pass. Each entry runs in its own try, so one
 * failure is logged and the rest continue.
 */
package cn.dornetec.framework.async.service;

import cn.dornetec.framework.async.dao.IAsyncQuestQueueEntryDao;
import cn.dornetec.framework.async.model.P_AsyncRequestQueueEntry;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.util.List;

/**
 * 执行异步回调和异步调用任务调度
 */
public class QueueDispatcher {
	
	/**
	 * 执行异步调用任务调度
	 * @throws Exception 
	 */
	public static void executeAsyncRequestQueue() throws Exception {
		IAsyncQuestQueueEntryDao requestQueueDao = RequestQueue.getRequestQueueDao();
		List<P_AsyncRequestQueueEntry> asyncRequestQueueEntryList = requestQueueDao.listClusterServerQueueByStatus(0);
		// 执行集群服务队列
		for (P_AsyncRequestQueueEntry asyncRequestQueueEntry : asyncRequestQueueEntryList) {
			try{
				RequestQueue.executeRequestQueue(asyncRequestQueueEntry);
			}catch (Exception e){
				LogUtil.info("异步调用请求失败:"+asyncRequestQueueEntry.getRequestUrl());
			}
		}

		// An entry moved to status 2 in the loop above with waitTime 0 is executed again right
		// here in the same pass.
		executeAsyncWaitQueue();
		executeAsyncCallBackQueue();
	}

	/**
	 * 执行异步回调队列
	 */
	private static void executeAsyncCallBackQueue() throws Exception {
		IAsyncQuestQueueEntryDao requestQueueDao = RequestQueue.getRequestQueueDao();
		List<P_AsyncRequestQueueEntry> asyncRequestQueueEntryList = requestQueueDao.listClusterServerQueueByStatus(1);
		for (P_AsyncRequestQueueEntry asyncRequestQueueEntry : asyncRequestQueueEntryList) {
			try{
				CallBackQueue.serviceCallBack(asyncRequestQueueEntry);
			}catch (Exception e){
				LogUtil.info("异步回调失败服务id=:"+asyncRequestQueueEntry.getCallBackConfigId());
			}
		}

	}

	/**
	 * 执行异步仲裁队列
	 */
	private static void executeAsyncWaitQueue() throws Exception {
		IAsyncQuestQueueEntryDao requestQueueDao = RequestQueue.getRequestQueueDao();
		List<P_AsyncRequestQueueEntry> asyncRequestQueueEntryList = requestQueueDao.listClusterServerQueueByStatus(2);
		for (P_AsyncRequestQueueEntry asyncRequestQueueEntry : asyncRequestQueueEntryList) {
			boolean canRunFlag = false;
			String lastRunTime = asyncRequestQueueEntry.getLastRunTime();
			String waitTime = asyncRequestQueueEntry.getWaitTime();
			// waitTime is a whole number of minutes. A missing or non-numeric value throws here,
			// outside any per-entry try, and ends the pass before the callback queue runs.
			int waitTimeNum  = Integer.valueOf(waitTime);
			if(waitTimeNum == 0){
				canRunFlag = true;
			}else {
				Long between = DateTimeUtil.getNowDate().getTime() - DateTimeUtil.string2Date(lastRunTime,"").getTime();
				// Elapsed time in whole minutes, truncated. With waitTime 5, an entry last run
				// 5m59s ago gives 5, which is not greater than 5, so it waits into the sixth
				// minute.
				between = between / (60 * 1000);
				if(between > waitTimeNum) {
					canRunFlag = true;
				}
			}
			if(canRunFlag){
				try{
					RequestQueue.executeRequestQueue(asyncRequestQueueEntry);
				}catch (Exception e){
					LogUtil.info("异步调用请求失败:"+asyncRequestQueueEntry.getRequestUrl());
				}
			}
		}
	}
}
