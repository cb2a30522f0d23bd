// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves. Written from the
// project's callers (connect/sap/**, framework/core/util/db/sap/**): only the members they use.
package com.sap.conn.jco;

/**
 * Parameter descriptions of one parameter list (import, export or table) of a function template.
 */
public interface JCoListMetaData {

	int getFieldCount();

	String getName(int index);

	/**
	 * e.g. "STRUCTURE", "TABLE", "CHAR"
	 */
	String getTypeAsString(int index);

	String getDescription(int index);

	/**
	 * Name of the structure or row type of a STRUCTURE/TABLE parameter.
	 */
	String getRecordTypeName(int index);
}
