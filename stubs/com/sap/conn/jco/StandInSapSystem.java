// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves: the SAP system behind
// every destination. Its logon data, record types and RFC functions come from the data file
// stubs/com/sap/conn/jco/standin-sap-system.json (relative to the working directory; the system
// property jco.standin.system names another file).
package com.sap.conn.jco;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks a destination's logon settings the way an SAP system answers them, and serves the
 * repository: function templates, structure definitions and function calls whose export and table
 * values are computed from the call's own values.
 */
final class StandInSapSystem {

	static final String FILE_PROPERTY = "jco.standin.system";
	static final String DEFAULT_FILE = "stubs/com/sap/conn/jco/standin-sap-system.json";

	/** Parsed data file; dropped by JCoRepository.clear() so that the next lookup reads it again. */
	private static volatile JSONObject data;

	private StandInSapSystem() {
	}

	static JSONObject data() throws JCoException {
		JSONObject d = data;
		if (d == null) {
			File file = new File(System.getProperty(FILE_PROPERTY, DEFAULT_FILE));
			try {
				d = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new JCoException("(101) JCO_ERROR_CONFIGURATION: SAP system data " + file.getAbsolutePath() + " could not be read: " + e.getMessage());
			}
			data = d;
		}
		return d;
	}

	static void clear() {
		data = null;
	}

	/**
	 * Logs on with the jco.client.* settings of a destination; wrong settings fail as JCo reports
	 * them: an unknown host or system number is not reached, a wrong client, user or password is
	 * refused at logon.
	 */
	static void logon(String destinationName, Properties p) throws JCoException {
		JSONObject logon = data().getJSONObject("logon");
		String ashost = p.getProperty("jco.client.ashost");
		String mshost = p.getProperty("jco.client.mshost");
		String sysnr = p.getProperty("jco.client.sysnr", "");
		if (isBlank(ashost) && isBlank(mshost)) {
			throw new JCoException("(101) JCO_ERROR_CONFIGURATION: Destination " + destinationName + " has neither jco.client.ashost nor jco.client.mshost");
		}
		String host = isBlank(ashost) ? mshost : ashost;
		if (!contains(logon.getJSONArray("hosts"), host) || (!isBlank(ashost) && !logon.getString("sysnr").equals(sysnr))) {
			throw new JCoException("(102) JCO_ERROR_COMMUNICATION: Connect to SAP gateway failed\nConnection parameters: TYPE=A DEST="
					+ destinationName + " ASHOST=" + host + " SYSNR=" + sysnr + "\nLOCATION    CPIC (TCP/IP) on local host\nERROR       partner '"
					+ host + ":sapgw" + sysnr + "' not reached");
		}
		if (isBlank(ashost)) {
			String r3name = p.getProperty("jco.client.r3name", "");
			String group = p.getProperty("jco.client.group", "");
			if (!logon.getString("sid").equals(r3name) || !contains(logon.getJSONArray("groups"), group)) {
				throw new JCoException("(102) JCO_ERROR_COMMUNICATION: Connect to message server host failed\nConnection parameters: TYPE=B DEST="
						+ destinationName + " MSHOST=" + host + " R3NAME=" + r3name + " GROUP=" + group + "\nERROR       group " + group
						+ " of system " + r3name + " not found");
			}
		}
		String client = p.getProperty("jco.client.client", "");
		if (!contains(logon.getJSONArray("clients"), client)) {
			throw new JCoException("(103) JCO_ERROR_LOGON_FAILURE: Client " + client + " is not available in this system");
		}
		String user = p.getProperty("jco.client.user", "").toUpperCase();
		JSONObject users = logon.getJSONObject("users");
		if (!users.has(user) || !users.getString(user).equals(p.getProperty("jco.client.passwd"))) {
			throw new JCoException("(103) JCO_ERROR_LOGON_FAILURE: Name or password is incorrect (repeat logon)");
		}
	}

	static JCoRepository repository() {
		return new JCoRepository() {
			@Override
			public JCoFunction getFunction(String functionName) throws JCoException {
				JSONObject d = data();
				JSONObject function = d.getJSONObject("functions").optJSONObject(functionName);
				return function == null ? null : new Function(functionName, function, d.getJSONObject("structures"));
			}

			@Override
			public JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException {
				JSONObject d = data();
				JSONObject function = d.getJSONObject("functions").optJSONObject(functionName);
				JSONObject structures = d.getJSONObject("structures");
				if (function == null) {
					return null;
				}
				return new JCoFunctionTemplate() {
					@Override
					public JCoListMetaData getImportParameterList() {
						return metaData(function, "import", structures);
					}

					@Override
					public JCoListMetaData getExportParameterList() {
						return metaData(function, "export", structures);
					}

					@Override
					public JCoListMetaData getTableParameterList() {
						return metaData(function, "tables", structures);
					}
				};
			}

			@Override
			public JCoRecordMetaData getStructureDefinition(String structureName) throws JCoException {
				JSONObject structures = data().getJSONObject("structures");
				JSONArray fields = structures.optJSONArray(structureName);
				return fields == null ? null : new MetaData(structureName, fields, structures);
			}

			@Override
			public void clear() {
				// This drops the whole data file, logon data included, so later logons read the
				// file again too, whereas JCo's clear only empties the repository's cached
				// metadata.
				StandInSapSystem.clear();
			}
		};
	}

	private static MetaData metaData(JSONObject function, String list, JSONObject structures) {
		JSONArray params = function.optJSONArray(list);
		return params == null || params.length() == 0 ? null : new MetaData(list, params, structures);
	}

	/**
	 * Field descriptions of a parameter list or record type.
	 */
	static final class MetaData implements JCoListMetaData, JCoRecordMetaData {
		final String name;
		final JSONArray fields;
		/** All record types of the system, for the fields of type STRUCTURE or TABLE. */
		private final JSONObject structures;

		MetaData(String name, JSONArray fields, JSONObject structures) {
			this.name = name;
			this.fields = fields;
			this.structures = structures;
		}

		JSONObject field(int index) {
			return fields.getJSONObject(index);
		}

		MetaData recordType(int index) {
			String record = field(index).getString("record");
			JSONArray recordFields = structures.optJSONArray(record);
			if (recordFields == null) {
				throw new IllegalStateException("Record type " + record + " of field " + getName(index) + " is not defined");
			}
			return new MetaData(record, recordFields, structures);
		}

		int indexOf(String fieldName) {
			for (int i = 0; i < fields.length(); i++) {
				if (field(i).getString("name").equals(fieldName)) {
					return i;
				}
			}
			throw new IllegalArgumentException("Field " + fieldName + " not a member of " + name);
		}

		@Override
		public int getFieldCount() {
			return fields.length();
		}

		@Override
		public String getName(int index) {
			return field(index).getString("name");
		}

		@Override
		public String getTypeAsString(int index) {
			return field(index).getString("type");
		}

		@Override
		public String getDescription(int index) {
			return field(index).optString("description");
		}

		@Override
		public String getRecordTypeName(int index) {
			return field(index).optString("record", null);
		}

		@Override
		public int getLength(int index) {
			return field(index).optInt("length");
		}
	}

	/**
	 * One call of a function: fresh parameter values, computed on execute.
	 */
	static final class Function implements JCoFunction {
		private final String name;
		private final StandInRecord imports;
		private final StandInRecord exports;
		private final StandInRecord tables;

		Function(String name, JSONObject definition, JSONObject structures) {
			this.name = name;
			this.imports = list(definition, "import", structures);
			this.exports = list(definition, "export", structures);
			this.tables = list(definition, "tables", structures);
		}

		private static StandInRecord list(JSONObject definition, String list, JSONObject structures) {
			MetaData metaData = metaData(definition, list, structures);
			return metaData == null ? null : new StandInRecord(metaData);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public JCoParameterList getImportParameterList() {
			return imports;
		}

		@Override
		public JCoParameterList getExportParameterList() {
			return exports;
		}

		@Override
		public JCoParameterList getTableParameterList() {
			return tables;
		}

		@Override
		public void execute(JCoDestination destination) throws JCoException {
			// Unlike JCo, which sends the call to the SAP system and gets its results back, this
			// stub makes no remote call: after the ping it only fills export and table values from
			// this call's own import and table values, using compute.
			destination.ping();
			compute(exports);
			compute(tables);
		}

		private void compute(StandInRecord list) {
			if (list == null) {
				return;
			}
			for (int i = 0; i < list.metaData.getFieldCount(); i++) {
				JSONObject field = list.metaData.field(i);
				String fieldName = field.getString("name");
				if (field.has("from")) {
					list.assign(fieldName, source(field.getString("from")));
				} else if (field.has("count")) {
					list.setValue(fieldName, ((StandInTable) source(field.getString("count"))).getNumRows());
				} else if (field.has("sum")) {
					String[] column = field.getString("sum").split("\\.");
					StandInTable table = (StandInTable) source(column[0]);
					BigDecimal total = BigDecimal.ZERO;
					for (StandInRecord row : table.rows) {
						total = total.add(new BigDecimal(row.getString(column[1])));
					}
					list.setValue(fieldName, total);
				}
			}
		}

		/** A parameter's value by name: an import parameter, else a table parameter. */
		private Object source(String parameter) {
			for (StandInRecord list : new StandInRecord[] { imports, tables }) {
				if (list != null && list.has(parameter)) {
					return list.getValue(parameter);
				}
			}
			throw new IllegalStateException("Function " + name + " has no import or table parameter " + parameter);
		}
	}

	private static boolean contains(JSONArray values, String value) {
		for (int i = 0; i < values.length(); i++) {
			if (values.getString(i).equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
