/*
 * Stores links between users and departments as one row per user-department pair. mapType
 * separates the link returned by getByUserId (mapType "1") from all others, and partTimeFlag is
 * reset per user by cancelAllParttimeFlag. Most lookups and deletes bind their values as SQL
 * parameters. The department paging instead formats the code into a where string and passes it,
 * with a fresh connection, to RdbPageUtil before the parent's listByPage runs the page. save
 * writes the bean as given, without generating an id.
 */
package cn.dornetec.framework.org.dao.rdb;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.RdbBaseDao;
import cn.dornetec.framework.core.base.RdbPageParams;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbPageUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.org.dao.IOrgPersonMapDeptDao;
import cn.dornetec.framework.org.model.P_OrgPersonMapDeptEntry;

import java.util.List;

import org.bson.Document;

/**
 * 人员与部门的关系映射表持久类
 *
 */
@BeanConfig(appId = "core", beanId = "Rdb.OrgPersonMapDeptDao", beanName = "人员与部门的关系映射表持久类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class OrgPersonMapDeptDaoImpl extends RdbBaseDao<P_OrgPersonMapDeptEntry> implements IOrgPersonMapDeptDao {
    /**
     * Primary-key column for the id lookups.
     */
    private String keyId = "id";

    @Override
    public List<P_OrgPersonMapDeptEntry> listByIds(String ids) throws Exception {
        return RdbUtil.listBeansByKeyIds(getTableName(), ids, keyId, P_OrgPersonMapDeptEntry.class);
    }

    @Override
    public P_OrgPersonMapDeptEntry getById(String id) throws Exception {
        return RdbUtil.getBeanByKeyId(getTableName(), id, keyId, P_OrgPersonMapDeptEntry.class);
    }

    @Override
    public Document save(P_OrgPersonMapDeptEntry personMapDeptEntry) throws Exception {
        // The bean is written as given, with no id generated here. A zero row count returns null.
        int i = RdbUtil.saveBean(getTableName(), personMapDeptEntry);
        if (i > 0) {
            return DocumentUtil.bean2Doc(personMapDeptEntry);
        }
        return null;
    }

    @Override
    public P_OrgPersonMapDeptEntry getByUserId(String userId) throws Exception {
        String sql = new StringBuilder("select * from ").append(getTableName()).append(" where userId=? and mapType=?").toString();
        // mapType is fixed to "1", so only that kind of link is looked up and the user's other
        // links are ignored.
        return RdbUtil.getBean(P_OrgPersonMapDeptEntry.class, sql, userId, "1");
    }

    @Override
    public int deleteByUserId(String userId) throws Exception {
        String sqlWhere = "userId=?";
        // Removes every link of the user whatever its mapType and returns the row count, which is
        // 0 when there are none.
        return RdbUtil.deleteBySqlWhere(getTableName(), sqlWhere, userId);
    }

    @Override
    public List<P_OrgPersonMapDeptEntry> listByUserId(String userId) throws Exception {
        String sql = new StringBuilder("select * from ").append(getTableName()).append(" where userId=?").toString();
        // Returns all links of the user, of every mapType, in no stated order.
        return RdbUtil.listBeans(P_OrgPersonMapDeptEntry.class, sql, userId);
    }

    @Override
    public List<P_OrgPersonMapDeptEntry> listByUserId(String userId, String mapType) throws Exception {
        String sql = new StringBuilder("select * from ").append(getTableName()).append(" where userId=? and mapType=?").toString();
        // Same query as the one-argument overload, narrowed to a single mapType.
        return RdbUtil.listBeans(P_OrgPersonMapDeptEntry.class, sql, userId, mapType);
    }

    @Override
    public P_OrgPersonMapDeptEntry getByUserIdAndDeptCode(String userId, String deptCode) throws Exception {
        String sql = new StringBuilder("select * from ").append(getTableName()).append(" where userId=? and departmentCode=?").toString();
        // Checks one user-department pair and returns null when that user has no link to the
        // department.
        return RdbUtil.getBean(P_OrgPersonMapDeptEntry.class, sql, userId, deptCode);
    }

    @Override
    public int deleteByUserIdAndMapType(String userId, String mapType) throws Exception {
        String sqlWhere = "userId=? and mapType=?";
        // Narrower than deleteByUserId: deleting with mapType "1" leaves the user's other links in
        // place.
        return RdbUtil.deleteBySqlWhere(getTableName(), sqlWhere, userId, mapType);
    }

    @Override
    public int cancelAllParttimeFlag(String userId) throws Exception {
        // Sets partTimeFlag to '0' on every link of the user in a single statement and returns the
        // number of rows updated.
        String sql = new StringBuilder("update ").append(getTableName()).append(" set partTimeFlag='0' where userId=?").toString();
        return RdbUtil.executeUpdateSql(sql, userId);
    }

    @Override
    public IBasePageBean<P_OrgPersonMapDeptEntry> listPersonMapByDeptCodeAndPage(String deptCode) throws Exception {
        // The department code goes through RdbUtil.formatSqlValue and is placed inside quotes,
        // because getPageParams takes the where clause as text rather than as bound values.
        String sqlWhere = new StringBuilder("where departmentCode='").append(RdbUtil.formatSqlValue(deptCode)).append("'").toString();
        RdbPageParams pageParams = RdbPageUtil.getPageParams(RdbUtil.getConnection(), this.getTableName(), "*", sqlWhere,
                "order by sort");
        return super.listByPage(pageParams, P_OrgPersonMapDeptEntry.class);
    }

    @Override
    public List<P_OrgPersonMapDeptEntry> listAllPersonMapByDeptCode(String deptCode) throws Exception {
        // Unpaged list, ordered by userId descending.
        String sql = new StringBuilder("select * from ").append(getTableName()).append(" where departmentCode=? order by userId desc").toString();
        return RdbUtil.listBeans(P_OrgPersonMapDeptEntry.class, sql, deptCode);
    }

    @Override
    public IBasePageBean<P_OrgPersonMapDeptEntry> listPersonMapForPartTimeAndPage() throws Exception {
        // The <> test keeps every link except mapType '1'. Rows whose mapType is null are excluded
        // too, since a comparison with null is never true in SQL.
        String sqlWhere = "where mapType<>'1'";
        RdbPageParams pageParams = RdbPageUtil.getPageParams(RdbUtil.getConnection(), getTableName(),
                "*", sqlWhere, "order by userId");
        return super.listByPage(pageParams, P_OrgPersonMapDeptEntry.class);
    }

}
