package cn.dornetec.framework.core.annotation.model;

/**
 * 
 * @ClassName: DBType
 * @Description: 数据库类型常量
 *
 */
public class DBType {
    /**
     * SYSDB数据类型
     */
    public static final String SYSDB = "SYSDB";

    /**
     * ORG数据类型
     */
    public static final String ORGDB = "ORGDB";

    /**
     * 日志数据类型
     */
    public static final String LOGDB = "LOGDB";

    /**
     * APIPORTAL数据类型
     */
    public static final String APIPORTALDB = "APIPORTALDB";

    /**
     * OPENAPI数据类型
     */
    public static final String OPENAPI = "OPENAPIDB";

    /**
     * TESTER数据类型
     */
    public static final String TESTER = "TESTERDB";
    
    /**
     * 租户的数据类型
     */
    public static final String TENTANT = "TENTANTDB";
    
    /**
     * 接口的数据类型
     */
    public static final String ESBDB = "ESBDB";
    
    /**
     * 处理任务的数据类型
     */
    public static final String ETLDB = "ETLDB";

    /**
     * 公共的数据类型
     */
    public static final String PUBLICDB = "PUBLICDB";
    
    /**
     * 消息队列数据类型
     */
    public static final String MQDB = "MQDB";

}
