/*
 * Contract for data-dictionary category documents: find them by appId, document id or categoryId,
 * save them, delete them, and page them by appId or by any Bson filter.
 */
package cn.dornetec.designer.appbasedata.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public interface IAppBaseDataCategoryDao extends IBaseDao<Document> {
    List<Document> listAllCategorys(String appId) throws Exception;

    List<Document> listByIds(String ids) throws Exception;

    Document getById(String id) throws Exception;

    Document getByCategoryId(String categoryId) throws Exception;

    /**
     * In AppBaseDataCategoryDaoImpl, delete also removes every record of the category.
     */
    int delete(Document doc) throws Exception;

    int deleteByIds(String ids) throws Exception;

    int deleteByCategoryId(String categoryId) throws Exception;

    Document save(Document doc) throws Exception;

    IBasePageBean<Document> listByPage(String appId) throws Exception;

    IBasePageBean<Document> listByPage(Bson filters) throws Exception;

    long getCountByAppId(String appId) throws Exception;
}
