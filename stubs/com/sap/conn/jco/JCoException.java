// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves. Written from the
// project's callers (connect/sap/**, framework/core/util/db/sap/**): only the members they use.
package com.sap.conn.jco;

/**
 * Checked exception of every JCo call that would talk to an SAP system.
 */
public class JCoException extends Exception {

	private static final long serialVersionUID = 1L;

	public JCoException(String message) {
		super(message);
	}
}
