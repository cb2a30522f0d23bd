/*
 * Static person lookups that fetch the OrgPersonLogic bean from BeanFactory on every call and go
 * through its person DAO. ADMIN is read once, when the class loads, from config key
 * "administrator.userid", with "admin" as the default.
 */
package cn.dornetec.framework.org.service;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.org.dao.IOrgPersonsDao;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;

import org.apache.commons.lang3.StringUtils;

public class PersonUtil {
	public static String ANONYMOUS = "Anonymous";
	public static String ADMIN = ConfigUtil.getConfig("administrator.userid", "admin");
	
	public static IOrgPersonsDao getPersonDao()throws Exception{
		OrgPersonLogic personLogic = (OrgPersonLogic) BeanFactory.getBean("OrgPersonLogic");
		return personLogic.getPersonDao();
	}
	/**
	 * Turns a comma-separated id list into a comma-separated name list, keeping an unknown id as
	 * it is. With u1 named N1 and u9 unknown, "u1,u9" gives "N1,u9". Blank input gives "". The
	 * lang3 split drops empty tokens, so "u1,,u2" yields two items.
	 */
	public static String getUserNameByUserId(String userId) throws Exception {
		if(StringUtils.isBlank(userId))return "";
		OrgPersonLogic personLogic = (OrgPersonLogic) BeanFactory.getBean("OrgPersonLogic");
		String[] userIdArray = StringUtils.split(userId, ",");
		String userName = "";
		boolean first = true;
		for (String userItem : userIdArray) {
			P_OrgPersonsEntry personEntry = personLogic.getPersonDao().getByUserId(userItem);
			if (personEntry != null) {
				// Only the first entry is written without a leading comma.
				if(first){
					userName = personEntry.getUserName();
				}else{
					userName = userName+","+personEntry.getUserName();
				}
			} else {
				if(first){
					userName = userItem;
				}else{
					userName = userName+","+userItem;
				}
			}
			// Cleared after every item, whether or not a person was found.
			first = false;
		}
		return userName;
	}

	public static P_OrgPersonsEntry getByUserId(String userId) throws Exception {
		OrgPersonLogic personLogic = (OrgPersonLogic) BeanFactory.getBean("OrgPersonLogic");
		return personLogic.getPersonDao().getByUserId(userId);
	}

	/**
	 * Returns whatever getTotalUser gives, typed as a String.
	 */
	public static String getTotalCount() throws Exception {
		OrgPersonLogic personLogic = (OrgPersonLogic) BeanFactory.getBean("OrgPersonLogic");
		return personLogic.getPersonDao().getTotalUser();
	}

}
