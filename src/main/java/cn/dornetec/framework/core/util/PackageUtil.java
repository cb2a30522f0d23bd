/*
 * Lists the fully qualified names of classes under a package by asking the class loader for every
 * resource that matches the package path, then walking each one it finds. Directory roots are
 * walked recursively, with the dotted package name carried down as a prefix. Jar roots are walked
 * by testing every jar entry against the slash form of the path. Both walks add to one
 * LinkedHashSet, so a class found in several roots is listed once, in the order it was first seen.
 * Roots served over any other URL protocol are skipped.
 */
package cn.dornetec.framework.core.util;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang3.StringUtils;

/**
 * 包扫描工具类
 */
public class PackageUtil {

	/**
	 * 获取classpath中某个包(含子包)下所有类的完整类名,包括class目录和jar文件中的类
	 * 
	 * @param packageName 包名,如 cn.dornetec.framework
	 * @return 类名列表,如 cn.dornetec.framework.core.util.PackageUtil
	 * @throws Exception
	 */
	public static List<String> getClasses(String packageName) throws Exception {
		// Insertion order is kept, and a duplicate such as the same class in a classes directory
		// and in a jar is dropped.
		Set<String> classNames = new LinkedHashSet<String>();
		// A null or blank name becomes "", the path becomes "", and both helpers then take their
		// empty-package branch and keep every class they reach.
		packageName = StringUtils.trimToEmpty(packageName);
		String packagePath = packageName.replace(".", "/");
		// The thread's context loader is preferred; the class's own loader is the fallback when
		// the thread has none set.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = PackageUtil.class.getClassLoader();
		}
		// Each element is one root that holds the path, so one package split across several
		// directories and jars gives several URLs.
		Enumeration<URL> urls = loader.getResources(packagePath);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			String protocol = url.getProtocol();
			if ("file".equals(protocol)) {
				// The file part of a URL is percent-encoded (a space arrives as %20), so it is
				// decoded before being used as a File path.
				String dirPath = URLDecoder.decode(url.getFile(), "UTF-8");
				// The dotted package name is passed, not the slash path, because the directory
				// walk builds class names by appending with dots.
				addClassesFromDir(new File(dirPath), packageName, classNames);
			} else if ("jar".equals(protocol)) {
				URLConnection conn = url.openConnection();
				if (conn instanceof JarURLConnection) {
					JarURLConnection jarConn = (JarURLConnection) conn;
					// With caching off, getJarFile returns a JarFile that belongs to this call, so
					// closing it in the try block does not close one shared through the URL cache.
					jarConn.setUseCaches(false);
					try (JarFile jarFile = jarConn.getJarFile()) {
						addClassesFromJar(jarFile, packagePath, classNames);
					}
				}
			}
		}
		return new ArrayList<String>(classNames);
	}

	/**
	 * 递归读取目录中的class文件
	 */
	private static void addClassesFromDir(File dir, String packageName, Set<String> classNames) {
		// listFiles returns null for a non-directory or on an I/O error; that root then adds
		// nothing.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName();
			// An empty package gives no leading dot: "" and Foo.class give Foo, while a.b and
			// Foo.class give a.b.Foo.
			String prefix = StringUtils.isEmpty(packageName) ? "" : packageName + ".";
			if (file.isDirectory()) {
				// A subdirectory extends the dotted name, so dir a.b plus child c recurses with
				// package a.b.c.
				addClassesFromDir(file, prefix + name, classNames);
			} else if (name.endsWith(".class")) {
				// The six-character suffix is cut off, so Outer$Inner.class becomes
				// a.b.Outer$Inner; nested classes are listed as well.
				classNames.add(prefix + name.substring(0, name.length() - ".class".length()));
			}
		}
	}

	/**
	 * 读取jar文件中指定包路径下的class文件,Spring Boot的jar中类位于BOOT-INF/classes/下
	 */
	private static void addClassesFromJar(JarFile jarFile, String packagePath, Set<String> classNames) {
		// The whole jar is scanned, not just the entry the URL points at, and matching is done by
		// name prefix only.
		String bootPrefix = "BOOT-INF/classes/";
		Enumeration<JarEntry> entries = jarFile.entries();
		while (entries.hasMoreElements()) {
			JarEntry entry = entries.nextElement();
			String entryName = entry.getName();
			// Directory entries and resources are skipped; only names ending in .class go on.
			if (entry.isDirectory() || !entryName.endsWith(".class")) {
				continue;
			}
			// Removing the prefix lets BOOT-INF/classes/cn/x/A.class be matched as cn/x/A.class,
			// like a class in a plain jar.
			if (entryName.startsWith(bootPrefix)) {
				entryName = entryName.substring(bootPrefix.length());
			}
			// The trailing slash keeps a path such as cn/dorne from matching classes under
			// cn/dornetec. An empty path skips the test and keeps every class in the jar.
			if (packagePath.length() > 0 && !entryName.startsWith(packagePath + "/")) {
				continue;
			}
			// Slashes become dots after the suffix is cut, e.g. cn/x/A.class gives cn.x.A.
			String className = entryName.substring(0, entryName.length() - ".class".length()).replace("/", ".");
			classNames.add(className);
		}
	}
}
