/*
 * Defines classes from raw bytecode under a given parent loader, taking the bytes either from a
 * compiled in-memory object or from a .class file on disk. The file-based paths turn a class name
 * into a path, return null for jar locations and missing files, and read the whole file into a
 * byte array before calling defineClass.
 */
package cn.dornetec.framework.core.classloader;

import cn.dornetec.framework.core.util.ExceptionUtil;

import java.io.File;
import java.io.FileInputStream;

public class DefaultClassLoader extends ClassLoader {
    public DefaultClassLoader(ClassLoader parent) {
        super(parent);
    }

    /**
     * Any Exception while fetching the bytes or defining the class is logged and then replaced by
     * a new Exception naming the class, so the original cause appears only in the log.
     */
    public Class<?> loadClass(String fullName, DefaultJavaClassObject jco) throws Exception {
        try {
            byte[] classData = jco.getBytes();
            return this.defineClass(fullName, classData, 0, classData.length);
        } catch (Exception e) {
            ExceptionUtil.log(e);
        }
        throw new Exception(fullName + " can not loadClass");
    }

    public Class<?> loadClassByName(String fullName, File classFile) throws Exception {
        byte[] classData = getBytes(classFile);
        // A null from getBytes means no plain file could be found, and callers get null rather
        // than an exception.
        if (classData == null) {
            return null;
        } else {
            return this.defineClass(fullName, classData, 0, classData.length);
        }
    }

    public Class<?> loadClassByName(String fullName) throws Exception {
        byte[] classData = getBytes(fullName);
        if (classData == null) {
            return null;
        } else {
            return this.defineClass(fullName, classData, 0, classData.length);
        }
    }

    private byte[] getBytes(String classPath) throws Exception {
        classPath = ClassLoaderUtil.getClassFilePath(classPath);
        // A resolved path inside a jar cannot be read as a plain file, so it yields null.
        if (classPath.indexOf(".jar") != -1) {
            return null;
        }
        File file = new File(classPath);
        if (!file.exists()) {
            return null;
        }
        return getBytes(file);
    }

    private byte[] getBytes(File file) throws Exception {
        long len = file.length();
        byte[] raw = new byte[(int) len];
        //只读模式打开.class文件
        try (FileInputStream fin = new FileInputStream(file)) {
            int r = fin.read(raw);
            // The whole file must arrive in one read: a 1200-byte file needs r == 1200, and
            // anything else is reported as an unreadable class file.
            if (r != len) {
                throw new Exception(("Error:can't read class file ! " + file.getPath()));
            }
            return raw;
        } catch (Exception e) {
            throw new Exception(("Error:can't read class file ! " + file.getPath()));
        }
    }


}
