/*
 * Contract for a paging carrier that holds the request side of a paged query (page number and
 * size, a Bson filter and sort, and SQL-style field, where, order-by and table strings) and its
 * result side (totals, prev/next flags, and rows as typed beans or as Documents), and serializes
 * itself to JSON. MongoBaseDao fills an instance obtained from the bean container, and PageBean
 * below is the implementation.
 */
package cn.dornetec.framework.core.base;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public interface IBasePageBean<T> {
	public String toJson()throws Exception;
	public String toJson(boolean isWriteNullValue)throws Exception;
	public String getCustomArgs() ;
	public void setCustomArgs(String customArgs) ;
	public void setState(boolean state);
	public boolean getState();
	
	public Bson getFilterBson();
	public void setFilterBson(Bson filterBson);
	
	public String getSqlFields();
	public void setSqlFields(String sqlFields) ;
	public String getSqlWhere();
	public void setSqlWhere(String sqlWhere) ;
	public String getSqlOrderby() ;
	public void setSqlOrderby(String sqlOrderby);
	public String getSqlTableName();
	public void setSqlTableName(String sqlTableName);
	
	public List<T> getPageBeans();
	public void setPageBeans(List<T> pageBeans);
	
	
	public List<Document> getPageDocs() ;
	public void setPageDocs(List<Document> pageDocs) ;
	public Bson getSortBson();
	public void setSortBson(Bson sortBson);
	public int getPageNo();
	public void setPageNo(int pageNo);
	public int getPageSize();
	public void setPageSize(int pageSize);
	/**
	 * 总记录数
	 * @return
	 */
	public int getTotalRecords();
	/**
	 * setTotal pairs with both getTotal and getTotalRecords; in PageBean it also derives
	 * totalPages and the prev/next flags, so page number and size must already be set.
	 */
	public void setTotal(int totalRecords) ;
	
	public int getTotalPages() ;
	public boolean getIsHavePrePage();
	public boolean getIsHaveNextPage();
	public int getTotal() ;
	public void setTotalPages(int totalPages) ;
	public void setHavePrePage(boolean isHavePrePage) ;
	public void setHaveNextPage(boolean isHaveNextPage) ;
	public void copyPageBean(IBasePageBean<?> pageBean);
}
