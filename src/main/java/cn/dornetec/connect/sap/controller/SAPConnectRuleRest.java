/*
 * A REST controller under /connect/sap/rules, behind the core.appdesigner permission, that manages
 * SAP rule entries through the rule DAO. It reads single rules by record id or by ruleId, pages
 * through rules, saves, deletes and exports them. It also builds a category tree for picking a
 * rule, using the category DAO for the tree and the rule DAO for the rules on each leaf category.
 * Saving a new rule rejects a duplicate ruleId. A rule saved without code gets code rendered from
 * a Velocity template, and any cached bean under its ruleId is dropped.
 */
package cn.dornetec.connect.sap.controller;

import cn.dornetec.connect.sap.dao.ISAPConnectRuleDao;
import cn.dornetec.connect.sap.model.P_SAPConnectRuleEntry;
import cn.dornetec.designer.category.dao.IAppServiceCategoryDao;
import cn.dornetec.designer.category.model.AppServiceCategoryEntry;
import cn.dornetec.designer.install.service.ExportDataService;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.annotation.rest.RestPermissions;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.container.BeanCacheUtil;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * SAP规则列表
 *
 */
@BeanConfig(appId="sapconnect", beanId="SAPConnectRuleRest",beanType="Controller",beanName="SAP规则列表",
        autowired=true,singleton=true,hotMode=true)
@RestConfig(url="/connect/sap/rules")
@RestPermissions("core.appdesigner")
public class SAPConnectRuleRest {
    // -----------------------------------------------------------------注入bean----------------------------------------------------------
    private IAppServiceCategoryDao categoryDao;
    /**
     * Rule storage used by every endpoint here; categoryDao is only used when building the
     * selection tree.
     */
    private ISAPConnectRuleDao dao;

    // -----------------------------------------------------------------对外提供的方法----------------------------------------------------------

    /**
     * 根据id获取配置
     * @param id 唯一id
     * @return 配置
     * @throws Exception 执行异常
     */
    @RestConfig(configName="根据id获取规则",method="GET",url="/detail/{id}")
    @Params({ @Param(id="id",name="唯一id", required=true)})
    public DocAndView getById(String id) throws Exception {
        // There is no existence check, so whatever the DAO returns for the id is what goes into
        // the JSON view.
        P_SAPConnectRuleEntry obj =this.dao.getById(id);
        return ViewUtil.getJsonView(obj);
    }

    /**
     * 根据ruleId获取配置
     * @param ruleId 规则的id
     * @return 配置
     * @throws Exception 执行异常
     */
    @RestConfig(configName="根据ruleId获取规则",method="GET",url="/detail/query/{ruleId}")
    @Params({ @Param(id="ruleId",name="规则唯一ruleId", required=true)})
    public DocAndView getByRuleId(String ruleId) throws Exception {
        // Looks up by the rule's own ruleId field rather than the record id; save uses the same
        // lookup to detect duplicates.
        P_SAPConnectRuleEntry obj =this.dao.getByRuleId(ruleId);
        return ViewUtil.getJsonView(obj);
    }

    /**
     * 按分类树获取可选择的SAP规则
     * @param categoryId 分类Id
     * @return 分类及规则树
     * @throws Exception 执行异常
     */
    @RestConfig(configName="SAP规则选择",method="GET",url="/select")
    @Params({ @Param(id="categoryId",name="分类Id", required=true,defaultValue ="sapconnect.ruleCategory")})
    public DocAndView ruleSelect(String categoryId) throws Exception {
        // The walk starts at the node named "root" of the chosen category tree; when no categoryId
        // is sent, the parameter default sapconnect.ruleCategory is used.
        List<Document> docs = this.getChildrenNodeJson(categoryId,"root");
        return ViewUtil.getJsonView(docs);
    }

    /**
     * Recursively turns one level of the category tree into option documents. Each category
     * becomes a Document whose label and text are the node text, and whose value and key are the
     * node id. A non-leaf category gets its sub-categories as children through a recursive call. A
     * leaf category gets the rules filed under its node id as children. For example, root → A → B,
     * where B is a leaf, yields [{A, children:[{B, children:[rules of B]}]}]. Recursion depth
     * equals the depth of the tree.
     */
    private List<Document> getChildrenNodeJson(String categoryId,String nodeId) throws Exception {
        List<Document> docColl = new ArrayList<Document>();
        List<AppServiceCategoryEntry> objList = this.categoryDao.listSubNodesByNodeId(categoryId,nodeId);
        for(AppServiceCategoryEntry objItem : objList){
            String nodeName = objItem.getNodeText();
            String nodeItemId = objItem.getNodeId();
            // Leaf status is asked of the category DAO for each node, one extra lookup per node.
            boolean isLeaf = this.categoryDao.isLeafNode(categoryId,nodeItemId);
            Document doc = new Document();
            doc.put("label",nodeName);
            doc.put("text", nodeName);
            doc.put("value", nodeItemId);
            doc.put("key", nodeItemId);
            if(isLeaf){
                // Rules are filed by the node id of the leaf category, not by the tree's
                // categoryId.
                List<P_SAPConnectRuleEntry> rules = this.dao.listByCategoryId(nodeItemId);
                List<Document> docs = DocumentUtil.beans2Docs(rules);
                // An explicit Iterator is used so that hidden rules can be removed with
                // it.remove() during the loop without a ConcurrentModificationException.
                Iterator<Document> it = docs.iterator();
                while(it.hasNext()){
                    Document docItem = it.next();
                    // A publicType of 0 marks a rule that only a system super admin or the rule's
                    // creator may see; any other value is shown to everyone. Every rule that is
                    // kept is relabelled (label = ruleName, value = ruleId), and ruleCode,
                    // classPath and ruleName are removed so the rule source is not sent to the
                    // picker.
                    if(DocumentUtil.getInteger(docItem,"publicType")==0){
                        if(AppContext.getUserContext().isSystemSuperAdmin()){
                            docItem.put("label",docItem.getString("ruleName"));
                            docItem.put("value",docItem.getString("ruleId"));
                            docItem.remove("ruleCode");
                            docItem.remove("classPath");
                            docItem.remove("ruleName");
                        }else{
                            if(docItem.getString("creator").equals(AppContext.getUserId())){
                                docItem.put("label",docItem.getString("ruleName"));
                                docItem.put("value",docItem.getString("ruleId"));
                                docItem.remove("ruleCode");
                                docItem.remove("classPath");
                                docItem.remove("ruleName");
                            }else{
                                it.remove();
                            }
                        }
                    }else{
                        docItem.put("label",docItem.getString("ruleName"));
                        docItem.put("value",docItem.getString("ruleId"));
                        docItem.remove("ruleCode");
                        docItem.remove("classPath");
                        docItem.remove("ruleName");
                    }
                }
                doc.put("children",docs);
                // A leaf category is still reported as isLeaf false because its rules hang beneath
                // it as children, which lets the tree expand it.
                doc.put("isLeaf",false);
            }else{
                doc.put("children",this.getChildrenNodeJson(categoryId,nodeItemId));
            }
            docColl.add(doc);
        }
        return docColl;
    }

    /**
     * 分页查询SAP规则
     * @return 查询结果
     * @throws Exception 执行异常
     */
    @RestConfig(configName="分页查询SAP规则",method="GET",url="/list/page")
    @Params({
            @Param(id="PageNo",name="当前页兼容page"),
            @Param(id="pageSize",name="每页显示数兼容rows"),
            @Param(id="sort",name="动态排序字段"),
            @Param(id="order",name="排序方向ASC|DESC"),
            @Param(id="filters",name="动态过滤条件",sampleValue = "{\"fieldName\":\"value\"}"),
            @Param(id="searchFilters",name="动态搜索条件",sampleValue = "{\"title\":\"test\",\"content\":\"test\"}")
    })
    public DocAndView listByPage() throws Exception {
        // A null filter means no restriction for a super admin; every other user is limited to
        // rules whose creator equals their own user id.
        Bson filters =null;
        //如果不是超级管理员,只能查创建的
        if(!AppContext.getUserContext().isSystemSuperAdmin()){
            filters = Filters.eq("creator",AppContext.getUserId());
        }
        IBasePageBean<P_SAPConnectRuleEntry> pageBean = this.dao.listByPage(filters);
        return ViewUtil.getJsonView(pageBean);
    }

    /**
     * 保存或更新配置
     * @param obj SAP规则对象
     * @return 保存成功条目数
     * @throws Exception 执行异常
     */
    @RestConfig(configName="保存或更新SAP规则",method="POST",url="/save")
    public DocAndView save(P_SAPConnectRuleEntry obj) throws Exception {

        String ruleCode =obj.getRuleCode();
        String id =obj.getId();

        // A blank id means a new record, so the ruleId uniqueness check runs only on create; an
        // update keeps whatever ruleId it carries.
        if(StringUtils.isBlank(id)) {
            //新增的时候要判断ruleId是否已存在
            if (this.dao.getByRuleId(obj.getRuleId()) != null) {
                return ViewUtil.getErrorView(obj.getRuleId() + "已经存在，请更换其他id");
            }
        }

        if(StringUtils.isBlank(ruleCode)){
            // When no code is supplied, code is rendered from the SAP_VIEW_ISAPBaseEvent Velocity
            // template, with the ruleId passed as className and the rule name, current user and
            // time also filled in.
            DocAndView dv = ViewUtil.getVelocityView("SAP_VIEW_ISAPBaseEvent");
            dv.put("className",obj.getRuleId());
            dv.put("creatTime",DateTimeUtil.getNow());
            dv.put("userId",AppContext.getUserId());
            dv.put("ruleName",obj.getRuleName());
            ruleCode = ViewUtil.execute(dv);
        }
        obj.setRuleCode(ruleCode);
        // Any cached bean held under this ruleId is dropped before the save, so the next lookup by
        // that key does not get a copy built from the old code.
        BeanCacheUtil.remove(obj.getRuleId());
        int i = this.dao.save(obj);
        // The number the DAO reports as saved is returned as the success message text.
        return ViewUtil.getSuccessView(String.valueOf(i));
    }

    /**
     * 根据id删除对象
     * @param ids 唯一id
     * @return 删除成功条目数
     * @throws Exception 执行异常
     */
    @RestConfig(configName="删除流程规则",method="POST",url="/delete")
    @Params({ @Param(id="ids",name="唯一ids", required=true,tip="ids不能为空",remark="多个用逗号分隔")})
    public DocAndView deleteById(String ids) throws Exception {
        // The ids string may hold several ids separated by commas; the deleted count comes back in
        // the response document under "number".
        int r = this.dao.deleteByIds(ids);
        DocAndView docAndView = ViewUtil.getJsonView();
        docAndView.getDoc().put("number",r);
        return  docAndView;
    }

    /**
     * 导出规则
     * @param ids 唯一ids
     * @return 导出路径
     * @throws Exception 执行异常
     */
    @RestConfig(configName="导出规则配置",method="POST",url="/export")
    @Params({ @Param(id="ids",name="唯一id多个逗号分隔", required=true)})
    public DocAndView exportRulesById(String ids) throws Exception {
        // The export file is named after the first listed rule with a non-blank ruleName; if no
        // rule matches, both the name and the data list stay empty.
        String fileName ="";
        List<Document> outdocs = new ArrayList<Document>();
        List<P_SAPConnectRuleEntry> configList =this.dao.listByIds(ids);
        for (P_SAPConnectRuleEntry cfgObj :configList){
            Document outdoc = new Document();
            if(StringUtils.isBlank(fileName)){
                fileName = cfgObj.getRuleName();
            }
            // Each exported Document wraps one rule under the entry's table name, so the export
            // holds one such wrapper per rule.
            outdoc.put(BeanUtil.getBeanTableName(P_SAPConnectRuleEntry.class),DocumentUtil.bean2Doc(cfgObj));
            outdocs.add(outdoc);
        }
        String filePath = ExportDataService.exportDesingerData(fileName,outdocs);
        return ViewUtil.getSuccessView(filePath);
    }

}
