/*
 * Static helpers build DocAndView results and resolve view templates by id. Each result carries a
 * view id, and execute looks that id up as a bean through BeanFactory to render the result.
 * Template bodies come from one of two sources: files under a configured folder, for ids ending in
 * .vm, .ftl or .html, or config entries fetched through a cache that falls back to a DAO bean.
 * Loaded bodies are then scanned for [T]...[/T] markers, which are expanded recursively. The
 * constants name the document keys that the views read.
 */
package cn.dornetec.framework.view.util;

import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.IBaseView;
import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LangUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.dao.IViewTemplateConfigDao;
import cn.dornetec.framework.view.model.P_ViewTemplateConfigEntry;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class ViewUtil {
  /**
   * Key under which the gateway and API-redirect views store the raw body string.
   */
  private static final String RESULT_RESPONSE_BODY_ID = "ResponseBody";// 网关调用返回内容
  private static final String RESULT_CODE_ID = "errcode";// 返回错误码字段id，输出在doc文档中
  private static final String RESULT_DATA_ID = "rows";// 返回数据字段id，输出在doc文档中或json文档中
  private static final String RESULT_STATE_ID = "state";// 返回状态字段id，输出在doc文档中
  /**
   * Public copies holding the same values as RESULT_STATE_ID and RESULT_MSG_ID.
   */
  public static final String RESULTSTATE = "state";// 返回状态字段id，输出在doc文档中
  private static final String RESULT_MSG_ID = "msg";// 返回信息字段id，输出在doc文档中
  public static final String RESULTMSG="msg";//返回信息字段id，输出在doc文档中
  /**
   * Key under which getJsonView stores a ready-made string instead of document fields. It is used
   * for scalars, lists of scalars, sets and the empty list.
   */
  public static final String JSONSTRING = "JSONSTRING";
  private static final String ViewTempaleCacheKey=CacheFactory.ViewTemplateCache;

  public static String getResultResponseBodyId() {
    return RESULT_RESPONSE_BODY_ID;
  }

  public static String getResultCodeId() {
    return RESULT_CODE_ID;
  }

  public static String getResultDataId() {
    return RESULT_DATA_ID;
  }

  public static String getResultStateId() {
    return RESULT_STATE_ID;
  }

  public static String getResultMsgId() {
    return RESULT_MSG_ID;
  }

  public static String getJsonstring() {
    return JSONSTRING;
  }

  /**
   * Checks the cache first and reads from the DAO on a miss. It returns null when the DAO has no
   * entry, and a null result is never cached, so a missing id reaches the DAO on every call. An
   * entry is cached only when getCacheFlag is true; other entries are reread each time.
   */
  public static P_ViewTemplateConfigEntry getViewTemplateConfig(String templateId) throws Exception{
	  P_ViewTemplateConfigEntry vtce=(P_ViewTemplateConfigEntry) CacheFactory.get(ViewTempaleCacheKey, templateId);
	  if(vtce==null){
		  IViewTemplateConfigDao templateDao = BeanFactory.getBean(IViewTemplateConfigDao.class);
		  vtce = templateDao.getByTemplateId(templateId);
		  if(vtce==null){
			  return null;
		  }
		  if(vtce.getCacheFlag())
			  CacheFactory.put(ViewTempaleCacheKey, templateId, vtce);
	  }
	  return vtce;
  }
  
  /**
   * A missing template gives an error view with errcode 200. Otherwise the entry's template type
   * becomes the view id, so that field names the bean that renders the template.
   */
  public static DocAndView getTemplateView(String templateId) throws Exception {
    P_ViewTemplateConfigEntry entry = getViewTemplateConfig(templateId);
    String viewId="";
    if (entry == null) {
    	return ViewUtil.getErrorView("视图模板("+templateId+")不存在!");
    }else{
	    viewId = entry.getTemplateType();
    }
    // 设置响应视图
    DocAndView docAndView = new DocAndView();
    docAndView.setViewId(viewId);
    docAndView.setTemplateViewId(templateId);
    docAndView.setSuccess();
    return docAndView;
  }
  /**
   * A missing file or config entry yields a message text instead of an exception. The body then
   * passes through parserTemplateBody, which can call back into this method for nested templates.
   */
  public static String getTemplateBody(String templateId) throws Exception {
    String htmlBody = "";
    if (templateId.endsWith(".vm") || templateId.endsWith(".ftl")|| templateId.endsWith(".html")) {// 加载外部文件，直接获取文件内容
      String filePath = ConfigUtil.getConfig("ViewTemplateLoadFilePath");
      // Backslashes are turned into slashes so that Windows-style config values pass the
      // endsWith("/") check below.
      filePath = filePath.replace("\\", "/");
      String fileFolder = ConfigUtil.getConfig("ViewTemplateLoadFolder");
      fileFolder = fileFolder.replace("\\", "/");
      if (StringUtils.isBlank(filePath)) {
        // With no configured path, the classpath root is used as the base.
        filePath = ViewUtil.class.getClassLoader().getResource("").getPath();
      }
      String templateFolder;
      // For example, both "/app/" and "/app" with folder "web" give "/app/web/viewtemplate".
      if (filePath.endsWith("/")) {
        templateFolder = filePath + fileFolder + "/viewtemplate";
      } else {
        templateFolder = filePath + "/" + fileFolder + "/viewtemplate";
      }
      filePath = templateFolder + "/" + templateId;
      LogUtil.debug("模板文件所在路径为:"+filePath);
      File file = FileUtils.getFile(filePath);
      // Ids such as "../x.html", whose canonical path leaves the template folder, are not read and
      // get the "Can not find" text.
      if (file.exists() && isInsideFolder(file, FileUtils.getFile(templateFolder))) {
        htmlBody = FileUtils.readFileToString(file, "utf-8");
      } else {
        htmlBody = "Can not find " + filePath;
      }
    } else {// 加载视图的模板内容
      P_ViewTemplateConfigEntry tempEntry = getViewTemplateConfig(templateId);
      if (tempEntry != null) {
        htmlBody = tempEntry.getBody();
      } else {
        htmlBody = "No templates found by " + templateId;
      }
    }
    return parserTemplateBody(htmlBody);
  }

  /**
   * Compares canonical paths, so ".." segments are resolved first. The trailing separator keeps a
   * sibling folder such as ".../viewtemplate2" from matching ".../viewtemplate".
   */
  private static boolean isInsideFolder(File file, File folder) throws Exception {
    String folderPath = folder.getCanonicalPath();
    if (!folderPath.endsWith(File.separator)) {
      folderPath += File.separator;
    }
    return file.getCanonicalPath().startsWith(folderPath);
  }

  /**
   * Replaces each [T]name[/T] marker. A name starting with L_ becomes a language tag. A name
   * starting with $ names a request parameter whose value is the template id. Any other name is
   * itself a template id, and that body is loaded and expanded through getTemplateBody.
   */
  private static String parserTemplateBody(String htmlBody) throws Exception {
    String startCode = "[T]";
    String endCode = "[/T]";
    int epos;
    int spos = htmlBody.indexOf(startCode);
    if (spos == -1) {
      return htmlBody;
    }
    StringBuilder newHtmlStr = new StringBuilder(htmlBody.length());
    String fdName;
    String lStr;
    String templateId;
    while (spos != -1) {
      // A start marker with no closing marker ends the loop, and the remaining text, marker
      // included, is appended unchanged.
      epos = htmlBody.indexOf(endCode, spos);
      if (epos == -1) {
        break;
      }
      // The offsets 3 and 4 are the lengths of "[T]" and "[/T]". For "a[T]L_x[/T]b": spos=1 and
      // epos=7, so fdName is "L_x", lStr is "a" and the remaining text is "b".
      fdName = htmlBody.substring(spos + 3, epos);

      lStr = htmlBody.substring(0, spos);
      htmlBody = htmlBody.substring(epos + 4, htmlBody.length());

      // 开始替换
      newHtmlStr.append(lStr);
      if (fdName.startsWith("L_")) {
        newHtmlStr.append(LangUtil.getTag(fdName));
      } else if (fdName.startsWith("$")) {
    	fdName=fdName.substring(1, fdName.length());
    	templateId=RequestUtil.getString(fdName);
    	newHtmlStr.append(getTemplateBody(templateId));
      } else {
        newHtmlStr.append(getTemplateBody(fdName));
      }

      // The search starts again at index 0 because htmlBody has been cut down to the text after
      // the last marker.
      spos = htmlBody.indexOf(startCode);
    }
    newHtmlStr.append(htmlBody);
    return newHtmlStr.toString();
  }

  /**
   * Every exception view gets the fixed error code E0001, with the exception message as the tip.
   */
  public static DocAndView getExceptionView(Exception e) {
    DocAndView docAndView = new DocAndView();
    docAndView.setViewId("ErrorView");
    docAndView.setError();
    docAndView.setTip(e.getMessage());
    docAndView.getDoc().put(RESULT_CODE_ID, "E0001");
    return docAndView;
  }
  public static DocAndView getLoginView() {
    DocAndView docAndView = new DocAndView();
    docAndView.setViewId("LoginView");
    // The login view calls neither setSuccess nor setError; its result is set directly to 0.
    docAndView.setResult(0);
    return docAndView;
  }
  public static DocAndView getErrorView(String tip) {
    return getErrorView(tip,200);
  }

  public static DocAndView getErrorView(String tip,int errcode) {
    return getErrorView(tip,errcode,200);
  }
  /**
   * errcode goes into the document, while responseCode is stored separately on the view. The
   * shorter overloads default both to 200.
   */
  public static DocAndView getErrorView(String tip,int errcode,int responseCode) {
    DocAndView docAndView = new DocAndView();
    docAndView.getDoc().put(RESULT_CODE_ID, errcode);
    docAndView.setResponseCode(responseCode);
    docAndView.setViewId("ErrorView");
    docAndView.setError();
    docAndView.setTip(tip);
    return docAndView;
  }
  /**
   * Puts errcode 0 in the document. The view id is spelled "SucessView", so it must match the bean
   * name exactly. tip must be non-null because toString is called on it.
   */
  public static DocAndView getSuccessView(Object tip) {
    DocAndView docAndView = new DocAndView();
    docAndView.setViewId("SucessView");
    docAndView.setSuccess();
    docAndView.getDoc().put(RESULT_CODE_ID, 0);
    docAndView.setTip(tip.toString());
    return docAndView;
  }
  @Deprecated
  public static DocAndView getSucessView(Object tip) {
    DocAndView docAndView = new DocAndView();
    docAndView.setViewId("SucessView");
    docAndView.setSuccess();
    docAndView.setTip(tip.toString());
    return docAndView;
  }

  public static DocAndView getJsonView() throws Exception{
    return getJsonView("");
  }
  
  /**
   * Branches are tested in order, so base data types are caught before the collection checks. A
   * null obj fails every instanceof test and reaches bean2Doc. A Map is copied into a new
   * Document, with its keys assumed to be strings.
   */
  public static DocAndView getJsonView(Object obj) throws Exception {
    DocAndView docAndView = new DocAndView();
    docAndView.setViewId("JsonView");
    docAndView.setSuccess();
    // 设置响应数据
    if (obj != null && BeanUtil.isBaseDataType(obj.getClass())) {
      docAndView.getDoc().put(JSONSTRING,obj.toString());
    } else if (obj instanceof Document) {
      Document doc = (Document) obj;
      docAndView.setDoc(doc);
    } else if (obj instanceof Map) {
      Document doc = new Document();
      doc.putAll((Map<String, Object>) obj);
      docAndView.setDoc(doc);
    } else if (obj instanceof List) {
      @SuppressWarnings("unchecked")
      List<Object> list = (List<Object>) obj;
      if (list.size() > 0) {
        // Only the first element decides how the whole list is treated, so in a mixed list every
        // element is handled like the first.
        if (BeanUtil.isBaseDataType(list.get(0).getClass())) {
          docAndView.getDoc().put(JSONSTRING,obj.toString());
        } else if (list.get(0) instanceof Document) {
          List<Document> docs = (List<Document>) obj;
          docAndView.setDocs(docs);
        } else {
          List<Document> docs = DocumentUtil.beans2Docs(list);
          docAndView.setDocs(docs);
        }
      } else {
        // A fresh DocAndView replaces the current one, so the document holds only the "[]" string.
        docAndView=new DocAndView();
        docAndView.setViewId("JsonView");
        docAndView.setSuccess();
        docAndView.getDoc().put(JSONSTRING,"[]");
      }
    } else if (obj instanceof Set) {
      @SuppressWarnings("unchecked")
      Set<Object> objSet = (Set<Object>) obj;
      // A Set is always serialised to a JSON string and never turned into documents.
      docAndView.getDoc().put(JSONSTRING,JsonUtil.set2json(objSet));
    } else if (obj instanceof IBasePageBean) {
      IBasePageBean pageBean = (IBasePageBean) obj;
      docAndView.setPageBean(pageBean);
    } else {
      // Any other object is converted field by field into a single document.
      Document doc = DocumentUtil.bean2Doc(obj);
      docAndView.setDoc(doc);
    }
    return docAndView;
  }

  // 构建velocity页面
  public static DocAndView getVelocityView(String templateId) {
    // 设置响应结果
    DocAndView docAndView = new DocAndView();
    docAndView.setViewId("VelocityView");
    docAndView.setTemplateViewId(templateId);
    docAndView.setSuccess();
    return docAndView;
  }

  // 构建freemarker页面
  public static DocAndView getFreeMarkerView(String templateId) {
    // 设置响应结果
    DocAndView docAndView = new DocAndView();
    docAndView.setViewId("FreeMarkerView");
    // 设置响应视图
    docAndView.setTemplateViewId(templateId);
    docAndView.setSuccess();
    return docAndView;
  }

  public static DocAndView getFileView(String downloadFileName, String filePath) {
    DocAndView docAndView = new DocAndView();
    docAndView.setViewId("FileView");
    docAndView.setSuccess();
    docAndView.setFileName(downloadFileName);
    docAndView.setFilePath(filePath);
    return docAndView;
  }
  public static DocAndView getRedirectView(String url) {
    DocAndView docAndView = new DocAndView();
    docAndView.setViewId("RedirectView");
    docAndView.setSuccess();
    // The redirect target is stored through setFilePath, the same field the file view uses for its
    // path.
    docAndView.setFilePath(url);
    return docAndView;
  }

  public static DocAndView getFileStreamView(String downloadFileName, InputStream stream) {
    DocAndView docAndView = new DocAndView();
    docAndView.setViewId("FileStreamView");
    docAndView.setStream(stream);
    docAndView.setSuccess();
    docAndView.setFileName(downloadFileName);
    return docAndView;
  }

  public static DocAndView getGatewayView(String body) {
    DocAndView docAndView = new DocAndView();
    docAndView.setViewId("GatewayView");
    docAndView.setSuccess();
    docAndView.getDoc().put(RESULT_RESPONSE_BODY_ID, body);
    return docAndView;
  }
  public static DocAndView getGatewayStreamView(InputStream stream) {
    DocAndView docAndView = new DocAndView();
    docAndView.setViewId("GatewayStreamView");
    docAndView.setSuccess();
    docAndView.setStream(stream);;
    return docAndView;
  }
  public static DocAndView getApiRedirectView(String body) {
    DocAndView docAndView = new DocAndView();
    docAndView.setViewId("APIRedirectView");
    docAndView.setSuccess();
  	docAndView.getDoc().put(RESULT_RESPONSE_BODY_ID, body);
    return docAndView;
  }
  public static DocAndView getHtmlView(String htmlBody) {
    DocAndView docAndView = new DocAndView();
    docAndView.setViewId("HtmlView");
    docAndView.setSuccess();
    docAndView.getDoc().put("HtmlBody", htmlBody);
    return docAndView;
  }
  /**
   * The blank view is marked neither success nor error.
   */
  public static DocAndView getBlankView() {
    DocAndView docAndView = new DocAndView();
    docAndView.setViewId("BlankView");
    return docAndView;
  }
  /**
   * The return-string flag is set before dispatch so that the view returns its output as a string.
   * A view id with no matching bean returns an error message text instead of throwing.
   */
  public static String execute(DocAndView docAndView) throws Exception{
    docAndView.setReturnString(true);
    String viewId=docAndView.getViewId();
    IBaseView view=(IBaseView)BeanFactory.getBean(viewId);
    if(view==null){
      LogUtil.info("错误提示 :找不到视图bean viewid="+viewId);
      return "错误提示 :找不到视图bean viewid="+viewId;
    }
    return view.execute(docAndView);
  }
}
