/*
 * Builds the left-hand menu for the SAP connector as two category trees: RFC function categories
 * and rule categories. Each tree is read level by level from the category DAO and built by
 * recursion into child nodes. Only the RFC tree carries per-category function counts and a
 * synthetic top node for all functions.
 */
package cn.dornetec.connect.sap.controller;

import cn.dornetec.connect.sap.dao.IConnectSapRFCDao;
import cn.dornetec.designer.category.dao.IAppServiceCategoryDao;
import cn.dornetec.designer.category.model.AppServiceCategoryEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

@BeanConfig(appId = "sapconnect", beanId = "SapLeftMenuRest", beanName ="SAP左则菜单服务" , beanType = "Controller", autowired = true, singleton = true ,hotMode = true)
@RestConfig(url="/connect/sap")
public class LeftMenuRest {

    private IAppServiceCategoryDao categoryDao;
	private IConnectSapRFCDao sapDao;
    /**
     * Category tree key for RFC function categories; ruleCategoryId is the key for rule
     * categories.
     */
    private String processCategoryId="sapconnect.sapRfcCategory";
    private String ruleCategoryId="sapconnect.ruleCategory";

    /**** 分类管理 ****/
    @RestConfig(configName="SAP左则分类管理",method="GET",url="/menu")
    public  DocAndView listByCategoryMenu() throws Exception{
    	Document returnDoc=new Document();
        returnDoc.put("RfcCategory",getProcessCategory("root"));
		returnDoc.put("RuleCategory",getRuleCategory("root"));
        return  ViewUtil.getJsonView(returnDoc);
    }
    
    private   List<Document>    getProcessCategory(String nodeId)  throws Exception{
  	  List<Document>    docColl=new ArrayList<>();
	  Document  doc=new Document();
	  // Only the top level gets the extra "all" node, whose count covers every RFC entry.
	  if(nodeId.equalsIgnoreCase("root")){
		  doc.put("label", "所有函数列表");
		  doc.put("nodeId", "all#所有函数列表");
		  doc.put("isLeaf", true);
		  doc.put("id", "all");
		  doc.put("count",sapDao.getCountByCategoryId("all"));
		  docColl.add(doc);
	  }


	  List<AppServiceCategoryEntry> objList=categoryDao.listSubNodesByNodeId(processCategoryId,nodeId);
	  for (AppServiceCategoryEntry objItem : objList) {
		  String nodeName=objItem.getNodeText();
		  String nodeItemId=objItem.getNodeId();
		  boolean isLeaf=categoryDao.isLeafNode(processCategoryId,nodeItemId);

		  doc=new Document();
		  doc.put("label", nodeName);
		  // nodeId joins the category node id and its label with '#', e.g. "c01#Finance".
		  doc.put("nodeId", (nodeItemId+"#"+nodeName));
		  doc.put("isLeaf", isLeaf);
		  doc.put("id", objItem.getId());
		  doc.put("count",sapDao.getCountByCategoryId(nodeItemId));
		  // Leaf nodes carry no children key, which ends the recursion.
		  if(!isLeaf)
			  doc.put("children", getProcessCategory(nodeItemId));
		  docColl.add(doc);
	  }
  	 return docColl;
    }

	private   List<Document>    getRuleCategory(String nodeId)  throws Exception{
		List<Document>    docColl=new ArrayList<>();

		List<AppServiceCategoryEntry> objList=categoryDao.listSubNodesByNodeId(ruleCategoryId,nodeId);
		for (AppServiceCategoryEntry objItem : objList) {
			String nodeName=objItem.getNodeText();
			String nodeItemId=objItem.getNodeId();
			boolean isLeaf=categoryDao.isLeafNode(ruleCategoryId,nodeItemId);

			Document  doc=new Document();
			doc.put("label", nodeName);
			// Rule nodes are prefixed "rule#" and tagged props=rule so the client can tell them
			// from RFC nodes. Their count is fixed at 0, and they carry no isLeaf flag.
			doc.put("nodeId", ("rule#"+nodeItemId+"#"+nodeName));
			doc.put("id", objItem.getId());
			doc.put("props","rule");
			doc.put("count",0);
			if(!isLeaf)
				doc.put("children", getRuleCategory(nodeItemId));
			docColl.add(doc);
		}
		return docColl;
	}
}
