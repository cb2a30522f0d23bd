/*
 * Reads a bean's code straight from the repository table without a DAO bean, resolving
 * P_CodeRepositoryEntry's database and table names through BeanUtil and filtering on beanId.
 */
package cn.dornetec.framework.coderepository.service;

import cn.dornetec.framework.coderepository.model.P_CodeRepositoryEntry;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import org.bson.conversions.Bson;

public class CodeRepositoryUtil {


	//获取代码库中指定beanId的代码
	public static String getCodeByBeanId(String beanId) throws Exception {
		Bson filters = Filters.eq("beanId", beanId);
		P_CodeRepositoryEntry obj = MongoUtil.getBean(
				BeanUtil.getBeanDbName(P_CodeRepositoryEntry.class),
				BeanUtil.getBeanTableName(P_CodeRepositoryEntry.class), filters, P_CodeRepositoryEntry.class);
		if(obj != null) {
			return obj.getCode();
		}
		// Returns null when no entry has this beanId.
		return null;
	}
	
	
	
}
