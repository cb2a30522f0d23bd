// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves. Written from the
// project's callers (connect/sap/**, framework/core/util/db/sap/**): only the members they use.
package com.sap.conn.jco;

/**
 * A structure value (a single record).
 */
public interface JCoStructure {

	JCoRecordMetaData getMetaData();

	Object getValue(int index);

	String getString(String name);

	JCoStructure getStructure(String name);

	JCoTable getTable(String name);

	void setValue(String name, Object value);
}
