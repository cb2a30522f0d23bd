/*
 * Static shortcut for reading a template code value by configId. It uses the DAO fetched once from
 * BeanFactory when the class is initialised, and gives an empty string when the configId is not
 * found.
 */
package cn.dornetec.framework.setting.service;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.setting.dao.IPlatformTemlateConfigDao;

public class TemplateCodeUtil {
    //平台模板代码Dao
    private static IPlatformTemlateConfigDao platformTemlateConfigDao = (IPlatformTemlateConfigDao) BeanFactory.getBean(IPlatformTemlateConfigDao.class);

    public static String getCode(String configId) throws Exception {
        return platformTemlateConfigDao.getByConfigId(configId);
    }
}
