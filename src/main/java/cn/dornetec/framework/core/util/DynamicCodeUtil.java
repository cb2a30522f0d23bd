/*
 * Runs snippets of JavaScript on one shared script engine, and passes code that has no "function "
 * but does contain "public " to DynamicJavaCodeUtil instead. invoke builds the script text from
 * three parts: a fixed prelude of importClass lines, the caller's code, and a call to the named
 * method whose arguments are bound as arg1, arg2 and so on. It then gets the compiled script from
 * getCompiledScript, which caches by exact text. getBsonByFilters and runDataModelEventCode wrap a
 * caller's expression or statements in a JavaScript function and run it through invoke.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.client.RestClient;
import cn.dornetec.framework.client.model.ClientRequestEntry;
import cn.dornetec.framework.client.model.ClientResponseEntry;
import cn.dornetec.framework.core.container.BeanEngine;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.util.db.mongo.MongoDataModelUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbDataModelUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbMapperUtil;
import cn.dornetec.framework.core.util.db.rdb.RdbUtil;
import cn.dornetec.framework.core.util.db.rdb.SqlConfigUtil;
import cn.dornetec.framework.core.util.db.redis.JRedisUtil;
import cn.dornetec.framework.core.util.db.redis.RedisUtil;
import cn.dornetec.framework.dm.model.P_ModelColumnConfigEntry;
import cn.dornetec.framework.dm.model.P_ModelConfigEntry;
import cn.dornetec.mqbus.util.kafka.KafkaProducerUtils;
import cn.dornetec.mqbus.util.rabbitmq.RabbitmqUtil;

import com.alibaba.fastjson.JSONPath;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

public class DynamicCodeUtil {

    /**
     * Built once when the class loads, and its text starts every script invoke compiles, so
     * editing it changes every cache key too.
     */
    private static StringBuilder IMPORTCLASS = getDynamicImportClass();
    /**
     * Compiled scripts are keyed by the hashCode of their full text. scriptTexts keeps the text
     * under the same key, so a lookup can tell a true hit from another script with the same hash.
     */
    private static ConcurrentHashMap<Integer, CompiledScript> scripts = new ConcurrentHashMap<Integer, CompiledScript>();
    private static ConcurrentHashMap<Integer, String> scriptTexts = new ConcurrentHashMap<Integer, String>();
    private static final int MAX_CACHED_SCRIPTS = 1000;

    private static ScriptEngine engine;

    static {
        ScriptEngineManager manager = new ScriptEngineManager();
        // Looked up once by the name "JavaScript". The prelude's load of nashorn:mozilla_compat.js
        // relies on this being the Nashorn engine, and getCompiledScript casts it to Compilable.
        engine = manager.getEngineByName("JavaScript");
        engine.getContext().getWriter();
    }
    public static ScriptEngine getEngine(){
        return engine;
    }
    /**
     * Compiles script at most once while it stays cached; a null or empty script throws
     * ScriptException.
     */
    private static CompiledScript getCompiledScript(String script)throws ScriptException {
        if(script==null||script.equals(""))throw new ScriptException("要执行的代码不能为空");
        int hashCode=script.hashCode();
        // The text is compared, not only the hash, so two scripts whose strings share a hashCode
        // never run each other's compiled code.
        CompiledScript compiledScript=script.equals(scriptTexts.get(hashCode))?scripts.get(hashCode):null;
        if(compiledScript==null){
            // Checked again under the class lock so that threads missing at the same time store
            // the script once, while hits on the first check take no lock.
            synchronized (DynamicCodeUtil.class){
                compiledScript=script.equals(scriptTexts.get(hashCode))?scripts.get(hashCode):null;
                if(compiledScript==null){
                    Compilable compilable = (Compilable) engine;
                    compiledScript=compilable.compile(script);
                    // When the hash is already held by a different text, the new script is
                    // compiled for this call only and not stored, so it is compiled again on every
                    // request.
                    if(!scriptTexts.containsKey(hashCode)){
                        // Filters with request values in their text give a new script on each call,
                        // so a full cache starts again instead of growing without end.
                        if(scripts.size()>=MAX_CACHED_SCRIPTS){
                            scripts.clear();
                            scriptTexts.clear();
                        }
                        // The script is stored before its text. A lock-free reader that finds
                        // matching text then finds the script, or finds null after a clear, which
                        // sends it down the locked path.
                        scripts.put(hashCode,compiledScript);
                        scriptTexts.put(hashCode,script);
                    }
                }
            }
        }
        return compiledScript;
    }

    /**
     * Hands out the shared builder itself, so appending to it changes the prelude of every script
     * compiled afterwards.
     */
    public static StringBuilder getIMPORTCLASS() {
        return IMPORTCLASS;
    }


    /**
     * 调用动态代码中的方法
     *
     * @param engineId   代码引擎Id
     * @param code       代码体
     * @param methodName 要执行的方法名称
     * @param params     参数
     */
    public static Object invoke(String engineId, String code, String methodName, Object... params) throws Exception {
        try {
            if (!code.contains("function ") && code.contains("public ")) {//支持javacode创建java对象
                return DynamicJavaCodeUtil.invoke(engineId, code, methodName, params);
            } else if (!code.contains("function ")) {
                throw new Exception("不能识别的代码块:" + code);
            }
            String publicClassStr = getIMPORTCLASS().toString();
            String runCode = "";
            Bindings bindings = engine.createBindings();
            if (params != null) {
                int argIndex = 1;
                String args = "";
                for (Object param : params) {
                    String paramId = "arg" + argIndex;
                    if (StringUtils.isBlank(args)) {
                        args = paramId;
                    } else {
                        args += ("," + paramId);
                    }
                    bindings.put(paramId, param);
                    argIndex++;
                }
                // Example: code "function f(a,b){return a+b;}", methodName "f" and params 2, 3
                // give the prelude, then that code, then "f(arg1,arg2);". Evaluating this returns
                // f's value, 5, because the call is the script's last statement.
                runCode = publicClassStr.concat(code).concat(methodName).concat("(" + args + ");");
            } else {
                // Reached only when params itself is null; an empty params array also ends in
                // "f();" because args stays empty above.
                runCode = publicClassStr.concat(code).concat(methodName).concat("();");
            }
            // Argument values live in the fresh bindings, not in the text. Repeated calls with the
            // same code and method name therefore give the same text and reuse one compiled
            // script.
            CompiledScript compiledScript=getCompiledScript(runCode);
            return compiledScript.eval(bindings);
        } catch (Exception e) {
            // The code is logged and the same exception rethrown, so callers still see the
            // failure, including the unrecognised-code exception thrown above.
            LogUtil.info("代码执行错误:" + code);
            ExceptionUtil.log(e);
            throw e;
        }
    }

    /**
     * Runs filter as a JavaScript expression assigned to bson and returns the result; inside it,
     * doc and uesrId name the given document and AppContext's current user id.
     */
    public static Bson getBsonByFilters(Document doc, String filter) throws Exception {
        // filter must be a single expression, since it follows "var bson=" directly; its text
        // first passes through DocumentUtil.replaceParams with doc.
        filter = "var bson=" + DocumentUtil.replaceParams(filter, doc);
        StringBuilder code = new StringBuilder();
        code.append("function parseBsonByFilters(doc,uesrId) {\n");
        code.append(filter);
        code.append("\n return bson;");
        code.append("\n}");
        String engineId = String.valueOf(filter.hashCode());
        // doc and the user id are bound as arg1 and arg2. A result that is not a Bson fails the
        // cast with ClassCastException.
        return (Bson) DynamicCodeUtil.invoke(engineId, code.toString(), "parseBsonByFilters", doc,
                AppContext.getUserId());
    }


    /**
     * 执行数据模型事件动态代码方法
     *
     * @param modelConfigEntry
     * @param eventCode
     * @throws Exception
     */
    public static void runDataModelEventCode(P_ModelConfigEntry modelConfigEntry,
                                             P_ModelColumnConfigEntry modelColumnConfig, Document rowDoc, String colId, String eventCode) throws Exception {
        // eventCode becomes the body of parseDoc(doc, fieldId) and runs with rowDoc and colId. Its
        // return value is dropped, so it acts only through side effects such as changing rowDoc.
        StringBuilder code = new StringBuilder();

        code.append("function parseDoc(doc,fieldId) {\n");
        code.append(eventCode);
        code.append("\n}");
        String engineId = modelConfigEntry.getModelId() + "_" + modelColumnConfig.getColId();
        DynamicCodeUtil.invoke(engineId, code.toString(), "parseDoc", rowDoc, colId);
    }

    /**
     * Loading mozilla_compat.js supplies importClass, and each importClass line lets dynamic code
     * use one class by its simple name.
     */
    private static StringBuilder getDynamicImportClass() {
        StringBuilder importCode = new StringBuilder();
        importCode.append("load(\"nashorn:mozilla_compat.js\");");
        importCode.append("importClass(Packages.").append(AppContext.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(BeanEngine.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(BeanFactory.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(Document.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(RequestUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(PrintUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(CommonUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(RdbUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(MongoUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(RdbMapperUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(RdbDataModelUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(SqlConfigUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(MongoDataModelUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(JsonUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(DocumentUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(DateTimeUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(RestClient.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(ClientResponseEntry.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(ClientRequestEntry.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(List.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(Bson.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(Filters.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(ArrayList.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(StringUtils.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(HashMap.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(KafkaProducerUtils.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(JRedisUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(RedisUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(RabbitmqUtil.class.getName()).append(");");
        importCode.append("importClass(Packages.").append(JSONPath.class.getName()).append(");");
        importCode.append("\n");//动态代码从新的一行开始
        return importCode;
    }
}
