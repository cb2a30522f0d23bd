/*
 * Service contract behind the platform configuration screen. It lists the top-level category menu
 * and summarises the config entries beneath the children of a chosen node. It also returns the
 * full entries of one category node, and gets or creates the node that holds user-defined
 * settings.
 */
package cn.dornetec.framework.setting.service;

import cn.dornetec.framework.setting.model.P_PlatformConfigEntry;
import cn.dornetec.framework.setting.model.PlatformConfigCategoryEntry;

import java.util.List;

import org.bson.Document;

public interface IPlatformConfigCategoryService {
    /**
     * 左侧分类树
     *
     * @return
     */
    public List<Document> listLeftCategoryMenu() throws Exception;

    /**
     * 左侧分类树子分类默认配置
     *
     * @param nodeId
     * @return
     */
    public List<Document> listDefaultConfig(String nodeId) throws Exception;

    /**
     * 某一个分类下配置项的默认值展示
     *
     * @param nodeId
     * @return
     */
    public List<P_PlatformConfigEntry> listDefaultConfigDetail(String nodeId) throws Exception;

    /**
     * 获得自定义分类节点
     *
     * @return
     */
    public PlatformConfigCategoryEntry getCustomCategory() throws Exception;
}
