/*
 * Bundles a connection id with a SQL text and its count SQL as a plain bean. Unlike the other
 * entries here, it carries no DBName or Table annotation, and its accessors only read or write
 * fields.
 */
package cn.dornetec.framework.dm.model;

import cn.dornetec.framework.core.base.BaseEntry;

public class P_RdbSqlConfigComputeResult extends BaseEntry {
    private String dbConnId;
    private String sql;
    private String countSql;

    public String getCountSql() {
        return countSql;
    }

    public void setCountSql(String countSql) {
        this.countSql = countSql;
    }

    public String getDbConnId() {
        return dbConnId;
    }

    public void setDbConnId(String dbConnId) {
        this.dbConnId = dbConnId;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }
}
