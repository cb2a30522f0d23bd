package cn.dornetec.designer.category.dao;

import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

/**
 * <li>文件名称: 分类dao接口定义</li>
 */
public interface ICategoryTypeDao extends IBaseDao<Document> {
    /**
     * 返回所有的分类类型
     *
     * @return -所有的分类定义
     * @throws Exception -
     */
    List<Document> listAllTypes() throws Exception;

    /**
     * 根据ID数组返回分类定义列表
     *
     * @param ids -
     * @return -
     * @throws Exception -
     */
    List<Document> listByIds(String ids) throws Exception;

    /**
     * 根据ObjectId返回分类定义
     *
     * @param id -
     * @return -
     * @throws Exception -
     */
    Document getById(String id) throws Exception;

    /**
     * Deleting a type first removes all tree nodes that share its categoryId.
     */
    int delete(Document doc) throws Exception;

    /**
     * Returns how many types were found for the ids; each is deleted along with its tree nodes.
     */
    int deleteByIds(String ids) throws Exception;

    /**
     * Returns 0 when no type has this categoryId.
     */
    int deleteByCategoryId(String categoryId) throws Exception;

    /**
     * 保存分类树实例
     *
     * @param doc -
     * @return -
     * @throws Exception -
     */
    Document save(Document doc) throws Exception;

    IBasePageBean<Document> listByPage() throws Exception;
}
