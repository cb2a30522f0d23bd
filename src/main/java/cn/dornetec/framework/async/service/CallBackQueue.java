/*
 * Delivers the stored result of a finished async request to its callback endpoint and then settles
 * the queue entry. A reply that is a JSON object with "state": true deletes the entry. Any other
 * reply, or an exception, records the error, increments runNum and saves the entry back. The entry
 * is parked at status 3 once runNum passes the cap.
 */
package cn.dornetec.framework.async.service;

import cn.dornetec.framework.async.model.P_AsyncRequestQueueEntry;
import cn.dornetec.framework.client.RestClient;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public  class CallBackQueue {
	
	/**
	 * Retry cap: the fourth failed callback (runNum going from 3 to 4) parks the entry at status
	 * 3.
	 */
	private static int MAXERRORCALLNUM = 3;

	@SuppressWarnings("unchecked")
	public static DocAndView serviceCallBack(P_AsyncRequestQueueEntry requestQueueEntry) throws Exception{
		
		String callBackHeaderToken = requestQueueEntry.getCallBackHeaderToken();
		HashMap<String,String> headersMap = new HashMap<String,String>();
		// A blank token leaves the header map empty; otherwise the token must be a JSON object
		// whose pairs are sent as request headers.
		if(StringUtils.isNotBlank(callBackHeaderToken)){
			headersMap = JsonUtil.json2map(callBackHeaderToken);
		};
		
		String callBackBody = requestQueueEntry.getCallBackBody();
		callBackBody = CommonUtil.encodeUtf8(callBackBody);
		
		String callBackServiceConfigId = requestQueueEntry.getCallBackConfigId();
		// Returns a 500 view without updating the entry, so it stays at its current status and is
		// listed again on the next dispatch.
		if(StringUtils.isBlank(callBackServiceConfigId)) {
			return ViewUtil.getErrorView("没有指定回调服务的配置configId或者没有指定回调的url", 500,500);
		}
		DocAndView dv = null;
		boolean sucessFlag = true;
		String errorMsg = "";
		try{
			String url = "";
			// Any value starting with "http", https included, is used as the URL; anything else is
			// resolved as a config id to its backend URL.
			if(callBackServiceConfigId.startsWith("http")) {
				url = callBackServiceConfigId;
			}else {
				IActionUrlConfigDao dao = BeanFactory.getBean(IActionUrlConfigDao.class);
				P_ActionUrlConfigEntry configObj = dao.getRestByConfigId(callBackServiceConfigId);
				if(configObj == null) {
					// This early return skips the runNum and error bookkeeping below and leaves
					// the entry unchanged.
					return ViewUtil.getErrorView("回调服务的配置id不存在:"+callBackServiceConfigId);
				}
				url = configObj.getBackendUrl();
			}
			RestClient rs = RestClient.getInstance();
			// The result travels as the "result" query parameter of a GET, after the UTF-8
			// encoding above.
			rs.addUrlParams("result", callBackBody);
			rs.setHttpMethod("get");
			rs.setHeaders(headersMap);
			rs.setUserId(requestQueueEntry.getUserId());
			rs.setUrl(url);
			rs.call();
			String responseBody = rs.getResponseBody().trim();
			// Success needs a reply shaped like a JSON object that also carries boolean state
			// true; {"state":false} and a plain "OK" both count as failures.
			if(responseBody.startsWith("{") && responseBody.endsWith("}")) {
				Document doc =JsonUtil.json2doc(responseBody);
				if(doc.getBoolean("state", false)) {
					dv = ViewUtil.getJsonView(responseBody);
				}else {
					sucessFlag = false;
					errorMsg = "回调失败原因:回调接口返回的消息中没有找到 \"state\":true的状态"+responseBody;
				}
			}else {
				sucessFlag = false;
				errorMsg = "回调失败原因:回调接口返回的消息必须是JSON格式{state:true}"+responseBody;
			}
		}catch (Exception e) {
			sucessFlag = false;
			errorMsg = "回调接口执行异常="+ExceptionUtil.exception2String(e);
		}
		
		if(sucessFlag) {
			RequestQueue.getRequestQueueDao().delete(requestQueueEntry);
		}else {
			requestQueueEntry.setLastRunTime(DateTimeUtil.getNow());
			int runNum = requestQueueEntry.getRunNum();
			runNum++;
			if(runNum > MAXERRORCALLNUM){
				// reStatus keeps the status the entry had before it was parked, usually 1 here.
				requestQueueEntry.setReStatus(requestQueueEntry.getStatus());
				requestQueueEntry.setStatus(3);
			}
			requestQueueEntry.setRunNum(runNum);
			requestQueueEntry.setErrorMsg(errorMsg);
			RequestQueue.getRequestQueueDao().save(requestQueueEntry);
			// Failure is returned as an error view rather than thrown, so callers only see
			// exceptions from the DAO calls.
			return ViewUtil.getErrorView("回调服务执行失败，服务没有返回state:true状态!");
		}
		
		return dv;
	}
}
