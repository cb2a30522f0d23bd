/*
 * Data access for package documents: beyond the base DAO, it lists one app's rows from a named
 * collection and saves documents into one.
 */
package cn.dornetec.designer.version.dao;

import cn.dornetec.framework.core.base.IBaseDao;

import java.util.List;

import org.bson.Document;

public interface IAppPackageDao extends IBaseDao<Document> {

    /**
     * 列出所有指定名称的数据行
     *
     * @throws Exception
     */
    List<Document> listAllAppDocumentsByTableName(String tableName, String appId) throws Exception;

    /**
     * 保存
     *
     * @throws Exception
     */
    void save(String tableName, Document doc) throws Exception;
}
