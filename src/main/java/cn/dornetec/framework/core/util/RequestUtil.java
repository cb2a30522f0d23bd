/*
 * Static helpers around the current HTTP request that AppContext holds: reading headers, URLs, the
 * raw body and its charset, and merging query, form, multipart and body parameters into one BSON
 * Document. requestParameterMapToDocument combines request parameters, multipart form fields and,
 * for PUT and DELETE, the parsed body. getRequestBodyStreamByte reads the body stream once and
 * caches the bytes in AppContext, so later body reads reuse them. The typed getters read
 * AppContext's context document. The add and remove helpers record extra cookies, headers, URL
 * parameters and form parameters in AppContext maps, some under keys defined by ClientUtil.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.client.okhttp.ClientUtil;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.context.ServletContext;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class RequestUtil extends ServletContext {
    /**
     * Charset for multipart header names and form-field values, read from configuration with utf-8
     * as the fallback and resolved once at class load.
     */
    private static String encoding = ConfigUtil.getConfig("http.multipart.formdata.encoding", "utf-8");
    //文件上传表单的内容类型
    private static String contentType = "multipart/form-data";

    /**
     * 是否是系统应用code
     *
     * @param appId
     * @return
     */
    public static boolean isSystemAppAPI(String appId) {
        // gateway is checked first, ignoring case, so it is reported as a non-system app even if
        // the core id set contains it; other ids must match the core set exactly, and a null appId
        // throws.
        if (appId.equalsIgnoreCase("gateway")) {
            return false;
        }
        if (ServerContext.getCoreAppIds().contains(appId)) {
            return true;
        }
        return false;
    }

    /**
     * Tries the Content-Type key, then lower-case content-type if the first is missing or blank. A
     * null map gives the empty string; when neither key is present the result is null.
     */
    public static String getContentType(Map<String, String> headers) {
        if (headers==null) {
            return "";
        }
        String contentType = headers.get("Content-Type");
        if (contentType == null || StringUtils.isBlank(contentType)) {
            contentType = headers.get("content-type");
        }
        return contentType;
    }
    
    /**
     * Copies each header name with its first value (getHeader) into a new map, so repeated headers
     * keep only one value; with no current request the map is empty.
     */
    public static HashMap<String, String> getHeaders() {
    	HashMap<String, String> map=new HashMap<String, String>();
    	if(AppContext.getRequest()!=null) {
    		Enumeration<String> headerNames = AppContext.getRequest().getHeaderNames();
    		while(headerNames.hasMoreElements()) {
    			String key=headerNames.nextElement();
    			String value=AppContext.getRequest().getHeader(key);
    			map.put(key, value);
    		}
    		return map;
    	}else { 		
    		return map;
    	}
    }
    /**
     * 允许自定义添加请求的cookie
     * @param key
     * @param value
     */
    public static void addRequestCookies(String key,String value) {
    	// The cookie map is created on first use and stored in AppContext's context map under
    	// ClientUtil.ADDCOOKIEKEY; later calls add to that same map, so a repeated key overwrites
    	// the earlier value.
    	Object setCookies = AppContext.getContextMap().get(ClientUtil.ADDCOOKIEKEY);
		if(setCookies==null) {
			HashMap<String, String> cookieMap=new HashMap<String, String>();
			cookieMap.put(key, value);
			AppContext.getContextMap().put(ClientUtil.ADDCOOKIEKEY, cookieMap);
		}
		else {
			((HashMap<String, String>)setCookies).put(key, value);
		}
    }
    /**
     * 允许自定义添加请求的头key-value
     * @param key
     * @param value
     */
    public static void addRequestHeader(String key,String value) {
    	// Same lazy pattern as the cookies, under ClientUtil.ADDHEADERKEY; a repeated header name
    	// keeps the last value.
    	Object setHeaders = AppContext.getContextMap().get(ClientUtil.ADDHEADERKEY);
		if(setHeaders==null) {
			HashMap<String, String> headerMap=new HashMap<String, String>();
			headerMap.put(key, value);
			AppContext.getContextMap().put(ClientUtil.ADDHEADERKEY, headerMap);
		}
		else {
			((HashMap<String, String>)setHeaders).put(key, value);
		}
    }
    /**
     * 允许自定义添请求的Get参数key-value
     * @param key
     * @param value
     */
    public static void addRequestUrlParams(String key,String value) {
    	// Goes straight into AppContext's GET parameter map; a repeated key overwrites the earlier
    	// value.
    	AppContext.getInGetParamsMap().put(key, value);
    }
    /**
     * 允许自定义添请求的Post的form-data表单参数key-value
     * @param key
     * @param value
     */
    public static void addRequestPostParams(String key,String value) {
    	AppContext.getInPostParamsMap().put(key, value);
    }
    /**
     *删除默认添加到请求中的头
     * @param key
     */
    public static void removeRequestHeader(String key) {
    	// Header names to drop are collected in a HashSet under ClientUtil.REMOVEHEADERKEY that is
    	// created on first use, so duplicate names collapse.
    	Object removeHeaders = AppContext.getContextMap().get(ClientUtil.REMOVEHEADERKEY);
		if(removeHeaders==null) {
			Set<String> headerSet=new HashSet<String>();
			headerSet.add(key);
			AppContext.getContextMap().put(ClientUtil.REMOVEHEADERKEY, headerSet);
		}
		else {
			((HashSet<String>)removeHeaders).add(key);
		}
    }
    
    /**
     * 获取原始访问相对路径URL,不含请求参数
     *
     * @param request
     * @return
     */
    public static String getRequestUrl(HttpServletRequest request) {
        // Cuts the context path prefix off the URI. E.g. URI /service/api/list with context
        // /service gives /api/list; getRequestURI never includes the query string.
        return request.getRequestURI().substring(request.getContextPath().length());
    }

    /**
     * 从contentType获编码格式
     *
     * @param contentType
     * @return
     */
    public static String getCharsetFromContentType(String contentType) {
        String charset = "";
        // With no charset token the result is empty. Otherwise each ;-separated part whose trimmed
        // text starts with charset is cut after the first =, so text/html; charset=UTF-8 yields
        // UTF-8; if several parts match, the last one wins.
        if (contentType == null || contentType.indexOf("charset") == -1) {
            return charset;
        }

        String[] typeArray = contentType.split(";");
        for (String item : typeArray) {
            if (item.trim().startsWith("charset")) {
                charset = StringUtils.substringAfter(item, "=");
            }
        }
        return charset;
    }

    public static String getUserAgent() {
        if (AppContext.getRequest() == null) {
            return "";
        }
        // getHeader returns null when the header is absent, so callers can get null here, whereas
        // a missing request gives the empty string.
        return AppContext.getRequest().getHeader("User-Agent");
    }

    /**
     * 获取请求的完整URL,包括相对路径
     *
     * @param request
     * @return
     */
    public static String getRequestFullUrl(HttpServletRequest request) {
        // Unlike getRequestUrl this keeps the context path and appends ?query when a query string
        // exists, e.g. /service/api/list?id=1.
        String url = request.getRequestURI();
        String queryStr = request.getQueryString();
        if (StringUtils.isNotBlank(queryStr)) {
            url += "?" + queryStr;
        }
        return url;
    }

    /**
     * 给目标URL拼接请求URL的参数部分
     *
     * @param request
     * @param url
     * @return
     */
    public static String addQueryParamsToUrl(HttpServletRequest request, String url) {
        // A null request returns url unchanged.
        if (request == null) {
            return url;
        }
        String queryStr = request.getQueryString();
        if (StringUtils.isNotBlank(queryStr)) {
            url += "?" + queryStr;
        }
        return url;
    }

    /**
     * 获取域名+项目名称目录
     * 例如：http://127.0.0.1:8080/service
     *
     * @return
     */
    public static String getRequestRootUrl() {
        String reqUrl = AppContext.getRequest().getRequestURL().toString();
        String contextUrl = AppContext.getRequest().getContextPath();
        int spos = reqUrl.indexOf("/", reqUrl.indexOf("://") + 3);
        return reqUrl.substring(0, spos) + contextUrl;
    }

    /**
     * 返回请求参数的MD5值
     *
     * @return
     * @throws Exception
     */
    public static String getRequestParamsMd5Str() throws Exception {
        // Hashes the string form of the whole context document, so equal parameters in the same
        // insertion order give the same MD5.
        String paramsStr = AppContext.getContextDocument().toString();
        return CommonUtil.md5(paramsStr);
    }

    public static Document getContextDocument() {
        return AppContext.getContextDocument();
    }

    /**
     * 针对get、post请求的普通参数值，转换成document
     * //拼接参数到body中支持在URL上追加参数、在body中传值
     *
     * @param request
     * @return
     */
    public static Document requestParameterMapToDocument(HttpServletRequest request,P_ActionUrlConfigEntry actionConfigEntry) throws Exception {
        // Merge order decides which value wins. Plain query and form parameters go in first,
        // taking only the first value of a repeated key. Multipart form fields then overwrite
        // same-named keys, and for PUT and DELETE the parsed body overwrites both. A null request
        // gives an empty document.
        Document doc = new Document();
        if (request == null) {
            return doc;
        }

        Set<String> paramsNamesSet = request.getParameterMap().keySet();
        for (String key : paramsNamesSet) {
            //暂时简单处理，以key对应的第一个值做为字段值
            String valueStr = request.getParameter(key);
            doc.put(key, valueStr);
        }
        //如果是表单上传文件格式，则构建请求的参数解析处理
        parserMultipartFormData(request,actionConfigEntry,doc);

        if (request.getMethod().equalsIgnoreCase("put") || request.getMethod().equalsIgnoreCase("delete")) {
            String requestBody = AppContext.getRequestBody();
            Document paramDoc = new Document();
            requestBodyToDocument(requestBody, paramDoc);
            doc.putAll(paramDoc);
        }
        return doc;
    }

    private static void parserMultipartFormData(HttpServletRequest request,P_ActionUrlConfigEntry actionConfigEntry, Document doc) throws Exception {
        String requestContentType = request.getHeader("content-type");
        String consumes=actionConfigEntry.getConsumes();
        // Parsing happens only when the request's content-type contains multipart/form-data and
        // the action's consumes equals it ignoring case; otherwise doc is untouched.
        // actionConfigEntry must not be null, because consumes is read before the checks.
        if ((requestContentType != null) && (requestContentType.indexOf(contentType) != -1)&&(consumes!=null&&consumes.equalsIgnoreCase(contentType))) {
            DiskFileItemFactory factory = new DiskFileItemFactory();
            //设置内存中存储文件的最大值
            factory.setSizeThreshold(1024 * 1024);
            ServletFileUpload upload = new ServletFileUpload(factory);
            upload.setHeaderEncoding(encoding);
            //限制单个文件的最大值
            upload.setFileSizeMax(1024 * 1024*1000);
            List<FileItem> listFileItems = upload.parseRequest(request);
            for (FileItem item : listFileItems) {
                // Form fields are decoded with the configured encoding and written both to
                // AppContext's POST parameter map and to doc; file parts only go into AppContext's
                // file list, which getUploadFileItems returns.
                if (item.isFormField()) {
                    AppContext.getInPostParamsMap().put(item.getFieldName(), item.getString(encoding));
                    doc.put(item.getFieldName(), item.getString(encoding));
                } else {
                    AppContext.getInFileParamsList().add(item);
                }
            }
        }
    }

    public static List<FileItem> getUploadFileItems() {
        return AppContext.getInFileParamsList();
    }

    /**
     * body中的json字符串、或f=k&v=e形式转换成doc
     * 比较适用于post、put、delete
     *
     * @param requestBody
     * @param doc
     */
    public static void requestBodyToDocument(String requestBody, Document doc) throws IOException {
        // requestBody must not be null, since it is trimmed first. JSON objects are merged into
        // doc and JSON arrays are ignored. Anything else is split into k=v pairs only if it
        // contains &, so a single pair is not parsed, and values are not URL-decoded. E.g.
        // a=1&b=x=y gives a=1 and b=x=y, because only the first = splits.
        requestBody = requestBody.trim();
        if (StringUtils.isNotBlank(requestBody)) {
            if (requestBody.startsWith("{") && requestBody.endsWith("}")) {
                Document jsondoc = JsonUtil.json2doc(requestBody);
                doc.putAll(jsondoc);
            } else if (requestBody.startsWith("[") && requestBody.endsWith("]")) {
                //json数组不合并到doc中
            } else {//f=k&v=e形式
                if (requestBody.indexOf("&") != -1) {
                    String[] params = StringUtils.split(requestBody, "&");
                    for (String postItemStr : params) {
                        int spos = postItemStr.indexOf("=");
                        if (spos != -1) {
                            String fdName = postItemStr.substring(0, spos);
                            String fdValue = postItemStr.substring(spos + 1, postItemStr.length());
                            doc.put(fdName, fdValue);
                        }
                    }
                }
            }
        }
    }

    public static String getRequestBody() {
        return getRequestBody(AppContext.getRequest());
    }


    /**
     * 读请求体中的原始字符串
     *
     * @param request
     * @return
     */
    public static String getRequestBody(HttpServletRequest request) {
        // The bytes come through getRequestBodyStreamByte from AppContext's current request; the
        // argument is only used for the null check. The bytes are decoded with AppContext's
        // charset.
        if (request == null) {
            return "";
        }
        String requestBody = "";
        try {
            byte[] requestBodyByte = getRequestBodyStreamByte();
            if (requestBodyByte != null) {
                requestBody = new String(requestBodyByte, AppContext.getCharset());
            }
        } catch (UnsupportedEncodingException e) {
            ExceptionUtil.log(e);
        }
        return requestBody;
    }

    public static byte[] getRequestBodyStreamByte() {
        if (AppContext.getRequest() == null) {
            return new byte[0];
        }
        try {
            byte[] requestBodyByte = AppContext.getRequestBodyByte();
            // A servlet input stream can be read only once, so the first call reads it fully and
            // caches the bytes in AppContext, and later calls return that array. A finished stream
            // caches an empty array. An IOException returns null and caches nothing.
            if (requestBodyByte == null) {
                if (!AppContext.getRequest().getInputStream().isFinished()) {
                    requestBodyByte = CommonUtil.inputStream2byte(AppContext.getRequest().getInputStream());
                } else {
                    requestBodyByte = new byte[0];
                }
                AppContext.setRequestBodyByte(requestBodyByte);
            }
            return requestBodyByte;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;

    }


    /**
     * Typed getters rely on Document's casts: a stored value of another type throws
     * ClassCastException. getBoolean unboxes the result, so a missing key there throws
     * NullPointerException.
     */
    public static Integer getInteger(String key) {
        return getContextDocument().getInteger(key);
    }

    /**
     * 获取指定字段的值
     *
     * @param key
     * @return
     */
    public static boolean getBoolean(String key) {
        return getContextDocument().getBoolean(key);
    }

    /**
     * 获取指定字段的值
     *
     * @param key
     * @return
     */
    public static Date getDate(String key) {
        return getContextDocument().getDate(key);
    }

    /**
     * 获取指定字段的值
     *
     * @param key
     * @return
     */
    public static Long getLong(String key) {
        return getContextDocument().getLong(key);
    }

    /**
     * 获取指定字段的值
     *
     * @param key
     * @return
     */
    public static Double getDouble(String key) {
        return getContextDocument().getDouble(key);
    }

    /**
     * 获取指定字段的值
     *
     * @param key
     * @return
     */
    public static String getString(String key) {
        // Any non-null value is turned into text with toString; a missing or null value gives the
        // empty string, never null.
        Object obj = getContextDocument().get(key);
        if (obj != null) {
            return obj.toString();
        }
        return "";
    }

    /**
     * 提取字段中的值，提取成字符串，并自动替换掉变量中的单引号，防sql注入
     *
     * @param key
     * @param code 是否返回编码后的值，以下单引号转义
     * @return
     */
    public static String getString(String key, boolean code) {
        String str = getString(key);
        if (code) {
            // The value goes through RdbUtil.formatSqlValue only when code is true; otherwise it
            // is returned as read.
            str = RdbUtil.formatSqlValue(str);
        }
        return str;
    }

    /**
     * 获取指定字段的值，如果没有值就取默认的值
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public static String getString(String key, String defaultValue) {
        Object obj = getContextDocument().get(key);
        String value = "";
        if (obj != null) {
            value = obj.toString();
        }
        // Blank includes whitespace-only text, so a stored value of spaces also falls back to
        // defaultValue.
        if (StringUtils.isBlank(value)) {
            value = defaultValue;
        }
        return value;
    }

    public static Object get(String key) {
        return getContextDocument().get(key);
    }

    public static void put(String key, Object value) {
        // Writes into the shared context document, so later getters and getRequestParamsMd5Str see
        // the new value.
        getContextDocument().put(key, value);
    }

    @SuppressWarnings("unchecked")
	public static <T> T getBean(Class<?> clazz) throws Exception {
        // The unchecked cast lets the caller assign the result to any type; a type that does not
        // match clazz surfaces only as a ClassCastException at the call site.
        return (T) DocumentUtil.doc2Bean(getContextDocument(), clazz);
    }

    /**
     * 把json数组字符串转换成指定类型的bean列表
     *
     * @param jsonArray
     * @param clazz
     * @return
     * @throws Exception
     */
    public static List<?> getBeans(String jsonArray, Class<?> clazz) throws Exception {
        // Works only on the given JSON array string: it is parsed into documents and each is
        // mapped to clazz, without touching the context document.
        List<Document> docs = JsonUtil.jsonArray2docs(jsonArray);
        return DocumentUtil.docs2Beans(docs, clazz);
    }

    /**
     * 把内容json字符串化
     *
     * @return
     */
    public static String toJson() {
        return getContextDocument().toJson();
    }


}
