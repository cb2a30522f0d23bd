/*
 * Builds and caches JCo destinations for SAP data sources kept in the data source config, and
 * wraps function execution and repository lookups. connect(dataSourceId) first checks the cache.
 * On a miss it loads the config through the DAO bean, decrypts the password and copies the fields
 * into a SapConn. It then hands that to the synchronized connect, which writes the properties to a
 * file named after the id, asks JCoDestinationManager for a destination of that name and pings it.
 * The file must be written before getDestination is called, because the destination name and the
 * file name are the same id.
 */
package cn.dornetec.framework.core.util.db.sap;

import cn.dornetec.framework.core.cache.CacheFactory;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DesUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.setting.dao.IDataSourceConfigDao;
import cn.dornetec.framework.setting.model.P_DataSourceConfig;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRecordMetaData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class SAPConnUtil {
    /**
     * Cache region holding JCoDestination objects keyed by data source id; only connect reads and
     * writes it.
     */
    private static String SAPCONNECTCACHEID = "sap.connection.cache";

    /**
     * Writes the properties to name.suffix relative to the working directory, replacing any
     * content since append is false. An existing file is only marked for removal at JVM exit, so
     * it is still overwritten now. A write failure is logged and rethrown unchecked, which the
     * JCoException handlers in connect do not catch.
     */
    private static void createDataFile(String name, String suffix, Properties properties) {
        File cfg = new File(name + "." + suffix);
        if (cfg.exists()) {
            cfg.deleteOnExit();
        }
        try (FileOutputStream fos = new FileOutputStream(cfg, false)) {
            properties.store(fos, "Example SAP Created !");
        } catch (Exception e) {
            LogUtil.info("Create Data file fault, error msg: " + e.toString());
            throw new RuntimeException("Unable to create the destination file " + cfg.getName(), e);
        }
    }

    //初始化链接数据
    private static void initProperties(SapConn sapConn, String dataSourceId) {
        // Maps SapConn fields to JCo client properties and stores them in
        // dataSourceId.jcoDestination, the file the default JCo destination lookup reads for that
        // name. A non-blank group selects message-server login, where the host value goes to
        // mshost together with r3name, msserv and group; otherwise the host is set as an
        // application server. Properties.setProperty rejects null values, so each field set here
        // must be non-null in the config.
        Properties connectProperties = new Properties();
        String group = sapConn.getJCO_GROUP();
        if (StringUtils.isNotBlank(group)) {
            connectProperties.setProperty("jco.client.mshost", sapConn.getJCO_ASHOST());
            connectProperties.setProperty("jco.client.r3name", sapConn.getJCO_R3NAME());
            connectProperties.setProperty("jco.client.msserv", sapConn.getJCO_MSSERV());
            connectProperties.setProperty("jco.client.group", sapConn.getJCO_GROUP());
        } else {
            connectProperties.setProperty("jco.client.ashost", sapConn.getJCO_ASHOST());
        }


        connectProperties.setProperty("jco.client.sysnr", sapConn.getJCO_SYSNR());
        connectProperties.setProperty("jco.client.saprouter", sapConn.getJCO_SAPROUTER());
        connectProperties.setProperty("jco.client.client", sapConn.getJCO_CLIENT());
        connectProperties.setProperty("jco.client.user", sapConn.getJCO_USER());
        connectProperties.setProperty("jco.client.passwd", sapConn.getJCO_PASSWD());
        connectProperties.setProperty("jco.client.lang", sapConn.getJCO_LANG());
        connectProperties.setProperty("jco.destination.pool_capacity", sapConn.getJCO_POOL_CAPACITY());
        connectProperties.setProperty("jco.destination.peak_limit", sapConn.getJCO_PEAK_LIMIT());
        //设置在线程池获取链接数量的最大超时
        connectProperties.setProperty("jco.destination.max_get_client_time", "6000000");

        createDataFile(dataSourceId, "jcoDestination", connectProperties);
    }

    //连接sap系统
    public static JCoDestination connect(String dataSourceId) throws Exception {
        return connect(dataSourceId, false);
    }

    /**
     * With reConnect true the cache lookup is skipped, and the new destination replaces the cached
     * one when caching is on. A missing config row throws a checked Exception, and the result is
     * null when both ping attempts fail.
     */
    public static JCoDestination connect(String dataSourceId, boolean reConnect) throws Exception {
        //如果缓存中有SAP链接，同时不用重新建立链接，则可以直接使用
        if(!reConnect){
            JCoDestination ds = (JCoDestination) CacheFactory.get(SAPCONNECTCACHEID, dataSourceId);
            if (ds != null) {
                return ds;
            }
        }

        //缓存中不存在时则需要重新链接
        LogUtil.debug("准备链接SAP数据源:" + dataSourceId);
        IDataSourceConfigDao dataSourceConfigDao = (IDataSourceConfigDao) BeanFactory.getBean(IDataSourceConfigDao.class);
        P_DataSourceConfig dataSourceConfig = dataSourceConfigDao.getByConfigId(dataSourceId);
        if (dataSourceConfig == null) {
            throw new Exception("SAP数据源(" + dataSourceId + ")不存在!");
        } else {
            String host = dataSourceConfig.getHost();
            String sapPassword = dataSourceConfig.getPassword();
            String sapUsername = dataSourceConfig.getUserId();
            String port = dataSourceConfig.getClient();
            String sapSystemId = dataSourceConfig.getSysnr();
            String language = dataSourceConfig.getLang();
            String poolCapacity = dataSourceConfig.getMaxConnectNum();
            String peakLimit = dataSourceConfig.getMaxThreadNum();
            String saprouter = dataSourceConfig.getSapRouter();
            String group = dataSourceConfig.getSapGroup();
            //密码反加密
            sapPassword = DesUtil.decrypt(sapPassword);


            SapConn sapConn = new SapConn();
            sapConn.setJCO_ASHOST(host);
            // The config's getClient value becomes jco.client.client.
            sapConn.setJCO_CLIENT(port);
            sapConn.setJCO_LANG(language);
            sapConn.setJCO_USER(sapUsername);
            sapConn.setJCO_PASSWD(sapPassword);
            sapConn.setJCO_SYSNR(sapSystemId);
            sapConn.setJCO_POOL_CAPACITY(poolCapacity);
            sapConn.setJCO_PEAK_LIMIT(peakLimit);
            sapConn.setJCO_SAPROUTER(saprouter);
            sapConn.setJCO_GROUP(group);
            sapConn.setJCO_R3NAME(dataSourceConfig.getSapR3NAME());
            sapConn.setJCO_MSSERV(dataSourceConfig.getSapMSSERV());
            JCoDestination ds = connect(sapConn, dataSourceId);
            // The setting defaults to 0, which stores nothing in the cache; a non-numeric value
            // makes parseInt throw NumberFormatException after the destination has already been
            // built.
            int cacheTime = Integer.parseInt(ConfigUtil.getConfig("sap.connection.cache.time", "0"));
            //设置需要缓存SAP链接
            if(cacheTime > 0){
                CacheFactory.put(SAPCONNECTCACHEID, dataSourceId, ds, cacheTime);
            }

            return ds;
        }
    }

    /**
     * Synchronized so that only one thread at a time writes a destination file and looks it up. On
     * a JCoException from lookup or ping, the file is rewritten and both steps are tried once
     * more. A second failure is logged and null is returned instead of an exception. Example: a
     * host that is briefly unreachable fails the first ping and succeeds on the retry if it is
     * back.
     */
    private static synchronized JCoDestination connect(SapConn sapConn, String dataSourceId) {
        JCoDestination destination = null;
        try {
            LogUtil.debug("准备连接到SAP数据源:" + sapConn.getJCO_ASHOST());
            initProperties(sapConn, dataSourceId);
            destination = JCoDestinationManager.getDestination(dataSourceId);
            destination.ping();
            LogUtil.debug("已成功获取sap的连接");
        } catch (JCoException e) {
            LogUtil.info("SAP已断开 正在尝试重连...");
            initProperties(sapConn, dataSourceId);
            try {
                destination = JCoDestinationManager.getDestination(dataSourceId);
                destination.ping();
                LogUtil.info("已成功获取sap的连接");
            } catch (JCoException ex) {
                destination = null;
                LogUtil.info("SAP重连失败");
                ExceptionUtil.log(ex);
            }
        }
        return destination;
    }

    /**
     * A JCoException is printed and thrown on, so the caller does not read unfilled results as
     * those of a successful call.
     */
    public static void execute(JCoFunction function, JCoDestination conn) throws JCoException {
        LogUtil.info("SAP Function Name : " + function.getName());
        try {
            function.execute(conn);
        } catch (JCoException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns null instead of throwing when the repository lookup raises a JCoException or conn is
     * null, so callers must check the result before use.
     */
    public static JCoFunction getFunction(String functionName, JCoDestination conn) {
        JCoFunction function = null;
        try {
            function = conn.getRepository().getFunction(functionName);
        } catch (JCoException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return function;
    }

    /**
     * Same null-on-failure behaviour as getFunction, here for record metadata.
     */
    public static JCoRecordMetaData getStructureDefinition(String functionName, JCoDestination conn) {
        JCoRecordMetaData recordMetaData = null;
        try {
            recordMetaData = conn.getRepository().getStructureDefinition(functionName);
        } catch (JCoException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return recordMetaData;
    }
}
