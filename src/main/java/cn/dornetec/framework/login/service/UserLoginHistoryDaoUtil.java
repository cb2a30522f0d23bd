/*
 * Returns the login history Dao for the active store: the relational one registered as
 * rdb.OrgUserLoginHistoryDao when AppContext reports data in a relational database, and otherwise
 * the Mongo one registered as OrgUserLoginHistoryDao.
 */
package cn.dornetec.framework.login.service;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.login.dao.IOrgUserLoginHistoryDao;

public class UserLoginHistoryDaoUtil {
    public static IOrgUserLoginHistoryDao getOrgUserLoginHistoryDao() {
        if (AppContext.getDataInRdb()) {
            return (IOrgUserLoginHistoryDao) BeanFactory.getBean("rdb.OrgUserLoginHistoryDao");
        } else {
            return (IOrgUserLoginHistoryDao) BeanFactory.getBean("OrgUserLoginHistoryDao");
        }
    }
}
