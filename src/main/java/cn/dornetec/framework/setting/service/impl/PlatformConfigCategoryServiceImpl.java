/*
 * Builds the data for the platform configuration screen from two DAOs: category nodes under the
 * fixed category id core.platformConfig, and config entries whose categoryId equals a node's
 * nodeId. listLeftCategoryMenu turns the children of root into menu Documents. listDefaultConfig
 * takes a clicked node and summarises the entries of each of its children. listDefaultConfigDetail
 * returns the entries of one node, and getCustomCategory finds the type 2 node or creates and
 * saves it under root.
 */
package cn.dornetec.framework.setting.service.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.SerialNumberUtil;
import cn.dornetec.framework.setting.dao.IPlatformConfigCategoryDao;
import cn.dornetec.framework.setting.dao.IPlatformConfigDao;
import cn.dornetec.framework.setting.model.P_PlatformConfigEntry;
import cn.dornetec.framework.setting.model.PlatformConfigCategoryEntry;
import cn.dornetec.framework.setting.service.IPlatformConfigCategoryService;

import com.mongodb.client.model.Filters;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "PlatformConfigCategoryService", beanName = "平台配置分类管理Service", beanType = "Service")
public class PlatformConfigCategoryServiceImpl implements IPlatformConfigCategoryService {
    //平台配置类别Dao
    private IPlatformConfigCategoryDao platformConfigCategoryDao;

    //平台配置Dao
    private IPlatformConfigDao platformConfigDao;

    @Override
    public List<Document> listLeftCategoryMenu() throws Exception {
        //左侧bean分类ID
        String categoryId = "core.platformConfig";
        String nodeId = "root";
        // Only the children of root are requested; each category node becomes one menu Document,
        // in the order the DAO returns them.
        List<PlatformConfigCategoryEntry> categoryList = platformConfigCategoryDao.listSubNodesByNodeId(categoryId, nodeId, 1);
        List<Document> menuList = categoryList.stream().map(platformConfigCategory -> {
            Document menu = new Document();
            menu.put("label", platformConfigCategory.getNodeText());
            menu.put("nodeId", platformConfigCategory.getNodeId());
            // Every item is flagged as a leaf, whether or not the node has children of its own;
            // those children are listed by listDefaultConfig using the nodeId put here.
            menu.put("isLeaf", true);
            menu.put("id", platformConfigCategory.getId());
            return menu;
        }).collect(Collectors.toCollection(LinkedList::new));
        return menuList;
    }

    @Override
    public List<Document> listDefaultConfig(String nodeId) throws Exception {
        //左侧bean分类ID
        String categoryId = "core.platformConfig";
        List<Document> defaultConfigList = new LinkedList<>();
        // The nodeId received here is a parent; the loop builds one summary Document for each of
        // its child categories, not for the node itself.
        List<PlatformConfigCategoryEntry> categoryList = platformConfigCategoryDao.listSubNodesByNodeId(categoryId, nodeId, 1);
        for (PlatformConfigCategoryEntry platformConfigCategory : categoryList) {
            String subNodeId = platformConfigCategory.getNodeId();
            List<P_PlatformConfigEntry> subPlatformConfigList = platformConfigDao.listByFilters(Filters.eq("categoryId", subNodeId));
            // completed counts the entries with a non-blank configValue, and one filled entry is
            // enough. Example: three entries valued "", " " and "x" give count 1 and completed
            // true.
            long count = subPlatformConfigList.stream().filter(p_platformConfigEntry -> StringUtils.isNotBlank(p_platformConfigEntry.getConfigValue())).count();
            Document resDoc = new Document();
            resDoc.put("id", platformConfigCategory.getId());
            resDoc.put("nodeId", platformConfigCategory.getNodeId());
            resDoc.put("nodeText", platformConfigCategory.getNodeText());
            String description = "未配置";
            // Only the first entry, in DAO order, feeds the description. A child with no entries
            // keeps 未配置, and a first entry whose fieldType is password (any case) shows ******
            // instead of its value.
            if (!subPlatformConfigList.isEmpty()) {
                description = subPlatformConfigList.get(0).getConfigValue();
                if (subPlatformConfigList.get(0).getFieldType().equalsIgnoreCase("password")) {
                    description = "******";
                }
            }
            resDoc.put("description", description);
            resDoc.put("completed", count > 0);
            defaultConfigList.add(resDoc);
        }
        return defaultConfigList;
    }


    @Override
    public List<P_PlatformConfigEntry> listDefaultConfigDetail(String nodeId) throws Exception {
        // Entries are matched by categoryId equal to the given nodeId, the same link
        // listDefaultConfig uses for each child node.
        return platformConfigDao.listByFilters(Filters.eq("categoryId", nodeId));
    }

    @Override
    public PlatformConfigCategoryEntry getCustomCategory() throws Exception {
        //获得自定义分类
        Bson filters = Filters.eq("type", 2);
        // The custom node is looked up by type 2 alone, since its nodeId is a generated serial
        // number that callers cannot know in advance.
        PlatformConfigCategoryEntry customCategory = platformConfigCategoryDao.getCategoryByFilters(filters);
        if (Objects.isNull(customCategory)) {
            //保存自定义分类到数据库中
            String categoryId = "core.platformConfig";
            customCategory = new PlatformConfigCategoryEntry();
            customCategory.setCategoryId(categoryId);
            // The nodeId comes from SerialNumberUtil under core and category, so each newly
            // created custom node gets a new serial rather than a fixed id.
            String serialNumber = SerialNumberUtil.getNewSerialNumber("core", "category");
            customCategory.setNodeId(serialNumber);
            customCategory.setNodeText("用户自定义配置");
            customCategory.setParentNodeId("root");
            customCategory.setSort(1001);
            customCategory.setType(2);
            // Saving before returning lets later calls find this node through the type 2 filter,
            // instead of building another one.
            platformConfigCategoryDao.save(customCategory);
        }
        return customCategory;
    }
}
