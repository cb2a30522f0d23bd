/*
 * Generates Java source for a model bean from a platform template. The template is picked by id,
 * and the model and its column configs are loaded. Each column becomes a private field with a
 * getter and setter, spliced into the template's named placeholders. Columns whose id or alias
 * matches a BaseEntry field name, gathered by getBaseEntryFields, are left out. Column types are
 * mapped to Java types by getColumnType. When asked, the result is also written under the project
 * source path at the location given by the class name.
 */
package cn.dornetec.framework.dm.service;

import cn.dornetec.framework.core.base.BaseEntry;
import cn.dornetec.framework.core.classmonitor.ClassFileMonitor;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class GenerateModelBeanCode {

	/**
	 * Returns the filled template, or an empty string when no template code exists for the
	 * resolved id. fullClassPath must contain a dot, because the package and class are split at
	 * its last one and substring(0, -1) would throw.
	 */
	public static String createModelBeanCode(String appId, String modelId, String fullClassPath, String templateId,
			boolean createFile) throws Exception {
		// A blank id selects "Temp_Model_MVC"; any other id gets the prefix, so "X" becomes
		// "Temp_Model_X".
		if (StringUtils.isBlank(templateId)) {
			templateId = "Temp_Model_MVC";
		} else {
			templateId = "Temp_Model_" + templateId;
		}
		String templateCode = ConfigUtil.getPlatformTemplateCode(templateId);
		if (StringUtils.isBlank(templateCode)) {
			return "";
		}
		P_ModelConfigEntry modelConfig = ModelDaoFactory.getModelConfig(modelId);
		// Columns are loaded by model id, and their list order sets the order of fields and
		// methods in the output.
		List<P_ModelColumnConfigEntry> columnsConfig = ModelDaoFactory.getModelColumnConfigsByModelId(modelId);

		// 第一步，替换模板中的变量
		int epos = fullClassPath.lastIndexOf(".");
		// For "a.b.User", epos is 3, className is "User" and packagePath is "a.b"; the class name
		// also serves as the bean id.
		String className = fullClassPath.substring(epos + 1, fullClassPath.length());
		String beanId = className;
		String packagePath = fullClassPath.substring(0, epos);
		// The model name fills both the {BeanRemark} and {BeanName} placeholders.
		String beanRemark = modelConfig.getModelName();
		String beanName = beanRemark;
		String author = AppContext.getUserId();
		String ceatedTime = DateTimeUtil.getNow();
		String tableName = modelConfig.getTableName();
		String beanType = "BeanType.MODEL";
		String keyId=modelConfig.getKeyId();
		String dbType=modelConfig.getDbType();
		// For model type "R", the table name, key id and database type come from the entry model
		// instead of this one, so the key check below uses the entry model's values.
		if(modelConfig.getModelType().equals("R")) {
			P_ModelConfigEntry entryModelConfig= ModelDaoFactory.getModelConfig(modelConfig.getEntryModelId());
			dbType=entryModelConfig.getDbType();
			keyId=entryModelConfig.getKeyId();
			tableName=entryModelConfig.getTableName();
		}

		// Names of the fields BeanUtil.getAllFields reports for BaseEntry; a column matching one
		// is skipped so the bean does not declare it again.
		List<String> baseFields = GenerateModelBeanCode.getBaseEntryFields();
		// Generated lines use the platform line separator, so the output differs between operating
		// systems.
		String lineStr = System.getProperty("line.separator");
		StringBuilder fieldsCode = new StringBuilder();
		StringBuilder methodsCode = new StringBuilder();
		for (P_ModelColumnConfigEntry columnItem : columnsConfig) {
			String colType=columnItem.getColType();
			// A blank column type becomes "varchar", which maps to String and also appears in the
			// field's trailing comment.
			if(StringUtils.isBlank(colType)) {
				colType= "varchar";
			}
			String fieldType = GenerateModelBeanCode.getColumnType(colType);
			String fieldId = columnItem.getColId();
			String fieldName=columnItem.getColName();
			String fieldLength=columnItem.getColLength();
			String aliasId=columnItem.getAliasId();
			// A non-blank alias replaces the column id as field name, accessor suffix and
			// base-field check, while the key check still uses the column id.
			if(StringUtils.isNotBlank(aliasId)) {
				fieldId=aliasId;
			}
			if (baseFields.contains(fieldId)) {
				continue;
			}
			
			// The key is matched on the column id, as the table's key column, and case is ignored.
			if(dbType.equals("R")&&columnItem.getColId().equalsIgnoreCase(keyId)) {
				fieldsCode.append("	@KeyId").append(lineStr);
			}
			// Each field line ends with a comment of column name, type and length, e.g. "private
			// String userName;//User name varchar[50]".
			fieldsCode.append(new StringBuilder("	private ").append(fieldType).append(" ").append(fieldId).toString())
					.append(";").append("//")
					.append(fieldName).append(" ").append(colType).append("[").append(fieldLength).append("]")
					.append(lineStr);

			// 实现get方法
			String methodName = new StringBuilder("get").append(StringUtils.capitalize(fieldId)).append("()")
					.toString();
			// Only the first letter is capitalized, so field "userName" gives getUserName() and
			// setUserName(String userName).
			methodsCode.append(new StringBuilder("	public ").append(fieldType).append(" ").append(methodName).toString())
					.append(
							new StringBuilder("{").append(lineStr).append("		return ").append(fieldId).append(";")
									.append(lineStr).append("	}").toString())
					.append(lineStr);
			
			// 实现set方法
			methodName = new StringBuilder("set").append(StringUtils.capitalize(fieldId)).append("(").append(fieldType)
					.append(" ").append(fieldId).append(")").toString();
			methodsCode.append(new StringBuilder("	public ").append("void ").append(methodName).toString())
					.append(new StringBuilder("{").append(lineStr).append("		this.").append(fieldId).append("=")
							.append(fieldId).append(";").append(lineStr).append("	}").toString())
					.append(lineStr);

		}
		// String.replace swaps every occurrence of a placeholder and throws if the replacement
		// value is null; placeholders absent from the template have no effect.
		templateCode = templateCode.replace("{PackagePath}", packagePath);
		templateCode = templateCode.replace("{BeanRemark}", beanRemark);
		templateCode = templateCode.replace("{Author}", author);
		templateCode = templateCode.replace("{CeatedTime}", ceatedTime);
		templateCode = templateCode.replace("{TableName}", tableName);
		templateCode = templateCode.replace("{AppId}", appId);
		templateCode = templateCode.replace("{BeanId}", beanId);
		templateCode = templateCode.replace("{ModelId}", modelId);
		templateCode = templateCode.replace("{BeanName}", beanName);
		templateCode = templateCode.replace("{BeanType}", beanType);
		templateCode = templateCode.replace("{ClassName}", className);
		// {Code} receives all field declarations, a blank line, then all accessor methods.
		templateCode = templateCode.replace("{Code}",
				new StringBuilder(fieldsCode.toString()).append(lineStr).append(methodsCode.toString()).toString());

		// 第二步，根据路径，提取目录和文件名
		if (createFile) {
			// The path joins the source root with the class name's dots turned into slashes, e.g.
			// "a.b.User" gives "<src>/a/b/User.java"; the file is written as UTF-8 over any
			// existing one.
			String projectSrcPath = ClassFileMonitor.getProjectSrcPath();
			projectSrcPath = new StringBuilder(String.valueOf(projectSrcPath)).append("/").append(fullClassPath.replace(".", "/"))
					.append(".java").toString();
			FileUtils.writeStringToFile(FileUtils.getFile(projectSrcPath), templateCode, "utf-8");
			LogUtil.info(new StringBuilder("生成代码:").append(projectSrcPath).toString());
		}
		return templateCode;
	}

	/**
	 * Only names are kept, so a column matches a base field only on exact, case-sensitive equality
	 * through contains.
	 */
	private static List<String> getBaseEntryFields() {

		List<Field> fields = BeanUtil.getAllFields(BaseEntry.class);
		List<String> rFields = new ArrayList<String>();
		for (Field field : fields) {
			rFields.add(field.getName());
		}

		return rFields;
	}

	/**
	 * Matching ignores case. "LONGVARCHAR" is long text and maps to String. An unmatched type is
	 * returned unchanged in its original case, so "Decimal" stays "Decimal".
	 */
	private static String getColumnType(String typeStr) {
		String realTypeStr=typeStr;
		typeStr=typeStr.toUpperCase();
		// Checks run in order and the first match wins; LONGVARCHAR would also pass the VARCHAR
		// test further down.
		if (typeStr.equals("LONGVARCHAR")) {
			return "String";
		}
		if (typeStr.equals("NUMERIC")) {
			return "long";
		}

		if (typeStr.equals("DATE")) {
			return "Date";
		}

		if (typeStr.equals("DOUBLE")) {
			return "Double";
		}

		// BIGINT and BIT also map to int here.
		if (typeStr.equals("INTEGER") || typeStr.equals("INT") ||typeStr.equals("BIGINT") || typeStr.equals("BIT")||typeStr.equals("SMALLINT")) {
			return "int";
		}

		if (typeStr.equals("BOOLEAN")) {
			return "boolean";
		}

		// Contains and prefix tests catch variants, e.g. "NVARCHAR", "MEDIUMBLOB" and "CHAR(10)"
		// all give String.
		if (typeStr.equals("STRING")||typeStr.contains("VARCHAR")||typeStr.contains("CLOB")||typeStr.contains("BLOB")||typeStr.startsWith("CHAR")) {
			return "String";
		}

		if (typeStr.equals("FLOAT")) {
			return "float";
		}

		if (typeStr.equals("DATETIME")||typeStr.equals("TIMESTAMP")) {
			return "Date";
		}
		
		if (typeStr.equals("TEXT")||typeStr.equals("JSON")) {
			return "String";
		}

		return realTypeStr;
	}

}
