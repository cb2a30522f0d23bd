package cn.dornetec.framework.core.classloader;

import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * 内存中的java源代码,作为动态编译的输入
 */
public class DefaultJavaFileObject extends SimpleJavaFileObject {

	/**
	 * java源代码
	 */
	private final String javaCode;

	/**
	 * @param fullClassName 完整类名,如 cn.dornetec.demo.Test
	 * @param javaCode java源代码
	 */
	public DefaultJavaFileObject(String fullClassName, String javaCode) {
		super(URI.create("string:///" + fullClassName.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
		this.javaCode = javaCode;
	}

	@Override
	public CharSequence getCharContent(boolean ignoreEncodingErrors) {
		// The text is returned as is whatever ignoreEncodingErrors says, since no bytes are
		// decoded.
		return javaCode;
	}
}
