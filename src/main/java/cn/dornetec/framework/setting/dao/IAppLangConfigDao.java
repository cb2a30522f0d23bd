package cn.dornetec.framework.setting.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.setting.model.P_AppLangConfigEntry;

import java.util.List;

import org.bson.Document;

/**
 * <P>
 * IAppLangConfigDao
 * </p>
 * @Module 模块名称：系统语言配置及国际化词汇条目数据操作接口<br>
 * 主要功能:数据操作<br>
 */
public interface IAppLangConfigDao extends IBaseDao<P_AppLangConfigEntry> {
	/**
	 * 列出全部对象
	 * @return List<P_AppLangConfigEntry>
	 * @throws Exception
	 */
	List<P_AppLangConfigEntry> listAll()throws Exception;
	/**
	 * 按照ids字符串列出实体对象
	 * @param ids
	 * @return List<P_AppLangConfigEntry>
	 * @throws Exception
	 */
	List<P_AppLangConfigEntry> listByIds(String ids)throws Exception;
	/**
	 * 按照id获取实体对象
	 * @param id
	 * @return P_AppLangConfigEntry
	 * @throws Exception
	 */
	P_AppLangConfigEntry getById(String id)throws Exception;
	/**
	 * 按照tagId获取实体对象
	 * @param tagId
	 * @return P_AppLangConfigEntry
	 * @throws Exception
	 */
	P_AppLangConfigEntry getByTagId(String tagId)throws Exception;
	/**
	 * 删除指定单条记录
	 * @param entity
	 * @return int
	 * @throws Exception
	 */
	int delete(P_AppLangConfigEntry entity)throws Exception;
	/**
	 * 删除指定的多条记录
	 * @param ids
	 * @return int
	 * @throws Exception
	 */
	int deleteByIds(String ids)throws Exception;
	/**
	 * 保存指定对象并返回当前对象类型的Document对象
	 * @param entity
	 * @return Document
	 * @throws Exception
	 */
	Document save(P_AppLangConfigEntry entity)throws Exception;
	/**
	 * 删除所有对象
	 * @return void
	 * @throws Exception
	 */
	void deleteAll()throws Exception;
	/**
	 * 按照分页参数列出所有记录
	 * @return IBasePageBean<P_AppLangConfigEntry>
	 * @throws Exception
	 */
	IBasePageBean<P_AppLangConfigEntry> listByPage() throws Exception;
}
