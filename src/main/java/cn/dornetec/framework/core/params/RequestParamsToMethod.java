/*
 * Builds the argument array for a reflective call to a named service method from the current HTTP
 * request. getObjectMethodPathParams walks each parameter in order. A parameter annotated GetParam
 * or GetBean goes to addParamsObjToMethodParams; any other goes to
 * addPraramsObjToMethodFromParamConfig, which uses the service's configured parameter entries.
 * Both helpers append to one shared list, so each value's array position depends on every earlier
 * parameter having appended exactly one value. Values come from AppContext request state: the raw
 * body, request parameters, uploaded files (which parserFileItem2Flile writes to disk) and the
 * servlet request and response.
 */
package cn.dornetec.framework.core.params;

import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.core.annotation.rest.GetBean;
import cn.dornetec.framework.core.annotation.rest.GetParam;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.container.BeanContainer;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * HTTP请求参数转换为Java方法参数
 *
 */
public class RequestParamsToMethod {
	
	/**
	 * 根据Java方法，获得对应参数数组
	 * @param beanObj
	 * @param methodName
	 * @param isRequestBody
	 * @param allServiceParamsList
	 * @return
	 * @throws Exception 
	 */
	public static Object[] getObjectMethodPathParams(Object beanObj,String methodName,boolean isRequestBody,List<P_ActionUrlParamsConfigEntry> allServiceParamsList) throws Exception {
		// Stays empty when the service takes no body input, so every startsWith check on it in the
		// helpers is false.
		String requestBody = "";
		if (isRequestBody) {
			requestBody = AppContext.getRequestBody();
			// A blank body only aborts when the service config requires one, and the result is
			// null, the same value returned for a method with no parameters.
			if (StringUtils.isBlank(requestBody) && AppContext.getServiceConfig().getRequestBodyRequired()) {
				LogUtil.info("提示:服务"+AppContext.getServiceConfig().getMapUrl()+"参数中配置了RequestBody不能为空值,Client请求内容不能为空值!");
				return null;
			}
		}
		List<Object> methodParamsObjList = new ArrayList<Object>();
		List<Method> allMethods = BeanUtil.getAllMethods(beanObj);
		for (Method method : allMethods) {
			// Methods are matched by name only, so every method with this name adds its parameters
			// to the same list.
			if (methodName.equals(method.getName())) {
				Annotation[][] parameterAnnotations = method.getParameterAnnotations();
				Class<?>[] parameterTypes =  method.getParameterTypes();
				Type[] types = method.getGenericParameterTypes();
				// There is one annotation row per parameter, so j indexes parameterTypes and types
				// alike.
				if (parameterAnnotations.length > 0) {
					for (int j = 0; j < parameterAnnotations.length; j++) {
						int length = parameterAnnotations[j].length;
						boolean isGetParamAndGetBeanAnnontion = false;
						if (length > 0) {
							for (int k = 0; k < length; k++) {
								Annotation parameterAnnotationItem = parameterAnnotations[j][k];								
								String annType = parameterAnnotationItem.annotationType().getSimpleName();
								// Matching is by simple name ignoring case, so any annotation type
								// named GetParam or GetBean counts, whatever its package.
								if (annType.equalsIgnoreCase(GetParam.class.getSimpleName()) || annType.equalsIgnoreCase(GetBean.class.getSimpleName())) {
									isGetParamAndGetBeanAnnontion = true;
									addParamsObjToMethodParams(beanObj,methodName,methodParamsObjList,isRequestBody,parameterAnnotationItem,parameterTypes[j],types[j],requestBody);
								}
							}
						}
						// Parameters with neither annotation, including those with only other
						// annotations, are resolved from the configured entries.
						if (!isGetParamAndGetBeanAnnontion) {
							addPraramsObjToMethodFromParamConfig(j,beanObj,method,types[j],methodParamsObjList,isRequestBody,parameterTypes[j],requestBody, allServiceParamsList);
						}
					}
				}
			}
		}
		// An empty list gives null rather than an empty array.
		if (methodParamsObjList.size() > 0) {
			return methodParamsObjList.toArray();
		}
		return null;
	}
	
	
	/**
	 * 根据参数配置情况，获得需要参数并加入等待传参列表中
	 * @param j
	 * @param beanObj
	 * @param method
	 * @param argType
	 * @param methodParamsObjList
	 * @param isRequestBody
	 * @param parameterTypesItem
	 * @param requestBody
	 * @param allServiceParamsList
	 * @throws Exception
	 */
	private static void addPraramsObjToMethodFromParamConfig(int j,Object beanObj,Method method,Type argType, 
			List<Object> methodParamsObjList,boolean isRequestBody,Class<?> parameterTypesItem,String requestBody, List<P_ActionUrlParamsConfigEntry> allServiceParamsList) throws Exception {
		//Java方法参数转字符串
		int order = j + 1;//参数按实际方法中配置的位置排序，从1开始计数
		// Branches below compare this simple name ignoring case, so any class named List,
		// Document, File, FileItem or HttpServletRequest takes that branch regardless of package.
		String paramType = parameterTypesItem.getSimpleName();
		if (BeanUtil.isBaseDataType(parameterTypesItem)) {
			if (!isRequestBody) {
				int x = 0;
				// x is the entry's 1-based position. An entry with a positive order is used only
				// when it equals this parameter's order, and that ends the search. An entry
				// without one is used when its position matches, e.g. j=1 takes the second entry.
				// If nothing matches, no value is appended for this parameter.
				for (P_ActionUrlParamsConfigEntry paramsConfigObj : allServiceParamsList) {
					x ++;
					if (paramsConfigObj.getOrder() > 0) {
						if (paramsConfigObj.getOrder() == order) {
							String paramValue = RequestUtil.getString(paramsConfigObj.getFieldId());
							methodParamsObjList.add(CommonUtil.getValueByObjectType(paramType,paramValue));
							return;
						}
					} else {//没有配置参数注解的情况下，按服务接口配置中的参数顺序，获取参数列表
						if (x == j+1) {
							String paramValue = RequestUtil.getString(paramsConfigObj.getFieldId());
							methodParamsObjList.add(CommonUtil.getValueByObjectType(paramType,paramValue));
						}
					}
				}
			}else {
				//java方法中以@RequestBody注解，并且参数类型为基本数据类型
				//只处理只有基本类型数据，且只有一个参数的情况
				methodParamsObjList.add(CommonUtil.getValueByObjectType(paramType,requestBody));
			}
		} else if (paramType.equalsIgnoreCase("List")) {
			String className = "";
			String classPath = "";
			// The cast assumes the List parameter declares a type argument; for a raw List argType
			// is a Class and the cast throws ClassCastException.
			Type[] typeArgs = ((ParameterizedType)argType).getActualTypeArguments();//得到泛型类型数组
			for(Type typeItem : typeArgs){
				// toString of a class argument carries a kind prefix, e.g. "class a.b.Order":
				// cutting after the space gives classPath a.b.Order, and the text after the last
				// dot gives className Order.
				classPath = typeItem.toString();
				int spos = classPath.indexOf(" ");
				if (spos != -1) {
					classPath = classPath.substring(spos + 1,classPath.length());
				}
				spos = classPath.lastIndexOf(".");
				className = classPath.substring(spos + 1,classPath.length());
				break;
				//仅处理参数泛型为一个类的情况，不对其它情况进行处理
			}
			List<?> listParamsObj = null;
			if (className.equalsIgnoreCase("fileitem")) {
				listParamsObj = RequestUtil.getUploadFileItems();				
			}else if (className.equalsIgnoreCase("file")) {
				listParamsObj = parserFileItem2Flile();
			}else if (className.equalsIgnoreCase("Document")) {
				// The body is not trimmed, so surrounding whitespace fails the array check; on
				// failure only an error is logged and a null list is still appended.
				if (requestBody.startsWith("[") && requestBody.endsWith("]")) {//json数组格式
					listParamsObj = JsonUtil.jsonArray2docs(requestBody);
				}else {
					LogUtil.error("","错误:"+beanObj.getClass().getName()+"RequestBody请求字符串必须为json数组格式[{},{}]");
				}
			}else {//自定义封装类
				//从bean容器中获得对应的类
				Object paramObj = null;
				// The bean or loaded object only supplies its class as the element type for
				// docs2Beans.
				if (BeanFactory.isExistsBeanByClassPath(classPath)) {
					paramObj = BeanFactory.getBeanByClassPath(classPath);
				}else {
					paramObj = ClassLoaderUtil.getObjectByJvm(classPath);
				}
				if (requestBody.startsWith("[") && requestBody.endsWith("]")) {//json数组格式
					List<Document> dc = JsonUtil.jsonArray2docs(requestBody);
					listParamsObj = DocumentUtil.docs2Beans(dc, paramObj.getClass());
				}else {
					LogUtil.error("","错误:"+beanObj.getClass().getName()+"RequestBody请求字符串必须为json数组格式[{},{}]");
				}
			}
			// Appended even when null, so this parameter still takes one slot.
			methodParamsObjList.add(listParamsObj);
		}else {
			Object paramObj = null;
			if (paramType.equalsIgnoreCase("fileitem")) {
				// Only the first uploaded item is passed.
				paramObj = RequestUtil.getUploadFileItems().get(0);
			}else if (paramType.equalsIgnoreCase("file")) {
				// parserFileItem2Flile writes every uploaded item to disk, though only the first
				// File is passed.
				paramObj = parserFileItem2Flile().get(0);
			}else if (paramType.equalsIgnoreCase("Document")) {//把Request里面的所有参数转Document对象
				//如果是RequestBody方式请求,requestBody是json字符串，不需要转换
				if (isRequestBody) {
					// Trimming first lets a body with surrounding whitespace pass; anything but a
					// single JSON object aborts the whole argument build with an exception.
					requestBody = requestBody.trim();
					if (!requestBody.startsWith("{") || !requestBody.endsWith("}")) {
						throw new Exception("请求字符串必须为一个json字符串");
					}
					paramObj = JsonUtil.json2doc(requestBody);
				} else {
					// Without body input, all request parameters are gathered into one Document.
					paramObj = RequestUtil.getContextDocument();
				}
			}else if (paramType.equalsIgnoreCase("HttpServletRequest")) {
				// Servlet objects are taken from AppContext for the current request.
				paramObj = AppContext.getRequest();
			}else if (paramType.equalsIgnoreCase("HttpServletResponse")) {
				paramObj = AppContext.getResponse();
			}else {//自定义封装类
				//从bean容器中获得对应的类
				String beanId = paramType;
				String classPath = parameterTypesItem.getName();//Java类的完整路径，包含包名、类名
				if (BeanFactory.isExistsBeanByClassPath(classPath)) {
					paramObj = BeanFactory.getBean(classPath);
				}else {
					// Class.newInstance needs an accessible no-argument constructor, otherwise it
					// throws.
					paramObj = parameterTypesItem.newInstance();
				}
				//判断配置如果是RequestBody方式请求,将该json字符串转换JavaBean
				if (isRequestBody && requestBody.trim().startsWith("{") && requestBody.trim().endsWith("}")) {
					paramObj = JsonUtil.json2Bean(requestBody.trim(), paramObj.getClass());
				}else {
					//将Request里面的所有参数转JavaBean
					DocumentUtil.doc2Bean(RequestUtil.getContextDocument(), paramObj);
				}
			}
			methodParamsObjList.add(paramObj);
		}
	}
	
	/**
	 * 解析HTTP请求中上传到服务器端的文件列表，返回Java可处理的文件列表
	 * @return
	 * @throws Exception
	 */
	private static List<File> parserFileItem2Flile()throws Exception{
		// Each item is stored under baseDir/<appId>/<yyyyMM>/, and the directory is created when
		// absent.
		List<FileItem> fileItems = AppContext.getInFileParamsList();
		List<File> files = new ArrayList<>();
		for (FileItem fileItem : fileItems) {
			String baseDir = AttachmentUtil.getAttachmentBaseDir(AttachmentUtil.RESOURCEPATH);
			String monthNum = DateTimeUtil.getNow("yyyyMM");
			String fileDir = baseDir + "/"+AppContext.getAppId()+"/"+monthNum+"/";
			File dir = new File(fileDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String fileName = fileItem.getName();
			if (fileName != null) {
				//只保留文件名，去掉客户端传入的路径部分
				fileName = new File(fileName).getName();
			}
			File newFile = new File(fileDir + fileName);
			// When the name is already taken, a random UUID subdirectory keeps the original file
			// name without overwriting the earlier file.
			if (newFile.exists()) {
				//同名文件已存在时，放入独立子目录，保留原文件名
				newFile = new File(fileDir + UUID.randomUUID().toString() + "/" + fileName);
				newFile.getParentFile().mkdirs();
			}
			// The returned list follows the order of the uploaded items.
			fileItem.write(newFile);
			files.add(newFile);
		}
		return files;
	}
	
	/**
	 * 给方法参数赋值
	 * @param beanObj
	 * @param methodName
	 * @param paramsObjList
	 * @param isRequestBody
	 * @param parameterAnnotationItem
	 * @param parameterTypesItem
	 * @param argType 参数的泛型类型,List参数由它得到元素类型
	 * @param requestBody
	 * @throws Exception
	 */
	private static void addParamsObjToMethodParams(Object beanObj,String methodName,List<Object> paramsObjList,boolean isRequestBody,Annotation parameterAnnotationItem,Class<?> parameterTypesItem,Type argType, String requestBody) throws Exception {
		// Like the caller, this compares simple names ignoring case.
		String annType = parameterAnnotationItem.annotationType().getSimpleName();
		String paramType = parameterTypesItem.getSimpleName();
		if (annType.equalsIgnoreCase(GetParam.class.getSimpleName())) {
			GetParam pathParam = (GetParam)parameterAnnotationItem;
			if (pathParam != null) {
				String pathParamName = pathParam.value();
				// The value is read by the annotation's name and converted from text by the
				// parameter's simple type name.
				String paramValue = RequestUtil.getString(pathParamName);
				paramsObjList.add(CommonUtil.getValueByObjectType(paramType,paramValue));
			}
			return;
		}
		if (annType.equalsIgnoreCase(GetBean.class.getSimpleName())) {
			GetBean getBeanParam = (GetBean)parameterAnnotationItem;
			if (getBeanParam != null) {
				Object paramObj = null;
				String beanId = getBeanParam.value();
				// A named bean must exist or an exception is thrown; without a name the class path
				// decides where the object comes from.
				if (StringUtils.isNotBlank(beanId)) {
					paramObj = BeanFactory.getBean(beanId);
					if (paramObj == null) {
						throw new Exception("根据beanid="+beanId+"找不到相应的Java Bean配置");
					}
				}else {
					String classPath = parameterTypesItem.getName();//Java类的完整路径，包含包名、类名
					if (paramType.equalsIgnoreCase("List")) {//List参数取其元素的类
						// getTypeName gives the bare class name, e.g. a.b.Order, without the
						// "class " prefix that the config path strips.
						classPath = ((ParameterizedType)argType).getActualTypeArguments()[0].getTypeName();
					}
					// Existence is checked through BeanContainer, but the bean is fetched through
					// BeanFactory.
					if (BeanContainer.isExistsBeanByClassPath(classPath)) {
						paramObj = BeanFactory.getBeanByClassPath(classPath);
					}else if (paramType.equalsIgnoreCase("List")) {
						paramObj = ClassLoaderUtil.getObjectByJvm(classPath);
					}else {
						paramObj = parameterTypesItem.newInstance();
					}
				}
				
				if (paramType.equalsIgnoreCase("List")) {
					List<?> listParamsObj = null;
					// The element class is taken from paramObj, so with a named bean that bean's
					// class becomes the element type; the body is not trimmed.
					if (requestBody.startsWith("[") && requestBody.endsWith("]")) {//json数组格式
						List<Document> dc = JsonUtil.jsonArray2docs(requestBody);
						listParamsObj = DocumentUtil.docs2Beans(dc, paramObj.getClass());
					}else {//其它格式暂不处理
						LogUtil.error("","错误:"+beanObj.getClass().getName()+"使用@GetBean注解方法"+methodName+"的List<?>参数时,参数值必须是json数组字符串格式[{},{}]");
					}
					// A null list is appended when the body is not an array, so the slot is kept.
					paramsObjList.add(listParamsObj);
				}else {//自定义封装类
					//判断如果是RequestBody方式请求,将该json字符串转换JavaBean
					if (isRequestBody && requestBody.startsWith("{") && requestBody.endsWith("}")) {
						paramObj = JsonUtil.json2Bean(requestBody, paramObj.getClass());
					}else {
						//将Request里面的所有参数转JavaBean
						DocumentUtil.doc2Bean(RequestUtil.getContextDocument(), paramObj);
					}
					paramsObjList.add(paramObj);
				}
				
			}
		}
	}
	
}
