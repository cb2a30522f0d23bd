/*
 * Resolves organization DAO beans by id and prefixes the id with the configured OrgDbType when
 * that type is not mongo.
 */
package cn.dornetec.framework.org.dao;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.ConfigUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 组织机构Dao工厂
 *
 *
 */
public class OrgDaoBeanFactory {

	public static Object getBean(String daoBeanId) {
		String OrgDbType = ConfigUtil.getConfig("OrgDbType","mongo");
		// Example: OrgDbType sql turns OrgCompanysDao into sql.OrgCompanysDao. A value of mongo in
		// any case, or a blank value, keeps the plain id.
		if (!(OrgDbType.equalsIgnoreCase("mongo")) && StringUtils.isNotBlank(OrgDbType))
			daoBeanId = new StringBuilder(String.valueOf(OrgDbType)).append(".").append(daoBeanId).toString();
		return BeanFactory.getBean(daoBeanId);
	}
}
