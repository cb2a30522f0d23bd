package cn.dornetec.framework.mock.base;

/**
 * Plugin that turns a rule string into a generated mock value.
 */
public interface IMockDataRulePlugin {
    /**
     * 执行规则，返回数据
     *
     * @param pluginStr 插件规则字符串
     * @return
     * @throws Exception
     */
    Object execute(String pluginStr) throws Exception;
}
