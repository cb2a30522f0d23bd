package cn.dornetec.framework.businesssystem.dao;

import cn.dornetec.framework.businesssystem.model.P_BusinessSystemEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import org.bson.Document;

public interface IBusinessSystemsDao extends IBaseDao<P_BusinessSystemEntry> {
	/**
	 *  根据ID获取系统接入信息
	 * @param id 接入系统ID<br>
	 * @return 返回系统接入信息
	 * @throws Exception<br>
	 */
	public P_BusinessSystemEntry getById(String id )throws Exception;	
	/**
	 * 根据业务系统ID和密钥获取系统接入信息
	 * @param systemId 业务系统ID
	 * @param systemPwd 密钥
	 * @return 返回系统接入信息
	 * @throws Exception<br>
	 */
	public P_BusinessSystemEntry getBySystemIdAndSystemPwd(String systemId, String systemPwd)throws Exception;	
	/**
	 * 根据业务系统ID获取未被禁用的系统接入信息
	 * @param systemId 业务系统ID
	 * @param systemPwd 密钥
	 * @return 返回系统接入信息
	 * @throws Exception<br>
	 */
	public P_BusinessSystemEntry getBySystemIdAndState(String systemId, String systemPwd)throws Exception;	
	/**
	 * 根据业务系统ID获取系统接入信息
	 * @param systemId 业务系统ID
	 * @return 返回系统接入信息
	 * @throws Exception<br>
	 */
	public P_BusinessSystemEntry getBySystemId(String systemId)throws Exception;	
	/**
	 * 业务系统信息，如果重复将进行覆盖重复数据
	 * @param obj 保存对象<br>
	 * @return 返回保存结果
	 * @throws Exception<br>
	 */
	public Document save(P_BusinessSystemEntry obj)throws Exception;	
	/**
	 * 通过系统业务实体对象方式删除数据
	 * @param obj 删除对象<br>
	 * @return 返回删除行数
	 * @throws Exception<br>
	 */
	public int delete(P_BusinessSystemEntry obj)throws Exception;	
	/**
	 * 通过IDS字符串方式删除数据
	 * @param ids 删除的IDS,逗号分割<br>
	 * @return 返回删除行数
	 * @throws Exception<br>
	 */
	public int deleteByIds(String ids)throws Exception;
	/**
	 * 分页查询所有数据列表,其分页参数通过request携带
	 * @return 返回分页列表数据
	 * @throws Exception<br>
	 */
	public IBasePageBean<P_BusinessSystemEntry> listByPage()throws Exception;	
}
