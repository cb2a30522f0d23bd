/*
 * Compiles Java source at run time and loads the resulting classes. The static initializer fetches
 * the system compiler and keeps the thread context loader as parent for every DefaultClassLoader
 * created here. It also resolves the output directory and assembles the compiler class path from
 * JVM loader URLs, a sibling lib directory and the ConfigLibJarList setting. javaCodeToObject and
 * compileJavaCode run javac with that path, then load the class either from memory or by name.
 * loadClassForDevModel tries an existing class file first, then the JVM, then source fetched from
 * the code repository. Compile and delete actions can be broadcast to the cluster as commands.
 */
package cn.dornetec.framework.core.classloader;

import cn.dornetec.framework.cluster.service.ClusterCommandUtil;
import cn.dornetec.framework.coderepository.service.CodeRepositoryUtil;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.springboot.init.SpringbootUtil;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * 类载入工具类
 */
public class ClassLoaderUtil {
    /**
     * Compiler -classpath string, built once in the static block by buildClassPath; it stays null
     * if that build fails.
     */
    private static String classpath = null;
    private static ClassLoader parentClassLoader;
    /**
     * ToolProvider returns null here when the runtime ships without a compiler.
     */
    private static JavaCompiler javaCompiler ;
    /**
     * Cached output directory; blank means not yet resolved, and getCompilePath fills it on first
     * use.
     */
    private static String compilePath = "";
    private static boolean isWindowsFlag = false;

    static {
        javaCompiler = ToolProvider.getSystemJavaCompiler();
        parentClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            String os = System.getProperty("os.name");
            if (os.toLowerCase().startsWith("win")) {
                isWindowsFlag = true;
            }
            // Must run before buildClassPath, which appends compilePath and derives the lib
            // directory from it.
            ClassLoaderUtil.getCompilePath();//初始化编译输出路径
            ClassLoaderUtil.buildClassPath();
        } catch (Exception e) {
            e.printStackTrace();//初始化报错，输出信息
        }
    }

    public static String getClasspath(){
        return classpath;
    }
    /**
     * 动态代码编译后输出的路径，使用jar插件时候，指定jar包路径
     * @return String
     */
    public static String getExtCompileClassPath() {
        // Used as the javac output directory when the compile path lies inside a jar.
        return ConfigUtil.getConfig("ExtCompileClassPath");
    }

    /**
     * 根据类路径，获取类文件路径
     * @param classPath 类路径
     * @return String
     * @throws Exception 异常抛出
     */
    public static String getClassFilePath(String classPath) throws Exception{
        StringBuilder classPathStr =new StringBuilder();
        // Example: com.a.B with compile path /app/classes/ gives /app/classes/com/a/B.class; the
        // parts are joined without a separator, so the compile path must end with a slash.
        classPathStr.append(ClassLoaderUtil.getCompilePath()).append(classPath.replace(".", "/")).append(".class");
        return classPathStr.toString();
    }

    /**
     * 获取动态代码编译输出路径
     * @return String
     * @throws Exception 异常抛出
     */
    public static String getCompilePath() throws Exception {
        // Resolution order: cached value, then the CompileClassPath config, then the location of
        // SpringbootUtil's class resource.
        if(StringUtils.isBlank(compilePath)){
            compilePath = ConfigUtil.getConfig("CompileClassPath");
            if(StringUtils.isBlank(compilePath)) {
                // getResource("") gives the directory of SpringbootUtil's package; when that is
                // null, the class path root "/" is used instead.
                URL url = SpringbootUtil.class.getResource("");

                if(url==null){
                    compilePath = SpringbootUtil.class.getResource("/").getPath();
                }else{
                    compilePath = SpringbootUtil.class.getResource("").getPath();
                }
                // Cuts the path just after "/classes/" (9 characters) and drops its first
                // character; for example, "/app/target/classes/cn/x/" becomes
                // "app/target/classes/", and the next step puts the slash back.
                int spos = compilePath.indexOf("/classes/");
                if (spos != -1) {
                    compilePath = compilePath.substring(1, spos + 9);
                }

                // Ensures a leading slash; on Windows getClassdoptions strips it again before the
                // path is handed to javac.
                if(!compilePath.startsWith("/")){
                    compilePath = "/"+compilePath;
                }
            }
        }
        return compilePath;
    }

    /**
     * Only replaces the cached path; the class path built in the static block is not rebuilt and
     * keeps the old directory.
     */
    public static void setCompilePath(String compilePath){
        ClassLoaderUtil.compilePath = compilePath;
    }

    /**
     * 创建动态java代码编译的classPath路径，依次从JVM可加载的路径、classes同级别的lib目录以及全局配置ConfigLibJarList中获取
     * @throws Exception 异常抛出
     */
    private static void buildClassPath() throws Exception {
        classpath = null;
        StringBuilder sb = new StringBuilder();

        // The returned count decides the next step: fewer than 10 entries triggers the lib
        // directory scan.
        int i = getJvmLoadJarPath(sb);//先查一下jvm可加载的jar包，包括当前类的加载器
        //平台自身的class目录没有META-INF时上面查不到，始终加入
        sb.append(compilePath).append(File.pathSeparator);

        // Example: with compile path /app/WEB-INF/classes/ and only 3 JVM entries, every .jar
        // directly inside /app/WEB-INF/lib/ is added.
        if(i<10){//扩展目录的位置不太一样，这时需要查找classes同级别的其他lib中的jar包信息
            String libPath = compilePath.replace("/classes/","/lib/");
            //非jar文件的方式去获取路径
            sb.append(listJarFile(libPath));
        }

        // The threshold is 200 characters; ConfigLibJarList is appended as it stands, so its own
        // entries must already be separated by File.pathSeparator.
        if(sb.length()<200){//如果还是太短的话，就从全局配置中取值ConfigLibJarList
            String configLibJarList = ConfigUtil.getConfig("ConfigLibJarList");
            sb.append(configLibJarList);
        }

        // Assigned only once building completes; because the field is reset to null first, a
        // failure part-way leaves no class path.
        classpath = sb.toString();
    }

    /**
     * 获取JVM 的classPath路径
     * @param sb
     * @return
     * @throws Exception 异常抛出
     */
    public static int getJvmLoadJarPath(StringBuilder sb) throws Exception {
        // Returns how many entries were appended to sb, each followed by File.pathSeparator;
        // buildClassPath uses the count to judge whether the path is complete.
        int i = 0;
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        // When the system loader is a URLClassLoader, its URLs are the class path itself and can
        // be read directly.
        if(classLoader instanceof URLClassLoader) {//如果是URLClassLoader系统加载器的话，就可以直接取与classPath对应的文件
            URLClassLoader urlClassLoader = (URLClassLoader) classLoader;
            for(URL url:urlClassLoader.getURLs()){
                i++;
                sb.append(url.getFile()).append(File.pathSeparator);
            }

            if(i<10){//不足10个jar包时，再查当前类的加载器
                // With fewer than 10 system URLs, this class's own loader is cast to
                // URLClassLoader and its URLs are appended and counted as well.
                urlClassLoader = (URLClassLoader) ClassLoaderUtil.class.getClassLoader();
                for(URL url:urlClassLoader.getURLs()){
                    i++;
                    sb.append(url.getFile()).append(File.pathSeparator);
                }
                return i;
            }else {
                return i;
            }
        }

        // Otherwise each META-INF resource visible to this class's loader marks a jar or directory
        // root, which is turned into a file path below.
        ClassLoader metaLoader = ClassLoaderUtil.class.getClassLoader();

        Enumeration<URL> paths = metaLoader.getResources("META-INF");
        while (paths.hasMoreElements()) {
            String path = paths.nextElement().toString();
            // URLs containing "jdk" anywhere are skipped and not counted.
            if(path.indexOf("jdk")==-1){//去掉jdk自带的路径
                // Example: "jar:file:/opt/app/lib/a.jar!/META-INF" becomes "/opt/app/lib/a.jar" on
                // Linux; on Windows the slash after "file:" is also dropped, so
                // "jar:file:/C:/lib/a.jar!/META-INF" gives "C:/lib/a.jar".
                if(path.contains("file:/")) {
                    if (isWindowsFlag == true) {
                        path = StringUtils.substringAfter(path, "file:/");
                    }else{
                        path = StringUtils.substringAfter(path, "file:");
                    }
                }
                if(path.contains("!/META-INF")) {
                    path = StringUtils.substringBefore(path, "!/META-INF");
                }

                // A directory root such as "/app/classes/META-INF" loses its last segment and
                // becomes "/app/classes".
                if(path.contains("META-INF")) {//目录中的META-INF，去掉META-INF
                    path = StringUtils.substringBeforeLast(path, "/");
                }
                sb.append(path).append(File.pathSeparator);

                i++;
            }
        }
        return i;
    }

    /**
     * 获取指定文件夹下的jar包，如classes同级别的lib中的jar包
     * @param path
     * @return
     */
    public static StringBuilder listJarFile(String path){
        // Returns an empty builder when the path is missing or is not a directory; only .jar files
        // directly inside are listed, each followed by File.pathSeparator, and subdirectories are
        // not searched.
        StringBuilder sb = new StringBuilder();

        File file = new File(path);
        if(file.exists()==false){
            return sb;
        }
        if(file.isDirectory()){
            File[] dirFile = file.listFiles();
            for(File f:dirFile){
                if(f.isDirectory()){
                    continue;
                }else{
                    if(f.getName().endsWith(".jar")){
                        sb.append(f.getAbsolutePath()).append(File.pathSeparator);
                    }
                }
            }
            return sb;
        }else{
            return sb;
        }

    }

    /**
     * 把java代码编译成java对象传导出去，使用默认 DefaultClassLoader，指定父类加载器为当前线程的加载器，为了加载java代码中没有的其他类
     * @param fullClassName 完整类的路径
     * @param javaCode 类代码
     * @param creatClass 是否创建类文件，true：创建，false：不创建
     * @return Object
     * @throws Exception 异常抛出
     */
    public static Object javaCodeToObject(String fullClassName,String javaCode,boolean creatClass)throws Exception{
        // A new DefaultClassLoader is made for each call, with the context loader captured at
        // startup as parent.
        DefaultClassLoader defaultClassLoader = new DefaultClassLoader(parentClassLoader);
        Object instance = null;

        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        // With creatClass false the compiled bytes are later read back from the file manager; with
        // true the class is loaded by name after compiling.
        DefaultClassFileManager fileManager = getFileManager(diagnostics,creatClass);

        List<JavaFileObject> jfiles = new ArrayList<JavaFileObject>();
        jfiles.add(new DefaultJavaFileObject(fullClassName, javaCode));
        // Source is read as UTF-8, output goes to getClassdoptions(), and the class path is the
        // one built at startup.
        List<String> options = new ArrayList<String>();
        options.add("-encoding");
        options.add("UTF-8");
        options.add("-d");
        options.add(getClassdoptions());
        options.add("-classpath");
        options.add(classpath);
        options.add("-XDuseUnsharedTable");
        options.add("-XDuseJavaUtilZip");
        JavaCompiler.CompilationTask task = javaCompiler.getTask(null, fileManager,  diagnostics, options, null, jfiles);
        boolean success = task.call();
        // The in-memory class object is still read from the manager after it is closed.
        fileManager.close();
        // On failure each diagnostic is printed to standard out through compilePrint, and null is
        // returned without an exception.
        if (!success) {
            String error = "";
            for (Diagnostic diagnostic : diagnostics.getDiagnostics()) {
                error = error + compilePrint(diagnostic);
            }
            return instance;//编译失败时直接返回null
        } else {
            Class clazz;
            if(creatClass==false){
                DefaultJavaClassObject jco = fileManager.getJavaClassObject();
                clazz = defaultClassLoader.loadClass(fullClassName, jco);
            }else{
                //以文件方式加载，需要从jvm中loader
                clazz = defaultClassLoader.loadClassByName(fullClassName);
            }
            try{
                // Needs an accessible no-argument constructor; any failure is logged and rethrown
                // as an Exception with a fixed message.
                instance = clazz.newInstance();
            }catch (Exception e){
                ExceptionUtil.log(e);
                String msg ="JavaCodeToObject Error can not newInstance object";
                throw new Exception(msg);
            }
            return instance;
        }
    }

    /**
     * 获取动态编译文件管理对象
     * @param diagnostics
     * @param creatClass
     * @return DefaultClassFileManager
     */
    public static DefaultClassFileManager getFileManager(DiagnosticCollector<JavaFileObject> diagnostics,boolean creatClass) {
        // A fresh standard file manager per compilation, using the default locale and charset, is
        // wrapped so DefaultClassFileManager can handle output according to creatClass.
        StandardJavaFileManager fm = javaCompiler.getStandardFileManager(diagnostics, null, null);
        return new DefaultClassFileManager(fm,creatClass);
    }

    /**
     * @param fullClassName 编译文件的路径
     * @return String 返回成功或者失败
     * @throws Exception 异常抛出
     */
    public static String compileJavaCode(String fullClassName,String javaCode,boolean creatClass,boolean saveSyncLog)throws Exception{
        // Runs the same compile steps as javaCodeToObject but returns a status string: "1" on
        // success, otherwise the URL-encoded HTML error text built by compilePrint.
        DefaultClassLoader defaultClassLoader = new DefaultClassLoader(parentClassLoader);
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        DefaultClassFileManager fileManager = getFileManager(diagnostics,creatClass);

        List<JavaFileObject> jfiles = new ArrayList<JavaFileObject>();
        jfiles.add(new DefaultJavaFileObject(fullClassName, javaCode));
        List<String> options = new ArrayList<String>();
        options.add("-encoding");
        options.add("UTF-8");
        options.add("-d");
        options.add(getClassdoptions());
        options.add("-classpath");
        options.add(classpath);
        options.add("-XDuseUnsharedTable");
        options.add("-XDuseJavaUtilZip");
        JavaCompiler.CompilationTask task = javaCompiler.getTask(null, fileManager,  diagnostics, options, null, jfiles);
        boolean success = task.call();
        fileManager.close();
        // The class is loaded into a loader that is not kept, which only confirms that it loads;
        // no instance is created.
        if (success) {
            if(creatClass==false){
                DefaultJavaClassObject jco = fileManager.getJavaClassObject();// 获取到由fileManager管理的jco
                defaultClassLoader.loadClass(fullClassName, jco);
            }else{
                //以文件方式加载，需要从jvm中loader
                defaultClassLoader.loadClassByName(fullClassName);
            }

            // With saveSyncLog the source and class name are sent to the cluster as a
            // compileJavaBean command, and only after a successful compile.
            if(saveSyncLog){
                Document paramDoc=new Document();
                paramDoc.put("javaCode",javaCode);
                paramDoc.put("classPath",fullClassName);
                ClusterCommandUtil.sendClusterCommand("compileJavaBean", paramDoc);
            }

            return "1";
        } else {
            String error = "";
            for (Diagnostic diagnostic : diagnostics.getDiagnostics()) {
                error = error + compilePrint(diagnostic);
            }
            // URL encoding turns, for example, a space into "+" and "<" into "%3C".
            return encode(error);
        }
    }

    /**
     * 默认编译class的输出路径，如果编译路径在jar包中，就使用ExtCompileClassPath配置的路径
     * @return
     */
    public static String getClassdoptions(){
        // Starts from compilePath; when that points inside a jar (contains ".jar"),
        // ExtCompileClassPath is used instead. On Windows, "/D:/app/classes/" becomes
        // "D:/app/classes/".
        String classdoptions = compilePath;
        if(classdoptions.indexOf(".jar")!=-1){
            classdoptions = getExtCompileClassPath();
        }
        if(isWindowsFlag==true){//如果是windows操作系统，就要把/去掉
            if(classdoptions.startsWith("/")){
                classdoptions = StringUtils.substringAfter(classdoptions,"/");
            }
        }
        return classdoptions;
    }

    /**
     * 获取到类，通过指定的类的全路径
     * @return java.lang.Class
     * @param fullClassPath
     * @throws Exception
     */
    public static Class<?> loadClass(String fullClassPath) throws Exception{
        // Each call resolves the name through a new DefaultClassLoader over the context loader.
        DefaultClassLoader defaultClassLoader = new DefaultClassLoader(parentClassLoader);
        return defaultClassLoader.loadClassByName(fullClassPath);
    }

    /**
     * 获取类文件的字节数组，如果是jar包或类文件不存在则返回null
     * @param fullClassPath
     * @return
     * @throws Exception
     */
    public static byte[] loadClassFileBytes(String fullClassPath) throws Exception{
        String classPath =getClassFilePath(fullClassPath);
        // A compile path inside a jar has no class file to read, so null is returned.
        if(classPath.indexOf(".jar")!=-1){
            return null;
        }
        File file = new File(classPath);
        if(file.exists()==false){//文件不存在，说明class文件已经被删除
            return null;
        }
        return FileUtils.readFileToByteArray(file);
    }
    /**
     * Gives the 32-character lowercase hex MD5 of the class file under the compile path.
     */
    public static String loadClassBodyMd5Str(String fullClassPath) throws Exception{
        byte[] fileBytes = loadClassFileBytes(fullClassPath);
        // Returns null if the class file is missing. The raw bytes are hashed.
        if(fileBytes==null){
            return null;
        }
        return DigestUtils.md5Hex(fileBytes);
    }

    /**
     * 根据类路径与类代码字符串，获取一个对象
     * @param classPath 类路径
     * @param code 类的完整代码
     * @return 返回一个Object对象
     * @throws Exception
     */
    public static Object getObjectByClassPathAndCode(String classPath,String code) throws Exception{
        // An existing class file under the compile path wins over the given source; the code is
        // compiled with creatClass true only when no file is there.
        if(getClassFile(classPath)!=null){//如果class文件存在，就采用加载class模式
            return loadClassForDevModel(classPath,"");
        }else{
            return javaCodeToObject(classPath,code,true);
        }
    }

    /**
     * 根据类名通过Jvm获取Java对象
     * @param className
     * @return 返回一个对象
     * @throws Exception
     */
    public static Object getObjectByJvm(String className) throws Exception{
        // Uses Class.forName with this class's loader and needs a no-argument constructor;
        // newInstance passes on any exception the constructor throws.
        Class<?> cls = Class.forName(className);
        return cls.newInstance();
    }

    /**
     * 删除class文件
     * @param fullClassPath 类的完整路径
     * @return
     * @throws Exception
     */
    public static int deleteClassFile(String fullClassPath) throws Exception{
        // Returns 0 when no file exists, 1 when it was deleted and 2 when File.delete failed; the
        // deleteClassFile cluster command is sent in both the 1 and 2 cases but not when the file
        // is absent.
        File classFile = getClassFile(fullClassPath);
        if(classFile!=null&&classFile.exists()){
            String filePath = classFile.getPath();
            boolean r = classFile.delete();
            Document paramDoc=new Document();
            paramDoc.put("classPath",fullClassPath);
            ClusterCommandUtil.sendClusterCommand("deleteClassFile", paramDoc);
            LogUtil.info("删除Class文件:"+filePath+",删除结果:"+r);
            if(r){
                return 1;
            }else{
                return 2;
            }
        }else{
            LogUtil.info("要删除的Class文件:"+fullClassPath+"不存在!");
            return 0;
        }
    }

    /**
     * 获取类文件
     * @param fullClassPath  类的完整路径
     * @return
     * @throws Exception
     */
    public static File getClassFile(String fullClassPath) throws Exception{
        // Example: a.b.C with compile path /app/classes/ checks /app/classes/a/b/C.class.
        String classPath =fullClassPath.replace(".", "/")+".class";
        String classFilePath= getCompilePath() + classPath;
        File file = new File(classFilePath);
        try{
            if(file.exists()==false){//文件不存在，说明class文件已经被删除
                return null;
            }else{
                return file;
            }
        }catch (Exception e){
            //其他情况都返回非class文件的情况
            return null;
        }
    }

    /**
     * 加载class模式，同beanId参数一块使用，如果加载失败就从代码仓库中获取代码动态加载
     * @param fullClassPath
     * @param beanId 扩展的beanId
     * @return
     * @throws Exception
     */
    public static Object loadClassForDevModel(String fullClassPath,String beanId) throws Exception{
        // StartHotLoadClass set to "false" (any case) skips class files and the code repository
        // and uses only the normal JVM loader; the default is "true".
        String startHotLoadClass = ConfigUtil.getLocalConfig("StartHotLoadClass","true");
        if(startHotLoadClass.equalsIgnoreCase("false")){
            return getObjectByJvm(fullClassPath);
        }
        try{
            // Lookup order: class file under the compile path, then Class.forName, then, only when
            // beanId is given, source from the code repository compiled to a class file.
            File file = getClassFile(fullClassPath);
            if(file!=null){
                DefaultClassLoader defaultClassLoader = new DefaultClassLoader(parentClassLoader);
                Class<?> clazz = defaultClassLoader.loadClassByName(fullClassPath,file);
                return clazz.newInstance();
            }else{
                try{
                    return getObjectByJvm(fullClassPath);
                }catch (ClassNotFoundException e){//如果jvm中不存在，就判断是否报错
                    if(StringUtils.isNotBlank(beanId)) {
                        String code = CodeRepositoryUtil.getCodeByBeanId(beanId);
                        if (code != null) {
                            return javaCodeToObject(fullClassPath, code, true);
                        } else {
                            throw e;
                        }
                    }else{
                        throw e;
                    }
                }
            }
        }catch (Exception e){
            // Every failure above, including a ClassNotFoundException rethrown from the inner
            // catch, is replaced by this message, and the original exception is not attached as
            // cause.
            String msg ="错误提示:热加载类"+fullClassPath+"时出错,请确认类文件是否存在或在相应的jar包中";
            throw new Exception(msg);
        }
    }

    /**
     * Returns the UTF-8 URL encoding; the throw after the catch is reached only when encoding
     * failed and the error has been logged.
     */
    public static String encode(String str) throws Exception {
        try {
            return URLEncoder.encode(str, "utf-8");
        } catch (Exception e) {
            ExceptionUtil.log(e);
        }
        throw new Exception(str+" can not encode to utf-8");
    }

    private static String compilePrint(Diagnostic diagnostic) {
        // Prints every diagnostic field to standard out, then returns a shorter HTML fragment with
        // code, kind, message, line and column; getMessage(null) uses the default locale.
        System.out.println("Code:" + diagnostic.getCode());
        System.out.println("Kind:" + diagnostic.getKind());
        System.out.println("Position:" + diagnostic.getPosition());
        System.out.println("Start Position:" + diagnostic.getStartPosition());
        System.out.println("End Position:" + diagnostic.getEndPosition());
        System.out.println("Source:" + diagnostic.getSource());
        System.out.println("Message:" + diagnostic.getMessage(null));
        System.out.println("LineNumber:" + diagnostic.getLineNumber());
        System.out.println("ColumnNumber:" + diagnostic.getColumnNumber());
        StringBuffer res = new StringBuffer();
        res.append("代码:[" + diagnostic.getCode() + "]<br>");
        res.append("类型:[" + diagnostic.getKind() + "]<br/>");
        res.append("消息:[" + diagnostic.getMessage(null) + "]<br>");
        res.append("错误行:[" + diagnostic.getLineNumber() + "]<br/>");
        res.append("错误列:[" + diagnostic.getColumnNumber() + "]<br/>");
        return res.toString();
    }

}
