/*
 * Writes a list of BSON documents as UTF-8 JSON text to a timestamped file in the exportdata
 * folder under the attachment resource directory, and returns that file's path relative to the
 * base directory.
 */
package cn.dornetec.designer.install.service;

import cn.dornetec.framework.attachment.service.AttachmentUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.PrintUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bson.Document;

public class ExportDataService
{

	/**
	 * 功能描述:导出设计器的数据内容
	 * @param fileName
	 * @param outdocs
	 * @return
	 * @throws IOException
	 * @throws Exception
	 */
    public static String exportDesingerData(String fileName,List<Document> outdocs) throws IOException, Exception
    {
        String basePath = AttachmentUtil.getAttachmentBaseDir(AttachmentUtil.RESOURCEPATH);
        // The name gets a stamp precise to the minute, so two exports of the same name within one
        // minute write to the same file.
        String monthNum = DateTimeUtil.getNow("yyyyMMddHHmm");
        String filePath2 = basePath + "/exportdata";
        File file = new File(filePath2);
        if (!file.exists())
        {
            file.mkdir();
        }
        String filePath = "/exportdata/" + fileName + monthNum + ".bson";
        filePath2 = filePath2 + "/" + fileName + monthNum + ".bson";
        File outFile = FileUtils.getFile(filePath2);
        // The canonical path must stay inside exportdata, so a name such as "../x" resolves
        // outside it and is rejected before anything is written.
        if (!outFile.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator))
        {
            throw new IOException("导出文件名无效:" + fileName);
        }
        PrintUtil.o("准备导出数据到:" + filePath2);
        FileUtils.write(outFile,JsonUtil.docs2Json(outdocs),"utf-8");
        return filePath;
    }
}
