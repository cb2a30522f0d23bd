// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves. Written from the
// project's callers (connect/sap/**, framework/core/util/db/sap/**): only the members they use.
package com.sap.conn.jco;

/**
 * Brackets a stateful call sequence on a destination. Without an SAP system there is no session
 * to open or close, so begin and end do nothing.
 */
public class JCoContext {

	private JCoContext() {
	}

	public static void begin(JCoDestination destination) throws JCoException {
	}

	public static void end(JCoDestination destination) throws JCoException {
	}
}
