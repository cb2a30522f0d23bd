/*
 * Runs an aggregate service built from several child services and merges their outputs into one
 * JSON reply. executeJoinServer reads the child list from the current service config and loads
 * each child's config. It copies the parent's transaction and state onto each child and validates
 * the children that have no predecessor. callJoinService then runs the children in dependency
 * order, feeding each predecessor's JSON result into its dependents' request parameters.
 * AppContext's service config is switched to each child while it runs and is set back to the
 * parent afterwards. The reply's state is false if any child failed or never ran.
 */
package cn.dornetec.framework.dispatcher;

import cn.dornetec.framework.client.RedirectAPIClient;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 聚合服务分发类,比如A聚合了B,C,D三个服务,那么他可以同时执行3个服务,并且可以设置服务依赖
 * 这样A服务就是一个聚合请求的服务(相当于API网关)
 */
public class JoinServiceDispatcher {

	/**
	 * Fetched once, when the class is loaded, and shared by every call.
	 */
	private static IActionUrlConfigDao actionUrlConfigDao=BeanFactory.getBean(IActionUrlConfigDao.class);

	public static DocAndView executeJoinServer() throws Exception{
		StringBuilder jsonStr=new StringBuilder();
		P_ActionUrlConfigEntry actionConfigEntry=AppContext.getServiceConfig();
		// 获得聚合服务的请求参数
		String joinRestId=actionConfigEntry.getJoinRestId();
		// Each entry holds a "serviceId" and an optional comma-separated "prevServiceId" naming
		// the children that must run first.
		List<Document> docs=JsonUtil.jsonArray2docs(joinRestId);
		HashMap<String,Document> joinServiceConfigMap=new HashMap<String,Document>();//聚合服务的配置map:key-(聚合服务ID)
		List<P_ActionUrlConfigEntry> joinActionUrlConfigEntryList=new ArrayList<P_ActionUrlConfigEntry>();
		for(Document joinDoc:docs) {
			String serviceId=joinDoc.getString("serviceId");
			String prevServiceId=joinDoc.getString("prevServiceId");
			// A child whose config is not found is logged and left out of the map, so any child
			// that depends on it can never run.
			P_ActionUrlConfigEntry joinActionConfigEntry=actionUrlConfigDao.getRestById(serviceId);
			if(joinActionConfigEntry!=null) {
				joinServiceConfigMap.put(serviceId, joinDoc);
				//一级聚合网关服务配置信息要传递到子级服务配置中
				joinActionConfigEntry.setTransaction(actionConfigEntry.getTransaction());
				joinActionConfigEntry.setState(actionConfigEntry.getState());
				joinActionUrlConfigEntryList.add(joinActionConfigEntry);
				// A dependent's parameters come from its predecessors' output later, so validating
				// the incoming request against it would be meaningless.
				if(StringUtils.isNotBlank(prevServiceId)) {
					//表示该服务还有上级服务未执行,这时不检查参数
					continue;
				}
				String appId=joinActionConfigEntry.getAppId();
				String currentServerRunAppIds=ServerContext.getCurrentServerRunAppId();//服务器运行应用分发级别
				List<String> runAppIdsList=CommonUtil.splitAsList(currentServerRunAppIds, ",");
				// A blank run-app list means every app is in range. Skipping validation here does
				// not drop the child, because it was already added to the execution list.
				if(!StringUtils.isBlank(currentServerRunAppIds)&&!runAppIdsList.contains(appId)) {
					//表示当前服务所在的App不属于当前服务器运行的应用范围
					continue;
				}
				//参数有效性检查
	    		DocAndView docAndView=ValidateDispatcher.executeValidateBean(joinActionConfigEntry, AppContext.getContextDocument());
				// The first validation failure is returned at once, before any child has run.
				if(docAndView.getIsSuccess()==false) {	
					return docAndView;
				}
			}else {
				LogUtil.info("警告:"+actionConfigEntry.getMapUrl()+"中聚合的服务:"+joinDoc.toString()+"已经失效!");
				continue;
			}
		}
		int max=0;//最大依赖关系次数累计:用于控制其依赖层级关系
		HashMap<String,Document> joinServiceExecuteResult=new HashMap<String,Document>();
		//下面开始执行聚合服务的子服务
		callJoinService(joinServiceConfigMap,joinActionUrlConfigEntryList,joinServiceExecuteResult,max);
		//各个服务配置信息还原
		AppContext.setServiceConfig(actionConfigEntry);
		//开始收集聚合服务的执行结果
		String resultState="1";
		// Fewer results than children means some child was blocked by a missing or circular
		// dependency.
		if(joinServiceExecuteResult.size()!=joinActionUrlConfigEntryList.size()) {
			//有子服务因依赖失效或循环依赖未能执行
			resultState="0";
		}
		// HashMap order decides the key order in the reply, not the configured order. For example,
		// key "user" with result {"id":1} produces {"state":true,"user":{"id":1}}.
		for(String serviceId:joinServiceExecuteResult.keySet()) {
			Document resultDoc=joinServiceExecuteResult.get(serviceId);
			String returnJsonStr=resultDoc.getString("RESULTJSON");
			String key=resultDoc.getString("RESULTKEY");
			if(resultDoc.getString("RESULTSTATE").equals("0")) {
				resultState="0";
			}
			if(jsonStr.length()>0) jsonStr.append(",");
			jsonStr.append("\""+key+"\":"+returnJsonStr);
		}
		if(jsonStr.length()>0){
			if(resultState.equals("0")) {
				jsonStr.insert(0, "{\"state\":false,");
				jsonStr.append("}");
			}else {
				jsonStr.insert(0, "{\"state\":true,");
				jsonStr.append("}");
			}
		}else {
			// Reached when no child produced a result.
			jsonStr.append("{\"state\":false,\"msg\":\"Error can not find any service or service config error!\"}");
		}
		DocAndView docAndView=ViewUtil.getJsonView(jsonStr.toString());
		docAndView.setContentType(actionConfigEntry.getProduces());
		if(resultState.equals("0")) {
			// Result 0 marks the whole aggregate call as failed for the caller.
			docAndView.setResult(0);
		}
		return docAndView;
	}
	
	/**
	 * 按依赖关系逐层执行被聚合的子服务,每层递归执行依赖已满足的服务
	 */
	private  static void callJoinService(HashMap<String,Document> joinServiceConfigMap,List<P_ActionUrlConfigEntry> joinActionUrlConfigEntryList,HashMap<String,Document> joinServiceExecuteResult,int max) throws Exception {
		// Each call is one pass. It runs every child that has not run yet and whose predecessors
		// have all finished. Results are recorded at once, so a child can unblock a later child in
		// the same pass. For the list [C after B, B after A, A], pass 1 runs A, pass 2 runs B, and
		// pass 3 runs C.
		max=max+1;
		for(P_ActionUrlConfigEntry joinActionConfigEntry:joinActionUrlConfigEntryList) {
			if(joinServiceExecuteResult.containsKey(joinActionConfigEntry.getId())) {
				continue;
			}
			AppContext.setServiceConfig(joinActionConfigEntry);
			Document joinConfigDoc=joinServiceConfigMap.get(joinActionConfigEntry.getId());
			String prevServiceId=joinConfigDoc.getString("prevServiceId");
			boolean canExecuteServiceFlag=true;
			if(StringUtils.isBlank(prevServiceId)) {
				//没有被依赖,可以直接执行
				canExecuteServiceFlag=true;
			}else {
				//有被依赖,而且所有依赖均已执行过,这才判断真正可以执行
				String[] prevServiceIdArray=prevServiceId.split(",");
				for(String serviceId:prevServiceIdArray) {
					// A predecessor that is not in the config map can never finish, so this child
					// stays blocked and the check stops early.
					if(joinServiceConfigMap.get(serviceId)==null) {
						LogUtil.error(JoinServiceDispatcher.class, "聚合服务的依赖配置中有被依赖服务已经失效="+joinConfigDoc);
						canExecuteServiceFlag=false;
						break;
					}
					if(!joinServiceExecuteResult.containsKey(serviceId)) {
						//被依赖的服务尚未执行,这时候说明不能执行当前服务
						canExecuteServiceFlag=false;
						// The flag is already false, so the rest of the loop cannot set it back to
						// true.
						continue;
					}
				}
			}
			
			//可以执行
			if(canExecuteServiceFlag) { 
				Document requestParamsDocument=null;
				//证明该子服务有依赖
				if(StringUtils.isNotBlank(prevServiceId)){
					requestParamsDocument=new Document();
					//备份父类的扩展参数,用于子类重新放置子类的参数,而且不会影响父类现有的请求参数
					requestParamsDocument.putAll(AppContext.getContextDocument());
					String[] prevServiceIdArray=prevServiceId.split(",");//可依赖多个服务
					for(String serviceId:prevServiceIdArray) {
						Document paramsDoc=joinServiceExecuteResult.get(serviceId);
						/**
						 * 下面将前置Service的返回值作为当前Service的请求参数值(GET/POST)
						 */
						String returnJsonStr=paramsDoc.getString("RESULTJSON");
						// With several predecessors, each result is merged in list order; for a
						// body request each setRequestBody replaces the last, so the final
						// predecessor's JSON wins.
						if(joinActionConfigEntry.getMethodType().equalsIgnoreCase("get")) {
							AppContext.getInGetParamsMap().putAll(JsonUtil.json2map(returnJsonStr));
						}else if(joinActionConfigEntry.getMethodType().equalsIgnoreCase("post")) {
							if(joinActionConfigEntry.getRequestBodyFlag()) {
								joinActionConfigEntry.setBackendMethod("POST");
								AppContext.setRequestBody(returnJsonStr);//放置到requestBody处
						     }else {
						    	AppContext.getInPostParamsMap().putAll(JsonUtil.json2map(returnJsonStr));  
						     }
						}
					}
				}
				//触发调用
				String resultState="1";
				String returnJsonStr="";
				LogUtil.debug("准备调用聚合的API=>"+joinActionConfigEntry.getMapUrl());
				DocAndView docAndView=RedirectAPIClient.forward(joinActionConfigEntry,true);
				// Makes ViewDispatcher.execute return the view's text, which is stored as this
				// child's JSON result.
				docAndView.setReturnString(true);//强制返回字符串
				// The state is read before the view is rendered.
				resultState=String.valueOf(docAndView.getResult());
				returnJsonStr=ViewDispatcher.execute(docAndView);
				String serviceId=joinActionConfigEntry.getId();
				String key=joinActionConfigEntry.getConfigId();//可能用户会配置业务别名
				if(StringUtils.isBlank(key)) {
					key=serviceId;
				}
				Document resultdoc=new Document();
				resultdoc.put("RESULTKEY", key);
				resultdoc.put("RESULTJSON", returnJsonStr);
				resultdoc.put("RESULTSTATE", resultState);
				joinServiceExecuteResult.put(serviceId, resultdoc);
				if(requestParamsDocument!=null){
					//恢复扩展参数
					AppContext.getContextDocument().clear();
					AppContext.getContextDocument().putAll(requestParamsDocument);
				}
			}
		}
		// Stops the recursion after 60 passes. A cycle such as A after B and B after A, or a
		// missing predecessor, would otherwise make no progress and recurse without end.
		if(max>60) {
			//超出最大允许的依赖层级
			LogUtil.info("错误:聚合服务的依赖关系超过最大依赖层次60或者有相互依赖的关系!");
			return;
		}
		// Every child has a result, so no further pass is needed.
		if(joinServiceExecuteResult.size()==joinActionUrlConfigEntryList.size()) {
			return;
		}else {
			callJoinService(joinServiceConfigMap,joinActionUrlConfigEntryList,joinServiceExecuteResult,max);
		}
	}
}
