/*
 * Holds the paging, sorting and filter values of an API request as raw strings, before any
 * conversion to numbers or query objects.
 */
package cn.dornetec.framework.core.base;

/**
 * 从API请求中读取的分页参数(原始字符串),由MongoPageUtil/RdbPageUtil.getPageRequestParams()创建
 */
public class PageRequestParams {
	/**
	 * 属性说明: 页码,请求参数pageNo或page
	 */
	private String pageNo;
	/**
	 * 属性说明: 每页记录数,请求参数pageSize或rows
	 */
	private String pageSize;
	/**
	 * 属性说明: 排序字段,请求参数sort
	 */
	private String sort;
	/**
	 * 属性说明: 排序方式ASC/DESC,请求参数order
	 */
	private String order;
	/**
	 * 属性说明: 过滤条件,请求参数filters
	 */
	private String filters;
	/**
	 * 属性说明: 搜索条件,请求参数searchFilters
	 */
	private String searchFilters;

	public String getPageNo() {
		return pageNo;
	}
	/**
	 * Kept as a String, so an empty or non-numeric value such as abc is stored unchanged; parsing
	 * it and handling a failure fall to whoever converts it.
	 */
	public void setPageNo(String pageNo) {
		this.pageNo = pageNo;
	}
	public String getPageSize() {
		return pageSize;
	}
	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}
	public String getSort() {
		return sort;
	}
	public void setSort(String sort) {
		this.sort = sort;
	}
	public String getOrder() {
		return order;
	}
	public void setOrder(String order) {
		this.order = order;
	}
	public String getFilters() {
		return filters;
	}
	/**
	 * filters and searchFilters come from two different request parameters and are stored
	 * separately.
	 */
	public void setFilters(String filters) {
		this.filters = filters;
	}
	public String getSearchFilters() {
		return searchFilters;
	}
	public void setSearchFilters(String searchFilters) {
		this.searchFilters = searchFilters;
	}
}
