/*
 * Acts as the system after-execution strategy but performs no checks and reads none of its
 * arguments, so it only returns an empty success view to let the chain continue.
 */
package cn.dornetec.framework.scsplugs.strategy.system;

import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.base.IBaseServiceControlStrategy;
import cn.dornetec.framework.scsplugs.model.P_ServiceControlStrategyEntry;
import cn.dornetec.framework.view.base.DocAndView;
import cn.dornetec.framework.view.util.ViewUtil;

import java.util.HashMap;

@BeanConfig(appId = "core", beanId = "SystemServiceAfterExceuteStrategy",  beanName = "默认API执行后控制策略(系统)",
        beanType = "ControlStrategy", autowired = false, singleton = true, hotMode = true)
public class SystemServiceAfterExceuteStrategy implements IBaseServiceControlStrategy {


    @Override
    public DocAndView executeControlStrategy(int requestType, String requestUrl,
                                             P_ServiceControlStrategyEntry controlStrategyEntry,
                                             String params, DocAndView docAndView, HashMap<String, Object> paramsMap)
            throws Exception{

        // The incoming docAndView is not passed through; callers get a fresh success view instead
        // of the service's result.
        return ViewUtil.getSuccessView("");
    }
}
