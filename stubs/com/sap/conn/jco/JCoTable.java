// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves. Written from the
// project's callers (connect/sap/**, framework/core/util/db/sap/**): only the members they use.
package com.sap.conn.jco;

/**
 * A table value. Field access works on the current row, chosen with setRow or created with
 * appendRow; iterating yields the fields of the current row.
 */
public interface JCoTable extends Iterable<JCoField> {

	int getNumRows();

	void setRow(int row);

	void appendRow();

	String getString(String name);

	JCoStructure getStructure(String name);

	JCoTable getTable(String name);

	void setValue(String name, Object value);
}
