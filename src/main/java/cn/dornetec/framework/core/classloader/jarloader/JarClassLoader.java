/*
 * Keeps one DynamicURLClassLoader per jar, keyed by the jar's file name, so classes can be loaded
 * from a jar and the jar dropped later. loadJar must run before loadClass for the same name,
 * because loadClass only looks in the cache and returns null when no loader is registered.
 * unloadJarFile removes the cache entry and asks the loader to release the jar URL.
 */
package cn.dornetec.framework.core.classloader.jarloader;

import cn.dornetec.framework.core.util.LogUtil;

import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * JAR文件动态加载器
 */
public class JarClassLoader {
    /**
     * The key is the text after the last '/' of the normalised path: 'lib/a/foo.jar' gives
     * 'foo.jar'. Jars with the same file name in different folders therefore share one entry, and
     * a second loadJar for that name returns at once.
     */
    private static final ConcurrentHashMap<String, DynamicURLClassLoader> LOADER_CACHE = new ConcurrentHashMap<String, DynamicURLClassLoader>();

    /**
     * 加载JAR文件
     *
     * @param jarFilePath Jar文件路径
     * @throws Exception e
     */
    public static void loadJar(String jarFilePath) throws Exception {
        jarFilePath = jarFilePath.replace("\\", "/");
        String key = StringUtils.substringAfterLast(jarFilePath, "/");
        DynamicURLClassLoader urlClassLoader = LOADER_CACHE.get(key);
        if (urlClassLoader != null) {
            return;
        }
        urlClassLoader = new DynamicURLClassLoader();
        // A path without a leading slash gets one, so 'C:/x/foo.jar' becomes
        // 'jar:file:/C:/x/foo.jar!/'. unloadJarFile builds the same string so that it matches.
        URL jarUrl = new URL("jar:file:" + (jarFilePath.startsWith("/") ? "" : "/") + jarFilePath + "!/");
        urlClassLoader.addURLFile(jarUrl);
        LogUtil.info("成功加载JAR包文件: " + jarUrl);
        LOADER_CACHE.put(key, urlClassLoader);
    }

    /**
     * 根据类全称加载类
     *
     * @param jarFileName JAR文件
     * @param name        类全称
     * @return 返回Class对象
     * @throws ClassNotFoundException ce
     */
    public static Class<?> loadClass(String jarFileName, String name) throws ClassNotFoundException {
        DynamicURLClassLoader urlClassLoader = LOADER_CACHE.get(jarFileName);
        if (urlClassLoader == null) {
            return null;
        }
        return urlClassLoader.loadClass(name);
    }

    /**
     * 卸载JAR文件
     *
     * @param jarFilePath Jar文件路径
     * @throws Exception e
     */
    public static void unloadJarFile(String jarFilePath) throws Exception {
        jarFilePath = jarFilePath.replace("\\", "/");
        String key = StringUtils.substringAfterLast(jarFilePath, "/");
        DynamicURLClassLoader urlClassLoader = LOADER_CACHE.get(key);
        if (urlClassLoader == null) {
            return;
        }
        LOADER_CACHE.remove(key);
        String jarStr = "jar:file:" + (jarFilePath.startsWith("/") ? "" : "/") + jarFilePath + "!/";
        urlClassLoader.unloadJarFile(jarStr);
        urlClassLoader = null;
    }
}
