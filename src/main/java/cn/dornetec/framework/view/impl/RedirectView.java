package cn.dornetec.framework.view.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseView;
import cn.dornetec.framework.core.context.ServletContext;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 重定向视图实现
 */
@BeanConfig(appId="core"
,beanId="RedirectView",beanName="重定向视图",beanType="View",autowired=false,singleton=true,hotMode=true)
public class RedirectView implements IBaseView {
    /**
     * 设置重定向的响应头和状态码
     *
     * @param docAndView DocAndView实例变量
     * @return 空字符串
     */
    @Override
    public String execute(DocAndView docAndView) throws Exception {
        // The redirect target comes from filePath, as ViewUtil.getRedirectView puts it, and other
        // headers are copied as given. No body is written.
        if(StringUtils.isBlank(docAndView.getContentType())){ServletContext.setContentType("application/json;charset=utf-8");}else {ServletContext.setContentType(docAndView.getContentType());}
        //重定向，只需要重传headers信息
        if(StringUtils.isNotBlank(docAndView.getFilePath())){RequestUtil.getResponse().setHeader("Location",docAndView.getFilePath());}
        Iterator<String> it = docAndView.getResponseHeader().keySet().iterator();
        while(it.hasNext()){
            String key = it.next();
            RequestUtil.getResponse().setHeader(key,docAndView.getResponseHeader().get(key));
        }

        // The status is set after the headers. The 302 is sent whatever the return-string flag is.
        RequestUtil.getResponse().setStatus(302);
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
        // Callers must handle a null result from this view.
        return null;
    }
}
