// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves. Written from the
// project's callers (connect/sap/**, framework/core/util/db/sap/**): only the members they use.
package com.sap.conn.jco;

/**
 * Field descriptions of a structure or table row type.
 */
public interface JCoRecordMetaData {

	int getFieldCount();

	String getName(int index);

	String getTypeAsString(int index);

	String getDescription(int index);

	int getLength(int index);
}
