/*
 * Mongo-backed store of person-to-department mappings. Each row carries userId, departmentCode,
 * mapType, partTimeFlag and sort. mapType "1" marks a user's main department: getByUserId reads
 * it, and the part-time listing takes every other row. Each query is built from Filters and run
 * through MongoUtil. Paged queries go through MongoBaseDao.listByPage, using parameters from
 * MongoPageUtil.getPageParams.
 */
package cn.dornetec.framework.org.dao.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.org.dao.IOrgPersonMapDeptDao;
import cn.dornetec.framework.org.model.P_OrgPersonMapDeptEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "OrgPersonMapDeptDao", beanName = "人员与部门的关系映射表持久类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class OrgPersonMapDeptDaoImpl extends MongoBaseDao<P_OrgPersonMapDeptEntry> implements IOrgPersonMapDeptDao {

	@Override
	public List<P_OrgPersonMapDeptEntry> listByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(),ids,P_OrgPersonMapDeptEntry.class);
	}
	
	@Override
	public P_OrgPersonMapDeptEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id,P_OrgPersonMapDeptEntry.class);
	}

	@Override
	public Document save(P_OrgPersonMapDeptEntry personsEntry) throws Exception {
		return MongoUtil.save(getCollection(), personsEntry);
	}

	@Override
	public P_OrgPersonMapDeptEntry getByUserId(String userId) throws Exception {
		// Both conditions must hold, so only the main-department row for the user is returned; the
		// user's other mappings are ignored.
		Bson filters = Filters.and(Filters.eq("userId", userId),Filters.eq("mapType", "1"));
		return MongoUtil.getBean(getCollection(), filters,P_OrgPersonMapDeptEntry.class);
	}
	

	@Override
	public int deleteByUserId(String userId) throws Exception {
		// Removes the user's rows of every mapType. deleteByUserIdAndMapType narrows this to one
		// type.
		return MongoUtil.deleteByFilters(getCollection(), Filters.eq("userId", userId));
	}


	@Override
	public List<P_OrgPersonMapDeptEntry> listByUserId(String userId) throws Exception {
		Bson filters = Filters.eq("userId", userId);
		// Returns rows of all mapTypes in no particular order.
		return MongoUtil.listBeans(getCollection(), filters,P_OrgPersonMapDeptEntry.class);
	}

	@Override
	public List<P_OrgPersonMapDeptEntry> listByUserId(String userId, String mapType) throws Exception {
		// Same as the one-argument overload but restricted to a single mapType.
		Bson filters = Filters.and(Filters.eq("userId", userId),Filters.eq("mapType", mapType));
		return MongoUtil.listBeans(getCollection(), filters,P_OrgPersonMapDeptEntry.class);
	}

	@Override
	public P_OrgPersonMapDeptEntry getByUserIdAndDeptCode(String userId, String deptCode) throws Exception {
		// Ignores mapType, so it finds a main or a secondary mapping alike.
		Bson filters = Filters.and(Filters.eq("userId", userId),Filters.eq("departmentCode", deptCode));
		return MongoUtil.getBean(getCollection(), filters,P_OrgPersonMapDeptEntry.class);
	}

	@Override
	public int deleteByUserIdAndMapType(String userId, String mapType) throws Exception {
		Bson filters = Filters.and(Filters.eq("userId", userId),Filters.eq("mapType", mapType));
		// For example, mapType "1" removes only the main-department row and leaves the other rows.
		return MongoUtil.deleteByFilters(getCollection(), filters);
	}

	@Override
	public int cancelAllParttimeFlag(String userId) throws Exception{
		Bson filters = Filters.eq("userId", userId);
		Document doc = new Document();
		// The cleared flag is stored as the string "0". Mongo equality does not match the string
		// against the number 0, so any filter on this field must also use a string.
		doc.put("partTimeFlag", "0");
		// Targets rows by userId alone, regardless of department or mapType, and returns the int
		// reported by MongoUtil.updateByFilters.
		return MongoUtil.updateByFilters(getCollection(), filters, doc);
	}
	@Override
	public IBasePageBean<P_OrgPersonMapDeptEntry> listPersonMapByDeptCodeAndPage(String deptCode) throws Exception {
		Bson filters = Filters.eq("departmentCode", deptCode);
		// Pages only the rows for this department, ordered by sort ascending.
		return super.listByPage(MongoPageUtil.getPageParams(getCollection(), filters,"sort","ASC"), P_OrgPersonMapDeptEntry.class);
	}

	@Override
	public List<P_OrgPersonMapDeptEntry> listAllPersonMapByDeptCode(String deptCode) throws Exception {
		Bson filters = Filters.eq("departmentCode", deptCode);
		// Uses the same filter and order as the paged variant but returns every row at once.
		return MongoUtil.listBeans(getCollection(), filters,"sort",1,P_OrgPersonMapDeptEntry.class);
	}

	@Override
	public IBasePageBean<P_OrgPersonMapDeptEntry> listPersonMapForPartTimeAndPage() throws Exception {
		// In Mongo, $ne also matches documents that lack mapType, so such rows are listed here
		// too.
		Bson filters = Filters.ne("mapType", "1");
		// Sorting by userId places each user's non-main mappings next to each other.
		return super.listByPage(MongoPageUtil.getPageParams(getCollection(), filters,"userId","ASC"), P_OrgPersonMapDeptEntry.class);
	}

}
