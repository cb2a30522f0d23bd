package cn.dornetec.framework.setting.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import java.util.List;

import org.bson.Document;

/**
 * @Module 模块名称：数据源相关Dao接口类<br>
 */
public interface IDataSourceConfigDao extends IBaseDao<P_DataSourceConfig> {
	/**
	 * 获取指定分类下的数据源个数
	 * @param categoryId
	 * @return int
	 * @throws Exception
	 */
	int getCountByCategoryId(String categoryId)throws Exception;
	/**
	 * 按照配置ID获取数据源Bean对象
	 * @param configId
	 * @return P_DataSourceConfig
	 * @throws Exception
	 */
	P_DataSourceConfig getByConfigId(String configId)throws Exception;
	/**
	 * 按照id获取实体对象
	 * @param id
	 * @return P_DataSourceConfig
	 * @throws Exception
	 */
	P_DataSourceConfig getById(String id)throws Exception;
	/**
	 * 删除指定ids的记录
	 * @param ids
	 * @return int
	 * @throws Exception
	 */
	int deleteByIds(String ids)throws Exception;
	/**
	 * 按照指定ids列出实体对象
	 * @param ids
	 * @return List<P_DataSourceConfig>
	 * @throws Exception
	 */
	List<P_DataSourceConfig> listByIds(String ids)throws Exception;
	/**
	 * 按照指定CategoryId列出实体对象
	 * @param categoryId
	 * @return  List<P_DataSourceConfig>
	 * @throws Exception
	 */
	List<P_DataSourceConfig> listByCategoryId(String categoryId)throws Exception;
	/**
	 * 按照指定CategoryId与ConfigType列出实体对象
	 * @param categoryId
	 * @param configType
	 * @return List<P_DataSourceConfig>
	 * @throws Exception
	 */
	List<P_DataSourceConfig> listByCategoryId(String categoryId,String configType)throws Exception;
	/**
	 * 按照指定的ConfigType列出实体对象
	 * @param configType
	 * @return List<P_DataSourceConfig>
	 * @throws Exception
	 */
	List<P_DataSourceConfig> listByConfigType(String configType)throws Exception;
	/**
	 * 列出所有的数据源
	 * @return List<P_DataSourceConfig>
	 * @throws Exception
	 */
	List<P_DataSourceConfig> listAll()throws Exception;
	/**
	 * 删除指定单条记录
	 * @param entity
	 * @return int
	 * @throws Exception
	 */
	int delete(P_DataSourceConfig entity)throws Exception;
	/**
	 * 保存指定对象并返回当前对象类型的Document对象
	 * @param entity
	 * @return Document
	 * @throws Exception
	 */
	Document save(P_DataSourceConfig entity)throws Exception;
	/**
	 * 按照分页参数列出所有记录
	 * @return IBasePageBean<P_DataSourceConfig>
	 * @throws Exception
	 */
	IBasePageBean<P_DataSourceConfig> listByPage() throws Exception;
	/**
	 * 按照指定CategoryId与作者用户创建条件列出实体对象
	 * @param categoryId
	 * @param configType
	 * @param creators
	 * @return List<P_DataSourceConfig>
	 * @throws Exception
	 */
	List<P_DataSourceConfig> listByCategoryIdAndUser(String categoryId,String configType,String creators)throws Exception;
}
