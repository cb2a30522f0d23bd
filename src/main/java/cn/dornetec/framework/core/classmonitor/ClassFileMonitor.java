/*
 * Runs a commons-io FileAlterationMonitor that polls the configured Java source directory, and in
 * production mode also the compiled cn package directory. Events go to JavaSourceFileListener and
 * ClassFileListener respectively. startClassFileMonitor checks the StartClassMonitor switch and
 * that the source directory exists, then builds the single shared instance, registers the
 * observers and only then starts polling. stopClassFileMonitor stops polling but keeps the
 * instance, so a later start call finds it non-null and does not restart it.
 */
package cn.dornetec.framework.core.classmonitor;

import cn.dornetec.framework.core.classloader.ClassLoaderUtil;
import cn.dornetec.framework.core.container.BeanContainer;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.LogUtil;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

/**
 * Java编译文件监控类
 */
public class ClassFileMonitor {
    /**
     * Read once when the class loads, with backslashes turned into '/'. JavaSourceFileListener
     * strips this value plus '/' from event paths to derive class names.
     */
    private static String projectSrcPath = ConfigUtil.getConfig("ProjectSrcPath").replace("\\", "/");//Java源代码路径
    private static ClassFileMonitor classFileMonitor = null;
    FileAlterationMonitor monitor = null;

    public static String getProjectSrcPath() {
        return projectSrcPath;
    }

    public static void setProjectSrcPath(String projectSrcPath) {
        ClassFileMonitor.projectSrcPath = projectSrcPath;
    }

    public ClassFileMonitor(long interval) throws Exception {
        monitor = new FileAlterationMonitor(interval);
    }

    public void monitor(String path, FileAlterationListener listener) {
        FileAlterationObserver observer = new FileAlterationObserver(new File(path));
        monitor.addObserver(observer);
        observer.addListener(listener);
    }

    public void stop() throws Exception {
        monitor.stop();
    }

    public void start() throws Exception {
        monitor.start();
    }

    /**
     * 启动文件监听器
     *
     * @param interval 毫秒
     */
    public static void startClassFileMonitor(long interval) throws Exception {
        // Any value other than 'true', ignoring case, disables monitoring. The default passed for
        // a missing setting is 'true'.
        String startClassMonitor = ConfigUtil.getConfig("StartClassMonitor", "true");
        if (!startClassMonitor.equalsIgnoreCase("true")) {
            LogUtil.info("消息:Java文件监控器功能未启用,可在core.properties中开启");
            return;
        }
        File file = FileUtils.getFile(projectSrcPath);
        if (!file.exists()) {
            LogUtil.info("错误:Java文件监控器功能未启用,目录(" + projectSrcPath + ")不存在,请在core.properties文件中进行配置");
            return;
        }

        if (classFileMonitor == null) {
            classFileMonitor = new ClassFileMonitor(interval);
            classFileMonitor.monitor(projectSrcPath, new JavaSourceFileListener());//监控java源文件
            LogUtil.info("消息:成功启动Java文件监控器,监控目录:" + projectSrcPath);
            //生产模式进行Class文件监控
            if (BeanContainer.getProductionEnvironment()) {
                String classPath = ClassLoaderUtil.getCompilePath();
                // A leading '/' is dropped and '/cn' is appended, so '/D:/app/classes/' becomes
                // 'D:/app/classes/cn'.
                if (classPath.startsWith("/")) {
                    classPath = classPath.substring(1, classPath.length());
                }
                //只监控cn包目录
                if (classPath.endsWith("/")) {
                    classPath = classPath + "cn";
                } else {
                    classPath = classPath + "/cn";
                }
                classFileMonitor.monitor(classPath, new ClassFileListener());
                LogUtil.info("消息:生产环境模式,成功启动Class文件监控器,监控目录:" + classPath);
            }
            // Polling begins only after the source observer, and in production mode the class
            // observer, are registered.
            classFileMonitor.start();
        }
    }

    /**
     * 停止监听文件改动
     */
    public static void stopClassFileMonitor() {
        if (classFileMonitor != null) {
            try {
                LogUtil.info("消息:停止Java文件监控器!");
                classFileMonitor.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
