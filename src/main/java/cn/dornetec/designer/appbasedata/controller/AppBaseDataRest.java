/*
 * Serves the application data dictionary over HTTP under /rest/base/datadic, turning request
 * parameters into calls on a record DAO and a category DAO. Results come back as JSON, error or
 * success views from ViewUtil. A category's treeData flag decides whether its records are handled
 * as tree nodes linked by nodeId/parentNodeId or as flat rows. Only delete and save read that
 * flag, and each branches on it. The two injected DAOs are the only state the endpoints share.
 */
package cn.dornetec.designer.appbasedata.controller;

import cn.dornetec.designer.appbasedata.dao.IAppBaseDataCategoryDao;
import cn.dornetec.designer.appbasedata.dao.IAppBaseDataRecordDao;
import cn.dornetec.designer.appbasedata.dao.impl.AppBaseDataCategoryDaoImpl;
import cn.dornetec.designer.appbasedata.dao.impl.AppBaseDataRecordDaoImpl;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.IocBeanId;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "base", beanId = "AppBaseDataRest", beanName = "应用数据字典服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/base/datadic")
public class AppBaseDataRest {

    /**
     * Record DAO, bound to AppBaseDataRecordDaoImpl by the annotation; every endpoint reads or
     * writes records through it.
     */
    @IocBeanId(clazz = AppBaseDataRecordDaoImpl.class)
    private IAppBaseDataRecordDao recordDao;

    /**
     * Category DAO, consulted only by delete and save to read a category's treeData flag.
     */
    @IocBeanId(clazz = AppBaseDataCategoryDaoImpl.class)
    private IAppBaseDataCategoryDao categoryDao;

    @RestHelp("列出分类树下的所有数据(适用树型结构数据,必须传入categoryId)")
    @RestConfig(configName = "列出分类树下的所有数据 ", method = "GET", url = "/tree")
    @Params(@Param(id = "categoryId", name = "数据分类的ID", required = true))
    public DocAndView listTreeData() throws Exception {
        String categoryId = RequestUtil.getString("categoryId");
        // "root" is used as the parentNodeId of top-level nodes, and deeper levels come back
        // nested under "children". So total counts only the top-level nodes: a root with two
        // children, one of which has three grandchildren, gives total 2.
        List<Document> subDocColl = this.recordDao.listAllSubRecordsByNodeId(categoryId, "root");
        Document pageDoc = new Document();
        pageDoc.put("total", subDocColl.size());
        pageDoc.put("rows", subDocColl);
        return ViewUtil.getJsonView(pageDoc);
    }

    @RestHelp("分页列出分类下的数据(适用偏平结构数据,必须传入categoryId)")
    @RestConfig(configName = "获取分类下的所有数据 ", method = "GET", url = "/page")
    @Params(@Param(id = "categoryId", name = "数据分类的ID", required = true))
    public DocAndView listByPage() throws Exception {
        String categoryId = RequestUtil.getString("categoryId");
        // Returns the page bean as JSON without any tree shaping.
        return ViewUtil.getJsonView(this.recordDao.listByPage(categoryId));
    }

    @RestHelp("列出分类下的所有数据(适用偏平结构数据,必须传入categoryId)")
    @RestConfig(configName = "获取分类下的所有数据 ", method = "GET", url = "/listall")
    @Params(@Param(id = "categoryId", name = "数据分类的ID", required = true))
    public DocAndView listAll() throws Exception {
        String categoryId = RequestUtil.getString("categoryId");
        // Flat list of every record in the category, with no isLeaf or children fields added.
        return ViewUtil.getJsonView(this.recordDao.listAllRecords(categoryId));
    }

    @RestHelp("删除数据记录服务(必须传入ids参数)")
    @RestConfig(configName = "删除分类下的所有数据 ", method = "POST", url = "/delete")
    @Params(@Param(id = "ids", name = "数据节点唯一id多个用逗号分隔", required = true))
    public DocAndView deleteById() throws Exception {
        String ids = RequestUtil.getString("ids");
        if (StringUtils.isBlank(ids)) {
            return ViewUtil.getErrorView("ids参数不能为空,多个id用逗号分隔!");
        }
        // ids is comma-separated; the counter below counts only documents this lookup actually
        // returns.
        List<Document> docs = this.recordDao.listByIds(ids);
        int i = 0;
        String msg = "";

        for (Document doc : docs) {
            String categoryId = doc.getString("categoryId");
            Document categoryDoc = this.categoryDao.getByCategoryId(categoryId);
            // A record whose category is missing has a null treeData and falls to the flat branch.
            String treeData = categoryDoc == null ? null : categoryDoc.getString("treeData");
            String nodeItemId = doc.getString("nodeId");
            if ("Y".equalsIgnoreCase(treeData)) {
                boolean isLeaf = this.recordDao.isLeafNode(categoryId, nodeItemId);
                // A node with children is skipped but the loop goes on. For ids "a,b" where a has
                // children, b is still deleted, yet the reply carries only the failure message.
                if (!isLeaf) {
                    msg = "此数据还有子节点数据删除失败!";
                } else {
                    ++i;
                    this.recordDao.deleteByNodeId(categoryId, nodeItemId);
                }
            } else {
                ++i;
                // Flat records are removed by their own document id.
                this.recordDao.deleteByIds(DocumentUtil.getDocumentId(doc));
            }
        }

        // The count message is used only when no tree node was refused; three flat ids give
        // "成功删除(3)条数据!".
        if (StringUtils.isBlank(msg)) {
            msg = new StringBuilder("成功删除(").append(i).append(")条数据!").toString();
        }

        return ViewUtil.getSuccessView(msg);
    }

    @RestHelp("根据id获取记录详细信息(必须传入id参数)")
    @RestConfig(configName = "根据id获取记录详细信息 ", method = "GET", url = "/details/{id}")
    @Params(@Param(id = "id", name = "数据节点唯一id", required = true))
    public DocAndView getById() throws Exception {
        String id = RequestUtil.getString("id");
        Document doc = this.recordDao.getById(id);
        DocAndView dv;
        // An unknown id yields an error view that echoes the requested id.
        if (doc == null) {
            dv = ViewUtil.getErrorView(new StringBuilder("Can't found the data by ").append(id).toString());
        } else {
            dv = ViewUtil.getJsonView(doc);
        }

        return dv;
    }

    @RestHelp("保存或更新数据(必须传入categoryId,appId可选传入parentNodeId,appId,nodeText,nodeId,sort以及其他自定义字段)")
    @RestConfig(configName = "保存或更新分类数据 ", method = "POST", url = "/details/save")
    @Params({@Param(id = "categoryId", name = "数据分类id", required = true), @Param(id = "appId", name = "数据所属应用appId", required = true)})
    public DocAndView save() throws Exception {
        String categoryId = RequestUtil.getString("categoryId");
        String appId = RequestUtil.getString("appId");
        // Both parameters are required, and categoryId is checked before appId.
        if (StringUtils.isBlank(categoryId)) {
            return ViewUtil.getErrorView("categoryId数据分类id不能为空!");
        } else if (StringUtils.isBlank(appId)) {
            return ViewUtil.getErrorView("appId应用id不能为空!");
        } else {
            Document categoryDoc = this.categoryDao.getByCategoryId(RequestUtil.getString("categoryId"));
            if (categoryDoc == null) {
                return ViewUtil.getErrorView("categoryId数据分类不存在!");
            }
            // The whole request context document is saved, so any custom fields the client sends
            // are stored as well.
            Document doc = RequestUtil.getContextDocument();
            if ("Y".equalsIgnoreCase(categoryDoc.getString("treeData"))) {
                // Tree categories need a nodeId; a blank one gets a freshly generated document id,
                // so a client can create a node without supplying one.
                if (StringUtils.isBlank(doc.getString("nodeId"))) {
                    doc.put("nodeId", DocumentUtil.getNewDocumentId());
                }

                if (StringUtils.isBlank(doc.getString("sort"))) {
                    // The default sort is stored as a string, so children listed by sort compare
                    // as strings.
                    doc.put("sort", "1010");
                }
            }

            this.recordDao.save(doc);
            // Returns "1" whether the document was inserted or updated.
            return ViewUtil.getSuccessView("1");
        }
    }
}
