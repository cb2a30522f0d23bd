/*
 * Scheduler job that calls listAllBeans on the bean config DAO and discards the result; the class
 * never assigns beanConfigDao, so the field must be injected by the container.
 */
package cn.dornetec.framework.scheduler.service;

import cn.dornetec.framework.config.dao.IBeanConfigDao;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;

@BeanConfig(appId = "core",beanId = "SyncComplieJavaBean",beanName = "同步编译JavaBean代码",beanType = "Scheduler",autowired = true,singleton = true,hotMode = true)
public class SyncComplieJavaBean {
    private IBeanConfigDao beanConfigDao;
    public void syncComplie() throws Exception {
        beanConfigDao.listAllBeans();
    }

}
