package cn.dornetec.framework.core.util.db.rdb;

import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.PageRequestParams;
import cn.dornetec.framework.core.base.RdbBaseDao;
import cn.dornetec.framework.core.base.RdbPageParams;
import cn.dornetec.framework.core.util.RequestUtil;

import java.sql.Connection;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 对数据的查询工具.
 */
public abstract class RdbPageUtil {

    // url中的排序字段会直接拼入SQL，只接受字段名形式的值
    private static final Pattern SORT_FIELD_PATTERN = Pattern.compile("[\\p{L}\\p{N}_.]+");

    /**
     * 取得分页请求参数
     * @return 返回分页请求参数 PageRequestParams
     */
    public static PageRequestParams getPageRequestParams() {
        PageRequestParams urlParams = new PageRequestParams();
        String urlPageNo = RequestUtil.getString("pageNo");
        if (StringUtils.isBlank(urlPageNo) && StringUtils.isNotBlank(RequestUtil.getString("page"))) {
            urlPageNo = RequestUtil.getString("page");
        }
        String urlPageSize = RequestUtil.getString("pageSize");
        if (StringUtils.isBlank(urlPageSize) && StringUtils.isNotBlank(RequestUtil.getString("rows"))) {
            urlPageSize = RequestUtil.getString("rows");
        }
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
     * 获得一些默认排序参数和默认条件参数，返回一个RdbPageParams对象，RdbPageParams作为分页查询函数的参数
     *
     * @param conn        数据库连接
     * @param tableName   表名称
     * @param selectFields  要获取的字段，例如:a,b,c 请不要加入select关键字,在不需要的情况下请将本参数传递null或者""
     * @param sqlWhere    默认查询条件 sqlWhere以直接关键字where开头，例如: where user_id='aa'
     * @param orderBy     默认排列顺序，格式如：order by seq asc,count desc 请加入order by
     * @return 返回RdbPageParams对象
     * @throws Exception 函数处理时发生异常抛出Exception
     */
    public static RdbPageParams getPageParams(Connection conn, String tableName, String selectFields, String sqlWhere, String orderBy)
            throws Exception {
        return getPageParams(conn, tableName, selectFields, sqlWhere, orderBy, false);
    }

    /**
     * 获得一些默认排序参数和默认条件参数，根据andUrlFilters决定是否和url请求中filter参数以and方式连接，返回一个RdbPageParams对象，RdbPageParams作为分页查询函数的参数
     *
     * @param conn        数据库连接
     * @param tableName   表名称
     * @param selectFields  要获取的字段，例如:a,b,c 请不要加入select关键字,在不需要的情况下请将本参数传递null或者""
     * @param sqlWhere    默认查询条件 sqlWhere以直接关键字where开头，例如: where user_id='aa'
     * @param orderBy     默认排列顺序，格式如：order by seq asc,count desc 请加入order by
     * @param andUrlFilters 是否要自动将URL请求的filter参数自动进行自动考入where条件
     * @return 返回RdbPageParams对象
     * @throws Exception 函数处理时发生异常抛出Exception
     */
    public static RdbPageParams getPageParams(Connection conn, String tableName, String selectFields, String sqlWhere, String orderBy, boolean andUrlFilters)
            throws Exception {
        PageRequestParams urlParams = getPageRequestParams();
        // 需要连接url参数时，取出filters及searchFilters中的过滤条件
        if (andUrlFilters) {
            String urlSqlWhere = RdbFiltersUtil.parserPageFiltersToAndSqlWhere(urlParams.getFilters(), urlParams.getSearchFilters(), "", true);
            if (StringUtils.isNotBlank(urlSqlWhere)) {
                if (StringUtils.isNotBlank(sqlWhere)) {
                    sqlWhere = sqlWhere + " and (" + urlSqlWhere + ")";
                } else {
                    sqlWhere = " where " + urlSqlWhere;
                }
            }
        }

        RdbPageParams pageParams = new RdbPageParams();
        pageParams.setConn(conn);
        pageParams.setOrderBy(orderBy);
        if (StringUtils.isNotBlank(urlParams.getPageNo())) {
            pageParams.setPageNo(Integer.parseInt(urlParams.getPageNo()));
        }
        if (StringUtils.isNotBlank(urlParams.getPageSize())) {
            pageParams.setPageSize(Integer.parseInt(urlParams.getPageSize()));
        }
        pageParams.setTableName(tableName);
        pageParams.setSelectFields(selectFields);
        pageParams.setSqlWhere(sqlWhere);
        return pageParams;
    }

    /**
     * 根据url中的分页参数分页获取Document
     *
     * @param rdbBaseDao 关系数据库的dao
     * @param selectFields  要获取的字段，例如:a,b,c 请不要加入select关键字,在不需要的情况下请将本参数传递null或者""
     * @param orderBy    默认排序信息
     * @param <T>        类型
     * @return 返回匹配的IBasePageBean<Document>
     * @throws Exception 函数处理异常时抛出 Exception
     */
    public static <T> IBasePageBean<Document> listDocsByPage(RdbBaseDao<Document> rdbBaseDao, 
                                                             String selectFields, String orderBy)
            throws Exception {
        return listDocsByPage( RdbUtil.getConnection(), rdbBaseDao, selectFields, orderBy);
    }
    
    /**
     * 根据url中的分页参数分页获取Document
     *
     * @param conn           数据库连接
     * @param rdbBaseDao 关系数据库的dao
     * @param selectFields  要获取的字段，例如:a,b,c 请不要加入select关键字,在不需要的情况下请将本参数传递null或者""
     * @param orderBy    默认排序信息
     * @param <T>        类型
     * @return 返回匹配的IBasePageBean<Document>
     * @throws Exception 函数处理异常时抛出 Exception
     */
    public static <T> IBasePageBean<Document> listDocsByPage(Connection conn, RdbBaseDao<Document> rdbBaseDao, 
                                                             String selectFields, String orderBy)
            throws Exception {
        return listDocsByPage(conn, rdbBaseDao, selectFields, orderBy, "");
    }

    /**
     * 根据url中的分页参数分页获取Document
     *
     * @param conn           数据库连接
     * @param rdbBaseDao 关系数据库的dao
     * @param selectFields  要获取的字段，例如:a,b,c 请不要加入select关键字,在不需要的情况下请将本参数传递null或者""
     * @param orderBy    默认排序信息
     * @param defaultSqlWhere 系统默认过滤条件
     * @param <T>        类型
     * @return 返回匹配的IBasePageBean<Document>
     * @throws Exception 函数处理异常时抛出 Exception
     */
    public static <T> IBasePageBean<Document> listDocsByPage(Connection conn, RdbBaseDao<Document> rdbBaseDao,
                                                             String selectFields, String orderBy, String defaultSqlWhere)
            throws Exception {
        PageRequestParams urlParams =  getPageRequestParams();
        String urlPageNo = urlParams.getPageNo();
        String urlPageSize = urlParams.getPageSize();
        String urlSortField = urlParams.getSort();
        String urlSortDirection = urlParams.getOrder();
        String urlFilters = urlParams.getFilters();
        String urlSearchFilters = urlParams.getSearchFilters();

        // 如果参数中有排序字段参数
        if (StringUtils.isNotBlank(urlSortField) && SORT_FIELD_PATTERN.matcher(urlSortField.trim()).matches()) {
            if (!"DESC".equalsIgnoreCase(StringUtils.trim(urlSortDirection))) {
                urlSortDirection = "ASC";
            }
            orderBy = " order by " + urlSortField + " " + urlSortDirection;
        }
        if (StringUtils.isBlank(selectFields)) {
            selectFields = "*";
        }
        String sqlWhere = RdbFiltersUtil.parserPageFiltersToAndSqlWhere(urlFilters, urlSearchFilters, defaultSqlWhere, false);
        
        RdbPageParams pageParams = new RdbPageParams();
        pageParams.setConn(conn);
        pageParams.setTableName(rdbBaseDao.getTableName());
        pageParams.setSelectFields(selectFields);
        pageParams.setSqlWhere(sqlWhere);
        pageParams.setOrderBy(orderBy);
        if (StringUtils.isNotBlank(urlPageNo)) {
            pageParams.setPageNo(Integer.parseInt(urlPageNo));
        }
        if (StringUtils.isNotBlank(urlPageSize)) {
            pageParams.setPageSize(Integer.parseInt(urlPageSize));
        }
        // 构建分页并返回分页pagebean
        IBasePageBean<Document> pageBean = rdbBaseDao.listDocsByPage(pageParams);
        
        return pageBean;
    }

    /**
     * 根据url中的分页参数分页获取对象
     *
     * @param rdbBaseDao 关系数据库的dao
     * @param selectFields  要获取的字段，例如:a,b,c 请不要加入select关键字,在不需要的情况下请将本参数传递null或者""
     * @param orderBy    默认排序信息
     * @param <T>        类型
     * @return 返回匹配的IBasePageBean<T>
     * @throws Exception 函数处理异常时抛出 Exception
     */
    public static <T> IBasePageBean<T> listByPage(RdbBaseDao<T> rdbBaseDao, String selectFields, String orderBy)
            throws Exception {
        return listByPage(RdbUtil.getConnection(), rdbBaseDao, selectFields, orderBy, "");
    }

    /**
     * 根据url中的分页参数分页获取对象
     *
     * @param conn           数据库连接
     * @param rdbBaseDao 关系数据库的dao
     * @param selectFields  要获取的字段，例如:a,b,c 请不要加入select关键字,在不需要的情况下请将本参数传递null或者""
     * @param orderBy    默认排序信息
     * @param <T>        类型
     * @return 返回匹配的IBasePageBean<T>
     * @throws Exception 函数处理异常时抛出 Exception
     */
    public static <T> IBasePageBean<T> listByPage(Connection conn, RdbBaseDao<T> rdbBaseDao, String selectFields, String orderBy)
            throws Exception {
        return listByPage(conn, rdbBaseDao, selectFields, orderBy, "");
    }

    /**
     * 根据url中的分页参数分页获取对象
     *
     * @param conn           数据库连接
     * @param rdbBaseDao 关系数据库的dao
     * @param selectFields  要获取的字段，例如:a,b,c 请不要加入select关键字,在不需要的情况下请将本参数传递null或者""
     * @param orderBy    默认排序信息
     * @param defaultSqlWhere 系统默认过滤条件
     * @param queryParams defaultSqlWhere中?的参数值
     * @param <T>        类型
     * @return 返回匹配的IBasePageBean<T>
     * @throws Exception 函数处理异常时抛出 Exception
     */
    public static <T> IBasePageBean<T> listByPage(Connection conn, RdbBaseDao<T> rdbBaseDao,
                                                  String selectFields, String orderBy, String defaultSqlWhere, Object... queryParams)
            throws Exception {
        PageRequestParams urlParams =  getPageRequestParams();
        String urlPageNo = urlParams.getPageNo();
        String urlPageSize = urlParams.getPageSize();
        String urlSortField = urlParams.getSort();
        String urlSortDirection = urlParams.getOrder();
        String urlFilters = urlParams.getFilters();
        String urlSearchFilters = urlParams.getSearchFilters();

        // 如果参数中有排序字段参数
        if (StringUtils.isNotBlank(urlSortField) && SORT_FIELD_PATTERN.matcher(urlSortField.trim()).matches()) {
            if (!"DESC".equalsIgnoreCase(StringUtils.trim(urlSortDirection))) {
                urlSortDirection = "ASC";
            }
            orderBy = " order by " + urlSortField + " " + urlSortDirection;
        }
        if (StringUtils.isBlank(selectFields)) {
            selectFields = "*";
        }
        String sqlWhere = RdbFiltersUtil.parserPageFiltersToAndSqlWhere(urlFilters, urlSearchFilters, defaultSqlWhere, false);

        RdbPageParams pageParams = new RdbPageParams();
        pageParams.setConn(RdbUtil.getConnection());
        pageParams.setTableName(rdbBaseDao.getTableName());
        pageParams.setSelectFields(selectFields);
        pageParams.setSqlWhere(sqlWhere);
        pageParams.setOrderBy(orderBy);
        pageParams.setConn(conn);
        pageParams.setQueryParams(queryParams);
        if (StringUtils.isNotBlank(urlPageNo)) {
            pageParams.setPageNo(Integer.parseInt(urlPageNo));
        }
        if (StringUtils.isNotBlank(urlPageSize)) {
            pageParams.setPageSize(Integer.parseInt(urlPageSize));
        }
        // 构建分页并返回分页pagebean
        IBasePageBean<T> pageBean = rdbBaseDao.listByPage(pageParams, rdbBaseDao.getClazz());

        return pageBean;
    }


}
