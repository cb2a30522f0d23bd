/*
 * Builds views of the company and department hierarchy from the department and company DAOs:
 * ancestor code lists, slash-joined code and name paths, and nested Document trees turned into
 * JSON for selectors. The path methods walk upward by recursion. Each looks up a department by
 * code and recurses into its parent while the parent is also a department. When the parent code
 * names a company instead, it falls back to the company table. The tree builders walk downward,
 * with companies as the top level, and use listSubDeptsByDeptCode and isLeafNode to decide where
 * to recurse.
 */
package cn.dornetec.framework.org.service;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.org.dao.IOrgCompanysDao;
import cn.dornetec.framework.org.dao.IOrgDepartmentsDao;
import cn.dornetec.framework.org.dao.OrgDaoBeanFactory;
import cn.dornetec.framework.org.model.P_OrgCompanysEntry;
import cn.dornetec.framework.org.model.P_OrgDepartmentsEntry;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * 部门管理逻辑类
 */
@BeanConfig(appId="core", beanId="OrgDepartmentsLogic", beanName="部门管理业务逻辑", beanType="Service", autowired=false, singleton=true, hotMode=false)
public class OrgDepartmentsLogic {
	/**
	 * Resolved once per instance by bean id; setDeptDao can replace it later, and every method
	 * reads it at call time.
	 */
	private IOrgDepartmentsDao deptDao=(IOrgDepartmentsDao) OrgDaoBeanFactory.getBean("OrgDepartmentsDao");
    private IOrgCompanysDao companyDao=(IOrgCompanysDao) OrgDaoBeanFactory.getBean("OrgCompanysDao");
    /**
     * Used only by getSubDepartmentAndPersionJsonForSelect to list the people mapped to a
     * department.
     */
    private OrgPersonMapDeptLogic orgPersonMapDeptLogic = (OrgPersonMapDeptLogic) BeanFactory.getBean("OrgPersonMapDeptLogic");
	
    /* 返回当前部门所有父(包含自己)部门集合
     * @param deptCode
     * @return
     * @throws Exception
     */
   public List<String> getAllParentDeptCodeByCurDeptCode(String deptCode) throws Exception
    {
       // The result runs from the given department up to the root. For example, D2 under D1 under
       // company C gives [D2, D1, C]. If the top parent code matches neither a department nor a
       // company, the topmost department is last and no company is added.
       List<String> deptCodeList=new ArrayList<String>();
       P_OrgDepartmentsEntry curDeptObj=deptDao.getByDeptCode(deptCode);
       if(curDeptObj!=null)
       {
    	   deptCodeList.add(curDeptObj.getDepartmentCode());
    	   String parentDeptCode=curDeptObj.getParentDepartmentCode();
    	   P_OrgDepartmentsEntry parentDeptObj=deptDao.getByDeptCode(parentDeptCode);
    	   if(parentDeptObj!=null)
    	   {
    		   deptCodeList.addAll(getAllParentDeptCodeByCurDeptCode(parentDeptObj.getDepartmentCode()));
    	   }
    	   else
    	   {
    		   P_OrgCompanysEntry companyObj=companyDao.getByCompanyCode(parentDeptCode);
    		   if(companyObj!=null)
    		   {
    			   deptCodeList.add(companyObj.getCompanyCode());
    		   }
    	   }
       }
       else
       {
    	   // The code is not a department: if it is a company code, the list holds only that
    	   // company, otherwise it is empty.
    	   P_OrgCompanysEntry companyObj=companyDao.getByCompanyCode(deptCode);
		   if(companyObj!=null)
		   {
			   deptCodeList.add(companyObj.getCompanyCode());
		   }
       }
       
       return deptCodeList;
    }

    public P_OrgDepartmentsEntry getByDepartmentCode(String deptCode) throws Exception
	{
		return deptDao.getByDeptCode(deptCode);
	}
    /**
     * companyFlag decides whether the owning company code is put in front at the top. For D2 under
     * D1 under company C, (D2, true) gives "C/D1/D2" and (D2, false) gives "D1/D2". A company code
     * passed directly is returned even when companyFlag is false, and an unknown code returns "".
     */
    public String getDepartmentCodePath(String deptCode,boolean companyFlag) throws Exception
    {
       String codePath="";
       P_OrgDepartmentsEntry curDeptObj=deptDao.getByDeptCode(deptCode);
       if(curDeptObj!=null)
       {
    	   codePath=curDeptObj.getDepartmentCode();
    	   String parentDeptCode=curDeptObj.getParentDepartmentCode();
    	   P_OrgDepartmentsEntry parentDeptObj=deptDao.getByDeptCode(parentDeptCode);
    	   if(parentDeptObj!=null)
    	   {
    		   // The parent's full path is built first and this department's code is appended, so
    		   // ancestors come before descendants.
    		   codePath=getDepartmentCodePath(parentDeptObj.getDepartmentCode(),companyFlag)+"/"+codePath;
    	   }
    	   else if(companyFlag)
    	   {
    		   P_OrgCompanysEntry companyObj=companyDao.getByCompanyCode(parentDeptCode);
    		   if(companyObj!=null)
    		   {
    			   codePath=companyObj.getCompanyCode()+"/"+codePath;
    		   }
    	   }
       }
       else
       {
    	   P_OrgCompanysEntry companyObj=companyDao.getByCompanyCode(deptCode);
		   if(companyObj!=null)
		   {
			   codePath=companyObj.getCompanyCode();
		   }
       }
       
       return codePath;
    }
    
    /**
     * Same walk as getDepartmentCodePath, but it joins department and company names. Unlike that
     * method, a company code passed directly yields the company name only when companyFlag is
     * true; otherwise it yields "".
     */
    public String getDepartmentNamePath(String deptCode,boolean companyFlag) throws Exception
    {
       String codePath="";
       P_OrgDepartmentsEntry curDeptObj=deptDao.getByDeptCode(deptCode);
       if(curDeptObj!=null)
       {
    	   codePath=curDeptObj.getDepartmentName();
    	   String parentDeptCode=curDeptObj.getParentDepartmentCode();
    	   P_OrgDepartmentsEntry parentDeptObj=deptDao.getByDeptCode(parentDeptCode);
    	   if(parentDeptObj!=null)
    	   {
    		   codePath=getDepartmentNamePath(parentDeptObj.getDepartmentCode(),companyFlag)+"/"+codePath;
    	   }
    	   else if(companyFlag)
    	   {
    		   P_OrgCompanysEntry companyObj=companyDao.getByCompanyCode(parentDeptCode);
    		   if(companyObj!=null)
    		   {
    			   codePath=companyObj.getCompanyName()+"/"+codePath;
    		   }
    	   }
       }
       else
       {
    	   if(companyFlag)
    	   {
	    	   P_OrgCompanysEntry companyObj=companyDao.getByCompanyCode(deptCode);
			   if(companyObj!=null)
			   {
				   codePath=companyObj.getCompanyName();
			   }
    	   }
       }
       
       return codePath;
    }
    
    //获取所有的部门json文本
	public String listAllDepartmentsJson() throws Exception
	{
		// Each company becomes a top-level node with fixed level "0" and sort "1", and its
		// departments go under "children". isLeaf is true exactly when that child list is empty.
		// The output is wrapped as {totalRecords, rows}, where totalRecords counts companies only.
		List<Document> docColl=new ArrayList<Document>();
		//查询第一层级
		List<P_OrgCompanysEntry> companyList=companyDao.listAll();
		
		for(P_OrgCompanysEntry companyObj:companyList)
		{
			Document doc=new Document();
			doc.put("id", companyObj.getId());
			doc.put("departmentName", companyObj.getCompanyName());
			doc.put("departmentCode", companyObj.getCompanyCode());
			doc.put("departmentLevel", "0");
			doc.put("sort", "1");
			//1、再次查询是否包含子元素；2、当前节点下的子元素
			List<Document> subDocColl=listChildrenDepartmentJson(companyObj.getCompanyCode());
			if(subDocColl.size()<1)
				doc.put("isLeaf", true);
			else
			{
				doc.put("children", subDocColl);
				doc.put("isLeaf", false);
			}
			docColl.add(doc);
		}
		Document pageDoc=new Document();
		pageDoc.put("totalRecords", docColl.size());
		pageDoc.put("rows",docColl);
		return JsonUtil.doc2Json(pageDoc);
	}
	
	public List<Document> listChildrenDepartmentJson(String departmentCode) throws Exception
	{
		List<Document> docColl=new ArrayList<Document>();
		List<P_OrgDepartmentsEntry> deptList=deptDao.listSubDeptsByDeptCode(departmentCode);
		for(P_OrgDepartmentsEntry deptObj:deptList)
		{
			//判断是不是存在子部门
			boolean isLeaf=deptDao.isLeafNode(deptObj.getDepartmentCode());
			// Department nodes carry every bean property through bean2Doc. The entity id is copied
			// to "id" and "_id" is removed, so the JSON keeps one identifier field.
			Document doc=DocumentUtil.bean2Doc(deptObj);
			doc.put("id", deptObj.getId());
			doc.remove("_id");
			doc.put("isLeaf", isLeaf);
			// Children are fetched only when isLeafNode reports a non-leaf, so recursion depth
			// equals the depth of the department tree below the company.
			if(isLeaf==false)
			{//存在子节点
				doc.put("children", listChildrenDepartmentJson(deptObj.getDepartmentCode()));
			}
			docColl.add(doc);
		}
		return docColl;
	}
	
	//获取所有的部门json文本
	public String getAllDepartmentsJsonForTreeSelect() throws Exception
	{
		// Same traversal as listAllDepartmentsJson, but in tree-select form: title and text hold
		// the name, value and key hold the code, and companies are tagged nodeType "company". The
		// result is a bare JSON array with no page wrapper.
		List<Document> docColl=new ArrayList<Document>();
		//查询第一层级
		List<P_OrgCompanysEntry> companyList=companyDao.listAll();
		for(P_OrgCompanysEntry companyObj:companyList)
		{
			Document doc=new Document();
			doc.put("title", companyObj.getCompanyName());
			doc.put("text", companyObj.getCompanyName());
			doc.put("value", companyObj.getCompanyCode());
			doc.put("key", companyObj.getCompanyCode());
			doc.put("nodeType", "company");
			//1、再次查询是否包含子元素；2、当前节点下的子元素
			List<Document> subDocColl=getChildrenDepartmentJson(companyObj.getCompanyCode());
			if(subDocColl.size()<1)
				doc.put("isLeaf", true);
			else
			{
				doc.put("children", subDocColl);
				doc.put("isLeaf", false);
			}
			docColl.add(doc);
		}
		return JsonUtil.docs2Json(docColl);
	}
	
	public List<Document> getChildrenDepartmentJson(String departmentCode) throws Exception
	{
		List<Document> docColl=new ArrayList<Document>();
		List<P_OrgDepartmentsEntry> deptList=deptDao.listSubDeptsByDeptCode(departmentCode);
		for(P_OrgDepartmentsEntry deptObj:deptList)
		{
			//判断是不是存在子部门
			boolean isLeaf=deptDao.isLeafNode(deptObj.getDepartmentCode());
			// Only name and code are copied here, with no id, other properties or nodeType, unlike
			// listChildrenDepartmentJson.
			Document doc=new Document();
			doc.put("title", deptObj.getDepartmentName());
			doc.put("text", deptObj.getDepartmentName());
			doc.put("value", deptObj.getDepartmentCode());
			doc.put("key", deptObj.getDepartmentCode());
			doc.put("isLeaf", isLeaf);
			if(isLeaf==false)
			{//存在子节点
				doc.put("children", getChildrenDepartmentJson(deptObj.getDepartmentCode()));
			}
			docColl.add(doc);
		}
		return docColl;
	}
	
	//获取所有公司的json文本
	public String getCompanyJson()  throws Exception
	{
		// Lists companies only, one level deep, with no children. isLeaf comes from the department
		// DAO's isLeafNode applied to the company code, the same check the tree builders use for
		// departments.
		List<Document> docColl=new ArrayList<Document>();
		//查询第一层级
		List<P_OrgCompanysEntry> companyList=companyDao.listAll();
		
		for(P_OrgCompanysEntry companyObj:companyList)
		{
			Document doc=new Document();
			doc.put("label", companyObj.getCompanyName());
			doc.put("text", companyObj.getCompanyName());
			doc.put("value", companyObj.getCompanyCode());
			doc.put("key", companyObj.getCompanyCode());
			//查询是否包含子部门
			doc.put("isLeaf", deptDao.isLeafNode(companyObj.getCompanyCode()));
			docColl.add(doc);
		}
		
		return JsonUtil.docs2Json(docColl);
	}
	
	
	//获取下级部门及本部门人员的json文本
	public String getSubDepartmentAndPersionJsonForSelect(String departmentCode) throws Exception
	{
		// Builds one mixed level: sub-departments first, each marked isLeaf false whether or not
		// it has children, then the people mapped to departmentCode, marked isLeaf true.
		List<Document> docColl=new ArrayList<Document>();
		List<P_OrgDepartmentsEntry> deptList=deptDao.listSubDeptsByDeptCode(departmentCode);
		for(P_OrgDepartmentsEntry deptObj:deptList)
		{
			Document doc=new Document();
			doc.put("label", deptObj.getDepartmentName());
			doc.put("text", deptObj.getDepartmentName());
			doc.put("value", deptObj.getDepartmentCode());
			doc.put("key", deptObj.getDepartmentCode());
			doc.put("isLeaf", false);
			docColl.add(doc);
		}
		
		//将当前部门下的人员罗列进来
		List<Document> personDocs=orgPersonMapDeptLogic.listPersonsByDeptCodeForSelect(departmentCode);
		// The person Documents are reused as returned, with label, text, value and key added from
		// userName and userId, so any other fields they carry also reach the JSON.
		for(Document doc:personDocs)
		{
			String userName=doc.getString("userName");
			String userId=doc.getString("userId");
			doc.put("label", userName);
			doc.put("text", userName);
			doc.put("value", userId);
			doc.put("key", userId);
			doc.put("isLeaf", true);
			docColl.add(doc);
		}
		
		return JsonUtil.docs2Json(docColl);
	}
	
	//获取下级部门的json文本
	public String getSubDepartmentJsonForSelect(String departmentCode) throws Exception
	{
		// Same shape as the previous method without people; here isLeaf is worked out per
		// department through isLeafNode.
		List<Document> docColl=new ArrayList<Document>();
		List<P_OrgDepartmentsEntry> deptList=deptDao.listSubDeptsByDeptCode(departmentCode);
		for(P_OrgDepartmentsEntry deptObj:deptList)
		{
			Document doc=new Document();
			doc.put("label", deptObj.getDepartmentName());
			doc.put("text", deptObj.getDepartmentName());
			doc.put("value", deptObj.getDepartmentCode());
			doc.put("key", deptObj.getDepartmentCode());
			doc.put("isLeaf", deptDao.isLeafNode(deptObj.getDepartmentCode()));
			docColl.add(doc);
		}
		
		return JsonUtil.docs2Json(docColl);
	}
	
	/**
	 * @return the deptDao
	 */
	public IOrgDepartmentsDao getDeptDao()
	{
		return deptDao;
	}
	/**
	 * @param deptDao the deptDao to set
	 */
	public void setDeptDao(IOrgDepartmentsDao deptDao)
	{
		this.deptDao = deptDao;
	}
	/**
	 * @return the companyDao
	 */
	public IOrgCompanysDao getCompanyDao()
	{
		return companyDao;
	}
	/**
	 * @param companyDao the companyDao to set
	 */
	public void setCompanyDao(IOrgCompanysDao companyDao)
	{
		this.companyDao = companyDao;
	}
}
