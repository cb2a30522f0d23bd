/*
 * Expires passwords. For each user the person DAO reports as having password validity, it compares
 * now with the stored pwdChangeTime at 00:00:00. Once now is later, it overwrites the password
 * with a fresh document id and saves the record.
 */
package cn.dornetec.framework.org.service;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.org.dao.IOrgPersonsDao;
import cn.dornetec.framework.org.model.P_OrgPersonsEntry;

import java.util.List;

/**
 * 用户维护工具
 */

public class OrgPersonMaintainUtil {
	
	/**
	 * 校验并维护用户密码的有效期限
	 * @throws Exception
	 */
	public static void maintainUserPasswordValidate() throws Exception
	{
		// The person DAO is taken from the OrgRolesLogic bean rather than from OrgDaoBeanFactory.
		OrgRolesLogic orgRolesLogic=(OrgRolesLogic) BeanFactory.getBean(OrgRolesLogic.class);
		IOrgPersonsDao personDao = orgRolesLogic.getPersonDao();
		List<P_OrgPersonsEntry> personerList = personDao.listHavePasswordValidateUser();
		for (P_OrgPersonsEntry userObj : personerList) {
			//密码已超过有效期
			if (DateTimeUtil.startTimeGreaterEndTime(DateTimeUtil.getNow(),
					userObj.getPwdChangeTime() + " 00:00:00")) {
				// 将该用户的登录密码进行重置，使原密码无法再登录
				userObj.setPassword(DocumentUtil.getNewDocumentId());
				// Only the record is saved; any cached login context for this user is left as it
				// is.
				personDao.save(userObj);
			}
		}
	}
}
