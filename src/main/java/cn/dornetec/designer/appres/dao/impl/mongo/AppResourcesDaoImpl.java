/*
 * MongoDB implementation of the application resource DAO, registered as AppResourcesDao, which
 * works on the MongoBaseDao collection through MongoUtil. Each delete path removes the entry's
 * attachments through AttachmentUtil before removing the record itself. deleteByIds loops over
 * deleteById so that both steps happen for every id. The paged listing adds comma-joined
 * attachment names and sizes to each row for display.
 */
package cn.dornetec.designer.appres.dao.impl.mongo;

import cn.dornetec.designer.appres.dao.IAppResourcesDao;
import cn.dornetec.designer.appres.model.P_AppResourcesEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBasePageBean;
import cn.dornetec.framework.core.base.MongoBaseDao;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoPageUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

@BeanConfig(appId = "core", beanId = "AppResourcesDao", beanName = "应用资源Dao类", beanType = "Dao", autowired = false)
public class AppResourcesDaoImpl extends MongoBaseDao<P_AppResourcesEntry> implements IAppResourcesDao {
    @Override
    public P_AppResourcesEntry getById(String id) throws Exception {
        return MongoUtil.getBeanById(getCollection(), id, P_AppResourcesEntry.class);
    }

    @Override
    public Document save(P_AppResourcesEntry obj) throws Exception {
        return MongoUtil.save(getCollection(), obj);
    }

    @Override
    public int deleteById(String _id) throws Exception {
        // Attachments are cleared first, keyed on the record id as their parent document id.
        AttachmentUtil.deleteAttachmentByParentDocId(_id);
        return MongoUtil.deleteById(getCollection(), _id);
    }

    @Override
    public int deleteByIds(String _ids) throws Exception {
        int i = 0;
        // Splits on commas without trimming, so "a,b" deletes a and then b and returns the sum of
        // both delete counts.
        String[] idArray = _ids.split(",");
        for (String id : idArray) {
            i += deleteById(id);
        }
        return i;
    }

    @Override
    public int delete(P_AppResourcesEntry obj) throws Exception {
        AttachmentUtil.deleteAttachmentByParentDocId(obj.getId());
        return MongoUtil.deleteByBean(getCollection(), obj);
    }

    @Override
    public IBasePageBean<Document> listDocsByPage() throws Exception {
        IBasePageBean<Document> pageBean = MongoPageUtil.listDocsByPage(this);
        for (Document doc:pageBean.getPageDocs()) {
            // Starting blank lets the first file set the values without a leading comma, and a
            // record with no files gets empty strings.
            String fileName = "";
            String fileSize = "";
            List<Document> fileDocs = AttachmentUtil.listAllFiles(DocumentUtil.getDocumentId(doc));
            for(Document fileDoc : fileDocs){
                if(StringUtils.isBlank(fileName)){
                    fileName = fileDoc.getString("fileName");
                    // Each size gets a k suffix, so files a.png (12) and b.png (3) produce
                    // fileName "a.png,b.png" and fileSize "12k,3k".
                    fileSize = fileDoc.getString("fileSize") + "k";
                }else{
                    fileName = fileName + "," + fileDoc.getString("fileName");
                    fileSize = fileSize + "," + fileDoc.getString("fileSize") + "k";
                }
            }
            doc.put("fileName",fileName);
            doc.put("fileSize",fileSize);
        }
        return pageBean;
    }

    @Override
    public long getCountByAppIdAndCategoryId(String appId, String categoryId) throws Exception {
        // Category membership is matched on the folderId field.
        Bson filters = Filters.and(Filters.eq("appId",appId), Filters.eq("folderId",categoryId));
        return MongoUtil.getCount(getCollection(),filters);
    }
}
