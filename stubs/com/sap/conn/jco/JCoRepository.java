// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves. Written from the
// project's callers (connect/sap/**, framework/core/util/db/sap/**): only the members they use.
package com.sap.conn.jco;

/**
 * Function and structure metadata of a destination (JCoDestination.getRepository()).
 */
public interface JCoRepository {

	JCoFunction getFunction(String functionName) throws JCoException;

	JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException;

	JCoRecordMetaData getStructureDefinition(String structureName) throws JCoException;

	/**
	 * Drops the cached metadata so that it is read again.
	 */
	void clear();
}
