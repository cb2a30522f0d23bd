/*
 * Reacts to .class file events in a watched directory. Each created, changed or deleted file path
 * is turned into a dotted class name, and if BeanFactory holds a bean for that name, the bean is
 * removed and the change is logged. Directory events and observer start and stop are ignored.
 */
package cn.dornetec.framework.core.classmonitor;

import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.LogUtil;

import java.io.File;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang.StringUtils;

public class ClassFileListener implements FileAlterationListener {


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
        scanClassFile(file.getPath());
    }

    @Override
    public void onFileChange(File file) {
        scanClassFile(file.getPath());
    }

    @Override
    public void onFileDelete(File file) {
        scanClassFile(file.getPath());
    }

    @Override
    public void onStop(FileAlterationObserver fao) {
    }

    // 监听class文件，如果改动了某个文件，就删除map集合里的key
    private void scanClassFile(String classFilePath) {
        String realClassPath = "";
        try {
            classFilePath = classFilePath.replace("\\", "/");
            // The name is everything after '/classes/' up to '.class', so
            // '/app/classes/cn/x/Foo.class' gives 'cn.x.Foo'. A path without '/classes/' yields an
            // empty string.
            realClassPath = StringUtils.substringAfter(classFilePath, "/classes/");
            realClassPath = StringUtils.substringBefore(realClassPath, ".class").replace("/", ".");
            if (BeanFactory.findBeanByClassPath(realClassPath)) {
                BeanFactory.romoveBeanByClassPath(realClassPath);
                LogUtil.info("Class被修改:" + realClassPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
