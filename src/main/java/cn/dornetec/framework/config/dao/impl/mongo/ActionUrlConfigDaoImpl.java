/*
 * Stores and queries API service configurations (P_ActionUrlConfigEntry) in MongoDB by id,
 * configId, bean and method, mapped URL with request method and version, tags, category, app and
 * other linked ids. Writes go through save, which clears the permission and service caches of an
 * existing entry, ends the tag string with a comma and records an API change log. Each bulk
 * deleteBy method selects entries and loops over delete, which copies each one into the recycle
 * bin, removes it and clears the same caches. Several count helpers read "*" as a wildcard for
 * appId or beanId. Two routines compare stored configs with live beans from BeanFactory: one
 * deletes stale configs, and the other lists duplicates and configs whose bean or method is
 * missing.
 */
package cn.dornetec.framework.config.dao.impl.mongo;

import cn.dornetec.designer.apidoc.service.APIDocAppendDataUtil;
import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.config.model.P_ServiceResponseConfigEntry;
import cn.dornetec.framework.config.service.ServiceCacheUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RecycleDocUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.permission.service.PermissionMapResourceCacheUtil;

import com.mongodb.client.model.Filters;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "ActionUrlConfigDao", beanName = "API服务配置Dao实现类", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class ActionUrlConfigDaoImpl extends MongoBaseDao<P_ActionUrlConfigEntry> implements IActionUrlConfigDao {

	/**
	 * 查询所有的配置信息
	 */
	@Override
	public List<P_ActionUrlConfigEntry> listAllRests() throws Exception {
		// Returns every entry in the collection, with no filter and no explicit sort.
		return MongoUtil.listAllBeans(getCollection(), P_ActionUrlConfigEntry.class);
	}

	@Override
	public List<P_ActionUrlConfigEntry> listAllRestsByAppId(String appId) throws Exception {
		// Sorted ascending by mapUrl, so one app's entries come back in URL order.
		return MongoUtil.listBeans(getCollection(), Filters.eq("appId", appId), "mapUrl", 1, P_ActionUrlConfigEntry.class);

	}

	@Override
	public List<P_ActionUrlConfigEntry> listAllRestsByBeanId(String beanId) throws Exception {
		// Unsorted; deleteInvalidApiByBeanId uses this list as the set of configs to check against
		// the bean's methods.
		return MongoUtil.listBeans(getCollection(), Filters.eq("beanId", beanId), P_ActionUrlConfigEntry.class);
	}

	/**
	 * 保存API配置并记录变更日志
	 *
	 * @param actionConfig API配置
	 * @param logType      日志类型
	 * @param remark       备注
	 * @return 保存后的文档
	 * @throws Exception
	 */
	@Override
	public Document save(P_ActionUrlConfigEntry actionConfig, String logType, String remark) throws Exception {
		// Only an id that already exists in the collection triggers cache clearing; a blank or
		// unknown id goes straight to the write, so no cache is cleared for a new entry.
		String id = actionConfig.getId();
		if (StringUtils.isNotBlank(id)) {
			P_ActionUrlConfigEntry oldApiActionConfig = MongoUtil.getBeanById(getCollection(), id, P_ActionUrlConfigEntry.class);
			if (oldApiActionConfig != null) {
				PermissionMapResourceCacheUtil.clearPermissionsCacheByResId(actionConfig.getId());
				ServiceCacheUtil.removeServiceCacheApiConfig(actionConfig);
			}
		}
		String tags = actionConfig.getTags();
		// Tags are stored as a comma-terminated list so listRestsByTagName can match "tag," after
		// the start or a comma; for example "a,b" is saved as "a,b," while "a,b," stays unchanged.
		if (StringUtils.isNotBlank(tags) && !tags.endsWith(",")) {
			actionConfig.setTags(tags + ",");
		}
		// The returned document carries the stored id, which is passed to the change log as newid.
		Document doc = MongoUtil.save(getCollection(), actionConfig);
		String newid = DocumentUtil.getDocumentId(doc);
		boolean creatFlag = false;
		// The create flag is read from the entry's own id, not from the returned document id, so
		// whether the log records a creation depends on that id.
		if (StringUtils.isBlank(actionConfig.getId())) {
			creatFlag = true;
		}
		// Logged after the write, with the caller's logType and remark and the entry's version;
		// saveUrlParamsConfigs and saveResponseConfigs pass "修改" here.
		APIDocAppendDataUtil.saveAPIChangeLogData(actionConfig, newid, logType, creatFlag, remark, actionConfig.getVersion());
		return doc;
	}

	@Override
	public List<P_ActionUrlConfigEntry> listRestsByIds(String ids) throws Exception {
		// ids is passed through as one string; deleteByIds relies on this list to know which
		// entries to remove.
		return MongoUtil.listBeansByIds(getCollection(), ids, P_ActionUrlConfigEntry.class);
	}

	@Override
	public P_ActionUrlConfigEntry getRestById(String id) throws Exception {
		return MongoUtil.getBeanById(getCollection(), id, P_ActionUrlConfigEntry.class);
	}

	/**
	 * 分页查询API配置文档
	 */
	@Override
	public IBasePageBean<Document> listDocsByPage(Bson filters) throws Exception {
		// Unlike listByPage, this takes the caller's filter and returns raw documents rather than
		// mapped entries.
		return MongoPageUtil.listDocsByPage(this, filters);
	}

	/**
	 * 根据beanID和方法名查询对应的配置信息
	 *
	 * @param beanId     beanId
	 * @param methodName 方法名
	 * @return P_ActionUrlConfigEntry 服务地址信息
	 */
	@Override
	public P_ActionUrlConfigEntry getByBeanIdAndMethodName(final String beanId, final String methodName) throws Exception {
		// Both bean id and method name must match exactly; if several entries match,
		// MongoUtil.getBean decides which single one comes back.
		Bson filters = Filters.and(Filters.eq("beanId", beanId), Filters.eq("beanMethodName", methodName));
		return MongoUtil.getBean(getCollection(), filters, P_ActionUrlConfigEntry.class);
	}

	/**
	 * 根据configId、bean和方法名未查询到数据时，最后从地址使用地址、请求方式和版本号配合查询
	 *
	 * @param configId   配置id
	 * @param beanId     beanId
	 * @param methodName 方法名
	 * @param url        地址
	 * @param methodType 请求方式
	 * @param version    版本号
	 * @throws Exception
	 */
	@Override
	public P_ActionUrlConfigEntry findRestConfig(String configId, String beanId, String methodName, String url,
			String methodType, String version) throws Exception {
		Bson filters = null;
		P_ActionUrlConfigEntry actionUrlConfigEntry = null;
		// Three lookups in order of precedence: configId if given, then bean id plus method name,
		// then URL with method and version; the first non-null hit wins, and a null from the last
		// query means nothing matched.
		if (StringUtils.isNotBlank(configId)) {
			filters = Filters.eq("configId", configId);
			actionUrlConfigEntry = MongoUtil.getBean(getCollection(), filters, P_ActionUrlConfigEntry.class);
			if (actionUrlConfigEntry != null) {
				return actionUrlConfigEntry;
			}
		}

		// Still runs when beanId or methodName is null, and Mongo's eq then matches only entries
		// where that field is null or absent.
		filters = Filters.and(Filters.eq("beanId", beanId), Filters.eq("beanMethodName", methodName));
		actionUrlConfigEntry = MongoUtil.getBean(getCollection(), filters, P_ActionUrlConfigEntry.class);
		if (actionUrlConfigEntry != null) {
			return actionUrlConfigEntry;
		}

		// An entry whose methodType is "*" answers any request method; for example, a "POST"
		// lookup on "/user/list" version "1.0" finds an entry stored with methodType "*" for that
		// URL and version.
		filters = Filters.and(Filters.eq("mapUrl", url),
				Filters.or(Filters.eq("methodType", methodType), Filters.eq("methodType", "*")),
				Filters.eq("version", version));
		actionUrlConfigEntry = MongoUtil.getBean(getCollection(), filters, P_ActionUrlConfigEntry.class);
		return actionUrlConfigEntry;
	}

	/**
	 * 根据请求地址和请求方式获取请求配置
	 *
	 * @param mapurl     请求地址
	 * @param methodType 请求方式可能为*
	 * @param regex      true表示使用正则查询false则为精确查询
	 * @return 配置列表
	 */
	@Override
	public List<P_ActionUrlConfigEntry> listByMapUrlAndMethodType(String mapurl, String methodType, boolean regex)
			throws Exception {
		Bson filter = null;
		// Entries registered with methodType "*" are included alongside those with the exact
		// method.
		Bson methodFilter = Filters.or(Filters.eq("methodType", methodType), Filters.eq("methodType", "*"));
		// With regex true, mapurl acts as an unanchored pattern, so "/user" also matches
		// "/user/list"; with false the URL must be equal.
		if (regex) {
			filter = Filters.and(Filters.regex("mapUrl", mapurl), methodFilter);
		} else {
			filter = Filters.and(Filters.eq("mapUrl", mapurl), methodFilter);
		}
		return MongoUtil.listBeans(getCollection(), filter,
				P_ActionUrlConfigEntry.class);
	}

	/**
	 * 根据地址和请求方式精确查询配置数据
	 *
	 * @param mapurl     地址
	 * @param methodType 请求方式，如GET/POST不可为*
	 * @return P_ActionUrlConfigEntry
	 */
	@Override
	public P_ActionUrlConfigEntry getByMapUrlAndMethodType(String mapurl, String methodType) throws Exception {
		// No "*" fallback is added here, so an entry stored with methodType "*" is found only when
		// "*" itself is passed.
		Bson filter = Filters.and(Filters.eq("mapUrl", mapurl), Filters.eq("methodType", methodType));
		return MongoUtil.getBean(getCollection(), filter, P_ActionUrlConfigEntry.class);
	}

	/**
	 * 判断请求地址和请求方式的配置是否存在
	 */
	@Override
	public boolean isExistByMapUrlAndMethodType(String mapurl, String methodType) throws Exception {
		// Loads all matching entries just to test the size, so the result is true for one or more
		// matches.
		Bson filter = Filters.and(Filters.eq("mapUrl", mapurl), Filters.eq("methodType", methodType));
		List<P_ActionUrlConfigEntry> listBeans = MongoUtil.listBeans(getCollection(), filter,
				P_ActionUrlConfigEntry.class);
		if (listBeans.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 根据对象删除
	 */
	@Override
	public int delete(P_ActionUrlConfigEntry actionConfig) throws Exception {
		// Order: the recycle bin copy is made before the record is removed, then the Mongo delete,
		// and the permission and service caches are cleared last, so a call in between cannot
		// cache the deleted config again.
		moveToTrash(actionConfig);
		int r = MongoUtil.deleteByBean(getCollection(), actionConfig);
		PermissionMapResourceCacheUtil.clearPermissionsCacheByResId(actionConfig.getId());
		ServiceCacheUtil.removeServiceCacheApiConfig(actionConfig);
		return r;
	}

	/**
	 * The trash copy is the entry as a document tagged with the API trash type, which marks it as
	 * an API record in the recycle bin.
	 */
	private void moveToTrash(P_ActionUrlConfigEntry actionConfig) throws Exception {
		Document trashDoc = DocumentUtil.bean2Doc(actionConfig);
		trashDoc.put(RecycleDocUtil.TRASH_TYPE, RecycleDocUtil.Type_API);
		RecycleDocUtil.add(trashDoc);
	}

	/**
	 * 根据ID删除相关配置
	 */
	@Override
	public int deleteByIds(String ids) throws Exception {
		// Each entry found is removed through delete, so the trash copy and cache clearing happen
		// per entry; ids with no stored entry add nothing to the count.
		int i = 0;
		List<P_ActionUrlConfigEntry> listActionObjs = listRestsByIds(ids);
		for (P_ActionUrlConfigEntry obj : listActionObjs) {
			this.delete(obj);
			i++;
		}
		return i;
	}

	/**
	 * 分页查询数据
	 */
	@Override
	public IBasePageBean<P_ActionUrlConfigEntry> listByPage() throws Exception {
		// Paging parameters come through this DAO instance via MongoPageUtil, with no filter
		// supplied here.
		return MongoPageUtil.listByPage(this);
	}

	@Override
	public int deleteByBeanId(String beanId) throws Exception {
		int i = 0;
		// Collects every config for the bean first, then removes each through delete; the return
		// value is how many were found.
		Bson filters = Filters.eq("beanId", beanId);
		List<P_ActionUrlConfigEntry> listActionObjs = MongoUtil.listBeans(getCollection(), filters,
				P_ActionUrlConfigEntry.class);
		for (P_ActionUrlConfigEntry obj : listActionObjs) {
			this.delete(obj);
			i++;
		}
		return i;
	}

	@Override
	public P_ActionUrlConfigEntry getRestByConfigId(String configId) throws Exception {
		// configId is a field separate from the document id used by getRestById.
		Bson filters = Filters.eq("configId", configId);
		return MongoUtil.getBean(getCollection(), filters, P_ActionUrlConfigEntry.class);
	}

	@Override
	public long getCountByBeanId(String appId, String beanId) throws Exception {
		// A beanId of "*" counts the whole collection and ignores appId; otherwise appId "*" drops
		// the app condition, e.g. ("*", "UserRest") counts UserRest entries in all apps.
		if (beanId.equals("*")) {
			return MongoUtil.getCount(getCollection());
		}
		if (appId.equals("*")) {
			return MongoUtil.getCount(getCollection(), Filters.eq("beanId", beanId));
		} else {
			return MongoUtil.getCount(getCollection(), Filters.and(Filters.eq("appId", appId), Filters.eq("beanId", beanId)));
		}
	}

	@Override
	public long getCountByModelId(String modelId) throws Exception {
		return MongoUtil.getCount(getCollection(), Filters.eq("modelId", modelId));
	}

	@Override
	public long getCountByCreatedDate(String dateOnly) throws Exception {
		// dateOnly is applied as a regex on createTime, so it matches wherever that text appears
		// in the field; entries of the "core" app are not counted.
		return MongoUtil.getCount(getCollection(), Filters.and(Filters.ne("appId", "core"),Filters.regex("createTime", dateOnly)));
	}

	@Override
	public long getCountBySqlConfigId(String configId) throws Exception {
		return MongoUtil.getCount(getCollection(), Filters.eq("sqlConfigId", configId));
	}

	@Override
	public int getCountByProcessId(String processId) throws Exception {
		return MongoUtil.getCount(getCollection(), Filters.eq("processId", processId));
	}

	@Override
	public long getCountByViewId(String viewId) throws Exception {
		return MongoUtil.getCount(getCollection(), Filters.eq("viewId", viewId));
	}

	@Override
	public int deleteByModelId(String modelId) throws Exception {
		// Only entries whose bean id equals "GeneralDataModelRest", ignoring case, are deleted and
		// counted; other entries with the same modelId stay.
		int i = 0;
		Bson filters = Filters.eq("modelId", modelId);
		List<P_ActionUrlConfigEntry> listActionObjs = MongoUtil.listBeans(getCollection(), filters,
				P_ActionUrlConfigEntry.class);
		for (P_ActionUrlConfigEntry obj : listActionObjs) {
			if (obj.getBeanId().equalsIgnoreCase("GeneralDataModelRest")) {
				this.delete(obj);
				i++;
			}
		}
		return i;
	}

	@Override
	public List<Document> listTags(String appId) throws Exception {
		List<Document> tagDocs = new ArrayList<Document>();
		List<P_ActionUrlConfigEntry> serviceConfigs = null;
		// "*" gathers tags from every entry; any other value limits them to one app.
		if (appId.equals("*")) {
			serviceConfigs = listAllRests();
		} else {
			Bson filters = Filters.eq("appId", appId);
			serviceConfigs = MongoUtil.listBeans(getCollection(), filters, P_ActionUrlConfigEntry.class);
		}
		for (P_ActionUrlConfigEntry serviceConfigItem : serviceConfigs) {
			String tags = serviceConfigItem.getTags();
			if (StringUtils.isNotBlank(tags)) {
				// StringUtils.split skips empty tokens, so the trailing comma added by save yields
				// no empty tag; "a,b," gives "a" and "b".
				String[] tagsArray = StringUtils.split(tags, ",");
				for (String tagName : tagsArray) {
					// One document per tag per entry, with no de-duplication: two entries in one
					// app tagged "a," give two identical {appId, tagName "a"} documents.
					Document doc = new Document();
					doc.put("appId", serviceConfigItem.getAppId());
					doc.put("tagName", tagName);
					tagDocs.add(doc);
				}
			}
		}
		return tagDocs;
	}

	/**
	 * The "(^|,)" prefix and the trailing comma make whole-tag matches: tag "b" matches "a,b," but
	 * not "ab,", and "v1.0" does not match "v1x0,"; a null tag is searched as the text "null".
	 */
	@Override
	public List<P_ActionUrlConfigEntry> listRestsByTagName(String tagName) throws Exception {
		// 标签名按字面匹配，不作为正则解释
		Bson filters = Filters.regex("tags", "(^|,)" + Pattern.quote(String.valueOf(tagName)) + ",");
		return MongoUtil.listBeans(getCollection(), filters, "mapUrl", 1, P_ActionUrlConfigEntry.class);
	}

	@Override
	public List<P_ActionUrlConfigEntry> listRestsByCategoryId(String categoryId) throws Exception {
		Bson filters = Filters.eq("categoryId", categoryId);
		// Sorted ascending by mapUrl, like the tag lookup.
		return MongoUtil.listBeans(getCollection(), filters, "mapUrl", 1, P_ActionUrlConfigEntry.class);
	}

	@Override
	public long getCountByCategoryId(String appId, String categoryId) throws Exception {
		// "*" counts the category across all apps; any other value counts it only within that app.
		if (appId.equals("*")) {
			return MongoUtil.getCount(getCollection(), Filters.eq("categoryId", categoryId));
		} else {
			return MongoUtil.getCount(getCollection(), Filters.and(Filters.eq("appId", appId), Filters.eq("categoryId", categoryId)));
		}
	}

	/**
	 * 列出所有的后台功能服务，按appId排序
	 */
	@Override
	public List<P_ActionUrlConfigEntry> listAllRestsOrderByAppId(boolean includeCoreUrl) throws Exception {
		// Both branches sort ascending by appId; excluding core URLs means dropping entries whose
		// appId is "core".
		if (includeCoreUrl) {
			return MongoUtil.listAllBeans(getCollection(), "appId", 1, P_ActionUrlConfigEntry.class);
		} else {
			Bson filters = Filters.ne("appId", "core");
			return MongoUtil.listBeans(getCollection(), filters, "appId", 1, P_ActionUrlConfigEntry.class);
		}
	}

	@Override
	public int getCountByServiceType(String serviceType) throws Exception {
		// Counts configs whose configType equals serviceType exactly, leaving out the "core" app.
		Bson filters = Filters.and(Filters.ne("appId", "core"), Filters.eq("configType", serviceType));
		return MongoUtil.getCount(getCollection(), filters);
	}

	@Override
	public long getCountByAppIdNoCoreApp(String appId) throws Exception {
		Bson filters;
		// "*" means every app except "core"; a concrete appId, even "core", is counted as given.
		if (appId.equals("*")) {
			filters = Filters.ne("appId", "core");
		} else {
			filters = Filters.eq("appId", appId);
		}
		return MongoUtil.getCount(getCollection(), filters);
	}

	@Override
	public int deleteInvalidApiByBeanId(String beanId) {
		try {
			// Setting not.delete.invalid.api to "true" turns the whole cleanup off; any other
			// value lets it run.
			if (ConfigUtil.getConfig("not.delete.invalid.api", "false").equals("true")) {//配置了不删除无效API
				return 0;
			}
			// If the bean resolves, only its stale configs are removed; if not, control falls
			// through to deleteByBeanId, which removes every config bound to that bean id.
			Object obj = BeanFactory.getBean(beanId);
			if (obj != null) {
				List<P_ActionUrlConfigEntry> apiConfigs = listAllRestsByBeanId(beanId);
				List<Method> methods = BeanUtil.getAllMethods(obj);
				// Only method names are compared, so a method name that still exists keeps its
				// config whatever its parameter list.
				List<String> javaBeanMethodConfigList = new ArrayList<String>();
				for (Method m : methods) {
					m.getParameterAnnotations();
					String key = m.getName();
					javaBeanMethodConfigList.add(key);
				}
				// A config counts as registered, and is left alone, when its configType or beanId
				// appears in these comma-joined strings; a blank configType is read as "REST",
				// which is not in the list.
				String regConfigType = "REG,WEBSERVICE,DUBBO,JOIN,MODEL";
				String regBeanId = "ServiceRegisterRest,WebServiceForwardRest,DubboForwardRest";
				for (P_ActionUrlConfigEntry apiConfig : apiConfigs) {
					String apibeanId = apiConfig.getBeanId();
					String configType = apiConfig.getConfigType();
					if (StringUtils.isBlank(configType)) {
						configType = "REST";
					}
					if (!(regConfigType.contains(configType) || regBeanId.contains(apibeanId))) {
						// A config with no appId is deleted before its method name is even
						// checked.
						if (apiConfig.getAppId() == null) {
							LogUtil.info("删除API提示:" + beanId + "因此API没有绑定应用=>" + apiConfig.getMapUrl());
							delete(apiConfig);
							continue;
						}

						String apiMethodName = apiConfig.getBeanMethodName();
						apiConfig.getParamsBeans().size();
						String key = apiMethodName;
						// For example, a config with beanMethodName "listUsers" is deleted when
						// the bean has no method of that name.
						if (!javaBeanMethodConfigList.contains(key)) {
							LogUtil.info("删除API提示:" + beanId + "因方法名称(方法名:" + apiMethodName + ")与JavaBean不匹配url=>"
									+ apiConfig.getMapUrl());
							this.delete(apiConfig);
						}
					}
				}
				// Each path reports 0 whether or not anything was deleted, and errors are caught
				// and logged rather than thrown.
				return 0;
			}
			this.deleteByBeanId(beanId);
		} catch (Throwable e) {
			LogUtil.info("删除不存在的API时出错:" + beanId);
			ExceptionUtil.log(e);
		}
		return 0;
	}

	/**
	 * 取所有无效的API，即重复的API、API绑定的Bean不存在或Bean方法不存在
	 */
	@Override
	public List<P_ActionUrlConfigEntry> listAllInvaliedApis() throws Exception {
		// Bean definitions are looked up in the database and table that P_BeanConfigEntry maps to.
		String dbName = BeanUtil.getBeanDbName(P_BeanConfigEntry.class);
		String tableName = BeanUtil.getBeanTableName(P_BeanConfigEntry.class);
		List<P_ActionUrlConfigEntry> apiConfigs = listAllRests();
		List<String> apiList = new ArrayList<String>();
		List<P_ActionUrlConfigEntry> invalidApiConfigs = new ArrayList<P_ActionUrlConfigEntry>();
		for (P_ActionUrlConfigEntry apiConfig : apiConfigs) {
			boolean addFlag = false;
			String url = apiConfig.getMapUrl();
			String methodType = apiConfig.getMethodType();
			String version = apiConfig.getVersion();
			// The duplicate key joins method, URL and version, e.g. "GET" + "/user/list" + "1.0" =
			// "GET/user/list1.0"; the first entry with a key is kept and each later one is flagged
			// "重复API".
			String key = methodType + url + version;
			if (apiList.contains(key)) {
				addFlag = true;
				apiConfig.setExtAttribute("重复API");
				invalidApiConfigs.add(apiConfig);
			} else {
				apiList.add(key);
			}
			// The bean checks below run only for entries not already flagged as duplicates.
			if (!addFlag) {
				// Only REST configs (a null, blank or "REST" type, ignoring case) are checked
				// against beans; other types can only be flagged as duplicates.
				if (apiConfig.getConfigType() == null || apiConfig.getConfigType().equalsIgnoreCase("REST")
						|| StringUtils.isBlank(apiConfig.getConfigType())) {
					String beanId = apiConfig.getBeanId();
					Bson filters = Filters.eq("beanId", beanId);
					Document doc = MongoUtil.getDoc(dbName, tableName, filters);
					// With no stored bean definition for the beanId, the entry is flagged and the
					// bean id is put into the reason.
					if (doc == null) {
						apiConfig.setExtAttribute(beanId + "不存在");
						invalidApiConfigs.add(apiConfig);
					} else {
						Object obj = BeanFactory.getBean(beanId);
						// When the bean definition exists but BeanFactory supplies no instance,
						// the entry is not flagged.
						if (obj != null) {
							List<Method> methods = BeanUtil.getAllMethods(obj);
							List<String> allMethodNames = new ArrayList<String>();
							for (Method m : methods) {
								allMethodNames.add(m.getName());
							}
							// The ext attribute carries the reason for each flagged entry, here
							// naming the missing bean method.
							if (!allMethodNames.contains(apiConfig.getBeanMethodName())) {
								apiConfig.setExtAttribute(beanId + "." + apiConfig.getBeanMethodName() + "()方法不存在");
								invalidApiConfigs.add(apiConfig);
							}
						}
					}
				}
			}
		}
		return invalidApiConfigs;
	}

	@Override
	public long getCountByMockDataId(String mockDataId) throws Exception {
		return MongoUtil.getCount(getCollection(), Filters.eq("mockResponseConfigId", mockDataId));
	}

	@Override
	public long getCountByFieldId(String fieldId, String fieldValue) throws Exception {
		// fieldId is a field name chosen by the caller, so any single field can be counted against
		// the value.
		Bson filters = Filters.eq(fieldId, fieldValue);
		return MongoUtil.getCount(getCollection(), filters);
	}

	/**
	 * 取API的输入参数
	 */
	@Override
	public List<P_ActionUrlParamsConfigEntry> listUrlParamsConfigs(String serviceId) throws Exception {
		// A missing service id yields an empty list rather than null.
		P_ActionUrlConfigEntry actionConfigEntry = getRestById(serviceId);
		if (actionConfigEntry != null) {
			return actionConfigEntry.getParamsBeans();
		}
		return new ArrayList<>();
	}

	/**
	 * 取API的错误返回码
	 */
	@Override
	public List<P_ServiceResponseConfigEntry> listResponseConfigs(String serviceId) throws Exception {
		P_ActionUrlConfigEntry actionConfigEntry = getRestById(serviceId);
		if (actionConfigEntry != null) {
			return actionConfigEntry.getResponseBeans();
		}
		return new ArrayList<>();
	}

	/**
	 * 保存输入参数
	 */
	@Override
	public void saveUrlParamsConfigs(String serviceId, List<P_ActionUrlParamsConfigEntry> paramsConfigEntrys)
			throws Exception {
		// serviceId must name an existing entry, since the loaded entry is used without a null
		// check; the new list replaces the old params, and save clears the caches and writes the
		// change log.
		P_ActionUrlConfigEntry actionConfigEntry = getRestById(serviceId);
		actionConfigEntry.setParamsBeans(paramsConfigEntrys);
		save(actionConfigEntry, "修改", "修改输入参数");
	}

	/**
	 * 保存错误返回码
	 */
	@Override
	public void saveResponseConfigs(String serviceId, List<P_ServiceResponseConfigEntry> responseConfigEntrys)
			throws Exception {
		// Same flow as saveUrlParamsConfigs, replacing the response code list instead.
		P_ActionUrlConfigEntry actionConfigEntry = getRestById(serviceId);
		actionConfigEntry.setResponseBeans(responseConfigEntrys);
		save(actionConfigEntry, "修改", "修改错误编码参数");
	}

	@Override
	public int getCountByFilters(Bson filters) throws Exception {
		return MongoUtil.getCount(getCollection(), filters);
	}

	@Override
	public P_ActionUrlConfigEntry getConfigByFilters(Bson filters) throws Exception {
		return MongoUtil.getBean(getCollection(), filters, P_ActionUrlConfigEntry.class);
	}

	@Override
	public int deleteByAppId(String appId) throws Exception {
		int i = 0;
		Bson filters = Filters.eq("appId", appId);
		// Removes every config of the app through delete, "core" included if asked; the return
		// value is the number found.
		List<P_ActionUrlConfigEntry> listActionObjs = MongoUtil.listBeans(getCollection(), filters, P_ActionUrlConfigEntry.class);
		for (P_ActionUrlConfigEntry obj : listActionObjs) {
			this.delete(obj);
			i++;
		}
		return i;
	}

	@Override
	public int deleteByProcessId(String processId) throws Exception {
		int i = 0;
		Bson filters = Filters.eq("processId", processId);
		// Same per-entry delete loop as deleteByAppId, selected by processId.
		List<P_ActionUrlConfigEntry> listActionObjs = MongoUtil.listBeans(getCollection(), filters, P_ActionUrlConfigEntry.class);
		for (P_ActionUrlConfigEntry obj : listActionObjs) {
			this.delete(obj);
			i++;
		}
		return i;
	}

	@Override
	public int deleteByConnecterId(String connecterId) throws Exception {
		int i = 0;
		Bson filters = Filters.eq("connecterId", connecterId);
		// Same per-entry delete loop, selected by connecterId.
		List<P_ActionUrlConfigEntry> listActionObjs = MongoUtil.listBeans(getCollection(), filters, P_ActionUrlConfigEntry.class);
		for (P_ActionUrlConfigEntry obj : listActionObjs) {
			this.delete(obj);
			i++;
		}
		return i;
	}

	@Override
	public List<P_ActionUrlConfigEntry> listAllApisByProcessId(String processId) throws Exception {
		Bson filters = Filters.eq("processId", processId);

		// Unsorted, unlike the tag and category lookups.
		return MongoUtil.listBeans(getCollection(), filters, P_ActionUrlConfigEntry.class);
	}

}
