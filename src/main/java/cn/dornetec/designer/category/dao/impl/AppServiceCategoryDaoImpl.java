/*
 * Stores application service category nodes as mapped entries in MongoDB, each tied to a tree by
 * categoryId and to its parent by parentNodeId. Simple lookups and saves delegate straight to
 * MongoUtil. The two regex child queries can also be narrowed to the request's applicationId
 * unless it is "home". Name and node-id translation build the tree id as appId plus
 * ".ServiceCategory", and node deletion walks the subtree depth first.
 */
package cn.dornetec.designer.category.dao.impl;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.regex;

import cn.dornetec.designer.category.dao.IAppServiceCategoryDao;
import cn.dornetec.designer.category.model.AppServiceCategoryEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoFiltersUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * <li>文件名称: AppServiceCategoryDaoImpl.java</li>
 */
@BeanConfig(appId = "core",
        beanId = "AppServiceCategoryDao",
        beanName = "应用服务分类Dao",
        beanType = "Dao",
        autowired = false,
        singleton = true,
        hotMode = true)
public class AppServiceCategoryDaoImpl extends MongoBaseDao<AppServiceCategoryEntry>
        implements IAppServiceCategoryDao {

    @Override
    public List<AppServiceCategoryEntry> listByIds(String ids) throws Exception {
        return MongoUtil.listBeansByIds(getCollection(), ids, AppServiceCategoryEntry.class);
    }

    @Override
    public AppServiceCategoryEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, AppServiceCategoryEntry.class);
    }

    @Override
    public Document save(AppServiceCategoryEntry obj) throws Exception {
        return MongoUtil.save(getCollection(), obj);
    }

    @Override
    public List<AppServiceCategoryEntry> regexListSubNodesByNodeId(String categoryId, String nodeId, String appId,
            int system) throws Exception {
        // The applicationId comes from the current request, not from a parameter. categoryId is
        // handed to regex unanchored and unquoted, so it matches any stored categoryId that
        // contains a match of that pattern.
        String applicationId = RequestUtil.getString("applicationId");
        Bson filters = and(regex("categoryId", categoryId), eq("parentNodeId", nodeId),
                eq("appId", appId), eq("system", system));
        // Scoping by application is skipped for the "home" application and whenever system is 1.
        // The anchored, quoted pattern matches the whole stored value literally: "a.b" matches
        // only "a.b", not "axb" or "a.bc".
        if (!"home".equals(applicationId) && system != 1) {
            filters = and(regex("applicationId", "^" + Pattern.quote(applicationId) + "$"), filters);
        }
        return MongoUtil.listBeans(getCollection(), filters, "sort", 1, AppServiceCategoryEntry.class);
    }

    @Override
    public boolean regexIsExistSubNode(String categoryId, String nodeId, String appId, int system) throws Exception {
        String applicationId = RequestUtil.getString("applicationId");
        Bson filters = and(regex("categoryId", categoryId),
                eq("parentNodeId", nodeId), eq("appId", appId), eq("system", system));
        // Unlike the listing above, this scoping ignores system, so system entries are also
        // narrowed to the request's application unless it is "home".
        if (!"home".equals(applicationId)) {
            filters = and(regex("applicationId", "^" + Pattern.quote(applicationId) + "$"), filters);
        }
        AppServiceCategoryEntry doc = MongoUtil.getBean(getCollection(), filters, AppServiceCategoryEntry.class);
        // Returns true only when no matching child document is found, and false when at least one
        // exists.
        if (doc == null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<AppServiceCategoryEntry> listSubNodesByNodeId(String categoryId, String nodeId) throws Exception {
        Bson filters = and(eq("categoryId", categoryId), eq("parentNodeId", nodeId));
        return MongoUtil.listBeans(getCollection(), filters, "sort", 1, AppServiceCategoryEntry.class);
    }

    @Override
    public boolean isLeafNode(String categoryId, String nodeId) throws Exception {
        Bson filters = and(eq("categoryId", categoryId), eq("parentNodeId", nodeId));
        AppServiceCategoryEntry doc = MongoUtil.getBean(getCollection(), filters, AppServiceCategoryEntry.class);
        // A node is a leaf when no entry in the same tree names it as parent; one hit is enough,
        // so no count is taken.
        if (doc == null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public AppServiceCategoryEntry getByNodeId(String categoryId, String nodeId) throws Exception {
        Bson filters = and(eq("categoryId", categoryId), eq("nodeId", nodeId));
        return MongoUtil.getBean(getCollection(), filters, AppServiceCategoryEntry.class);
    }

    @Override
    public int deleteByNodeId(String categoryId, String nodeId) throws Exception {
        // Children are deleted recursively before the node itself, so the whole subtree goes depth
        // first. The returned count comes only from this node's own delete, not from its
        // descendants.
        List<AppServiceCategoryEntry> subNodes = listSubNodesByNodeId(categoryId, nodeId);
        for (AppServiceCategoryEntry subNode : subNodes) {
            deleteByNodeId(categoryId, subNode.getNodeId());
        }

        Bson filters = and(eq("categoryId", categoryId), eq("nodeId", nodeId));
        return MongoUtil.deleteByFilters(getCollection(), filters);
    }

    @Override
    public int deleteByIds(String ids) throws Exception {
        return MongoUtil.deleteByIds(getCollection(), ids);
    }

    @Override
    public long getCountByCategoryId(String categoryId) throws Exception {
        Bson filters = eq("categoryId", categoryId);
        return MongoUtil.getCount(getCollection(), filters);
    }

    @Override
    public String getCategoryNameById(String appId, String nodeIds) throws Exception {
        // Blank input short-circuits to an empty string without touching the database.
        if (StringUtils.isBlank(nodeIds)) {
            return "";
        }
        String categoryId = appId + ".ServiceCategory";
        String[] categoryIdArray = StringUtils.split(nodeIds, ",");
        List<Bson> bsonArray = new ArrayList<>();
        for (String nodeId : categoryIdArray) {
            if (StringUtils.isNotBlank(categoryId)) {
                Bson filter = eq("nodeId", nodeId);
                bsonArray.add(filter);
            }
        }
        // Example: appId "crm" and nodeIds "a,b" give categoryId "crm.ServiceCategory" and the
        // filter (nodeId a or nodeId b) and that categoryId. Names are joined with commas in the
        // order the documents come back, not the input order, and ids with no match are dropped.
        Bson filters = MongoFiltersUtil.getOrBsonByBsonArray(bsonArray);
        filters = Filters.and(filters, Filters.eq("categoryId", categoryId));
        List<Document> docs = MongoUtil.listDocs(getCollection(), filters);
        StringBuilder nameStr = new StringBuilder();
        for (Document doc : docs) {
            if (nameStr.length() > 0) {
                nameStr.append(",");
            }
            // A document without nodeText gives null, which StringBuilder appends as the text
            // "null".
            nameStr.append(doc.getString("nodeText"));
        }
        return nameStr.toString();
    }

    @Override
    public String getNodeIdByNodeText(String appId, String nodeText) throws Exception {
        if (StringUtils.isBlank(nodeText)) {
            return "";
        }
        String categoryId = appId + ".ServiceCategory";
        Bson filters = and(eq("nodeText", nodeText), eq("categoryId", categoryId));
        // If several nodes share the text, only the first matching document is used; no match
        // yields an empty string.
        Document doc = MongoUtil.getDoc(getCollection(), filters);
        String nodeId = "";
        if (doc != null) {
            nodeId = doc.getString("nodeId");
        }
        return nodeId;
    }

    @Override
    public List<AppServiceCategoryEntry> listAllByCategoryId(String categoryId) throws Exception {
        Bson filters = eq("categoryId", categoryId);
        return MongoUtil.listBeans(getCollection(), filters, AppServiceCategoryEntry.class);
    }
}
