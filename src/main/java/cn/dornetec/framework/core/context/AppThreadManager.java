/*
 * Binds and unbinds the per-thread AppContext around a unit of work. open stores the request and
 * response and resolves the user, either from the argument, the existing context, a request token
 * or, when enabled, an app key. It then falls back to an anonymous person context, and it also
 * sets trace and span ids from arguments or request headers. close closes every connection the
 * thread registered and removes its ThreadValueObject, so open must come first and close last on
 * the same thread.
 */
package cn.dornetec.framework.core.context;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.login.service.LoginValidationService;
import cn.dornetec.framework.org.model.P_OrgPersonContext;
import cn.dornetec.framework.org.service.OrgPersonLogic;
import cn.dornetec.framework.org.service.PersonUtil;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class AppThreadManager {
	/**
	 * Reads the comma-separated LoginUrl setting.
	 */
	public static List<String> getLoginUrls() {
		// Entries are lower-cased and split on commas. The request URL is lower-cased by the
		// caller and matched against them with endsWith.
		return Arrays.asList(ConfigUtil.getConfig("LoginUrl").toLowerCase().split(","));
	}
	
	private static OrgPersonLogic getOrgPersonLogic() {
		return (OrgPersonLogic)BeanFactory.getBean(OrgPersonLogic.class);
	}
	

	public static void open(HttpServletRequest request,HttpServletResponse response) throws Exception {
		open(request,response,"","","","","");
	}
	
	public static void open(HttpServletRequest request,HttpServletResponse response,String userId) throws Exception {
		open(request,response,userId,"","","","");
	}
	
	public static void open(HttpServletRequest request,HttpServletResponse response,String userId,String systemId,String traceId,String parentSpanId) throws Exception {
		open(request,response,userId,systemId,traceId,parentSpanId,"");
	}
	
	public static void open(HttpServletRequest request,HttpServletResponse response,String userId,String systemId,String traceId,String parentSpanId,String parentServiceName) throws Exception {
		String allowTokenAppkeyLlogin = ConfigUtil.getConfig("token.appkey.login");
		// Stays false unless the user id comes from an app key rather than a token; it is copied
		// onto the person context.
		boolean appKeyUserFlag=false;
		HashMap<String, String> tokenDataMap = new HashMap<>();
		P_OrgPersonContext personContext = null;
		ThreadValueObject threadObj =  AppContext.getThreadValueObject();
		threadObj.setRequest(request);
		threadObj.setResponse(response);
		// An explicit userId wins; otherwise a user already set in this thread's context is kept.
		if(StringUtils.isBlank(userId)) {
			userId = AppContext.getUserId();
		}
		if(request != null) {
			boolean isLoginUrl = false;
			String url = RequestUtil.getRequestUrl(request);
			// The URL counts as a login URL if it ends with any configured entry; login URLs skip
			// token lookup so an unauthenticated login request is not resolved.
			for(String loginUrl:getLoginUrls()) {
				if(url.toLowerCase().endsWith(loginUrl)) {
					isLoginUrl=true;
				}
			}
			if(StringUtils.isBlank(userId) && !isLoginUrl) {
				tokenDataMap = LoginValidationService.getDataFromToken(request);
				if(tokenDataMap != null) {
					userId = tokenDataMap.get("userId");
				}else if(allowTokenAppkeyLlogin.equals("true")) {
					tokenDataMap = new HashMap<>();
					userId = LoginValidationService.getUserIdFromAppKey(request);
					if(StringUtils.isNotBlank(userId)) {
						appKeyUserFlag = true;
					}
				}
			}
			// Headers only fill values the caller left blank.
			if(StringUtils.isBlank(traceId)) {
				traceId = request.getHeader("traceid");
			}
			if(StringUtils.isBlank(parentSpanId)) {
				parentSpanId = request.getHeader("spanid");
			}
			if(StringUtils.isBlank(parentServiceName)) {
				parentServiceName = request.getHeader("servicename");
			}
		}
		if(StringUtils.isNotBlank(userId)) {
			// For an explicit or existing user the map is empty, so the props value passed is
			// null.
			personContext = getOrgPersonLogic().getPersonContext(userId,tokenDataMap.get("props"));
			personContext.setAppKeyUserFlag(appKeyUserFlag);
		}else {
			userId = PersonUtil.ANONYMOUS;
			personContext = new P_OrgPersonContext();
			personContext.setUserId(userId);
			personContext.setUserName(userId);
		}
		
		threadObj.setUserId(userId);
		threadObj.setUserName(personContext.getUserName());
		threadObj.setUserContext(personContext);

		String currentSpanId = "";
		if(StringUtils.isBlank(traceId)) {
			traceId = DocumentUtil.getNewDocumentId();
		}
		// With no parent, this is a root span "0" and the parent is "". With parent header "0.3",
		// the current span becomes "0.3" and the parent becomes "0"; with a value that has no dot,
		// such as "0", both stay "0".
		if(StringUtils.isBlank(parentSpanId)) {
			parentSpanId = "";
			currentSpanId = "0";
		}else{
			currentSpanId = parentSpanId;
			int spos=parentSpanId.lastIndexOf(".");
			   if(spos != -1) {
				   parentSpanId = parentSpanId.substring(0,spos);
			   }
		}
		threadObj.setTraceId(traceId);
		threadObj.setParentSpandId(parentSpanId);
		threadObj.setSpanId(currentSpanId);
		threadObj.setParentServiceName(parentServiceName);
		if(AppContext.getDebug()){
			LogUtil.debug("当前登录用户为:" + personContext.getUserId() + "=" + personContext.getUserName());
			if(personContext.getRolesCode() != null) {
				LogUtil.debug(AppContext.getUserId()  + "所具有的角色" + personContext.getRolesCode().toString());
			}
			if(personContext.getPermissionId() != null) {
				LogUtil.debug(AppContext.getUserId()  + "所具有的权限" + personContext.getPermissionId().toString());
			}
			if(personContext.getSuperAppIds() != null) {
				LogUtil.debug(AppContext.getUserId()  + "具有管理权限的应用" + personContext.getSuperAppIds().toString());
			}
		}
	}
	
	public static void close(){
		HashMap<String,Connection> connMap = AppContext.getThreadValueObject().getConnMap();
		if(connMap != null){
			// Covers both the shared connections and the extra ones keyed "id#hash" by
			// getNewConnection.
			for(String key : connMap.keySet()){
				Connection conn = connMap.get(key);
				if(conn != null){
					RdbUtil.closeConn(conn);
				}
			}
		}
		// Removing the thread-local lets the next AppContext call on this thread start with a new
		// ThreadValueObject.
		AppContext.getThreadLocalContext().remove();
	}
}
