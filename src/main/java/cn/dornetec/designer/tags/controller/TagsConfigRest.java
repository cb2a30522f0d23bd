/*
 * Serves two GET endpoints that report service tags for an application, or for all applications
 * when appId is "*". Both endpoints start from the same serviceDao.listTags result and return JSON
 * through ViewUtil. The first reduces that result to distinct tag names. The second groups tags by
 * application, looks up each application's name through appDao, and counts services per tag.
 */
package cn.dornetec.designer.tags.controller;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.dao.IApplicationConfigDao;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.Document;

/**
 * 类说明：标签管理服务
 */
@BeanConfig(appId = "core", beanId = "TagsConfigRest", autowired = true, singleton = true, hotMode = true, beanName = "标签管理服务", beanType = "Controller")
@RestConfig(url = "/rest/core/tags")
public class TagsConfigRest {
    /**
     * Neither DAO is assigned in this class. The bean is declared autowired = true, so both are
     * expected to be set before any endpoint runs.
     */
    IActionUrlConfigDao serviceDao;
    IApplicationConfigDao appDao;

    @RestConfig(configName = "列出指定应用的所有标签(新增服务时选择用)", method = "GET", url = "/list/select")
    @Params({@Param(id = "appId", name = "应用id传入*号表示所有应用", required = true)})
    public DocAndView listTagsForSelect(String appId) throws Exception {
        List<Document> tagDocs = serviceDao.listTags(appId);
        // A HashSet keeps one entry per tag name across all applications, so the output order is
        // not the query order. For example, A (app1), B (app1) and A (app2) give one A and one B.
        Set<String> tagSet = new HashSet<>();
        for (Document doc : tagDocs) {
            tagSet.add(doc.getString("tagName"));
        }
        // The list from the DAO is reused: it is emptied and refilled with documents that carry
        // only tagName.
        tagDocs.clear();
        for (String tagName : tagSet) {
            Document doc = new Document();
            doc.put("tagName", tagName);
            tagDocs.add(doc);
        }
        return ViewUtil.getJsonView(tagDocs);
    }

    @RestConfig(configName = "列出所有标签按标签查看服务时使用", method = "GET", url = "/list/all")
    @Params({@Param(id = "appId", name = "应用id传入*号表示所有应用", required = true)})
    public DocAndView listAllTags(String appId) throws Exception {
        List<Document> tagDocs = serviceDao.listTags(appId);
        // First pass: this builds one document per distinct appId in first-seen order, so each
        // application's name is looked up only once.
        HashSet<String> appSets = new HashSet<>();
        List<Document> appDocs = new ArrayList<>();
        for (Document doc : tagDocs) {
            String tagAppId = doc.getString("appId");
            if (!appSets.contains(tagAppId)) {
                Document appDoc = new Document();
                appDoc.put("appId", tagAppId);
                String appName = "";
                P_ApplicationConfigEntry appConfigObj = appDao.getAppByAppId(tagAppId);
                if (appConfigObj == null) {
                    // When no application exists for the appId, this placeholder name stands in
                    // rather than a null.
                    appName = "应用不存在";
                } else {
                    appName = appConfigObj.getAppName();
                }
                appDoc.put("appName", appName);
                appDocs.add(appDoc);
                appSets.add(tagAppId);
            }
        }
        // Second pass: for each application, the full tag list is rescanned and tags are counted
        // by name. For example, (app1,A), (app1,A), (app1,B) and (app2,A) give app1 A=2, B=1 and
        // app2 A=1.
        for (Document appDoc : appDocs) {
            HashMap<String, Integer> tagMap = new HashMap<>();
            for (Document doc : tagDocs) {
                String tagName = doc.getString("tagName");
                String tagAppId = doc.getString("appId");
                // Matching is case-sensitive here, as appSets above treats appIds.
                if (appDoc.getString("appId").equals(tagAppId)) {
                    if (tagMap.containsKey(tagName)) {
                        int serviceNumber = tagMap.get(tagName) + 1;
                        tagMap.put(tagName, serviceNumber);
                    } else {
                        tagMap.put(tagName, 1);
                    }
                }
            }
            List<Document> tagItemDocs = new ArrayList<>();
            // Each application's tags follow HashMap iteration order, not query order.
            for (String key : tagMap.keySet()) {
                Document tmpDoc = new Document();
                tmpDoc.put("tagName", key);
                tmpDoc.put("serviceNum", tagMap.get(key));
                tagItemDocs.add(tmpDoc);
            }
            appDoc.put("tags", tagItemDocs);
        }
        return ViewUtil.getJsonView(appDocs);
    }
}
