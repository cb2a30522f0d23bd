// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves. Written from the
// project's callers (connect/sap/**, framework/core/util/db/sap/**): only the members they use.
package com.sap.conn.jco;

/**
 * Metadata of a remote function module; a list is null when the function has no such parameters.
 */
public interface JCoFunctionTemplate {

	JCoListMetaData getImportParameterList();

	JCoListMetaData getExportParameterList();

	JCoListMetaData getTableParameterList();
}
