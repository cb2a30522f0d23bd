/*
 * Marks a result as successful by setting state true and the tip message, then returns or prints
 * the document as JSON. getData returns the same fields on a copy.
 */
package cn.dornetec.framework.view.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseView;
import cn.dornetec.framework.core.context.ServletContext;
import cn.dornetec.framework.core.util.PrintUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 默认执行成功提示视图
 */
@BeanConfig(appId="core"
,beanId="SucessView",beanName="默认执行成功提示视图",beanType="View",autowired=false,singleton=true,hotMode=true)
public class SucessView implements IBaseView{

    @Override
    public String execute(DocAndView docAndView) throws Exception {
        if(StringUtils.isBlank(docAndView.getContentType())){ServletContext.setContentType("application/json;charset=utf-8");}else {ServletContext.setContentType(docAndView.getContentType());}
        Document doc = docAndView.getDoc();
        // This writes into the caller's document and overwrites any existing state or message
        // entries.
        doc.put("state", true);
        doc.put(ViewUtil.getResultMsgId(), docAndView.getTip());
        String jsonStr = doc.toJson();
        if (docAndView.getReturnString()) {
            return jsonStr;
        }
        PrintUtil.p(jsonStr);
        return "";
    }



    /**
     * 获取原始的输出结果内容Document
     *
     * @param docAndView DocAndView实例变量
     * @return Document对象
     */
    @Override
    public Document getData(DocAndView docAndView) throws Exception {
        // A copy is used here, so the caller's document is left as it was.
        Document doc = new Document();
        doc.putAll(docAndView.getDoc());
        doc.put("state", true);
        doc.put(ViewUtil.getResultMsgId(), docAndView.getTip());
        return doc;
    }
}
