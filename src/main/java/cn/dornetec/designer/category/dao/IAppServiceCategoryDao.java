package cn.dornetec.designer.category.dao;

import cn.dornetec.designer.category.model.AppServiceCategoryEntry;
import cn.dornetec.framework.core.base.IBaseDao;

import java.util.List;

import org.bson.Document;

/**
 * Persistence for application service category nodes. Nodes link to their parent through
 * parentNodeId within one categoryId.
 */
public interface IAppServiceCategoryDao extends IBaseDao<AppServiceCategoryEntry> {
    List<AppServiceCategoryEntry> listByIds(String ids) throws Exception;

    List<AppServiceCategoryEntry> listAllByCategoryId(String categoryId) throws Exception;

    /**
     * The implementation returns true when no child of nodeId exists in categoryId, and false
     * otherwise.
     */
    boolean isLeafNode(String categoryId, String nodeId) throws Exception;

    AppServiceCategoryEntry getById(String id) throws Exception;

    AppServiceCategoryEntry getByNodeId(String categoryId, String nodeId) throws Exception;

    int deleteByIds(String ids) throws Exception;

    /**
     * Removes the node together with all its descendants in the same categoryId.
     */
    int deleteByNodeId(String categoryId, String nodeId) throws Exception;

    Document save(AppServiceCategoryEntry entry) throws Exception;

    long getCountByAppId(String AppId) throws Exception;

    long getCountByCategoryId(String categoryId) throws Exception;

    List<AppServiceCategoryEntry> listSubNodesByNodeId(String categoryId, String nodeId) throws Exception;

    /**
     * 带状态信息的根据分类节点ID
     *
     * @param categoryId
     * @param nodeId
     * @param appId
     * @param system
     * @return
     * @throws Exception
     */
    List<AppServiceCategoryEntry> regexListSubNodesByNodeId(String categoryId, String nodeId, String appId, int system)
            throws Exception;

    /**
     * 带状态信息的根据分类节点ID
     *
     * @param categoryId
     * @param nodeId
     * @param appId
     * @param system
     * @return
     * @throws Exception
     */
    boolean regexIsExistSubNode(String categoryId, String nodeId, String appId, int system) throws Exception;

    /**
     * 根据类型ID获取类型中文名称
     *
     * @param appId
     * @param nodeIds
     * @return 类型中文名
     * @throws Exception -
     */
    String getCategoryNameById(String appId, String nodeIds) throws Exception;

    /**
     * 根据名称获取分类类型ID
     *
     * @param appId
     * @param nodeText
     * @return 分类节点ID
     * @throws Exception -
     */
    String getNodeIdByNodeText(String appId, String nodeText) throws Exception;
}
