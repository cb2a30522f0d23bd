/*
 * Holds a static wsdl2java method taking package, class path, source path and WSDL address.
 */
package cn.dornetec.framework.wsdl.service;

public class Wsdl2JavaCodeGenerator {

  public static void wsdl2java(String packageName, String classPath, String srcPath, String wsdlUrl) {
  }
}
