/*
 * Gates every API request before it executes by running a sequence of checks, each yielding a
 * DocAndView. It stops at the first check that reports failure. Most checks are static service
 * calls; the server-binding check is done inline against ServerContext. The binding and validation
 * steps apply only when requestType is 1 and AppContext holds a service config. The incoming
 * docAndView is overwritten by the first check, so its caller-supplied value is never read.
 */
package cn.dornetec.framework.scsplugs.strategy.system;

import cn.dornetec.framework.config.model.P_ActionUrlConfigEntry;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseServiceControlStrategy;
import cn.dornetec.framework.core.context.AppContext;
import cn.dornetec.framework.core.context.ServerContext;
import cn.dornetec.framework.core.util.CommonUtil;
import cn.dornetec.framework.core.util.LogUtil;
import cn.dornetec.framework.dispatcher.ValidateDispatcher;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;
import cn.dornetec.framework.scsplugs.strategy.system.service.APIMockDataStatusService;
import cn.dornetec.framework.scsplugs.strategy.system.service.APISyncQueueSaveService;
import cn.dornetec.framework.scsplugs.strategy.system.service.AppPermissionStrategyService;
import cn.dornetec.framework.scsplugs.strategy.system.service.RequestRateLimiterForUserIdService;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@BeanConfig(appId = "core", beanId = "SystemServiceBeforeExcuteStrategy", beanName = "默认API执行前控制策略(系统)",
        beanType = "ControlStrategy", autowired = false, singleton = true, hotMode = true)
public class SystemServiceBeforeExcuteStrategy implements IBaseServiceControlStrategy {

    /**
     * Checks run in a fixed order: rate limit, server binding, permission, validation, mock, async queue. The
     * first failure is returned and the later checks are skipped.
     */
    @Override
    public DocAndView executeControlStrategy(int requestType, String requestUrl,
                                             P_ServiceControlStrategyEntry controlStrategyEntry,
                                             String params, DocAndView docAndView, HashMap<String, Object> paramsMap)
            throws Exception {
        // 当前API配置信息
        P_ActionUrlConfigEntry serviceConfig = AppContext.getServiceConfig();
        // 用户请求频率监测
        docAndView = RequestRateLimiterForUserIdService.checkUserRateLimiter(requestType, requestUrl, params);
        // The rate-limit result is tested through getIsError, unlike the later steps, which test
        // getIsSuccess.
        if (docAndView.getIsError()) {
            return docAndView;
        }
        // 进行API与服务器绑定检测
        String regServiceName = "";
        // Without requestType 1 and a config, regServiceName stays empty and the binding block
        // below is skipped.
        if (requestType == 1 && serviceConfig != null) {
            regServiceName = serviceConfig.getRegServerId();
        }
        if (StringUtils.isNotBlank(regServiceName)) {
            List<String> regServerIdList = CommonUtil.splitAsList(regServiceName);
            if (AppContext.getDebug()) {
                LogUtil.debug("进行API与服务器绑定权限检测:" + regServerIdList.toString());
            }
            // A match on either the current service name or the current server id is enough.
            // Example: if the list holds A and B, a server whose service name is A passes even
            // when its id is neither A nor B.
            if (!regServerIdList.contains(ServerContext.getCurrentServiceName())
                    && !regServerIdList.contains(ServerContext.getCurrentServerId())) {
                // The rejection uses code 403 and names only the current service name, not the
                // server id.
                return ViewUtil.getErrorView("当前API不允许在服务器(" + ServerContext.getCurrentServiceName() + ")中运行,请请求其他服务器提供服务!", 403);
            }
        }
        // 进行权限检测
        docAndView = AppPermissionStrategyService.permissionControlCheck(requestType, requestUrl);
        if (!docAndView.getIsSuccess()) {
            return docAndView;
        }
        // 合规性检测
        if (requestType == 1 && serviceConfig != null) {
            // Validation rules from the service config are applied to the whole context document
            // of the current request.
            docAndView = ValidateDispatcher.executeValidateBean(serviceConfig, AppContext.getContextDocument());
            if (!docAndView.getIsSuccess()) {
                return docAndView;
            }
        }
        // 检测mock数据
        docAndView = APIMockDataStatusService.checkServiceMockStatus(requestType, requestUrl);
        // A non-success view from the mock check ends the chain here, so the queue step below does
        // not run for it.
        if (!docAndView.getIsSuccess()) {
            return docAndView;
        }
        // 未开启同步应答的API将请求加入异步队列
        docAndView = APISyncQueueSaveService.checkServiceSyncStatus(requestType, requestUrl);
        if (!docAndView.getIsSuccess()) {
            return docAndView;
        }
        // A fresh success view is returned rather than the last check's view.
        return ViewUtil.getSuccessView("");
    }


}
