package cn.dornetec.designer.knowledge.dao;

import cn.dornetec.designer.knowledge.model.P_KnowledgeDocEntry;
import cn.dornetec.framework.core.base.IBaseDao;
import cn.dornetec.framework.core.base.IBasePageBean;

import java.util.List;

import org.bson.Document;

/**
 * 知识文档Dao接口类
 */
public interface IKnowledgeDocDao extends IBaseDao<P_KnowledgeDocEntry> {

    /**
     * 根据Ids字符串数据进行列表查询
     * @param ids 文档主id的集合
     * @return 列表数据
     * @throws Exception 异常时抛出
     */
    public List<P_KnowledgeDocEntry> listByIds(String ids) throws Exception;

    /**
     * 根据所属文档列表的目录ID来进行列表查询
     * @param nodeId 文档列表目录id
     * @return 文档列表
     * @throws Exception 异常时抛出
     */
    public List<P_KnowledgeDocEntry> listByNodeId(String nodeId) throws Exception;

    /**
     * 根据ID查找文档
     * @param id id标识
     * @return 文档实体对象
     * @throws Exception 异常时抛出
     */
    public P_KnowledgeDocEntry  getById(String id) throws Exception;

    /**
     * 删除文档
     * @param obj 文档实体对象
     * @return 操作结果
     * @throws Exception 异常时抛出
     */
    public int  delete(P_KnowledgeDocEntry obj) throws Exception;

    /**
     *  删除文档
     *  @param  ids 唯一ID标识集合
     *  @return 删除结果
     *  @throws Exception 异常时抛出
     */
    public int deleteByIds(String ids) throws Exception;

    /**
     * 新增或更新文档实体对象
     * @param obj 文档实体对象
     * @return 结果文档
     * @throws Exception 异常时抛出
     */
    public Document save(P_KnowledgeDocEntry obj) throws Exception;

    /**
     * 数据分页列出
     * @return 分页对象
     * @throws Exception 异常时抛出
     */
    public IBasePageBean<P_KnowledgeDocEntry> listByPage() throws Exception;

}
