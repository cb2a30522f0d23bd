package cn.dornetec.framework.login.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;

/**
 * Person lookups used at login. Each getUserInfo variant resolves a P_OrgPersonsEntry from a
 * different identifier.
 */
public interface IValidatePersonDao  extends IBaseDao<P_OrgPersonsEntry> {

    /**
     * 验证该用户和密码是否正确
     * @param userId
     * @param password
     * @return
     * @throws Exception
     */
    public boolean validation(String userId, String password) throws Exception;

    /**
     * 获取该用户信息
     * @param userId
     * @return
     * @throws Exception
     */
    public P_OrgPersonsEntry getUserInfo(String userId) throws Exception;
    public P_OrgPersonsEntry getUserInfoByAppkey(String appKey) throws Exception;
    public P_OrgPersonsEntry getUserInfoByVxUid(String vxUid) throws Exception;
}
