/*
 * Supplies the weight this server reports to discovery. For the first three minutes after class
 * loading it caps the configured weight with a step value that rises every 30 seconds, then
 * returns the configured weight unchanged.
 */
package cn.dornetec.framework.cluster.dao.impl.mongo;

import cn.dornetec.framework.cluster.dao.IClientWeightCompute;
import cn.dornetec.framework.core.annotation.bean.BeanConfig;
import cn.dornetec.framework.core.util.ConfigUtil;
import cn.dornetec.framework.core.util.DateTimeUtil;

import java.util.Date;

@BeanConfig(appId = "core", beanId = "ClientWeightComputeImpl", beanName = "客户端服务权重计算实现类", beanType = "Service", autowired = true, singleton = true, hotMode = true)
public class ClientWeightComputeImpl implements IClientWeightCompute{
    /**
     * Captured once when the class loads, so the ramp is timed from class initialisation.
     */
    private static Date ServerStartTime = DateTimeUtil.getNowDate();
    /**
     * Once cleared after 180000 ms, every later call skips the time check.
     */
    private static boolean GetDyWeight = true;
    /**
     * 计算每个服务器在注册中心启动时的权重，启动后的前3分钟内权重逐步提升，不超过配置的权重
     * @return
     * @throws Exception
     */
    public String getWeight() throws Exception {
        // Falls back to "10" when discovery.server.weight is not configured; it must parse as an
        // int for the comparison below.
        String serverWeight = ConfigUtil.getLocalConfig("discovery.server.weight","10");
        if (GetDyWeight) {
            Date nowDate = DateTimeUtil.getNowDate();;
            Long ms = nowDate.getTime() - ServerStartTime.getTime();
            if(ms > 180000){
                GetDyWeight = false;
            }else {
                String dyServerWeight = "0";
                // Example: at 45000 ms the step is "2", so a configured "10" yields "2", while a
                // configured "1" stays "1" because the step only lowers the weight.
                if (ms < 30000) {
                    dyServerWeight = "1";
                } else if (ms < 1 * 60000) {
                    dyServerWeight = "2";
                } else if (ms < 90000) {
                    dyServerWeight = "3";
                } else if (ms < 120000) {
                    dyServerWeight = "4";
                } else if (ms < 150000) {
                    dyServerWeight = "5";
                } else if (ms < 180000) {
                    dyServerWeight = "5";
                }
                // Both values are compared as integers.
                if (Integer.parseInt(dyServerWeight) < Integer.parseInt(serverWeight)){
                    serverWeight = dyServerWeight;
                }
            }
        }
        return serverWeight;
    }

}
