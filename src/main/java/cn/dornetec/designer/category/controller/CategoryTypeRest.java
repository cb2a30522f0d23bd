/*
 * REST endpoints for category types: list by page, delete by ids, fetch one, and save. Each
 * endpoint passes request values to ICategoryTypeDao and wraps the result in a JSON or success
 * view.
 */
package cn.dornetec.designer.category.controller;

import cn.dornetec.designer.category.dao.ICategoryTypeDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

@BeanConfig(appId = "core", beanId = "CategoryTypeRest", beanName = "系统分类管理", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/category/type")
public class CategoryTypeRest {

    /**
     * Data access for category types. Nothing in this class assigns it, so it must be set before
     * any endpoint runs.
     */
    ICategoryTypeDao dao;
    @RestConfig(configName = "分页列出所有分类", method = "GET", url = "/list")
    public DocAndView listByPage() throws Exception {
        return ViewUtil.getJsonView(dao.listByPage());
    }
    
    @RestConfig(configName = "删除分类", method = "POST", url = "/delete")
    @Params({
        @Param(id = "ids", name = "唯一ids", required = true, tip = "ids不能为空")
    })
    public DocAndView deleteById() throws Exception {
        String ids = RequestUtil.getString("ids");
       int r= dao.deleteByIds(ids);
        return ViewUtil.getSuccessView(String.valueOf(r));
    }
    
    @RestConfig(configName = "根据id获取分类信息", method = "GET", url = "/{id}")
    @Params({
        @Param(id = "id", name = "唯一id", required = true, tip = "id不能为空")
    })
    public DocAndView getById(String id) throws Exception {
        // The DAO result is wrapped as is. Unlike the node lookup, there is no separate error view
        // for a missing id.
        return ViewUtil.getJsonView(dao.getById(id));
    }
    
    @RestConfig(configName = "保存或更新分类", method = "POST", url = "/save")
    public DocAndView save() throws Exception {
        dao.save(RequestUtil.getContextDocument());
        // Replies with a JSON document carrying state true and msg 1, not a success view.
        DocAndView docAndView= ViewUtil.getJsonView();
        docAndView.getDoc().put("state",true);
        docAndView.getDoc().put("msg",1);
        return docAndView;
    }
}
