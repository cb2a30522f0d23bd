/*
 * Reads and writes company rows in a relational table through RdbUtil helpers, using the table
 * name supplied by the RdbBaseDao parent and the column named by keyId as the primary key. Lookups
 * by id or by companyCode map rows onto P_OrgCompanysEntry beans. save gives the bean a generated
 * id when it has none, writes it, and returns the saved bean as a Document. Paging builds page
 * parameters over a fresh connection with no filter and passes them to the parent's listByPage.
 */
package cn.dornetec.framework.org.dao.rdb;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.RdbBaseDao;
import cn.dornetec.framework.core.base.RdbPageParams;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbPageUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.org.dao.IOrgCompanysDao;
import cn.dornetec.framework.org.model.P_OrgCompanysEntry;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 机构管理Dao类
 *
 */
@BeanConfig(appId = "core", beanId = "Rdb.OrgCompanysDao", beanName = "机构管理Dao类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class OrgCompanysDaoImpl extends RdbBaseDao<P_OrgCompanysEntry> implements IOrgCompanysDao {
    /**
     * Name of the primary-key column, used by the id lookups and passed to the parent's
     * field-value check.
     */
    private String keyId = "id";

    @Override
    public List<P_OrgCompanysEntry> listAll() throws Exception {
        return RdbUtil.listAllBeans(P_OrgCompanysEntry.class, getTableName());
    }

    @Override
    public IBasePageBean<P_OrgCompanysEntry> listByPage() throws Exception {
        String sqlWhere = "";
        String orderBy = "order by sort desc";
        // The empty where clause pages over every company, and sort desc puts the largest sort
        // value first.
        RdbPageParams pageParams = RdbPageUtil.getPageParams(RdbUtil.getConnection(), getTableName(), "*",
                sqlWhere, orderBy);
        return super.listByPage(pageParams, P_OrgCompanysEntry.class);
    }

    @Override
    public List<P_OrgCompanysEntry> listByIds(String ids) throws Exception {
        return RdbUtil.listBeansByKeyIds(getTableName(), ids, keyId, P_OrgCompanysEntry.class);
    }

    @Override
    public P_OrgCompanysEntry getById(String id) throws Exception {
        return RdbUtil.getBeanByKeyId(getTableName(), id, keyId, P_OrgCompanysEntry.class);
    }

    @Override
    public Document save(P_OrgCompanysEntry companysEntry) throws Exception {
        // A null, empty or whitespace id marks a new company, so a generated id is set on the
        // caller's own bean before it is written.
        if (StringUtils.isBlank(companysEntry.getId())) {
            companysEntry.setId(DocumentUtil.getNewDocumentId());
        }
        int i = RdbUtil.saveBean(getTableName(), companysEntry);
        // Only a positive affected-row count is treated as success; otherwise the method returns
        // null instead of a Document.
        if (i > 0) {
            return DocumentUtil.bean2Doc(companysEntry);
        }
        return null;
    }

    @Override
    public P_OrgCompanysEntry getByCompanyCode(String companyCode) throws Exception {
        // companyCode is bound as a query parameter rather than concatenated into the SQL.
        String sql = new StringBuilder("select * from ").append(getTableName()).append(" where companyCode=?").toString();
        return RdbUtil.getBean(P_OrgCompanysEntry.class, sql, companyCode);
    }

    @Override
    public int deleteByCompanyCode(String companyCode) throws Exception {
        String sqlWhere = "companyCode=?";
        // Returns the number of rows removed, so 0 means no company had that code.
        return RdbUtil.deleteBySqlWhere(getTableName(), sqlWhere, companyCode);
    }

    @Override
    public boolean isExistFieldValue(String id, String fieldName, String fieldValue) throws Exception {
        // Passes keyId so the parent knows which column holds the id of the row being checked.
        return super.isExistFieldValue(id, fieldName, fieldValue, this.keyId);
    }
}
