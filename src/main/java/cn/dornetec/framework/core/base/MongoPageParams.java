/*
 * Bundles what a paged MongoDB query needs: the collection, an optional Bson filter, a projection,
 * the sort field and direction, the page number and the page size. The defaults give page 1,
 * ascending order and MongoBaseDao.DEFAULT_PAGESIZE rows, so a caller mainly has to set the
 * collection.
 */
package cn.dornetec.framework.core.base;

import com.alibaba.fastjson.annotation.JSONField;
import com.mongodb.client.MongoCollection;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * MongoBaseDao分页查询(listByPage/listDocsByPage)的参数
 */
public class MongoPageParams {
	/**
	 * 属性说明: 查询的集合,必须设置
	 */
	private MongoCollection<Document> collection;
	/**
	 * 属性说明: 过滤条件,为空时查询全部
	 */
	private Bson filters;
	/**
	 * 属性说明: 返回的字段(listByPage使用)
	 */
	private String projection;
	/**
	 * 属性说明: 排序字段,为空时不排序
	 */
	private String orderBy;
	/**
	 * 属性说明: 排序方式,DESC为降序,其他为升序
	 */
	private String sortDirection = "ASC";
	/**
	 * 属性说明: 页码,从1开始
	 */
	private int pageNo = 1;
	/**
	 * 属性说明: 每页记录数,默认DEFAULT_PAGESIZE
	 */
	private int pageSize = MongoBaseDao.DEFAULT_PAGESIZE;

	/**
	 * 集合对象不参与json输出(MongoPageUtil会输出本对象的json调试信息)
	 */
	@JSONField(serialize = false)
	public MongoCollection<Document> getCollection() {
		return collection;
	}
	public void setCollection(MongoCollection<Document> collection) {
		this.collection = collection;
	}
	/**
	 * Left null, the query covers the whole collection, per the field note.
	 */
	public Bson getFilters() {
		return filters;
	}
	public void setFilters(Bson filters) {
		this.filters = filters;
	}
	public String getProjection() {
		return projection;
	}
	public void setProjection(String projection) {
		this.projection = projection;
	}
	public String getOrderBy() {
		return orderBy;
	}
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
	public String getSortDirection() {
		return sortDirection;
	}
	/**
	 * Per the field note, any value other than DESC sorts ascending, so an unrecognised value
	 * quietly gives ascending order rather than an error.
	 */
	public void setSortDirection(String sortDirection) {
		this.sortDirection = sortDirection;
	}
	public int getPageNo() {
		return pageNo;
	}
	/**
	 * Pages start at 1. The setters accept any int, and 0 or negative values are not rejected
	 * here.
	 */
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
