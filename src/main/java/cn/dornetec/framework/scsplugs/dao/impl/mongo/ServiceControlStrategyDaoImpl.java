/*
 * Mongo implementation of the strategy DAO, working on the collection supplied by
 * MongoBaseDao.getCollection(). Reads go through MongoUtil helpers, and list results are ordered
 * by sortNum ascending. Before each write, save, delete and deleteByIds pass null to
 * ServiceControlStrategy.setAllServiceContrlStrategy, and only then touch the database. The paged
 * query builds its filters from the current request's page parameters.
 */
package cn.dornetec.framework.scsplugs.dao.impl.mongo;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.base.MongoPageParams;
import cn.dornetec.framework.core.base.PageRequestParams;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.scsplugs.dao.IServiceControlStrategyDao;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;
import cn.dornetec.framework.scsplugs.service.ServiceControlStrategy;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * @note 服务控制器数据访问对象
 */
@BeanConfig(appId = "core",beanId = "ServiceControlStrategyDao",beanName = "服务控制器Dao",beanType = "Dao",autowired = false,singleton = true,hotMode = true)
public class ServiceControlStrategyDaoImpl  extends MongoBaseDao<P_ServiceControlStrategyEntry> implements IServiceControlStrategyDao {
    @Override
    public List<P_ServiceControlStrategyEntry> listAllConfigs(String state) throws Exception {
        // A null state throws NullPointerException here rather than matching anything.
        if(state.equals("*")){
            return MongoUtil.listAllBeans(getCollection(),"sortNum",1,P_ServiceControlStrategyEntry.class);
        }else{
            Bson stateFilters = Filters.eq("state",state);
            return MongoUtil.listBeans(getCollection(),stateFilters,"sortNum",1,P_ServiceControlStrategyEntry.class);
        }
    }

    @Override
    public P_ServiceControlStrategyEntry getBeanByConfigId(String configId) throws Exception {
        Bson filters = Filters.eq("configId",configId);
        return MongoUtil.getBean(getCollection(),filters,P_ServiceControlStrategyEntry.class);
    }

    @Override
    public P_ServiceControlStrategyEntry getBeanById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(),id,P_ServiceControlStrategyEntry.class);
    }

    @Override
    public IBasePageBean<P_ServiceControlStrategyEntry> listByPage() throws Exception {
        PageRequestParams urlParams = MongoPageUtil.getPageRequestParams();
        String urlPageNo = urlParams.getPageNo();
        String urlPageSize = urlParams.getPageSize();
        urlParams.getSort();
        urlParams.getOrder();
        String urlFilters = urlParams.getFilters();
        String urlSearchFilters = urlParams.getSearchFilters();
        // Merges the request's filter and search-filter strings into one Bson, which may be null.
        Bson sfilters = MongoFiltersUtil.parserPageFiltersToAndBson(urlFilters,urlSearchFilters,"");
        Bson filters = sfilters;
        // With system.config.hidden set to true (any case), names containing 系统 are excluded; the
        // parentheses form a regex group, so both "系统参数" and "配置(系统)" are dropped.
        if(ConfigUtil.getConfig("system.config.hidden","false").equalsIgnoreCase("true")){
            // Joins with the request filters when there are any; otherwise the exclusion alone is
            // the filter.
            if(sfilters!=null) {
                filters = Filters.and(sfilters, Filters.not(Filters.regex("configName", "(系统)")));
            }else{
                filters=Filters.not(Filters.regex("configName", "(系统)"));
            }
        }
        MongoPageParams pageParams = new MongoPageParams();
        pageParams.setCollection(getCollection());
        pageParams.setFilters(filters);
        // Order is fixed to sortNum ascending whatever sort the request carries.
        pageParams.setOrderBy("sortNum");
        // Blank values keep MongoPageParams' defaults; a non-numeric value throws
        // NumberFormatException.
        if(StringUtils.isNotBlank(urlPageNo)){
            pageParams.setPageNo(Integer.parseInt(urlPageNo));
        }
        if(StringUtils.isNotBlank(urlPageSize)){
            pageParams.setPageSize(Integer.parseInt(urlPageSize));
        }
        pageParams.setSortDirection("ASC");
        return this.listByPage(pageParams,P_ServiceControlStrategyEntry.class);
    }

    @Override
    public boolean isExistConfigId(String configId) throws Exception {
        Bson filter = Filters.eq("configId", configId);
        // Any single matching document is enough to report the configId as taken.
        Document doc = MongoUtil.getDoc(getCollection(),filter);
        if(doc==null){
            return false;
        }else{
            return true;
        }
    }

    @Override
    public Document save(P_ServiceControlStrategyEntry obj) throws Exception {
        ServiceControlStrategy.setAllServiceContrlStrategy(null);
        return MongoUtil.save(getCollection(),obj);
    }
    @Override
    public int delete(P_ServiceControlStrategyEntry obj) throws Exception {
        ServiceControlStrategy.setAllServiceContrlStrategy(null);
        return MongoUtil.deleteByBean(getCollection(), obj);
    }
    @Override
    public int deleteByIds(String ids) throws Exception {
        ServiceControlStrategy.setAllServiceContrlStrategy(null);
        return MongoUtil.deleteByIds(getCollection(),ids);
    }
    @Override
    public List<P_ServiceControlStrategyEntry> listByIds(String ids) throws Exception {
        // The ids string is passed through unparsed to the Mongo helper.
        return MongoUtil.listBeansByIds(getCollection(),ids,P_ServiceControlStrategyEntry.class);
    }

    @Override
    public int getCount() throws Exception {
        // Counts every document in the collection, with no state or other filter.
        return MongoUtil.getCount(getCollection());
    }
}
