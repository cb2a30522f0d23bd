/*
 * Moves binary column values between JDBC and BSON Documents, configured through BeanConfig as a
 * singleton that is not autowired. read stores a column's raw bytes under the column name. save
 * binds the same-named document value, accepting text, byte arrays or streams.
 */
package cn.dornetec.framework.core.util.db.rdb.fieldtypes.impl;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.db.rdb.fieldtypes.ITypesConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.bson.Document;

@BeanConfig(appId = "core", beanId = "FieldDataConverter_-4", beanName = "LongVarBinary转换", beanType = "Service", autowired = false, singleton = true, hotMode = true)
public class LongVarBinary implements ITypesConverter {
    @Override
    public void read(ResultSet rs, Document bean, String columnName) throws Exception {
        // getBytes yields null for SQL NULL, so the document then holds null under that name.
        byte[] byteArray=rs.getBytes(columnName);
        bean.put(columnName,byteArray);
    }

    @Override
    public void save(PreparedStatement pstmt, int i, Document doc, String columnName) throws Exception {
        Object valueObj = doc.get(columnName);
        if (valueObj instanceof String){
            // Text is turned into bytes in the platform's default charset and streamed to the
            // driver as a Blob.
            ByteArrayInputStream stream = new ByteArrayInputStream(valueObj.toString().getBytes());
            pstmt.setBlob(i,stream);
        } else if (valueObj instanceof byte[]) {
            pstmt.setBytes(i, (byte[]) valueObj);
        } else if (valueObj instanceof InputStream) {
            pstmt.setBlob(i, (InputStream) valueObj);
        } else {
            // Any other value type is refused with the column name and the value's class.
            throw new Exception("不支持的Blob类型值，字段id=" + columnName + " 字段类型:" + valueObj.getClass().getSimpleName());
        }
    }
}
