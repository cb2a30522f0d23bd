/*
 * Serializes a view result to JSON text, then either returns it or writes it to the response.
 * getData builds the same content as a Document instead of text. A non-blank JSONSTRING entry in
 * the document is used as is. Otherwise the source is the first non-null of: the document list,
 * the page bean, then the single document. When a template view id is set, execute passes the data
 * through RdbDataModelUtil.convertDoc before serializing. getData does not do this conversion.
 */
package cn.dornetec.framework.view.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.IBaseView;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServletContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.PrintUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbDataModelUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * JSON格式数据输出视图
 */
@BeanConfig(appId="core"
,beanId="JsonView",beanName="JSON格式数据输出视图",beanType="View",autowired=false,singleton=true,hotMode=true)
public class JsonView implements IBaseView {
    
    @Override
    public String execute(DocAndView docAndView) throws Exception {
        String jsonStr = null;
        // The content type defaults to JSON in UTF-8 and is set before any output, including the
        // error body printed in the catch block.
        if(StringUtils.isBlank(docAndView.getContentType())){ServletContext.setContentType("application/json;charset=utf-8");}else {ServletContext.setContentType(docAndView.getContentType());}
        Document doc = docAndView.getDoc();
        String viewModelId = docAndView.getTemplateViewId();
        try {
            //如果直接传入了转换好了的json字符串则直接输出
            jsonStr = doc.getString("JSONSTRING");
            // A blank JSONSTRING counts as absent, so the JSON is built from the data sources,
            // checked in the order list, page bean, document.
            if(jsonStr==null || StringUtils.isBlank(jsonStr)) {
                if (docAndView.getDocs() != null) {//List<Document>的情况
                    List<Document> docs = docAndView.getDocs();
                    if(StringUtils.isNotBlank(viewModelId)){RdbDataModelUtil.convertDoc(viewModelId,docs);}
                    jsonStr = JsonUtil.docs2Json(docs,docAndView.getSerializeNull());
                } else if (docAndView.getPageBean() != null) {
                    IBasePageBean<?> pageBean = docAndView.getPageBean();
                    // The view model conversion works on documents, so page beans are turned into
                    // documents first when the page bean holds no documents.
                    if(StringUtils.isNotBlank(viewModelId)){
                        List<Document> docs = pageBean.getPageDocs() ;
                        if(docs==null){
                            List<?> beans = pageBean.getPageBeans();
                            if(beans!=null){docs = DocumentUtil.beans2Docs(beans);}
                        }
                        if(docs!=null){
                            RdbDataModelUtil.convertDoc(viewModelId,docs);
                            // The converted documents replace the page documents and the beans are
                            // cleared, so the page bean carries only the converted form when it
                            // serializes.
                            pageBean.setPageDocs(docs);//重置分页数据的map信息
                            pageBean.setPageBeans(null);//清空数据
                        }
                    }
                    // Without a view model id, the page bean serializes whatever it holds,
                    // unchanged.
                    jsonStr = pageBean.toJson(docAndView.getSerializeNull());
                } else if (docAndView.getDoc() != null) {//单个文档数据
                    Document dataDoc = docAndView.getDoc();
                    // JSONSTRING is taken out of the caller's own document so the blank marker key
                    // does not appear in the output.
                    dataDoc.remove("JSONSTRING");
                    if(StringUtils.isNotBlank(viewModelId)){RdbDataModelUtil.convertDoc(viewModelId,dataDoc);}
                    jsonStr = JsonUtil.doc2Json(dataDoc,docAndView.getSerializeNull());
                } else {
                    doc.remove("JSONSTRING");
                    jsonStr = JsonUtil.doc2Json(doc,docAndView.getSerializeNull());
                }
            }

            // In return-string mode the JSON is handed back, and neither headers nor body are
            // written.
            if(docAndView.getReturnString()){return jsonStr;}

            // Extra headers are set before the body is printed, because servlet containers ignore
            // headers added after the response is committed.
            Iterator<String> it = docAndView.getResponseHeader().keySet().iterator();
            while(it.hasNext()){
                String key = it.next();
                AppContext.getResponse().setHeader(key,docAndView.getResponseHeader().get(key));
            }
            PrintUtil.p(jsonStr);
            return "";
        } catch (Exception e) {
            String msg = "Error:Document can not be converted to JSON string, the document may contain the class can not be resolved, You can convert the object to JSON string!";
            ExceptionUtil.log(e);
            // On any failure, a fixed JSON error body with state false is printed. The exception
            // is then raised again with the same message, and the cause is only logged.
            PrintUtil.p("{\"state\":false,\"msg\":\"" + msg + "\"}");
            throw new Exception(msg);
        }
    }

    @Override
    public Document getData(DocAndView docAndView) throws Exception {
        Document returnDoc = new Document();
        Document doc = docAndView.getDoc();
        String jsonStr = doc.getString("JSONSTRING");
        if(jsonStr==null || StringUtils.isBlank(jsonStr)) {

            if (docAndView.getDocs() != null) {//List<Document>的情况
                List<Document> docs = docAndView.getDocs();
                returnDoc.put(ViewUtil.getResultDataId(),docs);
            } else if (docAndView.getPageBean() != null) {
                IBasePageBean<?> pageBean = docAndView.getPageBean();
                List<Document> docs = pageBean.getPageDocs() ;
                // Page documents are preferred. Otherwise the beans are converted, and if both are
                // null the data key holds null.
                if(docs!=null){returnDoc.put(ViewUtil.getResultDataId(),pageBean.getPageDocs());}
                else{
                    List<?> beans = pageBean.getPageBeans();
                    if(beans!=null){docs = DocumentUtil.beans2Docs(beans);}
                    returnDoc.put(ViewUtil.getResultDataId(),docs);
                }
                // Page results also carry the paging totals under "total" and "totalPage".
                returnDoc.put("total",pageBean.getTotalRecords());
                returnDoc.put("totalPage",pageBean.getTotalPages());
            } else if (docAndView.getDoc() != null) {
                returnDoc.putAll(docAndView.getDoc());
                returnDoc.remove("JSONSTRING");
            } else {
                returnDoc.putAll(docAndView.getDoc());
                returnDoc.remove("JSONSTRING");
            }
        }else{
            try{
                // Pre-built JSON is parsed according to its outer brackets. An object becomes the
                // document, and an array is wrapped under the result data id. Any other text
                // leaves the document empty.
                if(jsonStr.startsWith("{") && jsonStr.endsWith("}")) {
                    returnDoc = JsonUtil.json2doc(jsonStr);
                }else if(jsonStr.startsWith("[") && jsonStr.endsWith("]")){
                    returnDoc.put(ViewUtil.getResultDataId(),JsonUtil.jsonArray2docs(jsonStr));
                }
            }catch (Exception ex){
                // If parsing fails, the raw text is kept under the response body id instead.
                returnDoc.put(ViewUtil.getResultResponseBodyId(),jsonStr);
            }

        }
        return returnDoc;
    }


}
