/*
 * Generic relational DAO base: a subclass fixes T, and each table-level operation resolves its
 * table from T's @Table annotation and hands the SQL work to RdbUtil. getClazz lazily reads T by
 * reflection and caches it, and getTableName and getDbName build on it, so a subclass must extend
 * this class directly with a concrete type argument. The paged listing methods take a page bean
 * from BeanFactory, check the page parameters, copy them into the bean and let RdbUtil fill it in
 * place.
 */
package cn.dornetec.framework.core.base;

import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 数据模型基类，能够处理开发人员的Dao层的重复的通用逻辑代码 注：通过反射获取T代表的实际类类型
 */
public abstract class RdbBaseDao<T> implements IBaseDao<T>{
	private Class<T> clz;
	/**
	 * Page size used by listByPage when the caller passes 0; the field is not final, so changing
	 * it affects every DAO.
	 */
	public static int DEFAULT_PAGESIZE=20;
	public RdbBaseDao(){
	}
	public Class<T> getClazz(){
		if (clz == null) {
			// Works only when the runtime class directly extends RdbBaseDao with a concrete type,
			// e.g. class UserDao extends RdbBaseDao<User>; if the generic superclass is not
			// parameterized, the cast below throws ClassCastException.
			Type type = getClass().getGenericSuperclass();
			ParameterizedType parameterizedType = (ParameterizedType) type;
			clz = (Class<T>) parameterizedType.getActualTypeArguments()[0];
		}
		return clz;
	}
	@Override
	public MongoCollection<Document> getCollection() throws Exception {
		return null;
	};

    @Override
    public MongoDatabase getDB() throws Exception {
        return null;
    };

    @Override
    public MongoClient getMongoClient() throws Exception {
        return null;
    }

	public String getDbName() {
		// Stays empty when T has no @DBName, in which case a message is logged; the returned name
		// is always lower-cased.
		String dbName="";
		DBName insDBName=this.getClazz().getAnnotation(DBName.class);
		if (insDBName!=null) {
			dbName=MongoUtil.getDbName(insDBName.name());
		}else{
			LogUtil.info(this.getClazz().getName() + "类中没有使用@DBName注解来进行数据库名指定!");
		}
		return dbName.toLowerCase();
	}
	
	@Override
	public String getTableName() {
		String tableName="";
		Table table=this.getClazz().getAnnotation(Table.class);
		if (table!=null) {
			tableName=table.name();
		}else{
			// Without @Table the fully qualified class name becomes the table name, e.g. class
			// a.b.User maps to table a.b.User.
			tableName=this.getClazz().getName();
		}
		return tableName;
	}
    
	public int delete(T obj) throws Exception {
		return RdbUtil.deleteByBean(this.getTableName(), obj);
	}
	
	public void deleteAll() throws Exception {
		RdbUtil.deleteAll(this.getTableName());
	}
	
	public int deleteById(String _id) throws Exception{
		return RdbUtil.deleteByKeyId(this.getTableName(), _id, "id");
	}
	public int deleteById(String _id,String keyId) throws Exception{
		return RdbUtil.deleteByKeyId(this.getTableName(), _id, keyId);
	}
	
	public int deleteByIds(String _ids,String  keyId) throws Exception {
		return RdbUtil.deleteByKeyIds(this.getTableName(), _ids, keyId);
	}
	
	public int deleteByIds(String _ids) throws Exception {
		return RdbUtil.deleteByKeyIds(this.getTableName(), _ids,"id");
	}
	
	public long getCountByAppId(String appId) throws Exception {
		// A blank appId returns 0 without querying; "*" counts every row, and any other value
		// counts rows whose appId equals it, passed as a bound parameter.
		if (StringUtils.isBlank(appId)) {
			return 0;
		}
		String sql = "";
		if (appId.equals("*")) {
			sql = "select count(*) as totalNum from "
					+ this.getTableName();
			// The count comes back as a string and goes through Integer.parseInt, so it must fit
			// in an int even though the method returns long.
			return Integer.parseInt(RdbUtil.getColumnValue(sql));
		}else{
			sql = "select count(*) as totalNum from "
					+ this.getTableName() + " where appId=?";
			return Integer.parseInt(RdbUtil.getColumnValue(sql, appId));
		}

	}

	public boolean isExistFieldValue(String id, String fieldName,
			String fieldValue,String keyId) throws Exception {
		if (StringUtils.isBlank(keyId)) {
			keyId="id";// 默认为id
		}
		Document doc = null;
		String sql = "";
		// With no id (a record being created) any row holding the value counts; with an id (a
		// record being edited) that row is excluded, so editing id 7 with name abc returns true
		// only if another row already has name abc.
		if (StringUtils.isBlank(id)) {
			sql = "select * from " + this.getTableName() + " where "
					+ fieldName + "=?";
			doc = RdbUtil.getDoc(sql, fieldValue);
		} else {
			sql = "select " + keyId + " from " + this.getTableName()
					+ " where " + keyId + "<>? and " + fieldName + "=?";
			doc = RdbUtil.getDoc(sql, id, fieldValue);
		}
		if (doc == null) {
			return false;
		} else {
			return true;
		}
	}
	public IBasePageBean<Document> listDocsByPage(RdbPageParams pageParams) throws Exception {
		IBasePageBean<Document> pageBean = (IBasePageBean<Document>) BeanFactory.getBean("PageBean");
		
		// Connection, table name and order-by are required; here a page size of 0 is passed on
		// unchanged and query parameters are not used.
		if (pageParams.getConn()==null
				|| StringUtils.isBlank(pageParams.getTableName())
				|| StringUtils.isBlank(pageParams.getOrderBy())) {
			throw new Exception(
					"RdbBaseDao.listByPage.pageParams参数设置错误,conn,tableName,orderBy是必须参数，不能设置为空值!");
		}
		
		pageBean.setPageNo(pageParams.getPageNo());
		pageBean.setPageSize(pageParams.getPageSize());
		pageBean.setSqlTableName(pageParams.getTableName());
		pageBean.setSqlFields(pageParams.getSelectFields());
		pageBean.setSqlOrderby(pageParams.getOrderBy());
		pageBean.setSqlWhere(pageParams.getSqlWhere());
		
		// RdbUtil fills the page bean in place, so the same object is returned.
		RdbUtil.listDocsByPage(pageParams.getConn(), pageBean);
		return pageBean;
	}
	
	public IBasePageBean<T> listByPage(RdbPageParams pageParams,Class<T> clazz) throws Exception {
		
		IBasePageBean<T> pageBean = (IBasePageBean<T>) BeanFactory.getBean("PageBean");
		
		if (pageParams.getConn()==null
				|| StringUtils.isBlank(pageParams.getTableName())
				|| StringUtils.isBlank(pageParams.getOrderBy())) {
			throw new Exception(
					"RdbBaseDao.listByPage.pageParams参数设置错误,conn,tableName,orderBy是必须参数，不能设置为空值"
							+ "当前参数为(" + pageParams.toString() + ")!");
		}
		
		int pageSize=pageParams.getPageSize();
		// Example: pageSize 0 becomes DEFAULT_PAGESIZE, i.e. 20 unless that field has been
		// reassigned.
		if (pageSize==0) {//不给设置默认值，则设置为20
			pageSize=DEFAULT_PAGESIZE;
		}
		
		pageBean.setPageNo(pageParams.getPageNo());
		pageBean.setPageSize(pageSize);
		pageBean.setSqlTableName(pageParams.getTableName());
		pageBean.setSqlFields(pageParams.getSelectFields());
		pageBean.setSqlOrderby(pageParams.getOrderBy());
		pageBean.setSqlWhere(pageParams.getSqlWhere());
	
		// Passing Document.class returns raw documents and any other class is mapped to beans; the
		// name match ignores case, and in both branches query parameters are bound only when the
		// array is non-empty.
		if (clazz.getName().equalsIgnoreCase("org.bson.Document")) {
			if (pageParams.getQueryParams() != null
					&& pageParams.getQueryParams().length > 0) {
				RdbUtil.listDocsByPage(pageParams.getConn(), pageBean,pageParams.getQueryParams());
			} else {
				RdbUtil.listDocsByPage(pageParams.getConn(), pageBean);
			}
		} else {
			if (pageParams.getQueryParams() != null
					&& pageParams.getQueryParams().length > 0) {
				RdbUtil.listBeansByPage(pageParams.getConn(), pageBean,clazz,pageParams.getQueryParams());
			} else {
				RdbUtil.listBeansByPage(pageParams.getConn(), pageBean,clazz);
			}
		}
		return pageBean;
	}
}
