/*
 * Spreads actions across cluster servers through a shared command table. sendClusterCommand writes
 * one pending row for each other server that ClusterServerServiceUtil lists. runClusterCommand,
 * called on a receiver, reads its own pending rows, marks each one as run and dispatches on
 * actionId to class-file, cache, JSON-db or scheduler calls. The DAO is chosen on each call by
 * whether platform data is held in a relational database. Once runClusterCommand has started a
 * command, the context-map key RunCommandFlag is set, and after that sendClusterCommand on that
 * server logs and returns without sending.
 */
package cn.dornetec.framework.cluster.service;

import cn.dornetec.framework.cluster.dao.IClusterCommandDao;
import cn.dornetec.framework.cluster.model.P_ClusterCommandEntry;
import cn.dornetec.framework.cluster.model.P_ClusterServerStatusEntry;
import cn.dornetec.framework.core.cache.CacheManager;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.db.jsondb.JsonDbUtil;
import cn.dornetec.framework.scheduler.service.SchedulerContext;

import java.util.List;

import org.bson.Document;

/**
 * 
 * 功能：集群命令操作工具类
 */
public class ClusterCommandUtil {

	/**
	 * 获得数据层访问类
	 */
	public static IClusterCommandDao getClusterCommandDao() {
		// "rdb.ClusterCommandDao" is the beanId that ClusterCommandDaoImpl registers under its
		// BeanConfig annotation.
		if (AppContext.getDataInRdb()) {
			return (IClusterCommandDao) BeanFactory.getBean("rdb.ClusterCommandDao");
		} else {
			return (IClusterCommandDao) BeanFactory.getBean("ClusterCommandDao");
		}
	}
	
	/**
	 * 发送集群命令到所有服务器
	 * @param actionId
	 * @param paramsdoc
	 * @throws Exception
	 */
	public static void sendClusterCommand(String actionId,Document paramsdoc) throws Exception{
		// Only the key's presence is checked; any non-null value blocks sending.
		if(AppContext.getContextMap().get("RunCommandFlag")!=null) {
			LogUtil.info(actionId+"，不再重复执行command");
			return ;
		}
		IClusterCommandDao dao = getClusterCommandDao();
		String currentServerId = ServerContext.getCurrentServerId();
		List<P_ClusterServerStatusEntry> serverList = ClusterServerServiceUtil.listClusterServer();
		for(P_ClusterServerStatusEntry clusterServerObj:serverList) {
			String clusterServerId = clusterServerObj.getServerId();
			// The server's own id is skipped case-insensitively, so in a single-server cluster no
			// row is written.
			if(!currentServerId.equalsIgnoreCase(clusterServerId)) {
				//非当前服务器,需要往P_ClusterCommandEntry 表记录记录
				P_ClusterCommandEntry clusterCommandEntry = new P_ClusterCommandEntry();
				clusterCommandEntry.setSendServerId(currentServerId);
				clusterCommandEntry.setReciveServerId(clusterServerObj.getServerId());
				clusterCommandEntry.setActionId(actionId);
				clusterCommandEntry.setParams(paramsdoc);
				// Uses the same hash formula as the DAO's duplicate lookup, so that a pending
				// identical command is matched; paramsdoc must be non-null.
				clusterCommandEntry.setParamsHashCode(String.valueOf(paramsdoc.toJson().hashCode()));
				LogUtil.info("发送集群同步命令:"+clusterCommandEntry.getActionId()+"到:"+clusterServerObj.getServerId());
				// The return value is ignored, so a duplicate that save skips leaves only this log
				// line behind.
				dao.save(clusterCommandEntry);
			}
		}
	}
	
	
	public static void runClusterCommand() {
		try {
			String currentServerId = ServerContext.getCurrentServerId();
			IClusterCommandDao dao = getClusterCommandDao();
			//获取未执行的命令，执行，并修改命令数据状态为1
			List<P_ClusterCommandEntry> clusterCommandEntrys = dao.listAll(currentServerId,0);
			for(P_ClusterCommandEntry clusterCommandEntry:clusterCommandEntrys) {
				AppContext.getContextMap().put("RunCommandFlag","runging");
				String actionId = clusterCommandEntry.getActionId();
				// The row is marked run before the action executes. If the action throws, the row
				// stays at 1 and is never retried.
				dao.updateRunFlag(clusterCommandEntry.getId(), 1);
				LogUtil.info("同步执行服务器("+clusterCommandEntry.getSendServerId()+")发出的命令:"+clusterCommandEntry.getActionId()+",命令ID:"+clusterCommandEntry.getId());
				// actionId is matched case-insensitively. An unrecognised actionId is still marked
				// as run and then does nothing.
				if(actionId.equalsIgnoreCase("deleteClassFile")) {
					ClassLoaderUtil.deleteClassFile(clusterCommandEntry.getParams().getString("classPath"));
				}else if(actionId.equalsIgnoreCase("compileJavaBean")) {
					String classPath = clusterCommandEntry.getParams().getString("classPath");
					String javaCode = clusterCommandEntry.getParams().getString("javaCode");
					ClassLoaderUtil.compileJavaCode(classPath, javaCode, true, false);
				}else if(actionId.equalsIgnoreCase("clearCache")) {
					String configName = clusterCommandEntry.getParams().getString("configName");
					String key = clusterCommandEntry.getParams().getString("key");
					CacheManager.notifyCurrentServerRemoveCache(configName, key);
				}else if(actionId.equalsIgnoreCase("jsonDbCache")) {
					String dbName = clusterCommandEntry.getParams().getString("dbName");
					String tableName = clusterCommandEntry.getParams().getString("tableName");
					JsonDbUtil.reloadRdbTableCache(dbName, tableName);
				}else if(actionId.equalsIgnoreCase("startTaskJob")) {
					String id = clusterCommandEntry.getParams().getString("id");
					SchedulerContext.startTaskJob(id);
				}else if(actionId.equalsIgnoreCase("stopTaskJob")) {
					String id = clusterCommandEntry.getParams().getString("id");
					String name = clusterCommandEntry.getParams().getString("name");
					SchedulerContext.stopTaskJob(id,name);
				}
			}
		} catch (Exception e) {
			// Any exception ends the loop. Rows after the failing one keep runFlag 0 and are
			// picked up on the next call.
			ExceptionUtil.log(e);
		}
	}
}
