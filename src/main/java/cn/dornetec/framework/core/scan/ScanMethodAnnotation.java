/*
 * Reflects over a class and its methods to build one BSON Document for each public method that
 * carries RestConfig or a Spring request mapping. Each document describes the method's URL, HTTP
 * method, media types, request body, transaction flag, categories, model, permissions, view, auth
 * type, parameters and responses. getMethodAllAnnotations drives the scan and calls
 * getMethodParamsAnnotation and getMethodRestResponsesAnnotation for each selected method,
 * attaching their lists under paramsDocs and responseDocs. Class-level annotations are read once
 * and act as defaults or prefixes that method-level ones override or extend. Spring mapping data
 * read through ScanSpringAnnotation is an alternative source and is merged over the custom values.
 */
package cn.dornetec.framework.core.scan;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestAsync;
import cn.dornetec.framework.core.annotation.rest.RestAuthType;
import cn.dornetec.framework.core.annotation.rest.RestCategoryIds;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestModelId;
import cn.dornetec.framework.core.annotation.rest.RestPermissions;
import cn.dornetec.framework.core.annotation.rest.RestRequestBody;
import cn.dornetec.framework.core.annotation.rest.RestResponse;
import cn.dornetec.framework.core.annotation.rest.RestResponses;
import cn.dornetec.framework.core.annotation.rest.RestTransaction;
import cn.dornetec.framework.core.annotation.rest.RestViewId;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.CommonUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds only static methods and keeps no state between calls, so each scan rebuilds its documents
 * from the annotations.
 */
public class ScanMethodAnnotation {
	/**
	 * Returns documents in the order BeanUtil.getAllMethods yields methods. A class with no
	 * qualifying method gives an empty list, never null.
	 */
	public static List<Document>  getMethodAllAnnotations(Class<?> cls) throws Exception
	{
		// Class-level annotations are read once here and reused for every method below, as
		// defaults, prefixes or extra values.
		RestConfig classRestConfig = cls.getAnnotation(RestConfig.class);
		RestTransaction  classRestTransaction = cls.getAnnotation(RestTransaction.class);
		Transactional  springClassRestTransaction = cls.getAnnotation(Transactional.class);
		RestCategoryIds classRestCategoryIds = cls.getAnnotation(RestCategoryIds.class);
		RestModelId classRestModelIds = cls.getAnnotation(RestModelId.class);
		RestPermissions classRestPermissions = cls.getAnnotation(RestPermissions.class);
		String appId = "";
		String beanId = "";
		BeanConfig beanAnnotation = cls.getAnnotation(BeanConfig.class);
		// Without BeanConfig, appId and beanId stay empty strings in every document.
		if(beanAnnotation!=null)
		{
			appId = beanAnnotation.appId();
			beanId = beanAnnotation.beanId();
		}
		List<Document> methodRestConfigDocs = new ArrayList<Document>();
		List<Method> methods = BeanUtil.getAllMethods(cls);
        for (Method method : methods) 
        {
        	{
        		// Apart from final and synchronized, the modifiers must equal PUBLIC exactly, so a
        		// method declared public static is skipped along with non-public ones.
        		if((method.getModifiers()&~(Modifier.FINAL|Modifier.SYNCHRONIZED))!=Modifier.PUBLIC)
        		{
        			continue;
        		}
        		
        		String mapUrl = "";
        		String httpMethodType = "";
        		String configName = "";
        		String methodAppId = "";
        		String configId = "";
        		String produces = "";
        		String consumes = "";
        		String remark = "";
        		String tags = "";
        		String props = "";
        		String version="";
        		boolean deprecated = false;
        		// The Spring mapping is fetched before the skip check because a method counts as
        		// an endpoint if it has either RestConfig or a Spring request mapping.
        		Document springmapdoc = ScanSpringAnnotation.getRequestMappingAnnotation(method); 
           		RestConfig methodRestConfig = method.getAnnotation(RestConfig.class);
           		if(methodRestConfig==null&&springmapdoc==null)
           		{
           			continue;
           		}
           		// RestConfig fills the locals when present. springmapdoc is still merged into mdoc
           		// further down, so when both exist its keys replace the matching RestConfig
           		// values.
           		if(methodRestConfig!=null)
           		{
           			mapUrl = methodRestConfig.url();
           			httpMethodType = methodRestConfig.method();
           			configName = methodRestConfig.configName();
           			methodAppId = methodRestConfig.appId();
           			configId = methodRestConfig.configId();
           			produces = methodRestConfig.produces();
           			consumes = methodRestConfig.consumes();
           			remark = methodRestConfig.remark();
           			tags = methodRestConfig.tags();
           			deprecated = methodRestConfig.deprecated();
           			version = methodRestConfig.version();
           			props = methodRestConfig.props();
           		}
           		else if(springmapdoc!=null)
           		{
           			mapUrl = springmapdoc.getString("mapUrl");
           			httpMethodType = springmapdoc.getString("methodType");
           			consumes = springmapdoc.getString("consumes");
           			produces = springmapdoc.getString("produces");
           			configName = springmapdoc.getString("configName");
           		}
           		// Blank produces and consumes fall back to JSON in UTF-8 and to any type. These
           		// defaults go into the locals and can still be replaced by the Spring merge below.
           		if(StringUtils.isBlank(produces))
           		{
           			produces =  "application/json;charset=utf-8";
           		}
           		if(StringUtils.isBlank(consumes))
           		{
           			consumes =  "*/*";
           		}
           		Document mdoc = new Document();
           		mdoc.put("beanId", beanId);
           		mdoc.put("beanMethodName", method.getName());
           		mdoc.put("mapUrl", mapUrl);
           		// A method-level appId overrides the class BeanConfig appId. The resolved value is
           		// also stamped onto every parameter document.
           		if(StringUtils.isBlank(methodAppId))
           		{
           			methodAppId = appId;
           		}
           		mdoc.put("appId", methodAppId);
           		mdoc.put("configName", configName);
           		mdoc.put("configId", configId);
           		mdoc.put("methodType", httpMethodType);
           		mdoc.put("produces", produces);
           		mdoc.put("consumes", consumes);
           		mdoc.put("remark", remark);
           		mdoc.put("tags", tags);
           		mdoc.put("deprecated", deprecated);
           		mdoc.put("version", version);
           		mdoc.put("mapUrl", mapUrl);
           		mdoc.put("props", props);
           		if(springmapdoc!=null)
           		{
           			// Merged after the individual puts, so any key the Spring document carries
           			// replaces the value set above.
           			mdoc.putAll(springmapdoc);
           		}
           		RestRequestBody methodRestRequestBody = method.getAnnotation(RestRequestBody.class);
           		if(methodRestRequestBody!=null)
           		{
           			mdoc.put("requestBodyFlag", true);
           			mdoc.put("requestBodyRequired", methodRestRequestBody.required());
           			mdoc.put("requestBodyDataType", methodRestRequestBody.type());
               		// A cls equal to RestRequestBody.class is treated as unset. The schema
               		// reference is chosen in this order: class name, then beanId, then modelId,
               		// else an empty string.
               		if(methodRestRequestBody.cls()!=RestRequestBody.class)
               		{
               			mdoc.put("requestBodySchemaRef", methodRestRequestBody.cls().getName());
               		}
               		else if(StringUtils.isNotBlank(methodRestRequestBody.beanId()))
               		{
               			mdoc.put("requestBodySchemaRef", methodRestRequestBody.beanId());
               		}
               		else if(StringUtils.isNotBlank(methodRestRequestBody.modelId()))
               		{
               			mdoc.put("requestBodySchemaRef", methodRestRequestBody.modelId());
               		}
               		else
               		{
               			mdoc.put("requestBodySchemaRef", "");
               		}
           		}
           		else
           		{
           			// Only requestBodyFlag is written when the annotation is missing; the other
           			// requestBody keys are absent rather than defaulted.
           			mdoc.put("requestBodyFlag", false);
           		}
           		
           		RestAsync restAsync = method.getAnnotation(RestAsync.class);
           		if(restAsync!=null)
           		{
           			// syncFlag appears only when RestAsync is declared on the method.
           			mdoc.put("syncFlag", restAsync.value());
           		}
           		
               	// A Spring class mapping takes precedence over the RestConfig class url as the
               	// prefix. For example, prefix /api and method mapUrl /list give /api/list. The
               	// method part is read back from mdoc, so a merged Spring mapUrl is the one that
               	// gets prefixed.
               	String springClassMapUrl = ScanSpringAnnotation.getClassRequestMappingAnnotation(cls);
               	if(classRestConfig!=null&&StringUtils.isNotBlank(classRestConfig.url())||StringUtils.isNotBlank(springClassMapUrl))
               	{
               		String url = "";
               		if(StringUtils.isNotBlank(springClassMapUrl))
               		{
               			url = springClassMapUrl+mdoc.getString("mapUrl");
               		}
               		else
               		{
                       	url = classRestConfig.url()+mdoc.getString("mapUrl");
               		}
                   	mdoc.put("mapUrl", url);	
               	}
               	if(classRestConfig!=null)
               	{
               		// Class tags are put before method tags, and the combined string is passed
               		// through splitAsSet and joined again. For example, a,b and b,c become a, b
               		// and c, in whatever order the returned Set iterates.
               		if(StringUtils.isNotBlank(classRestConfig.tags()))
               		{
               			tags = classRestConfig.tags()+","+tags;
               			Set<String> setArray  = CommonUtil.splitAsSet(tags);
               			tags = StringUtils.join(setArray, ",");
               			mdoc.put("tags", tags);	
               		}
               	}
               	
               	// The transaction flag comes from the method RestTransaction, then the class
               	// RestTransaction, else false. A Spring Transactional on the class then forces
               	// true regardless of either.
               	RestTransaction methodRestTransaction = method.getAnnotation(RestTransaction.class);
               	if(methodRestTransaction!=null)
               	{
               		mdoc.put("transaction", methodRestTransaction.value());
               	}
               	else if(classRestTransaction!=null)
               	{
               		mdoc.put("transaction", classRestTransaction.value());
               	}
               	if(methodRestTransaction==null&&classRestTransaction==null)
               	{
               		mdoc.put("transaction", false);
               	}               	
               	if(springClassRestTransaction!=null)
               	{
               		mdoc.put("transaction", true);
               	}               	
               
               	// Category ids combine the class and method values rather than one overriding the
               	// other. With only a method value, the string starts with a comma before being
               	// normalised by splitAsSet and join. categoryId is written only when the result is
               	// non-blank.
               	String categoryIds = "";
               	RestCategoryIds methodRestCategoryIds = method.getAnnotation(RestCategoryIds.class);
               	if(classRestCategoryIds!=null&&StringUtils.isNotBlank(classRestCategoryIds.value()))
               	{
               		categoryIds = classRestCategoryIds.value();
               	}
               	if(methodRestCategoryIds!=null&&StringUtils.isNotBlank(methodRestCategoryIds.value()))
               	{
               		categoryIds+=","+methodRestCategoryIds.value();
               	}
               	if(StringUtils.isNotBlank(categoryIds))
               	{
               	    Set<String> setArray  = CommonUtil.splitAsSet(categoryIds);
           		    categoryIds = StringUtils.join(setArray, ",");
               		mdoc.put("categoryId", categoryIds);
               	}
               	
           		
               	// modelId, and permissionIds below, follow method-over-class precedence. Each is
               	// left out entirely when neither level declares it.
               	RestModelId methodRestModelIds = method.getAnnotation(RestModelId.class);
               	if(methodRestModelIds!=null)
               	{
               		mdoc.put("modelId", methodRestModelIds.value());
               	}
               	else if(classRestModelIds!=null)
               	{
               		mdoc.put("modelId", classRestModelIds.value());
               	}
               	
               	RestPermissions methodRestPermissions = method.getAnnotation(RestPermissions.class);
               	if(methodRestPermissions!=null)
               	{
               		// Permission ids are stored as a list split on commas, not as the raw string.
               		mdoc.put("permissionIds", CommonUtil.splitAsList(methodRestPermissions.value(),","));
               	}
               	else if(classRestPermissions!=null)
               	{
               		mdoc.put("permissionIds", CommonUtil.splitAsList(classRestPermissions.value(),","));
               	}
               	
               	
               	RestViewId methodViewId = method.getAnnotation(RestViewId.class);
                if(methodViewId!=null)
                {
                	mdoc.put("viewId", methodViewId.value());
                }
                
                RestAuthType restAuthType = method.getAnnotation(RestAuthType.class);
                if(restAuthType!=null)
                {
                	// The auth type is parsed from a string. A non-numeric value throws
                	// NumberFormatException, which nothing here catches, so it ends the scan of
                	// the whole class.
                	mdoc.put("authType", Integer.parseInt(restAuthType.value()));
                }
                
           		List<Document> paramsDocs=ScanMethodAnnotation.getMethodParamsAnnotation(method, methodAppId);
         	    // Both helpers return an empty list rather than null, so paramsDocs and
         	    // responseDocs are always set, possibly empty.
         	    if(paramsDocs!=null)
         	    {
         	    	mdoc.put("paramsDocs", paramsDocs);
         	    }
            
            	
            	List<Document>  restResponsesDocs = ScanMethodAnnotation.getMethodRestResponsesAnnotation(method);
         	    if(restResponsesDocs!=null)
         	    {
         	    	mdoc.put("responseDocs", restResponsesDocs);
         	    }
         	    methodRestConfigDocs.add(mdoc);         	    
        	}
        }
		return methodRestConfigDocs;
	}
	/**
	 * Turns each Param inside the method's Params annotation into a document, in declaration
	 * order. Returns an empty list when Params is absent. Each document carries the method's
	 * resolved appId.
	 */
	public static List<Document> getMethodParamsAnnotation(Method method,String methodAppId) throws Exception
	{
		
		List<Document> paramsDocs = new ArrayList<Document>();
		Params params = method.getAnnotation(Params.class);
		if(params==null)
		{
			return paramsDocs;
		}
		Param[] paramArray = params.value();
		// i counts from 1 for each parameter. It becomes sortNum, and also order when the
		// annotation's order is 0: params with orders 0, 5, 0 get orders 1, 5, 3.
		int i = 0;
		for (Param param : paramArray) 
		{
			i++;
			Document pdoc = new Document();
			int order = param.order();
			if(param.order()==0)
			{
				order = i;
			}
			pdoc.put("fieldId", param.id());
			pdoc.put("fieldName", param.name());
			pdoc.put("fieldType", param.type());		
			pdoc.put("validateBeanId", param.validateBeanId());
			pdoc.put("validateBeanArgs", param.validateBeanArgs());
			pdoc.put("tip", param.tip());
			pdoc.put("required", param.required());
			pdoc.put("breakFlag", param.isBreak());
			pdoc.put("enCode", param.enCode());
			pdoc.put("order", order);
			pdoc.put("sampleValue", param.sampleValue());
			pdoc.put("defaultValue", param.defaultValue());
			pdoc.put("in", param.in());
			pdoc.put("errorCode", param.errorCode());			
			pdoc.put("maxLength", param.maxLength());
			pdoc.put("minLength", param.minLength());
			pdoc.put("remark", param.remark());
			pdoc.put("hidden", param.hidden());
			pdoc.put("sortNum",i);
			pdoc.put("appId",methodAppId);
			//增加对Spring注解的支持
			Document  spdoc = ScanSpringAnnotation.getMethodParamsAnnotation(method, param.id());
			if(spdoc!=null)
			{
				pdoc.putAll(spdoc);				
			}
			paramsDocs.add(pdoc);
		}
		return paramsDocs;
	}
	/**
	 * Builds one document for each RestResponse in the method's RestResponses, in declaration
	 * order. Returns an empty list when the container annotation is absent.
	 */
	public static List<Document> getMethodRestResponsesAnnotation(Method method) throws Exception
	{
		List<Document>  restResponsesDocs = new ArrayList<Document>();
		RestResponses restResponses = method.getAnnotation(RestResponses.class);
		if(restResponses==null)
		{
			return restResponsesDocs;
		}
		RestResponse[] responseArray = restResponses.value();
		for (RestResponse restResponse : responseArray) 
		{
			Document pdoc = new Document();
			pdoc.put("code", restResponse.code());
			pdoc.put("message", restResponse.message());
			pdoc.put("description", restResponse.description());
			pdoc.put("contentDataType", restResponse.type());
			// A cls equal to RestResponse.class counts as unset, and the reference is chosen as
			// class name, then beanId, then modelId. Unlike the request body, contentModelRef is
			// left out rather than set empty when none is given.
			if(restResponse.cls()!=RestResponse.class)
			{
				pdoc.put("contentModelRef", restResponse.cls().getName());;
			}
			else if(StringUtils.isNotBlank(restResponse.beanId()))
			{
				pdoc.put("contentModelRef", restResponse.beanId());
			}
			else if(StringUtils.isNotBlank(restResponse.modelId()))
			{
				pdoc.put("contentModelRef", restResponse.modelId());
			}
			restResponsesDocs.add(pdoc);
		}
		return 	restResponsesDocs;
	}	
}
