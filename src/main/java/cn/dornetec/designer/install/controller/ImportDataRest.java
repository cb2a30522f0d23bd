/*
 * Imports an uploaded design data package into the database. The request names an attachment
 * record whose file is read from GridFS and parsed as a JSON array of documents. A file ending in
 * ".json" goes to a single table named after the file, and any other file is handled as a batch
 * package. After a successful import, both the stored file and its attachment record are deleted.
 */
package cn.dornetec.designer.install.controller;

import cn.dornetec.designer.install.service.ImportDataService;
import cn.dornetec.framework.attachment.model.P_AttachmentRecordEntry;
import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.RequestUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import com.mongodb.gridfs.GridFSDBFile;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

@BeanConfig(appId = "core",beanId = "ImportDataRest",beanName = "导入设计数据",beanType = "Controller")
public class ImportDataRest {

	@RestConfig(configName = "导入设计数据包",method = "POST",url = "/rest/core/import/bson")
	public DocAndView importDataFromBson() throws Exception {

		int i = 0;
		// fileList is used as a single attachment record id, and installOption is passed through
		// unchanged to ImportDataService.
		String fileList = RequestUtil.getString("fileList");
		String installOption = RequestUtil.getString("installOption");
		if(StringUtils.isNotBlank(fileList)){
			P_AttachmentRecordEntry attachObj = AttachmentUtil.getDao().getById(fileList);
			if(attachObj == null){
				return ViewUtil.getErrorView("未发现要导入的数据包文件,请重新上传!");
			}
			// The whole file is read as UTF-8 into one string and parsed before any import starts.
			GridFSDBFile gf = MongoUtil.getFile(AppContext.getSystemFileDbName(), attachObj.getFilePath());
			String jsonStr = CommonUtil.streamToString(gf.getInputStream(), "utf-8");
			List<Document> indocs = JsonUtil.jsonArray2docs(jsonStr);
			if(attachObj.getFileName().toLowerCase().endsWith(".json")){//导入单文件数据包
				// The table is the file name up to its first dot, so "orders.json" gives "orders"
				// and "a.b.json" gives "a".
				String tableName = StringUtils.substringBefore(attachObj.getFileName(), ".");
				LogUtil.info("准备导入数据包文件("+attachObj.getFileName()+")到表("+tableName+")中");
				i = ImportDataService.importData(tableName,installOption,indocs);
			}else{
				// Without a ".json" suffix, ImportDataService gets no table name and the batch
				// package decides where documents go.
				i = ImportDataService.importData(installOption, indocs);//导入batch安装数据包
			}
			// Cleanup runs only after the import returns; if the import throws, the file and
			// record stay in place.
			MongoUtil.deleteFile(AppContext.getSystemFileDbName(), attachObj.getFilePath());
			AttachmentUtil.getDao().delete(attachObj);
			// i is the count returned by the import service.
			return ViewUtil.getSuccessView("成功导入("+i+")条数据,运行时需要清理缓存才能生效!");
		}else{
			return ViewUtil.getErrorView("未发现要导入的数据包文件,请重新上传!");
		}
	}
}
