/*
 * Turns stored SQL configurations, looked up by config id through the DAO, into runnable SQL. A
 * configuration's SQL may be dynamic code whose run method returns the real statement. A where
 * clause may be built from the configuration's condition list, filtered by request parameters and
 * the current user's permissions. Then ${...} variables are replaced and each #{...} becomes a
 * JDBC ? whose value is appended to a caller-supplied list, so that list must travel with the
 * returned SQL in the same order. Helper methods list the variable names a configuration expects.
 */
package cn.dornetec.framework.core.util.db.rdb;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DocumentUtil;
import cn.dornetec.framework.core.util.DynamicCodeUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.SystemVarintUtil;
import cn.dornetec.framework.dm.dao.IRdbSqlConfigDao;
import cn.dornetec.framework.dm.model.P_RdbSqlConfigComputeResult;
import cn.dornetec.framework.dm.model.P_RdbSqlConfigEntry;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * SQL配置工具.
 */
public class SqlConfigUtil {

    /**
     * Resolved once, when the class is initialized, and shared by every static method; all config
     * lookups go through getSqlConfig.
     */
    private static IRdbSqlConfigDao dao = (IRdbSqlConfigDao)BeanFactory.getBean(IRdbSqlConfigDao.class);

    /**
     * 解析动态SQL信息
     * @param configId sql配置ID
     * @param sqlCode sql配置内容
     * @param paramDoc 变量Document
     * @return  动态SQL执行后的SQL信息
     * @throws Exception 解析动态SQL时异常抛出Exception
     */
    private static String parserDynamicSql(String configId,String sqlCode,Document paramDoc)
            throws Exception {
        // Runs the stored code's run method with paramDoc, which is null when called from the
        // single-argument getSql; the cast fails if the code returns anything other than a
        // Document.
        Document returnDoc = (Document) DynamicCodeUtil.invoke(configId,sqlCode, "run", paramDoc);
        String sql = returnDoc.getString("sql");
        // A missing or blank sql key is turned into an exception here, so callers never continue
        // with an empty statement.
        if(StringUtils.isBlank(sql)){
            throw new Exception("动态SQL中必须返回一个document对像且包含sql变量");
        }
        return sql;
    }



    /**
     * 根据sql配置编码获取sql配置，动态SQL会先解析出SQL语句
     *
     * @param configId sql配置编码
     * @return 返回sql配置对像
     * @throws Exception 函数处理异常时抛出Exception
     */
    public static P_RdbSqlConfigEntry getSql(String configId) throws Exception {
        // Unlike the other lookups, the id is trimmed first, so " q1 " finds config q1; a null
        // configId throws before the DAO is reached.
        P_RdbSqlConfigEntry newSqlConfig = getSqlConfig(configId.trim());
        if (newSqlConfig == null) {
            LogUtil.info("错误提示:sql配置=" + configId + "不存在!请确认id是否正确");
            throw new Exception("错误提示:sql配置=" + configId + "不存在!请确认id是否正确");
        }
        String sql = newSqlConfig.getSql();

        // 如果是动态SQL处理动态SQL
        if (newSqlConfig.getDynamicFlag()) {
            // No parameters are passed, so dynamic code must be able to build its SQL without
            // request values.
            sql = parserDynamicSql(configId, sql,null);
        }
        // The resolved SQL is written back into the entry, so the caller gets the final statement
        // rather than the stored code.
        newSqlConfig.setSql(sql);
        return newSqlConfig;
    }


    /**
     * 根据sql配置编码、JSON实体内容 ，参数对像构建出一个真实可用的SQL语句内容集合(返回值)，需要执行的查询参数对像(返回值)
     *
     * @param configId sql配置编码
     * @param paramDoc JSON实体内容
     * @param objects 返回构建sql中的参数信息
     * @return 返回根据sql配置编码、JSON实体内容 ，参数对像构建出一个真实可用的SQL语句的Document
     * @throws Exception 函数处理异常时抛出Exception
     */
    public static P_RdbSqlConfigComputeResult getSql(String configId, Document paramDoc, List<Object> objects) throws Exception {

        // 获取配置信息项
        P_RdbSqlConfigEntry sqlConfig = getSqlConfig(configId);
        if (sqlConfig == null) {
            LogUtil.info("错误提示:sql配置=" + configId + "不存在!请确认id是否正确");
            throw new Exception("错误提示:sql配置=" + configId + "不存在!请确认id是否正确");
        }

        // Steps run in a fixed order: dynamic code, then the condition where clause, then ${}
        // replacement, then #{} placeholders. Clause text is therefore itself subject to both
        // substitutions.
        String sql = sqlConfig.getSql();
        // 如果是动态SQL处理动态SQL
        if (sqlConfig.getDynamicFlag()) {
            sql = parserDynamicSql(configId,sql,paramDoc);
        }

        // 根据条件过滤配置修改sql语句内容
        if (sqlConfig.getConditionList() != null && sqlConfig.getConditionList().size() > 0) {
            // An empty result means every condition was skipped, and the SQL is left as it is.
            String sqlWhere = getSqlWhereConfig(sqlConfig.getConditionList(), paramDoc);
            if (StringUtils.isNotBlank(sqlWhere)) {
                if (sql.contains("${where}")) { // 如果在语句中要使用where语句进行占位符替换
                    // Only the text before the placeholder is checked, case-sensitively, for "
                    // where " with spaces. For example, "select * from t where a=1 and ${where}"
                    // gets the clause as is, while "select * from t ${where}" gets " where " plus
                    // the clause.
                    if (StringUtils.substringBefore(sql, "${where}").contains(" where ")) {
                        sql = sql.replace("${where}", sqlWhere);
                    } else {
                        sql = sql.replace("${where}", " where " + sqlWhere);
                    }
                } else {
                    // Without a placeholder the clause is appended at the end, so any order by in
                    // the stored SQL would come before it.
                    if (sql.contains(" where ")) {
                        sql = sql + " and " + sqlWhere;
                    } else {
                        sql = sql + " where " + sqlWhere;
                    }
                }

            }
        }

        // SQL中变量与默认进行变量的替换
        sql = replaceParams(sql, paramDoc);

        // SQL进行预处理及处理后的SQL中的#{xxx}的变量值列表
        sql = replacePreparedParams(sql, paramDoc, objects);

        // Only the SQL and connection id are returned; the parameter values are left in the
        // caller's objects list.
        P_RdbSqlConfigComputeResult rdbSqlConfigComputeResult = new  P_RdbSqlConfigComputeResult() ;
        rdbSqlConfigComputeResult.setSql(sql);
        rdbSqlConfigComputeResult.setDbConnId(sqlConfig.getDbConnId());
        return rdbSqlConfigComputeResult;
    }


    /**
     * 根据sql配置编码、JSON实体内容返回一个执行数据库分页语句
     *
     * @param dbType    数据库类型_value
     * @param configId  sql配置编码
     * @param paramDoc  JSON实体内容
     * @param pageParams  分页SQL的预处理参数值列表
     * @param countParams 统计SQL的预处理参数值列表
     * @return 返回根据sql配置编码、JSON实体内容构建出一个分页执行数据库语句及相关内容信息
     * @throws Exception 函数处理异常时抛出Exception
     */

    public static P_RdbSqlConfigComputeResult getPageSql(String dbType, String configId, Document paramDoc, List<Object> pageParams ,List<Object> countParams) throws Exception {
        // 获取配置信息项

        P_RdbSqlConfigEntry sqlConfig = getSqlConfig(configId);
        if (sqlConfig == null) {
            LogUtil.info("错误提示:sql配置=" + configId + "不存在!请确认id是否正确");
            throw new Exception("错误提示:sql配置=" + configId + "不存在!请确认id是否正确");
        }

        String sql = sqlConfig.getSql();
        // Stays empty unless dynamic code returns a countSql, in which case no count SQL is set on
        // the result.
        String countSql = "";

        // 如果是动态SQL处理动态SQL
        if (sqlConfig.getDynamicFlag()) {
            Document returnDoc = (Document) DynamicCodeUtil.invoke(configId,sql, "run", paramDoc);
            sql = returnDoc.getString("sql");
            countSql = returnDoc.getString("countSql");
            if(StringUtils.isBlank(sql)){
                throw new Exception("动态SQL中必须返回一个document对像且包含sql变量");
            }
        }

        // 根据数据库类型，可能要修改分页设置
        // sqlserver 语句中不含offset时beginRow减1
        if (dbType.equals("sqlserver") && sql.toLowerCase().contains(" offset ") == false) {
            // Mutates the caller's paramDoc before the conditions and variables are applied, so
            // they see the adjusted value. For example, beginRow 11 becomes 10 when the SQL has no
            // " offset ".
            int beginRow = paramDoc.getInteger("beginRow");
            paramDoc.put("beginRow", beginRow - 1);
        }

        // 根据条件过滤配置修改sql语句内容
        if (sqlConfig.getConditionList() != null && sqlConfig.getConditionList().size() > 0) {
            String sqlWhere = getSqlWhereConfig(sqlConfig.getConditionList(), paramDoc);
            if (StringUtils.isNotBlank(sqlWhere)) {
                if (sql.contains("${where}")) { // 如果在语句中要使用where语句进行占位符替换
                    if (StringUtils.substringBefore(sql, "${where}").contains(" where ")) {
                        sql = sql.replace("${where}", sqlWhere);
                    } else {
                        sql = sql.replace("${where}", " where " + sqlWhere);
                    }
                } else {
                    if (sql.contains(" where ")) {
                        sql = sql + " and " + sqlWhere;
                    } else {
                        sql = sql + " where " + sqlWhere;
                    }
                }
            }
        }

        // 对创建的SQL语句中的变量进行含JSON实体中变量进行比换
        P_RdbSqlConfigComputeResult rdbSqlConfigComputeResult = new  P_RdbSqlConfigComputeResult() ;


        // The page SQL and the count SQL each fill their own list, because both go through
        // replacePreparedParams, which appends values in placeholder order.
        sql = SqlConfigUtil.replaceParams(sql, paramDoc);
        // 返回构建的SQL语句以及预处理部分参数的值列表
        sql = SqlConfigUtil.replacePreparedParams(sql, paramDoc, pageParams);

        if(StringUtils.isNotBlank(countSql)){
            countSql = SqlConfigUtil.replaceParams(countSql, paramDoc);
            countSql = SqlConfigUtil.replacePreparedParams(countSql, paramDoc, countParams);
            rdbSqlConfigComputeResult.setCountSql(countSql);
        }

        rdbSqlConfigComputeResult.setSql(sql);
        rdbSqlConfigComputeResult.setDbConnId(sqlConfig.getDbConnId());

        return rdbSqlConfigComputeResult;
    }


    /**
     * 根据sql配置编码获取SQL配置对像
     *
     * @param configId sql配置编码
     * @return 返回根据sql配置编码进行获取一个初步的SQL对象信息
     * @throws Exception 函数处理异常时抛出Exception
     */
    public static P_RdbSqlConfigEntry getSqlConfig(String configId) throws Exception {
        // Returns null when no configuration matches, and each caller turns that into an
        // exception.
        return  dao.getByConfigId(configId);
    }

    /**
     * 对SQL语句中#{xxx}中的预处理变量进行替换,使SQL能在其它语句中通用
     * <p> select * from aa where user_id = #{userId} </p>
     *
     * @param sql         原始SQL语句
     * @param doc 原始Document对像及变量的属性信息
     * @param objectArray 在执行SQL前，需要进行赋值的返回变量内容
     * @return 返回通过预编译语句加工的SQL语句
     * @throws Exception 函数处理异常时抛出Exception
     */
    public static String replacePreparedParams(String sql, Document doc, List<Object> objectArray) throws Exception {
        // Null or blank SQL gives "" and adds nothing to the list.
        if (StringUtils.isBlank(sql)) {
            return "";
        }
        String startCode = "#{";
        String endCode = "}";
        int spos, epos;
        spos = sql.indexOf(startCode);
        if (spos == -1) {
            return sql;
        }
        StringBuilder re = new StringBuilder(sql.length());
        // Each pass cuts the consumed prefix off sql, so indexOf always searches the remaining
        // text. Every #{ needs a later }, otherwise epos is -1 and substring throws.
        while (spos != -1) {
            epos = sql.indexOf(endCode, spos);
            String fdName = sql.substring(spos + 2, epos);
            Object fdValue = "";
            if (fdName.startsWith("$")) {


                // The prefix match here is case-sensitive while the other system names ignore
                // case. For example, "$config.db.url" cuts at its first dot and looks up "db.url".
                if (fdName.startsWith("$config.")) { // 配置项
                    int tempspos = fdName.indexOf(".");
                    fdName = fdName.substring(tempspos + 1, fdName.length());
                    fdValue = ConfigUtil.getConfig(fdName);
                } else if (fdName.equalsIgnoreCase("$id")) { // ID
                    fdValue = DocumentUtil.getNewDocumentId();
                } else if (fdName.equalsIgnoreCase("$userId")) { // 当前登录人ID
                    fdValue = AppContext.getUserId();
                } else if (fdName.equalsIgnoreCase("$userName")) { // 当前登录人姓名
                    fdValue = AppContext.getUserName();
                } else if (fdName.equalsIgnoreCase("$roleCode")) { // 当前登录人所拥有的角色编码（如果多个用逗号分开）
                    fdValue = StringUtils.join(AppContext.getUserContext().getRolesCode(), ",");
                } else if (fdName.equalsIgnoreCase("$deptCode")) { // 当前登录人部门编码
                    fdValue = AppContext.getUserContext().getDepartmentCode();
                } else if (fdName.equalsIgnoreCase("$permissionId")) { // 当前登录人权限编码（如果多个用逗号分开）
                    fdValue = StringUtils.join(AppContext.getUserContext().getPermissionId(), ",");
                }

                else {
                    // A $-prefixed name that is not a known system variable is read from doc like
                    // an ordinary name.
                    Object v = doc.get(fdName);
                    if (v != null) {
                        fdValue = v;
                    }
                }
            } else {
                Object v = doc.get(fdName);
                if (v != null) {
                    fdValue = v;
                }
            }
            // Absent values are bound as "" rather than null. Values are appended, never cleared,
            // so reusing a list keeps earlier values ahead of new ones.
            objectArray.add(fdValue);
            String l_str = sql.substring(0, spos);
            sql = sql.substring(epos + 1, sql.length());
            re.append(l_str);
            // Example: "where user_id = #{userId} and d = #{$deptCode}" with userId "u1" becomes
            // "where user_id = ? and d = ?", and "u1" plus the current department code are added
            // to the list.
            re.append("?");
            spos = sql.indexOf(startCode);
        }
        re.append(sql);
        return re.toString();
    }

    /**
     * 把SQL中的'${xxx}'及${xxx}变量换成预处理参数?,变量值按顺序放入objectArray,使请求中的值不拼入SQL
     * <p> select * from aa where user_id = '${userId}' </p>
     *
     * @param sql         原始SQL语句
     * @param doc 原始Document对像及变量的属性信息
     * @param objectArray 在执行SQL前，需要进行赋值的返回变量内容
     * @return 返回通过预编译语句加工的SQL语句
     * @throws Exception 函数处理异常时抛出Exception
     */
    public static String replaceDollarParamsAsPrepared(String sql, Document doc, List<Object> objectArray) throws Exception {
        // The quoted form is rewritten first so its quotes are dropped and the value is not bound
        // inside a string literal. For example, "a = '${x}' and b = ${y}" becomes "a = #{x} and b
        // = #{y}", then "a = ? and b = ?".
        sql = sql.replaceAll("'\\$\\{([^}]*)}'", "#{$1}").replaceAll("\\$\\{([^}]*)}", "#{$1}");
        return replacePreparedParams(sql, doc, objectArray);
    }

    /**
     *  返回sql配置中sql语句的所有${xxx}及#{xxx}变量
     * @param configId sql配置编码
     * @return  变量列表
     * @throws Exception 函数处理异常时抛出Exception
     */
    public static List<String> getSqlConfigVariant(String configId) throws Exception {

        List<String> paramsList = new ArrayList<>();

        // A missing configuration makes the next line fail, since there is no null check.
        P_RdbSqlConfigEntry sqlConfigEntry = getSqlConfig(configId);

        String sql = sqlConfigEntry.getSql();

        // Names from ${} come first, then names from #{}. Duplicates and $-prefixed system names
        // are kept.
        paramsList.addAll(getSqlConfigVariantByDorller(sql));

        if (StringUtils.isBlank(sql)) {
            return paramsList;
        }

        String startCode = "#{";
        String endCode = "}";
        int spos, epos;
        spos = sql.indexOf(startCode);
        if (spos == -1) {
            return paramsList;
        }
        // The rebuilt SQL in re is never returned; only the names collected in the loop matter.
        StringBuilder re = new StringBuilder(sql.length());
        while (spos != -1) {
            epos = sql.indexOf(endCode, spos);
            String fdName = sql.substring(spos + 2, epos);
            paramsList.add(fdName);
            String l_str = sql.substring(0, spos);
            sql = sql.substring(epos + 1, sql.length());
            re.append(l_str);
            re.append("?");
            spos = sql.indexOf(startCode);
        }
        re.append(sql);
        return paramsList;
    }

    /**
     * 根据${xxx}变量方式获取变量列表
     * @param sql  sql内容
     * @return 返回${xxx}变量列表
     * @throws Exception 函数处理异常时抛出Exception
     */
    private static List<String> getSqlConfigVariantByDorller(String sql) throws Exception {
        List<String> paramsList = new ArrayList<>();
        if (StringUtils.isBlank(sql)) {
            return paramsList;
        }
        String startCode = "${";
        String endCode = "}";
        int spos, epos;
        spos = sql.indexOf(startCode);
        if (spos == -1) {
            return paramsList;
        }
        StringBuilder re = new StringBuilder(sql.length());
        while (spos != -1) {
            epos = sql.indexOf(endCode, spos);
            // Every ${...} is scanned, including ${where}, so that name can appear in the list.
            String fdName = sql.substring(spos + 2, epos);
            paramsList.add(fdName);
            String l_str = sql.substring(0, spos);
            sql = sql.substring(epos + 1, sql.length());
            re.append(l_str);
            re.append("?");
            spos = sql.indexOf(startCode);
        }
        re.append(sql);
        return paramsList;
    }

    /**
     * 根据sqlconfig的conditionList集合返回其中的所有变量列表
     * @param conditionList  查询条件信息列表
     * @return 返回变量列表
     * @throws Exception 函数处理异常时抛出Exception
     */
    public static List<String> getSqlConfigVariantByWhereCondition(List<Document> conditionList) throws Exception {
        List<String> paramsList = new ArrayList<>();
        if(conditionList == null || conditionList.size() == 0){
            return paramsList;
        }

        for(Document conditionDoc:conditionList){
            String fieldValue = DocumentUtil.getString( conditionDoc, "fieldValue");
            String httpParamsId = "";
            if (StringUtils.isNotBlank(fieldValue) && fieldValue.contains("${")) {
                // Only the first ${...} in each fieldValue is taken; names starting with $ are
                // system variables and are left out.
                httpParamsId = StringUtils.substringBetween(fieldValue, "${", "}");
                if(httpParamsId.startsWith("$") == false){// 如果是系统变量就不加入列表
                    paramsList.add(httpParamsId);
                }
            }
        }
       return paramsList;
    }

    /**
     *  替换SQL中的变量
     * @param sql  sql配置
     * @param doc  替换参数内容
     * @return 返回替换后的SQL字符串
     * @throws Exception 函数处理异常时抛出Exception
     */
    public static String replaceParams(String sql, Document doc) throws Exception {
        // Replaces ${} variables by delegating to SystemVarintUtil; this runs before
        // replacePreparedParams in both getSql overloads.
        return SystemVarintUtil.replaceSqlParams(sql,doc);
    }


    /**
     * 根据conditionList集合，和http参数的集合返回一个where语句内容
     *
     * @param sqlConditionList 过滤条件集合
     * @param paramsDoc       基本参数集合
     * @return 返回根据conditionList集合，和http参数的集合返回一个where语句内容
     * @throws Exception 函数处理异常时抛出Exception
     */
    public static String getSqlWhereConfig(List<Document> sqlConditionList, Document paramsDoc) throws Exception {
        String sqlWhere = "";
        int i = 0;
        for (Document conditionDoc : sqlConditionList) {
            String fieldBefore = DocumentUtil.getString(conditionDoc, "fieldBefore");
            String fieldId = DocumentUtil.getString(conditionDoc, "fieldId");
            String validCondition = DocumentUtil.getString(conditionDoc, "validCondition");
            List<String> permissionsIds = conditionDoc.getList("permissionsIds", String.class);
            String fieldCondtion = DocumentUtil.getString(conditionDoc, "fieldCondtion");
            String fieldAfter = DocumentUtil.getString(conditionDoc, "fieldAfter");
            String fieldValue = DocumentUtil.getString(conditionDoc, "fieldValue");
            String httpParamsId = "";
            // 如果值列中有${xxx}格式，则其中的xxx为url中的参数名称
            if (StringUtils.isNotBlank(fieldValue)) {
                if (fieldValue.contains("${")) {
                    // The first ${name} becomes the request parameter checked by the Contain and
                    // NotBlank rules below; system names are cleared so those rules never apply to
                    // them.
                    httpParamsId = StringUtils.substringBetween(fieldValue, "${", "}");
                    if (httpParamsId.startsWith("$")) { // 如果是系统变量就置空
                        httpParamsId = "";
                    }
                }
                // The value is substituted before the condition is judged, so the skip test relies
                // on httpParamsId, not on fieldValue.
                fieldValue = SystemVarintUtil.replaceStringParams(fieldValue, paramsDoc, true);
            }
            // 如果条件中有验证条件
            if ( (validCondition.equalsIgnoreCase("Contain") && StringUtils.isNotBlank(httpParamsId) && ! paramsDoc.containsKey(httpParamsId))  ||  // 是Contain包含条件但HTTP变量不存在的
                    (validCondition.equalsIgnoreCase("NotBlank") && StringUtils.isNotBlank(httpParamsId)  && StringUtils.isBlank(paramsDoc.getString(httpParamsId))) ||  // 是NotBlank包含条件但HTTP变量为空的
                     (null != permissionsIds && permissionsIds.size() > 0) && // 或者权限id有值
                            (permissionsIds.contains("Users")
                                    ? AppContext.getUserContext().isSystemSuperAdmin()
                                    : AppContext.getUserContext().inPermission(permissionsIds) == false && AppContext.getUserContext().inRoles(permissionsIds) == false
                            )
            ) { // 含Users时超级管理员跳过，否则不在权限和角色中时跳过
                continue;
            }

            if (StringUtils.isBlank(fieldCondtion)) {
                sqlWhere = sqlWhere + fieldBefore + " " + fieldAfter;
            } else {
                // For the first real condition, fieldBefore is dropped unless it is a bracket, so
                // a leading "AND"/"OR" never starts the clause.
                if (StringUtils.isBlank(sqlWhere) && fieldBefore.equals("(") == false && fieldBefore.equals(")") == false) {
                    sqlWhere =  fieldId + " " + fieldCondtion + " " + fieldValue + " " + fieldAfter;
                } else {
                    sqlWhere = sqlWhere + fieldBefore + " " + fieldId + " " + fieldCondtion + " " + fieldValue + " " + fieldAfter;
                }

            }
            i++;
        }
        // The prefix clean-up handles joiners left after skipped conditions. For example, "("
        // followed by an "AND a = 1" condition and ")" gives "( AND a = 1 )", which becomes "( a =
        // 1 )".
        sqlWhere = sqlWhere.trim();
        if (sqlWhere.startsWith("OR ")) {
            sqlWhere = sqlWhere.substring(3, sqlWhere.length());
        }
        if (sqlWhere.startsWith("AND ")) {
            sqlWhere = sqlWhere.substring(4, sqlWhere.length());
        }
        if (sqlWhere.startsWith("( OR")) {
            sqlWhere = "(" + sqlWhere.substring(4, sqlWhere.length());
        }
        if (sqlWhere.startsWith("( AND ")) {
            sqlWhere = "(" + sqlWhere.substring(5, sqlWhere.length());
        }
        // With spaces removed, a clause that is only brackets means every inner condition was
        // skipped, and it is returned as empty.
        String tempSql = StringUtils.replace(sqlWhere, " ", "");

        if (tempSql.equals("()") || tempSql.equals("(") || tempSql.equals(")")) {
            sqlWhere = "";
        }
        return sqlWhere;
    }


}
