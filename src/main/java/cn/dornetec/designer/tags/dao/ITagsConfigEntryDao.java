/*
 * Declares the tags DAO contract. Unlike the procedure DAO, it does not extend IBaseDao. It offers
 * no filter queries, and listByPage takes no filter.
 */
package cn.dornetec.designer.tags.dao;

import cn.dornetec.designer.tags.model.P_TagsConfigEntry;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

/**
 * ITagsConfigEntryDao类说明：
 * P_TagsConfigEntryDao数据库接口类基础方法接口
 */
public interface ITagsConfigEntryDao {
    List<P_TagsConfigEntry> listByIds(String ids) throws Exception;

    P_TagsConfigEntry getById(String id) throws Exception;

    int delete(P_TagsConfigEntry obj) throws Exception;

    int deleteByIds(String ids) throws Exception;

    Document save(P_TagsConfigEntry obj) throws Exception;

    IBasePageBean<P_TagsConfigEntry> listByPage() throws Exception;
}
