package cn.dornetec.framework.cluster.dao;

/**
 * Supplies the load weight a server registers with, returned as a string.
 */
public interface IClientWeightCompute {

    /**
     *
     * @function 计算每个服务器在注册中心启动时的权重
     * @return 负载权重
     * @throws Exception
     */
    String getWeight() throws Exception;
}
