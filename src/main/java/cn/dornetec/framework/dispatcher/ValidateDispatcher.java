/*
 * Validates an incoming request against the per-parameter rules of an API's configuration. It
 * returns a success view, or an error view whose tip joins the failure messages.
 * executeValidateBean chooses between two modes. In body mode, the trimmed request body is parsed
 * as a JSON object or as an array of objects and merged with the URL parameters. In plain
 * parameter mode, the already built request document is used. Both modes lead to
 * executeParamsValidate, which walks the parameter configs and runs the required, length,
 * file-upload and custom-bean checks in turn, each appending to shared tip and error-code
 * builders. Each value is then rewritten in place by encodeFieldValue, and object or array
 * parameters with children are validated recursively.
 */
package cn.dornetec.framework.dispatcher;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.config.model.P_ServiceResponseConfigEntry;
import cn.dornetec.framework.core.base.IBaseValidateBean;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class ValidateDispatcher
{
	/**
	 * Error tip returned when JSON body mode gets a body not wrapped in braces; the array variant
	 * below is used for brackets.
	 */
	private static String jsonErrorMsg = "Body必须为JSON字符串,如果要传任意字符串可以在API的更多设置中进行配置!";
	private static String jsonArrayErrorMsg = "Body必须为JSON数组字符串,如果要传任意字符串可以在API的更多设置中进行配置!";
	
	/**
	 * Suffix appended to a field id when a required value is blank; also the fallback when the
	 * DefaultFieldEmptyTip setting is absent.
	 */
	private static String fieldDefaultNullTip = "不能为空!";
	
	/**
	 * Response code used for validation failures when no failing check contributed its own error
	 * code.
	 */
	private static int errCode = 400;
	
	/**
	 * The request-body flag on the service config decides whether parameters come from the raw
	 * body or from the request document passed in.
	 */
	public static DocAndView executeValidateBean(P_ActionUrlConfigEntry serviceConfig, Document requestDocument) throws Exception
	{
		
		List<P_ActionUrlParamsConfigEntry> paramConfigs = serviceConfig.getParamsBeans();
		
		boolean requestBodyFlag = serviceConfig.getRequestBodyFlag();
		
		/*
		 	如果Body传JSON字符串或数组
		 */
		if(requestBodyFlag)
		{
			return checkRequestBodyParam(serviceConfig,paramConfigs,requestDocument);
		}
		
		return executeParamsValidate(serviceConfig, paramConfigs, requestDocument);
	}
	
	
	
	/**
	 * @description Body传参模式的 JSON字符串或JSON数组 验证
	 */
	private static DocAndView checkRequestBodyParam(P_ActionUrlConfigEntry serviceConfig,List<P_ActionUrlParamsConfigEntry> listValidateConfig, Document requestDocument) throws Exception
	{
		
		// The body is trimmed first, so whitespace-only counts as blank and surrounding whitespace
		// does not defeat the bracket checks below.
		String requestBody = AppContext.getRequestBody().trim();
		
		if(StringUtils.isBlank(requestBody) && !serviceConfig.getRequestBodyRequired())
		{
			/* empty body passes validation when not required */
			return ViewUtil.getSuccessView("");
		}
		// A blank data type falls back to JSON; a type other than JSON or ARRAY skips all
		// structural checks and ends in a success view.
		String requestyBodyDataType = serviceConfig.getRequestBodyDataType();
		
		if(StringUtils.isBlank(requestyBodyDataType))
		{
			requestyBodyDataType = "JSON";
		}
		
		boolean requestBodyRequired = serviceConfig.getRequestBodyRequired();
		
		/*
		 	验证RequestBody是否为空
		 */
		if(requestBodyRequired && StringUtils.isBlank(requestBody))
		{
			return ViewUtil.getErrorView("RequestBody" + fieldDefaultNullTip);
		}
		
		DocAndView dv = null;
		
		/*
		 	验证JSON结构
		 */
		if(requestyBodyDataType.equalsIgnoreCase("JSON"))
		{
			// Only the first and last characters are checked, e.g. {"a":1} passes; actual parsing
			// is left to json2doc.
			if(!requestBody.startsWith("{") || !requestBody.endsWith("}"))
			{
				return ViewUtil.getErrorView(jsonErrorMsg);
			}
			
			//与JSON数组方式相同,合并URL中的参数(路径参数等)一起验证
			Document bodyDoc = DocumentUtil.json2doc(requestBody);
			// URL parameters are copied over the parsed body, so a key present in both ends with
			// the URL value, e.g. body {"id":1} with path id=2 validates id=2.
			bodyDoc.putAll(requestDocument);
			dv = executeParamsValidate(serviceConfig, listValidateConfig, bodyDoc);
			
		}else if(requestyBodyDataType.equalsIgnoreCase("ARRAY")){
			
			if(!requestBody.startsWith("[") || !requestBody.endsWith("]"))
			{
				return ViewUtil.getErrorView(jsonArrayErrorMsg);
			}
			
			// Each array element is validated separately, with the URL parameters merged into it.
			List<Document> requestDocs = JsonUtil.jsonArray2docs(requestBody);
			
			for(Document paramDoc : requestDocs)
			{
				paramDoc.putAll(requestDocument);
				
				dv = executeParamsValidate(serviceConfig, listValidateConfig, paramDoc);
				
				// Stops at the first failing element and returns its error view; otherwise dv
				// keeps the last element's success view.
				if(!dv.getIsSuccess())
				{
					break;
				}
			}
		}
		
		// Still null when the array is empty ([]) or the data type is unrecognised, and both cases
		// are treated as success.
		if(dv == null)
		{
			dv = ViewUtil.getSuccessView("");
		}
		
		return dv;
	}

	
	/**
	 * @description 根据配置执行验证
	 */
	private static DocAndView executeParamsValidate(P_ActionUrlConfigEntry serviceConfig,List<P_ActionUrlParamsConfigEntry> listValidateConfig, Document requestDocument) throws Exception
	{
		
		// A failed check sets this false, but unless the parameter's break flag is set the loop
		// continues so later parameters add their own messages.
		boolean validateStatus = true;
		
		// tip collects comma-separated messages and errorCode comma-separated codes; both are
		// passed to every check method, which append to them.
		StringBuilder tip = new StringBuilder();
		
		StringBuilder errorCode = new StringBuilder();
		
		DocAndView dv = null;
		
		for(P_ActionUrlParamsConfigEntry paramsConfigObj : listValidateConfig)
		{
			// When set, the first failing check of this parameter ends the whole loop, skipping
			// its remaining checks and all later parameters.
			boolean breakFlag = paramsConfigObj.getBreakFlag();
			
			/*
			 	Hidden=true,不验证
			 */
			if(paramsConfigObj.getHidden())
			{
				continue;
			}
			
			boolean temp;
			
			/*
		 		check required
		 	*/
			temp = checkRequired(paramsConfigObj, serviceConfig, tip, errorCode, requestDocument);
			
			if(!temp)
			{
				validateStatus = false;
				
				if(breakFlag)
				{
					break;
				}
			}
			
			// Unlike the required check, this adds no error code, so a length failure alone yields
			// the default response code.
			temp = checkParamLength(paramsConfigObj, serviceConfig, tip, errorCode,  requestDocument);
			
			if(!temp)
			{
				validateStatus = false;
				
				if(breakFlag)
				{
					break;
				}
			}
			
			/*
		 		check file upload, if required, at least one file must be uploaded
		 	*/
			temp = checkFileUpload(paramsConfigObj, serviceConfig, tip, errorCode,  requestDocument);
			
			if(!temp)
			{
				validateStatus = false;
				
				if(breakFlag)
				{
					break;
				}
			}
			
			/*
		 		check service use java class for validating
		 	*/
			temp = checkBeanIdValidate(paramsConfigObj, serviceConfig, tip, errorCode,  requestDocument);
			
			if(!temp)
			{
				validateStatus = false;
				
				if(breakFlag)
				{
					break;
				}
			}
			
			
			/*
			 	Value transform
			 */
			encodeFieldValue(paramsConfigObj,requestDocument);
			
			
			/*
			 	Level Param Process
			 */
			List<P_ActionUrlParamsConfigEntry> subChildren = paramsConfigObj.getChildren();
			
			if(subChildren != null)
			{
				// Children are checked only if the field is present and really holds a nested
				// document; a missing or differently typed value skips them.
				if(paramsConfigObj.getFieldType().equalsIgnoreCase("object") 
						&& requestDocument.containsKey(paramsConfigObj.getFieldId())
						&& (requestDocument.get(paramsConfigObj.getFieldId()) instanceof Document))
				{
					// A nested failure is returned at once, replacing any messages gathered so far
					// at this level; a nested success is ignored and the loop goes on.
					dv = executeParamsValidate(serviceConfig, subChildren, requestDocument.get(paramsConfigObj.getFieldId(),Document.class));
					
					if(dv.getIsError())
					{
						return dv;
					}
					
				}else if(paramsConfigObj.getFieldType().equalsIgnoreCase("array") 
						&& requestDocument.containsKey(paramsConfigObj.getFieldId())
						&& (requestDocument.get(paramsConfigObj.getFieldId()) instanceof List)){
					
					// Every item of the array is validated against the same child configs, and the
					// first failing item ends validation.
					List<Document> paramsDocs = requestDocument.getList(paramsConfigObj.getFieldId(), Document.class);
					
					for(Document paramsDocsItem : paramsDocs)
					{
						dv = executeParamsValidate(serviceConfig, subChildren, paramsDocsItem);
						
						if(dv.getIsError())
						{
							return dv;
						}
					}
				}
			}
		}
		
		if(!validateStatus)
		{
			// The response code comes from the first collected error code, e.g. "40101,40102"
			// gives 40101; with none collected the default 400 is kept.
			String errCodeStr = errorCode.toString();
			
			int responseCode = errCode;
			
			if(errCodeStr.indexOf(",") != -1)
			{
				int spos = errCodeStr.indexOf(",");
				responseCode =  Integer.parseInt(errCodeStr.substring(0,spos));
			}else if(StringUtils.isNotBlank(errCodeStr)){
				responseCode = Integer.parseInt(errCodeStr);
			}
			dv = ViewUtil.getErrorView(tip.toString(),responseCode);
		}else{
			dv = ViewUtil.getSuccessView("");
		}
		
		return dv;
	}

	
	/**
	 * @description 验证字段长度
	 */
	private static boolean checkParamLength(P_ActionUrlParamsConfigEntry paramsConfigObj,P_ActionUrlConfigEntry serviceConfig, StringBuilder tip, StringBuilder errorCode, Document requestDocument) throws Exception
	{
		boolean validateStatus = true;
		
		// A limit of 0 means no limit on that side, e.g. min 2 and max 0 rejects only values
		// shorter than 2.
		String fieldId = paramsConfigObj.getFieldId();
		
		String paramValue = DocumentUtil.getString(requestDocument,fieldId);
		
		int maxLength = paramsConfigObj.getMaxLength();
		
		int minLength = paramsConfigObj.getMinLength();
		
		if(maxLength != 0)
		{
			if(paramValue.length() > maxLength)
			{
				validateStatus = false;
			}
		}
		if(minLength != 0)
		{
			if(paramValue.length() < minLength)
			{
				validateStatus = false;
			}
		}
		
		if(!validateStatus)
		{
			if(tip.length() > 0)
			{
				tip.append(",");
			}
			
			// The message uses the field id, not the display name, e.g. "name,The length must be
			// between (2-10)".
			String tempTip = paramsConfigObj.getFieldId() + ",The length must be between (" + minLength + "-" + maxLength + ")";
			
			tip.append(tempTip);
		}
		
		return validateStatus;
	}
	
	
	/**
	 * @description 对字段值做转换处理
	 */
	private static void encodeFieldValue(P_ActionUrlParamsConfigEntry paramsConfigObj, Document requestDocument)
	{
		// enCode selects the rewrite: 0 leaves the value untouched, 1 escapes < and >, 2 doubles
		// single quotes, 3 does both, 4 passes it through CommonUtil.encodeUtf8.
		String fieldId = paramsConfigObj.getFieldId();
		
		String paramValue = DocumentUtil.getString(requestDocument,fieldId);
		
		if(paramValue != null)
		{
			paramValue = paramValue.trim();
		}
		
		int enCode = paramsConfigObj.getEnCode();
		
		// Blank or missing values are never written back; e.g. with enCode 3 the value " a<b's "
		// is stored as "a&lt;b''s".
		if(enCode == 0 || StringUtils.isBlank(paramValue))
		{
			return;
		}else if(enCode == 1){
			if(paramValue != null)
			{
				paramValue = paramValue.replace("<", "&lt;").replace(">", "&gt;"); 
			}
		}else if(enCode == 2){
			if(paramValue != null)
			{
				paramValue = paramValue.replace("'", "''"); 
			}
		}else if(enCode == 3){
			paramValue = paramValue.replace("<", "&lt;").replace(">", "&gt;").replace("'", "''"); 
		}else if(enCode == 4){
			paramValue = CommonUtil.encodeUtf8(paramValue);
		}
		// Any other non-zero code still stores the trimmed value.
		requestDocument.put(fieldId, paramValue);
	}
	
	
	
	/**
	 * @description 验证字段使用指定beanid自定义验证
	 */
	private static boolean checkBeanIdValidate(P_ActionUrlParamsConfigEntry paramsConfigObj, P_ActionUrlConfigEntry serviceConfig, StringBuilder tip, StringBuilder errorCode, Document requestDocument) throws Exception
	{
		boolean validateStatus = true;
		
		// A configured id names a container bean implementing IBaseValidateBean, which receives
		// the field config and the whole request document.
		String beanid = paramsConfigObj.getValidateBeanId();
		
		if(StringUtils.isNotBlank(beanid))
		{
			IBaseValidateBean bean = (IBaseValidateBean)BeanFactory.getBean(beanid);
			
			DocAndView docAndView = bean.validate(paramsConfigObj,requestDocument);
			// On failure the bean's own tip becomes the message, and the parameter's error code,
			// if any, is recorded.
			if(!docAndView.getIsSuccess())
			{
				validateStatus = false;
				
				String tempErrorCode = paramsConfigObj.getErrorCode();
				
				if(StringUtils.isNotBlank(tempErrorCode))
				{
					if(errorCode.length() > 0)
					{
						errorCode.append(",");
					}
					errorCode.append(tempErrorCode);
				}
				
				if(tip.length() > 0)
				{
					tip.append(",");
				}
				
				tip.append(docAndView.getTip());
			}
		}
		return validateStatus;
	}

	
	
	/**
	 * @description 验证字段空值(若字段为FileUpload类型时则忽略处理)
	 */
	private static boolean checkRequired(P_ActionUrlParamsConfigEntry paramsConfigObj, P_ActionUrlConfigEntry serviceConfig, StringBuilder tip, StringBuilder errorCode, Document requestDocument) throws Exception
	{
		// The empty-field suffix comes from the DefaultFieldEmptyTip setting, falling back to
		// fieldDefaultNullTip.
		String defaultTip = ConfigUtil.getConfig("DefaultFieldEmptyTip", fieldDefaultNullTip);
		
		boolean required = paramsConfigObj.getRequired();
		
		if(!required)
		{
			return true;
		}
		
		boolean validateStatus = true;
		
		String fieldId = paramsConfigObj.getFieldId();
		
		String paramValue;
		
		// File fields always pass here; their presence is checked by checkFileUpload instead.
		if(!paramsConfigObj.getFieldType().equalsIgnoreCase("file"))
		{
			
			paramValue = DocumentUtil.getString(requestDocument, fieldId);
			
			if(paramValue != null)
			{
				paramValue = paramValue.trim();
			}
			
			// Whitespace-only values count as missing because of the trim above.
			if(StringUtils.isBlank(paramValue))
			{
				validateStatus = false;
			}
		}
		
		if(!validateStatus)
		{
			String fileName = paramsConfigObj.getFieldName();
			
			String tempErrorCode = paramsConfigObj.getErrorCode();
			
			String errorMsg = "";
			
			if(StringUtils.isBlank(fileName))
			{
				fileName = paramsConfigObj.getFieldId();
			}
			
			// The error code is recorded and also used to find a configured response message whose
			// code matches it case-insensitively.
			if(StringUtils.isNotBlank(tempErrorCode))
			{
				if(errorCode.length() > 0)
				{
					errorCode.append(",");
				}
				errorCode.append(tempErrorCode);
				
				List<P_ServiceResponseConfigEntry> responseConfigEntrys = serviceConfig.getResponseBeans();
				
				for(P_ServiceResponseConfigEntry responseConfigEntry : responseConfigEntrys)
				{
					if(responseConfigEntry.getCode().equalsIgnoreCase(tempErrorCode))
					{
						errorMsg = responseConfigEntry.getMessage();
						break;
					}
				}
			}
			
			if(tip.length() > 0)
			{
				tip.append(",");
			}
			
			String tempTip = paramsConfigObj.getTip();
			
			// Message priority is the parameter's own tip, then the matched response message, then
			// "(fieldId)" plus the default suffix.
			if(StringUtils.isBlank(tempTip))
			{
				if(StringUtils.isNotBlank(errorMsg))
				{
					tempTip = errorMsg;
				}else{
					tempTip = "(" + fieldId + ")" + defaultTip;
				}
			}
			
			tip.append(tempTip);
		}
		
		return validateStatus;
	}
	
	
	
	/**
	 * @description 验证文件必须要上传
	 */
	private static boolean checkFileUpload(P_ActionUrlParamsConfigEntry paramsConfigObj, P_ActionUrlConfigEntry serviceConfig, StringBuilder tip, StringBuilder errorCode, Document requestDocument) throws Exception
	{
		String defaultTip = ConfigUtil.getConfig("DefaultFieldEmptyTip", fieldDefaultNullTip);
		
		boolean required = paramsConfigObj.getRequired();
		
		if(!required)
		{
			return true;
		}
		
		boolean validateStatus = true;
		
		String fieldId = paramsConfigObj.getFieldId();
		
		String fieldType = paramsConfigObj.getFieldType();
		
		String fieldName = paramsConfigObj.getFieldName();
		
		if(StringUtils.isBlank(fieldName))
		{
			fieldName = fieldId;
		}
		
		// A required file field passes when the request carries at least one uploaded file of any
		// field, not necessarily one for this field.
		if(fieldType.equalsIgnoreCase("file") && required)
		{
			List<FileItem> fileItems = AppContext.getInFileParamsList();
			
			if(fileItems.size() == 0)
			{
				validateStatus = false;
			}
		}
		
		if(!validateStatus)
		{
			// The error code and message are built the same way as in checkRequired.
			String tempErrorCode = paramsConfigObj.getErrorCode();
			
			String errorMsg = "";
			
			if(StringUtils.isNotBlank(tempErrorCode))
			{
				if(errorCode.length() > 0)
				{
					errorCode.append(",");
				}
				errorCode.append(tempErrorCode);
				
				List<P_ServiceResponseConfigEntry> responseConfigEntrys = serviceConfig.getResponseBeans();
				
				for(P_ServiceResponseConfigEntry responseConfigEntry : responseConfigEntrys)
				{
					if(responseConfigEntry.getCode().equalsIgnoreCase(tempErrorCode))
					{
						errorMsg = responseConfigEntry.getMessage();
						break;
					}
				}
			}
			
			
			if(tip.length() > 0)
			{
				tip.append(",");
			}
			
			String tempTip = paramsConfigObj.getTip();
			
			if(StringUtils.isBlank(tempTip))
			{
				if(StringUtils.isNotBlank(errorMsg))
				{
					tempTip = errorMsg;
				}else{
					tempTip = "(" + fieldId + ")" + defaultTip;
				}
			}
			
			tip.append(tempTip);
		}
		
		return validateStatus;
	}
}
