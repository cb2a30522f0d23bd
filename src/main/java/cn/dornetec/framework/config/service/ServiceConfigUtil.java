/*
 * Builds a sample JSON body for an API from its input-parameter configuration tree. Both
 * getApiInParamsJson overloads create an empty Document, fill it through the recursive
 * parserInParamsToJson and turn it into JSON. The id overload first loads the API config from the
 * DAO to get its parameter list.
 */
package cn.dornetec.framework.config.service;

import cn.dornetec.framework.config.dao.IActionUrlConfigDao;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.config.model.P_ActionUrlParamsConfigEntry;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class ServiceConfigUtil {
    public static String getApiInParamsJson(String id) throws Exception {
        IActionUrlConfigDao actionUrlConfigDao = (IActionUrlConfigDao) BeanFactory.getBean(IActionUrlConfigDao.class);
        P_ActionUrlConfigEntry apiConfig = actionUrlConfigDao.getRestById(id);
        List<P_ActionUrlParamsConfigEntry> paramsList = apiConfig.getParamsBeans();
        Document resultDoc = new Document();
        parserInParamsToJson(paramsList, resultDoc);
        return JsonUtil.doc2Json(resultDoc);
    }

    public static String getApiInParamsJson(List<P_ActionUrlParamsConfigEntry> paramsList) throws Exception {
        Document resultDoc = new Document();
        parserInParamsToJson(paramsList, resultDoc);
        return JsonUtil.doc2Json(resultDoc);
    }

    /**
     * Example: parameters name:string, age:number and tags:array with child id:string give
     * {"name":"","age":0,"tags":[{"id":""}]}; location and type names are compared ignoring case.
     */
    public static void parserInParamsToJson(List<P_ActionUrlParamsConfigEntry> paramsList, Document resultDoc) throws Exception {
        for (P_ActionUrlParamsConfigEntry paramsConfig : paramsList) {
            String fieldId = paramsConfig.getFieldId();
            String fieldType = paramsConfig.getFieldType();
            String location = paramsConfig.getIn();
            // Parameters in the head, url or path locations, and hidden ones, are left out, so
            // only body fields remain.
            if (location.equalsIgnoreCase("head") || location.equalsIgnoreCase("url") || location.equalsIgnoreCase("path") || paramsConfig.getHidden()) {
                continue;
            }
            // Object fields become a nested document filled from their children, and array fields
            // a list holding one template document built from the children. Other types get a
            // placeholder: 0 for number, true for boolean and an empty string otherwise.
            if (fieldType.equalsIgnoreCase("object")) {
                Document subDocItem=new Document();
                resultDoc.put(fieldId, subDocItem);
                List<P_ActionUrlParamsConfigEntry> subParamsList = paramsConfig.getChildren();
                parserInParamsToJson(subParamsList, subDocItem);
            } else if (fieldType.equalsIgnoreCase("array")) {
                List<P_ActionUrlParamsConfigEntry> subParamsList = paramsConfig.getChildren();
                List<Document> subDocs = new ArrayList<>();
                resultDoc.put(fieldId, subDocs);
                Document subDocItem=new Document();
                subDocs.add(subDocItem);
                parserInParamsToJson(subParamsList, subDocItem);
            } else {
                if (fieldType.equalsIgnoreCase("number")) {
                    resultDoc.put(fieldId, 0);
                } else if (fieldType.equalsIgnoreCase("boolean")) {
                    resultDoc.put(fieldId, true);
                } else {
                    resultDoc.put(fieldId, "");
                }
            }
        }
    }

}
