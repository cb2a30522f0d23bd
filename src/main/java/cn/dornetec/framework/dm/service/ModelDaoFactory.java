/*
 * Resolves model configurations, their column definitions and the document DAO that serves each
 * model, using two DAOs fetched once from BeanFactory when the class initializes. Lookups by model
 * id first go through the model-config DAO, and the returned entry's own id is then used to fetch
 * columns or pick the document DAO bean. The JSON helpers turn a model's column list into a flat
 * parameter template.
 */
package cn.dornetec.framework.dm.service;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.dm.dao.IModelColumnConfigDao;
import cn.dornetec.framework.dm.dao.IModelConfigDao;
import cn.dornetec.framework.dm.dao.IModelDocDao;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ModelDaoFactory {
    /**
     * Resolved by bean name at class load, while the column DAO below is resolved by type; every
     * static method shares both instances.
     */
    private static IModelConfigDao modelConfigDao = (IModelConfigDao) BeanFactory.getBean("ModelConfigDao");
    private static IModelColumnConfigDao modelColumnConfigDao = (IModelColumnConfigDao) BeanFactory.getBean(IModelColumnConfigDao.class);

    public static IModelConfigDao getModelConfigDao() {
        return modelConfigDao;
    }

    public static IModelColumnConfigDao getModelColumnConfigDao() {
        return modelColumnConfigDao;
    }

    public static P_ModelConfigEntry getModelConfigById(String id) throws Exception {
        return modelConfigDao.getModelById(id);
    }

    public static P_ModelConfigEntry getModelConfig(String modelId) throws Exception {
        return modelConfigDao.getModelByModelId(modelId);
    }

    /**
     * Gives exactly what getModelConfig gives for the same model id.
     */
    public static P_ModelConfigEntry getEntryModelConfig(String modelId) throws Exception {
        return getModelConfig(modelId);
    }

    /**
     * Two-step lookup: the model id is resolved to a config entry, and that entry's internal id,
     * not the model id, keys the column query; an unknown model yields null rather than an empty
     * list.
     */
    public static List<P_ModelColumnConfigEntry> getModelColumnConfigsByModelId(String modelId) throws Exception {
        P_ModelConfigEntry modelConfigEntry = getModelConfig(modelId);
        if(modelConfigEntry!=null){
            return modelColumnConfigDao.listAllColumns(modelConfigEntry.getId());
        }
        return null;
    }

    /**
     * Takes the config entry's internal id directly and skips the model lookup.
     */
    public static List<P_ModelColumnConfigEntry> getModelColumnConfigsById(String id) throws Exception {
        return modelColumnConfigDao.listAllColumns(id);
    }

    public static IModelDocDao getModelDocDao(String modelId) throws Exception {
        P_ModelConfigEntry modelConfig = modelConfigDao.getModelByModelId(modelId);
        if(modelConfig==null) return null;
        return getModelDocDao(modelConfig);
    }

    /**
     * A non-blank dataModelBeanId always wins; otherwise the bean id is built from the database
     * type and model type, so dbType X with type R gives ModelDocDao.X.R. Type V throws, and any
     * other type leaves beanId empty, so BeanFactory is asked for an empty id.
     */
    public static IModelDocDao getModelDocDao(P_ModelConfigEntry modelConfig) throws Exception {
        IModelDocDao modelDocDao = null;
        String modelType = modelConfig.getModelType();
        String dataModelBeanId = modelConfig.getDataModelBeanId();
        if (StringUtils.isNotBlank(dataModelBeanId)) {
            modelDocDao = (IModelDocDao) BeanFactory.getBean(dataModelBeanId);
        } else {
            String dbType = "";
            String beanId = "";
            if (modelType.equals("E")) {
                dbType = modelConfig.getDbType();
                beanId = ("ModelDocDao." + dbType + "." + modelType);
            } else if (modelType.equals("R")) {
                dbType = modelConfig.getDbType();
                beanId = ("ModelDocDao." + dbType + "." + modelType);
            } else if (modelType.equals("V")) {
                throw new Exception("视图模型(" + modelConfig.getModelId() + ")不支持持久化和查询操作!");
            }
            modelDocDao = (IModelDocDao) BeanFactory.getBean(beanId);
        }
        return modelDocDao;
    }

    /**
     * Builds one JSON object with a key per column id: numeric types give 0, boolean gives true,
     * and anything else gives the column name as a string, blanked when it equals the id ignoring
     * case. A null type counts as string. Example: age of type INT plus subj named Subject gives
     * {"age":0,"subj":"Subject"}; an empty list gives {}.
     */
    public static String modelColumnConfigsToParamsJson(List<P_ModelColumnConfigEntry> modelColumnConfigs) {
        StringBuilder jsonStr = new StringBuilder();
        for (P_ModelColumnConfigEntry obj : modelColumnConfigs) {
            // Braces are added only after the loop, so an empty builder here means this is the
            // first entry and needs no comma.
            if (jsonStr.length() > 0) {
                jsonStr.append(",");
            }
            String fieldName = obj.getColName();
            String fieldId = obj.getColId();
            String classType = "string";
            if (obj.getColType() != null) classType = obj.getColType().toLowerCase();
            if (classType.equalsIgnoreCase("int") || classType.equalsIgnoreCase("long") || classType.equalsIgnoreCase("Double") || classType.equalsIgnoreCase("float") || classType.equalsIgnoreCase("numeric")) {
                jsonStr.append("\"" + fieldId + "\":0");
            } else {
                if (classType.equalsIgnoreCase("boolean")) {
                    jsonStr.append("\"" + fieldId + "\":true");
                } else {
                    if (fieldName.equalsIgnoreCase(fieldId)) {
                        fieldName = "";
                    }
                    jsonStr.append("\"" + fieldId + "\":\"" + fieldName + "\"");
                }
            }
        }
        jsonStr.insert(0, "{").append("}");
        return jsonStr.toString();
    }

    public static String modelColumnConfigsToParamsJson(String modelId) throws Exception {
        List<P_ModelColumnConfigEntry> modelColumnConfigs = getModelColumnConfigsByModelId(modelId);
        // An unknown model produces an empty object instead of null.
        if (modelColumnConfigs == null) return "{}";
        return modelColumnConfigsToParamsJson(modelColumnConfigs);
    }

}
