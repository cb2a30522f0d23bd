/*
 * REST endpoints for the nodes of a category tree, backed by ICategoryTreeDao. Nodes are linked
 * through parent node ids. The top level hangs off a virtual node whose id is "root", which is
 * never stored. Tree responses are built by recursive helpers that list a node's children and ask
 * the DAO whether each child is a leaf. They descend only into non-leaf children. Edit endpoints
 * delete only leaf nodes and check that a nodeId is unique within its category before saving.
 */
package cn.dornetec.designer.category.controller;

import cn.dornetec.designer.category.dao.ICategoryTreeDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestHelp;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core", beanId = "CategoryTreeRest", beanName = "通用分类树管理", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/category/node")
public class CategoryTreeRest {

    /**
     * Data access for node documents. Nothing in this class assigns it, so it must be set before
     * any endpoint is called.
     */
    private ICategoryTreeDao dao;

    @RestConfig(configName = "同步获取节点的TreeJSON,导航或下拉列表用", method = "GET", url = "/syncGetSelectControlJson")
    @Params({
            @Param(id = "categoryId", name = "分类的ID", required = true),
            @Param(id = "rootName", name = "根节点的名称", required = true)
          })
    public DocAndView getAsynNodeJsonForTreeSelect(String categoryId,String rootName) throws Exception {
        String jsonStr = getAsynNodesJsonForNavTreeSelect(categoryId, rootName);
        return ViewUtil.getJsonView(jsonStr);
    }

    @RestConfig(configName = "同步获取分类下所有节点TreeGrid管理用", method = "GET", url = "/syncListAllNodeTreeJson")
    @Params({
                @Param(id = "categoryId", name = "分类的ID", required = true),
                @Param(id = "rootName", name = "根节点的名称", required = true),
                @Param(id = "creatorOnly", name = "1表示仅显示自已的分类,其他表示所有", required = false)
            })
    public DocAndView listSyncAllNodeTreeJson(String categoryId,String rootName,String creatorOnly) throws Exception {
        String userId="";
        // Only the value "1" narrows the tree to the caller's own nodes. A system super admin
        // keeps userId empty and still sees every node.
        if(creatorOnly.equals("1")){
            if(! AppContext.getUserContext().isSystemSuperAdmin()){
                userId=AppContext.getUserId();
            }
        }
        String jsonStr = listAllNodesJsonForTreeGrid(categoryId, rootName,userId);
        return ViewUtil.getJsonView(jsonStr);
    }

    @RestConfig(configName = "获取所有节点的JSON数组,不分层次结构 ", method = "GET", url = "/listAllNodes")
    @Params({
               @Param(id = "categoryId", name = "分类的ID", required = true),
               @Param(id = "creatorOnly", name = "1表示仅显示自已的分类,其他表示所有", required = false)
            })
    public DocAndView listAllNodeJson(String categoryId,String creatorOnly) throws Exception {
        String userId="";
        if(creatorOnly.equals("1")){
            userId=AppContext.getUserId();
        }
        List<Document> docs = dao.listAllNodes(categoryId,userId);
        return ViewUtil.getJsonView(docs);
    }
    
    @RestConfig(configName = "分页列出分类下的所有节点", method = "GET", url = "/listByPage")
    @Params({
               @Param(id = "categoryId", name = "分类的ID", required = true)
            })
    public DocAndView listByPage(String categoryId) throws Exception {
        return ViewUtil.getJsonView(dao.listByPage(categoryId));
    }
    
    @RestConfig(configName = "删除节点服务", method = "POST", url = "/delete")
    @Params({
        @Param(id = "ids", name = "节点的唯一id多个用逗号分隔", required = true)
    })
    public DocAndView deleteById(String ids) throws Exception {
        List<Document> docs=dao.listByIds(ids);
        int i=0;
        String msg="";
        for(Document doc:docs){
            String categoryId=doc.getString("categoryId");
            String nodeItemId=doc.getString("nodeId");
            boolean isLeaf=this.dao.isLeafNode(categoryId, nodeItemId);
            //判断是否为叶子保护策略
            if(!isLeaf){
                msg=doc.getString("nodeText")+"还有子节点删除失败!";
                continue;
            }
            i+=1;
            this.dao.deleteByNodeId(categoryId,nodeItemId);
        }
        if(StringUtils.isBlank(msg)){
            msg="成功删除("+i+")个节点!";
        }
        return ViewUtil.getSuccessView(msg);
    }
    
    @RestConfig(configName = "根据id获取节点信息", method = "GET", url = "/{id}")
    @Params({
        @Param(id = "id", name = "节点的唯一id", required = true)
    })
    public DocAndView getById(String id) throws Exception {
        Document doc=dao.getById(id);
        DocAndView dv;
        // A missing id gives an error view instead of an empty JSON body.
        if(doc==null){
            dv= ViewUtil.getErrorView("Can't found the node by "+id);
        }else{
            dv=ViewUtil.getJsonView(doc);
        }
        return dv;
    }

    @RestConfig(configName = "保存或更新节点服务", method = "POST", url = "/save")
    @Params({
        @Param(id = "categoryId", name = "类别", required = true),
        @Param(id = "parentNodeId", name = "父节点的id", required = true,defaultValue="root"),
        @Param(id = "nodeText", name = "节点名称", required = true),
        @Param(id = "nodeId", name = "节点Id", required = true),
        @Param(id = "sort", name = "排序号", required = true,defaultValue="1001")
      })
    @RestHelp("保存或更新节点信息")
    public DocAndView save() throws Exception {
        dao.save(RequestUtil.getContextDocument());
        return ViewUtil.getSuccessView("1");
    }
    @RestConfig(configName = "验证nodeId是否已经存在", method = "GET", url = "/validate")
    @Params({
        @Param(id = "categoryId", name = "类别", required = true),
        @Param(id = "nodeId", name = "节点Id", required = true),
        @Param(id = "id", name = "唯一id", required = false)
      })
      public DocAndView validateExistNodeid(String categoryId,String nodeId,String id) throws Exception {
          Document nodeDoc=dao.getByNodeId(categoryId, nodeId);
          // Fails only if a node with this nodeId already exists in the category and its document
          // id differs, ignoring case, from the given id. Editing a node and keeping its own
          // nodeId therefore passes. With no id given, any existing match fails.
          if(nodeDoc!=null && !DocumentUtil.getDocumentId(nodeDoc).equalsIgnoreCase(id)){
              return ViewUtil.getErrorView("Nodeid重复");
          }
          return ViewUtil.getSuccessView("1");
      }
    
    /**
     * Builds the grid response from the top-level nodes under "root", each with its subtree
     * nested. totalRecords counts only top-level nodes. Two top-level nodes with three children
     * each give totalRecords 2.
     */
    private String listAllNodesJsonForTreeGrid(String categoryId, String rootName,String userId)
            throws Exception {
        Document doc = getRootDoc(categoryId, rootName);
        List<Document> subDocColl = listAllChildrenNodeDoc(categoryId, "root",userId);
        if (subDocColl.size() < 1) {
            doc.put("isLeaf", true);
        } else {
            doc.put("children", subDocColl);
            doc.put("isLeaf", false);
        }
        Document pageDoc=new Document();
        pageDoc.put("totalRecords",subDocColl.size());
        pageDoc.put("rows",subDocColl);
        return JsonUtil.doc2Json(pageDoc);
    }

    private String getAsynNodesJsonForNavTreeSelect(String categoryId,String rootName) throws Exception {
        List<Document> docColl = new ArrayList<Document>();
        Document doc = getRootDoc(categoryId, rootName);
        // Children are fetched without a creator filter, so the select tree always shows every
        // node.
        List<Document> subDocColl = getChildrenNodeJson(categoryId, "root");
        if (subDocColl.size() < 1) {
            doc.put("isLeaf", true);
        } else {
            doc.put("children", subDocColl);
            doc.put("isLeaf", false);
        }
        docColl.add(doc);
        return JsonUtil.docs2Json(docColl);
    }

    private List<Document> getChildrenNodeJson(String categoryId, String nodeId) throws Exception {
        List<Document> docColl = new ArrayList<Document>();
        List<Document> objList= this.dao.listSubNodesByNodeId(categoryId, nodeId);
        for (Document docItem:objList) {
             String nodeName = docItem.getString("nodeText");
             String nodeItemId = docItem.getString("nodeId");
             // One DAO query per node decides whether to recurse. A tree of n nodes needs about n
             // leaf checks plus n child listings.
             boolean isLeaf=this.dao.isLeafNode(categoryId, nodeItemId);
             Document doc = new Document();
             doc.put("label", nodeName);
             doc.put("text", nodeName);
             
             doc.put("value", nodeItemId);
             doc.put("key", nodeItemId);
             doc.put("isLeaf", isLeaf);
            if (!isLeaf) {
                doc.put("children", getChildrenNodeJson(categoryId, nodeItemId));
            }
            docColl.add(doc);
        }
        return docColl;
    }

    private List<Document> listAllChildrenNodeDoc(String categoryId, String nodeId,String creator) throws Exception {
        List<Document> docColl = new ArrayList<Document>();
        List<Document> objList= this.dao.listSubNodesByNodeIdByCreator(categoryId, nodeId,creator);
        for (Document doc:objList) {
             String nodeItemId = doc.getString("nodeId");
             boolean isLeaf=this.dao.isLeafNode(categoryId, nodeItemId);
             // The DAO's own documents are reused. The Mongo _id is replaced by a plain "id" so
             // the JSON carries a simple identifier.
             doc.put("id",DocumentUtil.getDocumentId(doc));
             doc.remove("_id");
             doc.put("isLeaf",isLeaf);
            if (!isLeaf) {
                // The creator filter is passed to every level, so deeper nodes are narrowed the
                // same way as the top level.
                doc.put("children", listAllChildrenNodeDoc(categoryId, nodeItemId,creator));
            }
            docColl.add(doc);
        }
        return docColl;
    }

    private Document getRootDoc(String categoryId, String rootName) throws Exception {
        Document doc = new Document();
        // A blank root name falls back to a fixed default label.
        if(StringUtils.isBlank(rootName)){
            rootName="文档分类";
        }
        doc.put("label", rootName);
        doc.put("text", rootName);
        doc.put("nodeText", rootName);
        // The virtual root's id is "root" in every key, matching the parentNodeId default used
        // when saving top-level nodes.
        doc.put("nodeId", "root");
        doc.put("value", "root");
        doc.put("id", "root");
        doc.put("key", "root");
        doc.put("sort", "1");
        // Callers overwrite this isLeaf from the size of the child list they build.
        doc.put("isLeaf", this.dao.isLeafNode(categoryId, "root"));
        return doc;
    }
}
