// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves. Written from the
// project's callers (connect/sap/**, framework/core/util/db/sap/**): only the members they use.
package com.sap.conn.jco;

/**
 * A remote function module with its parameter values.
 */
public interface JCoFunction {

	String getName();

	JCoParameterList getImportParameterList();

	JCoParameterList getExportParameterList();

	JCoParameterList getTableParameterList();

	/**
	 * Calls the function on the SAP system of the destination.
	 */
	void execute(JCoDestination destination) throws JCoException;
}
