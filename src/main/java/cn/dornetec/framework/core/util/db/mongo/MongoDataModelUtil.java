/*
 * Static entry points for reading and writing model data by model id. Each data call asks
 * ModelDaoFactory for the IModelDocDao tied to modelId and passes its arguments straight on, so
 * the factory decides which store is used. Overloads that take a bean or a Class convert with
 * DocumentUtil before saving or after reading. convertDoc and createNewDoc instead read the model
 * and column configuration from ModelDaoFactory and hand the document to ColumnAliasIdTransform
 * and BusinessModelDataParser.
 */
package cn.dornetec.framework.core.util.db.mongo;

import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.dm.dao.IModelDocDao;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.framework.dm.service.BusinessModelDataParser;
import cn.dornetec.framework.dm.service.ColumnAliasIdTransform;
import cn.dornetec.framework.dm.service.ModelDaoFactory;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class MongoDataModelUtil {

    public static int save(String modelId, Document doc) throws Exception {
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        Document returnDoc = dao.save(modelId, doc);
        // The dao's returned Document is reduced to a count, null giving 0 and anything else 1, so
        // callers cannot see which document was stored.
        if (returnDoc == null) {
            return 0;
        } else {
            return 1;
        }
    }

    public static int save(String modelId, Object obj) throws Exception {
        // The bean becomes a Document first and is then saved through the Document overload, so
        // both paths share the 0-or-1 result.
        Document doc = DocumentUtil.bean2Doc(obj);
        return save(modelId, doc);
    }

    public static int delete(String modelId, Document doc) throws Exception {
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        // The dao's own count is returned unchanged, unlike save, which maps its result to 0 or 1.
        return dao.delete(modelId, doc);
    }

    public static int delete(String modelId, Object obj) throws Exception {
        return delete(modelId, DocumentUtil.bean2Doc(obj));
    }

    public static int deleteByFilters(String modelId, String filters) throws Exception {
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        return dao.deleteByFilters(modelId, filters);
    }

    public static Document getById(String modelId, String id) throws Exception {
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        return dao.getById(modelId, id);
    }

    public static <T> T getById(String modelId, String id, Class<T> clazz) throws Exception {
        Document doc = getById(modelId, id);
        // The doc from getById is converted even when it is null, so whether callers get null or
        // an exception depends on doc2Bean.
        return DocumentUtil.doc2Bean(doc, clazz);
    }

    public static Document getByFilters(String modelId, String filters) throws Exception {
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        return dao.getByFilters(modelId, filters);
    }

    public static <T> T getByFilters(String modelId, String sqlWhere, Class<T> clazz) throws Exception {
        // sqlWhere is passed on as the filters string, so it takes the same format as in
        // getByFilters(String, String).
        Document doc = getByFilters(modelId, sqlWhere);
        return DocumentUtil.doc2Bean(doc, clazz);

    }

    public static List<Document> listAll(String modelId) throws Exception {
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        return dao.listAll(modelId);
    }

    public static <T> List<T> listAll(String modelId, Class<T> clazz) throws Exception {
        // The dao is looked up again rather than through listAll(modelId); the list before
        // conversion is the same.
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        List<Document> docs = dao.listAll(modelId);
        return DocumentUtil.docs2Beans(docs, clazz);
    }

    public static List<Document> listByFilters(String modelId, String filters) throws Exception {
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        return dao.listByFilters(modelId, filters);
    }


    public static <T> List<T> listByFilters(String modelId, String filters, Class<T> clazz) throws Exception {
        List<Document> docs = listByFilters(modelId, filters);
        return DocumentUtil.docs2Beans(docs, clazz);
    }


    public static IBasePageBean<Document> listByPage(String modelId, String filters,
                                                     String orderBy, String sortDirection, int pageNo, int pageSize) throws Exception {
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        // pageNo and pageSize reach the dao as given, and nothing here checks their range, so the
        // dao decides what 0 or negative values do.
        return dao.listByPage(modelId, filters, orderBy, sortDirection, pageNo, pageSize);
    }

    public static IBasePageBean<Document> listByPage(String modelId, String defaultFilters, String urlFilters,
                                                     String searchFilters, String orderBy, String sortDirection, int pageNo, int pageSize) throws Exception {
        IModelDocDao dao = ModelDaoFactory.getModelDocDao(modelId);
        return dao.listByPage(modelId, defaultFilters, urlFilters, searchFilters, orderBy, sortDirection, pageNo, pageSize);
    }


    public static Document convertDoc(String modelId, Document doc) throws Exception {
        // A null doc returns at once, before the model config is read, so an unknown modelId
        // raises no error in this case.
        if (doc == null) {
            return null;
        }
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        if (modelConfig == null) {
            throw new Exception("数据模型不存在("+modelId+")");
        }
        List<P_ModelColumnConfigEntry> modelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
        ColumnAliasIdTransform.readAliasIdToColId(doc, modelColumnConfigs);
        BusinessModelDataParser.getAssociateData(modelConfig, modelColumnConfigs, doc);
        // Returns the same Document instance it received, so whatever the two calls above change
        // is made on the caller's object.
        return doc;
    }


    public static List<Document> convertDoc(String modelId, List<Document> docs) throws Exception {

        // A null or empty list comes back as it is and skips the config lookup, so an unknown
        // modelId raises no error for it either.
        if (docs == null || docs.size() < 1) {
            return docs;
        }
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        if (modelConfig == null) {
            throw new Exception("数据模型不存在("+modelId+")");
        }

        List<P_ModelColumnConfigEntry> modelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
        ColumnAliasIdTransform.readAliasIdToColId(docs, modelColumnConfigs);
        BusinessModelDataParser.getAssociateData(modelConfig, modelColumnConfigs, docs);
        return docs;
    }


    public static Document createNewDoc(String modelId) throws Exception {
        P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
        if (modelConfig == null) {
            throw new Exception("数据模型不存在("+modelId+")");
        }
        Document doc = new Document();
        List<P_ModelColumnConfigEntry> modelColumnConfigs = ModelDaoFactory.getModelColumnConfigsById(modelConfig.getId());
        // Each column adds one key with an empty-string value; the key is aliasId when that is not
        // blank, else colId. For example, columns (colId "c1", aliasId "") and (colId "c2",
        // aliasId "title") give {"c1": "", "title": ""}. Two columns that resolve to the same key
        // leave a single entry.
        for (P_ModelColumnConfigEntry columnConfig : modelColumnConfigs) {
            String aliasId = columnConfig.getAliasId();
            String colId = columnConfig.getColId();
            if (StringUtils.isNotBlank(aliasId)) {
                colId = aliasId;
            }
            doc.put(colId, "");
        }
        BusinessModelDataParser.getAssociateData(modelConfig, modelColumnConfigs, doc);
        return doc;
    }


}
