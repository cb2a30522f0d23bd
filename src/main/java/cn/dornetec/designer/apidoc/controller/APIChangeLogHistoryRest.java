/*
 * Offers two GET endpoints over the change-log history DAO: one lists the history entries of one
 * API for a timeline view, the other restores an API from a chosen history entry. The listing sets
 * a flag on each entry that says whether it holds a stored API document. It then clears that
 * document before returning the entries as JSON.
 */
package cn.dornetec.designer.apidoc.controller;

import cn.dornetec.designer.apidoc.dao.IAPIChangeLogHistoryDao;
import cn.dornetec.designer.apidoc.model.P_APIChangeLogHistoryEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.annotation.rest.Param;
import cn.dornetec.framework.core.annotation.rest.Params;
import cn.dornetec.framework.core.annotation.rest.RestConfig;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.List;

@BeanConfig(appId = "core", beanId = "APIChangeLogHistoryRest", beanName = "API修改记录时间线", beanType = "Controller", autowired = true, singleton = true, hotMode = true)
@RestConfig(url = "/rest/core/openapi")
public class APIChangeLogHistoryRest {

    /**
     * No assignment appears in this class; the bean is declared with autowired = true.
     */
    private IAPIChangeLogHistoryDao changeLogHistoryDao;

    @RestConfig(configName = "按时间显示API的修改历史记录", method = "GET", url = "/changelog")
    @Params({
            @Param(id = "id", name = "API的唯一id", required = true, tip = "id不能为空")
    })
    public DocAndView listForTimeLine(String urlConfigId) throws Exception {
        List<P_APIChangeLogHistoryEntry> logs = changeLogHistoryDao.listByUrlConfigId(urlConfigId);
       // The flag has to be worked out before apiDoc is cleared below. Clearing it keeps the
       // document bodies out of the timeline response while the client can still see which entries
       // can be restored.
       logs.forEach(item -> {
           if (item.getApiDoc() != null) {

               item.setRecoveryFlag(true);

           } else {
               item.setRecoveryFlag(false);
           }
           item.setApiDoc(null);
       });

        return ViewUtil.getJsonView(logs);
    }

    @RestConfig(configName = "恢复到指定版本", method = "GET", url = "/recoveryApiVersion")
    @Params({
            @Param(id = "id", name = "当前记录的id", required = true, tip = "id不能为空")
    })
    public DocAndView recoveryApiVersion(String id) throws Exception {
         // The DAO's boolean picks the view: true gives the success message, false gives the error
         // message. Exceptions from the DAO pass up to the caller.
         boolean r = changeLogHistoryDao.recoveryApi(id);
         if (r) {
             return ViewUtil.getSuccessView("成功恢复到指定版本");
         }
        return ViewUtil.getErrorView("恢复失败");
    }
}
