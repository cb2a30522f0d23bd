/*
 * Builds MongoDB query filters from JSON-encoded filter strings. The two array helpers collapse a
 * list of conditions into null, the single condition, or an and/or over all of them.
 * parserPageFiltersToAndBson parses exact-match filters and regex search filters from JSON maps.
 * It adds default filters evaluated by DynamicCodeUtil against the request's context document, and
 * ANDs the parts that are present.
 */
package cn.dornetec.framework.core.util.db.mongo;

import cn.dornetec.framework.core.util.DynamicCodeUtil;
import cn.dornetec.framework.core.util.JsonUtil;
import cn.dornetec.framework.core.util.RequestUtil;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

public class MongoFiltersUtil {


    public static Bson getAndBsonByBsonArray(List<Bson> bsonArray) throws Exception {
        // An empty list gives null; a single element is returned unwrapped rather than inside
        // $and; a null list throws a NullPointerException. getOrBsonByBsonArray follows the same
        // rules with $or.
        if (bsonArray.size() == 0) {
            return null;
        }
        if (bsonArray.size() > 1) {
            return Filters.and(bsonArray);
        } else {
            return bsonArray.get(0);
        }
    }

    public static Bson getOrBsonByBsonArray(List<Bson> bsonArray) throws Exception {
        if (bsonArray.size() == 0) {
            return null;
        }
        if (bsonArray.size() > 1) {
            return Filters.or(bsonArray);
        } else {
            return bsonArray.get(0);
        }
    }

    public static Bson getBsonByFilters(Document doc, String filter) throws Exception {
        // The result may be null, which the default-filter step below checks before adding it.
        return DynamicCodeUtil.getBsonByFilters(doc, filter);
    }


    /**
     * 分页：将过滤、搜索和默认条件合并为一个 AND 查询条件
     */
    public static Bson parserPageFiltersToAndBson(String filters, String searchFilters, String defaultFilters) throws Exception {
        Bson resultBson=null;
        Bson filtersAndBson = null;
        if (StringUtils.isNotBlank(filters)) {
            ArrayList<Bson> filtersAndBsonArray = new ArrayList<Bson>();
            HashMap<String, String> filtersMap = JsonUtil.json2map(filters);
            for (String key : filtersMap.keySet()) {
                Bson tempBson;
                String filterValue = filtersMap.get(key);
                // A comma makes the value a list of alternatives, so {"status":"a,b"} becomes
                // or(eq(status,"a"), eq(status,"b")). String.split drops trailing empty strings,
                // so "a," yields only "a", while ",a" also matches "".
                if (filterValue.indexOf(",") != -1) {
                    String[] valueArray = filterValue.split(",");
                    ArrayList<Bson> orBsonArray = new ArrayList<Bson>();

                    for (String v : valueArray) {
                        // "true" and "false", in any letter case, become boolean matches; any
                        // other text matches as a string, so "1" does not match a stored number 1.
                        if (v.equalsIgnoreCase("true")) {
                            orBsonArray.add(Filters.eq(key, true));
                            continue;
                        }
                        if (v.equalsIgnoreCase("false")) {
                            orBsonArray.add(Filters.eq(key, false));
                            continue;
                        }
                        orBsonArray.add(Filters.eq(key, v));
                    }
                    tempBson = Filters.or(orBsonArray);
                } else {
                    if (filterValue.equalsIgnoreCase("true")) {
                        tempBson = Filters.eq(key, true);
                    } else if (filterValue.equalsIgnoreCase("false")) {
                        tempBson = Filters.eq(key, false);
                    } else {
                        tempBson = Filters.eq(key, filterValue);
                    }
                }

                filtersAndBsonArray.add(tempBson);
            }
            // Several keys are ANDed together, while a single key's condition is used alone.
            if (filtersAndBsonArray.size() > 1) {
                filtersAndBson = Filters.and(filtersAndBsonArray);
            } else if (filtersAndBsonArray.size() > 0) {
                filtersAndBson = filtersAndBsonArray.get(0);
            }
        }

        Bson searchFiltersBson = null;
        if (StringUtils.isNotBlank(searchFilters)) {
            ArrayList<Bson> filtersOrBsonArray = new ArrayList<Bson>();
            HashMap<String, String> filtersMap = JsonUtil.json2map(searchFilters);
            for (String key : filtersMap.keySet()) {
                String filterValue = filtersMap.get(key);
                if (filterValue.equalsIgnoreCase("true")) {
                    filtersOrBsonArray.add(Filters.eq(key, true));
                    continue;
                }
                if (filterValue.equalsIgnoreCase("false")) {
                    filtersOrBsonArray.add(Filters.eq(key, false));
                    continue;
                }
                // The search value is used as a regular expression exactly as given, so "a.c" also
                // matches "abc". Search keys are ORed, so a document that matches any one of them
                // passes.
                filtersOrBsonArray.add(Filters.regex(key, filterValue));
            }
            if (filtersOrBsonArray.size() > 0) {
                searchFiltersBson = Filters.or(filtersOrBsonArray);
            }
        }

        ArrayList<Bson> resultBsonArray=new ArrayList<Bson>();
        if(filtersAndBson!=null){
            resultBsonArray.add(filtersAndBson);
        }
        if(searchFiltersBson!=null){
            resultBsonArray.add(searchFiltersBson);
        }
        if(StringUtils.isNotBlank(defaultFilters)) {
            Bson defaultBson=getBsonByFilters(RequestUtil.getContextDocument(), defaultFilters);
            if(defaultBson!=null){
                resultBsonArray.add(defaultBson);
            }
        }

        // Parts join in the order filters, search, defaults. For example, filters {"del":"false"}
        // with search {"name":"x"} give and(eq(del,false), or(regex(name,"x"))). When no part is
        // present, null is returned.
        if(resultBsonArray.size()>1){
            resultBson=Filters.and(resultBsonArray);
        }else if(resultBsonArray.size()==1){
            resultBson=resultBsonArray.get(0);
        }
        return  resultBson;


    }




}
