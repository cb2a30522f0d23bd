/*
 * Routes compiler output either to the wrapped standard file manager, which writes class files, or
 * to in-memory DefaultJavaClassObject instances. The compiler calls getJavaFileForOutput once for
 * each class it generates, and the top-level one is remembered. Read getJavaClassObject only after
 * compilation finishes, because its bytes exist only once the compiler has written to the object's
 * stream.
 */
package cn.dornetec.framework.core.classloader;

import java.io.IOException;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.JavaFileObject.Kind;
import javax.tools.StandardJavaFileManager;

/**
 * 动态编译的文件管理器。
 * creatClass为false时编译结果保存在内存中(DefaultJavaClassObject),为true时按编译参数-d写成class文件
 */
public class DefaultClassFileManager extends ForwardingJavaFileManager<JavaFileManager> {

	/**
	 * 是否生成class文件
	 */
	private final boolean creatClass;

	/**
	 * 内存中编译出的顶层类(内部类的字节码不保存在这里)
	 */
	private DefaultJavaClassObject javaClassObject;

	public DefaultClassFileManager(StandardJavaFileManager standardManager, boolean creatClass) {
		super(standardManager);
		this.creatClass = creatClass;
	}

	/**
	 * 获取内存中编译出的类
	 * 
	 * @return
	 */
	public DefaultJavaClassObject getJavaClassObject() {
		return javaClassObject;
	}

	@Override
	public JavaFileObject getJavaFileForOutput(Location location, String className, Kind kind, FileObject sibling)
			throws IOException {
		if (creatClass) {
			return super.getJavaFileForOutput(location, className, kind, sibling);
		}
		DefaultJavaClassObject classObject = new DefaultJavaClassObject(className, kind);
		// A '$' marks a nested class, so for a.B and a.B$C only a.B is kept. Nested class bytes
		// still go to the compiler but are not retained, and a later top-level class replaces an
		// earlier one.
		if (className.indexOf('$') == -1) {
			javaClassObject = classObject;
		}
		return classObject;
	}
}
