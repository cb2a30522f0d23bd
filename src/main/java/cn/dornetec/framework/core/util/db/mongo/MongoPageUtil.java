/*
 * Turns paging, sorting and filter parameters of the current request into a MongoPageParams and,
 * for the listing methods, runs the query through a MongoBaseDao. getPageRequestParams reads the
 * raw strings; the other methods parse filters with MongoFiltersUtil.parserPageFiltersToAndBson,
 * AND them with caller-supplied filters and convert page number and size with Integer.parseInt.
 * Only static methods are shown and no state is kept, so each call reads the request afresh
 * through RequestUtil.
 */
package cn.dornetec.framework.core.util.db.mongo;

import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.base.MongoPageParams;
import cn.dornetec.framework.core.base.PageRequestParams;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * 将api请求带入的参数转换为DB层面的分页、排序、过滤条件
 */
public abstract class MongoPageUtil {
	
	/**
	 * 从Request请求中获取分页查询的相关参数，包括分页参数、排序参数和查询条件
	 * 
	 * 对于分页参数，可以使用pageNo和pageSize传递，也可以使用page和rows进行传递
	 * 
	 * @return
	 */
	public static PageRequestParams getPageRequestParams() {
		PageRequestParams urlParams = new PageRequestParams();
		String urlPageNo = RequestUtil.getString("pageNo");
		// pageNo wins; page is read only when pageNo is blank and page is not. Example:
		// ?page=2&rows=20 gives pageNo "2" and pageSize "20", while ?pageNo=3&page=5 gives "3".
		if(StringUtils.isBlank(urlPageNo)
				&&
		   StringUtils.isNotBlank(RequestUtil.getString("page"))) {
			urlPageNo = RequestUtil.getString("page");	
		}
		String urlPageSize = RequestUtil.getString("pageSize");
		if(StringUtils.isBlank(urlPageSize)
				&&
				StringUtils.isNotBlank(RequestUtil.getString("rows"))) {
			urlPageSize = RequestUtil.getString("rows");	
		}
		// Values are stored as unparsed strings; callers test page values with isNotBlank before
		// parsing them.
		String urlSortField = RequestUtil.getString("sort");
		String urlSortDirection = RequestUtil.getString("order");
		String urlFilters = RequestUtil.getString("filters");		
		String urlSearchFilters = RequestUtil.getString("searchFilters");
		urlParams.setPageNo(urlPageNo);
		urlParams.setPageSize(urlPageSize);
		urlParams.setSort(urlSortField);
		urlParams.setOrder(urlSortDirection);
		urlParams.setFilters(urlFilters);
		urlParams.setSearchFilters(urlSearchFilters);
		return urlParams;
	}
	
	/**
	 * 
	 * 从request中获取分页参数，与通过参数传递过来的bson过滤条件和排序方式一起，
	 * 通过MongoPageParams的形式返回, 参数说明见MongoPageParams
	 * 
	 * @param coll 集合
	 * @param filters 过滤条件
	 * @param orderBy 排序字段
	 * @param sortDirection 排序方式
	 * @return
	 * @throws Exception
	 */
	public static MongoPageParams getPageParams(MongoCollection<Document> coll, Bson filters, String orderBy, String sortDirection) throws Exception {
		// Passes andUrlFilters as false, so the request's filters and searchFilters are ignored
		// and only the passed filters apply.
		return getPageParams(coll, filters, orderBy, sortDirection, false);
	}
	
	/**
	 * 从request中获取分页参数和过滤条件，与通过参数传递过来的bson过滤条件和排序方式一起，
	 * 通过MongoPageParams的形式返回, 参数说明见MongoPageParams
	 *  andUrlFilters为true时，请求URL的过滤条件与传过来的过滤条件进行And操作（其中一个为空时使用另一个），
	 * 否则只使用传过来的过滤条件
	 * 
	 * @param coll
	 * @param filters
	 * @param orderBy
	 * @param sortDirection
	 * @param andUrlFilters
	 * @return
	 * @throws Exception
	 */
	public static MongoPageParams getPageParams(MongoCollection<Document> coll, Bson filters, String orderBy, String sortDirection, boolean andUrlFilters) throws Exception {
		// The request is read even when andUrlFilters is false, because page number and size
		// always come from it.
		PageRequestParams urlParams = getPageRequestParams();
		if(andUrlFilters) {
			//对请求的参数过滤条件转换
			Bson urlFilters = MongoFiltersUtil.parserPageFiltersToAndBson(urlParams.getFilters(), urlParams.getSearchFilters(), "");
			//两个filters进行组合
			if(urlFilters!=null&&filters!=null) {
				filters = Filters.and(filters,urlFilters);
			} else if(urlFilters!=null) {
				filters = urlFilters;
			}  
		}
		
		//整理页面参数的对象
		MongoPageParams pageParams = new MongoPageParams();
		pageParams.setCollection(coll);
		pageParams.setFilters(filters);
		// Sort field and direction come from the arguments, not from the request's sort and order
		// values.
		pageParams.setOrderBy(orderBy);
		if(StringUtils.isNotBlank(urlParams.getPageNo())) {
			// Integer.parseInt throws NumberFormatException on a value such as "abc", which leaves
			// through the throws clause; a blank value leaves the setter uncalled.
			pageParams.setPageNo(Integer.parseInt(urlParams.getPageNo()));
		}
		if(StringUtils.isNotBlank(urlParams.getPageSize())) {
			pageParams.setPageSize(Integer.parseInt(urlParams.getPageSize()));
		}
		pageParams.setSortDirection(sortDirection);
		// Serializes the whole params object to JSON for debug logging on every call.
		LogUtil.debug(JsonUtil.bean2Json(pageParams));
		return pageParams;
	}
	
	/**
	 * 使用MongoBaseDao按请求中的分页、排序和过滤条件进行分页查询
	 * 
	 * @param mongoBaseDao
	 * @return
	 * @throws Exception
	 */
	public static <T> IBasePageBean<Document> listDocsByPage(MongoBaseDao<T> mongoBaseDao) throws Exception {
		// A null default filter means only the request's filters apply.
		return listDocsByPage(mongoBaseDao, null);
	}
	
	/**
	 * 使用MongoBaseDao按请求中的分页、排序和过滤条件进行分页查询，defaultFilters与请求的
	 * 过滤条件进行And操作
	 * 
	 * @param mongoBaseDao
	 * @param defaultFilters
	 * @return
	 * @throws Exception
	 */
	public static <T> IBasePageBean<Document> listDocsByPage(MongoBaseDao<T> mongoBaseDao, Bson defaultFilters) throws Exception {
		final PageRequestParams urlParams = getPageRequestParams();
		String urlPageNo = urlParams.getPageNo();
		String urlPageSize = urlParams.getPageSize();
		String urlSortField = urlParams.getSort();
		String urlSortDirection = urlParams.getOrder();
		String urlFilters = urlParams.getFilters();
		String urlSearchFilters = urlParams.getSearchFilters();
		// Unlike getPageParams, request filters are always used here; defaultFilters is ANDed
		// after them, and when both are null the query has no filter.
		Bson filters = MongoFiltersUtil.parserPageFiltersToAndBson(urlFilters, urlSearchFilters, "");
		if(defaultFilters!=null) {
			if(filters==null) {
				filters = defaultFilters;
			} else {
				filters = Filters.and(filters, defaultFilters);
			}
		}
		
		//整理页面参数的对象
		MongoPageParams pageParams = new MongoPageParams();
		pageParams.setCollection(mongoBaseDao.getCollection());
		pageParams.setFilters(filters);
		// Here the sort field and direction come from the request's sort and order parameters.
		pageParams.setOrderBy(urlSortField);
		if(StringUtils.isNotBlank(urlPageNo)) {
			pageParams.setPageNo(Integer.parseInt(urlPageNo));
		}
		if(StringUtils.isNotBlank(urlPageSize)) {
			pageParams.setPageSize(Integer.parseInt(urlPageSize));
		}
		pageParams.setSortDirection(urlSortDirection);
		// The DAO runs the query and returns the page as raw Documents.
		return mongoBaseDao.listDocsByPage(pageParams);
	}
	
	
	public static <T> IBasePageBean<T> listByPage(MongoBaseDao<T> mongoBaseDao) throws Exception {
		// An empty projection string is passed on as is, with no default filter.
		return listByPage(mongoBaseDao, null, "");
	}
	
	public static <T> IBasePageBean<T> listByPage(MongoBaseDao<T> mongoBaseDao, Bson defaultFilters) throws Exception {
		return listByPage(mongoBaseDao, defaultFilters, "");
	}
	
	/**
	 * Same steps as listDocsByPage plus a projection, and rows are mapped to the DAO's model class
	 * from getClazz().
	 */
	public static <T> IBasePageBean<T> listByPage(MongoBaseDao<T> mongoBaseDao, Bson defaultFilters, String projection) throws Exception {
		final PageRequestParams urlParams = getPageRequestParams();
		String urlPageNo = urlParams.getPageNo();
		String urlPageSize = urlParams.getPageSize();
		String urlSortField = urlParams.getSort();
		String urlSortDirection = urlParams.getOrder();
		String urlFilters = urlParams.getFilters();
		String urlSearchFilters = urlParams.getSearchFilters();
		Bson filters = MongoFiltersUtil.parserPageFiltersToAndBson(urlFilters, urlSearchFilters, "");
		if(defaultFilters!=null) {
			if(filters==null) {
				filters = defaultFilters;
			} else {
				filters = Filters.and(filters, defaultFilters);
			}
		}
		
		//整理页面参数的对象
		MongoPageParams pageParams = new MongoPageParams();
		pageParams.setCollection(mongoBaseDao.getCollection());
		pageParams.setFilters(filters);
		pageParams.setProjection(projection);
		pageParams.setOrderBy(urlSortField);
		if(StringUtils.isNotBlank(urlPageNo)) {
			pageParams.setPageNo(Integer.parseInt(urlPageNo));
		}
		if(StringUtils.isNotBlank(urlPageSize)) {
			pageParams.setPageSize(Integer.parseInt(urlPageSize));
		}
		pageParams.setSortDirection(urlSortDirection);
		return mongoBaseDao.listByPage(pageParams, mongoBaseDao.getClazz());
	}
	
}
