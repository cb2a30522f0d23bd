/*
 * Reads one sheet of an Excel file into BSON Documents and writes Documents out as one sheet, both
 * through EasyExcel's Sheet-based API. readExcel lets ExcelListener collect every row as a list of
 * cell strings first. It then maps each row's cells either to header names or to cell references
 * such as B3. docs2Excel turns each Document into a row of strings, in head's order or in the
 * Document's own key order.
 */
package cn.dornetec.framework.core.util;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.metadata.Sheet;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.springframework.util.StringUtils;

public class EasyExcelUtil {

    public static List<Document> readExcel(String filePath, int sheetNo, List<String> headerFields,boolean cellrow) throws Exception {
        if (!StringUtils.hasText(filePath)) return null;
        if (sheetNo == 0) sheetNo = 1;
        boolean userFirstRowForHeader = false;
        // Without headerFields the first row supplies the names, unless cellrow is set; then no
        // names are needed and the first row is data.
        if (headerFields == null) {
            userFirstRowForHeader = true;
            headerFields = new ArrayList<>();
        }
        List<Document> docs = new ArrayList<>();
        // A header row count of 0 passes every row, header included, to the listener; the loop
        // below decides which row is the header.
        Sheet sheet = new Sheet(sheetNo, 0);
        sheet.setSheetName("Sheet1");
        InputStream fileStream = null;
        try {
            fileStream = new FileInputStream(filePath);
            BufferedInputStream bis = new BufferedInputStream(fileStream);
            ExcelListener excelListener = new ExcelListener();
            EasyExcelFactory.readBySax(bis, sheet, excelListener);
            List<Object> datas = excelListener.getDatas();
            int rowNum=0;
            for (Object data : datas) {
                // With cellrow false and headerFields null, the first row fills headerFields and
                // yields no Document.
                if(rowNum==0&&userFirstRowForHeader&&!cellrow){
                    for (String headName : (List<String>) data) {
                        headerFields.add(headName);
                    }
                    rowNum++;
                    continue;
                }
                Document doc = new Document();
                int cellNum=0;
                for (String value : (List<String>) data) {
                    if(cellrow){
                        String fieldId=getExcelKey(cellNum)+(rowNum+1);
                        doc.put(fieldId,value);
                    }else{
                        // Cells beyond the last header name are dropped; a short row just lacks
                        // the later keys.
                        if(cellNum<headerFields.size()){
                            doc.put(headerFields.get(cellNum), value);
                        }
                    }
                    cellNum++;
                }
                docs.add(doc);
                rowNum++;
            }
            return docs;
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (fileStream != null) fileStream.close();
            } catch (IOException e) {
                ExceptionUtil.log(e);
            }
        }
    }
    /**
     * Turns a 0-based column index into spreadsheet letters: 0 gives "A" and 25 gives "Z". 26
     * recurses on 0 for "AA", 701 recurses on 25 for "ZZ", and 702 recurses on 26 for "AAA".
     */
    private static String getExcelKey(int index){
        String colCode="";
        char letter='A';
        final int loop=index/26;
        if(loop>0){
            colCode+=(getExcelKey(loop-1));
        }
        letter+=(index%26);
        colCode+=letter;
        return  colCode;
    }

    public static void docs2Excel(List<Document> docs, Map<String, String> head,String filePath, String sheetName) throws Exception {
        List<List<Object>> data = new ArrayList<>();
        for (Document doc : docs) {
            List<Object> dataItem = new ArrayList<>();
            if (head != null) {//解析头部顺序生成一行数据
                // head's iteration order fixes the column order, and the same map is walked again
                // below for the titles. Its keys are Document fields and its values the titles,
                // lining up column by column.
                for (Map.Entry<String, String> entry : head.entrySet()) {
                    String key = entry.getKey();
                    dataItem.add(DocumentUtil.getString(doc, key));
                }
            } else {//直接导出行数据，列根据文档顺序
                // Each row follows its own Document's key order and no header row is written, so
                // Documents with different keys give misaligned columns.
                for (String key : doc.keySet()) {
                    dataItem.add(DocumentUtil.getString(doc, key));
                }
            }
            data.add(dataItem);
        }
        Sheet sheet = new Sheet(1, 0);
        sheet.setSheetName(sheetName);
        //设置表头行的名称
        if (head != null) {
            List<List<String>> list = new ArrayList<>();

            for (String key : head.keySet()) {
                String value = head.get(key);
                list.add(Collections.singletonList(value));
            }
            sheet.setHead(list);
        }
        OutputStream outputStream = null;
        ExcelWriter writer = null;
        try {
            outputStream = new FileOutputStream(filePath);
            writer = EasyExcelFactory.getWriter(outputStream);
            writer.write1(data, sheet);
        } catch (FileNotFoundException e) {
            throw e;
        } finally {
            try {
                // finish runs before the stream is closed because it writes the workbook into that
                // stream.
                if (writer != null) writer.finish();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                ExceptionUtil.log(e);
            }
        }
    }

    public static class ExcelListener extends AnalysisEventListener {
        //自定义用于暂时存储data。
        //可以通过实例获取该值
        private List<Object> datas = new ArrayList<>();

        /**
         * 通过 AnalysisContext 对象还可以获取当前 sheet，当前行等数据
         */
        @Override
        public void invoke(Object object, AnalysisContext context) {
            List<String> row = (List<String>) object;
            if (row.contains("(TODO)")) {
                return;
            }
            if (object != null) {
                datas.add(object);
            }
        }

        /**
         * 解析完所有数据后会调用该方法
         */
        @Override
        public void doAfterAllAnalysed(AnalysisContext context) {
        }

        public List<Object> getDatas() {
            return datas;
        }
    }
}
