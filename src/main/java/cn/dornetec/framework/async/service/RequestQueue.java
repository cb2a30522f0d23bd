/*
 * Stores an incoming API request as an async queue entry and later replays it on a background
 * thread. addToRequestQueue snapshots the request body, full URL, callback target, wait time and
 * caller context into a new entry. executeRequestQueue rebuilds the thread's app context from that
 * entry, runs the configured controller and moves the entry by result code. Code 0 counts a failed
 * attempt. Code 1 deletes the entry, or parks its rendered output at status 1 for CallBackQueue.
 * Code 2 parks it at status 2 for a timed retry.
 */
package cn.dornetec.framework.async.service;

import cn.dornetec.framework.async.dao.IAsyncQuestQueueEntryDao;
import cn.dornetec.framework.async.model.P_AsyncRequestQueueEntry;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.AppThreadManager;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.dispatcher.ControllerDispatcher;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 面向服务的异步调度器
 * 逻辑说明：
 * 1.接口请求通过addToRequestQueue进入异步队列保存
 * 2.QueueDispatcher.executeAsyncRequestQueue() 对队列中的数据进行调度
 * 3.如果有回调的服务需要访问回调的服务，如果成功从队列中删除,如果不成功需要更新其状态和runnum次数
 */
@BeanConfig(
        appId = "core",
        beanId = "RequestQueue",
        beanName = "服务异步调用处理逻辑",
        beanType = "Service",
        autowired = false,
        singleton = true,
        hotMode = true
)
public class RequestQueue {

	/**
	 * Shared with QueueDispatcher and CallBackQueue through getRequestQueueDao, so replacing it
	 * with the setter affects all three.
	 */
	private static IAsyncQuestQueueEntryDao requestQueueDao = BeanFactory.getBean(IAsyncQuestQueueEntryDao.class);
	
	/**
	 * Same cap as CallBackQueue: the fourth failed run (runNum 4) parks the entry at status 3.
	 */
	private static int MAXERRORCALLNUM = 3;
	
	/**
	 * 将接口请求加入异步队列
	 * @param actionConfigEntry
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static boolean addToRequestQueue(P_ActionUrlConfigEntry actionConfigEntry,String method) throws Exception{
		// Reads the live request context, so it must run on the request thread. callBackURL may be
		// a full http URL or a config id, since CallBackQueue accepts both.
		String requestBody = RequestUtil.getContextDocument().toJson();
        String requestUrl = RequestUtil.getRequestFullUrl();
       	String callBackConfigId = RequestUtil.getString("callBackURL");
       	String waitTime = RequestUtil.getString("queueWaitTime");
       	String callBackHeaderToken = RequestUtil.getString("callBackToken");
       	// Normalised to "" so CallBackQueue's blank check sends no callback headers.
       	if(StringUtils.isBlank(callBackHeaderToken)){
       		callBackHeaderToken =  "";
		}
		P_AsyncRequestQueueEntry asyncRequestQueueObj = new P_AsyncRequestQueueEntry();
		asyncRequestQueueObj.setServerId(ServerContext.getCurrentServerId());
		asyncRequestQueueObj.setServerClusterFlag(ServerContext.getCurrentServerClusterFlag());
		asyncRequestQueueObj.setServiceId(actionConfigEntry.getId());
		asyncRequestQueueObj.setServiceUrl(actionConfigEntry.getMapUrl());
		asyncRequestQueueObj.setRequestUrl(requestUrl);
		asyncRequestQueueObj.setRunSuccessFlag(false);
		asyncRequestQueueObj.setLocked(false);
		asyncRequestQueueObj.setRequestBody(requestBody);
		asyncRequestQueueObj.setWaitTime(waitTime);
		// lastRunTime starts empty. Each path below that sets status 2 stamps it first, and the
		// wait-time check in QueueDispatcher parses it.
		asyncRequestQueueObj.setLastRunTime("");
		asyncRequestQueueObj.setRunNum(0);
		asyncRequestQueueObj.setUserId(AppContext.getUserId());
		asyncRequestQueueObj.setCallBackHeaderToken(callBackHeaderToken);
		asyncRequestQueueObj.setCallBackConfigId(callBackConfigId);
		asyncRequestQueueObj.setRequestMethod(method);
		asyncRequestQueueObj.setSystemId(AppContext.getSystemId());
		asyncRequestQueueObj.setTraceId(AppContext.getTraceId());
		asyncRequestQueueObj.setSpanId(AppContext.getSpanId());
		requestQueueDao.save(asyncRequestQueueObj);
		return true;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static DocAndView executeRequestQueue(P_AsyncRequestQueueEntry asyncRequestQueueObj) throws Exception{
		LogUtil.info("异步服务请求,准备调度:"+asyncRequestQueueObj.getRequestMethod()+"."+asyncRequestQueueObj.getRequestUrl());
		String requestBody = asyncRequestQueueObj.getRequestBody();
		// A blank stored body yields an empty document, so the controller gets no parameters.
		Document ctxDoc = new Document();
		if(StringUtils.isNotBlank(requestBody)){
			ctxDoc = JsonUtil.json2doc(requestBody);
		}
		// Restores the original caller's user, system and trace ids on this background thread
		// before the controller runs.
		AppThreadManager.open(null, null,
				asyncRequestQueueObj.getUserId(),
				asyncRequestQueueObj.getSystemId(),
				asyncRequestQueueObj.getTraceId(),
				asyncRequestQueueObj.getSpanId(),
				asyncRequestQueueObj.getServiceName());
		AppContext.setContextDocument(ctxDoc);
		// 转发类API(如注册API)从请求参数与请求体中读取原始请求的参数
		HashMap<String,String> paramsMap = new HashMap<String,String>();
		// Each top-level key is flattened to a string. The map goes to the GET or POST side
		// according to the stored method, and the other side gets an empty map.
		for(String key : ctxDoc.keySet()){
			paramsMap.put(key, DocumentUtil.getString(ctxDoc, key));
		}
		if(asyncRequestQueueObj.getRequestMethod().equalsIgnoreCase("GET")){
			AppContext.setInGetParamsMap(paramsMap);
			AppContext.setInPostParamsMap(new HashMap<String,String>());
		}else{
			AppContext.setInGetParamsMap(new HashMap<String,String>());
			AppContext.setInPostParamsMap(paramsMap);
		}
		AppContext.setRequestBody(requestBody);
		
		ControllerDispatcher serviceDispatcher = BeanFactory.getBean(ControllerDispatcher.class);
		P_ActionUrlConfigEntry actionConfigEntry = ControllerDispatcher.getServiceConfigById(asyncRequestQueueObj.getServiceId());

		// 未指定后端方法的转发类API按原始请求的方法转发
		if("*".equals(actionConfigEntry.getBackendMethod())){
			actionConfigEntry.setBackendMethod(asyncRequestQueueObj.getRequestMethod());
		}
		AppContext.setServiceConfig(actionConfigEntry);
        AppContext.setAppId(actionConfigEntry.getAppId());
		
		// 如果出现执行异常，不需要捕获，直接抛给外部，在外部将异常处理逻辑
		DocAndView docAndView = ControllerDispatcher.executeControllerBean(actionConfigEntry, asyncRequestQueueObj.getRequestUrl());

		// 0 is failure, 1 is success and 2 means wait and retry. Any other code leaves the entry
		// untouched at its current status.
		int result = docAndView.getResult();
		// 接口需要先判断服务是否成功回调
		if(result == 0) {
			// 设置下次执行时间为now,如果超过了重试次数,将原始状态保存到reStatus,状态设置为3
			asyncRequestQueueObj.setLastRunTime(DateTimeUtil.getNow());
			int runNum = asyncRequestQueueObj.getRunNum();
			runNum++;
			if(runNum > MAXERRORCALLNUM){
				// E.g. with runNum 3, the run fails and runNum becomes 4, which is above the cap.
				// reStatus keeps 0 or 2 and the status becomes 3.
				asyncRequestQueueObj.setReStatus(asyncRequestQueueObj.getStatus());
				asyncRequestQueueObj.setStatus(3);
			}
			asyncRequestQueueObj.setRunNum(runNum);
			asyncRequestQueueObj.setErrorMsg("调度失败原因:接口没有返回成功标识"+docAndView.toString());
			requestQueueDao.save(asyncRequestQueueObj);
		}else if(result == 1){
			// Without a callback, success removes the entry. With one, runNum is reset to 0, so
			// the callback gets four attempts of its own before CallBackQueue parks the entry.
			if(StringUtils.isBlank(asyncRequestQueueObj.getCallBackConfigId())) {
				requestQueueDao.delete(asyncRequestQueueObj);
			}else {
				docAndView.setReturnString(true);
				// 返回结果需要再调用适配器进行content格式的转换
				// 后台线程中没有response,直接由视图返回字符串
				String jsonResultStr = ViewUtil.execute(docAndView);
				asyncRequestQueueObj.setCallBackBody(jsonResultStr);
				asyncRequestQueueObj.setStatus(1);
				asyncRequestQueueObj.setRunNum(0);
				// 保存接口调用结果，等待回调
				requestQueueDao.save(asyncRequestQueueObj);
			}
		}else if(result ==2){
			//需要仲裁更新转态为2,将转态从新设异步仲裁状态
			asyncRequestQueueObj.setLastRunTime(DateTimeUtil.getNow());
			// QueueDispatcher retries this entry after waitTime minutes from the timestamp above.
			// runNum is not incremented, so repeated results of 2 never reach status 3.
			asyncRequestQueueObj.setStatus(2);
			requestQueueDao.save(asyncRequestQueueObj);
		}
		return docAndView;
		
	}
	
	/**
	 * 获取
	 * 到异步请求队列对象
	 * @return
	 */
	public static IAsyncQuestQueueEntryDao getRequestQueueDao() {
		return requestQueueDao;
	}

	/**
	 * 设置异步请求队列对象
	 * @param requestQueueDao
	 */
	public static void setRequestQueueDao(
			IAsyncQuestQueueEntryDao requestQueueDao) {
		RequestQueue.requestQueueDao = requestQueueDao;
	}
}
