/*
 * Looks up the menu category and menu item config DAOs in the bean factory, choosing the bean id
 * from the OrgDbType setting. Both methods follow the same rule: "mongo" in any case (also the
 * default) or a blank value keeps the plain id, and any other value is prefixed with a dot, so
 * "sql" gives "sql.AppMenuCategoryDao".
 */
package cn.dornetec.designer.appmenu.service;

import cn.dornetec.designer.appmenu.dao.IAppMenuCategoryDao;
import cn.dornetec.designer.appmenu.dao.IAppMenuItemConfigDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.ConfigUtil;

import org.apache.commons.lang.StringUtils;

public class AppMenuUtil {

    public static IAppMenuCategoryDao getAppMenuCategoryDao() {
        String daoBeanId = "AppMenuCategoryDao";
        String OrgDbType = ConfigUtil.getConfig("OrgDbType", "mongo");
        if (!OrgDbType.equalsIgnoreCase("mongo") && StringUtils.isNotBlank(OrgDbType)) {
            daoBeanId = OrgDbType + "." + daoBeanId;
        }
        return (IAppMenuCategoryDao) BeanFactory.getBean(daoBeanId);
    }

    public static IAppMenuItemConfigDao getAppMenuItemConfigDao() {
        String daoBeanId = "AppMenuItemConfigDao";
        String OrgDbType = ConfigUtil.getConfig("OrgDbType", "mongo");
        if (!OrgDbType.equalsIgnoreCase("mongo") && StringUtils.isNotBlank(OrgDbType)) {
            daoBeanId = OrgDbType + "." + daoBeanId;
        }
        return (IAppMenuItemConfigDao) BeanFactory.getBean(daoBeanId);
    }
}
