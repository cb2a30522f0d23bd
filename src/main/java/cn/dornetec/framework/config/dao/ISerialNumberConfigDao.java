package cn.dornetec.framework.config.dao;

import cn.dornetec.framework.config.model.P_SerialNumberConfigEntry;

import java.util.List;

import org.bson.Document;

/**
 * Does not extend IBaseDao, so only the methods declared here are available. Records can be found
 * by id or by configId.
 */
public interface ISerialNumberConfigDao {

	/**
	 * 获取所有的流水号
	 * @throws Exception
	 */
	public List<P_SerialNumberConfigEntry> listAllBeans() throws Exception;
	
	/**
	 * 根据id获取一个流水号的记录
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public P_SerialNumberConfigEntry getById(String id) throws Exception;
	
	/**
	 * 根据configId获取一个流水号的记录
	 * @param configId
	 * @return
	 * @throws Exception
	 */
	public P_SerialNumberConfigEntry getByConfigId(String configId) throws Exception;
	
	
	/**
	 * 删除单个流水号的配置记录
	 * @param beanCfg
	 * 		需要删除的流水号的配置实体
	 * @throws Exception
	 */
	public int delete(P_SerialNumberConfigEntry beanCfg) throws Exception;
	
	/**
	 * 删除多个流水号的配置记录
	 * @param ids
	 * 		需要删除的多个流水号的id列表，以逗号分隔
	 * @throws Exception
	 */
	public int deleteByIds(String ids) throws Exception;
	
	/**
	 * 保存一个流水号的实体的记录
	 * @param beanCfg
	 * 			将要保存的记录对应的实体信息
	 * @return Document
	 * @throws Exception
	 */
	public Document save(P_SerialNumberConfigEntry beanCfg) throws Exception ;
	
	
}
