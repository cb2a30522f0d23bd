/*
 * Class loader whose search path grows at runtime through addURLFile. Each jar connection opened
 * there is remembered under its URL string, so unloadJarFile can close the shared JarFile and then
 * the loader. Unloading any one jar closes the whole loader, not only that jar.
 */
package cn.dornetec.framework.core.classloader.jarloader;

import cn.dornetec.framework.core.util.LogUtil;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 可以动态加入和卸载jar文件的类加载器,父加载器为当前线程的类加载器
 */
public class DynamicURLClassLoader extends URLClassLoader {

	/**
	 * 已加入的jar连接,key为jar的url字符串,卸载时用它关闭jar文件
	 */
	private final ConcurrentHashMap<String, JarURLConnection> cachedJarFiles = new ConcurrentHashMap<String, JarURLConnection>();

	public DynamicURLClassLoader() {
		super(new URL[] {}, findParentClassLoader());
	}

	/**
	 * 加入一个jar文件,url格式如 jar:file:/D:/lib/a.jar!/
	 * 
	 * @param file
	 */
	public void addURLFile(URL file) {
		try {
			URLConnection uc = file.openConnection();
			if (uc instanceof JarURLConnection) {
				// 使用缓存,加载类时与这里共用同一个JarFile,卸载时关闭它即可释放文件
				uc.setUseCaches(true);
				((JarURLConnection) uc).getManifest();
				cachedJarFiles.put(file.toString(), (JarURLConnection) uc);
			}
		} catch (Exception e) {
			LogUtil.info("加入JAR文件失败:" + file + "," + e.getMessage());
		}
		// This runs even when opening the connection failed, so the URL still joins the search
		// path but is not tracked for unloading.
		addURL(file);
	}

	/**
	 * 卸载jar文件:关闭jar文件并关闭本类加载器
	 * 
	 * @param url 加入时使用的url字符串
	 */
	public void unloadJarFile(String url) {
		JarURLConnection jarURLConnection = cachedJarFiles.remove(url);
		// URLs that were never tracked, or were already unloaded, are ignored, so repeating the
		// call does nothing.
		if (jarURLConnection == null) {
			return;
		}
		try {
			jarURLConnection.getJarFile().close();
		} catch (IOException e) {
			LogUtil.info("关闭JAR文件失败:" + url + "," + e.getMessage());
		}
		try {
			close();
		} catch (IOException e) {
			LogUtil.info("关闭类加载器失败:" + url + "," + e.getMessage());
		}
	}

	private static ClassLoader findParentClassLoader() {
		// The thread's context loader comes first, so classes visible to the calling thread
		// resolve. This class's own loader is used when the thread has none.
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		if (parent == null) {
			parent = DynamicURLClassLoader.class.getClassLoader();
		}
		return parent;
	}
}
