/*
 * Mongo-backed company DAO. Each method passes getCollection() and P_OrgCompanysEntry.class to a
 * MongoUtil or MongoPageUtil helper, which converts stored documents into entries. Interface
 * methods not written here, such as delete, deleteAll and isExistFieldValue, are inherited. The
 * bean id OrgCompanysDao is the plain id that OrgDaoBeanFactory looks up while OrgDbType is mongo.
 */
package cn.dornetec.framework.org.dao.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.org.dao.IOrgCompanysDao;
import cn.dornetec.framework.org.model.P_OrgCompanysEntry;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;

@BeanConfig(appId = "core", beanId = "OrgCompanysDao", beanName = "公司管理Dao类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class OrgCompanysDaoImpl extends MongoBaseDao<P_OrgCompanysEntry> implements IOrgCompanysDao {

	@Override
	public List<P_OrgCompanysEntry> listAll() throws Exception {
		// Direction 1 means ascending by the sort field, so display order follows each company's
		// sort value.
		return MongoUtil.listAllBeans(getCollection(),"sort",1,P_OrgCompanysEntry.class);
	}

	@Override
	public IBasePageBean<P_OrgCompanysEntry> listByPage()
			throws Exception {
		// A null filter means every company is paged, ordered by sort ascending.
		// MongoBaseDao.listByPage builds the page from these parameters.
		return super.listByPage(MongoPageUtil.getPageParams(getCollection(), null,"sort","ASC")
				, P_OrgCompanysEntry.class);
	}

	@Override
	public List<P_OrgCompanysEntry> listByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(),ids,P_OrgCompanysEntry.class);
	}

	@Override
	public P_OrgCompanysEntry getById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id,P_OrgCompanysEntry.class);
	}

	@Override
	public Document save(P_OrgCompanysEntry companysEntry) throws Exception {
		return MongoUtil.save(getCollection(), companysEntry);
	}

	@Override
	public P_OrgCompanysEntry getByCompanyCode(String companyCode) throws Exception {
		// Single-record lookup on the companyCode field rather than on the document id.
		return MongoUtil.getBean(getCollection(), Filters.eq("companyCode",companyCode),
				P_OrgCompanysEntry.class);
	}

	@Override
	public int deleteByCompanyCode(String companyCode) throws Exception {
		// Only the company collection is passed in. Unlike the department DAO, no role or
		// permission links are removed first.
		return MongoUtil.deleteByFilters(getCollection(),Filters.eq("companyCode", companyCode));
	}

}
