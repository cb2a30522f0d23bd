/*
 * Mongo-backed department DAO. Departments form a tree: each one points to its parent's
 * departmentCode through parentDepartmentCode. Reads go straight to MongoUtil. Both delete paths
 * first call deleteMapData to clear the role links and permission mappings keyed by the department
 * code, then remove the department itself. The role-member DAO and the permission-map DAO are
 * fetched once, when the instance is created, and kept in fields.
 */
package cn.dornetec.framework.org.dao.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.org.dao.IOrgDepartmentsDao;
import cn.dornetec.framework.org.dao.IOrgRolesMembersDao;
import cn.dornetec.framework.org.model.P_OrgDepartmentsEntry;
import cn.dornetec.framework.permission.dao.IPermissionsMapOrgDao;
import cn.dornetec.framework.permission.service.PermissionLogic;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "OrgDepartmentsDao", beanName = "部门管理Dao类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class OrgDepartmentsDaoImpl extends MongoBaseDao<P_OrgDepartmentsEntry> implements IOrgDepartmentsDao {
	
	/**
	 * Resolved from BeanFactory when this DAO is constructed. Every later cleanup reuses this
	 * instance.
	 */
	private IOrgRolesMembersDao OrgRolesMembersDao = (IOrgRolesMembersDao)BeanFactory.getBean("OrgRolesMembersDao");
	
	/**
	 * Obtained from PermissionLogic at construction and kept for the lifetime of this DAO.
	 */
	private IPermissionsMapOrgDao permissionsMapOrgDao = PermissionLogic.getPermissionsMapOrgDao();
	

	@Override
	public List<P_OrgDepartmentsEntry> listAll() throws Exception {
		// Unlike listSubDeptsByDeptCode, this passes no sort order.
		return MongoUtil.listAllBeans(getCollection(), P_OrgDepartmentsEntry.class);
	}
	
	@Override
	public List<P_OrgDepartmentsEntry> listByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(),ids,P_OrgDepartmentsEntry.class);
	}

	@Override
	public P_OrgDepartmentsEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id,P_OrgDepartmentsEntry.class);
	}

	@Override
	public Document save(P_OrgDepartmentsEntry deptEntry) throws Exception {
		return MongoUtil.save(getCollection(), deptEntry);
	}

	@Override
	public List<P_OrgDepartmentsEntry> listSubDeptsByDeptCode(String deptCode) throws Exception {
		Bson filters = Filters.eq("parentDepartmentCode", deptCode);
		// Matches direct children only, because grandchildren carry their own parent's code.
		// Results are ordered by sort ascending.
		return MongoUtil.listBeans(getCollection(), filters, "sort", 1,P_OrgDepartmentsEntry.class);
	}

	@Override
	public boolean isLeafNode(String deptCode) throws Exception {
		// The result is true only when no child exists, and false as soon as one does.
		Bson filters = Filters.eq("parentDepartmentCode", deptCode);
		// Fetches at most one child document, which is enough to decide whether any child exists.
		Document doc = MongoUtil.getDoc(getCollection(), filters);
		if (doc == null)
			return true;
		else
			return false;
	}

	@Override
	public P_OrgDepartmentsEntry getByDeptCode(String deptCode) throws Exception {
		return MongoUtil.getBean(getCollection(), Filters.eq("departmentCode", deptCode),
				P_OrgDepartmentsEntry.class);
	}

	@Override
	public int deleteByDeptCode(String deptCode) throws Exception {
		//删除部门相关的数据
		deleteMapData(deptCode);
		// Child departments whose parentDepartmentCode equals this code are not touched here.
		return MongoUtil.deleteByFilters(getCollection(), Filters.eq("departmentCode", deptCode));
	}

	@Override
	public int deleteByIds(String ids) throws Exception {
		// ids is a comma-separated list, so "a1,b2" yields two ids. A null ids throws
		// NullPointerException at this split.
		String[] idArray = ids.split(",");
		for (String id:idArray){
			P_OrgDepartmentsEntry deptObj = getById(id);
			// Ids with no stored department are skipped, because the cleanup needs the
			// departmentCode that only a fetched entry supplies.
			if (deptObj == null)
				continue;
			String deptCode = deptObj.getDepartmentCode();
			//删除部门相关的数据
			deleteMapData(deptCode);
			// Removes the department through the inherited entity-based delete, not by id.
			delete(deptObj);
		}
		// Returns 1 whenever the loop finishes. For "a1,b2" where b2 is unknown, a1 is removed and
		// the result is still 1. An id list that matches nothing also returns 1.
		return 1;
	}

	@Override
	public String getDeptNameByDeptCode(String deptCode) throws Exception {
		P_OrgDepartmentsEntry obj = getByDeptCode(deptCode);
		// An unknown code yields an empty string rather than null.
		if (obj != null)
			return obj.getDepartmentName();
		else
			return "";
	}

	/**
	 * Both cleanups are keyed by the department code: role links whose memberCode equals it, and
	 * permission mappings whose org resource code equals it.
	 */
	private void deleteMapData(String deptCode) throws Exception {
		OrgRolesMembersDao.deleteByMemberCode(deptCode);
		permissionsMapOrgDao.deleteByOrgResCode(deptCode);
	}

	@Override
	public IBasePageBean<P_OrgDepartmentsEntry> listByPage() throws Exception {
		// Hands paging to MongoPageUtil along with this DAO, whereas the company DAO builds its
		// own parameters.
		return MongoPageUtil.listByPage(this);
	}
}
