/*
 * Static entry point for recording a commit. Both add forms forward to the commit history DAO's
 * Document save; the Object form first converts the bean with DocumentUtil.bean2Doc.
 */
package cn.dornetec.framework.coderepository.service;

import cn.dornetec.framework.coderepository.dao.ICodeCommitHistoryDao;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.DocumentUtil;

import org.bson.Document;

public class CommitHistoryUtil {


	// 提交历史记录的Dao
	private static ICodeCommitHistoryDao codeCommitHistoryDao = (ICodeCommitHistoryDao) BeanFactory.getBean(ICodeCommitHistoryDao.class);
	

	public static void add(String commitConfigId,  String codeFieldId, Document doc) throws Exception {
		// The DAO stamps the passed document in place and gives it a new id.
		codeCommitHistoryDao.save(commitConfigId, codeFieldId, doc);
	}
	
	public static void add(String commitConfigId,  String codeFieldId, Object obj) throws Exception {
		codeCommitHistoryDao.save(commitConfigId, codeFieldId, DocumentUtil.bean2Doc(obj));
	}
	
	
	
}
