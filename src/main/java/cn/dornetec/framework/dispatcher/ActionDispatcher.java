/*
 * Handles one API request from end to end. It refuses service until initialization has succeeded,
 * lets a global strategy or the RequestInit plugin stage answer early or rewrite the URL, and
 * resolves the URL and method to a route through ControllerDispatcher. It then sets the request
 * charset and AppContext state, and runs the BeforeServiceExecution, controller, and
 * AfterServiceExecution steps in that order, rendering whichever DocAndView wins. Failures go to
 * the ServiceRunException stage. Matched requests always end with the ServiceRunFinally stage, and
 * the thread manager is closed on every path. run() drives execute() for asynchronous requests.
 */
package cn.dornetec.framework.dispatcher;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.config.service.ApplicationConfigCacheUtil;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.AppThreadManager;
import cn.dornetec.framework.core.context.ServletInitApplication;
import cn.dornetec.framework.core.params.QueryParamsParser;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.scsplugs.service.ServiceControlStrategy;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * Action服务处理器<br>
 * 通过接口URL地址执行表达式类请求路由器
 * 
 * <pre>
 *    执行器流程
 * 1.检查系统是否初始化完毕,执行请求初始化控制策略.
 * 2.初始化服务上下文配置参数,主要是解析查询条件.
 * 3.根据requestUrl获取路由配置
 * 4.获取路由配置中配置的对象类并执行对应的方法.
 * 5.执行完毕返回
 * </pre>
 */
public class ActionDispatcher implements Runnable {

	/**
	 * RESTCloud未初始化完毕时提示
	 */
	private String notInitDataErrorMsg = "The system has not been initialized yet. API is not allowed to be invoked";
	/**
	 * 当未找到任何的API服务配置项时的提示信息
	 */
	private String defaulttipfor404 = "未匹配到任何API(?=>?)请确认URL和Method是否正确!";

	
	/**
	 * Supplies the request and response to run() and is completed there, so only instances built
	 * with the two-argument constructor can be run.
	 */
	private AsyncContext asyncContext;

	/**
	 * Passed to execute as url; if it is blank, execute falls back to the URL taken from the
	 * request.
	 */
	private String requestUrl;
	
	/**
	 * Leaves both fields null, so an instance built this way is usable only through execute(),
	 * never through run().
	 */
	public ActionDispatcher() {
	}
	
	public ActionDispatcher(AsyncContext asyncContext,String requestUrl) {
		this.asyncContext = asyncContext;
		this.requestUrl = requestUrl;
	}
	
	/**
	 * 实现异步业务服务接口处理,当在接口类型为异步方式时,启用这种方式，接收异步请求.<br>
	 */
	@Override
	public void run() {
		HttpServletRequest request = (HttpServletRequest) asyncContext.getRequest();
		HttpServletResponse response = (HttpServletResponse) asyncContext.getResponse();
		try {
			// An empty method makes execute use the request's HTTP method, and a null context
			// document makes it parse parameters from the request. With returnFlag false, the view
			// writes to the response.
			this.execute(request, response,false,this.requestUrl,"",null);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The async request is completed in finally, so it also ends when execute throws an
			// IOException.
			asyncContext.complete();
		}
	}
	
	/**
	 * 外部API调用
	 * 
	 * @param request 外部请求输入值
	 * @param response 输出值
	 */
	public String execute(HttpServletRequest request, HttpServletResponse response,boolean returnFlag,String url,String method,Document contextDocument) throws IOException {
		String responseBody = "";
		long startTime=System.currentTimeMillis();
		// The same start time feeds totalTime and startTime in the ServiceRunFinally stage.
		AppContext.getContextMap().put("action_starttime", startTime);
		// Stays 0 unless the BeforeServiceExecution stage passes. The catch block resets it to 0,
		// so ServiceRunFinally sees 1 only for runs that got past that stage and did not throw.
		int success=0;
		DocAndView docAndView=null;
		P_ActionUrlConfigEntry actionConfigEntry=null;
		if(StringUtils.isBlank(method)) {
			method=request.getMethod();
		}
		// Shared across the strategy stages. RequestInit may put a "requestUrl" entry here to
		// reroute the request, and finally clears the map and reuses it for timing data.
		HashMap<String,Object> extParams=new HashMap<String,Object>();
		try {
			//获取请求目标URL或uri
			if(StringUtils.isBlank(url)) {
				url= RequestUtil.getRequestUrl(request);
			}
			//系统未初始化,不允许响应rest方法
			if (!ServletInitApplication.getInitSuccessFlag()) {
				String errormsg = this.notInitDataErrorMsg;
				LogUtil.info(errormsg+"=>"+url);
				// This path returns before actionConfigEntry is set, so finally skips the
				// ServiceRunFinally stage but still closes the thread manager.
				String str = "{state:false,msg:\"" + errormsg + "\"}";
				if (response != null) {
					response.getWriter().println(str);
				}
				return str;
				
			} else {
				//判断是否属于debug请求
				if(request.getQueryString()!=null) {
					// A plain substring test, so debugService=true anywhere in the query string
					// turns on debug logging.
					boolean debug=request.getQueryString().indexOf("debugService=true")!=-1;
					if(debug) {
						AppContext.setDebug(true);
						LogUtil.debug("*******请求开始地址为("+method+"=>" + RequestUtil.getRequestFullUrl(request)+")将根据此url查找对应的服务配置信息**********");
					}
				}
				AppContext.setRequest(request);
				AppContext.setResponse(response);
				//强制跳转
				docAndView=GlobalControlStrategy.requestInit(url);
				if(docAndView !=null) {
					return this.goToViewDispatcher(docAndView, returnFlag);
				}else {
					//系统初始完毕后，调用请求初始化ScsPlug接口
					docAndView=ServiceControlStrategy.checkServiceStrategy(url,null,"RequestInit",null,extParams);
					if(!docAndView.getIsSuccess()) {
						responseBody = this.goToViewDispatcher(docAndView,returnFlag);
						return responseBody;
					}
					// A RequestInit plugin can replace the URL used for route lookup and for every
					// later stage.
					Object returnRequestObj=extParams.get("requestUrl");
					if(returnRequestObj!=null) {
						url=returnRequestObj.toString();
					}
				}
				// 读取多个匹配接口配置服务
				actionConfigEntry = ControllerDispatcher.getServiceConfigByRequestUrl(url,method);
				// 1.判断是否找到对应的服务配置文件信息
				if (actionConfigEntry == null) {
					// If no custom 404 page is configured, the default tip is filled with method
					// and url. In both cases the view carries response code 404.
					String error404 = ConfigUtil.getConfig("Error404");
					if (StringUtils.isBlank(error404)) {
						String tip = LogUtil.formatStr(this.defaulttipfor404, new Object[] { method, url });
						docAndView = ViewUtil.getErrorView(tip, 404, 404);
					} else {
						docAndView = ViewUtil.getHtmlView(error404);
					}
					docAndView.setResponseCode(404);
					responseBody = this.goToViewDispatcher(docAndView,returnFlag);
					return responseBody;
				}
				
				//获取request编码
				String contentType =request.getHeader("content-type");
				// The charset comes from the Content-Type header first, then the route's consumes
				// value, then the request.charset setting (default utf-8). The Servlet API applies
				// setCharacterEncoding only if it runs before parameters are read, so this step
				// must stay ahead of parameter parsing.
				if(contentType==null) {
					contentType="";
				}
				String charset=RequestUtil.getCharsetFromContentType(contentType);
				if(StringUtils.isBlank(charset)){
					charset=RequestUtil.getCharsetFromContentType(actionConfigEntry.getConsumes());
				}
				if(StringUtils.isBlank(charset)){
					charset=ConfigUtil.getConfig("request.charset", "utf-8");
				}
				request.setCharacterEncoding(charset);
				AppContext.setCharset(charset);
				
				//打开线程管理器
				AppThreadManager.open(request, response);
				//获得参数列表
				if(contextDocument==null) {
					// A caller-supplied context document is used as is, and request parameters are
					// not parsed.
					contextDocument = RequestUtil.requestParameterMapToDocument(request, actionConfigEntry);
				}
				//请求中的参数的类型与RequestBody或约定的不一致进行兼容处理
				RequestParamCompatibleUtil.compatible(actionConfigEntry,request,contentType,contextDocument);
				//存入服务上下文
				AppContext.setContextDocument(contextDocument);
				//初始化解析分页查询参数
				QueryParamsParser.initQueryParamter(url, actionConfigEntry);
				//存入上下文
				AppContext.setServiceConfig(actionConfigEntry);
				//存入appid
				AppContext.setAppId(actionConfigEntry.getAppId());
				//读取应用配置属性
				P_ApplicationConfigEntry applicationConfigEntry=ApplicationConfigCacheUtil.getApplicationConfig(actionConfigEntry.getAppId());
				// The response data key is set only when the route's application has a cached
				// config.
				if(applicationConfigEntry!=null){
					AppContext.setResponseDataKey(applicationConfigEntry.getDataKey());
				}
				//存入事务
				AppContext.setTransaction(actionConfigEntry.getTransaction());
				
				// State "2" turns on debug logging for this request even without
				// debugService=true.
				if (actionConfigEntry.getState().equals("2")) {
					AppContext.setDebug(true);
					LogUtil.debug("匹配到的API配置为:" + actionConfigEntry.getMapUrl() + " version:" + actionConfigEntry.getVersion());
				}
				if (AppContext.getDebug()) {
					LogUtil.debug("RequestParameterMap原始请求参数为:" + JsonUtil.map2json(request.getParameterMap()));
					LogUtil.debug("原始请求头Header=" + RequestUtil.getHeaders());
					LogUtil.debug("系统读取Url请求参数为=" + AppContext.getInGetParamsMap());
					LogUtil.debug("系统读取Post请求参数为=" + AppContext.getInPostParamsMap());
					if(AppContext.getRequestBody()!=null) LogUtil.debug("RequestBody请求参数长度为=" + AppContext.getRequestBody().length());
					LogUtil.debug("本次请求traceId为=" + AppContext.getTraceId());
				}
				// *********************服务执行前控制策略****************************
				docAndView = ServiceControlStrategy.checkServiceStrategy(url,actionConfigEntry,"BeforeServiceExecution",null,extParams);
				if (AppContext.getDebug()) {
					LogUtil.debug("服务执行前控制策略结果=" + docAndView.toJson());
				}
				// A failed check returns its own view, and the controller never runs, so success
				// stays 0.
				if (!docAndView.getIsSuccess()) {
					responseBody = this.goToViewDispatcher(docAndView,returnFlag);
					return responseBody;
				}
				success=1;
				
				// *********************Controller服务执行****************************
				docAndView = ControllerDispatcher.executeControllerBean(actionConfigEntry,url);
				
				// ********************服务执行后控制策略****************************
				DocAndView strategyDocAndView = ServiceControlStrategy.checkServiceStrategy(url,actionConfigEntry,"AfterServiceExecution",docAndView, extParams);
				// A failing after-execution check replaces the controller's view in the response.
				// docAndView still holds the controller's result, and that result is what
				// ServiceRunFinally receives.
				if (!strategyDocAndView.getIsSuccess()) {
					responseBody = this.goToViewDispatcher(strategyDocAndView,returnFlag);
				}else {
					responseBody = this.goToViewDispatcher(docAndView,returnFlag);
				}
				return responseBody;
			}
		} catch (Exception e) {
			// Marks every uncommitted change for rollback before the exception stages run.
			AppContext.setRollBack(true);//回滚所有未提交的数据
			success=0;
			ExceptionUtil.log(e);
			try {
				HashMap<String,Object> paramsMap=new HashMap<String,Object>();
				paramsMap.put("exception", e);
				// The exception is passed to the ServiceRunException stage. If that stage fails,
				// its view is the response; otherwise the code falls through to the default error
				// text. Errors thrown by the stage itself are only logged.
				docAndView = ServiceControlStrategy.checkServiceStrategy(url,actionConfigEntry,"ServiceRunException",null,paramsMap);
				if(!docAndView.getIsSuccess()) {
					responseBody = this.goToViewDispatcher(docAndView,returnFlag);
					return responseBody;
				}
			} catch (Exception e2) {
				ExceptionUtil.log(e2);
			}
			
			String msg = ExceptionUtil.exception2String(e);
			// The 500 status and message are written only when output goes to the response. The
			// message is returned either way.
			if (!returnFlag && response != null) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				response.getWriter().println(msg);
			}
			return msg;
		} finally {
			try {
				// ********************服务执行结果控制策略****************************
				if(actionConfigEntry!=null) {
					long endTime=System.currentTimeMillis();
					long totalTime=endTime-startTime;
					if (AppContext.getDebug()) {
						LogUtil.debug("totalTime=" + totalTime);
					}
					extParams.clear();
					extParams.put("totalTime", totalTime);
					extParams.put("startTime", startTime);
					extParams.put("success", success);
					extParams.put("responseBody", responseBody);
					ServiceControlStrategy.checkServiceStrategy(url,actionConfigEntry,"ServiceRunFinally",docAndView,extParams);
				}
			} catch (Exception e) {
				LogUtil.info("服务执行异常:" + e.getMessage());
			} finally {
				// Nested in finally, so it runs on every path, including the early returns that
				// happen before open() is called.
				AppThreadManager.close();
			}
			if (AppContext.getDebug()) {
				LogUtil.debug("******************服务请求处理结束****************************");
			}
		}
	}

	//跳转到视图处理器
	private String goToViewDispatcher(DocAndView docAndView,boolean returnStringFlag) throws Exception{
		// Sets whether the view returns its output as a string, then runs the view and passes its
		// result back.
		docAndView.setReturnString(returnStringFlag);
		return docAndView.executeView();
	}
	
}
