// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves: the values of a
// parameter list or structure (StandInRecord) and of a table (StandInTable), typed by the field
// descriptions of stubs/com/sap/conn/jco/standin-sap-system.json.
package com.sap.conn.jco;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One record of values: a parameter list (import, export or tables) or a structure. A value is
 * converted to its field's type when set, as JCo does: CHAR/STRING to text (CHAR cut to its
 * length), NUMC to digits padded with zeros, INT to Integer, BCD to BigDecimal; a STRUCTURE or
 * TABLE field holds a record or table that is filled through getStructure/getTable.
 */
class StandInRecord implements JCoParameterList, JCoStructure {

	final StandInSapSystem.MetaData metaData;
	private final Object[] values;

	StandInRecord(StandInSapSystem.MetaData metaData) {
		this.metaData = metaData;
		this.values = new Object[metaData.getFieldCount()];
		for (int i = 0; i < values.length; i++) {
			String type = metaData.getTypeAsString(i);
			if (type.equals("STRUCTURE")) {
				values[i] = new StandInRecord(metaData.recordType(i));
			} else if (type.equals("TABLE")) {
				values[i] = new StandInTable(metaData.recordType(i));
			} else {
				values[i] = convert(i, type.equals("NUMC") ? "0" : type.equals("INT") || type.equals("BCD") ? 0 : "");
			}
		}
	}

	boolean has(String name) {
		for (int i = 0; i < values.length; i++) {
			if (metaData.getName(i).equals(name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public JCoRecordMetaData getMetaData() {
		return metaData;
	}

	@Override
	public Object getValue(int index) {
		return values[index];
	}

	@Override
	public Object getValue(String name) {
		return values[metaData.indexOf(name)];
	}

	@Override
	public String getString(String name) {
		Object value = getValue(name);
		return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
	}

	@Override
	public JCoStructure getStructure(String name) {
		Object value = getValue(name);
		if (!(value instanceof StandInRecord)) {
			throw new IllegalArgumentException("Field " + name + " of " + metaData.name + " is not a structure");
		}
		return (JCoStructure) value;
	}

	@Override
	public JCoTable getTable(String name) {
		Object value = getValue(name);
		if (!(value instanceof StandInTable)) {
			throw new IllegalArgumentException("Field " + name + " of " + metaData.name + " is not a table");
		}
		return (JCoTable) value;
	}

	@Override
	public void setValue(String name, Object value) {
		int index = metaData.indexOf(name);
		values[index] = convert(index, value);
	}

	/**
	 * Sets a field from another parameter's value: a structure or table is copied field by field
	 * (fields of the same name), anything else is set as a value.
	 */
	void assign(String name, Object value) {
		Object target = getValue(name);
		if (target instanceof StandInRecord && value instanceof StandInRecord) {
			((StandInRecord) target).copyFrom((StandInRecord) value);
		} else if (target instanceof StandInTable && value instanceof StandInTable) {
			StandInTable table = (StandInTable) target;
			for (StandInRecord row : ((StandInTable) value).rows) {
				table.appendRow();
				table.rows.get(table.rows.size() - 1).copyFrom(row);
			}
		} else {
			setValue(name, value);
		}
	}

	private void copyFrom(StandInRecord source) {
		for (int i = 0; i < values.length; i++) {
			if (source.has(metaData.getName(i))) {
				assign(metaData.getName(i), source.getValue(metaData.getName(i)));
			}
		}
	}

	private Object convert(int index, Object value) {
		String type = metaData.getTypeAsString(index);
		String name = metaData.getName(index);
		int length = metaData.getLength(index);
		String text = value == null ? "" : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
		try {
			switch (type) {
			case "INT":
				return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text.trim());
			case "BCD":
				return new BigDecimal(text.trim());
			case "NUMC":
				if (!text.trim().matches("\\d*") || text.trim().length() > length) {
					throw new NumberFormatException();
				}
				return String.format("%" + length + "s", text.trim()).replace(' ', '0');
			case "STRUCTURE":
			case "TABLE":
				throw new IllegalArgumentException("Field " + name + " of " + metaData.name + " is a " + type + ", filled through get" + (type.equals("TABLE") ? "Table" : "Structure"));
			default:
				String s = length > 0 && text.length() > length ? text.substring(0, length) : text;
				return s.replaceAll("\\s+$", "");
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Cannot convert value '" + text + "' to " + type + " field " + name + " of " + metaData.name);
		}
	}
}

/**
 * A table: rows of one record type and a current row that field access works on.
 */
class StandInTable implements JCoTable {

	final StandInSapSystem.MetaData rowType;
	final List<StandInRecord> rows = new ArrayList<>();
	private int row = -1;

	StandInTable(StandInSapSystem.MetaData rowType) {
		this.rowType = rowType;
	}

	private StandInRecord current() {
		if (row < 0 || row >= rows.size()) {
			throw new IllegalStateException("Table " + rowType.name + " has no current row (row " + row + " of " + rows.size() + ")");
		}
		return rows.get(row);
	}

	@Override
	public int getNumRows() {
		return rows.size();
	}

	@Override
	public void setRow(int row) {
		this.row = row;
	}

	@Override
	public void appendRow() {
		rows.add(new StandInRecord(rowType));
		row = rows.size() - 1;
	}

	@Override
	public String getString(String name) {
		return current().getString(name);
	}

	@Override
	public JCoStructure getStructure(String name) {
		return current().getStructure(name);
	}

	@Override
	public JCoTable getTable(String name) {
		return current().getTable(name);
	}

	@Override
	public void setValue(String name, Object value) {
		current().setValue(name, value);
	}

	@Override
	public Iterator<JCoField> iterator() {
		StandInRecord record = current();
		List<JCoField> fields = new ArrayList<>();
		for (int i = 0; i < rowType.getFieldCount(); i++) {
			String name = rowType.getName(i);
			Object value = record.getValue(i);
			fields.add(new JCoField() {
				@Override
				public String getName() {
					return name;
				}

				@Override
				public Object getValue() {
					return value;
				}
			});
		}
		return fields.iterator();
	}
}
