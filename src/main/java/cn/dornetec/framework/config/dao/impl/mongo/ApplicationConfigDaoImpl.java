/*
 * Stores and queries application config entries in MongoDB through MongoUtil, using the collection
 * that MongoBaseDao supplies. Deleting an application is a cascade: its config cache is cleared,
 * then every table in the system Mongo database whose name starts with "P_" is searched for
 * documents with that appId. The attachments of those documents are removed first, and then the
 * documents themselves. Saving clears the cached person contexts of the app's super admins and the
 * app's config cache before writing. The paging methods narrow rows to the current user from
 * AppContext unless that user is a system super admin.
 */
package cn.dornetec.framework.config.dao.impl.mongo;

import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.dao.IApplicationConfigDao;
import cn.dornetec.framework.config.dao.IBeanConfigDao;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.config.service.ApplicationConfigCacheUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.org.service.OrgPersonCacheUtil;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 
 * 应用程序相关DAO操作类
 *
 *
 */
@BeanConfig(
		appId="core",
		beanId = "ApplicationConfigDao",
		beanName = "应用管理Dao持久类",
		beanType = "Dao",
		autowired = true,
		singleton = true,
		hotMode = true)
public class ApplicationConfigDaoImpl extends MongoBaseDao<P_ApplicationConfigEntry>
		implements IApplicationConfigDao {

	/**
	 * Used only by getAllAppsAndBeanNum, to count the beans registered under each appId.
	 */
	private IBeanConfigDao beanConfigDao;
	
	/**
	 * Used only by getAllAppsAndServiceNum, to count the service URLs registered under each appId.
	 */
	private IActionUrlConfigDao actionUrlConfigDao;


	@Override
	public List<P_ApplicationConfigEntry> listAllApps() throws Exception {
		// Passes "state" and -1 as the ordering arguments for the full listing.
		return MongoUtil.listAllBeans(getCollection(), "state", -1, P_ApplicationConfigEntry.class);
	}

	@Override
	public List<P_ApplicationConfigEntry> listAppsByIds(String ids) throws Exception {
		return MongoUtil.listBeansByIds(getCollection(), ids, P_ApplicationConfigEntry.class);
	}

	@Override
	public  List<P_ApplicationConfigEntry> listAppsByTypes(String types) throws Exception {
		Bson filter = null;
		// A comma-separated value becomes an OR of exact categoryId matches, so "a,b" yields or(eq
		// a, eq b); without a comma there is a single eq. A null value fails at indexOf.
		if(types.indexOf(",")!=-1){
			String[] typesArray = types.split(",");
			Bson[] bsonArray = new Bson[typesArray.length];
			for(int i=0;i<typesArray.length;i++){
				bsonArray[i] = Filters.eq("categoryId", typesArray[i]);
			}
			filter = Filters.or(bsonArray);
		}else{
			filter = Filters.eq("categoryId", types);
		}
		return MongoUtil.listBeans(getCollection(),filter,P_ApplicationConfigEntry.class);
	}

	@Override
	public P_ApplicationConfigEntry getAppByAppId(String appId) throws Exception {
		Bson filter = Filters.eq("appId", appId);
		return MongoUtil.getBean(getCollection(), filter,P_ApplicationConfigEntry.class);
	}

	@Override
	public P_ApplicationConfigEntry getAppById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_ApplicationConfigEntry.class);
	}

	@Override
	public int deleteByAppId(String appId,boolean packageBakFile) throws Exception {
		// 清理缓存
		ApplicationConfigCacheUtil.clearApplicationConfig(appId);
		
		// Sums the documents removed across all P_ tables, so the result is a document count
		// rather than 1 per application.
		int i = 0;
		// 删除其它表中的数据
		String dbName = AppContext.getSystemMongoDbName();
		List<Document> tableList = MongoUtil.listAllTables(dbName);
		List<Document>docs = new ArrayList<Document>();
		Bson filters = Filters.eq("appId",appId);
		for(Document tableDoc :tableList){
			String tableName =tableDoc.getString("tableName");
			// Only collections whose names start with P_ are searched; all others are skipped
			// without being read.
			if(!tableName.startsWith("P_")){
				continue;
			}
			MongoCollection<Document> mc = MongoUtil.getCollection(dbName, tableName);
			// Matching documents are loaded before the delete so their ids are still available for
			// removing child attachments. Deleting first would leave those attachments behind.
			docs = MongoUtil.listDocs(mc,filters);
			for(Document doc:docs){
				AttachmentUtil.deleteAttachmentByParentDocId(DocumentUtil.getDocumentId(doc));
			}
			i+= MongoUtil.deleteByFilters(mc, filters);
		}
		
		return i;
	}

	@Override
	public int delete(P_ApplicationConfigEntry obj) throws Exception {
		// Deletes by the entry's appId and returns the total number of documents removed from all
		// P_ tables.
		return deleteByAppId(obj.getAppId(), true);
	}

	@Override
	public int deleteByIds(String ids) throws Exception {
		int i = 0;
		// Ids that resolve to no entry are skipped and not counted, so "a,b,x" with x unknown
		// returns 2. The count is of applications, not documents.
		String[] idArray = ids.split(",");
		for (String id : idArray) {
			P_ApplicationConfigEntry obj = getAppById(id);
			if (obj == null) {
				continue;
			}
			deleteByAppId(obj.getAppId(), true);
			i++;
		}

		return i;
	}

	@Override
	public boolean isExistAppId(String id, String fieldName,
			String fieldValue) throws Exception {
		P_ApplicationConfigEntry obj = null;
		// A blank id means the record is new, so any match on the field counts. Otherwise the
		// record with that id is excluded, so an entry being edited does not clash with itself.
		if (StringUtils.isBlank(id)) {
			obj = MongoUtil.getBean(getCollection(),Filters.eq(fieldName, fieldValue),P_ApplicationConfigEntry.class);
			
		} else {
			Bson filter = Filters.eq(fieldName, fieldValue);
			filter = Filters.and(filter, Filters.ne("id", id));
			obj = MongoUtil.getBean(getCollection(),filter,P_ApplicationConfigEntry.class);
			
		}
		if (obj == null) {
			return false;
		}
		return true;

	}

	@Override
	public Document save(P_ApplicationConfigEntry appConfigEntry) throws Exception {
		// 将应用程序管理员的缓存权限清除
		String superAppAdmin = appConfigEntry.getAppSuperAdmin();
		if(StringUtils.isNotBlank(superAppAdmin)){
			List<String> userIds = CommonUtil.splitAsList(superAppAdmin, ",");
			for(String userId:userIds){
				OrgPersonCacheUtil.removePersonContextCacheByUserId(userId);
			}
		}
	
		
		
		// 清理应用程序缓存信息
		ApplicationConfigCacheUtil.clearApplicationConfig(appConfigEntry.getAppId());
		// Both caches are already cleared when the write happens; the saved Document is returned.
		return MongoUtil.save(getCollection(), appConfigEntry);
	}

	@Override
	public List<P_ApplicationConfigEntry> listMyApps() throws Exception {
		String userid = AppContext.getUserId();
		// Matches only entries whose creator equals the current user id.
		Bson filter = Filters.eq("creator", userid);
		return  MongoUtil.listBeans(getCollection(), filter,P_ApplicationConfigEntry.class);
	}

	@Override
	public String getAllAppsAndBeanNum() throws Exception {

		// Produces one {appName, appId, num} map per stored application, with num as a string,
		// serialised to JSON.
		List<Map<String, String>> jsonList = new ArrayList<Map<String, String>>();
		List<Document> docs = MongoUtil.listAllDocs(getCollection());
		for (Document doc : docs) {
			HashMap<String, String> jsonMap = new HashMap<String, String>();
			jsonMap.put("appName", doc.getString("appName"));
			jsonMap.put("appId", doc.getString("appId"));
			// Issues one count query per application document.
			jsonMap.put("num", String.valueOf(beanConfigDao.getCountByAppId(doc.getString("appId"))));
			jsonList.add(jsonMap);
		}
		return JsonUtil.list2json(jsonList);
	}
	@Override
	public String getAllAppsAndServiceNum() throws Exception {

		List<Map<String, String>> jsonList = new ArrayList<Map<String, String>>();
		List<Document> docs = MongoUtil.listAllDocs(getCollection());
		for (Document doc : docs) {
			HashMap<String, String> jsonMap = new HashMap<String, String>();
			jsonMap.put("appName", doc.getString("appName"));
			jsonMap.put("appId", doc.getString("appId"));
			// Same shape as the bean count, but num comes from the service URL DAO.
			jsonMap.put("num", String.valueOf(actionUrlConfigDao.getCountByAppId(doc.getString("appId"))));
			jsonList.add(jsonMap);
		}
		return JsonUtil.list2json(jsonList);
	}

	@Override
	public IBasePageBean<P_ApplicationConfigEntry> listByPage() throws Exception {
		String userId = AppContext.getUserId();
		// A system super admin gets every entry, paged with no filter.
		if (AppContext.getUserContext().isSystemSuperAdmin()) {
			return MongoPageUtil.listByPage(this);

		}
		List<String> permissionIds = AppContext.getUserContext().getPermissionId();
		List<Bson> filters = new ArrayList<Bson>();
		// Other users see entries they own, entries where they are the exact designer, or entries
		// whose designer field matches one of their permission ids. That permission match is an
		// unanchored regex, so "p1" also matches "p10".
		filters.add(Filters.eq("owner", userId) );
		filters.add(Filters.eq("designer", userId) );
		for (String permissionId:permissionIds){
			filters.add(Filters.regex("designer", permissionId) );
		}
		Bson filter = MongoFiltersUtil.getOrBsonByBsonArray(filters);
		return MongoPageUtil.listByPage(this, filter);
	}
	@Override
	public IBasePageBean<Document> listDocsByPage() throws Exception {

		String userId = AppContext.getUserId();
		List<String> permissionIds = AppContext.getUserContext().getPermissionId();
		if (AppContext.getUserContext().isSystemSuperAdmin()) {
			return MongoPageUtil.listDocsByPage(this);

		}
		List<Bson> filters = new ArrayList<Bson>();
		
		// Unlike listByPage, this matches on creator rather than owner, and matches the user id
		// against designer by regex rather than by equality.
		filters.add(Filters.eq("creator", userId) );
		filters.add(Filters.regex("designer", userId) );
		for (String permissionId:permissionIds){
			filters.add(Filters.regex("designer", permissionId) );
		}
		
		Bson filter = MongoFiltersUtil.getOrBsonByBsonArray(filters);
		return MongoPageUtil.listDocsByPage(this, filter);
	}

	@Override
	public List<String> getAppIdsBySuperUserId(String userId) throws Exception {
		List<String> appAdminList = new ArrayList<String>();

		// The regex only narrows candidates by substring. The split-and-contains check then keeps
		// exact members, so "u1" matches "u10,u2" by regex but is dropped because the list holds
		// no "u1".
		Bson filter = Filters.regex("appSuperAdmin", userId);
		List<P_ApplicationConfigEntry> apps = MongoUtil.listBeans(getCollection(),filter,P_ApplicationConfigEntry.class);

		for (P_ApplicationConfigEntry appObj: apps) {
			String superAppAdmin = appObj.getAppSuperAdmin();
			if (StringUtils.isNotBlank(superAppAdmin)) {
				List<String> userIds = CommonUtil.splitAsList(superAppAdmin, ",");
				if(userIds.contains(userId)){
					appAdminList.add(appObj.getAppId());
				}
				
			}
		}
		return appAdminList;
	}

	@Override
	public List<P_ApplicationConfigEntry> listAppsByCategoryId(String categoryId) throws Exception {
		// The regex makes this a partial match, so a category id that contains the argument also
		// qualifies.
		Bson filter= Filters.regex("categoryId", categoryId); 
		return MongoUtil.listBeans(getCollection(), filter, P_ApplicationConfigEntry.class);
	}

	@Override
	public String getAppCount() throws Exception {
		
		// The total entry count is returned as a string.
		return String.valueOf(MongoUtil.getCount(getCollection()));
	}

	@Override
	public boolean isDesignerUser(P_ApplicationConfigEntry appConfigEntry) throws Exception {
		// A null entry is never designable. A blank designer field lets any user design. Otherwise
		// the user qualifies as creator, as a listed designer, as super admin, or through a
		// permission id shared with the designer list.
		if(appConfigEntry==null){
			return false;
		}
		String designer = appConfigEntry.getDesigner();
		if(StringUtils.isBlank(designer)){
			return true;
		}
		List<String> designerPermissions = CommonUtil.splitAsList(designer, ",");
		String userId = AppContext.getUserId();
		List<String> permissionIds = AppContext.getUserContext().getPermissionId();
		
		String creator = appConfigEntry.getCreator();
		if(creator!=null&&creator.equals(AppContext.getUserId())){
			return true;
		}
		if(designerPermissions.contains(userId)){
			return true;
		}
		if(AppContext.getUserContext().isSystemSuperAdmin()) {
			return true;
		}
		if(CommonUtil.hasCommonMembers(permissionIds, designerPermissions)){
			return true;
		}
		return false;
	}

	@Override
	public List<P_ApplicationConfigEntry> listByAppType(String appType) throws Exception {
		// A regex match, so any appType containing the argument is returned.
		Bson filter = Filters.regex("appType", appType); 
		return MongoUtil.listBeans(getCollection(), filter, P_ApplicationConfigEntry.class);
	}
	
}
