/*
 * A serializable response model that handlers fill with a BSON document, a document list, a page
 * bean, status, file or stream details, headers and cookies, and then hand to ViewDispatcher to
 * render. The viewId field picks the view kind, and returnString chooses between a string result
 * and a ResponseEntry. The single document and the cookie list are created lazily on first read,
 * so callers can add to them without null checks. executeView, toJson and getCopyData all delegate
 * to ViewDispatcher; on failure they log the exception and return a fallback instead of throwing.
 */
package cn.dornetec.framework.view.base;

import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.dispatcher.ViewDispatcher;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.bson.Document;

/**
 * 视图模型: DocAndView
 */
public class DocAndView implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Document
	 */
	private Document doc;

	/**
	 * Document数组
	 */
	private List<Document> docs;

	/**
	 * 分页结果集
	 */
	private IBasePageBean<?> pageBean;

	/**
	 * 提示信息
	 */
	private String tip;

	/**
	 * HTTP返回状态码 ,  默认返回200
	 */

	private int responseCode = 200;

	/**
	 * 内容类型
	 */
	private String contentType;

	/**
	 * 文件绝对路径
	 */
	private String filePath;

	/**
	 * 文件名称
	 */
	private String fileName;

	/**
	 * 视图编号 (JsonView,FileView,FileStreamView,FreeMarkerView,VelocityView,HtmlView,LoginView)
	 */
	private String viewId;

	/**
	 * 模板视图编号
	 */
	private String templateViewId;

	/**
	 * 视图状态 (0:请求失败  1:请求成功)
	 */
	private int result;

	/**
	 * Cookie对象
	 */
	private List<Cookie> cookie;
	/**
	 * 是否返回字符串对象 (false:返回ResponseEntry  true:返回String字符串)
	 */
	private boolean returnString = false;

	/**
	 * 二进制流对象(包括文件流或者字节流)
	 */

	private InputStream stream;

	/**
	 * 自定义http头
	 */

	private Map<String, String> responseHeader = new HashMap();
	/**
	 * 返回的数据格式 json、xml、text、blob
	 */
	private String responseFormat = "json";
	/**
	 * JSON序列化时是否包含Null值，默认为false
	 */
	private boolean serializeNull = false;

	/**
	 * 默认在基础返回时加上安全码等信息，true是加上false是不加 对于二进制文件比较有用
	 */
	private boolean addSystemMessage = true;

	public boolean getAddSystemMessage() {
		return addSystemMessage;
	}

	public void setAddSystemMessage(boolean addSystemMessage) {
		this.addSystemMessage = addSystemMessage;
	}

	public String getResponseFormat() {
		return responseFormat;
	}

	public void setResponseFormat(String responseFormat) {
		this.responseFormat = responseFormat;
	}

	public boolean getSerializeNull() {
		return serializeNull;
	}

	public void setSerializeNull(boolean serializeNull) {
		this.serializeNull = serializeNull;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public Map<String, String> getResponseHeader() {
		return responseHeader;
	}

	public void setResponseHeader(Map<String, String> responseHeader) {
		this.responseHeader = responseHeader;
	}

	public InputStream getStream() {
		return stream;
	}

	public void setStream(InputStream stream) {
		this.stream = stream;
	}

	public String getTemplateViewId() {
		return templateViewId;
	}

	public void setTemplateViewId(String templateViewId) {
		this.templateViewId = templateViewId;
	}

	public IBasePageBean<?> getPageBean() {
		return pageBean;
	}

	public void setPageBean(IBasePageBean<?> pageBean) {
		this.pageBean = pageBean;
	}

	public List<Document> getDocs() {
		return docs;
	}

	public void setDocs(List<Document> docs) {
		this.docs = docs;
	}

	public boolean getReturnString() {
		return returnString;
	}

	public void setReturnString(boolean returnString) {
		this.returnString = returnString;
	}

	/**
	 * Lazily creates an empty list, so callers can add cookies directly; after setCookie(null) the
	 * next call creates a fresh empty list.
	 */
	public List<Cookie> getCookie() {
		if (cookie == null) {
			cookie = new ArrayList();
		}
		return cookie;
	}

	public void setCookie(List<Cookie> cookie) {
		this.cookie = cookie;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * The int field defaults to 0, so a new instance reports an error until setSuccess or
	 * setResult(1) is called.
	 */
	public boolean getIsError() {
		if (result == 0) {
			return true;
		}
		return false;
	}

	public void setError() {
		result = 0;
	}

	/**
	 * Only a result of exactly 1 counts as success; any value other than 0 or 1 makes both
	 * getIsError and getIsSuccess return false.
	 */
	public boolean getIsSuccess() {
		if (result == 1) {
			return true;
		}
		return false;

	}

	public void setSuccess() {
		result = 1;
	}

	public int getResult() {
		return result;
	}

	/**
	 * Accepts any int without checking the range; only 0 and 1 are recognised by getIsError and
	 * getIsSuccess.
	 */
	public void setResult(int result) {
		this.result = result;
	}

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	/**
	 * Lazily creates an empty Document, so put and callers never get null; setDoc(null) just makes
	 * the next call create a new one.
	 */
	public Document getDoc() {
		if (doc == null) {
			doc = new Document();
		}
		return doc;
	}

	public void setDoc(Document doc) {
		this.doc = doc;
	}

	/**
	 * Writes through getDoc so the document exists first, and returns this for chaining, e.g.
	 * view.put("a","1").put("b","2") leaves both keys in the same document.
	 */
	public DocAndView put(String key, String value) {
		getDoc().put(key, value);
		return this;
	}

	/**
	 * Renders with whatever returnString currently holds and, unlike toJson, leaves that flag
	 * unchanged; on any exception the error is logged and a fixed fallback string is returned.
	 */
	public String executeView() {
		try {
			return ViewDispatcher.execute(this);
		} catch (Exception e) {
			ExceptionUtil.log(e); // 此处已经返回前台，不再抛出异常
			return "{state:false,msg:'DocAndView toString error!'}";
		}
	}

	/**
	 * Returns null when the dispatcher throws, so callers must handle a null result.
	 */
	public Document getCopyData() {
		try {
			return ViewDispatcher.getCopyData(this);
		} catch (Exception e) {
			ExceptionUtil.log(e); // 此处已经返回前台，不再抛出异常
			return null;
		}
	}
	/**
	 * Sets returnString to true before dispatching and never resets it, so a later executeView on
	 * the same instance also renders as a string.
	 */
	public String toJson() {
		try {
			this.setReturnString(true);
			return ViewDispatcher.execute(this);
		} catch (Exception e) {
			ExceptionUtil.log(e); // 此处已经返回前台，不再抛出异常
			return "{state:false,msg:'DocAndView toString error!'}";
		}
	}

	/**
	 * Printing or logging an instance runs the full dispatcher through toJson and, as a side
	 * effect, sets returnString to true.
	 */
	@Override
	public String toString() {
		return toJson();
	}

}
