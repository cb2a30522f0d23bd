/*
 * Abstract base DAO for an entity type T taken from the subclass's generic argument. Annotations
 * on T choose the connection (@DBConn), the database (@DBName, which is required) and the
 * collection name (@Table). AppContext.getDataInMongo switches every call between a real Mongo
 * collection and a JSON-file-backed DorneTecMongoCollection. On top of that it offers deletes, a
 * uniqueness check, counting by appId and two paging queries that fill a PageBean from
 * BeanFactory.
 */
package cn.dornetec.framework.core.base;

import cn.dornetec.framework.core.annotation.model.DBConn;
import cn.dornetec.framework.core.annotation.model.DBName;
import cn.dornetec.framework.core.annotation.model.Table;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.jsondb.JsonDbUtil;
import cn.dornetec.framework.core.util.db.jsondb.driver.DorneTecMongoCollection;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

public abstract class MongoBaseDao<T> implements IBaseDao<T>
{
	/**
	 * Set lazily by getClazz on first use and reused after that.
	 */
	private Class<T> clz;
	/**
	 * listByPage uses this when the caller's page size is 0.
	 */
	public static int DEFAULT_PAGESIZE =20;
	@Override
	public MongoClient getMongoClient() throws Exception{
		DBConn dbConn = this.getClazz().getAnnotation(DBConn.class);
		//有@DBConn注解时使用指定的连接，否则使用默认连接
		MongoClient mongoClient =null;
		if(dbConn!=null) {
			mongoClient = MongoUtil.getMongoClient(dbConn.value());
		}else {
			mongoClient = MongoUtil.getMongoClient();
		}
		
		return mongoClient;
	}
	/**
	 * Reads the first type argument of the direct generic superclass. The concrete DAO must
	 * therefore extend MongoBaseDao<X> directly with a concrete X; otherwise the cast to
	 * ParameterizedType throws ClassCastException.
	 */
	public Class<T> getClazz()
	{
		if (clz == null)
		{
			// 获取泛型的Class对象
			Type type = this.getClass().getGenericSuperclass();
			ParameterizedType parameterizedType = (ParameterizedType) type;
			clz = (Class<T>) (parameterizedType).getActualTypeArguments()[0];
		}
		return clz;
	}

	public String getDbName() throws Exception {
		String dbName="";
		//如果该类使用@DBName设置了数据库名，则使用这个，否则抛出异常
		DBName insDBName= this.getClazz().getAnnotation(DBName.class);
		if(insDBName!=null){
			dbName = MongoUtil.getDbName(insDBName.name());
			return dbName;
		}else{
			throw new Exception(this.getClazz().getName()+"类中没有使用@DBName注解来进行数据库名指定!");
		}
	}
	@Override
	public String getTableName() throws Exception {
		String tableName="";
		//如果该类使用@Table设置了表名，则使用这个，否则使用类名
		Table table= this.getClazz().getAnnotation(Table.class);
		if(table!=null){
			tableName = table.name();
			
		}else{
			tableName =  this.getClazz().getName();
		}
		return tableName;
	}
	@Override
	public MongoDatabase getDB() throws Exception {
		// In JSON-file mode this returns null, so callers must not dereference it unless
		// getDataInMongo is true.
		if(AppContext.getDataInMongo()) {
			String dbName = getDbName();
			return this.getMongoClient().getDatabase(dbName);
		}else {
			//使用json文件的本地存储模式
			return null;
		}
	}
	@Override
	public MongoCollection<Document> getCollection() throws Exception {
		String collName = getTableName();
		if(AppContext.getDataInMongo()) {
			MongoCollection<Document> collection = this.getDB().getCollection(collName);

			collection.getNamespace().getCollectionName();
			return collection;
		}else {
			//使用json文件的本地存储模式
			DorneTecMongoCollection rcCoollection = new DorneTecMongoCollection();
			rcCoollection.collectionName = collName;
			rcCoollection.dbName = getDbName();
			return rcCoollection;
		}

	}
	/**
	 * Each delete helper resolves the collection again per call, so it follows the current storage
	 * mode.
	 */
	public int deleteById(String _id)throws Exception{
		return MongoUtil.deleteById(getCollection(),_id);
	}
	public int deleteByIds(String _ids)throws Exception{
		return MongoUtil.deleteByIds(getCollection(),_ids);
	}
	public  int delete(T obj)throws Exception{
		return MongoUtil.deleteByBean(getCollection(), obj);
	}
	/**
	 * Drops the whole collection by database and table name instead of deleting documents one by
	 * one.
	 */
	public void deleteAll()throws Exception{
		
		MongoUtil.dropCollection(this.getDbName(), this.getTableName());
	}
	/**
	 * 判断某个字段的值是否存在，主要用于字段唯一性判定操作,
	 * @param id	不为空时执行修改前的唯一性判定操作，为空时执行添加操作前的唯一性判定操作
	 * @param fieldName	字段名
	 * @param fieldValue	字段值
	 * @return	false-不存在 true-存在
	 * @throws Exception
	 */
	public boolean isExistFieldValue(String id,String fieldName,String fieldValue)throws Exception{
		Document doc=null;
		if(StringUtils.isBlank(id)) {
			//新增数据时候的唯一性判定
			doc = MongoUtil.getDoc(this.getCollection(),Filters.eq(fieldName, fieldValue));
		}else {
			//修改数据时候的唯一性判定
			Bson filter =Filters.eq(fieldName, fieldValue);
			// On update the record being edited is excluded by its "id" field, not "_id"; for
			// example, id "42" matches any other document with the same field value whose id is
			// not "42".
			filter = Filters.and(filter,Filters.ne("id", id));
			doc = MongoUtil.getDoc(this.getCollection(),filter);
		}
		if(doc==null) {
			return false;
		}
		return true;
	}
	/**
	 * 根据appId返回该数据库中的总记录数据, appId!=*系统将自动在过滤条件中添加当前appId参数
	 * @param appId		传递appId值，如果使用通配符*表示查询全部记录
	 * @return
	 * @throws Exception
	 */
	public long getCountByAppId(String appId)throws Exception{
		// A blank appId yields 0 without touching storage, and "*" counts every document.
		if(StringUtils.isBlank(appId)) return 0;
		if(AppContext.getDataInMongo()) {
			if(appId.equals("*")){
				return getCollection().count();
			}else{
				Bson filters = Filters.eq("appId",appId);
				return getCollection().count(filters);
			}
		}else {
			//使用json文件的本地存储模式
			List<Document> cacheList = JsonDbUtil.findDocs(this.getCollection(), null);
			if(appId.equals("*")){
				return cacheList.size();
			}else{
				Bson filters = Filters.eq("appId",appId);
				cacheList = JsonDbUtil.findDocs(cacheList, filters);
				return cacheList.size();
			}
		}
	}
	/**
	 * 分页查询文档记录
	 * @param pageParams 参数类中必须传递collection，否则文档内部无法进行分页数据查询
	 * @return	
	 * @throws Exception
	 */
	public IBasePageBean<Document> listDocsByPage(MongoPageParams pageParams)throws Exception{
		// The collection comes from pageParams, not from this DAO, so it has to be supplied.
		if(pageParams.getCollection()==null){
			throw new Exception("MongoBaseDao.listByPage.pageParams参数设置错误,collection是必须参数，不能设置为空值!");
		}
		IBasePageBean<Document> pageBean = (IBasePageBean<Document>) BeanFactory.getBean("PageBean");
		
		//设置查询条件
		if(pageParams.getFilters()!=null) {
			pageBean.setFilterBson(pageParams.getFilters());
		}
		//设置排序
		int sortDirection = 1;
		// When orderBy is set, getSortDirection must be non-null; "DESC" in any case gives -1 and
		// any other value ascends with 1.
		if(StringUtils.isNotBlank(pageParams.getOrderBy())){
			if(pageParams.getSortDirection().equalsIgnoreCase("DESC")){
				sortDirection =-1;
			}
			pageBean.setSortBson(new BasicDBObject(pageParams.getOrderBy(), sortDirection));
		}

		// The page size is passed through unchanged here, unlike in listByPage, which swaps 0 for
		// the default.
		pageBean.setPageNo(pageParams.getPageNo());
		pageBean.setPageSize(pageParams.getPageSize());

		MongoUtil.listDocsByPage(pageParams.getCollection(), pageBean);
		return pageBean;
	}
	/**
	 * 分页查询
	 * @param pageParams 参数类中必须传递collection，否则文档内部无法进行分页数据查询
	 * @param clazz	分页数据中存储数据对象的数据类名
	 * @return
	 * @throws Exception
	 */
	public IBasePageBean<T> listByPage(MongoPageParams pageParams,Class<T> clazz)throws Exception{
		if(pageParams.getCollection()==null){
			throw new Exception("MongoBaseDao.listByPage.pageParams参数设置错误,collection是必须参数，不能设置为空值!");
		}
		IBasePageBean<T> pageBean = (IBasePageBean<T>) BeanFactory.getBean("PageBean");
		// The filter is set even when null, and the projection string goes into sqlFields.
		pageBean.setFilterBson(pageParams.getFilters());
		pageBean.setSqlFields(pageParams.getProjection());
		//设置排序
		int sortDirection =1;
		if(StringUtils.isNotBlank(pageParams.getOrderBy())){
			if(pageParams.getSortDirection().equalsIgnoreCase("DESC")){
				sortDirection =-1;
			}
			pageBean.setSortBson(new BasicDBObject(pageParams.getOrderBy(),sortDirection));
		}

		pageBean.setPageNo(pageParams.getPageNo());
		int pageSize =pageParams.getPageSize();
		// A page size of 0 is replaced, because PageBean.setTotal divides by the page size.
		if(pageSize==0){
			pageSize = MongoBaseDao.DEFAULT_PAGESIZE;
		}
		pageBean.setPageSize(pageSize);
		// T being Document takes the document path; any other class is mapped into beans of that
		// class.
		if(clazz.getName().equalsIgnoreCase("org.bson.Document")) {
			MongoUtil.listDocsByPage(pageParams.getCollection(),pageBean);
		}else {
			MongoUtil.listBeansByPage(pageParams.getCollection(),pageBean,clazz);
		}
		
		return pageBean;
	}

}
