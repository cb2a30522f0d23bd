/*
 * REST endpoints under /rest/core/appbasedata/records for the records of a data category, which is
 * either a tree (treeData "Y") or flat. Tree records are addressed by categoryId plus nodeId, and
 * top-level nodes are those listed under the parent "root". listAllChildrenRecordData builds the
 * nested children lists that the tree endpoints return, adding isLeaf, label, value and id to each
 * node. Save gives tree records a nodeId and sort when they are blank, validate checks that a
 * nodeId is unused within its category, and delete refuses tree nodes that still have children.
 */
package cn.dornetec.designer.appbasedata.controller;

import cn.dornetec.designer.appbasedata.dao.IAppBaseDataCategoryDao;
import cn.dornetec.designer.appbasedata.dao.IAppBaseDataRecordDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "AppBaseDataRecordRest", beanName = "应用基础数据管理服务", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/appbasedata/records")
public class AppBaseDataRecordRest {

    private IAppBaseDataRecordDao dao;

    private IAppBaseDataCategoryDao categoryDao;

    @RestConfig(configName = "获取分类下的所有数据 ", method = "GET", url = "/listAll")
    @Params({
            @Param(id = "categoryId", name = "数据分类的ID", required = true)
    })
    public DocAndView listAllRecordData(String categoryId) throws Exception {
        // A null category from the DAO makes doc.put below throw a NullPointerException.
        Document doc = categoryDao.getByCategoryId(categoryId);
        List<Document> subDocColl = listAllChildrenRecordData(categoryId, "root");
        if (subDocColl.size() < 1) {
            doc.put("isLeaf", true);
        } else {
            doc.put("children", subDocColl);
            doc.put("isLeaf", false);
        }
        Document pageDoc = new Document();
        // totalRecords counts only top-level nodes: a root with 2 children, one of them having 3
        // children, reports 2.
        pageDoc.put("totalRecords", subDocColl.size());
        pageDoc.put("rows", subDocColl);
        return ViewUtil.getJsonView(pageDoc);
    }

    @RestConfig(configName = "获取分类下的所有数据(Select适用) ", method = "GET", url = "/listJson")
    @Params({
            @Param(id = "categoryId", name = "数据分类的ID", required = true)
    })
    public DocAndView listAllRecordJsonData(String categoryId) throws Exception {
        List<Document> docColl = new ArrayList<Document>();
        // The category is wrapped as a single root node whose value is "root", the same parent id
        // used to list top-level records, so select controls get one tree.
        Document rootdoc = categoryDao.getByCategoryId(categoryId);
        List<Document> subDocColl = listAllChildrenRecordData(categoryId, "root");
        if (subDocColl.size() < 1) {
            rootdoc.put("isLeaf", true);
        } else {
            rootdoc.put("children", subDocColl);
            rootdoc.put("isLeaf", false);
        }
        // label and nodeText both take the category name, as child nodes take theirs from
        // nodeText.
        rootdoc.put("label", rootdoc.getString("categoryName"));
        rootdoc.put("value", "root");
        rootdoc.put("nodeText", rootdoc.getString("categoryName"));
        docColl.add(rootdoc);
        return ViewUtil.getJsonView(docColl);
    }

    @RestConfig(configName = "分页列出分类下的所有数据(适用于偏平型数据)", method = "GET", url = "/listByPage")
    @Params({
            @Param(id = "categoryId", name = "分类的ID", required = true)
    })
    public DocAndView listByPage(String categoryId) throws Exception {
        // Paging is done by the DAO on the flat record list; no tree structure is built here.
        return ViewUtil.getJsonView(dao.listByPage(categoryId));
    }

    @RestConfig(configName = "删除数据记录服务", method = "POST", url = "/delete")
    @Params({
            @Param(id = "ids", name = "数据的唯一id多个用逗号分隔", required = true)
    })
    public DocAndView deleteById(String ids) throws Exception {
        // Tree categories delete one node at a time by nodeId, and only leaves. Flat categories
        // delete each record by its own id.
        List<Document> docs = dao.listByIds(ids);
        // i counts records actually deleted; msg holds the last failure text and stays blank if
        // there was none.
        int i = 0;
        String msg = "";
        for (Document doc : docs) {
            String categoryId = doc.getString("categoryId");
            Document categoryDoc = categoryDao.getByCategoryId(categoryId);
            // A missing category or treeData is treated as flat, so such records are deleted by
            // id.
            String treeData = categoryDoc == null ? null : categoryDoc.getString("treeData");
            String nodeItemId = doc.getString("nodeId");
            if ("Y".equalsIgnoreCase(treeData)) {
                boolean isLeaf = dao.isLeafNode(categoryId, nodeItemId);
                if (!isLeaf) {
                    // Example: deleting 3 records where one tree node still has children deletes
                    // 2, but the reply shows only this failure text, not the count.
                    msg = "此数据还有子节点数据删除失败!";
                    continue;
                }
                i++;
                dao.deleteByNodeId(categoryId, nodeItemId);
            } else {
                i++;
                dao.deleteByIds(DocumentUtil.getDocumentId(doc));
            }
        }
        // The count message appears only when no record was refused.
        if (StringUtils.isBlank(msg)) {
            msg = "成功删除(" + i + ")条数据!";
        }
        return ViewUtil.getSuccessView(msg);
    }

    @RestConfig(configName = "根据数据记录的id获取数据信息", method = "GET", url = "/{id}")
    @Params({
            @Param(id = "id", name = "数据的唯一id", required = true)
    })
    public DocAndView getById(String id) throws Exception {
        DocAndView dv;
        Document doc = dao.getById(id);
        // A missing record yields an error view naming the id rather than an empty JSON view.
        if (doc == null) {
            dv = ViewUtil.getErrorView("Can't found the data by " + id);
        } else {
            dv = ViewUtil.getJsonView(doc);
        }
        return dv;
    }

    @RestConfig(configName = "保存或更新节点数据", method = "POST", url = "/save")
    @Params({
            @Param(id="categoryId",name="类别",required=true),
            @Param(id="parentNodeId",name="父节点的id",required=true,defaultValue="root"),
            @Param(id="appId",name="所属应用ID",required=true),
            @Param(id="nodeText",name="数据名称",required=false),
            @Param(id="nodeId",name="数据节点Id",required=false),
            @Param(id="sort",name="排序号",required=true,defaultValue="1001")
    })
    public DocAndView save() throws Exception {
        Document categoryDoc = categoryDao.getByCategoryId(RequestUtil.getString("categoryId"));
        Document doc = RequestUtil.getContextDocument();
        // Throws a NullPointerException when the category is not found or has no treeData; flat
        // categories keep nodeId and sort exactly as sent.
        if (categoryDoc.getString("treeData").equalsIgnoreCase("Y")) {
            if (StringUtils.isBlank(doc.getString("nodeId"))) {
                // A blank nodeId gets a freshly generated one, on update as well as on create.
                doc.put("nodeId", DocumentUtil.getNewDocumentId());
            }
            // A blank sort becomes "1010" for tree records.
            if (StringUtils.isBlank(doc.getString("sort"))) {
                doc.put("sort", "1010");
            }
        }
        dao.save(doc);
        return ViewUtil.getSuccessView("1");
    }

    @RestConfig(configName = "验证nodeId是否已经存在", method = "GET", url = "/validate")
    @Params({
            @Param(id="categoryId",name="类别",required=true),
            @Param(id="nodeId",name="节点Id",required=true),
            @Param(id="id",name="唯一id",required=false),

    })
    public DocAndView validateExistNodeid(String categoryId,String nodeId,String id) throws Exception {
        Document nodeDoc = dao.getByNodeId(categoryId,nodeId);
        // A nodeId counts as taken only when its record has a different id, so an edit that passes
        // its own id passes; when id is null, equalsIgnoreCase returns false and any existing node
        // counts as a duplicate.
        if(nodeDoc != null && !DocumentUtil.getDocumentId(nodeDoc).equalsIgnoreCase(id)){
            return ViewUtil.getErrorView("Nodeid重复");
        }
        return ViewUtil.getSuccessView("1");
    }

    /**
     * Builds the subtree depth first. Each node costs one isLeafNode query, and each non-leaf
     * node one more list query, so recursion depth equals tree depth.
     */
    private List<Document> listAllChildrenRecordData(String categoryId, String nodeId) throws Exception {
        List<Document> docColl = new ArrayList<>();
        List<Document> docs = dao.listSubRecordsByNodeId(categoryId, nodeId);
        for (Document doc : docs) {
            String subNodeId = doc.getString("nodeId");
            // The leaf test is done before the recursive call, so leaves never trigger another
            // list query.
            boolean isLeaf = dao.isLeafNode(categoryId, subNodeId);
            doc.put("isLeaf", isLeaf);
            if (!isLeaf) {
                doc.put("children", listAllChildrenRecordData(categoryId, subNodeId));
            }
            // label and value give select controls the display text and nodeId; value matches the
            // parent id used to list that node's children.
            doc.put("label", doc.getString("nodeText"));
            doc.put("value", doc.getString("nodeId"));
            // The id is read before _id is removed, so each node carries a plain id field instead.
            doc.put("id", DocumentUtil.getDocumentId(doc));
            doc.remove("_id");
            docColl.add(doc);
        }
        return docColl;
    }
}
