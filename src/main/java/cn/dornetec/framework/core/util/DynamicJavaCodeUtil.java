/*
 * Turns Java source held as text into an object, caches it by bean id through BeanCacheUtil, and
 * calls a named method on it through BeanEngine. On a cache miss, invoke builds the full source
 * with getJavaCode and the class name with getClassPathFromJavaCode. Both treat text holding
 * "package " and "import " as a whole class and anything else as a class body, so the names they
 * give agree.
 */
package cn.dornetec.framework.core.util;

import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.container.BeanCacheUtil;
import cn.dornetec.framework.core.container.BeanEngine;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class DynamicJavaCodeUtil {

    /**
     * Text holding both "package " and "import " is used as it is. Any other text becomes the body
     * of a public class named beanId in a fixed package with fixed imports, so it must hold
     * members such as a run method.
     */
    private static String getJavaCode(String beanId, String codeBody) {
        if (codeBody.indexOf("package ") != -1 && codeBody.indexOf("import ") != -1) {
            return codeBody;
        }
        String code = "package cn.dornetec.userapp.code;\r\n" +
                "import org.bson.Document;\r\n" +
                "import java.sql.*;\r\n" +
                "import java.util.*;\r\n" +
                "import java.io.*;\r\n" +
                "import cn.dornetec.framework.client.*;\r\n" +
                "import org.apache.commons.lang3.*;\r\n" +
                "import org.bson.conversions.Bson;\r\n" +
                "import cn.dornetec.framework.core.context.*;\r\n" +
                "import cn.dornetec.framework.core.util.*;\r\n" +
                "import cn.dornetec.framework.core.util.db.rdb.*;\r\n" +
                "import cn.dornetec.framework.core.util.db.mongo.*;\r\n" +
                "import cn.dornetec.mqbus.util.kafka.*;\r\n" +
                "import cn.dornetec.mqbus.util.rabbitmq.*;\r\n" +
                "import cn.dornetec.mqbus.util.jms.*;\r\n" +
                "import cn.dornetec.framework.core.util.db.redis.*;\r\n" +
                "import cn.dornetec.framework.core.util.db.hbase.*;\r\n" +
                "import cn.dornetec.framework.core.util.db.compute.*;\r\n" +
                "import cn.dornetec.framework.view.base.DocAndView;\r\n" +
                "public class " + beanId + "{\n" + codeBody + "\n}";
        return code;
    }

    public static Document runJavaCode(String beanId, String codeBody) throws Exception {
        // Passes null as the whole argument array and casts run's result to Document.
        return (Document) invoke(beanId, codeBody, "run", null);
    }

    public static Object runJavaCodeReturnObject(String beanId, String codeBody, Object... param) throws Exception {
        return invoke(beanId, codeBody, "run", param);
    }

    public static Object invoke(String beanId, String codeBody, String methodName, Object... param) throws Exception {
        if (StringUtils.isBlank(beanId)) {//动态代码没有提供beanId的情况下根据代码的简单hashCode做为beanId
            // The "-" of a negative hashCode is removed so the class name stays a valid
            // identifier: -42 gives "CodeBean-42", then "CodeBean42".
            beanId = "CodeBean" + codeBody.hashCode();
            beanId = beanId.replace("-", "");
        }
        // While a bean is cached under beanId, its code is not compiled again, even if codeBody
        // differs.
        Object javaCodeBeanObj = BeanCacheUtil.getBeanFromCache(beanId);
        if (javaCodeBeanObj == null) {
            synchronized (DynamicJavaCodeUtil.class) {
                javaCodeBeanObj = BeanCacheUtil.getBeanFromCache(beanId);
                if (javaCodeBeanObj == null) {
                    String javaCode = getJavaCode(beanId, codeBody);
                    // Read from codeBody, not javaCode. For a bare body it is blank, and the
                    // default package plus beanId names the class that getJavaCode wrapped the
                    // body in.
                    String fullClassName = DynamicJavaCodeUtil.getClassPathFromJavaCode(codeBody);
                    if (StringUtils.isBlank(fullClassName)) {
                        fullClassName = "cn.dornetec.userapp.code." + beanId;
                    }
                    javaCodeBeanObj = ClassLoaderUtil.javaCodeToObject(fullClassName, javaCode, false);
                    BeanCacheUtil.putBeanToCache(beanId, javaCodeBeanObj);
                }
            }
        }
        return BeanEngine.invokeMethod(javaCodeBeanObj, methodName, param);
    }

    public static String getClassPathFromJavaCode(String javaCode) {
        String packageName = "";
        String className = "";
        String startStr = "package ";
        if (javaCode.indexOf(startStr) != -1 && javaCode.indexOf("import ") != -1) {
            // The package name runs up to the first ";" in the text, so no semicolon may appear
            // before the package statement.
            int endpos = javaCode.indexOf(";");
            int spos = javaCode.indexOf(startStr);
            packageName = javaCode.substring(spos + startStr.length(), endpos).trim();

            startStr = "public class ";
            spos = javaCode.indexOf(startStr);
            endpos = javaCode.indexOf("{", spos);
            // Example: "public class Foo<T> extends Bar {" gives "Foo<T> extends Bar", which the
            // split on whitespace or "<" cuts to "Foo". With "package a.b;" the result is
            // "a.b.Foo".
            className = javaCode.substring(spos + startStr.length(), endpos).trim().split("[\\s<]")[0];
            return packageName + "." + className;
        }
        return "";
    }
}
