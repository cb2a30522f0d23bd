/*
 * Caches relational data sources by config id and hands out JDBC connections from them.
 * getNewConnection asks getDataSourceOrConnection for the object behind an id. That method reads
 * the shared static dsMap first and otherwise builds the object through DataSourceConnector under
 * a class-wide lock. A DataSource then supplies a fresh connection, while a plain Connection is
 * handed back as is. regDataSource writes into the same map, replacing any entry under the id.
 */
package cn.dornetec.framework.core.datasource;

import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.sql.Connection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * <p>
 * RDB数据库数据源 <br/>
 */
public class RdbDataSource {
    public static String DEFAULT_CONFIGID = "default";

    /**
     * 记录所有的数据源
     */
    public static ConcurrentHashMap<String, DataSource> dsMap = new ConcurrentHashMap<String, DataSource>();

    /**
     * 获取数据源缓存Map
     *
     * @return
     */
    public static ConcurrentHashMap<String, DataSource> getDataSourceCacheMap() {
        return dsMap;
    }

    /**
     * 获取所有配置id
     */
    public static Set<String> getDataSourceConfigIds() {
        if (dsMap != null) {
            // The live key view of the map is returned, so it reflects later registrations and
            // removals.
            return dsMap.keySet();
        }
        return null;
    }

    /**
     * 获取一个新连接
     *
     * @param configId
     * @return
     * @throws Exception
     */
    public static Connection getNewConnection(String configId) throws Exception {
        Connection conn = null;
        try {
            LogUtil.debug("RdbDataSource.getConnection()准备从" + configId + "数据源中获取一个连接Connection");
            // The result is either a DataSource or a ready Connection; any other type, or null,
            // leaves conn null.
            Object dsorconn = getDataSourceOrConnection(configId);
            if (dsorconn instanceof DataSource) {
                conn = ((DataSource) dsorconn).getConnection();
            } else if (dsorconn instanceof Connection) {
                conn = (Connection) dsorconn;
            }

            if (AppContext.getDebug()) {
                if (conn == null) {
                    LogUtil.debug("RdbDataSource.getConnection()连接获取失败:conn=" + conn + ",datasource=" + dsorconn);
                } else {
                    LogUtil.debug("RdbDataSource.getConnection()连接获取成功=" + conn);
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so on failure callers get null rather than an
            // exception.
            ExceptionUtil.log(e);
        }
        return conn;
    }

    /**
     * 从缓存中获取dataSource（没有就生成）
     *
     * @param configId
     * @return
     */
    private static Object getDataSourceOrConnection(String configId) throws Exception {
        Object dsorconn = dsMap.get(configId);
        if (dsorconn != null) {
            return dsorconn;
        }

        //加全局锁
        synchronized (RdbDataSource.class) {
            // Re-reading under the lock means two threads that miss the cache together build the
            // source only once.
            dsorconn = dsMap.get(configId);
            if (dsorconn == null) {
                dsorconn = DataSourceConnector.getDataSourceOrConnectioin(configId);
                if (dsorconn != null) {

                    if ((dsorconn instanceof DataSource) && (!dsMap.containsKey(configId))) {
                        dsMap.put(configId, (DataSource) dsorconn);
                    }
                } else {
                    LogUtil.info("根据" + configId + "链接数据源时失败，返回值dsorconn=" + dsorconn);
                }
            }
        }

        if (AppContext.getDebug()) {
            LogUtil.debug("消息:成功获取一个新的数据源或链接对像(" + configId + ")");
        }
        return dsorconn;
    }

    /**
     * 主动注册一个新的数据源,已存在的同名数据源将被替换
     *
     * @param configId
     * @param ds
     * @throws Exception
     */
    public static synchronized void regDataSource(String configId, DataSource ds) throws Exception {
        if (configId == null) {
            LogUtil.info("注入数据源时configId不能为空=" + configId);
        }

        LogUtil.info("消息 :注入数据源configId=" + configId + ",ds=" + ds);

        Object dsorconn = dsMap.get(configId);
        if (dsorconn != null) {
            if (dsorconn instanceof DataSource) {
                dsorconn = null;
            }
        }
        dsMap.put(configId, ds);
    }

}
