/*
 * Binds the values of a BSON Document to the parameters of a PreparedStatement, choosing the JDBC
 * setter for each field from its configured column type. For each field in the list, the column
 * config is looked up first by the name as given and then upper-cased, and its "colType" code
 * picks the branch; the value itself is always read from the document under the upper-cased name.
 * It returns the next free parameter index so a caller can bind further parameters after these.
 * Any failure is printed and rethrown as one Exception naming the field, its type code and its
 * value.
 */
package cn.dornetec.framework.core.util.db.rdb.fieldtypes;

import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.JsonUtil;

import com.alibaba.druid.proxy.jdbc.ClobProxyImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class DocToStatement {
	@SuppressWarnings("deprecation")
	public static int setDocValueToStatement(List<String> fieldsSet, HashMap<String, Document> tableColumnsConfig, Document doc, PreparedStatement pstmt)
			throws Exception {
		// JDBC parameters are 1-based; after the loop this equals fieldsSet.size() + 1, so three
		// fields return 4.
		int i = 1;
		// Declared outside the loop so the catch block can report the field being bound when it
		// failed.
		String fdName = "";
		int columnType = 0;
		try {
			for (String key : fieldsSet) {
				fdName = key.toUpperCase();
				Document columnConfigDoc = tableColumnsConfig.get(key);
				// If neither name is configured, columnConfigDoc stays null and the next line
				// throws, which the catch block turns into the reported Exception.
				if (columnConfigDoc == null)
					columnConfigDoc = tableColumnsConfig.get(fdName);
				columnType = columnConfigDoc.getInteger("colType");
				// A missing key and an explicit null are treated alike and bound as SQL NULL of
				// the column's type.
				if (doc.get(fdName) == null) {
					if (columnType == Types.OTHER)
						pstmt.setObject(i, null);
					else
						pstmt.setNull(i, columnType);
				} else {
					if (columnType == Types.FLOAT)
						if (doc.get(fdName) instanceof Double){
							// A Double goes through its string form into a double.
							pstmt.setDouble(i, Double.parseDouble(doc.get(fdName).toString()));
						} else {
							// Non-Double values such as Integer or numeric text go through their
							// string form, so "2.5" binds 2.5.
							pstmt.setObject(i, Double.valueOf(doc.get(fdName).toString()));
						}
					else if (columnType == Types.CHAR)
						pstmt.setObject(i, doc.get(fdName));
					else if (columnType == Types.NUMERIC)
						pstmt.setObject(i, doc.get(fdName).toString());
					else if (columnType == Types.DECIMAL)
						pstmt.setObject(i, doc.get(fdName));
					else if ((columnType == Types.INTEGER) || (columnType == Types.SMALLINT)) {
						if (doc.get(fdName) instanceof Integer)
							pstmt.setInt(i, doc.getInteger(fdName).intValue());
						else {
							String v = DocumentUtil.getString(doc, fdName);
							// Blank text cannot become an int, so it is rejected with a message
							// naming the field.
							if (StringUtils.isBlank(v)) {
								throw new Exception(fdName + "字段的值应传入整数,而现在是空字符串!");
							}
							// The fraction is cut off as text, not rounded: "12.9" binds 12 and
							// "-3.7" binds -3.
							int spos = v.indexOf(".");
							if (spos != -1)
								v = v.substring(0, spos);
							pstmt.setInt(i, Integer.valueOf(v).intValue());
						}
					} else if (columnType == Types.BIGINT) {
						String v = DocumentUtil.getString(doc, fdName);
						if (StringUtils.isBlank(v)) {
							throw new Exception(fdName + "字段的值应传入整数,而现在是空字符串!");
						}
						if (v.contains(".")) {
							v = StringUtils.substringBefore(v, ".");
						}

						// BigInteger takes values beyond the int range; "9.99" is cut to "9"
						// first, as in the INTEGER branch.
						pstmt.setObject(i, new BigInteger(v));
					} else if (columnType == Types.BIT) {
						if (doc.containsKey(fdName)) {
							// The value's text must parse as an int, as in "1" or "0".
							pstmt.setInt(i, Integer.parseInt(doc.get(fdName).toString()));
						} else {
							pstmt.setInt(i, 0);
						}
					} else if (columnType == Types.DOUBLE) {
						if (doc.containsKey(fdName)) {
							pstmt.setDouble(i, DocumentUtil.getDouble(doc, fdName));
						} else {
							pstmt.setDate(i, null);
						}
					} else if (columnType == Types.SQLXML) {
						pstmt.setString(i, doc.getString(fdName));
					} else if (columnType == Types.DATE) {
						Date dateValue = null;
						// Text dates pick a pattern by their AM/PM suffix and then by length: 19
						// characters use seconds, 16 minutes, 8 the compact form, and any other
						// length the plain date form.
						if (doc.get(fdName) instanceof String) {
							String fdValue = doc.getString(fdName);
							if (StringUtils.isBlank(fdValue)) {
								dateValue = null;
							} else if (fdValue.endsWith("AM") || fdValue.endsWith("PM")) {
								// An English locale lets month abbreviations and the AM/PM marker
								// parse whatever the default locale is.
								SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:m:s a", Locale.ENGLISH);
								dateValue = sdf.parse(fdValue);
							} else {
								if (fdValue.length() == 19) {
									dateValue = DateTimeUtil.string2Date(fdValue, "yyyy-MM-dd HH:mm:ss");
								} else if (fdValue.length() == 16) {
									dateValue = DateTimeUtil.string2Date(fdValue, "yyyy-MM-dd HH:mm");
								} else if (fdValue.length() == 8) {
									dateValue = DateTimeUtil.string2Date(fdValue, "yyyyMMdd");
								} else {
									dateValue = DateTimeUtil.string2Date(fdValue, "yyyy-MM-dd");
								}
							}
						} else {
							// Non-string values are read as a Date; blank text leaves dateValue
							// null and binds SQL NULL below.
							dateValue = doc.getDate(fdName);
						}
						if (dateValue == null) {
							pstmt.setNull(i, Types.DATE);
						} else {
							pstmt.setDate(i, new java.sql.Date(dateValue.getTime()));
						}
					} else if (columnType == Types.TIMESTAMP) {
						if (doc.get(fdName) instanceof String) {
							String formatDateTime = "";
							String dateTime = doc.getString(fdName);
							if (StringUtils.isBlank(dateTime)) {
								pstmt.setNull(i, Types.TIMESTAMP);
							} else {
								// The number of colons picks the pattern: none gives a date only,
								// one minutes, two seconds, and three milliseconds after a colon.
								int countMHNumber = StringUtils.countMatches(dateTime, ":");
								if (countMHNumber == 0) {
									formatDateTime = "yyyy-MM-dd";
								} else if (countMHNumber == 1) {
									formatDateTime = "yyyy-MM-dd HH:mm";
								} else if (countMHNumber == 2) {
									formatDateTime = "yyyy-MM-dd HH:mm:ss";
								} else if (countMHNumber == 3) {
									formatDateTime = "yyyy-MM-dd HH:mm:ss:SSS";
								}

								Date dateValue = DateTimeUtil.string2Date(doc.getString(fdName), formatDateTime);
								pstmt.setTimestamp(i, new Timestamp(dateValue.getTime()));
							}
						} else if (doc.get(fdName) instanceof Date) {
							Date dateValue = doc.getDate(fdName);
							pstmt.setTimestamp(i, new Timestamp(dateValue.getTime()));
						} else {
							pstmt.setNull(i, Types.TIMESTAMP);
						}
					} else if (columnType == Types.BOOLEAN) {
						// Only "true" (in any case) or "1" bind true; all other text binds false.
						if ((DocumentUtil.getString(doc, fdName).equalsIgnoreCase("true")) || (DocumentUtil.getString(doc, fdName).equalsIgnoreCase("1"))) {
							pstmt.setBoolean(i, true);
						} else {
							pstmt.setBoolean(i, false);
						}
					} else if (columnType == Types.CLOB) {
						String value = DocumentUtil.getString(doc, fdName);
						// The Clob is created on the statement's own connection and filled from
						// position 1.
						Clob clob = pstmt.getConnection().createClob();
						clob.setString(1L, value);
						// unwrap the Druid proxy so the driver receives its own Clob
						if (clob.getClass().getSimpleName().equalsIgnoreCase("ClobProxyImpl")) {
							ClobProxyImpl impl = (ClobProxyImpl) clob;
							clob = impl.getRawClob();
						}
						pstmt.setClob(i, clob);
					} else if ((columnType == Types.BLOB) || (columnType == Types.LONGVARBINARY)) {
						Object valueObj = doc.get(fdName);
						if (valueObj instanceof String){
							// Text becomes bytes in the platform's default charset and is streamed
							// as the Blob.
							ByteArrayInputStream stream = new ByteArrayInputStream(valueObj.toString().getBytes());
							pstmt.setBlob(i,stream);
						} else if (valueObj instanceof byte[]) {
							pstmt.setBytes(i, (byte[]) valueObj);
						} else if (valueObj instanceof InputStream) {
							pstmt.setBlob(i, (InputStream) valueObj);
						} else {
							// Any other value type is rejected with the field name and the value's
							// class.
							throw new Exception("不支持的Blob类型值，字段id=" + fdName + " 字段类型:" + valueObj.getClass().getSimpleName());
						}
					} else if ((columnType == Types.BINARY) || (columnType == Types.VARBINARY)) {
						pstmt.setObject(i, doc.get(fdName));
					} else {
						Object fdValue = doc.get(fdName);
						// Nested Documents and Lists are stored as JSON text; all other values go
						// to the driver unchanged.
						if (fdValue instanceof Document) {
							pstmt.setString(i, JsonUtil.doc2Json((Document) fdValue));
						} else if (fdValue instanceof List) {
							pstmt.setString(i, JsonUtil.beans2Json((List) fdValue));
						} else {
							pstmt.setObject(i, fdValue);
						}
					}
				}
				// The index advances for every field, null or not, so parameter positions stay
				// aligned with fieldsSet.
				i++;
			}
		} catch (Throwable e) {
			// Throwable also covers errors; the original exception is printed here but is not
			// attached as the cause of the new one.
			e.printStackTrace();
			throw new Exception("设置sql变量参数时出错" + "字段名=" + fdName + ",字段类型=" + columnType + ",字段值:" + DocumentUtil.getString(doc, fdName));
		}
		return i;
	}
}
