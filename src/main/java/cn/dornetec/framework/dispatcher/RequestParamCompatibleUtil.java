/*
 * Reshapes the incoming request parameters according to the API config's compatibility flag. Flag
 * 2 turns URL-encoded form fields into a JSON request body. Flag 1 spreads a top-level JSON body
 * into POST form parameters and the context document. Any value other than 0, 1 or 2 parses the
 * body into the context document for REST or WebService configs that take a body. Flag 0 changes
 * nothing.
 */
package cn.dornetec.framework.dispatcher;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 请求参数兼容性策略
 */
public class RequestParamCompatibleUtil {
	public static void compatible(P_ActionUrlConfigEntry actionConfigEntry,HttpServletRequest request,String contentType,Document contextDocument) throws Exception {
		//2:form参数转换为body提交,1:body中的json转换为form参数(注意只能是一维数据转换)
		if(actionConfigEntry.getRequestCompatibleFlag()==2) {
			form2body(actionConfigEntry, request,contentType, contextDocument);
		}else if(actionConfigEntry.getRequestCompatibleFlag()==1) {
			body2form(actionConfigEntry, request,contentType, contextDocument);
		}else if(actionConfigEntry.getRequestCompatibleFlag()!=0){
			String apiConfigType=actionConfigEntry.getConfigType();
			// A blank config type is treated as REST.
			if(StringUtils.isBlank(apiConfigType)) apiConfigType="REST";
			if(actionConfigEntry.getRequestBodyFlag()&&(apiConfigType.equals("REST")||apiConfigType.equalsIgnoreCase("WEBSERVICE"))){
				//请求body提交,将Request Body直接转换为Document放入上下文,用户可以在应用代码中获取
				if(contentType.indexOf("multipart/form-data")==-1) {
					String requestBody=AppContext.getRequestBody();
					//转换到contextDocument
					RequestUtil.requestBodyToDocument(requestBody, contextDocument);
				}
			}
		}
	}
	
	/**
	 * Description:form转换为json
	 * @param actionConfigEntry
	 * @param request
	 * @param contentType
	 * @param contextDocument
	 */
	private static void form2body(P_ActionUrlConfigEntry actionConfigEntry,HttpServletRequest request,String contentType,Document contextDocument) {
		// Applies only when the config expects a body but the client sent a URL-encoded form; any
		// other combination returns unchanged.
		if(actionConfigEntry.getRequestBodyFlag()&&contentType.startsWith("application/x-www-form-urlencoded")){
			 HashMap<String,String> postMap=new HashMap<String,String>();
        	 for(String key:AppContext.getRequest().getParameterMap().keySet()){
        		 // Parameters come from AppContext's request, not from the request argument.
        		 // Repeated fields are comma-joined, so a=1&a=2 becomes "1,2".
        		 postMap.put(key, StringUtils.join(AppContext.getRequest().getParameterMap().get(key), ","));
        	 }
        	 //将form表单参数转换为json字符串放入body
        	 AppContext.getRequestBody();
        	 // Replaces the body with a flat JSON object whose values are all strings.
        	 AppContext.setRequestBody(JsonUtil.map2json(postMap));
        	 if(AppContext.getDebug()) {
        		 LogUtil.debug("form提交参数已转换为json字符串并设置到body提交中");
        	 }
		}else {
			return;
		}
	}
	
	/**
	 * Description:json转换为form
	 * @param actionConfigEntry
	 * @param request
	 * @param contentType
	 * @param contextDocument
	 * @throws Exception
	 */
	private static void body2form(P_ActionUrlConfigEntry actionConfigEntry,HttpServletRequest request,String contentType,Document contextDocument) throws Exception {
		// Applies only when the config expects form parameters but the client sent JSON.
		if(actionConfigEntry.getRequestBodyFlag()==false&&contentType.startsWith("application/json")) {
			//前台是提交Body参数方式,而back-end方法却选为POST FORM表单,兼容处理:要兼容Body参数(防止含有\n\t等关键字符串,因此需要重新通过Document处理一遍)
			String body=AppContext.getRequestBody().trim();
        	if(StringUtils.isNotBlank(body)) {
        		// Each top-level key becomes a form parameter, with its value converted to a
        		// string.
        		Document bodydoc=JsonUtil.json2doc(body);
        		for(String key:bodydoc.keySet()) {
					AppContext.getInPostParamsMap().put(key, DocumentUtil.getString(bodydoc, key));
        		}
        		//同时将body的键值对放入contextDocument中,以便后面获取
        		contextDocument.putAll(bodydoc);
        		if(AppContext.getDebug()) {
					LogUtil.debug("Body提交的json参数已兼容转换为form键值对参数:"+body);
        		}
        	}
		}
	}
}
