/*
 * Reads Spring web mapping annotations by reflection and turns them into BSON Documents that
 * describe endpoints and their parameters. getMethodParamsAnnotation walks every annotation on
 * every parameter and hands each one to the private matcher, returning the first Document that
 * matches the requested parameter name. getClassRequestMappingAnnotation gives the class-level URL
 * prefix. getRequestMappingAnnotation gives a method's URL, HTTP method, media types and name from
 * the first mapping annotation it finds. All methods are static and keep no state between calls.
 */
package cn.dornetec.framework.core.scan;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Callers typically combine the class prefix from getClassRequestMappingAnnotation with the
 * method's mapUrl, then call getMethodParamsAnnotation once per parameter name.
 */
public class ScanSpringAnnotation {

	/**
	 * 获取方法参数的注解信息
	 * @param method 方法反射
	 * @param paramsName 参数名称
	 * @return 返回参数的相关注解信息
	 * @throws Exception 异常
	 */
	public static Document getMethodParamsAnnotation(Method method,String paramsName) throws Exception{
		
		// The outer array has one entry per parameter in declaration order, and each inner array
		// may be empty, so index i lines up with parameterClassTypes[i].
		Annotation[][] parameterAnnotations = method.getParameterAnnotations();//获取参数注解
		java.lang.reflect.Type[] parameterTypes = method.getGenericParameterTypes();//获得方法的参数类型
		Class<?>[] parameterClassTypes = method.getParameterTypes();//获得方法的参数类型
		
	    //循环每个参数注解
		if(parameterAnnotations.length>0){
			// Parameters are scanned left to right and the first match wins. For example,
			// (@RequestParam("id") String a, @PathVariable("id") String b) with paramsName "id"
			// gives {required:true, in:"query"}.
			for (int i = 0; i < parameterAnnotations.length; i++) {
				int parameterAnnotationCount = parameterAnnotations[i].length;	
				//循环当前参数的每个注解
				if(parameterAnnotationCount>0){
					for ( int j = 0; j < parameterAnnotationCount; j++) {
						Document doc = getParamsJsonByMethodAnnotations(parameterAnnotations[i][j],parameterClassTypes[i],paramsName);
						if(doc!=null){
							return doc;
						}
					}
				}
			}
		}else{
			// A method with no parameters returns null, just as a method whose parameters never
			// match the name does.
			return null;
		}

		return null;
	}
	
	//获取方法中参数的信息
	@SuppressWarnings("unused")
	private static Document getParamsJsonByMethodAnnotations(Annotation parameterAnnotationItem,Class<?> parameterTypesItem,String paramsName) throws Exception {	
		// Dispatch compares the annotation's simple class name, ignoring case, and then casts to
		// the Spring type.
		String annType = parameterAnnotationItem.annotationType().getSimpleName();
		if(annType.equalsIgnoreCase(RequestParam.class.getSimpleName())){
			RequestParam requestParam =  (RequestParam) parameterAnnotationItem;
			// Either the name or the value attribute may carry the parameter name, so both are
			// compared with paramsName.
			if(requestParam!=null&&(requestParam.name().equals(paramsName) ||requestParam.value().equals(paramsName) )){
				Document doc = new Document();
				// The required key is written only when true, so its absence means the parameter
				// is optional.
				if(requestParam.required()){
					doc.put("required",true);
				}
				// A blank default value is left out of the Document.
				if(StringUtils.isNotBlank(requestParam.defaultValue())){
					doc.put("defaultValue",requestParam.defaultValue());
				}
				// RequestParam maps to "query" and PathVariable to "path". Any other annotation
				// falls through to null, so the caller moves on.
				doc.put("in","query");
				return doc;
			}
		}else if(annType.equalsIgnoreCase(PathVariable.class.getSimpleName())){
			PathVariable pathVariable =  (PathVariable) parameterAnnotationItem;
			if(pathVariable!=null&&(pathVariable.name().equals(paramsName) || pathVariable.value().equals(paramsName) )){
				Document doc = new Document();
				if(pathVariable.required()){
					doc.put("required",true);
				}
				doc.put("in","path");
				return doc;
			}	
		}	
		return null;

	}
	
	/**
	 * 获取类的映射url注解
	 * 
	 * @param requestMappingClazz requestMappingClazz
	 * @return 返回类的映射url注解
	 */
	public static String getClassRequestMappingAnnotation(Class<?> requestMappingClazz) {
		// Only a RequestMapping placed on the class is read. A class without it yields an empty
		// prefix.
		RequestMapping classRequestMapping = requestMappingClazz.getAnnotation(RequestMapping.class);
		if (classRequestMapping != null) {
			// This join uses no separator, so value {"/a","/b"} becomes "/a/b". The path attribute
			// is used only when value joins to blank.
			String classMappingUrl = StringUtils.join(classRequestMapping.value());
			if (StringUtils.isBlank(classMappingUrl)) {
				classMappingUrl = StringUtils.join(classRequestMapping.path());
			}
			return classMappingUrl;
		}
		return "";
	}
	
	/**
	 * 获取方法的RequestMapping信息
	 * 
	 * @param method method
	 * @return 返回方法的RequestMapping信息
	 */
	public static Document getRequestMappingAnnotation(Method method) {
		// One Document is shared by all branches. The branches are tried in order: RequestMapping,
		// GetMapping, PostMapping, PutMapping, DeleteMapping, and the first annotation present
		// returns.
		Document mdoc = new Document();
		
		if (method.getAnnotation(RequestMapping.class)!=null){//用requestMapping标注的方法信息
			
			RequestMapping requestMapping = method.getAnnotation(RequestMapping.class);
			if(requestMapping!=null) {
				// Several URLs are joined with commas, so {"/a","/b"} gives "/a,/b".
				String requestMappingUrl  =StringUtils.join(requestMapping.value(),",");
				if(StringUtils.isNotBlank(requestMappingUrl)) {
					mdoc.put("mapUrl",requestMappingUrl);
				}
				
				// path is written after value, so when both are set, path overwrites mapUrl.
				String requestPathUrl  =StringUtils.join(requestMapping.path(),",");
				if(StringUtils.isNotBlank(requestPathUrl)) {
					mdoc.put("mapUrl",requestPathUrl);
				}
				
				// The RequestMethod constants are joined by name, e.g. "GET,POST". With no method
				// restriction, methodType is left out.
				String requestMappingMethod  =StringUtils.join(requestMapping.method(),",");
				if(StringUtils.isNotBlank(requestMappingMethod)) {
					mdoc.put("methodType",requestMappingMethod);
				}
				
				String consumes  =StringUtils.join(requestMapping.consumes(),",");
				if(StringUtils.isNotBlank(consumes)) {
					mdoc.put("consumes",consumes);
				}
				
				String produces  =StringUtils.join(requestMapping.produces(),",");
				if(StringUtils.isNotBlank(produces)) {
					mdoc.put("produces",produces);
				}
				
				// The mapping's name attribute is stored under configName.
				String requestMappingName = requestMapping.name();
				if(StringUtils.isNotBlank(requestMappingName)) {
					mdoc.put("configName",requestMappingName);
				}
			}
			// A RequestMapping with every attribute empty still returns an empty Document, not
			// null.
			return mdoc;
		}
		
		if (method.getAnnotation(GetMapping.class)!=null){
			
			GetMapping requestMapping = method.getAnnotation(GetMapping.class);
			
			if(requestMapping!=null) {
				if(StringUtils.isNotBlank(StringUtils.join(requestMapping.value(),","))) {
					mdoc.put("mapUrl",StringUtils.join(requestMapping.value(),","));
				}
				
				if(StringUtils.isNotBlank(StringUtils.join(requestMapping.path(),","))) {
					mdoc.put("mapUrl",StringUtils.join(requestMapping.path(),","));
				}	
				
				// The shortcut annotations fix the HTTP method, so methodType is always set here,
				// unlike the RequestMapping branch.
				mdoc.put("methodType","GET");			
				
				if(StringUtils.isNotBlank(StringUtils.join(requestMapping.consumes(),","))) {
					mdoc.put("consumes",StringUtils.join(requestMapping.consumes(),","));
				}
				
				if(StringUtils.isNotBlank(StringUtils.join(requestMapping.produces(),","))) {
					mdoc.put("produces",StringUtils.join(requestMapping.produces(),","));
				}
				
				String requestMappingName = requestMapping.name();
				if(StringUtils.isNotBlank(requestMappingName)) {
					mdoc.put("configName",requestMappingName);
				}
			}

			return mdoc;
		}
		
		
		if (method.getAnnotation(PostMapping.class)!=null){
			
			PostMapping requestMapping = method.getAnnotation(PostMapping.class);
			
			if(requestMapping!=null) {
				if(StringUtils.isNotBlank(StringUtils.join(requestMapping.value(),","))) {
					mdoc.put("mapUrl",StringUtils.join(requestMapping.value(),","));
				}
				
				if(StringUtils.isNotBlank(StringUtils.join(requestMapping.path(),","))) {
					mdoc.put("mapUrl",StringUtils.join(requestMapping.path(),","));
				}	
				
				// As in the GET branch, POST is written whatever the other attributes hold.
				mdoc.put("methodType","POST");			
				
				if(StringUtils.isNotBlank(StringUtils.join(requestMapping.consumes(),","))) {
					mdoc.put("consumes",StringUtils.join(requestMapping.consumes(),","));
				}
				
				if(StringUtils.isNotBlank(StringUtils.join(requestMapping.produces(),","))) {
					mdoc.put("produces",StringUtils.join(requestMapping.produces(),","));
				}
				
				String requestMappingName = requestMapping.name();
				if(StringUtils.isNotBlank(requestMappingName)) {
					mdoc.put("configName",requestMappingName);
				}
			}

			return mdoc;
		}
		
		
		if (method.getAnnotation(PutMapping.class)!=null){
			PutMapping requestMapping = method.getAnnotation(PutMapping.class);
			
			if(requestMapping!=null) {
				if(StringUtils.isNotBlank(StringUtils.join(requestMapping.value(),","))) {
					mdoc.put("mapUrl",StringUtils.join(requestMapping.value(),","));
				}
				
				if(StringUtils.isNotBlank(StringUtils.join(requestMapping.path(),","))) {
					mdoc.put("mapUrl",StringUtils.join(requestMapping.path(),","));
				}	
				
				// The PUT branch follows the same order of steps, so path still overrides value
				// for mapUrl.
				mdoc.put("methodType","PUT");			
				
				if(StringUtils.isNotBlank(StringUtils.join(requestMapping.consumes(),","))) {
					mdoc.put("consumes",StringUtils.join(requestMapping.consumes(),","));
				}
				
				if(StringUtils.isNotBlank(StringUtils.join(requestMapping.produces(),","))) {
					mdoc.put("produces",StringUtils.join(requestMapping.produces(),","));
				}
				
				String requestMappingName = requestMapping.name();
				if(StringUtils.isNotBlank(requestMappingName)) {
					mdoc.put("configName",requestMappingName);
				}
			}

			return mdoc;
		}
		
		
		if (method.getAnnotation(DeleteMapping.class)!=null){
			DeleteMapping requestMapping = method.getAnnotation(DeleteMapping.class);
			
			if(requestMapping!=null) {
				if(StringUtils.isNotBlank(StringUtils.join(requestMapping.value(),","))) {
					mdoc.put("mapUrl",StringUtils.join(requestMapping.value(),","));
				}
				
				if(StringUtils.isNotBlank(StringUtils.join(requestMapping.path(),","))) {
					mdoc.put("mapUrl",StringUtils.join(requestMapping.path(),","));
				}	
				
				// The DELETE branch is the last one tried before the method gives up.
				mdoc.put("methodType","DELETE");			
				
				if(StringUtils.isNotBlank(StringUtils.join(requestMapping.consumes(),","))) {
					mdoc.put("consumes",StringUtils.join(requestMapping.consumes(),","));
				}
				
				if(StringUtils.isNotBlank(StringUtils.join(requestMapping.produces(),","))) {
					mdoc.put("produces",StringUtils.join(requestMapping.produces(),","));
				}
				
				String requestMappingName = requestMapping.name();
				if(StringUtils.isNotBlank(requestMappingName)) {
					mdoc.put("configName",requestMappingName);
				}
			}

			return mdoc;
		}
		
		
		
		
		// null means the method carries none of the five mapping annotations. Callers must tell
		// this apart from an empty Document.
		return null;
	}

}
