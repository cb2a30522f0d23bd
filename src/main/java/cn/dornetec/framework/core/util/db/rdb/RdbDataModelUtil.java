/*
 * Static helpers that read and write records of a configured data model as BSON Documents or
 * beans. Each data method looks up the model's DAO through ModelDaoFactory by model id and hands
 * the call on, with DocumentUtil converting between beans and Documents where a Class is given.
 * The delete helpers first read the model's key column from its config and refuse records whose
 * key value is blank. The convert and create helpers load the model config and its column configs,
 * then rename alias keys to column ids and add associated-table data through
 * ColumnAliasIdTransform and BusinessModelDataParser.
 */
package cn.dornetec.framework.core.util.db.rdb;

import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.dm.dao.IModelDocDao;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.BusinessModelDataParser;
import cn.dornetec.framework.dm.service.ColumnAliasIdTransform;
import cn.dornetec.framework.dm.service.ModelDaoFactory;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * 模型数据操作帮助类
 *
 */
public class RdbDataModelUtil {

    /**
     * 保存数据到模型中
     *
     * @param modelId
     * @param docs
     * @return 保存成功的条数
     * @throws Exception 模型id不存在时抛出
     */
    public static int save(String modelId, List<Document> docs) throws Exception {
        // Counts only the docs for which dao.save returned a non-null Document; a null return is
        // treated as not saved rather than as an error, and an empty list returns 0 once the DAO
        // is found.
        int i = 0;
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        // An unknown model id yields no DAO here, and the exception is thrown before any doc is
        // saved.
        if (dao == null) {
            throw new Exception("数据模型id不存在:" + modelId);
        }
        // Docs are saved one by one, so an exception on a later doc propagates after earlier saves
        // have already been sent, and their count is not returned.
        for (Document doc : docs) {
            Document returnDoc = dao.save(modelId, doc);
            if (returnDoc != null) {
                i++;
            }
        }
        return i;
    }

    /**
     * 保存数据到模型中
     *
     * @param modelId
     * @param doc
     * @return 保存成功的条数
     * @throws Exception
     */
    public static int save(String modelId, Document doc) throws Exception {
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        // The DAO result becomes 1 when a Document comes back and 0 when it is null.
        Document returnDoc = dao.save(modelId, doc);
        if (returnDoc == null) {
            return 0;
        }
        return 1;
    }

    /**
     * 保存javabean数据到模型中
     *
     * @param modelId
     * @param obj
     * @return 保存成功的条数
     * @throws Exception
     */
    public static int save(String modelId, Object obj) throws Exception {
        // The bean is turned into a Document first so it goes through the Document overload.
        Document doc = DocumentUtil.bean2Doc(obj);
        return save(modelId, doc);
    }

    /**
     * 删除doc对象中键值指定的数据
     *
     * @param modelId 模型id
     * @throws Exception
     */
    public static int delete(String modelId, Document doc) throws Exception {
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        // The key column name comes from the model config; the doc must hold a non-blank value
        // under that name.
        String keyId = modelConfig.getKeyId();
        String keyValue = DocumentUtil.getString(doc, keyId);
        // A null, empty or whitespace key value logs a message and returns 0 without calling the
        // DAO.
        if (StringUtils.isBlank(keyValue)) {
            LogUtil.info("错误:删除模型中的数据时doc对像中的" + keyId + "的值不能为空!");
            return 0;
        }
        // The count returned is whatever the DAO reports for this doc.
        return dao.delete(modelId, doc);
    }

    /**
     * 删除doc中的id键值指定的数据，任一doc缺少键值时返回0
     *
     * @param modelId 模型id
     * @throws Exception
     */
    public static int delete(String modelId, List<Document> docs) throws Exception {
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        String keyId = modelConfig.getKeyId();
        int i = 0;
        // Every doc is validated before anything is deleted, so one bad doc deletes nothing; for
        // example, with three docs where the third has a blank key, the call returns 0 and no
        // delete runs.
        for (Document doc : docs) {
            String keyValue = DocumentUtil.getString(doc, keyId);
            if (StringUtils.isBlank(keyValue)) {
                LogUtil.info("错误:删除模型中的数据时doc对像中的" + keyId + "主键值不能为空!");
                return 0;
            }
        }
        // Second pass: the per-doc delete counts are summed into the result.
        for (Document doc : docs) {
            i += dao.delete(modelId, doc);
        }
        return i;
    }

    /**
     * 删除对象keyid指定的数据
     *
     * @param modelId 模型id
     * @throws Exception
     */
    public static int delete(String modelId, Object obj) throws Exception {
        // Conversion to a Document means the bean's key field goes through the same blank-key
        // check.
        return delete(modelId, DocumentUtil.bean2Doc(obj));
    }

    /**
     * 根据sql的where语句删除模型数据(带参数过滤)
     *
     * @param modelId
     * @param sqlWhere  sql语句的where语句（不包含where关键字）
     * @param params
     * @return 删除的条数
     * @throws Exception
     */
    public static int deleteBySqlWhere(String modelId, String sqlWhere, Object... params) throws Exception {
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        // The where text has no "where" keyword; params are passed through to the DAO unchanged.
        return dao.deleteByFilters(modelId, sqlWhere, params);
    }


    /**
     * 根据键值删除
     *
     * @param modelId
     * @param keyValue 键值
     * @return 删除的条数
     * @throws Exception
     */
    public static int deleteByKeyValue(String modelId, String keyValue) throws Exception {
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        return dao.deleteByIds(modelId, keyValue);
    }

    /**
     * 根据键值获取数据
     *
     * @param modelId
     * @param keyValue 键值
     * @return 符合条件的数据对象
     * @throws Exception
     */
    public static Document getByKeyValue(String modelId, String keyValue) throws Exception {
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        return dao.getById(modelId, keyValue);
    }

    /**
     * 根据键值获取数据
     *
     * @param modelId
     * @param keyValue 键值
     * @return 符合条件的数据对象
     * @throws Exception
     */
    public static <T> T getByKeyValue(String modelId, String keyValue, Class<T> clazz) throws Exception {
        // The Document is fetched by key, then mapped onto clazz by DocumentUtil.
        Document doc = getByKeyValue(modelId, keyValue);
        return DocumentUtil.doc2Bean(doc, clazz);
    }

    /**
     * 根据sql的where语句查询模型对象(带参数过滤)
     *
     * @param modelId
     * @param sqlWhere sql语句的where语句（不包含where关键字）
     * @param params
     * @return 符合条件的数据对象
     * @throws Exception
     */
    public static Document getBySqlWhere(String modelId, String sqlWhere, Object... params) throws Exception {
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        return dao.getByFilters(modelId, sqlWhere, params);
    }

    /**
     * 根据sql的where语句查询模型对象(带参数过滤)
     *
     * @param modelId
     * @param sqlWhere
     * @param params
     * @return 返回符合条件的对象
     * @throws Exception
     */
    public static <T> T getBySqlWhere(String modelId, String sqlWhere, Class<T> clazz, Object... params) throws Exception {
        // In this overload the Class comes before the varargs, so every argument after clazz is a
        // query parameter.
        Document doc = getBySqlWhere(modelId, sqlWhere, params);
        return DocumentUtil.doc2Bean(doc, clazz);
    }

    /**
     * 查询所有数据
     *
     * @param modelId
     * @return
     * @throws Exception
     */
    public static List<Document> listAll(String modelId) throws Exception {
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        return dao.listAll(modelId);
    }

    /**
     * 查询所有数据
     *
     * @param modelId
     * @return
     * @throws Exception
     */
    public static <T> List<T> listAll(String modelId, Class<T> clazz) throws Exception {
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        // All Documents are loaded first and then mapped to clazz in one docs2Beans call.
        List<Document> docs = dao.listAll(modelId);
        return DocumentUtil.docs2Beans(docs, clazz);
    }

    /**
     * 根据sql的where语句查询集合对象(带参数过滤)
     *
     * @param modelId
     * @param sqlWhere
     * @param params
     * @return 返回符合条件的集合对象
     * @throws Exception
     */
    public static List<Document> listBySqlWhere(String modelId, String sqlWhere, Object... params) throws Exception {
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        return dao.listByFilters(modelId, sqlWhere, params);
    }

    /**
     * 根据sql的where语句查询集合对象(带参数过滤)
     *
     * @param modelId
     * @param sqlWhere
     * @param params
     * @return 返回符合条件的集合对象
     * @throws Exception
     */
    public static <T> List<T> listBySqlWhere(String modelId, String sqlWhere, Class<T> clazz, Object... params) throws Exception {
        List<Document> docs = listBySqlWhere(modelId, sqlWhere, params);
        return DocumentUtil.docs2Beans(docs, clazz);
    }

    /**
     * 分页查询数据
     *
     * @param modelId
     * @param sqlWhere    过滤条件（where 语句）
     * @param orderBy    排序字段
     * @param sortDirection 排序方向 asc或desc
     * @param pageNo
     * @param pageSize
     * @return 符合条件分页的数据返回
     * @throws Exception
     */
    public static IBasePageBean<Document> listByPage(String modelId, String sqlWhere, String orderBy, String sortDirection, int pageNo, int pageSize, Object... params) throws Exception {
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        // Paging and sorting values are passed through unchanged; their meaning is decided by the
        // DAO.
        return dao.listByPage(modelId, sqlWhere, orderBy, sortDirection, pageNo, pageSize, params);
    }

    /**
     * 使用dataparser转换document
     *
     * @param modelId 模型id
     * @param doc     从数据库查询出的原始数据
     * @return
     * @throws Exception
     */
    public static Document convertDoc(String modelId, Document doc) throws Exception {
        // A null doc returns null before the config lookup, so an unknown model id is not reported
        // for null input.
        if (doc == null) {
            return null;
        }
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        if (modelConfig == null) {
            throw new Exception("数据模型不存在(" + modelId + ")");
        }
        List<P_ModelColumnConfigEntry> modelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
        String dataJsonPath = modelConfig.getDataJsonPath();
        // When the model has a data JSON path, the records sit nested inside doc at that path:
        // they are read out as a list, converted by the list overload, and written back at the
        // same path; otherwise doc itself is treated as one record.
        if (StringUtils.isNotBlank(dataJsonPath)) {
            List<Document> docs = DocumentUtil.readDocumentsByJsonPathValue(doc, dataJsonPath);
            convertDoc(modelId, docs);
            DocumentUtil.setPathValue(doc, dataJsonPath, docs);
        } else {
            //转换别名为列名
            ColumnAliasIdTransform.readAliasIdToColId(doc, modelColumnConfigs);
            //处理关联表数据
            BusinessModelDataParser.getAssociateData(modelConfig, modelColumnConfigs, doc);
        }
        return doc;
    }

    /**
     * 使用dataparser转换数据库中查询的原始document（支持关联表）
     *
     * @param modelId
     * @param docs
     * @return
     * @throws Exception
     */
    public static List<Document> convertDoc(String modelId, List<Document> docs) throws Exception {
        // A null or empty list is returned as is, before the model config is checked.
        if (docs == null || docs.size() == 0) {
            return docs;
        }
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        if (modelConfig == null) {
            throw new Exception("数据模型不存在(" + modelId + ")");
        }
        // Column configs are fetched once and applied to the whole list in one call per step.
        List<P_ModelColumnConfigEntry> modelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
        //转换别名为列名
        ColumnAliasIdTransform.readAliasIdToColId(docs, modelColumnConfigs);
        //处理关联表数据
        BusinessModelDataParser.getAssociateData(modelConfig, modelColumnConfigs, docs);
        return docs;
    }


    /**
     * 使用dataparser转换bean（支持关联表）
     *
     * @param modelId
     * @param bean
     * @return
     * @throws Exception
     */
    public static <T> T convertBean(String modelId, Object bean, Class<T> clazz) throws Exception {
        if (bean == null) {
            return null;
        }
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        if (modelConfig == null) {
            throw new Exception("数据模型不存在(" + modelId + ")");
        }
        List<P_ModelColumnConfigEntry> modelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
        // The bean becomes a Document so the Document-based transforms apply; the result is then
        // mapped to clazz, which need not be the bean's own class.
        Document doc = DocumentUtil.bean2Doc(bean);
        //转换别名为列名
        ColumnAliasIdTransform.readAliasIdToColId(doc, modelColumnConfigs);
        //处理关联表数据
        BusinessModelDataParser.getAssociateData(modelConfig, modelColumnConfigs, doc);
        return DocumentUtil.doc2Bean(doc, clazz);
    }

    /**
     * 使用dataparser转换bean（支持关联表）
     *
     * @param modelId
     * @param beans
     * @return
     * @throws Exception
     */
    public static <T> List<T> convertBean(String modelId, List<T> beans, Class<T> clazz) throws Exception {
        // A null or empty list returns the input without checking the model config.
        if (beans == null || beans.size() < 1) {
            return beans;
        }
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        if (modelConfig == null) {
            throw new Exception("数据模型不存在(" + modelId + ")");
        }
        List<P_ModelColumnConfigEntry> modelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
        // The beans are converted together, transformed as Documents, then mapped back to clazz as
        // a new list.
        List<Document> docs = DocumentUtil.beans2Docs(beans);
        //转换别名为列名
        ColumnAliasIdTransform.readAliasIdToColId(docs, modelColumnConfigs);
        //处理关联表数据
        BusinessModelDataParser.getAssociateData(modelConfig, modelColumnConfigs, docs);
        return DocumentUtil.docs2Beans(docs, clazz);
    }


    /**
     * 创建一个新的doc文档，包含模型所有字段(有别名时使用别名)且值为空字符串
     *
     * @param modelId 模型id
     * @return 返回创建的doc对象
     * @throws Exception
     */
    public static Document createNewDoc(String modelId) throws Exception {
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        if (modelConfig == null) {
            throw new Exception("数据模型不存在(" + modelId + ")");
        }
        Document doc = new Document();
        // Associated-table data is added after the loop, once every column key has been put in.
        List<P_ModelColumnConfigEntry> modelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
        for (P_ModelColumnConfigEntry columnConfig : modelColumnConfigs) {
            String aliasId = columnConfig.getAliasId();
            String colId = columnConfig.getColId();
            // The key is the alias when it is non-blank, else the column id; for example, colId
            // "user_name" with alias "userName" gives key "userName", and with a blank alias gives
            // "user_name".
            if (StringUtils.isNotBlank(aliasId)) {
                colId = aliasId;
            }
            // Each key starts as an empty string; if two columns map to the same key, the later
            // put overwrites the earlier one.
            doc.put(colId, "");
        }
        //处理关联表数据
        BusinessModelDataParser.getAssociateData(modelConfig, modelColumnConfigs, doc);
        return doc;
    }

}
