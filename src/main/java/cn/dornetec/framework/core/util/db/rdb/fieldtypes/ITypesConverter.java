/*
 * Per-type contract: read copies a result column into a Document; save binds a Document field to
 * parameter i.
 */
package cn.dornetec.framework.core.util.db.rdb.fieldtypes;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.bson.Document;

public interface ITypesConverter {
    void read(ResultSet rs, Document bean, String columnName) throws Exception;

    void save(PreparedStatement pstmt,int i, Document doc, String columnName) throws Exception;
}
