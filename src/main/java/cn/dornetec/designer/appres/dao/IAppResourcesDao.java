/*
 * Persistence contract for application resource entries on top of IBaseDao: counts by app and
 * category, lookup by id, deletion by entity or by comma-separated ids, a save that returns the
 * stored document, and a paged listing as raw documents.
 */
package cn.dornetec.designer.appres.dao;

import cn.dornetec.designer.appres.model.P_AppResourcesEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import org.bson.Document;

public interface IAppResourcesDao extends IBaseDao<P_AppResourcesEntry> {

    long getCountByAppId(String appId) throws Exception;

    long getCountByAppIdAndCategoryId(String appId, String categoryId) throws Exception;

    P_AppResourcesEntry getById(String id) throws Exception;

    int delete(P_AppResourcesEntry obj) throws Exception;

    int deleteByIds(String _ids) throws Exception;

    Document save(P_AppResourcesEntry obj) throws Exception;

    IBasePageBean<Document> listDocsByPage() throws Exception;
}
