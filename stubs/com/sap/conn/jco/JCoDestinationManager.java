// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves. Written from the
// project's callers (connect/sap/**, framework/core/util/db/sap/**): only the members they use.
package com.sap.conn.jco;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Resolves destinations by name the way the JCo default provider does: from the properties file
 * "&lt;name&gt;.jcoDestination" in the working directory, which SAPConnUtil writes from a SapConn
 * before asking for the destination. Behind every destination is the one stand-in SAP system of
 * StandInSapSystem: ping and repository lookups log on with the destination's settings and fail
 * with a JCoException when they are wrong.
 */
public class JCoDestinationManager {

	private static final String DESTINATION_FILE_SUFFIX = ".jcoDestination";

	private JCoDestinationManager() {
	}

	public static JCoDestination getDestination(String destinationName) throws JCoException {
		File file = new File(destinationName + DESTINATION_FILE_SUFFIX);
		if (!file.isFile()) {
			throw new JCoException("Destination " + destinationName + " does not exist (no file " + file.getName() + ")");
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			throw new JCoException("Destination " + destinationName + " could not be read: " + e.getMessage());
		}
		return new PropertiesDestination(destinationName, properties);
	}

	/**
	 * A destination known by its connection properties.
	 */
	private static final class PropertiesDestination implements JCoDestination {
		private final String name;
		private final Properties properties;

		PropertiesDestination(String name, Properties properties) {
			this.name = name;
			this.properties = properties;
		}

		@Override
		public void ping() throws JCoException {
			StandInSapSystem.logon(name, properties);
		}

		@Override
		public JCoRepository getRepository() throws JCoException {
			StandInSapSystem.logon(name, properties);
			return StandInSapSystem.repository();
		}
	}
}
