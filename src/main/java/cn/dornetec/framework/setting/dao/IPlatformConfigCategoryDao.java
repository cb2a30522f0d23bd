package cn.dornetec.framework.setting.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.setting.model.PlatformConfigCategoryEntry;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * <P>
 * IPlatformConfigCategoryDao
 * </p>
 * @Module 模块名称：配置分类DAO层服务<br>
 * 主要功能：对配置分类数据的操作<br>
 */
public interface IPlatformConfigCategoryDao extends IBaseDao<PlatformConfigCategoryEntry> {
	/**
	 * 列出指定节点下所有指定类型的子节点
	 * @param categoryId
	 * @param nodeId
	 * @param type
	 * @return List<PlatformConfigCategoryEntry>
	 * @throws Exception
	 */
	List<PlatformConfigCategoryEntry> listSubNodesByNodeId(String categoryId, String nodeId,int type) throws Exception;
	
	/**
	 * 判断指定节点是否为底层节点
	 * @param categoryId
	 * @param nodeId
	 * @return boolean
	 * @throws Exception
	 */
	boolean isLeafNode(String categoryId,String nodeId) throws Exception;
	/**
	 * 按照指定条件获取分类实体对象
	 * @param filters
	 * @return PlatformConfigCategoryEntry
	 * @throws Exception
	 */
	PlatformConfigCategoryEntry getCategoryByFilters(Bson filters)throws Exception;
	/**
	 * 保存指定对象并返回当前对象类型的Document对象
	 * @param entity
	 * @return Document
	 * @throws Exception
	 */
	Document save(PlatformConfigCategoryEntry entity)throws Exception;
}
