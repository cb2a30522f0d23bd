/*
 * Builds SQL where-clause text from JSON maps sent by a page. Each entry of filters becomes one
 * parenthesized group, and the groups are joined with "and"; each entry of searchFilters becomes a
 * like '%value%' term, and the terms are joined with "or" inside a single group. The pieces are
 * joined in a fixed order: filter groups, then the search group, then the default condition. Keys
 * are checked against a column-name pattern and an operator list before they are used, and each
 * value goes through RdbUtil.formatSqlValue.
 */
package cn.dornetec.framework.core.util.db.rdb;

import cn.dornetec.framework.core.util.JsonUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * 关系数据库的where语句处理工具类
 *
 */
public class RdbFiltersUtil {

    /**
     * 把页面上传的过滤参数和搜索过滤参数转换为and连接的where语句
     * @param filters 过滤参数json字符串，每个键生成一个 and ( ) 条件；键为列名时使用等于，键以%开头时使用like '%值%'，键为 列名$运算符 时使用指定运算符；值中包含逗号时拆分为多个用or连接的条件
     * @param searchFilters 全局搜索参数json字符串，各字段使用like '%值%'并用or连接
     * @param defaultSqlWhere 追加的默认where条件
     * @return sql的where条件语句
     */
    public static String parserPageFiltersToAndSqlWhere(String filters, String searchFilters, String defaultSqlWhere) throws Exception {
        // Passes notAddWhereStr as false, so any non-empty result starts with " where ".
        return parserPageFiltersToAndSqlWhere(filters, searchFilters, defaultSqlWhere,false);
    }

    /**
     * 把页面上传的过滤参数和搜索过滤参数转换为and连接的where语句
     * @param filters 过滤参数json字符串，每个键生成一个 and ( ) 条件；键为列名时使用等于，键以%开头时使用like '%值%'，键为 列名$运算符 时使用指定运算符；值中包含逗号时拆分为多个用or连接的条件
     * @param searchFilters 全局搜索参数json字符串，各字段使用like '%值%'并用or连接
     * @param defaultSqlWhere 追加的默认where条件
     * @param notAddWhereStr 不添加where关键字
     * @return sql的where条件语句
     */
    public static String parserPageFiltersToAndSqlWhere(String filters, String searchFilters, String defaultSqlWhere,boolean notAddWhereStr) throws Exception {
        StringBuilder sqlWhere = new StringBuilder();
        StringBuilder filtersSqlWhere = new StringBuilder();
        // A blank filters string skips this section; the JSON becomes a HashMap, so the groups
        // follow the map's iteration order, not the input order.
        if (StringUtils.isNotBlank(filters)) {
            HashMap<String, String> filtersMap = JsonUtil.json2map(filters);
            Iterator<String> it = filtersMap.keySet().iterator();
            for (String key; it.hasNext(); ) {
                StringBuilder tempFiltersSqlWhere = new StringBuilder();
                key = it.next();
                // Keys are checked before their values are read; a bad key throws
                // IllegalArgumentException and no text is returned.
                checkFilterKey(key);
                String filterValue = filtersMap.get(key);
                // A comma splits the value, and each piece becomes one condition joined with "or";
                // for example {"status":"1,2"} gives (status='1' or status='2'); String.split
                // drops trailing empty pieces, so "a," yields only "a".
                if (filterValue.indexOf(",") != -1) {
                    String[] valueArray = filterValue.split(",");
                    for (String v : valueArray) {
                        // Each piece is formatted on its own, after the split.
                        v = RdbUtil.formatSqlValue(v);
                        if (tempFiltersSqlWhere.length() > 0) {
                            tempFiltersSqlWhere.append(" or ");
                        }
                        // A key starting with % gives a contains match; for example "%name":"ab"
                        // gives name like '%ab%'.
                        if (key.startsWith("%")) {
                            String likeKey = StringUtils.substringAfter(key, "%");
                            tempFiltersSqlWhere.append(likeKey + " like '%" + v + "%'");
                        } else if (key.contains("$")) {
                            String fielId = StringUtils.substringBefore(key, "$");
                            String symbol = StringUtils.substringAfter(key, "$");
                            // The like operator uses the value as given, adding no wildcards.
                            if (symbol.equalsIgnoreCase("like")) {
                                tempFiltersSqlWhere.append(fielId + " " + symbol + " '" + v  + "'");
                            } else if (symbol.equalsIgnoreCase("in") || symbol.equalsIgnoreCase("not in")) {
                                tempFiltersSqlWhere.append(fielId + " " + symbol + " ('" + v  + "')");
                            }else if(symbol.equalsIgnoreCase("is null") || symbol.equalsIgnoreCase("is not null")){
                                tempFiltersSqlWhere.append(fielId + " " + symbol);
                            }else {
                                // commons-lang isNumeric accepts digits only, so "10" is emitted
                                // unquoted while "-1" or "1.5" is quoted.
                                if(StringUtils.isNumeric(v)){
                                    tempFiltersSqlWhere.append(fielId + " " + symbol + " " + v  );
                                }else{
                                    tempFiltersSqlWhere.append(fielId + " " + symbol + " '" + v  + "'");
                                }
                            }

                        } else {
                            tempFiltersSqlWhere.append(key + "='" + v + "'");
                        }
                    }
                } else {
                    // The single-value path applies the same rules as the comma path, to the whole
                    // value.
                    filterValue = RdbUtil.formatSqlValue(filterValue);
                    if (key.startsWith("%")) {
                        // key is replaced by the column name after the %.
                        key = StringUtils.substringAfter(key, "%");
                        tempFiltersSqlWhere.append(key + " like '%" + filterValue + "%'");
                    } else if (key.contains("$")) {
                        String fielId = StringUtils.substringBefore(key, "$");
                        String symbol = StringUtils.substringAfter(key, "$");
                        if (symbol.equalsIgnoreCase("like")) {
                            tempFiltersSqlWhere.append(fielId + " " + symbol + " '" + filterValue + "'");
                        } else if (symbol.equalsIgnoreCase("in") || symbol.equalsIgnoreCase("not in")) {
                            tempFiltersSqlWhere.append(fielId + " " + symbol + " ('" + filterValue + "')");
                        }else if(symbol.equalsIgnoreCase("is null") || symbol.equalsIgnoreCase("is not null")){
                            tempFiltersSqlWhere.append(fielId + " " + symbol);
                        }else {
                            if(StringUtils.isNumeric(filterValue)){
                                tempFiltersSqlWhere.append(fielId + " " + symbol + " " + filterValue  );
                            }else{
                                tempFiltersSqlWhere.append(fielId + " " + symbol + " '" + filterValue + "'");
                            }

                        }
                    } else {
                        tempFiltersSqlWhere.append(key + "='" + filterValue + "'");
                    }
                }
                // Each key's group is parenthesized so its inner "or" terms bind before the outer
                // "and".
                if (filtersSqlWhere.length() > 0) {
                    filtersSqlWhere.append(" and ");
                }
                filtersSqlWhere.append("(" + tempFiltersSqlWhere + ")");
            }
        }
        StringBuilder searchFiltersSqlWhere = new StringBuilder();
        if (StringUtils.isNotBlank(searchFilters)) {
            // Search keys must be plain column names with no % or $ prefix or operator; each value
            // becomes a like '%value%' term.
            HashMap<String, String> filtersMap = JsonUtil.json2map(searchFilters);
            Iterator<String> it = filtersMap.keySet().iterator();
            for (String key; it.hasNext(); ) {
                key = it.next();
                checkColumnName(key);
                String filterValue = RdbUtil.formatSqlValue( filtersMap.get(key));
                if (searchFiltersSqlWhere.length() > 0) {
                    searchFiltersSqlWhere.append(" or ");
                }
                searchFiltersSqlWhere.append(key + " like '%" + filterValue + "%'");
            }
        }
        if (searchFiltersSqlWhere.length() > 0) {
            // The whole search group is wrapped so its "or" terms stay together when "and" joins
            // it to the other parts.
            searchFiltersSqlWhere.insert(0, "(").append(")");
        }
        if (filtersSqlWhere.length() > 0) {
            sqlWhere.append(filtersSqlWhere);
        }
        if (searchFiltersSqlWhere.length() > 0) {
            if (sqlWhere.length() > 0) {
                sqlWhere.append(" and ");
            }
            sqlWhere.append(searchFiltersSqlWhere);
        }
        // The default condition is appended last and wrapped in parentheses unless it already
        // starts with "("; for example "a=1 or b=2" becomes "(a=1 or b=2)".
        if (StringUtils.isNotBlank(defaultSqlWhere)) {
            if (sqlWhere.length() > 0) {
                sqlWhere.append(" and ");
            }
            if(defaultSqlWhere.toString().startsWith("(")){
                sqlWhere.append(defaultSqlWhere);
            }else{
                sqlWhere.append("(");
                sqlWhere.append(defaultSqlWhere);
                sqlWhere.append(")");
            }

        }
        // An empty result stays "" even when the keyword is wanted; otherwise " where " is put at
        // the front, so the result starts with a space.
        if(sqlWhere.length()>0 && notAddWhereStr == false){
            sqlWhere.insert(0," where ");
        }
        return sqlWhere.toString();
    }

    /**
     * Operators allowed after $, compared in lower case; multi-word entries must match exactly, so
     * "not  in" with two spaces is rejected.
     */
    private static final List<String> FILTER_SYMBOLS = Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=",
            "like", "not like", "in", "not in", "is null", "is not null");

    /**
     * Allows one or more Unicode letters, digits, underscores or dots, so "t.col" passes while
     * spaces, quotes, parentheses and null are rejected.
     */
    private static void checkColumnName(String column) {
        if (column == null || !column.matches("[\\p{L}\\p{N}_.]+")) {
            throw new IllegalArgumentException("非法的过滤字段: " + column);
        }
    }

    private static void checkFilterKey(String key) {
        // For a % key only the part after % is checked, and since $ fails the pattern, "%a$b" is
        // rejected.
        if (key.startsWith("%")) {
            checkColumnName(StringUtils.substringAfter(key, "%"));
            return;
        }
        // With no $, substringBefore returns the whole key; for example "age$>=" checks column
        // "age" and operator ">=", while "age$" has an empty operator and is rejected.
        checkColumnName(StringUtils.substringBefore(key, "$"));
        if (key.contains("$") && !FILTER_SYMBOLS.contains(StringUtils.substringAfter(key, "$").toLowerCase(Locale.ENGLISH))) {
            throw new IllegalArgumentException("非法的过滤运算符: " + key);
        }
    }

}
