/*
 * Persists data source configurations in Mongo. When a bean named DataSourceSynchronization is
 * registered, it is told about each register, update and delete through BeanEngine.call before the
 * database write. notifyDataSource hands that bean the configuration with its password decrypted
 * and puts the encrypted text back afterwards, so the stored document keeps the encrypted form.
 * Listing and counting build Bson filters from request parameters, the category and
 * comma-separated configType lists. They add a creator equality or membership condition whenever
 * the current user is not a system super admin.
 */
package cn.dornetec.framework.setting.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.base.MongoPageParams;
import cn.dornetec.framework.core.base.PageRequestParams;
import cn.dornetec.framework.core.container.BeanEngine;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.DesUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 数据源配置DaoMongo实现类
 */
@BeanConfig(appId = "core", beanId = "DataSourceConfigDao", beanName = "数据源配置Dao", beanType = "Dao", autowired = true, singleton = true, hotMode = true)
public class DataSourceConfigDaoImpl extends MongoBaseDao<P_DataSourceConfig> implements IDataSourceConfigDao {

    @Override
    public P_DataSourceConfig getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_DataSourceConfig.class);
    }

    @Override
    public List<P_DataSourceConfig> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, P_DataSourceConfig.class);
    }

    @Override
    public Document save(P_DataSourceConfig obj) throws Exception {
        if (BeanFactory.isExistsBean("DataSourceSynchronization")) {
            // A blank id marks a new configuration, so the sync bean gets "register"; otherwise it
            // gets "update". Notification runs before MongoUtil.save, so an exception from the
            // sync bean leaves the document unsaved.
            if (StringUtils.isBlank(obj.getId())) {
                notifyDataSource("register", obj);
            } else {
                notifyDataSource("update", obj);
            }
        }
        return MongoUtil.save(this.getCollection(), obj);
    }

    @Override
    public IBasePageBean<P_DataSourceConfig> listByPage() throws Exception {
        // Page number, size, sort and filter strings come from the current request through
        // MongoPageUtil; categoryId is read from the request separately.
        PageRequestParams urlParams = MongoPageUtil.getPageRequestParams();
        String urlPageNo = urlParams.getPageNo();
        String urlPageSize = urlParams.getPageSize();
        String urlSortField = urlParams.getSort();
        String urlSortDirection = urlParams.getOrder();
        String urlFilters = urlParams.getFilters();
        String urlSearchFilters = urlParams.getSearchFilters();
        String categoryId = RequestUtil.getString("categoryId");
        // The parsed page filters may be null, so each later condition is either combined with
        // Filters.and or used on its own.
        Bson filters = MongoFiltersUtil.parserPageFiltersToAndBson(urlFilters, urlSearchFilters, "");
        if (StringUtils.isNotBlank(categoryId)) {
            if (filters != null) {
                filters = Filters.and(filters, Filters.eq("categoryId", categoryId));
            } else {
                filters = Filters.eq("categoryId", categoryId);
            }
        }
        // Ordinary users see only configurations whose creator is their own user id; super admins
        // see entries from every creator.
        if (!AppContext.getUserContext().isSystemSuperAdmin()) {
            if (filters != null) {
                filters = Filters.and(filters, Filters.eq("creator", AppContext.getUserId()));
            } else {
                filters = Filters.eq("creator", AppContext.getUserId());
            }
        }
        MongoPageParams pageParams = new MongoPageParams();
        pageParams.setCollection(this.getCollection());
        pageParams.setFilters(filters);
        pageParams.setOrderBy(urlSortField);
        // A blank page number or size leaves whatever MongoPageParams already holds; a non-numeric
        // value makes Integer.parseInt throw NumberFormatException.
        if (StringUtils.isNotBlank(urlPageNo)) {
            pageParams.setPageNo(Integer.parseInt(urlPageNo));
        }
        if (StringUtils.isNotBlank(urlPageSize)) {
            pageParams.setPageSize(Integer.parseInt(urlPageSize));
        }
        pageParams.setSortDirection(urlSortDirection);
        // Runs the query through the base-class paging with this dao's entity class.
        return listByPage(pageParams, this.getClazz());
    }

    @Override
    public P_DataSourceConfig getByConfigId(String configId) throws Exception {
        Bson filters = Filters.eq("configId", configId);
        return MongoUtil.getBean(this.getCollection(), filters, P_DataSourceConfig.class);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        int i = 0;
        // Each matching document is loaded and passed to delete, so the sync bean hears about
        // every removal. The result is the sum of what delete returns for each document, and ids
        // that match nothing add nothing.
        List<P_DataSourceConfig> objs = MongoUtil.listBeansByIds(getCollection(), ids, P_DataSourceConfig.class);
        for (P_DataSourceConfig obj : objs) {
            i += delete(obj);
        }
        return i;
    }

    @Override
    public int delete(P_DataSourceConfig beanobj) throws Exception {
        // The sync bean is told before the document is removed; notifyDataSource itself skips the
        // call when no DataSourceSynchronization bean exists.
        notifyDataSource("delete", beanobj);
        return MongoUtil.deleteByBean(this.getCollection(), beanobj);
    }

    /**
     * Changes the passed object: its password is swapped for the DesUtil-decrypted text during
     * BeanEngine.call, then set back to the encrypted value read beforehand.
     */
    public void notifyDataSource(String action, P_DataSourceConfig dataSourceConfig) throws Exception {
        if (BeanFactory.isExistsBean("DataSourceSynchronization")) {
            String encryptedPwd = dataSourceConfig.getPassword();
            String pwd = DesUtil.decrypt(encryptedPwd);
            dataSourceConfig.setPassword(pwd);
            BeanEngine.call("DataSourceSynchronization", "execute", new Object[]{action, dataSourceConfig});
            dataSourceConfig.setPassword(encryptedPwd);
        }
    }

    @Override
    public List<P_DataSourceConfig> listByCategoryId(String categoryId) throws Exception {
        Bson filters = Filters.eq("categoryId", categoryId);
        return MongoUtil.listBeans(getCollection(), filters, P_DataSourceConfig.class);
    }

    @Override
    public List<P_DataSourceConfig> listByCategoryId(String categoryId, String configType) throws Exception {
        if (StringUtils.isNotBlank(configType)) {
            // Each comma-separated type becomes an equality test, chained with Filters.or; "a,b"
            // gives or(eq a, eq b), and the result is ANDed with the category.
            String[] configTypes = configType.split(",");
            Bson filters = null;
            for (String cofigItem : configTypes) {
                if (filters == null) {
                    filters = Filters.eq("configType", cofigItem);
                } else {
                    filters = Filters.or(filters, Filters.eq("configType", cofigItem));
                }
            }
            filters = Filters.and(Filters.eq("categoryId", categoryId), filters);
            return MongoUtil.listBeans(getCollection(), filters, P_DataSourceConfig.class);
        } else {
            // A blank configType means only the category limits the result.
            Bson filters = Filters.eq("categoryId", categoryId);
            return MongoUtil.listBeans(getCollection(), filters, P_DataSourceConfig.class);
        }
    }

    @Override
    public List<P_DataSourceConfig> listByConfigType(String configType) throws Exception {
        // Uses the same comma-separated OR chain as listByCategoryId but with no category; a blank
        // configType returns every configuration.
        if (StringUtils.isNotBlank(configType)) {
            String[] configTypes = configType.split(",");
            Bson filters = null;
            for (String cofigItem : configTypes) {
                if (filters == null) {
                    filters = Filters.eq("configType", cofigItem);
                } else {
                    filters = Filters.or(filters, Filters.eq("configType", cofigItem));
                }
            }
            return MongoUtil.listBeans(getCollection(), filters, P_DataSourceConfig.class);
        } else {
            return MongoUtil.listAllBeans(getCollection(), P_DataSourceConfig.class);
        }
    }

    @Override
    public List<P_DataSourceConfig> listAll() throws Exception {
        return MongoUtil.listAllBeans(this.getCollection(), P_DataSourceConfig.class);
    }

    @Override
    public int getCountByCategoryId(String categoryId) throws Exception {
        // A blank categoryId, or "home" or "all" in any letter case, counts across all categories;
        // super admins count everything, others only their own entries.
        if(StringUtils.isBlank(categoryId) || categoryId.equalsIgnoreCase("home") || categoryId.equalsIgnoreCase("all")){
            if (!AppContext.getUserContext().isSystemSuperAdmin()) {
                Bson filters = Filters.eq("creator", AppContext.getUserId());
                return MongoUtil.getCount(this.getCollection(), filters);
            }
            return MongoUtil.getCount(this.getCollection());
        } else {
            // A real category is counted on its own, narrowed by creator for users who are not
            // super admins.
            Bson filters = Filters.eq("categoryId", categoryId);
            if (!AppContext.getUserContext().isSystemSuperAdmin()) {
                filters = Filters.and(filters, Filters.eq("creator", AppContext.getUserId()));
            }
            return MongoUtil.getCount(this.getCollection(), filters);
        }
    }

    @Override
    public List<P_DataSourceConfig> listByCategoryIdAndUser(String categoryId, String configType, String creators) throws Exception {

        // Conditions are collected and joined with AND at the end; categoryId always applies.
        List<Bson> andFilterList = new ArrayList<>();
        andFilterList.add(Filters.eq("categoryId", categoryId));

        // For users who are not super admins, the creator must be one of the ids in creators,
        // split into a set by CommonUtil.splitAsSet; super admins ignore creators entirely.
        if (!AppContext.getUserContext().isSystemSuperAdmin()) {
            Set<String> creatorList = CommonUtil.splitAsSet(creators);
            andFilterList.add(Filters.in("creator", creatorList));
        }
        // A blank configType adds no type condition; otherwise the comma-separated types form one
        // OR clause.
        if (StringUtils.isNotBlank(configType)) {
            String[] configTypes = configType.split(",");
            Bson filters = null;
            for (String cofigItem : configTypes) {
                if (filters == null) {
                    filters = Filters.eq("configType", cofigItem);
                } else {
                    filters = Filters.or(filters, Filters.eq("configType", cofigItem));
                }
            }
            andFilterList.add(filters);
        }
        return MongoUtil.listBeans(getCollection(), MongoFiltersUtil.getAndBsonByBsonArray(andFilterList), P_DataSourceConfig.class);
    }

}
