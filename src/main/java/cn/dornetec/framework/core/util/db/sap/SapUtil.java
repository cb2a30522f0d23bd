/*
 * Converts between JSON descriptors and JCo parameter lists for one function call. setValue and
 * its helpers fill inputs: plain keys become field values, an inputStructures array names nested
 * structures by inputStructureName, and an inputTables array names tables by inputTableName with
 * rows under data. getResult and its helpers read outputs from descriptors shaped with
 * outStructures/outStructureName and outTables/outTableName, using each plain key only as a field
 * name, and return nested maps and lists of strings. transIn2Out turns an input descriptor into an
 * output one, so a caller can read back the fields it sent.
 */
package cn.dornetec.framework.core.util.db.sap;

import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SapUtil {

	/**
	 * Keys are told apart by substring: any key containing "out" is treated as descriptor metadata
	 * and skipped, so a field key such as "layout" is also not read. Each plain key is read from
	 * output as a string whatever its JCo type, and the descriptor's value for that key is
	 * ignored.
	 */
	public static Map<String, Object> getResult(JSONObject json, JCoParameterList output, JCoParameterList table) throws JSONException {

		Map<String, Object> resultmap=new HashMap();
		Iterator keys = json.keys();

		while (keys.hasNext()) {
			String key = (String) keys.next();
			if(key.indexOf("out")>=0){
				continue;
			}else{
				resultmap.put(key, output.getString(key));
			}	
		}

		if(json.has("outStructures")){
			JSONArray inputStructures = json.getJSONArray("outStructures");
			for (int i=0;i< inputStructures.length();i++) {   
				JSONObject inputStructureobj = inputStructures.getJSONObject(i);
				String inputStructureName = inputStructureobj.getString("outStructureName");
				// Structures are looked up in output but tables below in table, matching how
				// setValue splits them.
				JCoStructure oneStructure=output.getStructure(inputStructureName);
				resultmap.put(inputStructureName, getStructureValue(inputStructureobj,oneStructure));
			}
		}
		if(json.has("outTables")){
			JSONArray inputTables = json.getJSONArray("outTables");
			for (int i=0;i< inputTables.length();i++) {   
				JSONObject inputTableobj = inputTables.getJSONObject(i);
				String inputTableName = inputTableobj.getString("outTableName");
				JCoTable oneTable=table.getTable(inputTableName);

				resultmap.put(inputTableName,getTableValue(inputTableobj,oneTable));
			}
		}
		return resultmap;
	}

	/**
	 * Reads one structure the way getResult reads the top level, recursing for the nested
	 * structures and tables the descriptor names; the map holds strings, maps or lists by field or
	 * nested name.
	 */
	public static Object getStructureValue(JSONObject json, JCoStructure structure) throws JSONException {

		Map<String, Object> resultmap=new HashMap();

		Iterator keys = json.keys();

		while (keys.hasNext()) {
			String key = (String) keys.next();
			if(key.indexOf("out")<0){
				resultmap.put(key, structure.getString(key));
			}	
		}
		if(json.has("outStructures")){
			JSONArray inputTableStructures = json.getJSONArray("outStructures");
			for (int j=0;j< inputTableStructures.length();j++) { 
				JSONObject structureobj = inputTableStructures.getJSONObject(j);
				String inputTableStructureName = structureobj.getString("outStructureName");
				JCoStructure structurestructure = structure.getStructure(inputTableStructureName);
				resultmap.put(inputTableStructureName, getStructureValue(structureobj,structurestructure));

			}
		}
		if(json.has("outTables")){
			JSONArray inputTableTables = json.getJSONArray("outTables");
			for (int j=0;j< inputTableTables.length();j++) { 
				JSONObject tableobj = inputTableTables.getJSONObject(j);
				String inputTableTableName = tableobj.getString("outTableName");
				JCoTable tabletable = structure.getTable(inputTableTableName);

				resultmap.put(inputTableTableName, getTableValue(tableobj,tabletable));
			}
		}
		return resultmap;
	}

	/**
	 * Returns one map per row. Zero rows gives an empty list. Each row map holds the plain keys and
	 * the values of the row's nested structures and tables.
	 */
	public static Object getTableValue(JSONObject json, JCoTable table) throws JSONException {

		Map<String, Object> resultmap=new HashMap();
		int numrow = table.getNumRows();
		List<Map<String, Object>> listmap=new ArrayList<Map<String, Object>>();

		for (int i=0;i<numrow;i++) {
			// setRow moves the table cursor, so getString, getStructure and getTable below read
			// row i; afterwards the cursor stays on the last row.
			table.setRow(i);
			Map<String, Object> rowmap=new HashMap();
			// The same descriptor is applied to every row, so each row map has the same keys.
			// Example: descriptor {"MATNR":"","outTableName":"T"} over 2 rows gives two maps, each
			// holding only MATNR.
			Iterator keys = json.keys();

			while (keys.hasNext()) {
				String key = (String) keys.next();
				if(key.indexOf("out")<0){
					rowmap.put(key, table.getString(key));
				}	
			}

			if(json.has("outStructures")){
				JSONArray inputTableStructures = json.getJSONArray("outStructures");

				for (int j=0;j< inputTableStructures.length();j++) { 

					JSONObject structureobj = inputTableStructures.getJSONObject(j);
					String inputTableStructureName = structureobj.getString("outStructureName");
					JCoStructure structure = table.getStructure(inputTableStructureName);
					JCoStructure structurestructure = structure;
					rowmap.put(inputTableStructureName, getStructureValue(structureobj,structurestructure));


				}
			}
			if(json.has("outTables")){
				JSONArray inputTableTables = json.getJSONArray("outTables");
				for (int j=0;j< inputTableTables.length();j++) { 
					JSONObject tableobj = inputTableTables.getJSONObject(j);
					String inputTableTableName = tableobj.getString("outTableName");
					JCoTable tabletable = table.getTable(inputTableTableName);

					rowmap.put(inputTableTableName, getTableValue(tableobj,tabletable));
				}
			}
			listmap.add(rowmap);
		}
		return listmap;
	}

	/**
	 * Keys not containing "input" are set with their raw JSON values, leaving conversion to JCo,
	 * and nested structures and tables are filled recursively. inputStructureName is dropped by
	 * that filter, so the name itself never reaches setValue.
	 */
	public static void setStructureValue(JSONObject json, JCoStructure structure) throws JSONException {


		Iterator keys = json.keys();

		while (keys.hasNext()) {
			String key = (String) keys.next();
			if(key.indexOf("input")==-1){
				structure.setValue(key, json.get(key));
			}	
		}
		if(json.has("inputStructures")){
			JSONArray inputTableStructures = json.getJSONArray("inputStructures");
			for (int j=0;j< inputTableStructures.length();j++) { 
				JSONObject structureobj = inputTableStructures.getJSONObject(j);
				String inputTableStructureName = structureobj.getString("inputStructureName");
				JCoStructure structurestructure = structure.getStructure(inputTableStructureName);
				setStructureValue(structureobj,structurestructure);

			}
		}
		if(json.has("inputTables")){
			JSONArray inputTableTables = json.getJSONArray("inputTables");
			for (int j=0;j< inputTableTables.length();j++) { 
				JSONObject tableobj = inputTableTables.getJSONObject(j);
				String inputTableTableName = tableobj.getString("inputTableName");
				JCoTable tabletable = structure.getTable(inputTableTableName);

				setTableValue(tableobj,tabletable);
			}
		}
	}

	public static void setTableValue(JSONObject json, JCoTable table) throws JSONException {
		// data is required: getJSONArray throws JSONException if it is absent, and each element
		// must be a JSON object or the cast fails with ClassCastException.
		JSONArray dats = json.getJSONArray("data");
		for (int i=0;i<dats.length();i++) {
			// appendRow adds an empty row at the end and makes it current, so every setValue below
			// targets the new row; rows already in the table are kept.
			table.appendRow();
			JSONObject obj=(JSONObject) dats.get(i);
			Iterator keys = obj.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				if(key.indexOf("input")<0){
					table.setValue(key, obj.get(key));
				}	
			}
			if(obj.has("inputStructures")){
				JSONArray inputTableStructures = obj.getJSONArray("inputStructures");
				for (int j=0;j< inputTableStructures.length();j++) { 
					JSONObject structureobj = inputTableStructures.getJSONObject(j);
					String inputTableStructureName = structureobj.getString("inputStructureName");
					JCoStructure structure = table.getStructure(inputTableStructureName);
					setStructureValue(structureobj,structure);

				}
			}
			if(obj.has("inputTables")){
				JSONArray inputTableTables = obj.getJSONArray("inputTables");
				for (int j=0;j< inputTableTables.length();j++) { 
					JSONObject tableobj = inputTableTables.getJSONObject(j);
					String inputTableTableName = tableobj.getString("inputTableName");
					JCoTable tabletable = table.getTable(inputTableTableName);
					setTableValue(tableobj,tabletable);
				}
			}
		}

	}

	/**
	 * At top level only keys that do not contain "input" are written to input, and all other keys
	 * are read as nested descriptors. Tables go to the separate table list.
	 */
	public static void setValue(JSONObject json, JCoParameterList input,JCoParameterList table) throws JSONException {

		Iterator keys = json.keys();

		while (keys.hasNext()) {
			String key = (String) keys.next();
			if(key.indexOf("input")!=-1){
				continue;
			}else{
				// Values go in as the types org.json produced, such as String, Integer or Boolean,
				// and JCo converts them to the field type.
				input.setValue(key, json.get(key));
			}	
		}


		if(json.has("inputStructures")){
			JSONArray inputStructures = json.getJSONArray("inputStructures");
			for (int i=0;i< inputStructures.length();i++) {   
				JSONObject inputStructureobj = inputStructures.getJSONObject(i);
				String inputStructureName = inputStructureobj.getString("inputStructureName");
				JCoStructure oneStructure=input.getStructure(inputStructureName);
				setStructureValue(inputStructureobj,oneStructure);
			}
		}
		if(json.has("inputTables")){
			JSONArray inputTables = json.getJSONArray("inputTables");
			for (int i=0;i< inputTables.length();i++) {   
				JSONObject inputTableobj = inputTables.getJSONObject(i);
				String inputTableName = inputTableobj.getString("inputTableName");
				JCoTable oneTable=table.getTable(inputTableName);

				setTableValue(inputTableobj,oneTable);
			}
		}


	}

	/**
	 * Builds an output descriptor from an input one. Each structure keeps its field keys, and each
	 * table takes its field keys from its first data row. An object with neither key gives an empty
	 * object.
	 */
	public static JSONObject transIn2Out(JSONObject in) throws JSONException {
		JSONObject out=new JSONObject();

		if(in.has("inputStructures")){
			JSONArray inputStructures = in.getJSONArray("inputStructures");
			JSONArray outStructures = new JSONArray();
			for (int i=0;i< inputStructures.length();i++) {      
				JSONObject inputStructureobj = inputStructures.getJSONObject(i);
				// The recursive call builds the nested output descriptors first, then copyFields
				// adds the structure's own field keys with their input values; getResult later
				// uses only the keys.
				JSONObject outStructureobj = transIn2Out(inputStructureobj);
				copyFields(inputStructureobj, outStructureobj);
				outStructureobj.put("outStructureName", inputStructureobj.getString("inputStructureName"));
				outStructures.put(outStructureobj);
			}
			out.put("outStructures", outStructures);
		}
		if(in.has("inputTables")){
			JSONArray inputTables = in.getJSONArray("inputTables");
			JSONArray outTables = new JSONArray();
			for (int i=0;i< inputTables.length();i++) {   
				JSONObject inputTableobj = inputTables.getJSONObject(i);
				JSONArray dats = inputTableobj.optJSONArray("data");
				JSONObject outTableobj = new JSONObject();
				if(dats!=null && dats.length()>0){
					// Only the first row supplies the table's field and nested keys, so keys
					// present only in later rows are not read back. Example: data
					// [{"A":1},{"B":2}] gives a descriptor with A only. With no rows the
					// descriptor holds just outTableName, and reading yields one empty map per
					// row.
					outTableobj = transIn2Out(dats.getJSONObject(0));
					copyFields(dats.getJSONObject(0), outTableobj);
				}
				outTableobj.put("outTableName", inputTableobj.getString("inputTableName"));
				outTables.put(outTableobj);
			}
			out.put("outTables", outTables);
		}

		// Top-level plain keys of in are not copied, so getResult on this descriptor reads only
		// structures and tables.
		return out;
	}

	/**
	 * Uses the same "input" substring filter as the setters, so name keys and nested-list keys are
	 * left out.
	 */
	private static void copyFields(JSONObject from, JSONObject to) throws JSONException {
		Iterator keys = from.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			if(key.indexOf("input")<0){
				to.put(key, from.get(key));
			}
		}
	}

	/**
	 * Returns "" for null, a Date as yyyy-MM-dd text in the JVM default time zone, and any other
	 * value unchanged; the Date is copied before it is formatted.
	 */
	@Deprecated
    public static Object process(Object obj) {
        if (obj == null) return "";
        if(obj instanceof Date){
            obj = new Date(((Date) obj).getTime());
        }
        if (obj instanceof Date) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            return sdf.format(obj);
        }else {
            return obj;
        }
    }
}
