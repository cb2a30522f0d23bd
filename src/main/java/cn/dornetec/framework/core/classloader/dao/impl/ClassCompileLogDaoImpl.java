/*
 * Stores and queries records of compiled Java source in a MongoDB collection, so that servers in a
 * cluster can pick up code compiled on one of them. save(fullClassName, javaCode) replaces any
 * earlier record for the same class. It puts the current server in endServerList and the listed
 * cluster servers in clusterServerIds. For a given server, listByTime returns the records whose
 * clusterServerIds contain it and whose endServerList does not. The other methods pass straight to
 * MongoUtil helpers on the collection supplied by MongoBaseDao.
 */
package cn.dornetec.framework.core.classloader.dao.impl;

import cn.dornetec.framework.cluster.model.P_ClusterServerStatusEntry;
import cn.dornetec.framework.cluster.service.ClusterServerServiceUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.classloader.dao.IClassCompileLogDao;
import cn.dornetec.framework.core.classloader.model.P_ClassCompileLogEntry;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * JavaBean编译记录服务接口实现
 */
@BeanConfig(appId = "core", beanId = "ClassCompileLogDao", beanName = "JavaBean编译记录", beanType = "Dao", autowired = false, singleton = true, hotMode = true)
public class ClassCompileLogDaoImpl extends MongoBaseDao<P_ClassCompileLogEntry> implements IClassCompileLogDao {
    /**
     * {@inheritDoc}
     *
     * @see IClassCompileLogDao#listByTime(String, String)
     */
    @Override
    public List<P_ClassCompileLogEntry> listByTime(String serverId, String startTime) throws Exception {
        // On array fields, Filters.nin matches documents whose endServerList has no element equal
        // to serverId, including documents without that field. Filters.in matches documents whose
        // clusterServerIds contain serverId.
        Bson filters = Filters.and(
                Filters.nin("endServerList", serverId),//服务器编号没有则执行
                Filters.in("clusterServerIds", serverId)//集群服务器ID中是否有则执行
        );
        // A blank startTime drops the time bound. Otherwise createTime must be greater than or
        // equal to startTime, which is passed as a string.
        if (StringUtils.isNotBlank(startTime)) {
            filters = Filters.and(
                    filters,
                    Filters.gte("createTime", startTime)//创建时间
            );
        }
        return MongoUtil.listBeans(getCollection(), filters, P_ClassCompileLogEntry.class);
    }

    /**
     * {@inheritDoc}
     *
     * @see IClassCompileLogDao#getById(String)
     */
    @Override
    public P_ClassCompileLogEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_ClassCompileLogEntry.class);
    }

    /**
     * {@inheritDoc}
     *
     * @see IClassCompileLogDao#delete(P_ClassCompileLogEntry)
     */
    @Override
    public int delete(P_ClassCompileLogEntry obj) throws Exception {
        return MongoUtil.deleteByBean(getCollection(), obj);
    }

    /**
     * {@inheritDoc}
     *
     * @see IClassCompileLogDao#deleteByIds(String)
     */
    @Override
    public int deleteByIds(String ids) throws Exception {
        return MongoUtil.deleteByIds(getCollection(), ids);
    }

    /**
     * {@inheritDoc}
     *
     * @see IClassCompileLogDao#save(P_ClassCompileLogEntry)
     */
    @Override
    public Document save(P_ClassCompileLogEntry obj) throws Exception {
        return MongoUtil.save(getCollection(), obj);
    }

    /**
     * {@inheritDoc}
     *
     * @see IClassCompileLogDao#save(String, String)
     */
    @Override
    public Document save(String fullClassName, String javaCode) throws Exception {
        // The writing server goes into endServerList, so listByTime never returns this record to
        // that server.
        List<String> endServerList = new ArrayList<String>();
        //标记记录产生在哪台服务器
        endServerList.add(ServerContext.getCurrentServerId());

        //获取集群服务器列表
        List<P_ClusterServerStatusEntry> serverLists = ClusterServerServiceUtil.listClusterServer();
        List<String> serverIds = new ArrayList<String>();
        // Every listed cluster server becomes a target. If the current server is among them,
        // endServerList still excludes it.
        for (P_ClusterServerStatusEntry serverObj : serverLists) {
            serverIds.add(serverObj.getServerId());
        }
        Bson filters = Filters.eq("fullClassName", fullClassName);
        // Older records for the same fullClassName are deleted before the insert, so the new
        // record replaces them instead of sitting beside them.
        MongoUtil.deleteByFilters(getCollection(), filters);//删除同名日志

        P_ClassCompileLogEntry obj = new P_ClassCompileLogEntry();
        obj.setFullClassName(fullClassName);
        obj.setJavaCode(javaCode);
        obj.setEndServerList(endServerList);
        obj.setClusterServerIds(serverIds);
        save(obj);
        // The Document returned by save(obj) is not passed on, so this overload always returns
        // null.
        return null;
    }
}
