// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves. Written from the
// project's callers (connect/sap/**, framework/core/util/db/sap/**): only the members they use.
package com.sap.conn.jco;

/**
 * The import, export or table parameters of a function.
 */
public interface JCoParameterList {

	Object getValue(String name);

	String getString(String name);

	JCoStructure getStructure(String name);

	JCoTable getTable(String name);

	void setValue(String name, Object value);
}
