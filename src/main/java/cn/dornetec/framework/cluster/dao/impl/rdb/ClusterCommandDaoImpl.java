/*
 * Stores and reads cluster command rows in a relational table over the platform connection: each
 * method builds SQL against the base DAO's table name and maps result Documents to
 * P_ClusterCommandEntry beans. save skips a command already pending for the same receiver, action
 * and params hash, so it is not queued twice. A receiving server uses listAll to fetch its pending
 * rows and updateRunFlag to mark each one as run.
 */
package cn.dornetec.framework.cluster.dao.impl.rdb;

import cn.dornetec.framework.cluster.dao.IClusterCommandDao;
import cn.dornetec.framework.cluster.model.P_ClusterCommandEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.RdbBaseDao;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbPageUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;

import java.util.List;

import org.bson.Document;

/**
 * 
 * 功能：集群服务器命令执行同步DAO实现类
 */
@BeanConfig(appId = "core", beanId = "rdb.ClusterCommandDao",beanName = "集群服务器命令同步执行Dao", beanType = "Dao",autowired = false , singleton = true ,  hotMode = true)

public class ClusterCommandDaoImpl extends RdbBaseDao<P_ClusterCommandEntry> implements IClusterCommandDao {

	@Override
	public List<P_ClusterCommandEntry> listAll(String reciveServerId,int runFlag) throws Exception {
		// Filters on both receiver and run state; ClusterCommandUtil passes 0 here to fetch only
		// commands that have not been executed yet.
		String sql = "select * from "+getTableName()+" where reciveServerId=? and runFlag=?";
		List<Document> docs = RdbUtil.listDocs(AppContext.getPlatformConnection(), sql, reciveServerId,runFlag);
		return DocumentUtil.docs2Beans(docs, P_ClusterCommandEntry.class);
	}

	@Override
	public P_ClusterCommandEntry getById(String id) throws Exception {
		String sql = "select * from "+getTableName()+" where id=?";
		Document doc = RdbUtil.getDoc(AppContext.getPlatformConnection(), sql, id);
		return DocumentUtil.doc2Bean(doc, P_ClusterCommandEntry.class);
	}

	@Override
	public int delete(P_ClusterCommandEntry obj) throws Exception {
		return RdbUtil.deleteByKeyId(AppContext.getPlatformConnection(), getTableName(), obj.getId(),"id");
	}

	@Override
	public int deleteByIds(String ids) throws Exception {
		// The ids string is passed to RdbUtil unchanged, so its separator format is whatever
		// deleteByKeyIds expects.
		return RdbUtil.deleteByKeyIds(AppContext.getPlatformConnection(), getTableName(), ids,"id");
	}

	@Override
	public Document save(P_ClusterCommandEntry obj) throws Exception {
		//已有相同的未执行命令时不再重复保存
		String paramsHashCode = String.valueOf(obj.getParams().toJson().hashCode());
		// The duplicate check compares the params hash string, not the params themselves. It only
		// matches because ClusterCommandUtil stores the same value,
		// String.valueOf(paramsdoc.toJson().hashCode()). params must be non-null, since toJson is
		// called on it above.
		String sql = "select id from "+getTableName()+" where reciveServerId=? and actionId=? and runFlag='0' and paramsHashCode=?";
		Document oldDoc = RdbUtil.getDoc(AppContext.getPlatformConnection(), sql, obj.getReciveServerId(), obj.getActionId(), paramsHashCode);
		// A row is inserted only when no pending duplicate exists; otherwise null is returned,
		// which lets a caller tell a skipped save from a stored one.
		if(oldDoc==null) {
			Document doc = DocumentUtil.bean2Doc(obj);
			// A new id is always generated here, and only the returned document carries it; the
			// bean passed in is not given the id.
			doc.put("id", DocumentUtil.getNewDocumentId());
			RdbUtil.saveDoc(AppContext.getPlatformConnection(), getTableName(), doc,"id");
			return doc;
		}else {
			return null ;
		}
		
	}

	@Override
	public void deleteAll(String reciveServerId) throws Exception {
		// Removes every command addressed to the server, whether pending or already run.
		String sql = "delete from "+getTableName()+" where reciveServerId=?";
		RdbUtil.executeUpdateSql(AppContext.getPlatformConnection(), sql, reciveServerId);
		
	}

	@Override
	public IBasePageBean<P_ClusterCommandEntry> listByPage(String reciveServerId) throws Exception {
		// The value is escaped because it is concatenated into the where-clause text below instead
		// of being bound as a parameter.
		reciveServerId = RdbUtil.formatSqlValue(reciveServerId);
		// Ordering by runFlag lists pending rows (0) ahead of executed ones (1).
		return RdbPageUtil.listByPage(AppContext.getPlatformConnection() , this,
				"*", "order by runFlag","reciveServerId='"+reciveServerId+"'");
	}

	@Override
	public Document updateRunFlag(String id, int runFlag) throws Exception {
		String sql = "update "+getTableName()+" set runFlag='"+runFlag+"' where id=?";
		RdbUtil.executeUpdateSql(AppContext.getPlatformConnection(), sql, id);
		// Always returns null; callers get no document back from this update.
		return null;
	}

}
