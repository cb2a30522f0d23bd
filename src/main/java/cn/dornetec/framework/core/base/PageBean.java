/*
 * Mutable paging carrier, declared to the container as a non-singleton "PageBean". Callers set the
 * page number and size, then the filter and sort, and then the total. setTotal derives totalPages
 * and the previous/next flags from the values already set, so it must come last. toJson builds the
 * response text by hand and emits either the bean rows or the document rows under the app's
 * response data key.
 */
package cn.dornetec.framework.core.base;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId="core",beanId="PageBean",beanName="公共分页组件",beanType="Dao",autowired=false,singleton=false,hotMode=false)
public class PageBean<T> implements IBasePageBean<T> {
	/**
	 * The defaults of page 1 and size 20 apply until the setters are called.
	 */
	private int pageNo = 1; // page number current
	private int totalPages = 1; // total pages
	private int pageSize = 20; // page size,the count of per page
	private int total = 0; // total records
	private boolean isHavePrePage = false;
	private boolean isHaveNextPage = false;

	private String sqlFields;
	private String sqlWhere;
	private String sqlOrderby;
	private String sqlTableName;

	private Bson filterBson;
	private Bson sortBson;

	private List<T> pageBeans = null; // data of bean
	private List<Document> pageDocs = null;// data of document
	private String customArgs ="";
	private boolean state = true;
	
	@Override
	public void copyPageBean(IBasePageBean<?> pageBean) {
		pageBean.setPageNo(this.pageNo);
		pageBean.setTotal(this.total);
		pageBean.setTotalPages(this.totalPages);
		pageBean.setPageSize(this.pageSize);
		pageBean.setHaveNextPage(this.isHaveNextPage);
		pageBean.setHavePrePage(this.isHavePrePage);
		pageBean.setSqlFields(this.sqlFields);
		pageBean.setSqlWhere(this.sqlWhere);
		pageBean.setSqlOrderby(this.sqlOrderby);
		pageBean.setSqlTableName(this.sqlTableName);
		pageBean.setFilterBson(this.filterBson);
		pageBean.setSortBson(this.sortBson);
		pageBean.setPageDocs(this.pageDocs);
		pageBean.setCustomArgs(this.customArgs);
		
	}


	@Override
	public String toString() {
		//toString 输出 json 字符串
		try {
			return toJson();
		} catch (Exception e) {
			// If JSON building throws, it falls back to Object.toString.
			return super.toString();
		}
	}
	/**
	 * 将分页数据转成JSON格式字符串
	 * 
	 * @return
	 * @throws Exception
	 */
	public String toJson()throws Exception {
		return toJson(false);
	}
	/**
	 * The result-code key from ViewUtil is always written with value 0. customArgs is placed
	 * between quotes after CommonUtil.encodeUtf8, and serializeNull is passed on to JsonUtil.
	 */
	public String toJson(boolean serializeNull)throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("{")
				.append("\"state\":")
				.append(state)
				.append(",")
				.append("\""+ViewUtil.getResultCodeId()+"\":")
				.append("0,")
				.append("\"pageNo\":")
				.append(this.pageNo).append(",")
				.append("\"totalPages\":").append(this.totalPages)
				.append(",").append("\"pageSize\":").append(this.pageSize)
				.append(",").append("\"total\":").append(this.total)
				.append(",").append("\"isHavePrePage\":")
				.append(this.isHavePrePage).append(",")
				.append("\"isHaveNextPage\":").append(this.isHaveNextPage)
				.append(",")
				.append("\"customArgs\":\"").append(CommonUtil.encodeUtf8(customArgs)).append("\"");

		// pageBeans takes precedence over pageDocs; when both are null the data key is left out
		// entirely.
		if(pageBeans!=null){
			sb.append(",\""+ AppContext.getResponseDataKey()+"\":").append(JsonUtil.beans2Json(pageBeans,serializeNull));
		}else if(pageDocs!=null){
			sb.append(",\""+ AppContext.getResponseDataKey()+"\":").append(JsonUtil.docs2Json(pageDocs,serializeNull));
		}
		sb.append("}");
		return sb.toString();
	}
	// 子组件传递额外自定义参数
	@Override
	public String getCustomArgs() {
		return customArgs;
	}
	@Override
	public void setCustomArgs(String customArgs) {
		this.customArgs = customArgs;
	}


	@Override
	public boolean getState() {
		return state;
	}


	@Override
	public void setState(boolean state) {
		this.state = state;
	}

	@Override
	public int getTotal() {
		return total;
	}

	@Override
	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	@Override
	public void setHavePrePage(boolean isHavePrePage) {
		this.isHavePrePage = isHavePrePage;
	}

	@Override
	public void setHaveNextPage(boolean isHaveNextPage) {
		this.isHaveNextPage = isHaveNextPage;
	}

	@Override
	public void setTotal(int totalRecords) {
		// Negative totals are rejected before any field changes.
		if (totalRecords < 0) {
			throw new RuntimeException("The total number of records can not be less than 0!");
		}
		this.total = totalRecords;
		// Example: a total of 45 with size 20 gives 45/20 = 2, and the remainder 5 adds one page,
		// so there are 3 pages; on page 3 the previous flag is true and the next flag is false. A
		// total of 0 gives 0 pages, and both flags are false on page 1.
		this.totalPages = totalRecords / this.pageSize;
		if (totalRecords % this.pageSize != 0)
			totalPages++;
		if (this.pageNo > 1)
			this.isHavePrePage = true;
		else
			this.isHavePrePage = false;
		// The flags use pageNo as it is at call time; later calls to setPageNo do not update them.
		if (this.pageNo < this.totalPages)
			this.isHaveNextPage = true;
		else
			this.isHaveNextPage = false;

	}
	@Override
	public Bson getFilterBson() {
		return filterBson;
	}

	@Override
	public void setFilterBson(Bson filterBson) {
		this.filterBson = filterBson;
	}

	@Override
	public String getSqlFields() {
		return sqlFields;
	}
	@Override
	public void setSqlFields(String sqlFields) {
		this.sqlFields = sqlFields;
	}
	@Override
	public String getSqlWhere() {
		return sqlWhere;
	}
	@Override
	public void setSqlWhere(String sqlWhere) {
		// A blank value is allowed. Otherwise the lowercase "where" must appear, and the check is
		// case-sensitive, so "WHERE a=1" is rejected.
		if(StringUtils.isNotBlank(sqlWhere) && sqlWhere.indexOf("where")==-1) {
			throw new RuntimeException("PageBean的sqlWhere条件中必须包含where关键字"+sqlWhere);
		}
		this.sqlWhere = sqlWhere;
	}
	@Override
	public String getSqlOrderby() {
		return sqlOrderby;
	}
	@Override
	public void setSqlOrderby(String sqlOrderby) {
		// The value is lowercased first and only "order" is required, so "ORDER BY x" passes.
		if(StringUtils.isNotBlank(sqlOrderby) && sqlOrderby.toLowerCase().indexOf("order")==-1) {
			throw new RuntimeException("PageBean的order by排序条件中必须包含order by 关键字"+sqlOrderby);
		}
		this.sqlOrderby = sqlOrderby;
	}
	@Override
	public String getSqlTableName() {
		return sqlTableName;
	}
	@Override
	public void setSqlTableName(String sqlTableName) {
		this.sqlTableName = sqlTableName;
	}
	@Override
	public List<T> getPageBeans() {
		return pageBeans;
	}
	@Override
	public void setPageBeans(List<T> pageBeans) {
		this.pageBeans = pageBeans;
	}
	@Override
	public List<Document> getPageDocs() {
		return pageDocs;
	}
	@Override
	public void setPageDocs(List<Document> pageDocs) {
		this.pageDocs = pageDocs;
	}
	@Override
	public Bson getSortBson() {
		return sortBson;
	}
	@Override
	public void setSortBson(Bson sortBson) {
		this.sortBson = sortBson;
	}
	@Override
	public int getPageNo() {
		return pageNo;
	}
	@Override
	public void setPageNo(int pageNo) {
		// Totals and flags are not recomputed here; set this before calling setTotal.
		this.pageNo = pageNo;
	}
	@Override
	public int getPageSize() {
		return pageSize;
	}
	@Override
	public void setPageSize(int pageSize) {
		// This must be non-zero before setTotal, which divides by it; nothing is recomputed here
		// either.
		this.pageSize = pageSize;
	}
	@Override
	public int getTotalRecords() {
		return total;
	}
	@Override
	public int getTotalPages() {
		return totalPages;
	}
	@Override
	public boolean getIsHavePrePage() {
		return isHavePrePage;
	}
	@Override
	public boolean getIsHaveNextPage() {
		return isHaveNextPage;
	}
}
