package cn.dornetec.designer.base.dao;

import cn.dornetec.designer.base.model.P_ReSubmitSerialNumEntry;
import cn.dornetec.framework.core.base.IBaseDao;

public interface IReSubmitSerialNumDao extends IBaseDao<P_ReSubmitSerialNumEntry>{

    /**
     * <p>
     * 判断该服务中是否已经存在该流水号
     * @param serviceId
     * @param serialNum
     * @return 存在返回true,不存在返回false
     * @throws Exception
     */
    public boolean isExistSerialNum(String serviceId,String serialNum) throws Exception;
    
    /**
     * 删除指定服务当前登录用户的序列号
     * 
     * @param serviceId
     * @throws Exception
     */
    public void deleteSerivalNum(String serviceId) throws Exception;

    /**
     * 删除过期的记录
     * @throws Exception 
     */
    public void deleteOverTimeSerialNum() throws Exception;
}
