// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves. Written from the
// project's callers (connect/sap/**, framework/core/util/db/sap/**): only the members they use.
package com.sap.conn.jco;

/**
 * A named connection target, obtained from JCoDestinationManager.
 */
public interface JCoDestination {

	/**
	 * Checks that the SAP system answers.
	 */
	void ping() throws JCoException;

	JCoRepository getRepository() throws JCoException;
}
