/*
 * Reads a generated WebService client source whose name ends in "_client.java" from a package
 * folder, rewrites its text into a REST controller class, and saves it as "<Name>Rest.java".
 * createControllerCode finds the file and calls parserControllerCode to transform the text. It
 * writes the result and then calls createJavaBean, which records a bean config entry and a code
 * repository entry for the new class. The transformation is pure string surgery. It relies on the
 * client text having an import section, a class declaration containing "public", and a main method
 * with "URL wsdlURL = X.WSDL_LOCATION", a "port." call and "System.exit(0)".
 */
package cn.dornetec.framework.wsdl.service;

import cn.dornetec.framework.coderepository.dao.impl.mongo.CodeRepositoryEntryDaoImpl;
import cn.dornetec.framework.coderepository.model.P_CodeRepositoryEntry;
import cn.dornetec.framework.config.dao.impl.mongo.BeanConfigDaoImpl;
import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.scan.ScanBeanConfig;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 依据WebService客户端java代码，生成客户端调用Rest
 */
public class ClientRestCodeGenerator {

  /**
   * Returns the written path, or "" when no matching file exists. Example: srcPath "/src",
   * packageName "a.b" and file "My_Svc_Client.java" give className "My" (cut at the first
   * underscore) and the file "/src/a/b/MyRest.java".
   */
  public static String createControllerCode(String appId, String packageName, String srcPath) throws Exception {
    String srcFilePath = srcPath + "/" + packageName.replace(".", "/");
    String restFile = "";
    // A null directory filter means only files directly in the package folder are listed, not
    // subfolders. The suffix match is case-sensitive, while the "_client.java" test below ignores
    // case.
    Collection<File> files = FileUtils.listFiles(FileUtils.getFile(srcFilePath), FileFilterUtils.suffixFileFilter("java"), null);
    //只处理找到的第一个Client文件
    for (File file : files) {
      String filePath = file.getPath();
      if (!filePath.toLowerCase().endsWith("_client.java")) {
        continue;
      }
      String className = file.getName();
      String javaCode = FileUtils.readFileToString(file);
      int pos = className.indexOf("_");
      if (pos != -1) {
        className = className.substring(0, pos);
      }

      // The original file name is passed separately because parserControllerCode renames every
      // occurrence of it inside the code.
      javaCode = parserControllerCode(appId, file.getName(), className, javaCode);

      restFile = srcFilePath + "/" + className + "Rest.java";
      FileUtils.write(FileUtils.getFile(restFile), javaCode, "utf-8");

      // The bean config and repository entry receive the transformed code, not the original client
      // text.
      createJavaBean(appId, packageName, className, javaCode);

      // Which client counts as first depends on the order returned by the directory listing, which
      // is not sorted here.
      break;
    }
    return restFile;
  }

  /**
   * 生成JavaBean的配置
   */
  public static void createJavaBean(String appId, String packageName, String className, String javaCode) throws Exception {
    BeanConfigDaoImpl beanDao = ScanBeanConfig.getBeanDao();
    CodeRepositoryEntryDaoImpl codeRepositoryEntryDao = ScanBeanConfig.getCodeRepositoryEntryDao();

    // Looking up by className means regenerating the same client updates one config entry instead
    // of adding a second one. Every field set below overwrites the stored value.
    P_BeanConfigEntry beanObj = beanDao.getByBeanId(className);
    if (beanObj == null) {
      beanObj = new P_BeanConfigEntry();
    }
    beanObj.setAppId(appId);
    beanObj.setAutowired(true);
    beanObj.setBeanName(className);
    beanObj.setBeanType("Controller");
    beanObj.setClassPath(packageName + "." + className);
    beanObj.setUseClassLoader(true);
    beanObj.setSingleton(true);
    beanObj.setBeanId(className);
    beanObj.setRemark("系统自动生成的WebService调用代码需要修改并编译后才能使用");
    beanObj.setSyncCodeRepository(true);
    beanObj.setBeanInfo(className);
    beanObj.setBasePath("");
    beanObj.setTags("");
    beanObj.setInterfaces("");
    // The category is set only for the "gateway" app, compared without regard to case. For other
    // apps an existing entry keeps whatever category it had.
    if (appId.equalsIgnoreCase("gateway")) {
      beanObj.setCategoryId("WebService转换");
    }
    beanDao.save(beanObj);

    //将代码保存到代码仓库
    P_CodeRepositoryEntry codeEntry = new P_CodeRepositoryEntry();
    codeEntry.setCode(javaCode);
    codeEntry.setBeanId(className);
    codeEntry.setAppId(appId);
    codeRepositoryEntryDao.save(codeEntry);
  }

  /**
   * 转换WebService客户端的调用代码
   *
   * @param appId     应用ID
   * @param fileName  文件名
   * @param className 类名
   * @param javaCode  java代码
   * @return java代码
   */
  public static String parserControllerCode(String appId, String fileName, String className, String javaCode) {
    String beanName = "调用(" + className + ")WebService服务";

    // The framework imports are inserted just before the first "import", keeping the package line
    // above it. Code with no "import" gives -1 here and substring throws.
    int pos = javaCode.indexOf("import");
    String leftStr = javaCode.substring(0, pos);
    String rightStr = javaCode.substring(pos, javaCode.length());
    String importStr = "import cn.dornetec.framework.core.annotation.bean.*;\n" +
        "import cn.dornetec.framework.core.annotation.rest.*;\n" +
        "import cn.dornetec.framework.view.base.DocAndView;\n" +
        "import cn.dornetec.framework.view.util.*;\n";
    javaCode = leftStr + importStr + rightStr;
    javaCode = javaCode.replace("private", "public");
    javaCode = javaCode.replace("Apache CXF", "DorneTec");

    String beanCategoryId = "";
    if (appId.equalsIgnoreCase("gateway")) {
      beanCategoryId = ",categoryId=\"WebService转换\"";
    }
    // Example: appId "gateway" and className "Hello" yield @BeanConfig(appId = "gateway",beanId =
    // "Hello",beanName = "调用(Hello)WebService服务",beanType =
    // BeanType.CONTROLLER,code=true,categoryId="WebService转换").
    String beanConfig = "\n@BeanConfig(appId = \"" + appId + "\",beanId = \"" + className + "\",beanName = \"" + beanName + "\",beanType = BeanType.CONTROLLER,code=true" + beanCategoryId + ")\n";

    //替换类名
    pos = javaCode.indexOf("{");
    leftStr = javaCode.substring(0, pos);//找到{
    // Everything from the first "public" before the first "{" is dropped and replaced with the
    // annotation plus the new class header. This needs that first "{" to open the class body.
    int lpos = leftStr.indexOf("public");
    leftStr = leftStr.substring(0, lpos);
    leftStr += beanConfig + "public class " + className + "Rest";
    rightStr = javaCode.substring(pos, javaCode.length());
    javaCode = leftStr + rightStr;

    // Example: "Hello_Client.java" becomes "Hello_Client" (cut at the first dot). Every
    // occurrence, such as constructor names, then becomes "HelloRest".
    pos = fileName.indexOf(".");
    fileName = fileName.substring(0, pos);
    javaCode = javaCode.replace(fileName, className + "Rest");

    //开始构建main函数中的调用代码，并将整个main替换掉
    pos = javaCode.indexOf("public static void main");
    // Everything from main to the end of the text is rebuilt below, so any member after main is
    // lost. The closing class brace is re-added at the end.
    leftStr = javaCode.substring(0, pos);
    rightStr = javaCode.substring(pos, javaCode.length());
    String tmpStartStr = "URL wsdlURL = ";
    pos = rightStr.indexOf(tmpStartStr);
    int endpos = rightStr.indexOf(".WSDL_LOCATION");
    // For "URL wsdlURL = HelloService.WSDL_LOCATION;" this yields "HelloService".
    String serviceName = rightStr.substring(pos + tmpStartStr.length(), endpos);
    // 14 is the length of ".WSDL_LOCATION", so the remaining text starts just after it.
    rightStr = rightStr.substring(endpos + 14, rightStr.length());
    pos = rightStr.indexOf(serviceName);
    endpos = rightStr.indexOf("System.exit(0)");

    // The kept body runs from the next mention of the service class up to, but not including,
    // "System.exit(0)".
    String coreCode = rightStr.substring(pos, endpos);
    //找出方法参数
    pos = coreCode.indexOf("port.");
    String tmpRightStr = coreCode.substring(pos, coreCode.length());
    int startpos = tmpRightStr.indexOf("(");
    endpos = tmpRightStr.indexOf(")");
    // Only the first "(" to the first ")" after "port." is taken, so a nested call inside the
    // arguments would cut the list short.
    String params = tmpRightStr.substring(startpos + 1, endpos);
    String paramsAnnonStr = "";
    if (StringUtils.isNotBlank(params)) {
      String[] paramsArray = StringUtils.split(params, ",");
      String paramItemStr = "";
      for (String paramName : paramsArray) {
        pos = paramName.lastIndexOf("_");
        if (pos != -1) {
          // Example: "_sayHello_arg0, _sayHello_arg1" splits into items that become "arg0" and
          // "arg1". An item with no underscore keeps any leading space left by the split.
          paramName = paramName.substring(pos + 1, paramName.length());
        }
        if (StringUtils.isNotBlank(paramItemStr)) {
          paramItemStr += ",\n";
        }
        paramItemStr += "\t\t@Param(id = \"" + paramName + "\", name = \"" + paramName + "\",required=true)";
      }
      if (StringUtils.isNotBlank(paramItemStr)) {
        paramsAnnonStr = "\t@Params({\n" + paramItemStr + "\n\t})\n";
      }
    }
    // Example: appId "gateway" and className "Hello" give "/rest/gateway/webservice/Hello".
    String url = "/rest/" + appId + "/webservice/" + className;
    String restCategoryIds = "";
    if (appId.equalsIgnoreCase("gateway")) {
      restCategoryIds = "\n\t@RestCategoryIds(\"gateway.webservice\")\n";
    }
    String methodStr = restCategoryIds + "\t@RestConfig(configName = \"" + beanName + "\",method = MethodType.POST,url = \"" + url + "\")\n" +
        paramsAnnonStr +
        "    public DocAndView callWebService() throws java.lang.Exception{\n" +
        "\t\tURL wsdlURL = " + serviceName + ".WSDL_LOCATION;\n\t\t";
    // The kept client body becomes the body of callWebService, which returns a placeholder JSON
    // view. The string also closes the method and the class.
    rightStr = methodStr + coreCode + "\n\t\treturn ViewUtil.getJsonView(\"这里可返回WS调用成功后的数据\");\n\t}\n}";
    javaCode = leftStr + rightStr;
    return javaCode;
  }
}
