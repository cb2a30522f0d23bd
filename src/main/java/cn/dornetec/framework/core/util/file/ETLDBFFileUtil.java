/*
 * Reads each record of a DBF file into a BSON Document and returns them in file order, keyed by
 * the caller's header names or, if none are given, by the file's own field names.
 */
package cn.dornetec.framework.core.util.file;

import cn.dornetec.framework.core.util.ExceptionUtil;

import com.linuxense.javadbf.DBFReader;

import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * 扩展RESTCloud支持ETL处理DBF文件数据
 * 需要依赖 com.linuxense:javadbf
 */
public class ETLDBFFileUtil{

	public static List<Document> readDBFFile(List<String> head,String filePath,String charsetName,int maxRows) throws Exception {
		FileInputStream inputStream=null;
		DBFReader reader=null;
		Object[] rowVales = null;
		List<Document> dataDocs=new ArrayList<Document>();
		try {
			inputStream = new FileInputStream(filePath);
			reader = new DBFReader(inputStream,Charset.forName(charsetName), false); 
			int total=0;
			// The cap is checked only after nextRecord() has returned a row. With maxRows 2, a
			// third record is read and then dropped. A negative maxRows makes total>=maxRows true
			// at once, so the list comes back empty.
			while ((rowVales = reader.nextRecord()) != null) {
				// maxRows为0时不限制读取行数
				if(maxRows!=0 && total>=maxRows ) break;
				Document doc=new Document();
				// 按指定表头或DBF字段名写入字段值
				if(head.size()>0) {
					// Header names are matched to columns by position, so columns past head.size()
					// are left out.
					for(int i=0;i<head.size();i++) {
						doc.put(head.get(i),rowVales[i]);
					}
				}else {
					for(int i=0;i<rowVales.length;i++) {
						doc.put(reader.getField(i).getName(),rowVales[i]);
					}
				}
				dataDocs.add(doc);
				total++;
			}
		}catch (Exception e) {
			ExceptionUtil.log(e);
			throw e;
		}finally{
			if(inputStream!=null) inputStream.close();
			if(reader!=null) reader.close();
		}
		return dataDocs;
	}
}
