/*
 * At web application shutdown, this stops the class file monitor and then calls remove() on
 * AppContext's thread-local context. Startup does nothing.
 */
package cn.dornetec.framework.core.context;

import cn.dornetec.framework.core.classmonitor.ClassFileMonitor;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class TomcatListener implements ServletContextListener {
    @Override
    public void contextDestroyed(ServletContextEvent context) {  
    	ClassFileMonitor.stopClassFileMonitor();
    	// 清空线程缓存
		AppContext.getThreadLocalContext().remove();
        System.out.println("tomcat关闭了..........");
    }  
    @Override
    public void contextInitialized(ServletContextEvent context) {  
    }  
}
