/*
 * Recompiles and rescans a Java source file when it is created or changed under the monitored
 * source directory, and removes its bean description when it is deleted. The file path is turned
 * into a dotted class name relative to ClassFileMonitor's source path. The class is then compiled
 * through ClassLoaderUtil, loaded, and passed to ScanBeanConfig and ScanRestConfig. A failed
 * compile returns early, and other failures are only logged.
 */
package cn.dornetec.framework.core.classmonitor;

import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.scan.ScanBeanConfig;
import cn.dornetec.framework.core.scan.ScanRestConfig;
import cn.dornetec.framework.core.util.LogUtil;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang.StringUtils;

public class JavaSourceFileListener implements FileAlterationListener {
    /**
     * Static and shared by all instances. Once the source directory is found missing, this stays
     * false, and every later event is ignored even if the directory comes back.
     */
    private static boolean canMonitorFlag = true;

    @Override
    public void onStart(FileAlterationObserver fao) {
    }

    @Override
    public void onDirectoryCreate(File file) {

    }

    @Override
    public void onDirectoryChange(File file) {

    }

    @Override
    public void onDirectoryDelete(File file) {

    }

    @Override
    public void onFileCreate(File file) {
        scanClassFile("scan", file.getPath());
    }

    @Override
    public void onFileChange(File file) {
        scanClassFile("scan", file.getPath());
    }

    @Override
    public void onFileDelete(File file) {
        scanClassFile("delete", file.getPath());
    }

    @Override
    public void onStop(FileAlterationObserver fao) {
    }

    private void scanClassFile(String action, String filePath) {
        String projectSrcPath = ClassFileMonitor.getProjectSrcPath();
        File dir = FileUtils.getFile(projectSrcPath);
        if (!dir.exists()) {
            canMonitorFlag = false;
        }
        if (canMonitorFlag) {
            String lowerPath = filePath.toLowerCase();
            // Only paths ending in '.java', in any letter case, are handled.
            if (!lowerPath.endsWith(".java")) {
                return;
            }
            filePath = filePath.replace("\\", "/");//统一路径分隔符
            // With source path '/src/main/java', the file '/src/main/java/cn/x/Foo.java' gives the
            // class name 'cn.x.Foo'.
            String classFilePath = StringUtils.substringAfter(filePath, ClassFileMonitor.getProjectSrcPath() + "/");
            String classPath = StringUtils.substringBefore(classFilePath, ".java").replace("/", ".");
            // Failures while loading, scanning or deleting are logged.
            try {
                if (action.equals("delete")) {
                    //移除描述信息
                    ScanBeanConfig.deleteJavaBeanByClassPath(classPath);
                } else {
                    //编译源文件到Class存放路径,编译失败时保留原来的类
                    String result = ClassLoaderUtil.compileJavaCode(classPath, FileUtils.readFileToString(new File(filePath), "utf-8"), true, true);
                    // ClassLoaderUtil reports success as the string "1". Any other result skips
                    // loading and scanning.
                    if (!result.equals("1")) {
                        LogUtil.info("错误:Java文件(" + filePath + ")编译失败,继续使用原来的类");
                        return;
                    }
                    //加载类
                    Class<?> cls = ClassLoaderUtil.loadClass(classPath);
                    // Bean and REST scanning run only when a class was actually loaded.
                    if (cls != null) {
                        //加载java中的属性与方法
                        ScanBeanConfig.scanJavaBeanByClass(cls, true);
                        //扫描Rest参数
                        ScanRestConfig.scanRestConfigByClass(cls, "");
                    }
                }
            } catch (Exception e) {
                LogUtil.info("错误:Java文件(" + filePath + ")处理失败:" + e);
            }
        }

    }
}
