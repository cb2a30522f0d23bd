/*
 * Reads the BeanConfig annotation from project classes and stores each annotated class as a bean
 * configuration record in MongoDB. scanJavaBean is the entry point: it returns early until system
 * setup has finished or while AutoScanPackageName is blank, then either walks the entries of the
 * running jar or loads the classes of each configured package. Both paths pass each class to
 * scanJavaBeanByClass and count its return code, 1 as registered and 2 as updated.
 * scanJavaBeanByClass decides whether to save by comparing the annotation values, joined into one
 * string, with the same fields read back from the stored record. Both DAOs are static fields
 * shared by every caller and can be replaced through the setters.
 */
package cn.dornetec.framework.core.scan;

import cn.dornetec.designer.install.service.InitSystemDataUtil;
import cn.dornetec.framework.coderepository.dao.impl.mongo.CodeRepositoryEntryDaoImpl;
import cn.dornetec.framework.coderepository.model.P_CodeRepositoryEntry;
import cn.dornetec.framework.config.dao.impl.mongo.BeanConfigDaoImpl;
import cn.dornetec.framework.config.model.P_ApplicationConfigEntry;
import cn.dornetec.framework.config.model.P_BeanConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.bean.BeanInfo;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.classmonitor.ClassFileMonitor;
import cn.dornetec.framework.core.container.BeanCacheUtil;
import cn.dornetec.framework.core.util.BeanUtil;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.ExceptionUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.core.util.PackageUtil;
import cn.dornetec.framework.core.util.RecycleDocUtil;
import cn.dornetec.framework.core.util.db.mongo.MongoUtil;

import com.mongodb.client.model.Filters;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * <p>
 * <b>功能描述：</b>扫描java bean的注解信息,自动将注解信息保存到BeanCnfig类型对象中
 * <p>
 * <b>使用说明：</b>
 */
public class ScanBeanConfig {
    /**
     * Shared DAO used for lookups by beanId, saves and deletes; replacing it through setBeanDao
     * changes the store for every later scan.
     */
    private static BeanConfigDaoImpl beanDao = new BeanConfigDaoImpl();//bean配置dao
    /**
     * Used only by readJavaBeanCode, to save the source text of a bean.
     */
    private static CodeRepositoryEntryDaoImpl codeRepositoryEntryDao = new CodeRepositoryEntryDaoImpl();

    public static BeanConfigDaoImpl getBeanDao() {
        return beanDao;
    }

    /**
     * Swaps the shared static DAO, so the change applies to every thread and every later call.
     */
    public static void setBeanDao(BeanConfigDaoImpl beanDao) {
        ScanBeanConfig.beanDao = beanDao;
    }

    public static CodeRepositoryEntryDaoImpl getCodeRepositoryEntryDao() {
        return codeRepositoryEntryDao;
    }

    public static void setCodeRepositoryEntryDao(CodeRepositoryEntryDaoImpl codeRepositoryEntryDao) {
        ScanBeanConfig.codeRepositoryEntryDao = codeRepositoryEntryDao;
    }

    /**
     * 方法说明：判断类是否在排除的路径下面
     *
     * @param classPath
     * @return
     */
    public static boolean inExcludePackage(String classPath) {
        // The list is rebuilt on each call and holds one prefix; the match is a plain string
        // prefix, so any class name that begins with that text is excluded.
        List<String> excludePackage = new ArrayList<String>();
        excludePackage.add("cn.dornetec.framework.client");
        for (String packagePath : excludePackage) {
            if (classPath.startsWith(packagePath))
                return true;
        }
        return false;
    }

    /**
     * 方法说明：根据配置自动扫描包下的所有JavaBean
     *
     * @return
     * @throws Exception
     */
    public static String scanJavaBean(String scanAppId) throws Exception {
        //判断是否初始化系统完成，如果没有完成不能触发扫描
        if (!CommonUtil.getSystemInitDataFlag())
            return "消息:系统还没有初始化安装,退出包扫描!";
        //获取系统core.properties配置的java bean扫描包路径
        String packageName = ConfigUtil.getConfig("AutoScanPackageName");
        if (StringUtils.isBlank(packageName)) {//如果为空就不扫描
            LogUtil.info("消息:未启用java bean自动扫描功能,因为AutoScanPackageName配置为空值!");
            return "因为AutoScanPackageName配置为空值,扫描失败!";
        }
        // Path of the code source that holds InitSystemDataUtil; whether it contains ".jar"
        // decides between the jar branch and the package branch.
        String classPath = InitSystemDataUtil.class.getProtectionDomain()
                .getCodeSource().getLocation().getPath();
        // The jar branch runs only when the code source is a jar and update.beanconfig.fromjar is
        // "true". That branch ignores AutoScanPackageName.
        if (classPath.indexOf(".jar") != -1 && ConfigUtil.getConfig("update.beanconfig.fromjar", "false").equalsIgnoreCase("true"))
            return ScanBeanConfig.scanJavaBeanFromJarFile(classPath, scanAppId);
        else {
            //开始扫描JavaBean
            LogUtil.info("消息:开始扫描JavaBean所在包:" + packageName + "(包名可在core.properties文件中的AutoScanPackageName中指定多个用逗号分隔)");
            // The messages from each package are appended with no separator between them.
            String msg = "";
            //支持配置多个扫描包路径，中间用逗号分隔
            String[] packageNameArray = packageName.split(",");
            for (String packageNameItem : packageNameArray) {
                // Packages are scanned one after another; an exception from one package propagates
                // out of this loop, so the packages after it are not scanned.
                msg += scanJavaBeanAndRegBean(packageNameItem, scanAppId);
            }
            return msg;
        }
    }

    /**
     * 方法说明: 扫描某一个包下工程所有的class加载java bean信息
     *
     * @param packageName
     * @return
     */
    private static String scanJavaBeanAndRegBean(String packageName, String scanAppId) throws Exception {
        //处理统计字段
        int r = 0;
        // r counts return code 1 (new record) and u counts return code 2 (changed record) from
        // scanJavaBeanByClass.
        int u = 0;
        //扫描目标包下面所有的class
        List<String> classPathList = PackageUtil.getClasses(packageName);
        //循环处理每个class的java bean注解扫描结果
        for (String classPath : classPathList) {
            //如果当前类在排除的包路径就不扫描注册
            if (inExcludePackage(classPath))
                continue;
            // Any failure while loading or registering a class is logged and then rethrown, which
            // stops the remaining classes of this package.
            try {
                //加载扫描到的class对象
                Class<?> cls = ClassLoaderUtil.loadClass(classPath);
                // A null result from loadClass skips the class without a message.
                if (cls != null) {
                    //读取java bean的annotation注解BeanConfig
                    BeanConfig beanAnnotation = cls.getAnnotation(BeanConfig.class);
                    if (beanAnnotation != null) {
                        // With a blank scanAppId the filter below is off and every annotated class
                        // is registered.
                        String appId = beanAnnotation.appId();
                        //如果传递了appId就根据appId过滤
                        if (StringUtils.isNotBlank(scanAppId) && !appId.equals(scanAppId))
                            continue;
                        //调用方法扫描class类的注解并生成bean注册信息
                        int x = ScanBeanConfig.scanJavaBeanByClass(cls, false);
                        //判断是否新注册还是更新，然后累加
                        if (x == 1)
                            r++;
                        else if (x == 2)
                            u++;
                    }
                }
            } catch (Exception e) {
                LogUtil.info("扫描Class=" + classPath + "时发生异常，请重新编译此class");
                // The new exception carries only the message text, not the original exception or
                // its stack trace.
                throw new Exception(e.getMessage());
            }
        }
        // For example, 3 new and 1 changed bean gives "Successfully registered (3) java
        // bean,update (1) java bean information!".
        return "Successfully registered (" + r + ") java bean,update (" + u + ") java bean information!";
    }

    /**
     * 方法说明: 从已经编译的jar文件里面加载class文件
     *
     * @param classPath
     */
    public static String scanJavaBeanFromJarFile(String classPath) throws Exception {
        // Passes a null appId, so every annotated class in the jar is considered.
        return scanJavaBeanFromJarFile(classPath, null);
    }

    private static String scanJavaBeanFromJarFile(String classPath, String scanAppId) throws Exception {
        //处理统计字段
        int r = 0;
        int u = 0;
        String jarFilePath = "";
        // On Windows, getLocation().getPath() yields a path such as "/C:/app/x.jar"; cutting at
        // the first slash leaves "C:/app/x.jar", which ZipFile can open.
        String OS = System.getProperty("os.name").toLowerCase();
        if (OS.indexOf("windows") >= 0) {//windows版本
            jarFilePath = StringUtils.substringAfter(classPath, "/");
        } else {//linux版本
            jarFilePath = classPath;
        }
        // Cutting at the first "!" drops the inner-entry part of a nested jar path, and encoding
        // "+" as %2B keeps it a literal plus, because URLDecoder would otherwise turn it into a
        // space; e.g. "/opt/a+b.jar!/BOOT-INF/classes" becomes "/opt/a+b.jar".
        jarFilePath = URLDecoder.decode(StringUtils.substringBefore(jarFilePath, "!").replace("+", "%2B"), "UTF-8");
        LogUtil.info("消息：准备从Jar文件扫描所有Class注解:" + jarFilePath);
        ZipFile jar = new ZipFile(jarFilePath);
        Enumeration<? extends ZipEntry> enumration = jar.entries();
        while (enumration.hasMoreElements()) {
            ZipEntry zipEntry = enumration.nextElement();
            String fileName = zipEntry.getName();
            // Only entries whose name contains both "dornetec" and ".class" are considered.
            if (fileName.indexOf("dornetec") != -1 && fileName.indexOf(".class") != -1) {
                String className = "";
                if (fileName.startsWith("cn/dornetec/")) {
                    className = StringUtils.substringBefore(fileName, ".class");
                } else {
                    // Entries nested under a prefix are rebased at "cn/dornetec/", e.g.
                    // "BOOT-INF/classes/cn/dornetec/a/B.class" becomes "cn.dornetec.a.B".
                    className = "cn/dornetec/" + StringUtils.substringBefore(StringUtils.substringAfter(fileName, "cn/dornetec/"), ".class");
                }
                // Slashes become dots to give the binary class name Class.forName expects.
                className = className.replace("/", ".");
                // x stays 0 when loading fails or the appId filter rejects the class, so such
                // classes are not counted.
                int x = 0;
                try {
                    // Unlike the package branch, this uses Class.forName, which loads through this
                    // class's own loader and runs the class's static initializers.
                    Class cls = Class.forName(className);
                    BeanConfig beanAnnotation = (BeanConfig) cls.getAnnotation(BeanConfig.class);
                    //如果传递了appId就根据appId过滤
                    if (StringUtils.isBlank(scanAppId) || (beanAnnotation != null && beanAnnotation.appId().equals(scanAppId)))
                        x = scanJavaBeanByClass(cls, false);
                } catch (Throwable t) {
                    // Catching Throwable also covers linkage errors such as NoClassDefFoundError,
                    // so a bad entry is logged and the jar scan goes on, unlike the package
                    // branch, which stops.
                    ExceptionUtil.log(t);
                }
                //判断是否新注册还是更新，然后累加
                if (x == 1)
                    r++;
                else if (x == 2)
                    u++;
            }
        }
        // The jar is closed only after all entries have been read.
        jar.close();
        return "Successfully registered (" + r + ") java bean,update (" + u + ") java bean information!";
    }

    /**
     * 方法说明: 将java bean的class扫描信息保存到BeanConfig集合中
     *
     * @param cls
     * @param syncCodeRepository
     * @return 1代表是新注册1个javabean，2代表更新1个javabean
     */
    public static int scanJavaBeanByClass(Class<?> cls, boolean syncCodeRepository) throws Exception {
        //获得类路径
        String classPath = cls.getName();
        //处理统计字段
        int r = 0;
        // Each of r and u can only reach 1, since one class is handled per call.
        int u = 0;
        //读取java bean的annotation注解BeanConfig
        BeanConfig beanAnnotation = cls.getAnnotation(BeanConfig.class);
        if (beanAnnotation != null) {
            //检查应用id是否在系统中配置
            String appId = beanAnnotation.appId();
            String beanName = beanAnnotation.beanName();
            String beanId = beanAnnotation.beanId();
            // The annotation's appId must match a stored application configuration; otherwise the
            // method returns 0 without reading further or writing anything.
            Bson filter = Filters.eq("appId", appId);
            Document appDoc = MongoUtil.getDoc(BeanUtil.getBeanDbName(P_ApplicationConfigEntry.class), BeanUtil.getBeanTableName(P_ApplicationConfigEntry.class), filter);
            if (appDoc == null)
                return 0;
            String beanType = beanAnnotation.beanType();
            String remark = beanAnnotation.remark();
            String categoryId = beanAnnotation.categoryId();
            boolean autoIoc = beanAnnotation.autowired();
            boolean singleton = beanAnnotation.singleton();
            boolean hotMode = beanAnnotation.hotMode();
            boolean code = beanAnnotation.code();
            //处理父接口
            String interfaceList = "";
            // Only interfaces declared directly on the class are listed, comma-separated in
            // getInterfaces order, e.g. "a.I,b.J"; a class with none gets "".
            for (Class<?> interObj : cls.getInterfaces()) {
                if (StringUtils.isBlank(interfaceList))
                    interfaceList = interObj.getName();
                else
                    interfaceList += "," + interObj.getName();
            }
            //获得class中BeanInfo描述信息
            Document classRestInfoDoc = new Document();
            // Without BeanInfo the document stays empty, so beanInfo becomes "{}".
            BeanInfo classRestInfo = cls.getAnnotation(BeanInfo.class);
            if (classRestInfo != null) {
                String title = classRestInfo.title();
                // A blank title falls back to beanName, and a blank description falls back to
                // remark.
                if (StringUtils.isBlank(title))
                    title = beanName;
                classRestInfoDoc.put("title", title);
                String description = classRestInfo.description();
                if (StringUtils.isBlank(description))
                    description = remark;
                classRestInfoDoc.put("description", description);
                classRestInfoDoc.put("termsOfService", classRestInfo.termsOfService());
                classRestInfoDoc.put("contact", classRestInfo.contact());
                classRestInfoDoc.put("license", classRestInfo.license());
                classRestInfoDoc.put("version", classRestInfo.version());
            }
            // This JSON is both stored and used in the change check below, so any change in key
            // order or value makes the record count as changed.
            String beanInfo = classRestInfoDoc.toJson();
            //获得Rest信息
            String basePath = "";
            String tags = "";
            RestConfig restConfig = cls.getAnnotation(RestConfig.class);
            if (restConfig != null) {
                basePath = restConfig.url();
                tags = restConfig.tags();
            }
            // The values are appended in the same order as the stored fields in dbFieldStr,
            // pairing hotMode with useClassLoader and code with syncCodeRepository; any differing
            // value makes the two strings differ.
            StringBuilder annotationStr = new StringBuilder();
            annotationStr.append(appId)
                    .append(beanName)
                    .append(beanId)
                    .append(beanType)
                    .append(remark)
                    .append(autoIoc)
                    .append(singleton)
                    .append(hotMode)
                    .append(code)
                    .append(classPath)
                    .append(beanInfo)
                    .append(basePath)
                    .append(tags)
                    .append(interfaceList)
                    .append(categoryId);
            //是否可以保存标志
            boolean canSaveFlag = true;
            // Existing records are matched by beanId, not by class path.
            P_BeanConfigEntry beanObj = beanDao.getByBeanId(beanId);
            if (beanObj == null) {
                r++;
                beanObj = new P_BeanConfigEntry();
                // Creator fields are set only when a record is first created.
                beanObj.setCreator("系统扫描");
                beanObj.setCreatorName("系统扫描");
            } else {
                //判断是否同步系统注解的标志
                boolean syncAnnotation = beanObj.getSyncAnnotation();
                // A record whose syncAnnotation is false is never overwritten by scanning; the
                // method returns 0 before the cache eviction below.
                if (!syncAnnotation)//如果false就不需要同步，跳过
                    return 0;
                String dbCategoryId = beanObj.getCategoryId();
                // A stored null category would append as "null", while an empty annotation value
                // appends nothing; normalizing to "" lets the two compare equal.
                if (dbCategoryId == null)
                    dbCategoryId = "";
                StringBuilder dbFieldStr = new StringBuilder();
                dbFieldStr.append(beanObj.getAppId())
                        .append(beanObj.getBeanName())
                        .append(beanObj.getBeanId())
                        .append(beanObj.getBeanType())
                        .append(beanObj.getRemark())
                        .append(beanObj.getAutowired())
                        .append(beanObj.getSingleton())
                        .append(beanObj.getUseClassLoader())
                        .append(beanObj.getSyncCodeRepository())
                        .append(beanObj.getClassPath())
                        .append(beanObj.getBeanInfo())
                        .append(beanObj.getBasePath())
                        .append(beanObj.getTags())
                        .append(beanObj.getInterfaces())
                        .append(dbCategoryId);
                // Equal concatenations count as "unchanged": nothing is saved and u stays 0, so
                // the method returns 0 for that class.
                if (annotationStr.toString().equals(dbFieldStr.toString())) {
                    canSaveFlag = false;
                } else {
                    u++;
                }
            }
            // The fields are copied in every case, but an unchanged object is never saved, so the
            // copies then affect only this in-memory object.
            beanObj.setAppId(appId);
            beanObj.setAutowired(autoIoc);
            beanObj.setBeanName(beanName);
            beanObj.setBeanType(beanType);
            beanObj.setClassPath(classPath);
            beanObj.setUseClassLoader(hotMode);
            beanObj.setSingleton(singleton);
            beanObj.setBeanId(beanId);
            beanObj.setRemark(remark);
            beanObj.setSyncCodeRepository(code);
            beanObj.setBeanInfo(beanInfo);
            beanObj.setBasePath(basePath);
            beanObj.setTags(tags);
            beanObj.setInterfaces(interfaceList);
            beanObj.setCategoryId(categoryId);
            //如果可以保存就更新实体对象
            if (canSaveFlag) {
                // A bean whose id is in the recycle bin is not saved, yet r or u was already
                // incremented, so the reported counts still include it.
                if (RecycleDocUtil.getDocByBeanId(beanId) != null) {
                    LogUtil.info("提示:类" + classPath + "，已经被删除到回收站跳过扫描(可以在tomcat目录中删除掉此class)");
                } else {
                    beanDao.save(beanObj);
                }
            } else {
                // When the record is unchanged, the cache entry for this beanId is evicted.
                BeanCacheUtil.remove(beanObj.getBeanId());
            }
            //处理java bean代码同步信息
            if (code) {
                if (syncCodeRepository) {
                    ScanBeanConfig.readJavaBeanCode(cls, beanId, appId);
                }
            }
        }
        // Returns 1 for a new record and 2 for a changed one; 0 covers no annotation, an unknown
        // appId, sync turned off and an unchanged record.
        if (r == 1)
            return 1;
        else if (u == 1)
            return 2;
        else
            return 0;
    }

    /**
     * 方法说明: 读取java bean代码文件
     *
     * @param cls
     * @param beanId
     * @param appId
     * @throws Exception
     */
    public static void readJavaBeanCode(Class<?> cls, String beanId, String appId) throws Exception {
        //获得类路径
        String classPath = cls.getName();
        //获得源代码java文件路径
        String srcFilePath = ClassFileMonitor.getProjectSrcPath() + "/" + classPath.replace(".", "/") + ".java";
        File file = new File(srcFilePath);
        if (file.exists()) {
            //读取代码内容
            String code = FileUtils.readFileToString(file);
            P_CodeRepositoryEntry codeEntry = new P_CodeRepositoryEntry();
            codeEntry.setCode(code);
            codeEntry.setBeanId(beanId);
            codeEntry.setAppId(appId);
            // A new entry object is built and saved on each call, holding the code text, beanId
            // and appId.
            codeRepositoryEntryDao.save(codeEntry);
        }
    }

    /**
     * 方法说明：根据类路径删除java bean配置信息
     *
     * @param classPath
     * @throws Exception
     */
    public static void deleteJavaBeanByClassPath(String classPath) throws Exception {
        // Deletes by class path through the shared DAO; the code repository entries saved by
        // readJavaBeanCode are not touched here.
        beanDao.deleteByClassPath(classPath);
    }
}
