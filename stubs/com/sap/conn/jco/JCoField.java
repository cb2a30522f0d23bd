// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves. Written from the
// project's callers (connect/sap/**, framework/core/util/db/sap/**): only the members they use.
package com.sap.conn.jco;

/**
 * One field of the current row of a record (table row or structure).
 */
public interface JCoField {

	String getName();

	Object getValue();
}
