/*
 * Lists, creates, replaces and deletes person-to-department mapping records through the mapping
 * DAO. The paged listings join each mapping with its person record and department name. Each
 * page's total, number and size are copied onto a new PageBean that is returned as JSON. regMap
 * writes a mapping only when the user/department pair has none. updateMap deletes the user's type
 * "1" mappings and calls cancelAllParttimeFlag, then saves a fresh type "1" record. The three DAO
 * fields are looked up once per instance and shared by every method.
 */
package cn.dornetec.framework.org.service;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.PageBean;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.org.dao.IOrgDepartmentsDao;
import cn.dornetec.framework.org.dao.IOrgPersonMapDeptDao;
import cn.dornetec.framework.org.dao.IOrgPersonsDao;
import cn.dornetec.framework.org.dao.OrgDaoBeanFactory;
import cn.dornetec.framework.org.model.P_OrgPersonMapDeptEntry;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

@BeanConfig(appId = "core", beanId = "OrgPersonMapDeptLogic", beanName = "用户与部门映身关系业务逻辑", beanType = "Service", autowired = false, singleton = true, hotMode = false)
public class OrgPersonMapDeptLogic {
	private IOrgPersonMapDeptDao mapDao = (IOrgPersonMapDeptDao) OrgDaoBeanFactory.getBean("OrgPersonMapDeptDao");
	private IOrgPersonsDao personDao = (IOrgPersonsDao)OrgDaoBeanFactory.getBean("OrgPersonsDao");
	private IOrgDepartmentsDao deptDao = (IOrgDepartmentsDao)OrgDaoBeanFactory.getBean("OrgDepartmentsDao");
	
	/**
	 * 获取兼职人员分页
	 * @return
	 * @throws Exception
	 */
	public String listPersonMapPartTime() throws Exception{
		List<Document> docs = new ArrayList();
		// Paging comes entirely from the DAO call, since this method takes no page number or size.
		IBasePageBean<P_OrgPersonMapDeptEntry> pageBean = mapDao.listPersonMapForPartTimeAndPage();
		List<P_OrgPersonMapDeptEntry> listPersonMap = pageBean.getPageBeans();
		for (P_OrgPersonMapDeptEntry personMapItem:listPersonMap){
			P_OrgPersonsEntry personObj = personDao.getByUserId(personMapItem.getUserId());
			if(personObj !=null){
				// The password is blanked before bean2Doc so the returned row carries an empty
				// password.
				personObj.setPassword("");
				Document doc = DocumentUtil.bean2Doc(personObj);
				//获取兼职部门
				String deptCode = personMapItem.getDepartmentCode();
				// The mapping's id is put under "id" and any "_id" key copied from the person bean
				// is dropped, so each row is keyed by its mapping rather than by its person.
				doc.put("id", personMapItem.getId());
				doc.remove("_id");
				doc.put("partTimeDepartmentCode", deptCode);
				doc.put("partTimeDepartmentName", deptDao.getDeptNameByDeptCode(deptCode));
				doc.put("partTimeJobDesc", personMapItem.getJobDesc());
				docs.add(doc);
			} else {
				// When no person matches the userId, the mapping itself is serialized so the row
				// still appears. It then has partTimeDepartmentName added but no
				// partTimeDepartmentCode or partTimeJobDesc keys.
				Document doc = DocumentUtil.bean2Doc(personMapItem);
				doc.put("partTimeDepartmentName", deptDao.getDeptNameByDeptCode(personMapItem.getDepartmentCode()));
				docs.add(doc);
			}
			
		}
		// Rows go in through setPageDocs because they mix person and mapping fields. The total is
		// the mapping count, so mappings without a person are counted too.
		IBasePageBean<P_OrgPersonsEntry> personPageBean = new PageBean<P_OrgPersonsEntry>();
		personPageBean.setTotal(pageBean.getTotalRecords());
		personPageBean.setPageDocs(docs);
		personPageBean.setPageNo(pageBean.getPageNo());
		personPageBean.setPageSize(pageBean.getPageSize());
		return personPageBean.toJson();
	}
	
	/**
	 * 根据部门取人员分页
	 * @param deptCode
	 * @return
	 * @throws Exception
	 */
	public String listPersonsByDeptCode(String deptCode) throws Exception{
		List<P_OrgPersonsEntry> listPersons = new ArrayList();
		IBasePageBean<P_OrgPersonMapDeptEntry> pageBean = mapDao.listPersonMapByDeptCodeAndPage(deptCode);
		List<P_OrgPersonMapDeptEntry> listPersonMap = pageBean.getPageBeans();
		// Mappings whose user has no person record are skipped. A page can therefore hold fewer
		// entries than its page size while the total still counts every mapping.
		for (P_OrgPersonMapDeptEntry personMapItem:listPersonMap){
			P_OrgPersonsEntry personObj = personDao.getByUserId(personMapItem.getUserId());
			if(personObj !=null){
				personObj.setPassword("");
				listPersons.add(personObj);
			}
			
		}
		IBasePageBean<P_OrgPersonsEntry> personPageBean = new PageBean<P_OrgPersonsEntry>();
		personPageBean.setTotal(pageBean.getTotalRecords());
		personPageBean.setPageBeans(listPersons);
		personPageBean.setPageNo(pageBean.getPageNo());
		personPageBean.setPageSize(pageBean.getPageSize());
		return personPageBean.toJson();
	}
	
	/**
	 * Names come from the mapping records, not from person records, and no paging is applied.
	 */
	public List<Document> listPersonsByDeptCodeForSelect(String deptCode) throws Exception{
		List<Document> docColl = new ArrayList();
		List<P_OrgPersonMapDeptEntry> listPersonMap = mapDao.listAllPersonMapByDeptCode(deptCode);
		for (P_OrgPersonMapDeptEntry personMapItem:listPersonMap){
			Document doc = new Document();
			doc.put("userId",personMapItem.getUserId());
			doc.put("userName", personMapItem.getUserName());
			docColl.add(doc);
		}
		return docColl;
	}
	/**
	 * Produces the same userId/userName documents as listPersonsByDeptCodeForSelect from the same
	 * DAO call.
	 */
	public List<Document> listAllPersonsByDeptCode(String deptCode) throws Exception{
		List<Document> docColl = new ArrayList();
		List<P_OrgPersonMapDeptEntry> listPersonMap = mapDao.listAllPersonMapByDeptCode(deptCode);
		for (P_OrgPersonMapDeptEntry personMapItem:listPersonMap){
			Document doc = new Document();
			doc.put("userId", personMapItem.getUserId());
			doc.put("userName", personMapItem.getUserName());
			docColl.add(doc);
		}
		return docColl;
	}
	
	/**
	 * Returns 1 when a new mapping was saved and 0 when one already exists for userId and
	 * deptCode. An existing record is left unchanged, so a different mapType or partTimeFlag is
	 * ignored. Calling twice with the same user and department gives 1, then 0.
	 */
	public int regMap(String userId,String userName,String deptCode,String mapType,String partTimeFlag) throws Exception{
		P_OrgPersonMapDeptEntry obj = mapDao.getByUserIdAndDeptCode(userId, deptCode);
		if(obj ==null){
			obj = new P_OrgPersonMapDeptEntry();
			obj.setId(DocumentUtil.getNewDocumentId());
			obj.setUserId(userId);
			obj.setUserName(userName);
			obj.setDepartmentCode(deptCode);
			obj.setMapType(mapType);
			obj.setPartTimeFlag(partTimeFlag);
			mapDao.save(obj);
			return 1;
		}else{
			return 0;
		}
	}
	
	/**
	 * The new record is saved only after both DAO calls, so neither the delete nor
	 * cancelAllParttimeFlag acts on it. This method returns 1 whenever no exception is thrown.
	 */
	public int updateMap(String userId,String userName,String deptCode) throws Exception{
		mapDao.deleteByUserIdAndMapType(userId, "1");
		mapDao.cancelAllParttimeFlag(userId);
		P_OrgPersonMapDeptEntry obj = new P_OrgPersonMapDeptEntry();
		obj.setId(DocumentUtil.getNewDocumentId());
		obj.setUserId(userId);
		obj.setUserName(userName);
		obj.setDepartmentCode(deptCode);
		obj.setMapType("1");
		obj.setPartTimeFlag("1");
		mapDao.save(obj);
		return 1;
	}
	
	/**
	 * Passes on the DAO's result unchanged and, unlike the delete in updateMap, gives no map type.
	 */
	public int deleteMap(String userId) throws Exception{
		return mapDao.deleteByUserId(userId);
	}
	
}
