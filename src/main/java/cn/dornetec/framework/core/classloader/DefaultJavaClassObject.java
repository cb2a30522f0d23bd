/*
 * Holds one compiled class in memory: the compiler writes bytecode into the buffer handed out by
 * openOutputStream, and getBytes copies out whatever has been written so far.
 */
package cn.dornetec.framework.core.classloader;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * 内存中的编译结果,编译器把class字节码写入这里,再由DefaultClassLoader定义类
 */
public class DefaultJavaClassObject extends SimpleJavaFileObject {

	private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

	/**
	 * @param className 完整类名
	 * @param kind 文件类型(CLASS)
	 */
	public DefaultJavaClassObject(String className, Kind kind) {
		super(URI.create("string:///" + className.replace('.', '/') + kind.extension), kind);
	}

	/**
	 * 获取编译后的class字节码
	 * 
	 * @return
	 */
	public byte[] getBytes() {
		return bos.toByteArray();
	}

	@Override
	public OutputStream openOutputStream() {
		// Each call returns the same buffer, so a second write appends to the earlier bytes
		// instead of replacing them.
		return bos;
	}
}
