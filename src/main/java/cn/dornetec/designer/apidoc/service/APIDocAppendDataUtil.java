/*
 * Static helpers that manage the side data kept for each API, keyed by urlConfigId.
 * clearAPIAppendData removes the documentation, the dependent-service records and the change-log
 * history through three DAOs, each fetched from BeanFactory on every call. saveAPIChangeLogData
 * builds one P_APIChangeLogHistoryEntry from its arguments and saves it, attaching a snapshot of
 * the action configuration only when configuration and log type allow it.
 */
package cn.dornetec.designer.apidoc.service;

import cn.dornetec.designer.apidoc.dao.IAPIChangeLogHistoryDao;
import cn.dornetec.designer.apidoc.dao.IAPIDependentRecordDao;
import cn.dornetec.designer.apidoc.dao.IAppApiDocDao;
import cn.dornetec.designer.apidoc.model.P_APIChangeLogHistoryEntry;
import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.container.BeanFactory;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DocumentUtil;

public class APIDocAppendDataUtil {

    /**
     * The three deletes run one after another with no rollback here, so if a later delete throws,
     * the earlier deletions stay done.
     */
    public static void clearAPIAppendData(String urlConfigId) throws Exception {
        //清除文档
        IAppApiDocDao appApiDocDao = (IAppApiDocDao) BeanFactory.getBean(IAppApiDocDao.class);
        appApiDocDao.deleteByUrlConfigId(urlConfigId);

        //清除依赖服务定义
        IAPIDependentRecordDao dependentRecordDao = (IAPIDependentRecordDao) BeanFactory.getBean(IAPIDependentRecordDao.class);
        dependentRecordDao.deleteByUrlConfigId(urlConfigId);

        //清除历史版本数据
        IAPIChangeLogHistoryDao changeLogHistoryDao = (IAPIChangeLogHistoryDao) BeanFactory.getBean(IAPIChangeLogHistoryDao.class);
        changeLogHistoryDao.deleteByUrlConfigId(urlConfigId);

    }

    public static void saveAPIChangeLogData(P_ActionUrlConfigEntry actionConfig, String urlConfigId, String logType, boolean creatFlag, String remark, String version) throws Exception {
        IAPIChangeLogHistoryDao changeLogHistoryDao = (IAPIChangeLogHistoryDao) BeanFactory.getBean(IAPIChangeLogHistoryDao.class);
        P_APIChangeLogHistoryEntry changeLogHistoryEntry = new P_APIChangeLogHistoryEntry();
        changeLogHistoryEntry.setUrlConfigId(urlConfigId);
        changeLogHistoryEntry.setLogType(logType);
        changeLogHistoryEntry.setCreatFlag(creatFlag);
        changeLogHistoryEntry.setRemark(remark);
        changeLogHistoryEntry.setVersion(version);
        // The snapshot is stored only if api.version.timeline.savedoc is exactly "true" (unset
        // counts as "true") and logType is not "源码注解变更" in any letter case. For example, savedoc
        // "TRUE" fails the case-sensitive equals and stores no snapshot. A null logType throws
        // here only when the first test passes.
        if (ConfigUtil.getConfig("api.version.timeline.savedoc", "true").equals("true") && !logType.equalsIgnoreCase("源码注解变更")) {
            // Stores the Document built from actionConfig, which the entry keeps in its apiDoc
            // field.
            changeLogHistoryEntry.setApiDoc(DocumentUtil.bean2Doc(actionConfig));
        }
        changeLogHistoryDao.save(changeLogHistoryEntry);
    }


}
